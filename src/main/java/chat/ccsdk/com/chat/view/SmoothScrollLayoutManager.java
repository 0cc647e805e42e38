/*
 * A vertical LinearLayoutManager whose smoothScrollToPosition uses a scroller with a fixed time
 * per pixel.
 */
package chat.ccsdk.com.chat.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * Vertical list manager whose smooth scrolls run at an even, slower pace.
 */
public class SmoothScrollLayoutManager extends LinearLayoutManager {

    public SmoothScrollLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // The value is in milliseconds per pixel. At 320 dpi it is about 0.156 ms, so a
                // 1000 px scroll takes about 156 ms. Denser screens get less time per pixel, which
                // keeps the speed per inch the same.
                return 50f / displayMetrics.densityDpi;
            }
        };
        // A fresh scroller is built for each call, and startSmoothScroll stops any scroll that is
        // still running.
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
