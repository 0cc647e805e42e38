/*
 * Holds one sheet row. The id, text and listener are fixed at construction; only the colour can
 * change.
 */
package com.callenia.photo.widget;

import android.graphics.Color;

import com.callenia.photo.listener.ItemClickListener;

/**
 * One row of an ActionSheet: id, text, colour and the listener told when it is tapped.
 */
public class SheetItem {
    private final int id;
    private final String text;
    private final ItemClickListener listener;
    /**
     * Dark grey by default. ActionSheet reads the colour while building the row, so set it before
     * the sheet is shown.
     */
    private int textColor = Color.parseColor("#333333");

    public SheetItem(int id, String text, ItemClickListener listener) {
        this.id = id;
        this.text = text;
        this.listener = listener;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public ItemClickListener getListener() {
        return listener;
    }
}
