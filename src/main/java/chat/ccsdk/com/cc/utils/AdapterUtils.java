package chat.ccsdk.com.cc.utils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

/**
 * Puts one page of a paged list into a BaseQuickAdapter and reports what happened.
 */
public class AdapterUtils {
    /**
     * The first page holds everything there is.
     */
    public static final int STATE_FIRST_PAGE_END = 1;
    /**
     * A refresh returned nothing.
     */
    public static final int STATE_EMPTY = 2;
    /**
     * A full page arrived; more may follow.
     */
    public static final int STATE_MORE = 3;
    /**
     * A later page ended the list.
     */
    public static final int STATE_LOAD_END = 5;

    public interface AdapterState {
        void adapterState(int state);
    }

    /**
     * A refresh replaces the adapter's data, a later page is appended; a page shorter than
     * pageSize ends load-more (loadMoreEndGone hides its end mark).
     */
    @SuppressWarnings("unchecked")
    public static void setData(BaseQuickAdapter adapter, List<?> data, int pageSize, boolean isRefresh,
                               boolean loadMoreEndGone, AdapterState state) {
        int size = data == null ? 0 : data.size();
        if (isRefresh) {
            if (size == 0) {
                adapter.loadMoreEnd(loadMoreEndGone);
                state.adapterState(STATE_EMPTY);
                return;
            }
            adapter.setNewData(data);
        } else if (size > 0) {
            adapter.addData(data);
        }
        if (size < pageSize) {
            adapter.loadMoreEnd(loadMoreEndGone);
            state.adapterState(isRefresh ? STATE_FIRST_PAGE_END : STATE_LOAD_END);
        } else {
            adapter.loadMoreComplete();
            state.adapterState(STATE_MORE);
        }
    }
}
