/*
 * Binds order rows for a RecyclerView list, drawing either an app-user order or an extract-money
 * order into the same item layout, and runs a one-second ticker for rows whose status calls for a
 * forward-counting timer. A Handler posts a self-rescheduling Runnable that advances a shared
 * elapsed offset and redraws the time text of every holder kept in the holders map. bindOrder adds
 * holders to that map or drops them from it as rows are bound. The adapter observes the activity's
 * lifecycle, so ON_DESTROY stops the ticker and unregisters the observer.
 */
package chat.ccsdk.com.cc.adapter;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.data.AvatarBackgroundProvider;
import chat.ccsdk.com.cc.bean.OrderBean;
import chat.ccsdk.com.cc.utils.CommonUtils;
import chat.ccsdk.com.cc.utils.FormatterUtil;
import chat.ccsdk.com.chat.utils.ChatUtils;
import chat.ccsdk.com.chat.utils.ImageLoader;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * Registers itself as a lifecycle observer in its constructor, so each instance is tied to one
 * FragmentActivity whose destruction ends its timer.
 */
public class OrderListAdapter extends BaseQuickAdapter<OrderBean, BaseViewHolder> implements LifecycleObserver {

    private Handler handler;
    private Runnable tickRunnable;
    private FragmentActivity activity;
    /**
     * Keyed by adapter position at bind time. Each bind takes the holder out first, so a recycled
     * holder sits under one key at most; the refresh reads its current position, not the key.
     */
    private SparseArray<BaseViewHolder> holders = new SparseArray<>(); //需要正向计时的holder
    /**
     * Shared offset added to every ticking row's operating time. It starts one second below zero
     * because the constructor posts the first tick at once and that run adds a second, so the
     * first redraw uses 0. Binds before that run pass -1000 and rely on the clamp in
     * updateTimeText.
     */
    private long elapsedMillis = DateUtils.SECOND_IN_MILLIS * -1;

    @Override
    protected void convert(@NonNull BaseViewHolder holder, OrderBean order) {
        bindOrder(holder, order);
    }

