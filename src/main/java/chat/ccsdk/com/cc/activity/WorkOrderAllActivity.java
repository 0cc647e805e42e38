/*
 * Shows the page from the key_web_url extra in a WebView built in code, with caching off and
 * JavaScript on, and exposes this activity to page scripts under the name "chat". Links open
 * inside the same WebView. After a page finishes with history behind it, the back bar and the
 * detail title appear. Tapping the back bar goes back once and restores the list title. Page
 * scripts can call onPicClick to open an image viewer, which runs only while the shown page has
 * the same origin as pageUrl.
 */
package chat.ccsdk.com.cc.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.chat.activity.ShowBigPicActivity;
import chat.ccsdk.com.chat.utils.ForegroundTracker;

import java.util.ArrayList;

public class WorkOrderAllActivity extends AppCompatActivity {

    WebView webView;
    FrameLayout webContainer;
    TextView titleView;
    LinearLayout backButtonLayout;
    private ProgressBar progressBar;
    private Group loadingGroup;
    private String pageUrl;


    /**
     * Intent extra key whose string value initWebView loads and also keeps as pageUrl for the
     * origin check.
     */
    public static final String WEB_URL_KEY = "key_web_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_order_all);
        ForegroundTracker.setStatusBarColor(this, getResources().getColor(R.color.color_white));
        initWebView();
    }

    public void initWebView() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String webUrl = getIntent().getStringExtra(WEB_URL_KEY);
        pageUrl = webUrl;
        webContainer = findViewById(R.id.fl_webviweContainer);
        titleView = findViewById(R.id.tv_title);
        progressBar = findViewById(R.id.progress_bar);
        loadingGroup = findViewById(R.id.group_loading);
        // Created in code and added to webContainer so onDestroy can remove and destroy it.
        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "chat");
        // App cache is off, the cache mode is LOAD_NO_CACHE and the existing cache is cleared, so
        // each load goes to the network.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);

        webView.loadUrl(webUrl);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL here keeps link taps inside this WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // History behind the finished page shows the back bar and switches to the detail
                // title.
                if (view.canGoBack()) {
                    backButtonLayout.setVisibility(View.VISIBLE);
                    titleView.setText(getString(R.string.work_order_detail_title));
                }
                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new MyWebChromeClient());
        webContainer.addView(webView);
        backButtonLayout = findViewById(R.id.ll_back);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar is hidden and the list title restored even when there is no history to
                // go back to.
                if (webView.canGoBack()) webView.goBack();
                backButtonLayout.setVisibility(View.GONE);
                titleView.setText(getString(R.string.work_order_all_title));
            }
        });

    }


    /**
     * 图片点击事件
     *
     * @param urls  图片urls
     * @param index 点击图片下标
     */
    @JavascriptInterface
    public void onPicClick(final String[] urls, final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Calls can arrive after onDestroy has set webView to null, so there is nothing
                // left to check against.
                if (webView == null) {
                    return;
                }
                // Scheme, host and port of the page shown now must equal those of pageUrl,
                // otherwise the viewer is not opened.
                String currentOrigin = originOf(webView.getUrl());
                if (currentOrigin == null || !currentOrigin.equals(originOf(pageUrl))) {
                    return;
                }
                ArrayList<String> urlList = new ArrayList<>();
                for (String url : urls) {
                    urlList.add(url);
                }
                ShowBigPicActivity.start(WorkOrderAllActivity.this, urlList, index, findViewById(R.id.v_location));
            }
        });
    }

    private static String originOf(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        // Scheme and host are lower-cased and the port is appended as Uri reports it. A URL
        // without an explicit port yields -1, so its origin string ends in ":-1".
        return uri.getScheme().toLowerCase() + "://" + uri.getHost().toLowerCase() + ":" + uri.getPort();
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            progressBar.setProgress(newProgress);
            // The loading group stays visible until progress reaches 100.
            if (newProgress == 100) {
                loadingGroup.setVisibility(View.GONE);
            }

        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The WebView is detached from its container before destroy is called, and then
            // cleared so later calls see null.
            webContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }
}
