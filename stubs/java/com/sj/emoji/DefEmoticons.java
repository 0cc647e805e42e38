/*
 * Stand-in for the XhsEmoticonsKeyboard library (sj.keyboard, with its AndroidEmoji set com.sj.emoji):
 * only the members the chat screen calls, written for this project.
 */
package com.sj.emoji;

import com.app.release.R;

/** The built-in emoji set; each picture is the drawable emoji_0x<hex> of its code point. */
public class DefEmoticons {
    public static final EmojiBean[] sEmojiArray = {
            new EmojiBean(R.drawable.emoji_0x1f600, new String(Character.toChars(0x1f600))),
            new EmojiBean(R.drawable.emoji_0x1f602, new String(Character.toChars(0x1f602))),
            new EmojiBean(R.drawable.emoji_0x1f60a, new String(Character.toChars(0x1f60a))),
            new EmojiBean(R.drawable.emoji_0x1f60d, new String(Character.toChars(0x1f60d))),
            new EmojiBean(R.drawable.emoji_0x1f622, new String(Character.toChars(0x1f622))),
            new EmojiBean(R.drawable.emoji_0x1f621, new String(Character.toChars(0x1f621))),
            new EmojiBean(R.drawable.emoji_0x1f44d, new String(Character.toChars(0x1f44d))),
            new EmojiBean(R.drawable.emoji_0x2764, new String(Character.toChars(0x2764))),
    };
}
