/*
 * Stand-in for the XhsEmoticonsKeyboard library (sj.keyboard, with its AndroidEmoji set com.sj.emoji):
 * only the members the chat screen calls, written for this project.
 */
package sj.keyboard.adpater;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import sj.keyboard.data.EmoticonPageEntity;
import sj.keyboard.interfaces.EmoticonClickListener;
import sj.keyboard.interfaces.EmoticonDisplayListener;

/** The cells of one emoticon page; with DelBtnStatus.LAST the last cell is the delete button. */
public class EmoticonsAdapter extends BaseAdapter {
    protected final Context context;
    protected final EmoticonPageEntity pageEntity;
    protected final EmoticonClickListener clickListener;
    protected EmoticonDisplayListener<Object> displayListener;

    public EmoticonsAdapter(Context context, EmoticonPageEntity pageEntity, EmoticonClickListener clickListener) {
        this.context = context;
        this.pageEntity = pageEntity;
        this.clickListener = clickListener;
    }

    public void setOnDisPlayListener(EmoticonDisplayListener<Object> displayListener) {
        this.displayListener = displayListener;
    }

    private boolean hasDelBtn() {
        return pageEntity.getDelBtnStatus() == EmoticonPageEntity.DelBtnStatus.LAST;
    }

    @Override
    public int getCount() {
        return hasDelBtn() ? pageEntity.getLine() * pageEntity.getRow() : pageEntity.getEmoticonList().size();
    }

    @Override
    public Object getItem(int position) {
        return position < pageEntity.getEmoticonList().size() ? pageEntity.getEmoticonList().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // This stub builds each cell in code, a fixed 32dp icon inside a row one and a half
            // times as tall, where the library inflates its own item layout, so cell sizes here
            // need not match the library's.
            holder.ly_root = new LinearLayout(context);
            holder.iv_emoticon = new ImageView(context);
            int size = (int) (32 * context.getResources().getDisplayMetrics().density);
            holder.ly_root.addView(holder.iv_emoticon, new LinearLayout.LayoutParams(size, size));
            holder.ly_root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size * 3 / 2));
            holder.rootView = holder.ly_root;
            holder.rootView.setTag(holder);
            convertView = holder.rootView;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final boolean isDelBtn = hasDelBtn() && position == getCount() - 1;
        final Object item = isDelBtn ? null : getItem(position);
        if (displayListener != null) {
            displayListener.onBindView(position, parent, holder, item, isDelBtn);
        } else if (item != null || isDelBtn) {
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onEmoticonClick(item, 0, isDelBtn);
                    }
                }
            });
        }
        return convertView;
    }

    public static class ViewHolder {
        public View rootView;
        public LinearLayout ly_root;
        public ImageView iv_emoticon;
    }
}
