/*
 * Stand-in for the XhsEmoticonsKeyboard library (sj.keyboard, with its AndroidEmoji set com.sj.emoji):
 * only the members the chat screen calls, written for this project.
 */
package com.sj.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds emoji in text and draws those of the built-in set as pictures. */
public class EmojiDisplay {
    private static final Pattern EMOJI = Pattern.compile("[\\x{1F300}-\\x{1FAFF}\\x{2600}-\\x{27BF}]");

    public static Matcher getMatcher(CharSequence text) {
        return EMOJI.matcher(text);
    }

    /** Puts the picture of the emoji with code point hex over start..end, when the set has it. */
    public static void emojiDisplay(Context context, Spannable spannable, String emojiHex, int fontSize, int start, int end) {
        int id = context.getResources().getIdentifier("emoji_0x" + emojiHex, "drawable", context.getPackageName());
        if (id == 0) {
            return;
        }
        Drawable drawable = context.getResources().getDrawable(id);
        int size = fontSize > 0 ? fontSize : drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, size, size);
        spannable.setSpan(new EmojiSpan(drawable), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static Spannable spannableFilter(Context context, Spannable spannable, CharSequence text, int fontSize) {
        Matcher matcher = getMatcher(text);
        while (matcher.find()) {
            String hex = Integer.toHexString(Character.codePointAt(matcher.group(), 0));
            emojiDisplay(context, spannable, hex, fontSize, matcher.start(), matcher.end());
        }
        return spannable;
    }
}
