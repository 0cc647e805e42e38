package com.callenia.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 做可能的跳转页使用
 */
public class BridgeActivity extends Activity{
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        /**沉浸式全屏*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; onPause cancels a launch that has not fired yet.
        startCameraDelayed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        timer.cancel();
        timer = null;
    }

    //延迟打开拍照页
    private void startCameraDelayed() {
        final Timer timer=new Timer();
        this.timer = timer;
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (BridgeActivity.this.timer != timer) {
                    return;
                }
                Intent intent=new Intent();
                intent.setClass(BridgeActivity.this, Camera2Activity.class);
                startActivityForResult(intent, PhotoPickerHelper.REQUEST_CAMERA);
            }
        };
        // Scheduled at a 400 ms rate, but the task cancels its timer on the first run, so one
        // message is sent 400 ms after resume. The Handler is made here on the main thread, so the
        // camera activity is started from there, unless this activity paused since.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
                timer.cancel();
            }
        },400,400);
    }

    /**
     * Any request code is accepted. The camera's result code and data go back unchanged to this
     * activity's caller, and then this activity closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BridgeActivity","onActivityResult time:"+System.currentTimeMillis());
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("BridgeActivity","onDestroy time:"+System.currentTimeMillis());
    }
}
