/*
 * Builds the information block of a card from a layout: an optional icon on top and a list of rows
 * below it. Callers set the icon and the rows separately, and each call to setContents rebuilds
 * all the rows.
 */
package chat.ccsdk.com.cc.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import chat.Chat;
import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.utils.Util;
import chat.ccsdk.com.chat.utils.ImageLoader;

/**
 * Information block of a payment card: the template's icon and one row per copyable content
 * (label, value and a copy button that puts the value on the clipboard).
 */
public class BigCardInfoView extends LinearLayout {
    private final ImageView iconView;
    private final LinearLayout rowsLayout;
    private Chat.ContentBlock contentBlock;

    public BigCardInfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_big_card_info, this);
        iconView = findViewById(R.id.iv_info_icon);
        rowsLayout = findViewById(R.id.ll_info_rows);
    }

    public void setContentBlock(Chat.ContentBlock contentBlock) {
        this.contentBlock = contentBlock;
    }

    /**
     * The icon as image bytes; none hides it.
     */
    public void setIcon(byte[] iconBytes) {
        // Null and zero-length arrays both hide the icon, so a block without an icon takes no
        // space.
        if (iconBytes == null || iconBytes.length == 0) {
            iconView.setVisibility(GONE);
        } else {
            iconView.setVisibility(VISIBLE);
            ImageLoader.loadBytes(iconBytes, iconView);
        }
    }

    public void setContents(List<Chat.CopyableContent> contents) {
        // Old rows are cleared first, so calling this again replaces the list instead of adding to
        // it. The list must not be null.
        rowsLayout.removeAllViews();
        for (final Chat.CopyableContent content : contents) {
            // Each row is inflated without a parent and attached by addView below.
            View row = inflate(getContext(), R.layout.item_big_card_info_row, null);
            ((TextView) row.findViewById(R.id.tv_info_title)).setText(content.getTitle());
            ((TextView) row.findViewById(R.id.tv_info_content)).setText(content.getContent());
            // Each listener holds its own row's content, so a tap copies that row's value even
            // after the list is rebuilt.
            row.findViewById(R.id.tv_info_copy).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.saveClipboard(getContext(), content.getContent());
                }
            });
            rowsLayout.addView(row);
        }
    }
}
