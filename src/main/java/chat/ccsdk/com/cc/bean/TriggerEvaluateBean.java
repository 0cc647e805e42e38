package chat.ccsdk.com.cc.bean;

/**
 * Content of a TRIGGER_EVALUATE message: the agent and session to rate and the texts shown after
 * rating and after commenting.
 */
public class TriggerEvaluateBean {
    public String customer_nickname;
    public String customer_user_id;
    public String customer_session_id;
    public String evaluated_text;
    public String thank_evaluate_text;
    public String thank_comment_text;
}
