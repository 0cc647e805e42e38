/*
 * Stand-in for the XhsEmoticonsKeyboard library (sj.keyboard, with its AndroidEmoji set com.sj.emoji):
 * only the members the chat screen calls, written for this project.
 */
package com.sj.emoji;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/** An emoji drawn as its picture inside text. */
public class EmojiSpan extends ImageSpan {
    public EmojiSpan(Drawable drawable) {
        super(drawable, ImageSpan.ALIGN_BOTTOM);
    }
}
