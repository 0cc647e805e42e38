/*
 * Static helpers that build the emoji keyboard parts for the sj.keyboard library and connect them
 * to an EditText. createPageSetAdapter makes a PageSetAdapter holding one page set of the default
 * emoji. Its pages are created lazily by the listener from createEmoticonPager, which builds a
 * grid view and an adapter by reflection. Cells bound by a display listener forward taps to an
 * EmoticonClickListener; the one from createItemClickListener inserts the emoji text at the cursor
 * or sends a delete key. bindWatcher and setEmoticonText show emoji as images in an input field
 * and in a plain TextView.
 */
package chat.ccsdk.com.chat.view.emoji;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.base.BaseConstants;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;

import com.sj.emoji.DefEmoticons;
import com.sj.emoji.EmojiBean;
import com.sj.emoji.EmojiDisplay;

import sj.keyboard.adpater.EmoticonsAdapter;
import sj.keyboard.adpater.PageSetAdapter;
import sj.keyboard.data.EmoticonPageEntity;
import sj.keyboard.data.EmoticonEntity;
import sj.keyboard.data.EmoticonPageSetEntity;
import sj.keyboard.interfaces.EmoticonClickListener;
import sj.keyboard.interfaces.EmoticonDisplayListener;
import sj.keyboard.interfaces.PageViewInstantiateListener;
import sj.keyboard.utils.EmoticonsKeyboardUtils;
import sj.keyboard.utils.imageloader.ImageLoader;
import sj.keyboard.utils.imageloader.ImageBase;
import sj.keyboard.widget.EmoticonPageView;
import sj.keyboard.widget.EmoticonsEditText;

public class EmoticonHelper {
    /**
     * Returned as is by createPageSetAdapter whenever it is non-null, skipping a rebuild.
     */
    public static PageSetAdapter pageSetAdapter;

   public static void bindWatcher(final EmoticonsEditText et_emotion ){
        // The added EmojiTextWatcher spans emoji as images while the user types.
        et_emotion.addEmoticonFilter(new EmojiTextWatcher());

    }
    public static EmoticonClickListener createItemClickListener(final EditText editText) {
        return new EmoticonClickListener() {
            @Override
            public void onEmoticonClick(Object object, int actionType, boolean isDel) {
                // A tap on the delete button deletes one step backward, whatever object is passed.
                if (isDel) {
                    deleteBackward(editText);
                    return;
                }
                if (object == null) {
                    return;
                }
                // Only EMOTICON_TYPE actions insert text; other action types are ignored.
                if (actionType == BaseConstants.EMOTICON_TYPE) {
                    String content = null;
                    // EmojiBean supplies its emoji string and EmoticonEntity its content; any
                    // other type leaves content null, and the method returns.
                    if (object instanceof EmojiBean) {
                        content = ((EmojiBean) object).emoji;
                    } else if (object instanceof EmoticonEntity) {
                        content = ((EmoticonEntity) object).getContent();
                    }
                    if (TextUtils.isEmpty(content)) {
                        return;
                    }
                    // Inserts at selection start, so when a range is selected the emoji goes in
                    // before it instead of replacing it.
                    int index = editText.getSelectionStart();
                    Editable editable = editText.getText();
                    editable.insert(index, content);
                }

            }
        };
    }


    /**
     * When the static adapter exists it is returned unchanged and listener is not used.
     */
    public static PageSetAdapter createPageSetAdapter(Context context,EmoticonClickListener listener) {
        if (pageSetAdapter != null) {
            return pageSetAdapter;
        }
        // Past that check, every call builds a new adapter filled with the default emoji page set.
        PageSetAdapter pageSetAdapter = new PageSetAdapter();
        fillPageSet(pageSetAdapter, context, listener);
        return pageSetAdapter;
    }

