/*
 * Collects a free-text message in a white, rounded dialog and passes the trimmed text to an
 * OnSubmitListener. onCreate inflates the layout, sizes the window through DialogUtils and then
 * calls initViews. initViews wires the close and submit buttons, plus a text watcher that keeps
 * submit enabled only while the input is non-empty. Every click on a wired button ends in dismiss.
 */
package chat.ccsdk.com.cc.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.utils.CommonUtils;
import chat.ccsdk.com.chat.utils.DrawableUtils;
import chat.ccsdk.com.cc.utils.DialogUtils;

public class LeaveMessageDialog extends Dialog implements View.OnClickListener {
    private TextView submitButton;
    private EditText feedbackInput;
    private ImageView closeButton;
    private OnSubmitListener submitListener;
    private Activity activity;

    public LeaveMessageDialog(Activity activity, OnSubmitListener submitListener) {
        super(activity, R.style.DialogThemeNoTitle);
        this.submitListener = submitListener;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(activity, R.layout.dialog_leave_message, null);
        // The 11 dip corner radius is converted to pixels for this activity's density before the
        // rounded background is built.
        view.setBackgroundDrawable(DrawableUtils.roundedBackground(ContextCompat.getColor(getContext(), R.color.color_white), CommonUtils.convertDip2Px(activity, 11)));
        setContentView(view);
        DialogUtils.setDialogAttr(activity, this, 0.8,
                0.6f);
        // Touches outside the window do not dismiss it.
        setCanceledOnTouchOutside(false);
        initViews();
    }

    public void initViews() {
        submitButton = findViewById(R.id.tv_submit);
        feedbackInput = findViewById(R.id.et_feedback);
        closeButton = findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        feedbackInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Whitespace still counts as text here, so a blank-looking entry enables submit
                // and onSubmit then receives an empty string after trim.
                submitButton.setEnabled(!TextUtils.isEmpty(charSequence));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Close has no callback; only submit reaches the listener, and both paths fall through to
        // dismiss.
        if (view.getId() == R.id.tv_submit) {
            if (submitListener != null) {
                submitListener.onSubmit(feedbackInput.getText().toString().trim());
            }
        }
        dismiss();
    }

    public interface OnSubmitListener {
        void onSubmit(String s);
    }
}
