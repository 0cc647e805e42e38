package chat.ccsdk.com.cc.bean;

/**
 * Content of a WORK_ORDER_CARD message; status 1 = created, other = solved; url is appended to the
 * work-order detail prefix.
 */
public class WorkOrderBean {
    public String work_order_id;
    public int status;
    public String title;
    public String url;
}
