/*
 * Gson-mapped response holding an avatar URL, a list of payment cards and a list of quick_words
 * strings, marked Serializable.
 */
package chat.valririx.com.chat.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PaymentBigCardList implements Serializable{

 @SerializedName("avatar_url")
 public String avatar_url;

 @SerializedName("cards")
 public List<PaymentBigCard> cards;

 @SerializedName("quick_words")
 public List<String> quick_words;
}
