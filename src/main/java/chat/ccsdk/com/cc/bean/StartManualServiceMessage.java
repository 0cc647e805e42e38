package chat.ccsdk.com.cc.bean;

/**
 * Content of a START_MANUAL_SERVICE message: the agent's greeting and the agent.
 */
public class StartManualServiceMessage {
    public String welcome;
    public Customer customer;

    public static class Customer {
        public String avatar_url;
        public String team_id;
        public String user_name;
        public String user_id;
        public int avatar_index;
    }
}
