package chat.ccsdk.com.chat.utils;

import android.view.View;

/**
 * Click listener that drops clicks coming sooner than the interval after the last one handled.
 * Subclasses override onSingleClick (or onFastClick, which it calls).
 */
public abstract class ClickFastListener implements View.OnClickListener {
    private static final long DEFAULT_INTERVAL = 500;
    private final long interval;
    private long lastClickTime;

    public ClickFastListener() {
        this(DEFAULT_INTERVAL);
    }

    public ClickFastListener(long intervalMs) {
        this.interval = intervalMs;
    }

    @Override
    public void onClick(View v) {
        long now = android.os.SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < interval) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }

    public void onSingleClick(View v) {
        onFastClick(v);
    }

    public void onFastClick(View v) {
    }
}
