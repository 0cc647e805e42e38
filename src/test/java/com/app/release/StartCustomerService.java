package com.app.release;

import chat.ccsdk.com.cc.CcTestSupport;
import chat.ccsdk.com.cc.activity.ChatActivity;
import chat.ccsdk.com.cc.api.ValriRixApi;

import com.valririx.chatshell.stub.ImServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The customer-service SDK as a host uses it, against the IM stand-in: ValriRixApi.imInit logs in
 * (and fetches the user config), createSession opens the customer-service chat, the agent side
 * greets and answers, and what the chat screen shows is printed.
 * Run: mvn -q test -Dtest=StartCustomerService
 */
@RunWith(RobolectricTestRunner.class)
public class StartCustomerService {
    @Test
    public void start() {
        ImServer server = CcTestSupport.loggedIn();
        System.out.println("imInit: logged in as " + server.loggedInUser().getUserId());
        ValriRixApi.createSession("CS_SERVANT", "在线客服", (ok, msg) -> System.out.println("createSession: " + ok + " (" + msg + ")"));
        ChatActivity chat = CcTestSupport.startNext(ChatActivity.class);

        CcTestSupport.agentSends(server, chat, "WELCOME", "您好，请问有什么可以帮您？");
        CcTestSupport.agentSends(server, chat, "CUSTOMER_ROBOT_FAQ",
                "{\"answer\":\"充值一般一分钟内到账。\",\"related_question_list\":[\"充值未到账怎么办\",\"如何提现\"]}");
        System.out.println("chat screen: " + chat.getClass().getName() + ", title "
                + CcTestSupport.texts(chat.titleBar));
        for (String row : CcTestSupport.rows(chat)) {
            System.out.println("  " + row);
        }
    }
}
