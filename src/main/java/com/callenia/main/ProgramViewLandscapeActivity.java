/*
 * Reuses the program web view screen but locks it to landscape, because the parent's onCreate
 * calls the overridden setOrientation.
 */
package com.callenia.main;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class ProgramViewLandscapeActivity extends ProgramViewActivity {
    @Override
    protected void setOrientation()
    {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
