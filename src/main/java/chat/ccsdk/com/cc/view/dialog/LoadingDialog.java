/*
 * Shows a loading indicator: createView asks for half-width sizing with no background dimming and
 * inflates the loading layout, and setupViews stops touches outside from dismissing it.
 */
package chat.ccsdk.com.cc.view.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.R;

public class LoadingDialog extends BaseDialog<LoadingDialog> {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    public View createView() {
        widthScale(0.5f);
        dimEnabled(false);
        return LayoutInflater.from(getContext()).inflate(R.layout.item_loading, null);
    }

    @Override
    public void setupViews() {
        setCanceledOnTouchOutside(false);
    }
}
