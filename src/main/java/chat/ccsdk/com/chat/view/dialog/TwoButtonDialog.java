/*
 * Two-button dialog with a title, a cancel view and a confirm ("try") view, reporting through
 * either a confirm-only listener or a two-method listener chosen by the constructor. createView
 * inflates the layout and keeps the views, setupViews attaches click handling, and the text
 * setters fill the views. Texts set before createView are dropped by the null check in setText.
 * Each click notifies the matching listener, if there is one, and then dismisses.
 */
package chat.ccsdk.com.chat.view.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.utils.DrawableUtils;

public class TwoButtonDialog extends BaseDialog<TwoButtonDialog> implements View.OnClickListener {
        private TextView cancelView,confirmView,titleView;
        private Activity activity;
        private OnConfirmListener confirmListener;
        private OnButtonClickListener listener;
       public TwoButtonDialog(Activity context,OnConfirmListener confirmListener){
            super(context);
          this.confirmListener=confirmListener;
          this.activity=context;
        }

    public TwoButtonDialog(Activity context,OnButtonClickListener listener) {
        super(context);
        this.listener=listener;
        this.activity=context;
    }

        @Override
        public View createView() {
            widthScale(0.77f);
            View inflate = View.inflate(baseContext, R.layout.dialog_no_title2, null);
            titleView =  inflate.findViewById(R.id.tv_dialog_title);
            cancelView =  inflate.findViewById(R.id.tv_dialog_cancle);
            confirmView =  inflate.findViewById(R.id.tv_dialog_try);
            inflate.setBackgroundDrawable(DrawableUtils.roundedBackground(Color.parseColor("#ffffff"),dp(10)));
            return inflate;
         }

        /**
         * All three ints are string resource IDs resolved against the constructor's Activity.
         */
        public void setStringResTexts(int title,int cancel,int confirm){
            setTexts(getString(title),getString(cancel),getString(confirm));
        }
       /**
        * The title is literal text, while cancel and confirm are resource IDs.
        */
       public void setTexts(String title,int cancel,int confirm){
           setTexts(title,getString(cancel),getString(confirm));
       }
       public void setTexts(String title,String cancel,String confirm){
             setText(titleView,title);
             setText(cancelView,cancel);
             setText(confirmView,confirm);
       }
       /**
        * type goes straight to Typeface.defaultFromStyle, so it takes a style constant such as
        * Typeface.BOLD or Typeface.NORMAL.
        */
       public void setConfirmBold(int type){
           if(confirmView!=null){
               confirmView.setTypeface(Typeface.defaultFromStyle(type));
           }
       }
    @Override
    public void setupViews() {
            // Needs createView to have assigned both views; if they are null these calls throw
            // NullPointerException.
            cancelView.setOnClickListener(this);
            confirmView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
            int id = v.getId();
            // Cancel reaches only the two-method listener; the confirm-only listener has no cancel
            // hook.
            if (id == R.id.tv_dialog_cancle) {
                if(listener!=null){
                    listener.onCancel();
                }
            } else if (id == R.id.tv_dialog_try) {
                if(confirmListener!=null){
                    confirmListener.onConfirm();
                }
                if(listener!=null){
                    listener.onConfirm();
                }
            }
            // Runs for every click handled here, so both buttons close the dialog.
            dismiss();
    }
       public void setText(TextView view, String  str){
            if(view!=null) view.setText(str);
        }
      private String getString(int resId) {
        return activity.getResources().getString(resId);
      }
    public  interface  OnButtonClickListener{
        void onConfirm();
        void onCancel();
    }

   public  interface  OnConfirmListener{
        void onConfirm();
    }
}
