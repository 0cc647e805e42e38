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

import sj.keyboard.a.c;
import sj.keyboard.adpater.EmoticonsAdapter;
import sj.keyboard.adpater.PageSetAdapter;
import sj.keyboard.data.EmoticonPageEntity;
import sj.keyboard.data.EmoticonPageSetEntity;
import sj.keyboard.utils.imageloader.ImageBase;
import sj.keyboard.widget.EmoticonPageView;
import sj.keyboard.widget.EmoticonsEditText;

/**
 * pageSetAdapter is static and shared by every caller.
 */
public class EmoticonHelper {
    public static PageSetAdapter pageSetAdapter;

   public static void bindWatcher(final EmoticonsEditText et_emotion ){
        et_emotion.a(new EmojiTextWatcher());

    }
    /**
     * Listener that inserts the picked emoticon's text at the cursor, or deletes backward for the
     * delete button.
     */
    public static sj.keyboard.b.a createItemClickListener(final EditText editText) {
        final sj.keyboard.b.a itemChangeListener = new sj.keyboard.b.a() {
            @Override
            public void a(Object object, int actionType, boolean isDel) {
                // Delete is checked before the null check, because the delete button passes a null
                // emoticon.
                if (isDel) {
                    deleteBackward(editText);
                    return;
                }
                if (object == null) {
                    return;
                }
                // Other action types are ignored.
                if (actionType == BaseConstants.EMOTICON_TYPE) {
                    String _content = null;
                    // Both emoticon kinds are accepted. A null or empty text inserts nothing.
                    if (object instanceof sj.keyboard.a.b) {
                        _content = ((sj.keyboard.a.b) object).b;
                    } else if (object instanceof sj.keyboard.data.a) {
                        _content = ((sj.keyboard.data.a) object).c();
                    }
                    if (TextUtils.isEmpty(_content)) {
                        return;
                    }
                    // Inserts at the selection start; any selected text is kept, not replaced.
                    int index = editText.getSelectionStart();
                    Editable editable = editText.getText();
                    editable.insert(index, _content);
                }

            }
        };
        return itemChangeListener;
    }


    public static PageSetAdapter createPageSetAdapter(Context context,sj.keyboard.b.a listener) {
        // Returns the static adapter when it is set; otherwise a new adapter is built on each
        // call.
        if (pageSetAdapter != null) {
            return pageSetAdapter;
        }
        PageSetAdapter pageSetAdapter = new PageSetAdapter();
        fillPageSet(pageSetAdapter, context, listener);
        return pageSetAdapter;
    }

