/*
 * Stand-in for the XhsEmoticonsKeyboard library (sj.keyboard, with its AndroidEmoji set com.sj.emoji):
 * only the members the chat screen calls, written for this project.
 */
package com.sj.emoji;

/** One built-in emoji: its picture and its text. */
public class EmojiBean {
    public int icon;
    public String emoji;

    public EmojiBean(int icon, String emoji) {
        this.icon = icon;
        this.emoji = emoji;
    }
}
