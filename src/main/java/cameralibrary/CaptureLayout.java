/*
 * Builds the widget's bottom bar as a FrameLayout with the shutter centred, two text buttons at
 * the start edge and one at the end. showCapture and showConfirm switch which of these are
 * visible: the shutter with back while shooting, and retake with confirm once a shot is shown. The
 * text views are package-visible so JCameraView can attach their click handlers. The constructor
 * ends in capture mode.
 */
package cameralibrary;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Bottom bar of the camera widget: the shutter button with a back button at its left, or, after a
 * shot, the retake and confirm buttons.
 */
public class CaptureLayout extends FrameLayout {
    public final CaptureButton captureButton;
    final TextView back;
    final TextView retake;
    final TextView confirm;

    CaptureLayout(Context context, int features, CaptureButton.Listener listener) {
        super(context);
        // 72 dp in pixels, so at density 3 the shutter is a 216 px square.
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        captureButton = new CaptureButton(context, features, listener);
        addView(captureButton, new LayoutParams(size, size, Gravity.CENTER));
        // back and retake share the same gravity and would overlap, but showCapture and
        // showConfirm never make both visible.
        back = button(context, "返回", Gravity.CENTER_VERTICAL | Gravity.START);
        retake = button(context, "重拍", Gravity.CENTER_VERTICAL | Gravity.START);
        confirm = button(context, "确定", Gravity.CENTER_VERTICAL | Gravity.END);
        showCapture();
    }

    /**
     * Creates, styles and adds the view in one step, so the order of calls decides the drawing
     * order: views added later are drawn on top.
     */
    private TextView button(Context context, String text, int gravity) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(18);
        // 24 dp of padding on each side gives the short label a larger touch area.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    /**
     * Shooting mode: shutter and back visible; retake and confirm take no space (GONE).
     */
    void showCapture() {
        captureButton.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        retake.setVisibility(View.GONE);
        confirm.setVisibility(View.GONE);
    }

    /**
     * Shot-review mode: the shutter is hidden, so no new photo or recording can start until
     * showCapture.
     */
    void showConfirm() {
        captureButton.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
        retake.setVisibility(View.VISIBLE);
        confirm.setVisibility(View.VISIBLE);
    }
}
