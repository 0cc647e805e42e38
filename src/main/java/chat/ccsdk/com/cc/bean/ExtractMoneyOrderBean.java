package chat.ccsdk.com.cc.bean;

/**
 * A withdrawal order as written into an EXTRACT_MONEY_ORDER_CARD (Util.strToJsonOrderCard); time
 * in seconds, price in fen.
 */
public class ExtractMoneyOrderBean {
    public long order_id;
    public int order_type;
    public int order_icon;
    public String order_icon_str;
    public String order_icon_url;
    public long price;
    public long create_time;
    public int status;
}
