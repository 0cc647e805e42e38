/*
 * Callback run when something is dismissed; it takes no arguments.
 */
package com.callenia.photo.listener;

public interface DismissCallback {
    void onDismiss();
}
