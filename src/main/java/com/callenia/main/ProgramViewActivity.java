/*
 * Shows a loading screen with a cycling three-dot indicator while a WebView loads the URL from the
 * launching intent. The page is laid over that screen once loading finishes. The WebView gets a
 * custom user agent, a JSBridge interface, native dialogs for alert, confirm and prompt, and
 * file-chooser support through PhotoPickerHelper. Page start, finish and error events, and
 * evaluateScript results, are sent to ProgramViewHelper on the game's GL thread through
 * MainGameActivity.instance2, so that activity must already exist. A 25-second timer shows a
 * network-error dialog unless onPageFinished or onReceivedError cancels it first.
 */
package com.callenia.main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import com.app.release.R;
import com.callenia.controller.JsBridge;
import com.callenia.controller.ProgramViewHelper;
import com.callenia.photo.FileChooserChromeClient;
import com.callenia.photo.listener.FileChooserHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ProgramViewActivity extends AppCompatActivity implements FileChooserHandler {

    private WebView webView;

    private static String TAG = "ProgramViewActivity";
    /**
     * Name of the intent extra that holds the page URL. getUrl returns null when the extra is
     * absent.
     */
    public static String EXTRA_URL = "url";

    PhotoPickerHelper fileChooserHelper = new PhotoPickerHelper();

    /**
     * Called from onCreate before the views are built. Subclasses override it to lock a different
     * orientation.
     */
    protected void setOrientation() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "ProgramViewActivity onCreate");
        setOrientation();
        initViews();
        // Set after initViews so that ProgramViewHelper and the JS alert dialog can reach this
        // activity. A later instance overwrites it.
        ProgramViewHelper.pActivity = this;
    }


    /**
     * Index of the highlighted dot. It always stays within 0 to dotViews.size() minus 1.
     */
    private int currentDot = 0;
    private ArrayList<ImageView> dotViews = new ArrayList<ImageView>();
    private Timer carouselTimer;
    private Handler dotHandler;
    private Timer timeoutTimer;

    /**
     * The three dots must exist in the program_load layout. The Handler is created here, during
     * onCreate on the main thread, so handleMessage changes the views on that thread while the
     * Timer thread only posts messages.
     */
    private void initDots() {
        // Find the dot layout view
        ImageView imageView1 = findViewById(R.id.iv_1);
        ImageView imageView2 = findViewById(R.id.iv_2);
        ImageView imageView3 = findViewById(R.id.iv_3);

        // Set up three point views
        dotViews.add(imageView1);
        dotViews.add(imageView2);
        dotViews.add(imageView3);
        carouselTimer = new Timer();
        dotHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The index advances before painting, so the first tick moves the highlight from
                // dot 0 to dot 1. It then goes 2, 0, 1 and so on, one step every 400 ms.
                currentDot++;
                if (currentDot >= dotViews.size()) {
                    currentDot = 0;
                }

                for (int i = 0; i < dotViews.size(); i++) {
                    ImageView bar = dotViews.get(i);
                    if (i == currentDot) {
                        bar.setBackgroundResource(R.drawable.dot_focus);
                    } else {
                        bar.setBackgroundResource(R.drawable.dot_unfocus);
                    }
                }
            }
        };

        // First run is immediate, then one run every 400 ms. Views cannot be touched from the
        // Timer thread, so each run only sends a message to dotHandler.
        carouselTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                dotHandler.sendEmptyMessage(0);
            }
        }, 0, 400);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "ProgramViewActivity onPostCreate");
        // loadStarted makes onPostCreate start viewDidLoad and the page load only once per
        // instance.
        if (!loadStarted)
        {
            loadStarted = true;
            // viewDidLoad runs on the game's GL thread, not the UI thread, and needs
            // MainGameActivity.instance2 to be non-null.
            MainGameActivity.instance2.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    ProgramViewHelper.viewDidLoad(ProgramViewHelper.viewDidLoadCallback);
                }
            });
            loadWebView(getUrl());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both timers are created in initViews during onCreate, so they exist here. Cancelling an
        // already cancelled Timer has no effect.
        carouselTimer.cancel();
        timeoutTimer.cancel();
    }

    private boolean loadStarted = false;


    /**
     * The layout is inflated without a parent and set as the content. The dots and the timeout
     * check start right after it.
     */
    private void initViews() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.program_load, null);
        setContentView(contentView);

        initDots();

        startTimeoutCheck();
    }

    /**
     * The dialog cannot be cancelled, so its single button is the only way out. That button closes
     * the program through clickClose and ProgramViewHelper.close.
     */
    private void showNetworkError() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("提示").setMessage("网络连接失败，请稍后再试")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProgramViewActivity.this.clickClose(null);
                    }
                });

        alert.setCancelable(false);
        alert.create();
        alert.show();
    }

    /**
     * First run after 25000 ms. The task cancels its own timer, so the 25000 ms period never
     * repeats and the dialog appears at most once from this timer. The Handler moves the dialog
     * onto the main thread.
     */
    private void startTimeoutCheck() {
        Log.d(TAG, "startOverTimeCheck entry");
        timeoutTimer = new Timer();
        final Handler timeoutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                showNetworkError();
            }
        };

        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "startOverTimeCheck ...");
                timeoutTimer.cancel();
                timeoutHandler.sendEmptyMessage(0);
            }
        },25000,25000);

    }

    /**
     * The View argument is unused. showNetworkError passes null.
     */
    public void clickClose(View v) {
        ProgramViewHelper.close();
    }

    /**
     * The bounds-only decode reads the image size without loading pixels. The view is then sized
     * to half the pixel size times the density. The integer halving comes first: 301 px wide at
     * density 3 gives 301/2 = 150, then 450.
     */
    private void scaleImageView(ImageView imgView,String path)
    {
        float density = MainGameActivity.instance2.getResources().getDisplayMetrics().density;
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;//只读边,不读内容
        BitmapFactory.decodeFile(path, newOpts);
        int imageWidth = newOpts.outWidth;
        int imageHeight = newOpts.outHeight;
        Log.d(TAG, "width&height:"+imageWidth+" "+imageHeight);
        imgView.getLayoutParams().width =Math.round(imageWidth/2*density);
        imgView.getLayoutParams().height =Math.round(imageHeight/2*density);
        imgView.setAdjustViewBounds(true);
    }

    /**
     * Shows the image file at path and sizes the view from that file's own dimensions.
     */
    public void setProgramIcon(String path) {

        Log.e(TAG,"setProgramIcon:"+ path);
        ImageView imgView = findViewById(R.id.program_icon);
        Uri imageUri = Uri.fromFile(new File(path));
        imgView.setImageURI(imageUri);//图片路径转换成Uri路径
        scaleImageView(imgView,path);
    }

    /**
     * INVISIBLE keeps the icon's space in the layout, so the neighbouring views do not move when
     * it is hidden.
     */
    public void setProgramIconVisible(boolean visible){
        ImageView imgView = findViewById(R.id.program_icon);
        if (visible)
        {
            imgView.setVisibility(View.VISIBLE);
        }else
        {
            imgView.setVisibility(View.INVISIBLE);
        }

    }
    /**
     * Same flow as setProgramIcon, applied to the program_name image view.
     */
    public void setProgramName(String path) {
        Log.e(TAG,"setProgramName:"+ path);
        ImageView imgView = findViewById(R.id.program_name);
        Uri imageUri = Uri.fromFile(new File(path));
        imgView.setImageURI(imageUri);//图片路径转换成Uri路径
        scaleImageView(imgView,path);
    }
    public void setProgramNameVisible(boolean visible){
        ImageView imgView = findViewById(R.id.program_name);
        if (visible)
        {
            imgView.setVisibility(View.VISIBLE);
        }else
        {
            imgView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The WebView goes into a container that is added hidden over the loading layout with
     * addContentView. onPageFinished makes it visible, so the dots stay on screen until the first
     * page finishes.
     */
    private void loadWebView(final String url) {
        final RelativeLayout container = new RelativeLayout(this);
        container.setVisibility(View.GONE);
        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.addContentView(container, containerParams);

        webView = new WebView(this);

        webView.setFocusable(true);
        //overScrollMode
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setBuiltInZoomControls(false);
        // 启用支持缩放
        webView.getSettings().setSupportZoom(true);
        // 支持JS
        webView.getSettings().setJavaScriptEnabled(true);

        String defaultUserAgent = webView.getSettings().getUserAgentString();

        // The helper's custom string is put before the WebView's default agent, joined by a
        // hyphen.
        String customUserAgent = ProgramViewHelper.customUserAgent + "-" + defaultUserAgent;
        webView.getSettings().setUserAgentString(customUserAgent);

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Page scripts see this object as JSBridge. It is built with this activity and the game
        // activity.
        webView.addJavascriptInterface(new JsBridge(this, MainGameActivity.instance2), "JSBridge");
        //允许js弹窗
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //启用DOM存储
        webView.getSettings().setDomStorageEnabled(true);

        // A wide viewport combined with overview mode scales the page to fit the screen width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setX(0);
        webView.setY(0);


        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float width = metrics.widthPixels;
        float height = metrics.heightPixels;

        // The size is fixed in pixels, taken from the display metrics at the moment loading
        // starts.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.setMargins(0, 0, 0, 0);
        webView.setLayoutParams(params);

        webView.loadUrl(url);

        container.addView(webView);

        // Captured once for the callbacks below, which all post work to the game's GL thread.
        final MainGameActivity game = MainGameActivity.instance2;

        webView.setWebChromeClient(new FileChooserChromeClient(ProgramViewActivity.this) {
            @Override
            public boolean onJsAlert(WebView view, final String url, final String message, final JsResult result) {
                // Returning true means this app answers the dialog, so result.confirm must be
                // called or the page's script stays blocked. The dialog cannot be cancelled, which
                // forces a button press.
                AlertDialog.Builder alert = new AlertDialog.Builder(ProgramViewHelper.pActivity);
                alert.setTitle("提示").setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                                Log.d(TAG, "onJsAlert:" + message);
                            }
                        });

                alert.setCancelable(false);
                alert.create();
                alert.show();

                return true;
            }

            // 在java中实现js的confirm函数。默认的也可以使用。  
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The cancel button makes JavaScript's confirm return false, and the OK button
                // makes it return true.
                AlertDialog.Builder b = new AlertDialog.Builder(ProgramViewActivity.this);
                b.setTitle("提示");
                b.setMessage(message);
                b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });

                b.setCancelable(false);
                b.create();
                b.show();
                return true;
            }

            // 在java中实现js的prompt函数。默认的也可以使用。  
            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, final JsPromptResult result) {
                // OK returns the edited text to the page's prompt call. Cancel makes prompt return
                // null.
                final EditText v = new EditText(ProgramViewActivity.this);
                v.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                v.setText(defaultValue);
                new AlertDialog.Builder(ProgramViewActivity.this)
                        .setTitle("提示")
                        .setView(v)
                        .setMessage(message)
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                }).setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm(v.getText().toString());
                            }
                        }).setCancelable(false).create().show();
                return true;
            }
        });

        webView.setWebViewClient(new android.webkit.WebViewClient() {

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start, including each new navigation, is reported to
                // ProgramViewHelper with its URL.
                game.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgramViewHelper.onPageStarted(url);
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                // A finished page stops the 25-second timeout before the container is shown.
                timeoutTimer.cancel();
                game.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgramViewHelper.onPageFinished(url);
                    }
                });
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d(TAG, "onReceivedError:" + errorCode + " " + description + " " + failingUrl);
                // The error is reported to the game, the timeout is stopped so it cannot raise a
                // second dialog, and the error dialog is shown at once.
                game.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgramViewHelper.onReceivedError(errorCode, description);
                    }
                });
                timeoutTimer.cancel();
                showNetworkError();
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                Log.d("webview", "KeyEvent :" + event);
                super.onUnhandledKeyEvent(view, event);
            }
        });


    }


    private String getUrl() {

        // Null when the launching intent has no "url" extra.
        return getIntent().getStringExtra(EXTRA_URL);

    }

    /**
     * Depends on loadWebView having run, because webView is assigned only there. callbackId
     * travels with the result so ProgramViewHelper can match it to the request.
     */
    public void evaluateScript(String js, final int callbackId) {
        //调用JS中的方法
        webView.evaluateJavascript(js, new ValueCallback() {
            @Override
            public void onReceiveValue(Object value) {
                //此处为 js 返回的结果
                handleResult((String) value);
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void handleResult(String value) {
                // Null results are dropped. Other results arrive JSON-encoded, so a script
                // returning the text ok yields the string "ok" with its quotes.
                if (null != value) {
                    MainGameActivity.instance2.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgramViewHelper.onEvaluateJavaScript(callbackId, value);
                        }
                    });
                }

            }

        });
    }

    @Override
    public void openChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        Log.e("hagan","openFileChooserCallBack " + acceptType);
        this.fileChooserHelper.setActivity(this);
        this.fileChooserHelper.setUriCallback(uploadFile);
        fileChooserHelper.showChooserSheet();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void showFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Multi-Uri chooser path, handed to the helper in a single call.
        Log.e("hagan","openFileChooser5CallBack " + fileChooserParams.toString());
        fileChooserHelper.handleFileChooser(this, filePathCallback, fileChooserParams);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "requestCode = " + requestCode);
        // Only the picker request codes are handled. Their result goes to the same helper that
        // opened the chooser.
        if (requestCode == PhotoPickerHelper.REQUEST_PHOTO_PICK
                || requestCode == PhotoPickerHelper.REQUEST_PHOTO_PICK_ALT
                || requestCode == PhotoPickerHelper.REQUEST_CAMERA) {

            Log.d("MainGameActivity", "");
            fileChooserHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
