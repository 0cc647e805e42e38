package chat.ccsdk.com.chat.view;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;

/**
 * Media controls that stay shown while setCanHide(false) holds; the close listener serves the
 * screen's close action.
 */
public class MyMediaController extends MediaController {
    private final View.OnClickListener closeListener;
    private boolean canHide = true;

    public MyMediaController(Context context, View.OnClickListener closeListener) {
        super(context);
        this.closeListener = closeListener;
    }

    public View.OnClickListener getCloseListener() {
        return closeListener;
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
}
