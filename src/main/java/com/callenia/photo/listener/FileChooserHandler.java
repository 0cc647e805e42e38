/*
 * Takes file-chooser requests from a WebChromeClient: showFileChooser handles the Uri-array form,
 * and openChooser handles the single-Uri form with an accept type.
 */
package com.callenia.photo.listener;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public interface FileChooserHandler {

    void showFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void openChooser(ValueCallback<Uri> uploadMsg, String acceptType);

}
