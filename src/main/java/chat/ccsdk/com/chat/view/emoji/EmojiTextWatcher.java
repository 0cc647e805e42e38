/*
 * Input filter that turns emoji typed or pasted into an EditText into image spans. On each change
 * it removes the EmojiSpans from the change start to the end of the text. It then matches emoji in
 * that tail and asks EmojiDisplay to span each one at the field's font height.
 */
package chat.ccsdk.com.chat.view.emoji;

import android.text.Spannable;
import android.widget.EditText;

import java.util.regex.Matcher;

import com.sj.emoji.EmojiDisplay;
import com.sj.emoji.EmojiSpan;

import sj.keyboard.interfaces.EmoticonFilter;
import sj.keyboard.utils.EmoticonsKeyboardUtils;

public class EmojiTextWatcher extends EmoticonFilter {
    /**
     * -1 means not yet measured; the first filter call measures the font height and caches it
     * here.
     */
    private int fontSize = -1;

    @Override
    public void filter(EditText editText, CharSequence s, int start, int before, int count) {
        fontSize = fontSize == -1 ? EmoticonsKeyboardUtils.getFontHeight(editText) : fontSize;
        // The range runs from start to the end of the text, not just over the count characters
        // inserted.
        removeSpans(editText.getText(), start, s.toString().length());
        String subText = s.toString().substring(start, s.toString().length());
        Matcher matcher = EmojiDisplay.getMatcher(subText);
        if (matcher != null) {
            while (matcher.find()) {
                // The hex of the match's first code point is the key EmojiDisplay receives; for
                // example, U+1F600 gives "1f600".
                String resId = Integer.toHexString(Character.codePointAt(matcher.group(), 0));
                // Offsets are shifted by start because the matcher ran on the substring that
                // begins there.
                EmojiDisplay.emojiDisplay(editText.getContext(), editText.getText(), resId, fontSize, start + matcher.start(), start + matcher.end());
            }
        }
    }

    private void removeSpans(Spannable spannable, int start, int end) {
        // An empty range, as when start equals the text length, has nothing to remove.
        if (start == end) return;
        EmojiSpan[] spans = spannable.getSpans(start, end, EmojiSpan.class);
        for (int i = 0; i < spans.length; i++) {
            spannable.removeSpan(spans[i]);
        }
    }

}
