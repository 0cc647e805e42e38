// Stand-in for code-scanner's auto-focus modes.
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    /** Focus requested again at a fixed interval. */
    SAFE,
    /** The camera's continuous focus. */
    CONTINUOUS
}
