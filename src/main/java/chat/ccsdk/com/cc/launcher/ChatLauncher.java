/*
 * Static entry points that configure the chat SDK's session list and open chat screens. initSdk,
 * called by both open methods, starts WalletThread and registers avatar and title styling on the
 * SessionManager singleton. openSessionList also installs the session click handler, the title bar
 * style and the last-message preview before showing the list. createCsSession asks the server for
 * a CS_SERVANT session and opens it on success. fetchUserConfig loads work-order URL prefixes and
 * four customer-service avatar URLs into the public static fields, which keep their initial values
 * until a fetch succeeds.
 */
package chat.ccsdk.com.cc.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import chat.Chat;
import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.activity.ChatActivity;
import chat.ccsdk.com.cc.bean.CustomerBusyBean;
import chat.ccsdk.com.cc.bean.SendOrderTipsBean;
import chat.ccsdk.com.chat.c.SingleShotObserver;
import chat.ccsdk.com.cc.data.AvatarBackgroundProvider;
import chat.ccsdk.com.chat.api.CCSdkApi;
import chat.ccsdk.com.chat.avatar.ChatStyle;
import chat.ccsdk.com.chat.avatar.SessionPreview;
import chat.ccsdk.com.chat.avatar.StyleConfig;
import chat.ccsdk.com.chat.base.WalletThread;
import chat.ccsdk.com.chat.bean.ExternalBean;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.utils.ImageLoader;
import chat.ccsdk.com.chat.utils.Logger;
import chat.ccsdk.com.chat.utils.ToastUtils;

import com.valririx.chatshell.core.ChatkitCore;
import com.google.gson.Gson;
import com.google.protobuf.InvalidProtocolBufferException;

import imcore.Imcore;

import java.util.ArrayList;
import java.util.List;

public class ChatLauncher {
    private static final String TAG = "ChatConfig";

    // 工单列表页面URL前缀
    public static String workOrderListUrlPrefix = "";

    // 工单详情页面URL前缀
    public static String workOrderDetailUrlPrefix = "";


    //客服头像url
    public static String robotCsAvatarUrl;
    /**
     * These, like robotCsAvatarUrl, are null until fetchUserConfig succeeds and are overwritten on
     * each successful fetch.
     */
    public static String manualCsAvatarUrl;
    public static String qmCsAvatarUrl;
    public static String complainCsAvatarUrl;


    //sdk配置
    private static void initSdk(Context context) {
        // Each call repeats these steps, so opening screens again registers the same styles on
        // SessionManager again.
        WalletThread.init();
        registerAvatarProvider(context);
        registerTitleProvider(context);
    }


