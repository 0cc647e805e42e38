/*
 * Adds order handling and payment-card handling to the base service chat screen. The overrides
 * onMessageAdded, addMessageIfNew and onMessageReceived keep TEMPLATE_CONTENT_BIG_CARD_LIST
 * messages and TRIGGER_ORDER_LIST external messages out of the message list. onMessageAdded turns
 * them into view-model state or a delayed order load instead. Typed commands, the file picker, the
 * trigger dialog and trigger messages all set chatViewModel.orderListType to 2 or 3 before
 * loading. The loaded orders come back through the LiveData observers registered in initViews,
 * fill the order list dialog, and end in a confirm dialog that sends the chosen order as an
 * EXTERNAL message. Every order step branches on that shared orderListType.
 */
package chat.ccsdk.com.cc.activity;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import chat.Chat;
import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.activity.vm.ChatVM;
import chat.ccsdk.com.cc.adapter.ChatMsgAdapter;
import chat.ccsdk.com.cc.api.ValriRixApi;
import chat.ccsdk.com.cc.bean.OrderBean;
import chat.ccsdk.com.cc.utils.AdapterUtils;
import chat.ccsdk.com.cc.utils.CommonUtils;
import chat.ccsdk.com.cc.utils.FileUtils;
import chat.ccsdk.com.cc.utils.Util;
import chat.ccsdk.com.cc.view.dialog.OneTitleTwoButtonDialog;
import chat.ccsdk.com.cc.view.dialog.OrderListDialog;
import chat.ccsdk.com.cc.view.dialog.OrderSendConfirmDialog;
import chat.ccsdk.com.cc.view.dialog.OrderSendConfirmDialog.OrderType;
import chat.ccsdk.com.cc.view.dialog.PopupDialog;
import chat.ccsdk.com.cc.view.dialog.TriggerOrderDialog;
import chat.ccsdk.com.chat.activity.YsServiceActivity;
import chat.ccsdk.com.chat.bean.ExternalBean;
import chat.ccsdk.com.chat.bean.LocalAppMessageBean;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.utils.ChatUtils;
import chat.ccsdk.com.chat.utils.ForegroundTracker;
import chat.ccsdk.com.chat.utils.ToastUtils;
import chat.valririx.com.chat.bean.PaymentBigCardList;

import com.google.gson.Gson;

