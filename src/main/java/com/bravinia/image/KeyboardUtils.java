/*
 * Hides the soft keyboard by asking the InputMethodManager to close input for the window a view
 * belongs to.
 */
package com.bravinia.image;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard.
 */
public class KeyboardUtils {
    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view still carries the window token the manager needs.
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        dismissKeyboard(focus);
    }

    public static void dismissKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
