package chat.ccsdk.com.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells a listener when playback starts and pauses.
 */
public class IMVideoView extends VideoView {
    private OnVideoStateChangeListener stateChangeListener;

    public IMVideoView(Context context) {
        super(context);
    }

    public IMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnVideoStateChangeListener(OnVideoStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (stateChangeListener != null) {
            stateChangeListener.onStart();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (stateChangeListener != null) {
            stateChangeListener.onPause();
        }
    }

    public interface OnVideoStateChangeListener {
        void onStart();

        void onPause();
    }
}
