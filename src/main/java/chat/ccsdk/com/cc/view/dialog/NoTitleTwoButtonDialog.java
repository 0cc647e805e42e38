/*
 * Asks for confirmation with cancel and confirm buttons in a white rounded dialog that ignores
 * touches outside it. createView inflates the layout and caches both buttons, which setupViews
 * then wires. Only confirm calls the ConfirmListener, and every click dismisses.
 */
package chat.ccsdk.com.cc.view.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.utils.DrawableUtils;

public class NoTitleTwoButtonDialog extends BaseDialog<NoTitleTwoButtonDialog> implements View.OnClickListener {

    private ConfirmListener confirmListener;
    private Activity activity;

    public NoTitleTwoButtonDialog(Activity activity, ConfirmListener confirmListener) {
        super(activity);
        this.confirmListener = confirmListener;
        this.activity = activity;
    }

    private TextView confirmButton;
    private TextView cancelButton;

    @Override
    public View createView() {
        widthScale(0.78f);
        View view = View.inflate(baseContext, R.layout.dialog_no_title_two_button, null);
        cancelButton = view.findViewById(R.id.tv_cancel);
        confirmButton = view.findViewById(R.id.tv_confirm);
        view.setBackgroundDrawable(DrawableUtils.roundedBackground(Color.parseColor("#ffffff"), dp(11.0f)));
        setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void setupViews() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel has no callback of its own, so it reports nothing to the listener before the
        // dialog closes.
        if (v.getId() == R.id.tv_confirm) {
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        }
        dismiss();
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
