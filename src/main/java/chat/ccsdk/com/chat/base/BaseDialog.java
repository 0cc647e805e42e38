/*
 * Sets up a dialog window without a title, then builds its content in onCreate. The order is
 * createView, then the window settings, then setupViews, so setupViews can find views that are
 * already attached. Width and dimming are read only in onCreate, so the chained setters take
 * effect only if called before the dialog is first created.
 */
package chat.ccsdk.com.chat.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the SDK's dialogs: the subclass builds its view in createView and wires it in
 * setupViews, which runs once the view exists. Width is a fraction of the screen width.
 */
public abstract class BaseDialog<T extends BaseDialog<T>> extends Dialog {
    protected Context baseContext;
    private float widthScale = 1f;
    private boolean dimEnabled = true;

    public BaseDialog(Context context) {
        super(context);
        this.baseContext = context;
        // Must come before setContentView, which onCreate calls through createView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public abstract View createView();

    public abstract void setupViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createView());
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is a fraction of the screen width, for example 1080 px × 0.8 gives 864 px;
            // the default scale of 1 fills the screen width.
            int width = (int) (baseContext.getResources().getDisplayMetrics().widthPixels * widthScale);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            if (dimEnabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        setupViews();
    }

    /**
     * Returns the subclass type so calls can be chained without a cast.
     */
    @SuppressWarnings("unchecked")
    public T widthScale(float scale) {
        this.widthScale = scale;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T dimEnabled(boolean enabled) {
        this.dimEnabled = enabled;
        return (T) this;
    }

    /**
     * Truncates toward zero, for example 16 dp at density 2.0 gives 32 px.
     */
    public int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                baseContext.getResources().getDisplayMetrics());
    }

    /**
     * Dismisses only while the dialog is showing.
     */
    public void dismissDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}
