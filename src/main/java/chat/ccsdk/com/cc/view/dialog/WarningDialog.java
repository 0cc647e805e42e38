/*
 * Shows a warning message with a single OK button and ties the dialog's life to a
 * FragmentActivity. The Builder supplies the activity and the text. The constructor registers the
 * dialog as a lifecycle observer, createView inflates the layout and caches the views, and
 * setupViews sets the text and the OK handler. When the activity reaches ON_DESTROY, the dialog
 * calls dismissDialog and unregisters itself.
 */
package chat.ccsdk.com.cc.view.dialog;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.utils.DrawableUtils;

public class WarningDialog extends BaseDialog<WarningDialog> implements GenericLifecycleObserver {

    private TextView okButton;
    private TextView contentText;

    private FragmentActivity activity;
    private String content;

    public WarningDialog(Builder builder) {
        super(builder.activity);
        this.activity = builder.activity;
        this.content = builder.content;
        // Registering in the constructor means every built dialog is observed, even one that is
        // never shown, until the activity is destroyed.
        activity.getLifecycle().addObserver(this);
    }

    @Override
    public View createView() {
        widthScale(0.77f);
        setCanceledOnTouchOutside(false);
        View view = View.inflate(baseContext, R.layout.dialog_warning, null);
        view.setBackgroundDrawable(DrawableUtils.roundedBackground(Color.parseColor("#ffffff"), dp(10.0f)));
        okButton = view.findViewById(R.id.btn_ok);
        contentText = view.findViewById(R.id.tv_kick_content);
        return view;
    }


    @Override
    public void setupViews() {
        contentText.setText(content);
        okButton.setOnClickListener(okClickListener);

    }

    public void setConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
    }

    /**
     * Public and settable directly or through setConfirmListener; it may stay null, in which case
     * OK only closes the dialog.
     */
    public OnConfirmListener confirmListener;

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is dismissed before onConfirm runs, so the listener is called after the
            // close has been requested.
            dismiss();
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        }
    };

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            dismissDialog();
            // Removing the observer here drops the activity lifecycle's reference to this dialog
            // once the activity is destroyed.
            activity.getLifecycle().removeObserver(this);
        }
    }

    public static class Builder {
        private FragmentActivity activity;
        private String content;

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public WarningDialog build() {
            return new WarningDialog(this);
        }
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
