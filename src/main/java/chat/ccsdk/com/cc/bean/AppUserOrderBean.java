package chat.ccsdk.com.cc.bean;

/**
 * A trade order as written into an APP_USER_ORDER_CARD (Util.strToJsonOrderCard); times in
 * seconds, price in fen.
 */
public class AppUserOrderBean {
    public long order_id;
    public int order_type;
    public int order_icon;
    public String order_icon_str;
    public String order_icon_url;
    public String order_code;
    public String merchant_name;
    public int merchant_con_type;
    public String merchant_con_type_str;
    public String merchant_con_type_code;
    public long price;
    public String merchant_pic;
    public long create_time;
    public long pay_time;
    public int status;
    public String status_text;
    public int avatar_index;
    public int operating;
    public long operating_time;
}
