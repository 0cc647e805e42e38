/*
 * Confirm/cancel dialog with a title, memo text and two buttons, reporting clicks through one of
 * two listener styles chosen by the constructor. The first constructor takes a confirm-only
 * listener and can hide the title. The second takes a listener for both buttons and leaves the
 * title shown. createView inflates the layout and keeps the views, setupViews wires both buttons
 * to onClick, and the text setters take effect only after createView has assigned the views. Every
 * click dismisses the dialog after the listeners are notified.
 */
package chat.ccsdk.com.chat.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.bean.MessageType;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.utils.DrawableUtils;

public class TwoButtonMemoDialog extends BaseDialog<TwoButtonMemoDialog> implements View.OnClickListener {
    private TextView cancelView,confirmView,titleView,memoView;
    private Activity activity;
    private OnConfirmListener confirmListener;
    private OnButtonClickListener listener;
    /**
     * When true the title view is GONE; only the first constructor sets it, so the second always
     * shows the title.
     */
    private boolean hideTitle;
    public TwoButtonMemoDialog(Activity context,boolean hideTitle,OnConfirmListener confirmListener) {
        super(context);
        this.activity=context;
        this.hideTitle=hideTitle;
        this.confirmListener=confirmListener;
    }

    public TwoButtonMemoDialog(Activity context,OnButtonClickListener listener) {
        super(context);
        this.activity=context;
        this.listener=listener;
    }

    @Override
    public View createView() {
        widthScale(0.7f);
        View inflate = View.inflate(baseContext, R.layout.dialog_two_button_memo, null);
        inflate.setBackgroundDrawable(DrawableUtils.roundedBackground(Color.parseColor("#ffffff"),dp(10)));
         cancelView =  inflate.findViewById(R.id.tv_cancel);
         confirmView =  inflate.findViewById(R.id.tv_confirm);
        titleView =  inflate.findViewById(R.id.tv_dialog_tilte);
         memoView =  inflate.findViewById(R.id.tv_memo_content);
        titleView.setVisibility(hideTitle?View.GONE:View.VISIBLE);
        return inflate;
    }

    @Override
    public void setupViews() {
      confirmView.setOnClickListener(this);
      cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      if(view.getId()==R.id.tv_cancel){
          try{
              // Cancel first runs the right-button block of the session's CT_AlertOnQuit alert
              // when one is set; the whole lookup chain sits in a try, and any exception along it
              // is swallowed and just dismisses the dialog.
              if(SessionManager.getInstance().getSession().getMessageProvider().get(MessageType.CT_AlertOnQuit).getMessage().getMessageAlert().getRightBtnBlock()!=null){
                  SessionManager.getInstance().getSession().getMessageProvider().get(MessageType.CT_AlertOnQuit).getMessage().getMessageAlert().getRightBtnBlock().invoke();
              }
          }catch (Exception ignored){
              dismiss();
          }
          // onCancel is called whether that block ran, was absent or threw.
          if(listener!=null){
              listener.onCancel();
          }
      }
      // Confirm notifies both listener fields; each constructor sets only one of them, so one
      // callback fires per tap.
      if(view.getId()==R.id.tv_confirm){
          if(confirmListener!=null){
              confirmListener.onConfirm();
          }
          if(listener!=null){
              listener.onConfirm();
          }

      }
      // Reached from both buttons, so the dialog closes even when no listener is set.
      dismiss();
    }
    // index 1 makes the cancel button bold, any other value the confirm button
    public void setBoldButton(int index){
        if(index==1)
            setBold(cancelView);
        else
            setBold(confirmView);

    }
    /**
     * Every int is a string resource ID, resolved in the order title, memo, ok, cancel and handed
     * to setTexts, which puts okText on the confirm view and cancelText on the cancel view.
     */
    public void setStringResTexts(int title,int memo,int okText,int cancelText){
        setTexts(getString(title),getString(memo),getString(okText),getString(cancelText));
    }
    public void setTexts(String title,String memo,String okText,String cancelText){
        setText(titleView,title);
        setText(confirmView,okText);
        setText(memoView,memo);
        setText(cancelView,cancelText);
    }
    /**
     * The null check lets setters run before createView without crashing; the text is then simply
     * not applied.
     */
    public void setText(TextView view,String str){
        if(view!=null) view.setText(str);
    }
    public void setBold(TextView view){
        if(view!=null) view.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }
    /**
     * Resolves through the Activity given to the constructor, not through the dialog's
     * baseContext.
     */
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
