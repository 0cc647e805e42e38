/*
 * Shows a work-order page in a WebView, loading the URL that the starting intent puts under
 * KEY_WEB_URL. The WebView is built in code and added to a container layout, and a progress bar
 * follows loading until a loading overlay is hidden at 100%. The page's JavaScript can call
 * onPicClick through the "chat" bridge to open the tapped images in ShowBigPicActivity. onDestroy
 * removes and destroys the WebView.
 */
package chat.ccsdk.com.cc.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.constraint.Group;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.chat.activity.ShowBigPicActivity;
import chat.ccsdk.com.chat.utils.ForegroundTracker;
import chat.ccsdk.com.chat.utils.net.NetActivity;

import java.util.ArrayList;

/**
 * 工单详情页面
 */
public class WorkOrderDetailActivity extends NetActivity {

    /**
     * Callers put the page URL under this intent extra before starting the activity.
     */
    public static final String KEY_WEB_URL = "key_web_url";
    /**
     * Created in code rather than inflated, so onDestroy can remove it from the container, destroy
     * it and null it.
     */
    WebView webView;
    FrameLayout container;
    private ProgressBar progressBar;
    private Group loadingGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_order_detail);
        ForegroundTracker.setStatusBarColor(this, getResources().getColor(R.color.color_white));
        // Must follow setContentView, because initWebView looks up views in that layout.
        initWebView();
    }

    public void initWebView() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String url = getIntent().getStringExtra(KEY_WEB_URL);
        container = findViewById(R.id.fl_webviweContainer);
        progressBar = findViewById(R.id.progress_bar);
        loadingGroup = findViewById(R.id.group_loading);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes this activity to page scripts as the object "chat". Only methods marked
        // @JavascriptInterface, here onPicClick, can be called from the page.
        webView.addJavascriptInterface(this, "chat");
        //关闭WebView中缓存
        webView.getSettings().setAppCacheEnabled(false);
        //设置 缓存模式
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The true argument also clears cached files on disk, not only in memory.
        webView.clearCache(true);
        webView.loadUrl(url);
        // setMixedContentMode exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setWebViewClient(new WebViewClient() {
            // 是否在WebView内加载页面
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Loading the URL here and returning true keeps every link the page follows inside
                // this WebView instead of handing it to another app.
                webView.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // Progress runs from 0 to 100. The overlay is hidden only at exactly 100, so a
                // load that never completes leaves it showing.
                if (newProgress == 100) {
                    loadingGroup.setVisibility(View.GONE);
                }
            }
        });
        container.addView(webView);
    }


    /**
     * Page scripts call this on a WebView background thread, so starting the viewer is posted to
     * the UI thread. The links array is copied into an ArrayList for ShowBigPicActivity.start, and
     * position is the index of the tapped image in that list.
     */
    @JavascriptInterface
    public void onPicClick(String[] links, int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> linkList = new ArrayList<>();
                for (String link : links) {
                    linkList.add(link);
                }
                ShowBigPicActivity.start(WorkOrderDetailActivity.this, linkList,
                        position, findViewById(R.id.v_location));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check lets this run only once per WebView. Removing the view from the container
        // before destroy detaches it from the view hierarchy first.
        if (webView != null) {
            container.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onBeforeFinish() {

    }
}
