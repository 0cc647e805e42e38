/*
 * A TextView whose fast-click listener is installed as its ordinary click listener.
 */
package chat.ccsdk.com.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import chat.ccsdk.com.chat.utils.ClickFastListener;

/**
 * A quick-word chip under the chat.
 */
public class QuickWordTextView extends TextView {

    public QuickWordTextView(Context context) {
        super(context);
    }

    public QuickWordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This compiles because ClickFastListener is a View.OnClickListener. It replaces any click
     * listener set before.
     */
    public void setOnClickFastListener(ClickFastListener listener) {
        setOnClickListener(listener);
    }
}
