/*
 * Callback run when an operation is done; it takes no arguments.
 */
package com.callenia.photo.listener;

public interface DoneCallback {
    void onDone();
}
