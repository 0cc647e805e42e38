/*
 * Pairs a text value, content1, with an OrderDetailClickListener; both start null and are only
 * stored and returned here, never invoked.
 */
package chat.valririx.com.chat.bean;

import chat.valririx.com.chat.base.OrderDetailClickListener;

public class MessageAnchor {

    private String content1;
    private OrderDetailClickListener orderDetailClickListener;

    public String getContent1() {
        return content1;
    }

    public void setContent1(String content1) {
        this.content1 = content1;
    }

    public OrderDetailClickListener getOrderDetailClickListener() {
        return orderDetailClickListener;
    }

    public void setOrderDetailClickListener(OrderDetailClickListener orderDetailClickListener) {
        this.orderDetailClickListener = orderDetailClickListener;
    }
}
