/*
 * Holds method name strings; each value is its field name in lowercase. requestOnUI accepts a
 * method string and passes it unchanged to nativeRequest, so a caller can pass one of these
 * constants or an equal literal. Only the string value matters.
 */
package com.valririx.chatshell.core;

public class MethodNames {
    /**
     * ACTIVE_SESSION, TRANSPARENT_PROXY and the last four constants have no app_ prefix, unlike
     * the rest.
     */
    public static final String ACTIVE_SESSION = "active_session";
    public static final String TRANSPARENT_PROXY = "transparent_proxy";
    public static final String APP_CHANGE_LANGUAGE = "app_change_language";
    public static final String APP_CREATE_SESSION = "app_create_session";
    public static final String APP_DELETE_SESSION = "app_delete_session";
    public static final String APP_OPEN_SESSION = "app_open_session";
    public static final String APP_NETWORK_CHANGED = "app_network_changed";
    public static final String APP_DOWNLOAD_TASK_RESULT = "app_download_task_result";
    public static final String APP_GET_TOKEN = "app_get_token";
    public static final String APP_GET_SESSION_LIST = "app_get_session_list";
    public static final String APP_GET_MESSAGE_LIST = "app_get_message_list";
    public static final String APP_GET_LAST_MESSAGE = "app_get_last_message";
    public static final String APP_LOGOUT = "app_logout";
    public static final String APP_UPDATE_MESSAGE_LOCAL_STATE = "app_update_message_local_state";
    public static final String APP_MARK_MESSAGE_AS_READ = "app_mark_message_as_read";
    public static final String APP_MARK_MESSAGE_AS_CLICKED = "app_mark_message_as_clicked";
    public static final String APP_RELOAD_IMAGE_MESSAGE = "app_reload_image_message";
    public static final String APP_SYNC_ENV = "app_sync_env";
    public static final String APP_UPDATE_SERVER_ADDR = "app_update_server_addr";
    public static final String APP_TYPING_STATE = "app_typing_state";
    public static final String APP_SAVE_MESSAGE = "app_save_message";
    public static final String APP_SEND_MESSAGE = "app_send_message";
    public static final String APP_MARK_ALL_MESSAGE_AS_READ = "app_mark_all_message_as_read";
    /**
     * OPEN_SESSION and APP_OPEN_SESSION are different strings, so using one in place of the other
     * changes the method name sent.
     */
    public static final String OPEN_SESSION = "open_session";
    public static final String LOGIN = "login";
    public static final String CLOSE_SESSION = "close_session";
    public static final String CLICK_SESSION = "click_session";

}
