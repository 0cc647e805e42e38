/*
 * Holds per-chat state that the host app sets through the create and update setters: entrance,
 * device details, app version, order identifiers and a MessageProvider. It relays message-type
 * changes and banner-dialog requests to optional listeners and launches the conversation list or a
 * team chat screen by Intent. Listener calls are synchronous and are skipped while no listener is
 * set.
 */
package chat.valririx.com.chat.bean;

import android.content.Context;
import android.content.Intent;

import chat.valririx.com.chat.activity.ConversationListActivity;
import chat.ccsdk.com.chat.activity.YsServiceActivity;
import chat.ccsdk.com.chat.bean.MessageType;
import chat.valririx.com.chat.base.MessageProvider;

public class Session {

  public String chatEntrance;
  public String deviceSystemNum;
  public String devicePhone;
  public String appVersion;
  public String servantOrderMeta;
  public int chatEntranceType;

  private NotifyListener notifyListener;
  private NotifybannerDialogListener notifybannerDialogListener;

  /**
   * Only one listener is held; a later call replaces the earlier one, and passing null stops
   * notifications.
   */
  public void setClickNotifyMessage(NotifyListener notifyListener) {
    this.notifyListener = notifyListener;
  }

  public void setNotifybannerDialogListener(
      NotifybannerDialogListener notifybannerDialogListener) {
    this.notifybannerDialogListener = notifybannerDialogListener;
  }

  public MessageType messageType;

  public String pinduoduoId;
  public String orderId;

  public interface NotifyListener {
    void notify(MessageType messageType);
  }

  public interface NotifybannerDialogListener {
    void openBannerDialog();
  }

  public void notifyMessageChange(MessageType messageType) {
    // The type is stored before the listener runs, so a listener reading messageType sees the new
    // value, and it is recorded even when no listener is set.
    this.messageType = messageType;
    if (notifyListener != null) {
      notifyListener.notify(messageType);
    }
  }

  public void notifyOpenBannerWindowDialog() {
    if (notifybannerDialogListener != null) {
      notifybannerDialogListener.openBannerDialog();
    }
  }

  public MessageProvider messageProvider;

  public void setMessageProvider(MessageProvider messageProvider) {
    this.messageProvider = messageProvider;
  }

  public MessageProvider getMessageProvider() {
    return messageProvider;
  }

  public void startConversationList(Context context) {
    Intent intent = new Intent(context, ConversationListActivity.class);
    // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity, such as an
    // Application.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public void startYsChat(Context context, String team_id, String team_name) {
    // Delegates with an empty to_user_id, so that extra is always present in the Intent.
    this.startYsChat(context, team_id, team_name, "");
  }

  public void startYsChat(
      Context context, String team_id, String team_name, String to_user_id) {
    Intent intent = new Intent(context, YsServiceActivity.class);
    intent.putExtra("team_id", team_id);
    intent.putExtra("team_name", team_name);
    intent.putExtra("to_user_id", to_user_id);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Only stores the two ids; no network or UI work happens here.
   */
  public void createChatSession(String pinduoduoId, String orderId) {
    this.pinduoduoId = pinduoduoId;
    this.orderId = orderId;
  }

  public void createChatEntrance(String chatEntrance) {
    this.chatEntrance = chatEntrance;
  }

  public void createChatEntranceType(int chatEntranceType) {
    this.chatEntranceType = chatEntranceType;
  }

  public void createChatDeviceSystemNum(String deviceSystemNum) {
    this.deviceSystemNum = deviceSystemNum;
  }

  public void createChatPhone(String devicePhone) {
    this.devicePhone = devicePhone;
  }

  public void updateServantChatMeta(String servantOrderMeta) {
    this.servantOrderMeta = servantOrderMeta;
  }

  public void createChatAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }
}
