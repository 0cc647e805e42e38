/*
 * Passes a click on to onThrottledClick only when more than interval milliseconds have passed
 * since the previous click, optionally hiding the keyboard first. Subclasses supply
 * onThrottledClick. The constructors without a Context turn keyboard hiding off, and hiding only
 * happens when the context is an Activity.
 */
package com.bravinia.image;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {
    private static final long DEFAULT_INTERVAL = 250;
    private long lastClickTime = 0;
    private Context context;
    private long interval = DEFAULT_INTERVAL;
    private View view;
    private boolean hideKeyboard = true;


    public ThrottledClickListener(Context context) {
        this(context, DEFAULT_INTERVAL, true);
    }

    public ThrottledClickListener() {
        this(null, DEFAULT_INTERVAL, false);
    }

    public ThrottledClickListener(long interval) {
        this(null, interval, false);
    }

    public ThrottledClickListener(Context context, long interval) {
        this(context, interval, true);
    }

    public ThrottledClickListener(Context context, long interval, boolean hideKeyboard) {
        this.context = context;
        this.interval = interval;
        this.hideKeyboard = hideKeyboard;
        clampInterval();
    }

    /**
     * A zero interval falls back to 250 ms; a negative one is kept, and then every click passes.
     */
    private void clampInterval() {
        if (interval == 0) {
            interval = DEFAULT_INTERVAL;
        }
    }

    @Override
    public void onClick(View v) {
        clampInterval();
        view = v;
        if (hideKeyboard && null != context && context instanceof Activity) {
            KeyboardUtils.hideKeyboard((Activity) context);
        }

        // lastClickTime is updated on every click, even a swallowed one, so a steady burst stays
        // blocked. With the 250 ms default and taps 200 ms apart, only the first tap runs.
        if (Math.abs(System.currentTimeMillis() - lastClickTime) > interval) {
            onThrottledClick(view);
        }

        lastClickTime = System.currentTimeMillis();
    }

    /**
     * Only dismisses the keyboard from the last clicked view; it does not call onThrottledClick.
     */
    public void dispatchStoredClick() {
        if (null != view) {
            dismissKeyboard(view);
        }
    }

    public void dismissKeyboard(View view) {
        KeyboardUtils.dismissKeyboard(view);
    }

    protected abstract void onThrottledClick(View v);

}
