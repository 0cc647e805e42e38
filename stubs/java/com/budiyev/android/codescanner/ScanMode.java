// Stand-in for code-scanner's scan modes.
package com.budiyev.android.codescanner;

public enum ScanMode {
    /** Stops after the first decoded code. */
    SINGLE,
    /** Keeps decoding, reporting each code. */
    CONTINUOUS,
    /** Keeps the preview without decoding. */
    PREVIEW
}
