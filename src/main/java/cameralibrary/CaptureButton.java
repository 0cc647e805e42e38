/*
 * Turns touches on a round white view into shutter actions. On a press it schedules startRecord
 * 500 ms later, if recording is allowed. Releasing before that cancels the schedule and takes a
 * photo, and releasing after it ends the recording. The recording flag is shared by the delayed
 * runnable, onTouchEvent and stopRecording, so a recording ends exactly once.
 */
package cameralibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round shutter button: a tap takes a photo, holding it records a video until released.
 */
public class CaptureButton extends View {
    interface Listener {
        void takePicture();

        void recordStart();

        void recordEnd();
    }

    /**
     * One of JCameraView's BUTTON_STATE values, read on every touch, so setFeatures takes effect
     * on the next press; any other value allows neither photos nor video.
     */
    int features;
    private final Listener listener;
    private boolean recording;
    /**
     * Runs on the view's thread through postDelayed. The flag is set before the listener is
     * called, so a later release knows to end the recording.
     */
    private final Runnable startRecord = new Runnable() {
        @Override
        public void run() {
            recording = true;
            listener.recordStart();
        }
    };

    CaptureButton(Context context, int features, Listener listener) {
        super(context);
        this.features = features;
        this.listener = listener;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        // An 8 px light-grey ring around the white disc.
        circle.setStroke(8, Color.LTGRAY);
        setBackground(circle);
    }

    private boolean canCapture() {
        return features == JCameraView.BUTTON_STATE_ONLY_CAPTURE || features == JCameraView.BUTTON_STATE_BOTH;
    }

    private boolean canRecord() {
        return features == JCameraView.BUTTON_STATE_ONLY_RECORDER || features == JCameraView.BUTTON_STATE_BOTH;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (canRecord()) {
                    // For example, a 300 ms tap is released before the runnable fires, so it
                    // becomes a photo. Without video, nothing is scheduled and every press is a
                    // tap.
                    postDelayed(startRecord, 500);
                }
                // Returning true on ACTION_DOWN is what makes the view receive the following UP or
                // CANCEL.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancels a still-pending start, so a short press never starts recording.
                removeCallbacks(startRecord);
                if (recording) {
                    stopRecording();
                } else if (canCapture() && event.getAction() == MotionEvent.ACTION_UP) {
                    listener.takePicture();
                }
                return true;
            default:
                return true;
        }
    }

    /** Ends a recording in progress (the widget gets its result). */
    public void stopRecording() {
        // Also cancels a pending start, so a recording cannot begin after the widget has stopped
        // it; recordEnd is called only if recording had really started.
        removeCallbacks(startRecord);
        if (recording) {
            recording = false;
            listener.recordEnd();
        }
    }
}
