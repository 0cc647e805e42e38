/*
 * Shows a half-width loading indicator from a layout, with the screen behind left undimmed, that
 * cannot be dismissed by tapping outside it.
 */
package chat.ccsdk.com.chat.view.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.base.BaseDialog;

public class LoadingDialog extends BaseDialog<LoadingDialog> {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    public View createView() {
        widthScale(0.5f);
        dimEnabled(false);
        return LayoutInflater.from(getContext())
                .inflate(R.layout.item_loading, null);
    }

    @Override
    public void setupViews() {
        setCanceledOnTouchOutside(false);
    }
}
