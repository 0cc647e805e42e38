package chat.ccsdk.com.cc.bean;

import java.util.List;

/**
 * Content of a CUSTOMER_ROBOT_FAQ message: the answer and the related questions offered as links.
 */
public class CustomerRobotFAQBean {
    public String answer;
    public List<String> related_question_list;
}
