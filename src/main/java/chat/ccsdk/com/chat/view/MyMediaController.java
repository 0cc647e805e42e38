package chat.ccsdk.com.chat.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;

/**
 * Media controls of the video player. While canHide is false the controls stay up (the
 * controller's own timeout does not hide them); the back key, which the controller would take to
 * hide itself, goes to the close listener.
 */
public class MyMediaController extends MediaController {
    private final View.OnClickListener closeListener;
    private boolean canHide = true;

    public MyMediaController(Context context, View.OnClickListener closeListener) {
        super(context);
        this.closeListener = closeListener;
    }

    public void setCanHide(boolean canHide) {
        this.canHide = canHide;
    }

    @Override
    public void hide() {
        if (canHide) {
            super.hide();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && closeListener != null) {
                closeListener.onClick(this);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
