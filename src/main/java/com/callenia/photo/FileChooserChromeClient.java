/*
 * Forwards a WebView's file-chooser requests to a FileChooserHandler, which must later answer the
 * callback it is given.
 */
package com.callenia.photo;

import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.callenia.photo.listener.FileChooserHandler;

public class FileChooserChromeClient extends WebChromeClient {

    private FileChooserHandler helper;


    public FileChooserChromeClient(FileChooserHandler helper) {
        this.helper = helper;
    }


    /**
     * The openFileChooser overloads are not overrides; each one funnels into this two-argument
     * form, passing "" when no accept type is given and dropping capture.
     */
    public void openFileChooser(ValueCallback<Uri> mUploadCallbackBelow, String acceptType) {
        helper.openChooser(mUploadCallbackBelow, acceptType);
    }

    public void openFileChooser(ValueCallback<android.net.Uri> uploadMsgs) {
        openFileChooser(uploadMsgs, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsgs, String acceptType, String capture) {
        openFileChooser(uploadMsgs, acceptType);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Log.e("hagan", "onShowFileChooser");
        // Returning true keeps the request open, so the handler must call filePathCallback once,
        // even with null.
        helper.showFileChooser(webView, filePathCallback, fileChooserParams);
        return true;
    }
}
