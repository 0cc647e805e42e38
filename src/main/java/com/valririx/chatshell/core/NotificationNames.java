/*
 * Keys for the notification callbacks in ChatkitCoreBase; each is registered by exactly one
 * getter, and handleResponse looks up a zero-sequence call's method by equal string.
 */
package com.valririx.chatshell.core;

public class NotificationNames {
    public static final String RECV_MESSAGE = "recv_message";
    public static final String SESSION_UPDATE = "session_update";
    public static final String APP_STATUS_NOTIFY = "app_status_notify";
    /**
     * Carries AppDownloadTask payloads via appDownloadTaskNotification.
     */
    public static final String START_DOWNLOAD_TASK = "start_download_task";
    public static final String SESSION_LIST_UPDATE = "session_list_update";
    public static final String APP_TYPING_STATE_NOTIFY = "app_typing_state_notify";
    public static final String APP_SYNC_TIME_NOTIFY = "app_sync_time_notify";
    /**
     * Carries AppSendMessageResponse payloads via appSendMessageNotification.
     */
    public static final String APP_SEND_MESSAGE_NOTIFY = "app_send_message_notify";
}
