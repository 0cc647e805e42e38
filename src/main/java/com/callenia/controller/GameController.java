package com.callenia.controller;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * Manages the overlays shown over the game in its root layout. Back closes the topmost one (or goes
 * back in it, for a web page that has history).
 */
public class GameController {
    private final RelativeLayout rootLayout;

    public GameController(RelativeLayout rootLayout) {
        this.rootLayout = rootLayout;
    }

    public boolean canHandleBack() {
        return topOverlay() != null;
    }

    public void handleBack() {
        View top = topOverlay();
        if (top == null) {
            return;
        }
        if (top instanceof WebView && ((WebView) top).canGoBack()) {
            ((WebView) top).goBack();
            return;
        }
        rootLayout.removeView(top);
        if (top instanceof WebView) {
            ((WebView) top).destroy();
        }
    }

    private View topOverlay() {
        if (rootLayout == null) {
            return null;
        }
        for (int i = rootLayout.getChildCount() - 1; i >= 0; i--) {
            View child = rootLayout.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        return null;
    }
}
