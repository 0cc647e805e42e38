package chat.ccsdk.com.cc.bean;

/**
 * Content of SEND_ORDER_GRAY_TIPS / SEND_ORDER_TEXT_TIPS / CUSTOMER_RESET_TIPS: the text, the part
 * of it drawn as a link, and the link colour ("#RRGGBB").
 */
public class SendOrderTipsBean {
    public String content;
    public String highlight;
    public String color;
}
