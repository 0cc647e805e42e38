/*
 * Describes an alert dialog: title and body text, labels for the left and right buttons, and an
 * action block for each button. Every field starts null and changes only through its setter, so a
 * consumer must check what it needs before showing the dialog.
 */
package chat.valririx.com.chat.bean;

import chat.valririx.com.chat.base.LeftButtonBlock;
import chat.valririx.com.chat.base.RightButtonBlock;

public class MessageAlert {

  private String title;
  private String content;
  private String leftBtnTitle;
  private String rightBtnTitle;
  /**
   * The button actions are stored exactly as given, with no null check, each paired with its
   * matching title field.
   */
  private LeftButtonBlock leftBtnBlock;
  private RightButtonBlock rightBtnBlock;

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getLeftBtnTitle() {
    return leftBtnTitle;
  }

  public void setLeftBtnTitle(String leftBtnTitle) {
    this.leftBtnTitle = leftBtnTitle;
  }

  public String getRightBtnTitle() {
    return rightBtnTitle;
  }

  public void setRightBtnTitle(String rightBtnTitle) {
    this.rightBtnTitle = rightBtnTitle;
  }

  public LeftButtonBlock getLeftBtnBlock() {
    return leftBtnBlock;
  }

  public void setLeftBtnBlock(LeftButtonBlock leftBtnBlock) {
    this.leftBtnBlock = leftBtnBlock;
  }

  public RightButtonBlock getRightBtnBlock() {
    return rightBtnBlock;
  }

  public void setRightBtnBlock(RightButtonBlock rightBtnBlock) {
    this.rightBtnBlock = rightBtnBlock;
  }
}
