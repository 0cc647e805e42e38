/*
 * Shows a title with cancel and confirm buttons in a white rounded dialog and reports clicks to
 * one of two listener types. Each constructor stores only its own listener, so a ConfirmListener
 * hears confirm alone, while a ButtonListener hears both buttons. createView inflates the layout
 * and caches the three text views, setupViews attaches the click handler, and setTexts or
 * setTextsByResId fill the labels.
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

public class NoTitleDialog extends BaseDialog<NoTitleDialog> implements View.OnClickListener {

    private ConfirmListener confirmListener;
    private TextView cancelButton;
    private TextView titleText;
    private TextView tryButton;
    private Activity activity;

    public NoTitleDialog(Activity activity, ConfirmListener confirmListener) {
        super(activity);
        this.confirmListener = confirmListener;
        this.activity = activity;
    }

    public NoTitleDialog(Activity activity, ButtonListener buttonListener) {
        super(activity);
        this.buttonListener = buttonListener;
        this.activity = activity;
    }

    @Override
    public View createView() {
        widthScale(0.77f);
        View inflate = View.inflate(baseContext, R.layout.dialog_no_title, null);
        titleText = inflate.findViewById(R.id.tv_dialog_title);
        cancelButton = inflate.findViewById(R.id.tv_dialog_cancle);
        tryButton = inflate.findViewById(R.id.tv_dialog_try);
        inflate.setBackgroundDrawable(
                DrawableUtils.roundedBackground(Color.parseColor("#ffffff"), dp(10.0f)));
        return inflate;
    }

    /**
     * Resolves all three ids through the activity's resources, so each id must name a string
     * resource or getString throws.
     */
    public void setTextsByResId(int titleId, int cancelId, int confirmId) {
        setTexts(getResString(titleId), getResString(cancelId), getResString(confirmId));
    }

    /**
     * Labels are written straight into the views; if createView has not run yet, the null checks
     * in setTextSafely drop them rather than keep them for later.
     */
    public void setTexts(String title, String cancel, String confirm) {
        setTextSafely(titleText, title);
        setTextSafely(cancelButton, cancel);
        setTextSafely(tryButton, confirm);
    }

    /**
     * style takes Typeface constants such as Typeface.BOLD; the call is ignored until the confirm
     * view exists.
     */
    public void setTryTextStyle(int style) {
        if (tryButton != null) {
            tryButton.setTypeface(Typeface.defaultFromStyle(style));
        }
    }

    @Override
    public void setupViews() {
        cancelButton.setOnClickListener(this);
        tryButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The cancel button notifies only a ButtonListener; a dialog built with a ConfirmListener
        // just closes.
        if (id == R.id.tv_dialog_cancle) {
            if (buttonListener != null) {
                buttonListener.onCancel();
            }
        } else if (id == R.id.tv_dialog_try) {
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
            if (buttonListener != null) {
                buttonListener.onConfirm();
            }
        }
        // Every click on either button closes the dialog after the callbacks return.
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
