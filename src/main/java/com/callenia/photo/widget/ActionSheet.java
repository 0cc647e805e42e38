/*
 * Builds the sheet's views in code on every show call and puts them in a dialog pinned to the
 * bottom edge. show first dismisses any sheet this instance still shows, so the dialog field
 * always holds the latest one, which dismiss and isShowing act on. Taps go through itemView, which
 * closes the sheet before calling the listener.
 */
package com.callenia.photo.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bottom sheet in the iOS style: an optional title and the items in one rounded group, the cancel
 * item in another below. A tap closes the sheet and tells the item's listener.
 */
public class ActionSheet {
    private final Activity activity;
    private Dialog dialog;

    public ActionSheet(Activity activity) {
        this.activity = activity;
    }

    public void show(String title, boolean cancelable, SheetItem cancelItem, SheetItem... items) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(8);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout group = group();
        // A null or empty title adds no row, so the first item sits at the top of the group.
        if (title != null && !title.isEmpty()) {
            TextView titleView = row(title, Color.GRAY);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            group.addView(titleView);
        }
        for (SheetItem item : items) {
            group.addView(itemView(item));
        }
        root.addView(group);
        if (cancelItem != null) {
            LinearLayout cancelGroup = group();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = pad;
            cancelGroup.setLayoutParams(params);
            cancelGroup.addView(itemView(cancelItem));
            root.addView(cancelGroup);
        }

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // cancelable controls both the back key and taps outside the sheet. When it is false, only
        // an item tap or a dismiss call closes the sheet.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the white rounded groups visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            // Full width with wrap-content height, so the groups span the screen and the sheet is
            // only as tall as its rows.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private LinearLayout group() {
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(10));
        group.setBackground(background);
        return group;
    }

    private TextView row(String text, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setGravity(Gravity.CENTER);
        // Every row is 52dp high and full width; the title row reuses this and only lowers its
        // text size to 13sp.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        return view;
    }

    private View itemView(final SheetItem item) {
        TextView view = row(item.getText(), item.getTextColor());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the listener runs. A listener that calls show on this
                // instance therefore gets a new sheet that this tap does not dismiss.
                dismiss();
                if (item.getListener() != null) {
                    item.getListener().onItemClick(item);
                }
            }
        });
        return view;
    }

    private int dp(int value) {
        // applyDimension returns a float and the cast drops the fraction: at density 2.625, dp(10)
        // is 26.25 and becomes 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