    public OrderListAdapter(FragmentActivity activity) {
        super(R.layout.item_order);
        this.activity = activity;
        activity.getLifecycle().addObserver(this);
        // The no-argument Handler uses the Looper of the constructing thread, so the adapter must
        // be built on a Looper thread such as the main thread, where ticks and view updates then
        // run.
        handler = new Handler();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                elapsedMillis += DateUtils.SECOND_IN_MILLIS;
                // Each tick redraws every tracked holder with the same offset: after the third run
                // elapsedMillis is 2000, so a row with operating time 5000 is drawn as 7000.
                for (int i = 0; i < holders.size(); i++) {
                    BaseViewHolder holder = holders.valueAt(i);
                    updateTimeText(holder, elapsedMillis);
                }
                // Reschedules itself every second until onDestroy removes it.
                handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        };
        // post rather than postDelayed runs the first tick as soon as the Looper reaches it,
        // bringing elapsedMillis to 0.
        handler.post(tickRunnable);
    }


    /**
     * Computes the shown duration as the row's operating time plus the shared offset, clamped to
     * zero below and to FIVE_MINUTES_MILLIS above, and formats it into the status time text.
     */
    private void updateTimeText(BaseViewHolder holder, long elapsed) {
        // A position of -1 means the holder is not bound to any position right now, so there is no
        // row to read and the text is left unchanged.
        if (holder.getAdapterPosition() == -1) {
            return;
        }
        // The row is read by the holder's current position, so a holder still stored under an old
        // key shows the order that now sits in its place.
        long ms = getData().get(holder.getAdapterPosition()).appUserOrders.getOperatingTime() + elapsed;
        // Example: operating time -3000 with offset 1000 gives -2000, which is shown as 0.
        ms = ms >= 0 ? ms : 0;
        // The timer freezes at FIVE_MINUTES_MILLIS instead of counting past it.
        if(ms < CommonUtils.FIVE_MINUTES_MILLIS) {
            holder.setText(R.id.tv_status_time_text, FormatterUtil.formatDateShowMSTimer(ms));
        }else{
            holder.setText(R.id.tv_status_time_text, FormatterUtil.formatDateShowMSTimer(CommonUtils.FIVE_MINUTES_MILLIS));
        }
    }

    /**
     * Fills one row from the order. App-user orders choose between two top layouts by orderIcon
     * and may join the ticking map. Extract orders always use the second top layout and hide the
     * time text.
     */
    protected void bindOrder(@NonNull BaseViewHolder holder, OrderBean order) {
        // indexOfValue compares by identity and the loop runs until no match is left, so every
        // entry for this holder goes. For example, a holder first bound at position 3 and now at
        // position 10 leaves key 3 before it may be put under key 10.
        for (int i = holders.indexOfValue(holder); i >= 0; i = holders.indexOfValue(holder)) {
            holders.removeAt(i);
        }

        if (order.isAppUserOrder) {
            if (CommonUtils.isShowPositiveTiming(order.appUserOrders.getOperating())) {
                // put replaces any holder already stored under this position.
                holders.put(holder.getAdapterPosition(), holder);
                // Drawn at once with the current offset so the text is correct before the next
                // tick arrives.
                updateTimeText(holder, elapsedMillis);
            }
            holder.setText(R.id.tv_create_time_text, ChatUtils.formatFullDateTime(CommonUtils.millisecondLevel(order.appUserOrders.getCreateTime())));
            holder.setText(R.id.tv_pay_time_text, ChatUtils.formatFullDateTime(CommonUtils.millisecondLevel(order.appUserOrders.getPayTime())));
            holder.setText(R.id.tv_status_text, order.appUserOrders.getStatusText());
            // An operating value of 1 forces the neutral color_333; otherwise the color comes from
            // the order status.
            holder.setTextColor(R.id.tv_status_text,
                    order.appUserOrders.getOperating() == 1? ContextCompat.getColor(activity,R.color.color_333) :
                    CommonUtils.getAppOrderStatusColor(activity,order.appUserOrders.getStatus()));

            holder.setGone(R.id.tv_status_confirm,order.appUserOrders.getOrder());

            holder.setGone(R.id.tv_status_time_text, CommonUtils.isShowPositiveTiming(order.appUserOrders.getOperating()));

            // The pay-time group is toggled by operating not being 1 together with status 1 or 3;
            // statuses 1 and 3 also gate the amount view in the layout below.
            holder.setGone(R.id.group_pay_time,order.appUserOrders.getOperating() != 1 &&
                    (order.appUserOrders.getStatus() == 1 || order.appUserOrders.getStatus() == 3));

            holder.setText(R.id.tv_pay_type_one, R.string.dialog_order_send_pay_way);
            holder.setText(R.id.tv_order, R.string.dialog_order_send_order);
            //根据币种，即orderIcon 来确定是两行信息还是一行信息
            if(order.appUserOrders.getOrderIcon() == 0){
                holder.setGone(R.id.layout_order_top_one, false);
                holder.setGone(R.id.layout_order_top_two, true);

                CommonUtils.setPaymentIcon(order.appUserOrders.getOrderIconUrl(),holder.getView(R.id.iv_pay_type));
                holder.setText(R.id.tv_pay_type_text, order.appUserOrders.getOrderIconStr());

                holder.setVisible(R.id.tv_pay_type_two_money, order.appUserOrders.getStatus() == 1 || order.appUserOrders.getStatus() == 3);
                holder.setText(R.id.tv_pay_type_two_money, CommonUtils.fenToYuan(activity,order.appUserOrders.getPrice(), true));
                holder.setText(R.id.tv_pay_way_text, order.appUserOrders.getMerchantConTypeStr());
                holder.setImageResource(R.id.iv_pay_way,CommonUtils.getPaymentIcon(order.appUserOrders.getMerchantConTypeCode()));
                holder.setText(R.id.tv_agent_text, order.appUserOrders.getMerchantName());
                holder.setText(R.id.tv_orderText, String.valueOf(order.appUserOrders.getOrderCode()));

                //商户头像
                if (!TextUtils.isEmpty(order.appUserOrders.getMerchantPic())) {
                    // With a merchant picture the image view shows the loaded picture. Without
                    // one, a text avatar shows the first character of the merchant name on a
                    // background picked by the avatar index.
                    holder.setGone(R.id.tv_agent_pic, false);
                    holder.setGone(R.id.iv_agent, true);
                    ImageLoader.loadTransformedImage(holder.getView(R.id.iv_agent), order.appUserOrders.getMerchantPic(), null);
                } else {
                    holder.setGone(R.id.tv_agent_pic, true);
                    holder.setVisible(R.id.iv_agent, false);
                    // safeSubstring takes at most the first character; a null or empty name gives
                    // an empty label.
                    holder.setText(R.id.tv_agent_pic, TextUtils.isEmpty(order.appUserOrders.getMerchantName()) ? "" : ChatUtils.safeSubstring(order.appUserOrders.getMerchantName(), 0, 1));
                    holder.setBackgroundRes(R.id.tv_agent_pic,AvatarBackgroundProvider.getInstance().getBackgroundRes(order.appUserOrders.getAvatarIndex()));
                }
            }else{
                holder.setGone(R.id.layout_order_top_one, true);
                holder.setGone(R.id.layout_order_top_two, false);
                CommonUtils.setPaymentIcon(order.appUserOrders.getOrderIconUrl(),holder.getView(R.id.iv_pay_type_one));
                holder.setText(R.id.tv_pay_type_one_text, order.appUserOrders.getOrderIconStr());
                //pay 单位: 分
                holder.setText(R.id.tv_pay_type_one_money, CommonUtils.fenToYuan(activity,order.appUserOrders.getPrice(),
                        order.appUserOrders.getOperating() != 1 && order.appUserOrders.getStatus() == 1)
                );
                // The green color_70B601 is used only when status is 1 and operating is not 1, the
                // same condition passed to fenToYuan above; every other case uses color_333.
                holder.setTextColor(R.id.tv_pay_type_one_money,
                        activity.getResources().getColor(order.appUserOrders.getStatus() == 1
                                && order.appUserOrders.getOperating() != 1 ? R.color.color_70B601: R.color.color_333));
                holder.setText(R.id.tv_order_text, String.valueOf(order.appUserOrders.getOrderCode()));
            }

        } else {
            // Extract orders get no timer, so the holder stays out of the ticking map.
            holder.setText(R.id.tv_pay_type_one,R.string.dialog_order_extract_pay_way);
            holder.setText(R.id.tv_order,R.string.dialog_order_send_order_extract);
            holder.setGone(R.id.layout_order_top_one, true);
            holder.setGone(R.id.layout_order_top_two, false);
            CommonUtils.setPaymentIcon(order.extractMoneyOrders.getOrderIconUrl(),holder.getView(R.id.iv_pay_type_one));
            holder.setText(R.id.tv_pay_type_one_text, order.extractMoneyOrders.getOrderIconStr());
            //提现金额单位:分
            holder.setText(R.id.tv_pay_type_one_money, CommonUtils.fenToYuan(activity,order.extractMoneyOrders.getPrice(),false));
            holder.setTextColor(R.id.tv_pay_type_one_money, activity.getResources().getColor(R.color.color_333));
            holder.setText(R.id.tv_order_text, String.valueOf(order.extractMoneyOrders.getOrderId()));
            holder.setText(R.id.tv_create_time_text, ChatUtils.formatFullDateTime(CommonUtils.millisecondLevel(order.extractMoneyOrders.getCreateTime())));
            holder.setText(R.id.tv_status_text, CommonUtils.getExtractMoneyOrderStatus(order.extractMoneyOrders.getStatus()));
            holder.setTextColor(R.id.tv_status_text,activity.getResources().getColor(R.color.color_333));
            holder.setGone(R.id.tv_status_confirm, order.extractMoneyOrders.getOrder());
            // The time text is toggled off for extract rows, which matches their absence from the
            // ticking map.
            holder.setGone(R.id.tv_status_time_text, false);
        }
    }

    /**
     * Removing the pending callback ends the self-rescheduling loop. Without it the Handler would
     * keep the Runnable alive, and through it this adapter and the activity, ticking after
     * destruction.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy(){
        activity.getLifecycle().removeObserver(this);
        if(handler != null && tickRunnable != null){
            handler.removeCallbacks(tickRunnable);
        }
    }
}
