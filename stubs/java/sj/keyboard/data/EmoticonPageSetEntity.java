/*
 * Stand-in for the XhsEmoticonsKeyboard library (sj.keyboard, with its AndroidEmoji set com.sj.emoji):
 * only the members the chat screen calls, written for this project.
 */
package sj.keyboard.data;

import java.util.ArrayList;
import java.util.List;

import sj.keyboard.interfaces.PageViewInstantiateListener;

/** A set of emoticons split into pages. */
public class EmoticonPageSetEntity {
    private final List<EmoticonPageEntity> pageEntityList = new ArrayList<>();
    private final String iconUri;

    private EmoticonPageSetEntity(Builder builder) {
        iconUri = builder.iconUri;
        int perPage = builder.line * builder.row
                - (builder.delBtnStatus == EmoticonPageEntity.DelBtnStatus.LAST ? 1 : 0);
        List<?> all = builder.emoticonList;
        for (int from = 0; from < all.size(); from += perPage) {
            pageEntityList.add(new EmoticonPageEntity(all.subList(from, Math.min(all.size(), from + perPage)),
                    builder.line, builder.row, builder.delBtnStatus, builder.instantiateListener));
        }
    }

    public List<EmoticonPageEntity> getPageEntityList() {
        return pageEntityList;
    }

    public String getIconUri() {
        return iconUri;
    }

    public static class Builder {
        private int line;
        private int row;
        private ArrayList<?> emoticonList = new ArrayList<>();
        private PageViewInstantiateListener<EmoticonPageEntity> instantiateListener;
        private EmoticonPageEntity.DelBtnStatus delBtnStatus = EmoticonPageEntity.DelBtnStatus.GONE;
        private String iconUri;

        public Builder setLine(int line) {
            this.line = line;
            return this;
        }

        public Builder setRow(int row) {
            this.row = row;
            return this;
        }

        public Builder setEmoticonList(ArrayList<?> emoticonList) {
            this.emoticonList = emoticonList;
            return this;
        }

        public Builder setIPageViewInstantiateItem(PageViewInstantiateListener<EmoticonPageEntity> listener) {
            this.instantiateListener = listener;
            return this;
        }

        public Builder setShowDelBtn(EmoticonPageEntity.DelBtnStatus status) {
            this.delBtnStatus = status;
            return this;
        }

        public Builder setIconUri(String iconUri) {
            this.iconUri = iconUri;
            return this;
        }

        public EmoticonPageSetEntity build() {
            return new EmoticonPageSetEntity(this);
        }
    }
}
