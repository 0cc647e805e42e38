package com.callenia.controller;

import android.webkit.JavascriptInterface;

import com.callenia.main.MainGameActivity;
import com.callenia.main.ProgramViewActivity;

/**
 * The object a program page sees as "JSBridge". A message the page posts goes to the game as
 * userContentControllerDidReceiveScriptMessage, on the game's GL thread.
 */
public class JsBridge {
    private final MainGameActivity game;

    public JsBridge(ProgramViewActivity page, MainGameActivity game) {
        this.game = game;
    }

    @JavascriptInterface
    public void postMessage(final String message) {
        game.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                ProgramViewHelper.userContentControllerDidReceiveScriptMessage(message);
            }
        });
    }
}
