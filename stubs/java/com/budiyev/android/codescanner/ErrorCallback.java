// Stand-in for code-scanner's error callback.
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Exception error);
}
