/*
 * Shows a card's notices as a vertical list of numbered text lines built from an item layout. Each
 * call to setNotices replaces the lines that were there before.
 */
package chat.ccsdk.com.cc.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import chat.Chat;
import chat.ccsdk.com.cc.R;

/**
 * Warning block of a payment card: the card's notices, one numbered line each.
 */
public class BigCardWarnView extends LinearLayout {
    private final LinearLayout noticesLayout;
    private Chat.ContentBlock contentBlock;

    public BigCardWarnView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_big_card_warn, this);
        noticesLayout = findViewById(R.id.ll_notices);
    }

    public void setContentBlock(Chat.ContentBlock contentBlock) {
        this.contentBlock = contentBlock;
    }

    public void setNotices(List<String> notices) {
        // Clearing first keeps repeated calls from piling up lines.
        noticesLayout.removeAllViews();
        for (int i = 0; i < notices.size(); i++) {
            TextView line = (TextView) inflate(getContext(), R.layout.item_big_card_notice, null);
            // Numbering starts at 1, e.g. ["A", "B"] gives "1. A" and "2. B".
            line.setText((i + 1) + ". " + notices.get(i));
            noticesLayout.addView(line);
        }
    }
}
