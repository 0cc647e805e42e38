/*
 * Stand-in for the XhsEmoticonsKeyboard library (sj.keyboard, with its AndroidEmoji set com.sj.emoji):
 * only the members the chat screen calls, written for this project.
 */
package sj.keyboard;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import sj.keyboard.adpater.PageSetAdapter;
import sj.keyboard.data.EmoticonPageEntity;
import sj.keyboard.utils.EmoticonsKeyboardUtils;
import sj.keyboard.widget.EmoticonsEditText;
import sj.keyboard.widget.FuncLayout;

/**
 * The chat input bar: emoji button, input box, "more" button (shown while the box is empty) and
 * send button (shown while it holds text), over a function panel that shows either the emoji pages
 * or the view given to addFuncView.
 */
public class XhsEmoticonsKeyBoard extends LinearLayout {
    public static final int FUNC_TYPE_EMOTION = -1;
    public static final int FUNC_TYPE_APPS = -2;

    private final EmoticonsEditText etChat;
    private final ImageView btnFace;
    private final ImageView btnMultimedia;
    private final Button btnSend;
    private final FuncLayout funcLayout;
    private final ViewPager emoticonPager;

    /**
     * The library builds this bar from its own layout and includes a voice-input button, but this
     * stub builds it in code without one.
     */
    public XhsEmoticonsKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        btnFace = new ImageView(context);
        btnFace.setImageResource(com.app.release.R.drawable.icon_emoji);
        etChat = new EmoticonsEditText(context);
        btnMultimedia = new ImageView(context);
        btnMultimedia.setImageResource(android.R.drawable.ic_input_add);
        btnSend = new Button(context);
        btnSend.setVisibility(GONE);
        bar.addView(btnFace, new LayoutParams(size, size));
        bar.addView(etChat, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(btnMultimedia, new LayoutParams(size, size));
        bar.addView(btnSend, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size));
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        funcLayout = new FuncLayout(context);
        addView(funcLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emoticonPager = new ViewPager(context);
        // The library sizes the function panel to the soft keyboard's measured height, but here
        // the emoji pager is fixed at five times the 40dp button size.
        emoticonPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size * 5));
        funcLayout.addFuncView(FUNC_TYPE_EMOTION, emoticonPager);

        btnFace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFuncView(FUNC_TYPE_EMOTION);
            }
        });
        btnMultimedia.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFuncView(FUNC_TYPE_APPS);
            }
        });
        etChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean empty = TextUtils.isEmpty(s);
                btnSend.setVisibility(empty ? GONE : VISIBLE);
                btnMultimedia.setVisibility(empty ? VISIBLE : GONE);
            }
        });
    }

    public EmoticonsEditText getEtChat() {
        return etChat;
    }

    public Button getBtnSend() {
        return btnSend;
    }

    public ImageView getBtnFace() {
        return btnFace;
    }

    public ViewPager getEmoticonsPager() {
        return emoticonPager;
    }

    /** The emoji pages of every set, one pager page each. */
    public void setAdapter(PageSetAdapter pageSetAdapter) {
        final List<EmoticonPageEntity> pages = pageSetAdapter.getPageEntityList();
        // In the library the emoji pages come with a page indicator and a toolbar of set icons,
        // but this stub shows only the bare pager, so a set's icon uri is never displayed.
        emoticonPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = pages.get(position).instantiateItem(container, position);
                if (view.getParent() == null) {
                    container.addView(view);
                }
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void addOnFuncKeyBoardListener(FuncLayout.OnFuncKeyBoardListener listener) {
        funcLayout.addOnKeyBoardListener(listener);
    }

    public void addFuncView(View view) {
        funcLayout.addFuncView(FUNC_TYPE_APPS, view);
    }

    /** Shows the panel of key (hiding the soft keyboard), or hides it when it is already shown. */
    public void toggleFuncView(int key) {
        EmoticonsKeyboardUtils.closeSoftKeyboard(etChat);
        funcLayout.toggleFuncView(key);
    }

    public boolean isFuncViewShown(int key) {
        return funcLayout.isShown(key);
    }

    /** Hides the soft keyboard and the function panel. */
    public void reset() {
        EmoticonsKeyboardUtils.closeSoftKeyboard(etChat);
        funcLayout.hideAllFuncView();
    }

    /** Back closes an open function panel; true when the key was used so. */
    public boolean dispatchKeyEventInFullScreen(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && funcLayout.getVisibility() == VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                reset();
            }
            return true;
        }
        return false;
    }
}
