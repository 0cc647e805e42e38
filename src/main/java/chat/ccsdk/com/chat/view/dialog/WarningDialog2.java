/*
 * Single-button warning dialog built through a Builder that supplies the hosting FragmentActivity
 * and the message text. The constructor registers the dialog as an observer of the activity's
 * lifecycle. When that lifecycle reaches ON_DESTROY, the dialog calls dismissDialog and
 * unregisters itself. createView inflates the layout and finds the views, and setupViews fills in
 * the message and wires the OK button. The button dismisses first and then calls the listener set
 * through setOnOkClickListener.
 */
package chat.ccsdk.com.chat.view.dialog;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.utils.DrawableUtils;

public class WarningDialog2 extends BaseDialog<WarningDialog2> implements GenericLifecycleObserver {
      private TextView okButton;
      private String content;
      private TextView contentView;
      private FragmentActivity activity;
      /**
       * Public, and also set by setOnOkClickListener; while it is null, OK only dismisses.
       */
      public OnOkClickListener listener;

      public WarningDialog2(Builder builder){
          super(builder.activity);
          this.activity=builder.activity;
          this.content=builder.message;
          // Registration happens at construction rather than when the dialog is shown, so a built
          // dialog is observed until the activity is destroyed.
          activity.getLifecycle().addObserver(this);

      }
      @Override
      public View createView() {
          widthScale(0.77f);
          setCanceledOnTouchOutside(false);
          View inflate = View.inflate(baseContext, R.layout.dialog_warning2, null);
          inflate.setBackgroundDrawable(DrawableUtils.roundedBackground(Color.parseColor("#ffffff"),dp(10)));
           okButton = inflate.findViewById(R.id.btn_ok);
           contentView = inflate.findViewById(R.id.tv_kick_content);
          return inflate;
      }

    @Override
    public void setupViews() {
       contentView.setText(content);
       okButton.setOnClickListener(okClickListener);
    }
    private View.OnClickListener okClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismiss runs before the callback, so the listener sees the dialog already closing.
            dismiss();
            if(listener!=null){
                listener.onOkClick();
            }
        }
    };
    @Override
    public void onStateChanged(LifecycleOwner source, final Lifecycle.Event event) {
      // All other lifecycle events are ignored.
      if(event== Lifecycle.Event.ON_DESTROY){
          dismissDialog();
          // Unregistering drops the lifecycle's reference to this dialog after cleanup.
          activity.getLifecycle().removeObserver(this);
      }

    }
    public  interface OnOkClickListener{
         void onOkClick();
    }

    public void setOnOkClickListener(OnOkClickListener onOkClickListener) {
        this.listener=onOkClickListener;
    }
    public static class Builder {
          private FragmentActivity activity;
          private String message;
        /**
         * activity must not be null, because the dialog constructor reads its lifecycle straight
         * away.
         */
        public Builder(FragmentActivity activity){
            this.activity=activity;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public WarningDialog2 build() {
            return new WarningDialog2(this);
        }
    }
}
