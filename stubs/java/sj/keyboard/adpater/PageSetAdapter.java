/*
 * Stand-in for the XhsEmoticonsKeyboard library (sj.keyboard, with its AndroidEmoji set com.sj.emoji):
 * only the members the chat screen calls, written for this project.
 */
package sj.keyboard.adpater;

import java.util.ArrayList;
import java.util.List;

import sj.keyboard.data.EmoticonPageEntity;
import sj.keyboard.data.EmoticonPageSetEntity;

/** The emoticon sets shown by the keyboard, page after page. */
public class PageSetAdapter {
    private final List<EmoticonPageSetEntity> pageSets = new ArrayList<>();

    public void add(EmoticonPageSetEntity pageSet) {
        pageSets.add(pageSet);
    }

    public List<EmoticonPageEntity> getPageEntityList() {
        List<EmoticonPageEntity> pages = new ArrayList<>();
        for (EmoticonPageSetEntity set : pageSets) {
            pages.addAll(set.getPageEntityList());
        }
        return pages;
    }
}