import imcore.Imcore;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends YsServiceActivity {

    /**
     * Parsed content of the latest TRIGGER_ORDER_LIST message, read by triggerOrderRunnable one
     * second later. A second trigger inside that second overwrites it, so both runs read the newer
     * value.
     */
    private JSONObject triggerData;
    /**
     * The "extra" intent string. When it is empty or absent, onSessionChanged sends a meta message
     * for the session.
     */
    private String extraData;
    ChatVM chatViewModel;
    /**
     * Only the latest trigger dialog is kept. showOrderTriggerDialog dismisses the previous one
     * before it creates a new one.
     */
    private TriggerOrderDialog triggerDialog;
    OrderSendConfirmDialog orderConfirmDialog;
    /**
     * Replaced by showOrderListDialog on each refresh that finds no visible dialog. Footers and
     * the empty view are added to this dialog's listAdapter.
     */
    OrderListDialog orderListDialog;
    PopupDialog popupDialog;
    ChatMsgAdapter chatAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Obtained before super.onCreate because initViews dereferences chatViewModel to register
        // its observers.
        chatViewModel = ViewModelProviders.of(this).get(ChatVM.class);
        super.onCreate(savedInstanceState);
        // These entries go into the base class's quickWords after its own setup has run in
        // super.onCreate.
        quickWords.add("END_MANUAL_SERVICE");
        quickWords.add("TRIGGER_ORDER_LIST_BY_PLUS");
        extraData = getIntent().getStringExtra("extra");
    }

    @Override
    public void initViews() {
        // The adapter is installed before super.initViews so the base setup works with this
        // subclass adapter.
        chatAdapter = new ChatMsgAdapter(this);
        setMessageAdapter(chatAdapter);
        super.initViews();
        // Only an exact CS_SERVANT team id gets the white status bar, the white title bar and the
        // bold title.
        if ("CS_SERVANT".equals(teamId)) {
            ForegroundTracker.setStatusBarColor(this, getResources().getColor(R.color.white));
            titleBar.setBackgroundColor(getResources().getColor(R.color.white));
            TextView chatTitle = titleBar.findViewById(R.id.custom_service_title);
            chatTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        setInputEnabled(true);

        // The event carries no value. The ids are read from chatViewModel when the event fires, so
        // they must be set before it is posted.
        chatViewModel.templateReady.observe(this, new Observer<Void>() {
            @Override
            public void onChanged(@Nullable Void aVoid) {
                openBigCard(aVoid);
            }

            private void openBigCard(@Nullable Void aVoid) {
                Intent intent = new Intent(ChatActivity.this, BigCardActivity.class);
                intent.putExtra("payment_merchant_id", chatViewModel.merchantId);
                intent.putExtra("payment_type_id", chatViewModel.contentTypeId);
                intent.putExtra("payment_template_id", chatViewModel.templateId);
                startActivity(intent);
            }
        });

        // Loading and error updates are forwarded into the base view model's LiveData, so the base
        // class's loading and error display shows them.
        chatViewModel.loadingData.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {
                updateLoading(aBoolean);
            }

            private void updateLoading(@Nullable Boolean aBoolean) {
                ChatActivity.this.viewModel.loadingState.setValue(aBoolean);
            }
        });
        chatViewModel.errorMessageData.observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                updateError(s);
            }

            private void updateError(@Nullable String s) {
                ChatActivity.this.viewModel.errorMessage.setValue(s);
            }
        });
        chatViewModel.orderListData.observe(this, new Observer<List<OrderBean>>() {
            @Override
            public void onChanged(@Nullable List<OrderBean> orders) {
                updateOrderList(orders);
            }

            // A refresh with no visible list dialog creates and shows a new one through
            // showOrderListDialog before data is set. Pages that are not refreshes go into the
            // dialog that already exists. AdapterUtils gets the view model's page size.
            private void updateOrderList(@Nullable final List<OrderBean> orders) {
                if ((orderListDialog == null || !orderListDialog.isShowing()) && chatViewModel.refresh) {
                    FileUtils.hideInputForce(ChatActivity.this);
                    showOrderListDialog();
                }
                AdapterUtils.setData(orderListDialog.listAdapter, orders, chatViewModel.pageSize, chatViewModel.refresh, false,
                        new AdapterUtils.AdapterState() {
                            @Override
                            public void adapterState(int state) {
                                // The empty state is handled by clearing the list and showing the
                                // empty-order layout; the end of the list gets the footer.
                                if (state == AdapterUtils.STATE_EMPTY) {
                                    orderListDialog.listAdapter.setNewData(null);
                                    orderListDialog.listAdapter.setEmptyView(createEmptyOrderView());
                                } else {
                                    // Any state other than STATE_EMPTY goes to
                                    // footerStateListener, which adds a footer only for the two
                                    // end states.
                                    footerStateListener.adapterState(state);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Inflated against listContainer so the root's layout params apply, but it is not attached
     * there. setEmptyView places it.
     */
    public View createEmptyOrderView() {
        return LayoutInflater.from(this).inflate(R.layout.dialog_operate_order_empty, orderListDialog.listContainer, false);
    }

    /**
     * Sends the words as a TEXT message from the current user. sendByMe is raised first, so the
     * send counts as the user's own.
     */
    public void sendQuickWord(String words) {
        sendByMe = true;
        sendMessage(Imcore.AppMessage.newBuilder().
                setServerMessage(Imcore.Message.newBuilder()
                .setType(Imcore.Message.MessageType.TEXT)
                .setContent(words)
                .setSession(viewModel.session.getServerSession())
                .setSender(Imcore.User.newBuilder()
                        .setUserId(SessionManager.currentUserId)
                        .setIdentity(Imcore.User.identityType.USER)
                        .build())
                .build()).build()
        );
    }

    @Override
    protected void onSessionChanged(String teamId, Imcore.Session session) {

        // The meta message is sent on every session change made while no extra string was passed
        // in.
        if (TextUtils.isEmpty(extraData)) {
            ValriRixApi.sendMetaMessage("", session);
        }

        // These three checks are the preconditions of insertUnreadTip. A positive unread count and
        // a non-empty list keep its index inside the list. This uses contains, while the other
        // team checks use equals.
        if (teamId.contains("CS_SERVANT") && viewModel.session.getUnreadCount() > 0 && !messages.isEmpty()) {
            insertUnreadTip();
        }
    }

    /**
     * Inserts a local entry at the first unread message and copies that message's timestamp.
     * Example: 20 messages with 3 unread gives position 17. The new entry goes before the old item
     * 17, which becomes 18. More unread messages than listed rows (hidden ones among them) put the
     * entry first.
     */
    public void insertUnreadTip() {
        int position = Math.max(messages.size() - viewModel.session.getUnreadCount(), 0); //计算未读消息开始的位置
        // The tip takes the timestamp of the message it is placed before, so it sorts with the
        // first unread message.
        long timestamp = messages.get(position).appMessage.getServerMessage().getTimestamp();
        Imcore.AppMessage tipMessage = Imcore.AppMessage.newBuilder()
                .setServerMessage(Imcore.Message.newBuilder()
                        .setContent("")
                        .setTimestamp(timestamp)
                        .build()
                ).build();
        // LOCAL_MESSAGE_TYPE marks the row as a local entry for ChatMsgAdapter, with 0 as its
        // second constructor value. The full list is set again before the single-item insert is
        // announced.
        messages.add(position, new LocalAppMessageBean(ChatMsgAdapter.LOCAL_MESSAGE_TYPE, 0L, tipMessage));
        messageAdapter.setMessages(messages);
        viewModel.displayCount = viewModel.pendingCount;
        messageAdapter.notifyItemInserted(position);
    }

    @Override
    public void initEmoticonKeyboard() {
        // isGroupChat is raised before super.initEmoticonKeyboard so the base keyboard setup reads
        // the new value.
        if ("CS_SERVANT".equals(teamId)) {
            isGroupChat = true;
        }
        super.initEmoticonKeyboard();
    }

    @Override
    protected void openFilePicker() {
        // After the base picker runs, the order trigger dialog is opened as well.
        super.openFilePicker();
        showOrderTriggerDialog();
    }

    @Override
    protected void onMessageAdded(Imcore.AppMessage appMessage) {

        // A big card list is stored on chatViewModel, and its quick_words replace the quick words.
        // The whole list is then redrawn. The return skips super, so no row is added for this
        // message.
        if (appMessage.getServerMessage().getType() == Imcore.Message.MessageType.TEMPLATE_CONTENT_BIG_CARD_LIST) {
            chatViewModel.bigCardList = viewModel.getGson().fromJson(appMessage.getServerMessage().getContent(), PaymentBigCardList.class);
            updateQuickWords(chatViewModel.bigCardList.quick_words);
            messageAdapter.notifyDataSetChanged();
            return;
        }

        if (appMessage.getServerMessage().getType() == Imcore.Message.MessageType.EXTERNAL) {
            String jsonString = appMessage.getServerMessage().getContent();
            Gson gson = new Gson();
            ExternalBean externalBean = gson.fromJson(jsonString, ExternalBean.class);
            String type = externalBean.type;
            // A TRIGGER_ORDER_LIST message starts an order load a second later. Bad JSON content
            // is only logged. Both paths return before super, so the message adds no row. Other
            // EXTERNAL types fall through to super.
            if ("TRIGGER_ORDER_LIST".equals(type)) {
                String content = externalBean.content;
                try {
                    triggerData = new JSONObject(content);
                    new Handler().postDelayed(triggerOrderRunnable, 1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        super.onMessageAdded(appMessage);
    }

    public Runnable triggerOrderRunnable = new Runnable() {
        @Override
        public void run() {
            // optInt yields 0 when "type" is missing. Only 2 loads user orders through loadOrders,
            // and only 3 loads extract-money orders. Any other value loads nothing, yet it is
            // still stored.
            chatViewModel.orderListType = triggerData.optInt("type");
            if (chatViewModel.orderListType == 2) {
                loadUserOrders();
            } else if (chatViewModel.orderListType == 3) {
                chatViewModel.loadExtractMoneyOrders(true);
            }
        }
    };

    @Override
    public void sendTextMessage(String text) {
        // The first three fixed strings act as commands and are never sent. They confirm the end
        // of service, open app item 1, or open the order trigger dialog. The text must be
        // non-null, because equals is called on it.
        if (text.equals("结束服务")) {
            confirmEndService();
        } else if ("发送图片".equals(text)) {
            onAppsItemClick(1);
        } else if ("发送订单".equals(text)) {
            showOrderTriggerDialog();
        } else if ("cheats_view_sdk_version".equals(text)) {
            // Shows the SDK version string and the core level in a toast instead of sending the
            // text.
            ToastUtils.showToast(this, ValriRixApi.sdkVersionStr + "：" + ValriRixApi.chatChatkitCoreLevel);
        } else {
            super.sendTextMessage(text);
        }
    }


    public void confirmEndService() {
        final OneTitleTwoButtonDialog stopServiceDialog = new OneTitleTwoButtonDialog(this,
                new OneTitleTwoButtonDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        try {
                            // The end-customer JSON is built by Util. If building it throws
                            // JSONException, the exception is logged and no message is sent.
                            sendExternalMessage(Util.strToJsonEndCustomer());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        stopServiceDialog.show();
        stopServiceDialog.setTextsByResId(R.string.stop_service_title,
                R.string.stop_service_content, R.string.stop_service_cancle, R.string.stop_service_confirm);
    }

    public void sendExternalMessage(String content) {
        // Sent straight through the chat-package API rather than sendMessage, and sendByMe is left
        // unchanged. The sender carries only the user id, with no identity.
        chat.ccsdk.com.chat.api.ValriRixApi.sendMessage(Imcore.AppMessage.newBuilder().
                setServerMessage(Imcore.Message.newBuilder()
                .setType(Imcore.Message.MessageType.EXTERNAL)
                .setContent(content)
                .setSession(viewModel.session.getServerSession())
                .setSender(Imcore.User.newBuilder().setUserId(SessionManager.currentUserId).build())
                .build()
        ).build(), new SessionManager.MessageSendCallback() {
            @Override
            public void response(Imcore.AppSendMessageResponse response) {
                // A null response means there is no status to read, so it is ignored.
                if (response == null) {
                    return;
                }
                Imcore.StatusCode code = response.getStatus().getCode();
                if (code == Imcore.StatusCode.Ok) {
                }
            }
        });
    }

    public void showOrderTriggerDialog() {
        // The old dialog is dismissed first so at most one trigger dialog is open.
        if (triggerDialog != null) {
            triggerDialog.dismissDialog();
        }
        triggerDialog = new TriggerOrderDialog(this,
                new TriggerOrderDialog.OnUserOrderListener() {
                    @Override
                    public void onSelected() {
                        // orderListType is set before loading, because the list and confirm dialogs
                        // branch on it.
                        chatViewModel.orderListType = 2;
                        loadUserOrders();
                        // The external payload number differs from orderListType. User orders
                        // (type 2) send 1, and extract orders (type 3) send 2.
                        sendExternalMessage(Util.formatJsonTriggerOrderListByPlus(1));
                    }
                }, new TriggerOrderDialog.OnExtractOrderListener() {
            @Override
            public void onSelected() {
                chatViewModel.orderListType = 3;
                chatViewModel.loadExtractMoneyOrders(true);
                sendExternalMessage(Util.formatJsonTriggerOrderListByPlus(2));
            }
        });
        triggerDialog.show();
    }

    public void showOrderListDialog() {
        // A fresh dialog is created and shown on every call, and its click listener is set
        // afterwards.
        orderListDialog = new OrderListDialog(this);
        orderListDialog.show();
        orderListDialog.setOrderClickListener(new OrderListDialog.OnOrderClickListener() {
            @Override
            public void onOrderClick(View view, OrderBean data) {
                // When the clicked order's getOrder() is already true for the current list type, a
                // toast is shown and the confirm dialog is not opened.
                if ((chatViewModel.orderListType == 2 && data.appUserOrders.getOrder()) ||
                        (chatViewModel.orderListType == 3 && data.extractMoneyOrders.getOrder())) {
                    ToastUtils.showToast(ChatActivity.this, "已为该订单创建工单并正在处理中，无需重复提交");
                } else {
                    showOrderConfirm(data);
                }
            }
        });
    }

    public void showPopupDialog(Context context) {
        // Created once with the first context given, then reused and shown again on later calls.
        if (popupDialog == null) {
            popupDialog = new PopupDialog(context);
        }
        popupDialog.show();
    }

    public void loadUserOrders() {
        // Passes true to loadOrders, the same argument that the extract path gives
        // loadExtractMoneyOrders.
        chatViewModel.loadOrders(true);
    }

    public void showOrderConfirm(final OrderBean order) {
        if (orderConfirmDialog != null) {
            orderConfirmDialog.dismissDialog();
        }
        OrderType orderType = OrderType.AGENTORDER;
        String payTypeName = "";
        String payTypeCode = "";
        String payWayName = "";
        String payMoney = "";
        String agentName = "";
        String agentAvatarUrl = "";
        String orderCode = "";
        String createTime = "";
        String payTime = "";
        String orderStatus = "";
        // These defaults are what the extract branch leaves unset: an empty agent, avatar and pay
        // time, colour index 0, and pay-way icon -100.
        int colorIndex = 0, orderStatusCode = 0, payWayIcon = -100;
        boolean showPrice = true;
        // Only orderListType 2 reads appUserOrders. Any other value reads extractMoneyOrders, which
        // must then be present.
        if (chatViewModel.orderListType == 2) {
            Chat.AppUserOrder orders = order.appUserOrders;
            // An order icon of 0 marks an agent order. Only agent orders get a payment icon from
            // the merchant type code and the merchant type string as the pay-way name. Other
            // orders use -100 and the icon string.
            boolean agentOrder = orders.getOrderIcon() == 0;
            orderType = agentOrder ? OrderType.AGENTORDER : OrderType.NORMALORDER;
            payTypeName = orders.getOrderIconStr();
            payTypeCode = orders.getOrderIconUrl();
            payWayIcon = agentOrder ? CommonUtils.getPaymentIcon(orders.getMerchantConTypeCode()) : -100;
            payWayName = agentOrder ? orders.getMerchantConTypeStr() : orders.getOrderIconStr();
            // The price is hidden when operating is 1 or when the status is neither 1 nor 3. For
            // example, status 3 with operating 0 shows the price, while status 2 or operating 1
            // hides it.
            showPrice = !(orders.getOperating() == 1 || (orders.getStatus() != 1 && orders.getStatus() != 3));
            payMoney = CommonUtils.fenToYuan(this, orders.getPrice(), showPrice);
            agentName = orders.getMerchantName();
            agentAvatarUrl = orders.getMerchantPic();
            colorIndex = orders.getAvatarIndex();
            orderCode = orders.getOrderCode();
            createTime = ChatUtils.formatFullDateTime(CommonUtils.millisecondLevel(orders.getCreateTime()));
            payTime = ChatUtils.formatFullDateTime(CommonUtils.millisecondLevel(orders.getPayTime()));
            orderStatus = orders.getStatusText();
            orderStatusCode = orders.getStatus();
        } else {
            // Extract-money orders are always shown as NORMALORDER. Their price is always hidden,
            // and the order id is used as the order number.
            Chat.ExtractMoneyOrder extractMoneyOrders = order.extractMoneyOrders;
            orderType = OrderType.NORMALORDER;
            payTypeName = extractMoneyOrders.getOrderIconStr();
            payWayName = extractMoneyOrders.getOrderIconStr();
            payTypeCode = extractMoneyOrders.getOrderIconUrl();
            payMoney = CommonUtils.fenToYuan(this, extractMoneyOrders.getPrice(), false);
            orderCode = extractMoneyOrders.getOrderId() + "";
            createTime = ChatUtils.formatFullDateTime(CommonUtils.millisecondLevel(extractMoneyOrders.getCreateTime()));
            orderStatus = CommonUtils.getExtractMoneyOrderStatus(extractMoneyOrders.getStatus());
            orderStatusCode = extractMoneyOrders.getStatus();
        }
        // The title resource follows orderListType. Only 2 uses the order-send title; every other
        // value uses the extract title.
        orderConfirmDialog = new OrderSendConfirmDialog.Builder(this).setTitle(getResources().getString(chatViewModel.orderListType == 2 ? R.string.dialog_order_send_title : R.string.dialog_order_send_extract_title))
                .setOrderType(orderType)
                .setPayTypeName(payTypeName)
                .setPayTypeCode(payTypeCode)
                .setPayWayName(payWayName)
                .setPayWayIcon(payWayIcon)
                .setPayMoney(payMoney)
                .setAgentName(agentName)
                .setAgentAvatarUrl(agentAvatarUrl)
                .setOrderNo(orderCode)
                .setCreateTime(createTime)
                .setPayTime(payTime)
                .setStatus(orderStatus)
                .setOrderStatus(orderStatusCode)
                .setAvatarColorIndex(colorIndex)
                .setListener(new OrderSendConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The list dialog is closed before the order message is built, so it
                        // closes even if building the JSON fails.
                        if (orderListDialog != null && orderListDialog.isShowing()) {
                            orderListDialog.dismissDialog();
                        }
                        // Raised so the send counts as the user's own, as in sendQuickWord. The
                        // card content comes from Util.strToJsonOrderCard, using the order and the
                        // view model.
                        sendByMe = true;
                        try {
                            Imcore.AppMessage content = Imcore.AppMessage.newBuilder().
                                    setServerMessage(Imcore.Message.newBuilder()
                                            .setType(Imcore.Message.MessageType.EXTERNAL)
                                            .setContent(Util.strToJsonOrderCard(order, chatViewModel))
                                            .setSession(viewModel.session.getServerSession())
                                            .setSender(Imcore.User.newBuilder().setUserId(SessionManager.currentUserId).build())
                                            .build()
                                    ).build();
                            sendMessage(content);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).build();
        orderConfirmDialog.show();
    }

    @Override
    public void addMessageIfNew(List<LocalAppMessageBean> messages, LocalAppMessageBean messageBean) {
        // A null bean goes straight to super. Big card lists and TRIGGER_ORDER_LIST external
        // messages return early and are never added, the same filter that onMessageAdded applies.
        if (messageBean != null) {
            if (messageBean.appMessage.getServerMessage().getType() == Imcore.Message.MessageType.TEMPLATE_CONTENT_BIG_CARD_LIST) {
                return;
            } else if (messageBean.appMessage.getServerMessage().getType() == Imcore.Message.MessageType.EXTERNAL) {
                String jsonString = messageBean.appMessage.getServerMessage().getContent();
                Gson gson = new Gson();
                ExternalBean externalBean = gson.fromJson(jsonString, ExternalBean.class);
                String type = externalBean.type;
                if ("TRIGGER_ORDER_LIST".equals(type)) {
                    return;
                }
            }
        }
        super.addMessageIfNew(messages, messageBean);
    }

    @Override
    public void onMessageReceived(Imcore.AppMessage appMessage) {
        if (appMessage.getServerMessage().getType() == Imcore.Message.MessageType.TEMPLATE_CONTENT_BIG_CARD_LIST) {
            return;
        } else if (appMessage.getServerMessage().getType() == Imcore.Message.MessageType.EXTERNAL) {
            String jsonString = appMessage.getServerMessage().getContent();
            Gson gson = new Gson();
            ExternalBean externalBean = gson.fromJson(jsonString, ExternalBean.class);
            String type = externalBean.type;
            if ("TRIGGER_ORDER_LIST".equals(type)) {
                return;
            }
            // The posted check runs after this method, and super.onMessageReceived, have returned.
            // It scrolls to the bottom only when the last row is not fully visible.
            if ("START_MANUAL_SERVICE".equals(type)) { //人工服务
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (layoutManager.findLastCompletelyVisibleItemPosition() != messages.size() - 1) {
                            scrollToBottom();
                        }
                    }
                }, 50);
            }
        }
        super.onMessageReceived(appMessage);
    }

    @Override
    protected void onQuickWordsUpdated() {
        super.onQuickWordsUpdated();
        // When the last message renders as EXTERNAL and its type is WELCOME, the list
        // smooth-scrolls to that message 50 ms later, after the quick-words update has been
        // handled.
        if (messages.size() > 0) {
            Imcore.AppMessage message = messages.get(messages.size() - 1).appMessage; //检查历史消息中最后一条是否是欢迎语
            if (messageAdapter.toViewType(message.getServerMessage().getType()) == Imcore.Message.MessageType.EXTERNAL_VALUE) {
                Gson gson = new Gson();
                ExternalBean externalBean = gson.fromJson(message.getServerMessage().getContent(), ExternalBean.class);
                String type = externalBean.type;
                if ("WELCOME".equals(type)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messageList.smoothScrollToPosition(messages.size() - 1);
                        }
                    }, 50);
                }
            }
        }
    }

    /**
     * Adds the bottom view as a footer of the order list when the first page or a later page
     * reaches its end. Other states are ignored.
     */
    private AdapterUtils.AdapterState footerStateListener = new AdapterUtils.AdapterState() {
        @Override
        public void adapterState(int state) {
            switch (state) {
                case AdapterUtils.STATE_FIRST_PAGE_END:
                case AdapterUtils.STATE_LOAD_END:
                    orderListDialog.listAdapter.addFooterView(LayoutInflater.from(ChatActivity.this).inflate(R.layout.item_bottom_view, orderListDialog.listContainer, false));
                    break;
            }
        }
    };
}
