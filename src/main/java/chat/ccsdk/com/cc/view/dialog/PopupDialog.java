/*
 * A popup panel that is 80% of the screen wide and holds a fixed layout. It is cancelled by a tap
 * outside it.
 */
package chat.ccsdk.com.cc.view.dialog;

import android.content.Context;
import android.view.View;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.chat.base.BaseDialog;

/**
 * A plain popup panel that closes on an outside tap.
 */
public class PopupDialog extends BaseDialog<PopupDialog> {

    public PopupDialog(Context context) {
        super(context);
    }

    @Override
    public View createView() {
        widthScale(0.8f);
        return View.inflate(baseContext, R.layout.dialog_popup, null);
    }

    @Override
    public void setupViews() {
        setCanceledOnTouchOutside(true);
    }
}
