/*
 * Clips the ImageView's drawing to a rectangle with 8 dp rounded corners, rebuilt on every draw
 * from the current size.
 */
package chat.ccsdk.com.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Picture of a chat bubble: drawn inside a rounded mask.
 */
public class MaskImageView extends ImageView {
    private final Path mask = new Path();
    private final RectF bounds = new RectF();

    public MaskImageView(Context context) {
        super(context);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Converts 8 dp to pixels, so at density 2.0 the radius is 16 px. The path is reset and
        // refilled each frame, so a change of size is followed with no extra bookkeeping.
        float radius = 8 * getResources().getDisplayMetrics().density;
        bounds.set(0, 0, getWidth(), getHeight());
        mask.reset();
        mask.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // save and restore bracket the clip so that it applies only to the image and not to
        // anything drawn on the canvas after onDraw.
        canvas.save();
        canvas.clipPath(mask);
        super.onDraw(canvas);
        canvas.restore();
    }
}
