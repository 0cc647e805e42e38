/*
 * Shows the orders held in the ChatVM of the chat activity in a rounded dialog. The adapter is
 * created in the constructor, before the view exists, so callers can fill it before the dialog is
 * shown. When the list reaches its end, the load-more listener asks the view model for the next
 * page. orderListType chooses both the loader and the title.
 */
package chat.ccsdk.com.cc.view.dialog;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.activity.ChatActivity;
import chat.ccsdk.com.cc.activity.vm.ChatVM;
import chat.ccsdk.com.cc.adapter.OrderListAdapter;
import chat.ccsdk.com.cc.bean.OrderBean;
import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.utils.DrawableUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * The user's orders, a page at a time: the next page is asked from the chat's ChatVM (trade or
 * withdrawal orders, by its orderListType) when the list reaches its end. Tapping an order reports
 * it to the OnOrderClickListener.
 */
public class OrderListDialog extends BaseDialog<OrderListDialog> {
    /**
     * Public so the code that loads pages can fill this adapter and end its load-more state.
     */
    public final OrderListAdapter listAdapter;
    /**
     * Set only once createView has run, and null until then.
     */
    public ViewGroup listContainer;
    private final ChatVM chatViewModel;
    private OnOrderClickListener orderClickListener;

    public OrderListDialog(ChatActivity activity) {
        super(activity);
        // The view model is the activity's own instance, so the pages loaded here are the
        // activity's own.
        chatViewModel = ViewModelProviders.of(activity).get(ChatVM.class);
        listAdapter = new OrderListAdapter(activity);
        listAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (orderClickListener != null) {
                    // The item is cast to OrderBean, so the adapter's data must hold only
                    // OrderBean items.
                    orderClickListener.onOrderClick(view, (OrderBean) adapter.getData().get(position));
                }
            }
        });
        listAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Type 2 pages through loadOrders, and any other value pages through
                // loadExtractMoneyOrders.
                if (chatViewModel.orderListType == 2) {
                    chatViewModel.loadOrders(false);
                } else {
                    chatViewModel.loadExtractMoneyOrders(false);
                }
            }
        });
    }

    @Override
    public View createView() {
        // The dialog is 90% of the screen width.
        widthScale(0.9f);
        View view = View.inflate(baseContext, R.layout.dialog_order_list, null);
        // The white background has corners rounded by 10 dp.
        view.setBackground(DrawableUtils.roundedBackground(Color.WHITE, dp(10)));
        ((TextView) view.findViewById(R.id.tv_dialog_tilte)).setText(chatViewModel.orderListType == 2
                ? R.string.dialog_order_list_title : R.string.dialog_order_list_extract_title);
        // The title is chosen once here from orderListType, so a change of type after the view is
        // built does not change it.
        RecyclerView list = view.findViewById(R.id.rv_order_list);
        list.setLayoutManager(new LinearLayoutManager(baseContext));
        list.setAdapter(listAdapter);
        listContainer = list;
        return view;
    }

    @Override
    public void setupViews() {
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setOrderClickListener(OnOrderClickListener listener) {
        orderClickListener = listener;
    }

    public interface OnOrderClickListener {
        void onOrderClick(View view, OrderBean order);
    }
}
