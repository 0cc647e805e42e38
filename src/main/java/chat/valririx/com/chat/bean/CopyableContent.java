/*
 * A title and content pair that Gson maps from the keys title and content, and that can be passed
 * in a Parcel.
 */
package chat.valririx.com.chat.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One line of a payment card that the user can copy: a label and its value.
 */
public class CopyableContent implements Parcelable {

  @SerializedName("title")
  public String title;

  @SerializedName("content")
  public String content;

  /**
   * No-argument constructor for code that fills the public fields afterwards.
   */
  public CopyableContent() {
  }

  /**
   * Reads in the order writeToParcel writes, title then content. Changing one order without the
   * other swaps or corrupts the fields.
   */
  protected CopyableContent(Parcel in) {
    this.title = in.readString();
    this.content = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.title);
    dest.writeString(this.content);
  }

  /**
   * CREATOR is the static field Android looks up to rebuild single instances and arrays from a
   * Parcel.
   */
  public static final Parcelable.Creator<CopyableContent> CREATOR = new Parcelable.Creator<CopyableContent>() {
    @Override
    public CopyableContent createFromParcel(Parcel source) {
      return new CopyableContent(source);
    }

    @Override
    public CopyableContent[] newArray(int size) {
      return new CopyableContent[size];
    }
  };
}
