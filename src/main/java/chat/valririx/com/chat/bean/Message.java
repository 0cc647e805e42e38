/*
 * Plain model for a chat system message: its text, an optional anchor, an optional alert
 * description, and background and text colour strings, exposed through public fields or getters
 * and setters with no validation.
 */
package chat.valririx.com.chat.bean;

public class Message {

  private String systemString;
  private MessageAnchor messageAnchor;
  public MessageAlert messageAlert;
  public String bgColor;
  public String textColor;

  public String getsMessageString() {
    return systemString;
  }

  public void setsMessageString(String systemString) {
    this.systemString = systemString;
  }

  public MessageAnchor getMessageAnchor() {
    return messageAnchor;
  }

  public void setMessageAnchor(MessageAnchor messageAnchor) {
    this.messageAnchor = messageAnchor;
  }

  public MessageAlert getMessageAlert() {
    return messageAlert;
  }

  public void setMessageAlert(MessageAlert messageAlert) {
    this.messageAlert = messageAlert;
  }
}
