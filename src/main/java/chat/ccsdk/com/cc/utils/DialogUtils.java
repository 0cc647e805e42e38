package chat.ccsdk.com.cc.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dialog window sizing.
 */
public class DialogUtils {
    /**
     * Makes the dialog widthRatio of the screen wide and dims what is behind it by dimAmount.
     */
    public static void setDialogAttr(Activity activity, Dialog dialog, double widthRatio, float dimAmount) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * widthRatio);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = dimAmount;
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
