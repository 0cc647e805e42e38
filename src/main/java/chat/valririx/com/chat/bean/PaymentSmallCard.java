/*
 * Gson-mapped summary of a payment option with a numeric type id, icon, title and content, plus
 * the PaymentIcon enum whose constants each carry a string equal to their own name.
 */
package chat.valririx.com.chat.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentSmallCard implements Serializable {

  @SerializedName("payment_type_id")
  public int payment_type_id;

  @SerializedName("icon")
  public String icon;

  @SerializedName("title")
  public String title;

  @SerializedName("content")
  public String content;

  /**
   * value() returns the string passed to each constant.
   */
  public enum PaymentIcon {
    PI_BAITIAO("PI_BAITIAO"),
    PI_HUABEI("PI_HUABEI"),
    PI_JD("PI_JD"),
    PI_WECHAT("PI_WECHAT"),
    PI_VISA("PI_VISA"),
    PI_BANKCARD("PI_BANKCARD"),
    PI_YUNSHANFU("PI_YUNSHANFU"),
    PI_ZHIFUBAO("PI_ZHIFUBAO"),
    PI_QQ("PI_QQ"),
    PI_BTC("PI_BTC"),
    PI_OTHER("PI_OTHER");

    private String value;

    /**
     * Each constant passes its own name as value, so value() and name() return the same string.
     */
    PaymentIcon(String value) {
      this.value = value;
    }

    public String value() {
      return value;
    }
  }
}
