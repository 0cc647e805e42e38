/*
 * Receives the tapped sheet item, so the listener can branch on its id.
 */
package com.callenia.photo.listener;

import com.callenia.photo.widget.SheetItem;

public interface ItemClickListener {
    void onItemClick(SheetItem item);
}
