/*
 * Shows a title, a content message and cancel and confirm buttons in a white rounded dialog that
 * ignores touches outside it. Each constructor stores one listener: a ConfirmListener is told only
 * about confirm, while a ButtonListener is told about both buttons. createView inflates the layout
 * and caches the four text views, setupViews wires the buttons, and setTexts or setTextsByResId
 * fill in the labels. Every click ends by dismissing.
 */
package chat.ccsdk.com.cc.view.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.utils.DrawableUtils;

public class OneTitleTwoButtonDialog extends BaseDialog<OneTitleTwoButtonDialog> implements View.OnClickListener {

    private ConfirmListener confirmListener;
    private TextView confirmButton;
    private TextView cancelButton;
    private TextView titleText;
    private TextView contentText;
    private Activity activity;

    public OneTitleTwoButtonDialog(Activity activity, ConfirmListener confirmListener) {
        super(activity);
        this.confirmListener = confirmListener;
        this.activity = activity;
    }

    public OneTitleTwoButtonDialog(Activity activity, ButtonListener buttonListener) {
        super(activity);
        this.buttonListener = buttonListener;
        this.activity = activity;
    }

    @Override
    public View createView() {
        widthScale(0.77f);

        View view = View.inflate(baseContext, R.layout.dialog_one_title_two_button, null);
        titleText = view.findViewById(R.id.tv_dialog_tilte);
        contentText = view.findViewById(R.id.tv_content);
        cancelButton = view.findViewById(R.id.tv_cancel);
        confirmButton = view.findViewById(R.id.tv_confirm);
        view.setBackgroundDrawable(DrawableUtils.roundedBackground(Color.parseColor("#ffffff"), dp(10.0f)));
        setCanceledOnTouchOutside(false);
        return view;
    }

    /**
     * All four ids are resolved with the activity's resources, in the order title, content,
     * cancel, confirm; each must be a string resource.
     */
    public void setTextsByResId(int title, int content, int cancel, int confirm) {
        setTexts(getResString(title), getResString(content), getResString(cancel), getResString(confirm));
    }

    /**
     * Views that are still null because createView has not run are skipped by setTextSafely, so
     * calling this too early loses the texts.
     */
    public void setTexts(String title, String content, String cancel, String confirm) {
        setTextSafely(titleText, title);
        setTextSafely(contentText, content);
        setTextSafely(cancelButton, cancel);
        setTextSafely(confirmButton, confirm);
    }

    /**
     * Applies a Typeface style constant, for example Typeface.BOLD, to the confirm label, and only
     * once that view exists.
     */
    public void setConfirmTextStyle(int style) {
        if (confirmButton != null) {
            confirmButton.setTypeface(Typeface.defaultFromStyle(style));
        }
    }

    @Override
    public void setupViews() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel reaches only a ButtonListener; a dialog built with a ConfirmListener closes
        // silently on cancel.
        if (id == R.id.tv_cancel) {
            if (buttonListener != null) {
                buttonListener.onCancel();
            }
        } else if (id == R.id.tv_confirm) {
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
            // Both listener checks run, but each constructor sets only one listener, so one
            // callback fires per confirm click.
            if (buttonListener != null) {
                buttonListener.onConfirm();
            }
        }
        dismiss();
    }

    public void setTextSafely(TextView textView, String data) {
        if (textView != null) {
            textView.setText(data);
        }
    }

    private ButtonListener buttonListener;

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface ButtonListener {
        void onConfirm();
        void onCancel();
    }

    private String getResString(int resId) {
        return activity.getResources().getString(resId);
    }
}
