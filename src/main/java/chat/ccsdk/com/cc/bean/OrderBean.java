package chat.ccsdk.com.cc.bean;

import chat.Chat;

/**
 * One row of the order list: a trade order or a withdrawal (extract-money) order.
 */
public class OrderBean {
    public Chat.AppUserOrder appUserOrders;
    public Chat.ExtractMoneyOrder extractMoneyOrders;
    public boolean isAppUserOrder;

    public OrderBean(Chat.AppUserOrder appUserOrders, Chat.ExtractMoneyOrder extractMoneyOrders, boolean isAppUserOrder) {
        this.appUserOrders = appUserOrders;
        this.extractMoneyOrders = extractMoneyOrders;
        this.isAppUserOrder = isAppUserOrder;
    }
}