    /**
     * 打开聊天详情托管页
     */
    public static void openChatActivity(Context context, String team_id, String team_name, String extra) {
        initSdk(context);
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("team_id", team_id);
        intent.putExtra("team_name", team_name);
        intent.putExtra("extra", extra);
        // NEW_TASK lets a non-Activity context, such as the application context, start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 打开聊天列表托管页
     */
    public static void openSessionList(Context context, CCSdkApi.CallBack callBack) {
        initSdk(context);
        // 设置会话 cell 的点击事件
        setSessionClickHandler(context);
        // 设置聊天详情页标题的 style
        setTitleBarStyle(context);
        registerLastMessageProvider();
        CCSdkApi.showSessionList(callBack);
    }

    /**
     * 向服务端发送创建CS会话的请求
     */
    public static void createCsSession(Context context, @NonNull final CCSdkApi.CallBack callback) {
        String csSessionName = context.getString(R.string.chat_cs_title);
        CCSdkApi.appCreatesession("CS_SERVANT", csSessionName, "", "", false, false, new CCSdkApi.YsCreateSessionListener() {
            @Override
            public void reponse(Imcore.AppCreateSessionResponse rep) {
                // A null response, or any status other than Ok, reports failure, with the server
                // message when there is one. On success the callback is told first, and then the
                // chat screen opens with CS_SERVANT as team id and the same localized title.
                if (rep == null || rep.getStatus().getCode() != Imcore.StatusCode.Ok) {
                    callback.onResult(false, rep == null ? "create CS session failed" : rep.getStatus().getMsg());
                    return;
                }
                callback.onResult(true, "create CS session success");
                openChatActivity(context, "CS_SERVANT", csSessionName, "");
            }
        });
    }

    //点击会话
    public static void setSessionClickHandler(final Context context) {
        // The handler uses the Context given to handleSession, which shadows this method's
        // parameter, and takes the session id, team id and team name from the server session;
        // unlike openChatActivity it adds no NEW_TASK flag.
        SessionManager.getInstance().setPayListener(new SessionManager.SessionHandler() {
            @Override
            public void handleSession(Imcore.AppSession session, Context context) {
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("session_id", session.getServerSession().getSessionId());
                intent.putExtra("team_id", session.getServerSession().getTeam().getTeamId());
                intent.putExtra("team_name", session.getServerSession().getTeam().getName());
                context.startActivity(intent);
            }
        });
    }

    public static void setTitleBarStyle(Context cxt) {
        StyleConfig.StyleBuilder builder = new StyleConfig.StyleBuilder();
        StyleConfig config = builder.setAvatarDrawable(ContextCompat.getDrawable(cxt, R.drawable.ic_bg_titlebar))
                .setWidth(25).setRadius(70.0F).setPadding(R.color.color_white).setHeight(17)
                .setNameBackground(ContextCompat.getDrawable(cxt, R.drawable.ic_white_back))
                .build();
        SessionManager.getInstance().setNavigationListener(config);
    }

    public static void registerTitleProvider(final Context cxt) {
        // An id that contains CS_SERVANT anywhere, such as "CS_SERVANT_1", is shown with a badge,
        // while any other id, such as "team_7", is hidden; timestamps are always shown. Name
        // backgrounds come from AvatarBackgroundProvider by id.
        SessionManager.getInstance().setSessionLongClickListener(new ChatStyle(cxt) {
            @Override
            public boolean isShowTimestamp(String sessionId) {
                return true;
            }

            @Override
            public boolean isHidden(String sessionId) {
                return !sessionId.contains("CS_SERVANT");
            }

            @Override
            public boolean isShowBadge(String sessionId) {
                return sessionId.contains("CS_SERVANT");
            }

            @Override
            public Drawable getNameBackgroundById(int id) {
                return ContextCompat.getDrawable(cxt, AvatarBackgroundProvider.getInstance().getBackgroundRes(id));
            }
        });
    }

    public static void registerLastMessageProvider() {
        SessionManager.getInstance().setLoginListener(new SessionPreview() {
            @Override
            public String getPreview(Context cxt, Imcore.AppSession session) {
                // Only EXTERNAL messages get custom text: their content is JSON decoded into
                // ExternalBean, and its type picks a string resource. Other message types, and
                // external types not listed, fall through to the superclass preview.
                if (session.getLastMessage().getServerMessage().getType() == Imcore.Message.MessageType.EXTERNAL) {
                    ExternalBean content = new Gson().fromJson(session.getLastMessage().getServerMessage().getContent(), ExternalBean.class);
                    String teamId = session.getServerSession().getTeam().getTeamId();
                    // CS status here depends on a team id that starts with CS_SERVANT, while the
                    // list filters look for CS_SERVANT anywhere in the session id.
                    boolean isCSSession = !TextUtils.isEmpty(teamId) && teamId.startsWith("CS_SERVANT");
                    if ("WELCOME".equals(content.type)) {
                        // Welcome text appears only in CS sessions; in other sessions the preview
                        // is an empty string rather than the default.
                        return isCSSession ? cxt.getString(R.string.last_message_welcome) : "";
                    } else if ("NOTIFY_END_MANUAL_SERVICE".equals(content.type)) {
                        return cxt.getString(R.string.last_message_system);
                    } else if ("TRIGGER_EVALUATE".equals(content.type)) {
                        return cxt.getString(R.string.last_message_evaluation);
                    } else if ("START_MANUAL_SERVICE".equals(content.type)) {
                        return cxt.getString(R.string.last_message_system);
                    } else if ("WORK_ORDER_CARD".equals(content.type)) {
                        return cxt.getString(R.string.last_message_work_order);
                    } else if ("ALL_WORK_ORDER_LIST_CARD".equals(content.type)) {
                        return cxt.getString(R.string.last_message_work_order);
                    } else if ("ALL_ORDER_LIST_CARD".equals(content.type)) {
                        return cxt.getString(R.string.last_message_order);
                    } else if ("APP_USER_ORDER_CARD".equals(content.type)) {
                        return cxt.getString(R.string.last_message_order);
                    } else if ("EXTRACT_MONEY_ORDER_CARD".equals(content.type)) {
                        return cxt.getString(R.string.last_message_order);
                    } else if ("SEND_ORDER_TEXT_TIPS".equals(content.type)) {
                        // These two types carry a second JSON document inside content, and that
                        // document's own text field becomes the preview.
                        return new Gson().fromJson(content.content, SendOrderTipsBean.class).content;
                    } else if ("CUSTOMER_BUSY".equals(content.type)) {
                        return new Gson().fromJson(content.content, CustomerBusyBean.class).text;
                    } else if ("CUSTOMER_RESET_TIPS".equals(content.type)) {
                        return isCSSession ? cxt.getString(R.string.last_message_welcome) : "";
                    } else if ("CUSTOMER_ROBOT_FAQ".equals(content.type)) {
                        return cxt.getString(R.string.last_message_system);
                    }
                }
                return super.getPreview(cxt, session);
            }
        });
    }

    public static void registerAvatarProvider(final Context cxt) {
        // Visibility, badge and timestamp rules match registerTitleProvider, but this style also
        // supplies avatar drawables; avatars and name backgrounds are both resolved through
        // AvatarBackgroundProvider by id.
        SessionManager.getInstance().setSessionClickListener(new ChatStyle(cxt) {
            @Override
            public boolean isShowTimestamp(String sessionId) {
                return true;
            }

            @Override
            public boolean isHidden(String sessionId) {
                return !sessionId.contains("CS_SERVANT");
            }

            @Override
            public boolean isShowBadge(String sessionId) {
                return sessionId.contains("CS_SERVANT");
            }

            @Override
            public Drawable getAvatarDrawableAt(int id) {
                return ContextCompat.getDrawable(cxt, AvatarBackgroundProvider.getInstance().getAvatarRes(id));
            }

            @Override
            public Drawable getNameBackgroundAt(int id) {
                return ContextCompat.getDrawable(cxt, AvatarBackgroundProvider.getInstance().getBackgroundRes(id));
            }
        });
    }

    public static void registerSessionOpenListener() {
        // 会话打开后的回调，当前不做处理
        SessionManager.getInstance().setSessionOpenedListener(new SessionManager.SessionOpenedListener() {
            @Override
            public void onSessionOpened(String id, Imcore.Session session) {

            }
        });
    }

    public static void fetchUserConfig(final Context cxt) {
        // The request carries only SessionManager.currentUserId, read at the moment of the call.
        Chat.GetUserConfigRequest getUserConfigRequest = Chat.GetUserConfigRequest.newBuilder()
                .setUserId(SessionManager.currentUserId)
                .build();
        final String requestType = "GetUserConfigRequest";
        // The serialized request goes through ChatkitCore's transparentProxy under the type name
        // GetUserConfigRequest, with 0L as the last argument, and this observer handles the
        // result.
        new SingleShotObserver<Imcore.TransparentProxyResponse>(
                ChatkitCore.getInstance().transparentProxy(
                        requestType,
                        getUserConfigRequest.toByteArray(),
                        0L
                ),
                null
        ) {
            @Override
            public void onChanged(@Nullable Imcore.TransparentProxyResponse response) {
                // super.onChanged runs before any check, even for a null response.
                super.onChanged(response);
                // A null response is dropped silently; a proxy-level error shows its message as a
                // toast and leaves every static field unchanged.
                if (response == null) {
                    return;
                }
                if (response.getStatus().getCode() != Imcore.StatusCode.Ok) {
                    ToastUtils.showToast(cxt, response.getStatus().getMsg());
                    return;
                }

                try {
                    // The proxy body holds a serialized GetUserConfigResponse with its own status,
                    // which is checked separately from the proxy status.
                    Chat.GetUserConfigResponse userConfigResponse = Chat.GetUserConfigResponse.parseFrom(response.getBody());
                    if (userConfigResponse.getStatus().getCode() == Chat.StatusCode.Ok) {
                        workOrderDetailUrlPrefix = userConfigResponse.getWorkorderDetailUrlPrefix();
                        workOrderListUrlPrefix = userConfigResponse.getWorkorderListUrlPrefix();
                        Logger.d(TAG, "workOrderDetailUrlPrefix " + workOrderDetailUrlPrefix);
                        Logger.d(TAG, "workOrderListUrlPrefix " + workOrderListUrlPrefix);

                        ChatLauncher.robotCsAvatarUrl = userConfigResponse.getRobotCsAvatarUrl();
                        ChatLauncher.manualCsAvatarUrl = userConfigResponse.getManualCsAvatarUrl();
                        ChatLauncher.qmCsAvatarUrl = userConfigResponse.getQmCsAvatarUrl();
                        ChatLauncher.complainCsAvatarUrl = userConfigResponse.getComplainCsAvatarUrl();
                        // The list order is fixed as robot, manual, qm, complain. Protobuf getters
                        // return empty strings for unset fields, and those entries are added
                        // unchanged.
                        List<String> userConfigResponseList = new ArrayList<>();
                        userConfigResponseList.add(ChatLauncher.robotCsAvatarUrl);
                        userConfigResponseList.add(ChatLauncher.manualCsAvatarUrl);
                        userConfigResponseList.add(ChatLauncher.qmCsAvatarUrl);
                        userConfigResponseList.add(ChatLauncher.complainCsAvatarUrl);
                        ImageLoader.setImageUrls(userConfigResponseList);
                        // The signature is the current time in milliseconds, so it differs on
                        // every successful fetch.
                        ImageLoader.setSignature(System.currentTimeMillis());
                    } else {
                        ToastUtils.showToast(cxt, userConfigResponse.getStatus().getMsg());
                    }
                } catch (InvalidProtocolBufferException e) {
                    // A body that fails to parse only prints the stack trace, and the static
                    // fields keep their earlier values.
                    e.printStackTrace();
                }
            }
        };
    }
}
