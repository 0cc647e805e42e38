/*
 * Shows an order summary for the user to confirm, filled from values collected by a Builder. The
 * Builder's values are copied into the dialog by its constructor. createView then inflates the
 * layout, caches its views and shows one of two top sections depending on the order type.
 * setupViews fills those views, picks icons and colors, and adjusts labels from the chat view
 * model when the host is ChatActivity. Only the confirm button calls the OnConfirmListener, and
 * every click dismisses.
 */
package chat.ccsdk.com.cc.view.dialog;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.activity.ChatActivity;
import chat.ccsdk.com.cc.activity.vm.ChatVM;
import chat.ccsdk.com.cc.data.AvatarBackgroundProvider;
import chat.ccsdk.com.cc.utils.CommonUtils;
import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.utils.DrawableUtils;
import chat.ccsdk.com.chat.utils.ImageLoader;
import chat.ccsdk.com.chat.utils.ChatUtils;

public class OrderSendConfirmDialog extends BaseDialog<OrderSendConfirmDialog>
        implements View.OnClickListener {
    private TextView confirmButton;
    private TextView cancelButton;
    private TextView titleText;
    private ConstraintLayout topLayoutOne;
    private ConstraintLayout topLayoutTwo;
    private TextView payTypeOneMoney;
    private TextView orderText;
    private TextView createTimeText;
    private TextView payTimeText;
    private TextView statusText;
    private Group payTimeGroup;
    private ImageView payTypeOneIcon;
    private TextView payTypeOneText;
    private ImageView payWayIcon;
    private TextView payWayText;
    private TextView agentText;
    private ImageView agentIcon;
    private TextView agentPicText;
    private TextView payTypeText;
    private ImageView payTypeIcon;
    private TextView orderTextTwo;
    private TextView payTypeTwoMoney;
    private Activity activity;

    /**
     * Display values are copied once from the Builder and never reassigned, so later builder calls
     * do not affect a dialog that is already built.
     */
    private String title;
    /**
     * Either a drawable resource id or -100, which makes setupViews derive the pay icons from
     * payTypeCode instead.
     */
    private int payWayIconRes;
    private String payWayName;
    private String payTypeCode;
    private String payTypeName;
    private String agentName;
    private String agentAvatarUrl;
    private String payMoney;
    private String orderNo;
    private String createTime;
    private String payTime;
    private String status;
    /**
     * Numeric order status; 1 and 3 count as payable, and the value also selects the money color
     * through CommonUtils.
     */
    private int orderStatus;
    /**
     * Index passed to AvatarBackgroundProvider to choose the letter avatar's background when no
     * avatar URL is set.
     */
    private int avatarColorIndex;
    private OrderType orderType;
    private OnConfirmListener listener;

    public OrderSendConfirmDialog(Builder builder) {
        super(builder.activity);
        this.activity = builder.activity;
        this.title = builder.title;
        this.payMoney = builder.payMoney;
        this.orderNo = builder.orderNo;
        this.createTime = builder.createTime;
        this.payTime = builder.payTime;
        this.status = builder.status;
        this.orderStatus = builder.orderStatus;
        this.listener = builder.listener;
        this.payWayName = builder.payWayName;
        this.payWayIconRes = builder.payWayIconRes;
        this.agentName = builder.agentName;
        this.agentAvatarUrl = builder.agentAvatarUrl;
        this.payTypeName = builder.payTypeName;
        this.payTypeCode = builder.payTypeCode;
        this.orderType = builder.orderType;
        this.avatarColorIndex = builder.avatarColorIndex;
    }

    @Override
    public void onClick(View v) {
        // Cancel and any other click skip the listener; both buttons end in dismiss.
        if (v.getId() == R.id.tv_confirm) {
            if (listener != null) {
                listener.onConfirm();
            }
        }
        dismiss();
    }

    @Override
    public View createView() {
        widthScale(0.9f);
        View inflate = View.inflate(activity, R.layout.dialog_order_send_confitm, null);
        titleText = inflate.findViewById(R.id.tv_dialog_tilte);
        topLayoutOne = inflate.findViewById(R.id.layout_order_top_one);
        // The two top sections exclude each other: an agent order shows the second one, and any
        // other or unset type shows the first.
        topLayoutOne.setVisibility(isAgentOrder() ? View.GONE : View.VISIBLE);
        topLayoutTwo = inflate.findViewById(R.id.layout_order_top_two);
        topLayoutTwo.setVisibility(isAgentOrder() ? View.VISIBLE : View.GONE);
        confirmButton = inflate.findViewById(R.id.tv_confirm);
        cancelButton = inflate.findViewById(R.id.tv_cancel);
        payTypeOneMoney = inflate.findViewById(R.id.tv_pay_type_one_money);
        orderText = inflate.findViewById(R.id.tv_order_text);
        createTimeText = inflate.findViewById(R.id.tv_create_time_text);
        payTimeText = inflate.findViewById(R.id.tv_pay_time_text);
        payTimeGroup = inflate.findViewById(R.id.group_pay_time);
        statusText = inflate.findViewById(R.id.tv_status_text);
        payTypeOneIcon = inflate.findViewById(R.id.iv_pay_type_one);
        payTypeOneText = inflate.findViewById(R.id.tv_pay_type_one_text);
        payWayIcon = inflate.findViewById(R.id.iv_pay_way);
        payWayText = inflate.findViewById(R.id.tv_pay_way_text);
        agentText = inflate.findViewById(R.id.tv_agent_text);
        agentIcon = inflate.findViewById(R.id.iv_agent);
        agentPicText = inflate.findViewById(R.id.tv_agent_pic);
        payTypeText = inflate.findViewById(R.id.tv_pay_type_text);
        payTypeIcon = inflate.findViewById(R.id.iv_pay_type);
        orderTextTwo = inflate.findViewById(R.id.tv_orderText);
        payTypeTwoMoney = inflate.findViewById(R.id.tv_pay_type_two_money);
        setCanceledOnTouchOutside(false);
        inflate.setBackgroundDrawable(
                DrawableUtils.roundedBackground(Color.parseColor("#ffffff"), dp(10)));
        return inflate;
    }

    @Override
    public void setupViews() {
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Fills the views cached by createView, so that method must have run first. Both top
        // sections are filled whichever one is visible.
        titleText.setText(title);
        payWayText.setText(payWayName);
        payTypeOneMoney.setText(payMoney);
        payTypeOneMoney.setTextColor(CommonUtils.getAppOrderStatusColor(getContext(), orderStatus));
        orderText.setText(orderNo);
        statusText.setText(status);
        createTimeText.setText(createTime);
        payTimeText.setText(payTime);
        agentText.setText(agentName);
        payTypeText.setText(payTypeName);
        payTypeOneText.setText(payTypeName);
        orderTextTwo.setText(orderNo);
        // The second section's amount is shown only for payable statuses 1 and 3; status 2, for
        // example, hides it, while the first section's amount is not hidden here.
        payTypeTwoMoney.setVisibility(isPayableStatus(orderStatus) ? View.VISIBLE : View.GONE);
        payTypeTwoMoney.setText(payMoney);
        payTypeTwoMoney.setTextColor(CommonUtils.getAppOrderStatusColor(getContext(), orderStatus));
        // With no avatar URL, a letter avatar replaces the image: the first character of
        // agentName, so "Support" gives "S", on a background picked by avatarColorIndex. An empty
        // or null name gives an empty label.
        if (TextUtils.isEmpty(agentAvatarUrl)) {
            // INVISIBLE hides the image while keeping its space in the layout.
            agentIcon.setVisibility(View.INVISIBLE);
            agentPicText.setVisibility(View.VISIBLE);
            agentPicText.setText(TextUtils.isEmpty(agentName) ? "" :
                    ChatUtils.safeSubstring(agentName, 0, 1));
            agentPicText.setBackgroundResource(AvatarBackgroundProvider.getInstance().getBackgroundRes(avatarColorIndex));
        } else {
            agentIcon.setVisibility(View.VISIBLE);
            agentPicText.setVisibility(View.GONE);
            ImageLoader.loadImage(agentAvatarUrl, agentIcon, new ImageLoader.LoadCallback() {
                @Override
                public void onFailed() {

                }
            });
        }
        // The second section's pay type icon falls back to R.drawable.ic_payment_flash when no
        // code is given; otherwise CommonUtils maps the code to an icon.
        if (TextUtils.isEmpty(payTypeCode)) {
            payTypeIcon.setImageResource(R.drawable.ic_payment_flash);
        } else {
            CommonUtils.setPaymentIcon(payTypeCode, payTypeIcon);
        }
        // With -100, the pay way icon and the first section's type icon both come from
        // payTypeCode. Any other value, including the default 0 when setPayWayIcon was never
        // called, is set directly on both as a drawable resource.
        if (payWayIconRes == -100) {
            CommonUtils.setPaymentIcon(payTypeCode, payWayIcon);
            CommonUtils.setPaymentIcon(payTypeCode, payTypeOneIcon);
        } else {
            payWayIcon.setImageResource(payWayIconRes);
            payTypeOneIcon.setImageResource(payWayIconRes);
        }
        // Payable statuses 1 and 3 color the status text with status 1's color, so both read
        // alike; other statuses keep the layout's color.
        if (isPayableStatus(orderStatus)) {
            statusText.setTextColor(CommonUtils.getAppOrderStatusColor(activity, 1));
        }
        // The label wording follows the chat view model: orderListType 2 selects the send texts,
        // and any other value selects the extract texts. Outside ChatActivity, the layout's own
        // labels and pay time visibility are left as they are.
        if (activity instanceof ChatActivity) {
            // ViewModelProviders.of on the activity returns the activity-scoped ChatVM, the same
            // instance the chat screen uses, so orderListType reflects its current state.
            ChatVM chatViewModel = ViewModelProviders.of(((ChatActivity) activity)).get(ChatVM.class);
            ((TextView) findViewById(R.id.tv_pay_type_one)).setText(chatViewModel.orderListType == 2 ?
                    R.string.dialog_order_send_pay_way : R.string.dialog_order_extract_pay_way);
            ((TextView) findViewById(R.id.tv_order)).setText(chatViewModel.orderListType == 2 ?
                    R.string.dialog_order_send_order : R.string.dialog_order_send_order_extract);
            // Pay time appears only when orderListType is 2 and the status is 1 or 3; for example,
            // type 2 with status 3 shows it, and type 2 with status 2 hides it.
            payTimeGroup.setVisibility(chatViewModel.orderListType == 2 && isPayableStatus(orderStatus) ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isAgentOrder() {
        return orderType == OrderType.AGENTORDER;
    }

    /**
     * Only statuses 1 and 3 pass; any other value, including the default 0 when setOrderStatus was
     * never called, returns false.
     */
    public boolean isPayableStatus(int orderStatus) {
        return orderStatus == 1 || orderStatus == 3;
    }

    public enum OrderType {
        AGENTORDER, NORMALORDER
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * Collects display values through chained setters. Unset strings stay null, unset ints stay 0
     * and an unset orderType stays null. build passes the whole Builder to the dialog constructor,
     * which copies each value.
     */
    public static class Builder {
        private Activity activity;
        private String title;
        private int payWayIconRes;
        private String payWayName;
        private String payTypeCode;
        private String payTypeName;
        private String agentName;
        private String agentAvatarUrl;
        private String payMoney;
        private String orderNo;
        private String createTime;
        private String payTime;
        private String status;
        private int orderStatus;
        private int avatarColorIndex;
        private OrderType orderType;
        OnConfirmListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setOrderType(OrderType orderType) {
            this.orderType = orderType;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Pass -100 to have the icons derived from payTypeCode instead of a fixed resource.
         */
        public Builder setPayWayIcon(int iconRes) {
            this.payWayIconRes = iconRes;
            return this;
        }

        public Builder setPayWayName(String payWayName) {
            this.payWayName = payWayName;
            return this;
        }

        /**
         * Code handed to CommonUtils.setPaymentIcon; an empty or null code gives the
         * ic_payment_flash fallback for the second section's icon.
         */
        public Builder setPayTypeCode(String payTypeCode) {
            this.payTypeCode = payTypeCode;
            return this;
        }

        public Builder setPayTypeName(String payTypeName) {
            this.payTypeName = payTypeName;
            return this;
        }

        public Builder setAgentName(String agentName) {
            this.agentName = agentName;
            return this;
        }

        public Builder setAgentAvatarUrl(String agentAvatarUrl) {
            this.agentAvatarUrl = agentAvatarUrl;
            return this;
        }

        public Builder setPayMoney(String payMoney) {
            this.payMoney = payMoney;
            return this;
        }

        public Builder setOrderNo(String orderNo) {
            this.orderNo = orderNo;
            return this;
        }

        public Builder setCreateTime(String createTime) {
            this.createTime = createTime;
            return this;
        }

        public Builder setPayTime(String payTime) {
            this.payTime = payTime;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        /**
         * Drives the money colors, the payable checks and the pay time visibility; see
         * isPayableStatus.
         */
        public Builder setOrderStatus(int orderStatus) {
            this.orderStatus = orderStatus;
            return this;
        }

        public Builder setAvatarColorIndex(int avatarColorIndex) {
            this.avatarColorIndex = avatarColorIndex;
            return this;
        }

        public Builder setListener(OnConfirmListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call creates a new dialog from the current builder values, so one Builder can
         * produce several independent dialogs.
         */
        public OrderSendConfirmDialog build() {
            return new OrderSendConfirmDialog(this);
        }
    }
}
