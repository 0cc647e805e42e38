/*
 * Uses ViewDragHelper so that a child can be captured only by a touch starting at the left edge
 * and dragged horizontally between 0 and the width. On release the child settles either fully out
 * at the width or back at 0. The helper's callback reports each position to the listener as left
 * divided by width, with the vertical value always 0. Every touch event goes to the helper, and
 * computeScroll keeps the settle animation running frame by frame.
 */
package chat.ccsdk.com.chat.view.swipeback;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a screen's content and lets it be dragged off to the right from the left edge. The
 * listener hears the progress as fractions of the width and height (1 = swiped out).
 */
public class SwipeBackLayout extends FrameLayout {
    private final ViewDragHelper dragHelper;
    private SwipeListener swipeListener;

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // The callback is invoked only after create returns, so dragHelper is assigned by
                // then. The setEdgeTrackingEnabled call below is what lets the helper report edge
                // touches.
                return dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the child from moving left of its home position or beyond the right edge.
                return Math.max(0, Math.min(left, getWidth()));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getWidth();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                if (swipeListener != null && getWidth() > 0) {
                    // A width of 1080 and left of 540 give 0.5. The width check avoids dividing by
                    // zero.
                    swipeListener.onSwipeProgress((float) left / getWidth(), 0f);
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // The child is swiped out when released past half the width or flung right faster
                // than 1000 px per second. With a width of 1080, a release at 600 goes to 1080,
                // and a slow release at 400 goes back to 0.
                int target = releasedChild.getLeft() > getWidth() / 2 || xvel > 1000 ? getWidth() : 0;
                dragHelper.settleCapturedViewAt(target, 0);
                // invalidate starts the draw passes whose computeScroll drives the settle.
                invalidate();
            }
        });
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Always returns true so that this layout keeps getting the gesture after the down.
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    public interface SwipeListener {
        void onSwipeProgress(float px, float py);
    }
}
