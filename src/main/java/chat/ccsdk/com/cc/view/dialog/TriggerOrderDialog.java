/*
 * Dialog with three buttons in one rounded white panel, and the dialog itself handles their
 * clicks. Each tap dismisses the dialog first, and then calls the listener that matches the tapped
 * button, if there is one.
 */
package chat.ccsdk.com.cc.view.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.utils.DrawableUtils;

/**
 * Asks which orders to send: trade (user) orders or withdrawal (extract-money) orders. A choice
 * reports to its listener and closes the dialog; cancel only closes it.
 */
public class TriggerOrderDialog extends BaseDialog<TriggerOrderDialog> implements View.OnClickListener {
    /**
     * Called without a null check, so both listeners must be given.
     */
    private final OnUserOrderListener userOrderListener;
    private final OnExtractOrderListener extractOrderListener;

    public TriggerOrderDialog(Activity activity, OnUserOrderListener userOrderListener,
                              OnExtractOrderListener extractOrderListener) {
        super(activity);
        this.userOrderListener = userOrderListener;
        this.extractOrderListener = extractOrderListener;
    }

    @Override
    public View createView() {
        // The dialog is 85% of the screen width.
        widthScale(0.85f);
        View view = View.inflate(baseContext, R.layout.dialog_trigger_order, null);
        view.setBackground(DrawableUtils.roundedBackground(Color.WHITE, dp(10)));
        return view;
    }

    @Override
    public void setupViews() {
        findViewById(R.id.tv_user_order).setOnClickListener(this);
        findViewById(R.id.tv_extract_order).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the listener runs, so a listener that opens another
        // dialog does not stack it on top of this one.
        dismiss();
        // The cancel button matches neither id, so it only closes the dialog.
        if (v.getId() == R.id.tv_user_order) {
            userOrderListener.onSelected();
        } else if (v.getId() == R.id.tv_extract_order) {
            extractOrderListener.onSelected();
        }
    }

    public interface OnUserOrderListener {
        void onSelected();
    }

    public interface OnExtractOrderListener {
        void onSelected();
    }
}
