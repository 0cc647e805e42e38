/*
 * Shows a dialog that cannot be cancelled, whose message counts down from a given duration and
 * which dismisses itself when time runs out. createView inflates the layout, starts a
 * CountDownTimer and writes the first message. Each one-second tick formats the remaining time
 * into the same string resource, and onFinish dismisses and then fires the timeout callback.
 * Tapping the OK view fires the OK callback and dismisses, and onStop cancels the timer so it
 * stops writing to the view.
 */
package chat.ccsdk.com.chat.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.utils.DrawableUtils;

import java.text.SimpleDateFormat;

public class TimeoutDialog extends BaseDialog<TimeoutDialog> implements View.OnClickListener{
    private Activity activity;
    private TextView titleView,messageView,okView;
    private CountDownTimer countDownTimer;
    /**
     * Countdown length in milliseconds; it is also formatted as mm:ss for the first message shown.
     */
    private long timeMillis;
    /**
     * String resource with one format argument, which receives the remaining-time text.
     */
    private int messageRes;
    private String okText;
    private OnOkClickListener okListener;
    private OnTimeoutListener timeoutListener;

    @Override
    public void onClick(View view) {
        // Any click that reaches here dismisses the dialog, but only the OK view notifies
        // okListener.
        if(view.getId()==R.id.tv_dialog_ok){
            if(okListener!=null)
                okListener.onOkClick();

        }
        dismiss();
    }

    public interface  OnOkClickListener{
        void onOkClick();
    }
    public interface  OnTimeoutListener{
        void onTimeout();
    }
    public TimeoutDialog(AppCompatActivity activity, long timeMillis, int messageRes, String okText, OnOkClickListener okListener, OnTimeoutListener timeoutListener) {
        super(activity);
        this.activity=activity;
        this.timeMillis=timeMillis;
        this.messageRes=messageRes;
        this.okText=okText;
        this.okListener=okListener;
        this.timeoutListener=timeoutListener;
    }

    @Override
    public View createView() {
        widthScale(0.85f);
        View view = View.inflate(baseContext, R.layout.dialog_timedown_out, null);
        titleView=view.findViewById(R.id.tv_dialog_title);
        messageView=view.findViewById(R.id.tv_dialog_message);
        okView=view.findViewById(R.id.tv_dialog_ok);
        view.setBackgroundDrawable(DrawableUtils.roundedBackground(Color.parseColor("#ffffff"), dp(1)));
        okView.setOnClickListener(this);
        // Back presses and outside taps are both disabled, so the dialog ends only through OK or
        // the timer.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        startCountdown(timeMillis);
        // SimpleDateFormat treats the millisecond count as a date, so 90000 ms gives 01:30 where
        // the local offset is a whole number of hours.
        setMessages(activity.getString(messageRes,new SimpleDateFormat("mm:ss").format(timeMillis)),okText);
        return view;
    }

    public void setMessages(String message,String okText){
        setText(messageView,message);
        setText(okView,okText);
    }
    public void setText(TextView view,String str){
        if(view!=null) view.setText(str);
    }

    public void startCountdown(long time){
        // Cancels any earlier timer, so a second call to startCountdown replaces the running
        // countdown instead of adding one.
        cancelTimer(countDownTimer);
        countDownTimer = new CountDownTimer(time, 1000) {
            @SuppressLint("StringFormatMatches")
            @Override
            public void onTick(long p1) {
                 // Skips updates with under one second left: p1 of 800 gives 800/1000 = 0, so the
                 // last text stays until onFinish.
                 if(p1/1000!=0){
                     messageView.setText(activity.getString(messageRes,new SimpleDateFormat("mm:ss").format(p1)));
                 }
            }
          @Override
            public void onFinish() {
               cancelTimer(countDownTimer);
               // The dialog is dismissed before the timeout callback runs, so the listener sees it
               // already closing.
               dismiss();
               if(timeoutListener!=null)
                  timeoutListener.onTimeout();
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onStop() {
        // Cancelling here stops onTick and onFinish from touching the views once the dialog has
        // stopped.
        cancelTimer(countDownTimer);
        super.onStop();
    }

    private void cancelTimer(CountDownTimer countDownTimer){
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
    }
    @Override
    public void setupViews() {

    }
}
