/*
 * Shows a single full-screen, non-cancelable progress dialog with a custom layout, held in a
 * static field. updateProgressDialog creates it on first use and rewrites its bar width and text
 * on each call. dismissProgressDialog closes it and clears the field, so the next update builds a
 * new dialog. The last progress value is also kept so callers can compare against it.
 */
package com.callenia.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.release.R;

public class ProgressDialogHelper {

    private static ProgressDialog progressDialog;

    /**
     * The last value passed to updateProgressDialog; ApkDownloader reads it as a 0–1 fraction to
     * skip repeated updates.
     */
    private static float progress;


    public static float getProgress() {
        return progress;
    }


    //Create progress dialog
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = (int) getScreenWidth(context);
        params.height = (int) getScreenHeight(context);
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        dialog.setCancelable(false);
        // setContentView comes after show, so the inflated layout replaces the default progress
        // view built when the dialog is first shown.
        dialog.show();

        LayoutInflater inflater = LayoutInflater.from(context);
        View midLayout = inflater.inflate(R.layout.progress_dialog, null);
        midLayout.setMinimumWidth((int) getScreenWidth(context));
        midLayout.setMinimumHeight((int) getScreenHeight(context));
        dialog.setContentView(midLayout);

        // Sets setCancelable(false) again and installs the key filter.
        configureDialog(dialog, false);

        return dialog;
    }

    //Def dp to px
    public static float dpToPx(Context context, float f) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 makes the later int cast round to the nearest pixel: 350 dp at density 2
        // gives 700.5, which casts to 700.
        return f * scale + 0.5f;
    }

    //Get window width
    public static float getScreenWidth(Context context) {
        return ((WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    //Get window height
    public static float getScreenHeight(Context context) {
        return ((WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    public static <T extends Dialog> T configureDialog(final T dialog,
                                                       boolean cancel) {
        dialog.setCancelable(cancel);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key so it does nothing; every other key
                // passes through.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });

        return dialog;
    }

    //Close progress dialog
    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes the next update create a new dialog.
            progressDialog = null;
        }
    }


    //設定進度條的%數
    public static void updateProgressDialog(Context context,
                                            float progress, String totalDataAmount) {
        if (progressDialog == null) {
            progressDialog = createProgressDialog(context);
        }

        // The full bar width is 350 dp, in pixels.
        int downWidth = (int) dpToPx(context, 350) + 0;
        int width = 0;
        // Values above 1 are treated as percentages and values up to 1 as fractions. At density 2,
        // a progress of 0.25 gives 175 px and 40 gives 280 px.
        if (progress > 1) {
            if (progress == 100) {
                width = (int) dpToPx(context, 350);
            } else {
                width = (int) (downWidth * progress / 100);
            }
        } else {
            if (progress == 1) {
                width = (int) dpToPx(context, 350);
            } else {
                width = (int) (downWidth * progress);
            }

        }

        ImageView progressView = progressDialog.findViewById(R.id.progress);
        TextView writeDataView = progressDialog.findViewById(R.id.write_data);
        TextView writeProgressView = progressDialog.findViewById(R.id.write_progress);
        TextView progressTextView = progressDialog.findViewById(R.id.percent);

        Log.d("updateProgressDialog", "updateProgressDialog progress " + progress);
        // The percent text always assumes a fraction: 0.256 shows "25%".
        int temp = (int) (progress * 100f);
        Log.d("updateProgressDialog", "updateProgressDialog ((int) progress * 100f) " + temp);
        String percent = temp + "";
        progressTextView.setText(percent + "%");
        writeDataView.setText(totalDataAmount + "");
        writeProgressView.setText(percent);
        LinearLayout linearLayout = progressDialog.findViewById(R.id.progress_ui);
        // Hides the progress_ui container on every update.
        linearLayout.setVisibility(View.INVISIBLE);

        ViewGroup.LayoutParams layoutParams = progressView.getLayoutParams();
        // At zero progress the width is 0, so the bar keeps its current layout width.
        if (width > 0) {
            layoutParams.width = width;
            progressView.setLayoutParams(layoutParams);
            progressView.requestLayout();
        }

        ProgressDialogHelper.progress = progress;


    }
}
