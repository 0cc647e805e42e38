/*
 * Takes a mostly vertical one-finger drag away from its children, then moves every child by the
 * drag distance, shrinks them toward half size and fades its own background. onInterceptTouchEvent
 * decides when the gesture is taken. From then on, onTouchEvent feeds drag on each move and, on
 * release, either reports dismissal or animates back through restore. The down position is shared
 * by both handlers and is the origin of every offset. threshold, a quarter of the height, sets
 * both the dismissal distance and the point where shrinking and fading stop.
 */
package chat.ccsdk.com.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import chat.ccsdk.com.chat.base.DragChangeListener;

/**
 * Drag-to-dismiss frame of the media viewers: a vertical drag moves and shrinks its content and
 * fades the background; released past a quarter of the height it reports onDragDismiss, otherwise
 * the content springs back.
 */
public class PhotoViewContainer extends FrameLayout {
    /**
     * Smallest child scale, reached when the drag covers the full threshold.
     */
    private static final float MIN_SCALE = 0.5f;

    private DragChangeListener dragChangeListener;
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Set once a drag has begun. onTouchEvent reads and clears it on release to tell a drag from a
     * plain tap.
     */
    private boolean dragging;

    public PhotoViewContainer(Context context) {
        this(context, null);
    }

    public PhotoViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnDragChangeListener(DragChangeListener listener) {
        dragChangeListener = listener;
    }

    private int threshold() {
        // The floor of 1 keeps drag from dividing by zero before layout, while the height is still
        // 0. At a height of 800 px the threshold is 200 px.
        return Math.max(getHeight() / 4, 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // A new gesture starts undragged, and the children still receive this down.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Only a vertical drag is taken from the children.
                if (ev.getPointerCount() == 1 && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    // Returning true makes the framework send ACTION_CANCEL to the child and route
                    // the rest of the gesture to onTouchEvent.
                    dragging = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Reached only when no child took the down. Returning true keeps the rest of the
                // gesture in this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Here any move counts as a drag, with no slop check, because the gesture already
                // belongs to this view.
                dragging = true;
                drag((int) (event.getY() - downY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int dy = (int) (event.getY() - downY);
                boolean wasDragging = dragging;
                dragging = false;
                // Dismissal needs a real drag, a finger lift rather than a cancel, and at least
                // the threshold in either direction. With an 800 px view, lifting at 200 px up or
                // down dismisses, while at 150 px the content springs back. On dismissal the
                // children are left where they are.
                if (wasDragging && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(dy) >= threshold()) {
                    if (dragChangeListener != null) {
                        dragChangeListener.onDragDismiss();
                    }
                } else {
                    restore();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void drag(int dy) {
        // fraction climbs linearly to 1 at the threshold and then stays there. With a 200 px
        // threshold, a 100 px drag gives fraction 0.5, scale 0.75 and background alpha 127. At 200
        // px or more the scale is 0.5 and the alpha 0, while the translation keeps following the
        // finger.
        float fraction = Math.min(1f, Math.abs(dy) / (float) threshold());
        float scale = 1f - (1f - MIN_SCALE) * fraction;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationY(dy);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        if (getBackground() != null) {
            // mutate gives this view its own drawable state, so changing the alpha does not affect
            // other views that share the same background resource.
            getBackground().mutate().setAlpha((int) (255 * (1f - fraction)));
        }
        if (dragChangeListener != null) {
            dragChangeListener.onDragChange(dy, scale, fraction);
        }
    }

    private void restore() {
        for (int i = 0; i < getChildCount(); i++) {
            // The children animate back to rest, but the background alpha snaps to full at once.
            // The listener is not told of the restore.
            getChildAt(i).animate().translationY(0).scaleX(1f).scaleY(1f).start();
        }
        if (getBackground() != null) {
            getBackground().mutate().setAlpha(255);
        }
    }
}