    /**
     * Adds one page set of the built-in emoticons, drawn from drawables, with the delete button
     * last on each page.
     */
    public static void fillPageSet(PageSetAdapter pageSetAdapter, Context context,final sj.keyboard.b.a listener) {
        ArrayList emoticon = new ArrayList<>();
        Collections.addAll(emoticon, sj.keyboard.a.a.a);
        pageSetAdapter.add(new EmoticonPageSetEntity.a()
                .a(3)
                .b(8)
                .a(emoticon)
                .a(createEmoticonPager(new sj.keyboard.b.b<Object>() {
                    @Override
                    public void a(int position, ViewGroup parent, EmoticonsAdapter.ViewHolder holder, Object object, final boolean isDelBtn) {
                        final sj.keyboard.a.b emoji = (sj.keyboard.a.b) object;
                        // A null item is drawn only as the delete button; otherwise it is skipped.
                        if (emoji == null && !isDelBtn) {
                            return;
                        }
                        holder.ly_root.setBackgroundResource(R.drawable.bg_emoticon);
                        if (isDelBtn) {
                            holder.iv_emoticon.setImageResource(R.drawable.icon_del);
                        } else {
                            holder.iv_emoticon.setImageResource(emoji.a);
                        }
                        holder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    // emoji is null for the delete button, which is why the
                                    // listener checks isDel first.
                                    listener.a(emoji, BaseConstants.EMOTICON_TYPE, isDelBtn);
                                }
                            }
                        });
                    }
                }))
                .a(EmoticonPageEntity.DelBtnStatus.LAST)
                .a(ImageBase.Scheme.DRAWABLE.toUri("icon_emoji"))
                .a());
}
    /**
     * Uses constructor 0. getConstructors returns them in no set order, so with several public
     * constructors the one picked is not fixed.
     */
    public static Object instantiate(Class clazz, Object... argv) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        return instantiate(clazz, 0, argv);
    }

    // creates the class through its constructor at the given index
    public static Object instantiate(Class clazz, int index, Object... argv) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // An index past the public constructors throws ArrayIndexOutOfBoundsException, and argv
        // must match that constructor's parameters.
        return clazz.getConstructors()[index].newInstance(argv);
    }
    public static sj.keyboard.b.d<EmoticonPageEntity> createEmoticonPager(sj.keyboard.b.b<Object> displayer) {
        return createEmoticonPager(EmoticonsAdapter.class, null, displayer);
    }

    public static sj.keyboard.b.d<EmoticonPageEntity> createEmoticonPager(Class adapterClazz, sj.keyboard.b.a listener) {
        return createEmoticonPager(adapterClazz, listener, null);
    }

    /**
     * adapterClazz needs a public constructor taking (Context, EmoticonPageEntity, listener).
     * listener may be null.
     */
    public static sj.keyboard.b.d<EmoticonPageEntity> createEmoticonPager(final Class adapterClazz, final sj.keyboard.b.a listener,
                                                                       final sj.keyboard.b.b<Object> displayListener) {
        return new sj.keyboard.b.d<EmoticonPageEntity>() {
            @Override
            public View a(ViewGroup container, int position, EmoticonPageEntity item) {
                // The page view is built only when item.e() is null; the result is always
                // item.e().
                if (item.e() == null) {
                    EmoticonPageView view = new EmoticonPageView(container.getContext());
                    view.setNumColumns(item.c());
                    item.a(view);
                    try {
                        EmoticonsAdapter emoticonsPageAdapter = (EmoticonsAdapter) instantiate(adapterClazz,
                                container.getContext(), item, listener);
                        if (displayListener != null) {
                            emoticonsPageAdapter.setOnDisPlayListener(displayListener);
                        }
                        view.getEmoticonsGridView().setAdapter(emoticonsPageAdapter);

                    } catch (Exception e) {
                        // Any failure is only printed, and the page view stays without an adapter.
                        e.printStackTrace();
                    }
                }
                return item.e();
            }
        };
    }

    /**
     * Like the built-in renderer, but it loads images from emoji.b() and passes actionType through
     * to the listener.
     */
    public static sj.keyboard.b.b<Object> createEmoticonRenderer(final sj.keyboard.b.a listener, final int actionType) {
        return new sj.keyboard.b.b<Object>() {
            @Override
            public void a(int position, ViewGroup parent, EmoticonsAdapter.ViewHolder holder, Object object, final boolean isDelBtn) {
                final sj.keyboard.data.a emoji = (sj.keyboard.data.a) object;
                if (emoji == null && !isDelBtn) {
                    return;
                }
                holder.ly_root.setBackgroundResource(R.drawable.bg_emoticon);
                if (isDelBtn) {
                    holder.iv_emoticon.setImageResource(R.drawable.icon_del);
                } else {
                    sj.keyboard.utils.imageloader.a.a(holder.iv_emoticon.getContext())
                            .a(emoji.b(), holder.iv_emoticon);
                }
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.a(emoji, actionType, isDelBtn);
                        }
                    }
                });
            }
        };
    }
    /**
     * Sends a DEL key-down so the field deletes as a backspace would. No key-up follows.
     */
    public static void deleteBackward(EditText mEdtContent){
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        mEdtContent.onKeyDown(KeyEvent.KEYCODE_DEL, event);

    }

    /**
     * text must not be null, because SpannableStringBuilder throws on null.
     */
    public static void setEmoticonText(TextView tv_content,String text){
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        tv_content.setText(c.a(tv_content.getContext(),
                sb, text, sj.keyboard.utils.a.a(tv_content)));
    }

}
