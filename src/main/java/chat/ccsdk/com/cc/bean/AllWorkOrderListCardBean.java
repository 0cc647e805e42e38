package chat.ccsdk.com.cc.bean;

/**
 * Content of an ALL_WORK_ORDER_LIST_CARD message; url is appended to the work-order list prefix.
 */
public class AllWorkOrderListCardBean {
    public String title;
    public String subtitle;
    public String url;
}
