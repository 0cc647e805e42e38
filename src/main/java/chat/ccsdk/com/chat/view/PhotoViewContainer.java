package chat.ccsdk.com.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import chat.ccsdk.com.chat.base.DragChangeListener;

/**
 * Holds a full-screen picture or video; a vertical drag moves and shrinks the content, and
 * releasing it past a quarter of the height dismisses it.
 */
public class PhotoViewContainer extends FrameLayout {
    private DragChangeListener dragChangeListener;
    private float downY;
    private boolean dragging;
    private final int touchSlop;

    public PhotoViewContainer(Context context) {
        this(context, null);
    }

    public PhotoViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnDragChangeListener(DragChangeListener listener) {
        this.dragChangeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - downY) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        float dy = event.getY() - downY;
        float fraction = getHeight() == 0 ? 0 : Math.min(1f, Math.abs(dy) / (getHeight() / 4f));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float scale = 1f - fraction * 0.2f;
                if (content != null) {
                    content.setTranslationY(dy);
                    content.setScaleX(scale);
                    content.setScaleY(scale);
                }
                if (dragChangeListener != null) {
                    dragChangeListener.onDragChange((int) dy, scale, fraction);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (fraction >= 1f && dragChangeListener != null) {
                    dragChangeListener.onDragDismiss();
                } else if (content != null) {
                    content.animate().translationY(0).scaleX(1f).scaleY(1f).start();
                }
                return true;
            default:
                return true;
        }
    }
}
