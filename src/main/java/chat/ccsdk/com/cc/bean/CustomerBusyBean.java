package chat.ccsdk.com.cc.bean;

/**
 * Content of a CUSTOMER_BUSY message: the text shown while every agent is busy.
 */
public class CustomerBusyBean {
    public String text;
}
