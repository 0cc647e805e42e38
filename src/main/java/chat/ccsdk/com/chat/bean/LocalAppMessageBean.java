package chat.ccsdk.com.chat.bean;

import imcore.Imcore;

/**
 * One row of the chat list: the core's message plus local state. Rows are compared by identity.
 */
public class LocalAppMessageBean {
    public Imcore.AppMessage appMessage;
    /**
     * 0 for a message of the core; other values mark rows made locally.
     */
    public int locaMessageType;
    /**
     * Seconds since the epoch; above 0 it replaces the server timestamp.
     */
    public long localTime;
    /**
     * Above 0 the local send failed.
     */
    public int localMessageSendType;
    public boolean unread;

    public LocalAppMessageBean(Imcore.AppMessage appMessage) {
        this.appMessage = appMessage;
    }

    public LocalAppMessageBean(int locaMessageType, long localTime, Imcore.AppMessage appMessage) {
        this.locaMessageType = locaMessageType;
        this.localTime = localTime;
        this.appMessage = appMessage;
    }

    public LocalAppMessageBean(int locaMessageType, long localTime, int localMessageSendType, Imcore.AppMessage appMessage) {
        this(locaMessageType, localTime, appMessage);
        this.localMessageSendType = localMessageSendType;
    }

    public LocalAppMessageBean(int locaMessageType, Imcore.AppMessage appMessage, boolean unread) {
        this.locaMessageType = locaMessageType;
        this.appMessage = appMessage;
        this.unread = unread;
    }
}