    public static void fillPageSet(PageSetAdapter pageSetAdapter, Context context,final EmoticonClickListener listener) {
        // Raw list holding the DefEmoticons.sEmojiArray entries in array order.
        ArrayList emoticon = new ArrayList<>();
        Collections.addAll(emoticon, DefEmoticons.sEmojiArray);
        // The row value of 8 becomes the grid's column count in createEmoticonPager, the line
        // value is 3, and the delete button is placed in the last slot of each page.
        pageSetAdapter.add(new EmoticonPageSetEntity.Builder()
                .setLine(3)
                .setRow(8)
                .setEmoticonList(emoticon)
                .setIPageViewInstantiateItem(createEmoticonPager(new EmoticonDisplayListener<Object>() {
                    @Override
                    public void onBindView(int position, ViewGroup parent, EmoticonsAdapter.ViewHolder holder, Object object, final boolean isDelBtn) {
                        final EmojiBean emoji = (EmojiBean) object;
                        // A null object is expected only for the delete slot; any other null cell
                        // is left unbound.
                        if (emoji == null && !isDelBtn) {
                            return;
                        }
                        holder.ly_root.setBackgroundResource(R.drawable.bg_emoticon);
                        if (isDelBtn) {
                            holder.iv_emoticon.setImageResource(R.drawable.icon_del);
                        } else {
                            holder.iv_emoticon.setImageResource(emoji.icon);
                        }
                        holder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    // The emoji, EMOTICON_TYPE and isDelBtn are passed on
                                    // together, so createItemClickListener deletes for the delete
                                    // cell and inserts text otherwise.
                                    listener.onEmoticonClick(emoji, BaseConstants.EMOTICON_TYPE, isDelBtn);
                                }
                            }
                        });
                    }
                }))
                .setShowDelBtn(EmoticonPageEntity.DelBtnStatus.LAST)
                .setIconUri(ImageBase.Scheme.DRAWABLE.toUri("icon_emoji"))
                .build());
}
    public static Object instantiate(Class clazz, Object... argv) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // Index 0 selects the first entry of getConstructors().
        return instantiate(clazz, 0, argv);
    }

    // creates the class through its constructor at the given index
    public static Object instantiate(Class clazz, int index, Object... argv) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // argv must match that constructor's parameters in count and type, or newInstance throws
        // IllegalArgumentException.
        return clazz.getConstructors()[index].newInstance(argv);
    }
    public static PageViewInstantiateListener<EmoticonPageEntity> createEmoticonPager(EmoticonDisplayListener<Object> displayer) {
        // Uses the library's EmoticonsAdapter with no click listener; taps are handled by the
        // click handler the display listener sets on each cell.
        return createEmoticonPager(EmoticonsAdapter.class, null, displayer);
    }

    public static PageViewInstantiateListener<EmoticonPageEntity> createEmoticonPager(Class adapterClazz, EmoticonClickListener listener) {
        return createEmoticonPager(adapterClazz, listener, null);
    }

    public static PageViewInstantiateListener<EmoticonPageEntity> createEmoticonPager(final Class adapterClazz, final EmoticonClickListener listener,
                                                                       final EmoticonDisplayListener<Object> displayListener) {
        return new PageViewInstantiateListener<EmoticonPageEntity>() {
            @Override
            public View instantiateItem(ViewGroup container, int position, EmoticonPageEntity item) {
                // Each page entity gets its view once and keeps it through setRootView; later
                // calls return that cached view.
                if (item.getRootView() == null) {
                    EmoticonPageView view = new EmoticonPageView(container.getContext());
                    // getRow() serves as the number of grid columns.
                    view.setNumColumns(item.getRow());
                    item.setRootView(view);
                    try {
                        // The adapter class's first constructor must take (Context, page entity,
                        // EmoticonClickListener) in that order.
                        EmoticonsAdapter emoticonsPageAdapter = (EmoticonsAdapter) instantiate(adapterClazz,
                                container.getContext(), item, listener);
                        if (displayListener != null) {
                            emoticonsPageAdapter.setOnDisPlayListener(displayListener);
                        }
                        view.getEmoticonsGridView().setAdapter(emoticonsPageAdapter);

                    } catch (Exception e) {
                        // If reflection fails, the trace is printed and the page keeps a grid with
                        // no adapter, so it shows no cells.
                        e.printStackTrace();
                    }
                }
                return item.getRootView();
            }
        };
    }

    /**
     * Renderer for page sets of EmoticonEntity items that load their icons from a URI through
     * ImageLoader, tagging each tap with the given actionType.
     */
    public static EmoticonDisplayListener<Object> createEmoticonRenderer(final EmoticonClickListener listener, final int actionType) {
        return new EmoticonDisplayListener<Object>() {
            @Override
            public void onBindView(int position, ViewGroup parent, EmoticonsAdapter.ViewHolder holder, Object object, final boolean isDelBtn) {
                final EmoticonEntity emoji = (EmoticonEntity) object;
                if (emoji == null && !isDelBtn) {
                    return;
                }
                holder.ly_root.setBackgroundResource(R.drawable.bg_emoticon);
                if (isDelBtn) {
                    holder.iv_emoticon.setImageResource(R.drawable.icon_del);
                } else {
                    ImageLoader.getInstance(holder.iv_emoticon.getContext())
                            .displayImage(emoji.getIconUri(), holder.iv_emoticon);
                }
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onEmoticonClick(emoji, actionType, isDelBtn);
                        }
                    }
                });
            }
        };
    }
    public static void deleteBackward(EditText mEdtContent){
        // Builds a DEL key-down event and feeds it to onKeyDown, so the field deletes before the
        // cursor as it would for a backspace press.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        mEdtContent.onKeyDown(KeyEvent.KEYCODE_DEL, event);

    }

    public static void setEmoticonText(TextView tv_content,String text){
        // Emoji in text are spanned at the TextView's font height before the text is set.
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        tv_content.setText(EmojiDisplay.spannableFilter(tv_content.getContext(),
                sb, text, EmoticonsKeyboardUtils.getFontHeight(tv_content)));
    }

}
