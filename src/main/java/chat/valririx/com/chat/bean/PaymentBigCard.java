/*
 * Payment card model filled from JSON by Gson through its SerializedName keys and passed between
 * Android components as a Parcelable. Only three fields have public getters; the rest are public
 * fields.
 */
package chat.valririx.com.chat.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PaymentBigCard implements Parcelable {

  @SerializedName("template_id")
  public String template_id;

  @SerializedName("qrcode_url")
  private String qrcode_url;

  @SerializedName("copyable_contents")
  private List<CopyableContent> copyable_contents;

  @SerializedName("notices")
  private List<String> notices;

  @SerializedName("word")
  public String word;

  @SerializedName("payment_type_id")
  public String payment_type_id;

  public String getQrcodeUrl() {
    return qrcode_url;
  }

  public List<CopyableContent> getCopyableContentsList() {
    return copyable_contents;
  }

  public List<String> getNoticesList() {
    return notices;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.template_id);
    dest.writeString(this.qrcode_url);
    // Null lists survive the round trip: both list writers record a -1 length that the matching
    // create calls in the constructor read back as null.
    dest.writeTypedList(this.copyable_contents);
    dest.writeStringList(this.notices);
    dest.writeString(this.word);
    dest.writeString(this.payment_type_id);
  }

  /**
   * Reads the six fields back in exactly the order writeToParcel wrote them; reordering either
   * side without the other silently shifts values into the wrong fields, because a Parcel has no
   * field names.
   */
  protected PaymentBigCard(Parcel in) {
    this.template_id = in.readString();
    this.qrcode_url = in.readString();
    this.copyable_contents = in.createTypedArrayList(CopyableContent.CREATOR);
    this.notices = in.createStringArrayList();
    this.word = in.readString();
    this.payment_type_id = in.readString();
  }

  /**
   * Required by Parcelable so Android can rebuild a card from a Parcel and allocate arrays of
   * cards.
   */
  public static final Parcelable.Creator<PaymentBigCard> CREATOR =
      new Parcelable.Creator<PaymentBigCard>() {
        @Override
        public PaymentBigCard createFromParcel(Parcel source) {
          return new PaymentBigCard(source);
        }

        @Override
        public PaymentBigCard[] newArray(int size) {
          return new PaymentBigCard[size];
        }
      };
}
