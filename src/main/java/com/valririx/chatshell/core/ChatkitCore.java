/*
 * Exposes one process-wide client whose methods each turn typed arguments into a protobuf request
 * from the imcore messages, pass its bytes with a method-name key to the inherited requestOnUI,
 * and return a LiveData that receives the decoded reply later. Every method follows the same path:
 * fill a builder while skipping null references and zero numbers, serialize it, register an
 * anonymous ResponseCallback, and return the still-empty MutableLiveData at once. The callback
 * parses the reply bytes into the matching response type and posts it, or logs and posts null when
 * parsing fails. The only shared state is the static instance, which initChatkitCore must set
 * before getInstance returns anything but null.
 */
package com.valririx.chatshell.core;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.valririx.chatshell.base.Logger;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import imcore.Imcore.*;

import java.util.List;

/**
 * Adds one typed wrapper per remote method on top of ChatkitCoreBase; no wrapper keeps state of
 * its own, so the static INSTANCE is the only mutable data declared here.
 */
public class ChatkitCore extends ChatkitCoreBase {
    /**
     * Written only by initChatkitCore. It stays null until that runs, and each later call replaces
     * it, so references taken earlier keep pointing at the older object.
     */
    private static ChatkitCore INSTANCE;

    /**
     * Synchronized on the class so two concurrent initializations cannot interleave their writes.
     * Each call builds a fresh core from appId and config; it never returns an existing one.
     */
    public synchronized static ChatkitCore initChatkitCore(String appId, String config) {
        INSTANCE = new ChatkitCore(appId, config);
        // Returns the object just stored, so the caller does not also need getInstance.
        return INSTANCE;
    }

    /**
     * Not synchronized and does no lazy creation: before initChatkitCore has run it returns null,
     * so callers must initialize first.
     */
    public static ChatkitCore getInstance() {
        return INSTANCE;
    }

    /**
     * Protected, so outside code goes through initChatkitCore while subclasses can still
     * construct; appId and config pass unchanged to the base class.
     */
    protected ChatkitCore(String appId, String config) {
        super(appId, config);
    }

    /**
     * Both strings are optional: a null token or sessionId is left unset on the builder, because
     * protobuf setters throw NullPointerException on null. The returned LiveData is empty at first
     * and gets one posted value for each reply the base class delivers.
     */
    public LiveData<ActiveSessionResponse> activeSession(String token, String sessionId) {
        // Declared final so the anonymous callback can capture it; this object is the only link
        // between the caller and the later reply.
        final MutableLiveData<ActiveSessionResponse> liveData = new MutableLiveData<>();
        // The builder collects only the fields that are present; build() then produces an
        // immutable message for serialization.
        ActiveSessionRequest.Builder requestBuilder = ActiveSessionRequest.newBuilder();
        if (null != token) {
            requestBuilder.setToken(token);
        }
        if (null != sessionId) {
            requestBuilder.setSessionId(sessionId);
        }
        // The request is serialized to bytes here, so later changes to the caller's objects cannot
        // affect what is sent. The base class receives the bytes with the method key and hands the
        // reply body to onResponse.
        requestOnUI(MethodNames.ACTIVE_SESSION, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    // parseFrom throws InvalidProtocolBufferException when the bytes are not a
                    // valid encoding of this message type.
                    ActiveSessionResponse response = ActiveSessionResponse.parseFrom(body);
                    // postValue may be called from any thread; LiveData delivers the value to
                    // observers on the main thread, and if two values are posted before that
                    // happens, only the last one is seen.
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.ActiveSessionResponse, err = " + e.getMessage());
                    // Posting null instead of leaving the LiveData empty lets observers tell a
                    // failed decode from a pending request, so every observer must null-check the
                    // value.
                    liveData.postValue(null);
                }
            }
        });

        // Returned before any reply arrives, so getValue() is null until the callback posts;
        // observers that attach later still receive the last posted value.
        return liveData;
    }

    /**
     * language is set without a null check, so a null argument makes the protobuf setter throw
     * before any request is sent.
     */
    public LiveData<AppChangeLanguageResponse> appChangeLanguage(AppLanguage language) {
        final MutableLiveData<AppChangeLanguageResponse> liveData = new MutableLiveData<>();
        AppChangeLanguageRequest.Builder requestBuilder = AppChangeLanguageRequest.newBuilder();
        requestBuilder.setLanguage(language);
        requestOnUI(MethodNames.APP_CHANGE_LANGUAGE, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppChangeLanguageResponse response = AppChangeLanguageResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppChangeLanguageResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * The four references are optional and skipped when null, while autoOpen and manualCreate are
     * always written, so false is sent explicitly. Example: appCreateSession(u, null, "x", null,
     * true, false) sets user, uniqueId, autoOpen=true and manualCreate=false, and leaves team and
     * toUser unset.
     */
    public LiveData<AppCreateSessionResponse> appCreateSession(User user, Team team, String uniqueId, User toUser, boolean autoOpen, boolean manualCreate) {
        final MutableLiveData<AppCreateSessionResponse> liveData = new MutableLiveData<>();
        AppCreateSessionRequest.Builder requestBuilder = AppCreateSessionRequest.newBuilder();
        if (null != user) {
            requestBuilder.setUser(user);
        }
        if (null != team) {
            requestBuilder.setTeam(team);
        }
        if (null != uniqueId) {
            requestBuilder.setUniqueId(uniqueId);
        }
        if (null != toUser) {
            requestBuilder.setToUser(toUser);
        }
        // Booleans have no absent value here, so unlike the references they are set
        // unconditionally.
        requestBuilder.setAutoOpen(autoOpen);
        requestBuilder.setManualCreate(manualCreate);
        requestOnUI(MethodNames.APP_CREATE_SESSION, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppCreateSessionResponse response = AppCreateSessionResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppCreateSessionResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * isPassive is always written; session is skipped when null, leaving the request without a
     * session.
     */
    public LiveData<AppDeleteSessionResponse> appDeleteSession(AppSession session, boolean isPassive) {
        final MutableLiveData<AppDeleteSessionResponse> liveData = new MutableLiveData<>();
        AppDeleteSessionRequest.Builder requestBuilder = AppDeleteSessionRequest.newBuilder();
        if (null != session) {
            requestBuilder.setSession(session);
        }
        requestBuilder.setIsPassive(isPassive);
        requestOnUI(MethodNames.APP_DELETE_SESSION, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppDeleteSessionResponse response = AppDeleteSessionResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppDeleteSessionResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * succeed is always written and task only when non-null, so a result can be reported with no
     * task attached.
     */
    public LiveData<AppDownloadTaskResultResponse> appDownloadTaskResult(boolean succeed, AppDownloadTask task) {
        final MutableLiveData<AppDownloadTaskResultResponse> liveData = new MutableLiveData<>();
        AppDownloadTaskResultRequest.Builder requestBuilder = AppDownloadTaskResultRequest.newBuilder();
        requestBuilder.setSucceed(succeed);
        if (null != task) {
            requestBuilder.setTask(task);
        }
        requestOnUI(MethodNames.APP_DOWNLOAD_TASK_RESULT, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppDownloadTaskResultResponse response = AppDownloadTaskResultResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppDownloadTaskResultResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * Sends only the optional session; a null session produces a request with no fields set.
     */
    public LiveData<AppGetLastMessageResponse> appGetLastMessage(AppSession session) {
        final MutableLiveData<AppGetLastMessageResponse> liveData = new MutableLiveData<>();
        AppGetLastMessageRequest.Builder requestBuilder = AppGetLastMessageRequest.newBuilder();
        if (null != session) {
            requestBuilder.setSession(session);
        }
        requestOnUI(MethodNames.APP_GET_LAST_MESSAGE, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppGetLastMessageResponse response = AppGetLastMessageResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppGetLastMessageResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * Numeric arguments use zero to mean "not given": startMessageId 0 or count 0 leaves that
     * field unset, so neither can be sent as an explicit zero. Example: (s, 0, 20, false, true)
     * sets session, count=20, notMarkAsRead=false and forceSync=true, and no startMessageId.
     */
    public LiveData<AppGetMessageListResponse> appGetMessageList(AppSession session, long startMessageId, int count, boolean notMarkAsRead, boolean forceSync) {
        final MutableLiveData<AppGetMessageListResponse> liveData = new MutableLiveData<>();
        AppGetMessageListRequest.Builder requestBuilder = AppGetMessageListRequest.newBuilder();
        if (null != session) {
            requestBuilder.setSession(session);
        }
        // Skipping 0 leaves the field unset on the builder rather than writing 0 into it.
        if (0 != startMessageId) {
            requestBuilder.setStartMessageId(startMessageId);
        }
        if (0 != count) {
            requestBuilder.setCount(count);
        }
        // Both flags are written on every call, so their false values always reach the request.
        requestBuilder.setNotMarkAsRead(notMarkAsRead);
        requestBuilder.setForceSync(forceSync);
        requestOnUI(MethodNames.APP_GET_MESSAGE_LIST, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppGetMessageListResponse response = AppGetMessageListResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppGetMessageListResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * user is optional; null yields an empty request.
     */
    public LiveData<AppGetSessionListResponse> appGetSessionList(User user) {
        final MutableLiveData<AppGetSessionListResponse> liveData = new MutableLiveData<>();
        AppGetSessionListRequest.Builder requestBuilder = AppGetSessionListRequest.newBuilder();
        if (null != user) {
            requestBuilder.setUser(user);
        }
        requestOnUI(MethodNames.APP_GET_SESSION_LIST, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppGetSessionListResponse response = AppGetSessionListResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch(InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppGetSessionListResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * Takes no arguments, so it serializes an empty request; only the method key tells the base
     * class which operation is meant.
     */
    public LiveData<AppGetTokenResponse> appGetToken() {
        final MutableLiveData<AppGetTokenResponse> liveData = new MutableLiveData<>();
        AppGetTokenRequest.Builder requestBuilder = AppGetTokenRequest.newBuilder();
        requestOnUI(MethodNames.APP_GET_TOKEN, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppGetTokenResponse response = AppGetTokenResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppGetTokenResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * Like appGetToken, the request carries no fields; the reply is still parsed as
     * AppLogoutResponse and is posted as null if it cannot be decoded.
     */
    public LiveData<AppLogoutResponse> appLogout() {
        final MutableLiveData<AppLogoutResponse> liveData = new MutableLiveData<>();
        AppLogoutRequest.Builder requestBuilder = AppLogoutRequest.newBuilder();
        requestOnUI(MethodNames.APP_LOGOUT, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppLogoutResponse response = AppLogoutResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppLogoutResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * sessionId is a String key, not a session message; null leaves it unset.
     */
    public LiveData<AppMarkAllMessageAsReadResponse> appMarkAllMessageAsRead(String sessionId) {
        final MutableLiveData<AppMarkAllMessageAsReadResponse> liveData = new MutableLiveData<>();
        AppMarkAllMessageAsReadRequest.Builder requestBuilder = AppMarkAllMessageAsReadRequest.newBuilder();
        if (null != sessionId) {
            requestBuilder.setSessionId(sessionId);
        }
        requestOnUI(MethodNames.APP_MARK_ALL_MESSAGE_AS_READ, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppMarkAllMessageAsReadResponse response = AppMarkAllMessageAsReadResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppMarkAllMessageAsReadResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * An id of 0 is treated as absent and is not written.
     */
    public LiveData<AppMarkMessageAsClickedResponse> appMarkMessageAsClicked(long id) {
        final MutableLiveData<AppMarkMessageAsClickedResponse> liveData = new MutableLiveData<>();
        AppMarkMessageAsClickedRequest.Builder requestBuilder = AppMarkMessageAsClickedRequest.newBuilder();
        if (0 != id) {
            requestBuilder.setId(id);
        }
        requestOnUI(MethodNames.APP_MARK_MESSAGE_AS_CLICKED, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppMarkMessageAsClickedResponse response = AppMarkMessageAsClickedResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppMarkMessageAsClickedResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * addAllMessageList appends every element of the list in order; an empty list adds nothing,
     * and a null list is skipped. A null element inside the list makes the protobuf builder throw
     * NullPointerException.
     */
    public LiveData<AppMarkMessageAsReadResponse> appMarkMessageAsRead(AppSession session, List<AppMessage> messageList) {
        final MutableLiveData<AppMarkMessageAsReadResponse> liveData = new MutableLiveData<>();
        AppMarkMessageAsReadRequest.Builder requestBuilder = AppMarkMessageAsReadRequest.newBuilder();
        if (null != session) {
            requestBuilder.setSession(session);
        }
        if (null != messageList) {
            requestBuilder.addAllMessageList(messageList);
        }
        requestOnUI(MethodNames.APP_MARK_MESSAGE_AS_READ, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppMarkMessageAsReadResponse response = AppMarkMessageAsReadResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppMarkMessageAsReadResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * The flag is always written, so false is sent just like true.
     */
    public LiveData<AppNetworkChangedResponse> appNetworkChanged(boolean networkAvailable) {
        final MutableLiveData<AppNetworkChangedResponse> liveData = new MutableLiveData<>();
        AppNetworkChangedRequest.Builder requestBuilder = AppNetworkChangedRequest.newBuilder();
        requestBuilder.setNetworkAvailable(networkAvailable);
        requestOnUI(MethodNames.APP_NETWORK_CHANGED, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppNetworkChangedResponse response = AppNetworkChangedResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppNetworkChangedResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * Nests a whole OpenSessionRequest message inside this request, set as given when non-null.
     * The two flags are always written.
     */
    public LiveData<AppOpenSessionResponse> appOpenSession(OpenSessionRequest openSessionRequest, boolean notAddMessageListener, boolean needSeverOpen) {
        final MutableLiveData<AppOpenSessionResponse> liveData = new MutableLiveData<>();
        AppOpenSessionRequest.Builder requestBuilder = AppOpenSessionRequest.newBuilder();
        if (null != openSessionRequest) {
            requestBuilder.setOpenSessionRequest(openSessionRequest);
        }
        requestBuilder.setNotAddMessageListener(notAddMessageListener);
        requestBuilder.setNeedSeverOpen(needSeverOpen);
        requestOnUI(MethodNames.APP_OPEN_SESSION, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppOpenSessionResponse response = AppOpenSessionResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppOpenSessionResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * message is optional; without it the request carries no fields.
     */
    public LiveData<AppReloadImageMessageResponse> appReloadImageMessage(AppMessage message) {
        final MutableLiveData<AppReloadImageMessageResponse> liveData = new MutableLiveData<>();
        AppReloadImageMessageRequest.Builder requestBuilder = AppReloadImageMessageRequest.newBuilder();
        if (null != message) {
            requestBuilder.setMessage(message);
        }
        requestOnUI(MethodNames.APP_RELOAD_IMAGE_MESSAGE, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppReloadImageMessageResponse response = AppReloadImageMessageResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppReloadImageMessageResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * Same shape as appReloadImageMessage, but sent under APP_SAVE_MESSAGE and decoded as
     * AppSaveMessageResponse.
     */
    public LiveData<AppSaveMessageResponse> appSaveMessage(AppMessage message) {
        final MutableLiveData<AppSaveMessageResponse> liveData = new MutableLiveData<>();
        AppSaveMessageRequest.Builder requestBuilder = AppSaveMessageRequest.newBuilder();
        if (null != message) {
            requestBuilder.setMessage(message);
        }
        requestOnUI(MethodNames.APP_SAVE_MESSAGE, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppSaveMessageResponse response = AppSaveMessageResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppSaveMessageResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * Each call creates its own LiveData, so two sends return two independent results, each filled
     * by its own callback.
     */
    public LiveData<AppSendMessageResponse> appSendMessage(AppMessage message) {
        final MutableLiveData<AppSendMessageResponse> liveData = new MutableLiveData<>();
        AppSendMessageRequest.Builder requestBuilder = AppSendMessageRequest.newBuilder();
        if (null != message) {
            requestBuilder.setMessage(message);
        }
        requestOnUI(MethodNames.APP_SEND_MESSAGE, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppSendMessageResponse response = AppSendMessageResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppSendMessageResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * The four reference arguments are optional. language and enableSendMessageNotify are always
     * written, so language must be non-null for the setter to accept it.
     */
    public LiveData<AppSyncEnvResponse> appSyncEnv(String appid, String appsecret, AppServerInfo serverInfo, String appname, AppLanguage language, boolean enableSendMessageNotify) {
        final MutableLiveData<AppSyncEnvResponse> liveData = new MutableLiveData<>();
        AppSyncEnvRequest.Builder requestBuilder = AppSyncEnvRequest.newBuilder();
        if (null != appid) {
            requestBuilder.setAppid(appid);
        }
        if (null != appsecret) {
            requestBuilder.setAppsecret(appsecret);
        }
        if (null != serverInfo) {
            requestBuilder.setServerInfo(serverInfo);
        }
        if (null != appname) {
            requestBuilder.setAppname(appname);
        }
        requestBuilder.setLanguage(language);
        requestBuilder.setEnableSendMessageNotify(enableSendMessageNotify);
        requestOnUI(MethodNames.APP_SYNC_ENV, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppSyncEnvResponse response = AppSyncEnvResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppSyncEnvResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * typingState is set without a null check, so it must be non-null; session is optional.
     */
    public LiveData<AppTypingStateResponse> appTypingState(AppSession session, TypingState typingState) {
        final MutableLiveData<AppTypingStateResponse> liveData = new MutableLiveData<>();
        AppTypingStateRequest.Builder requestBuilder = AppTypingStateRequest.newBuilder();
        if (null != session) {
            requestBuilder.setSession(session);
        }
        requestBuilder.setTypingState(typingState);
        requestOnUI(MethodNames.APP_TYPING_STATE, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppTypingStateResponse response = AppTypingStateResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppTypingStateResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * Both longs use 0 to mean absent: appUpdateMessageLocalState(7, 0) sends id=7 with no
     * localState field, so a local state of 0 cannot be written explicitly through this method.
     */
    public LiveData<AppUpdateMessageLocalStateResponse> appUpdateMessageLocalState(long id, long localState) {
        final MutableLiveData<AppUpdateMessageLocalStateResponse> liveData = new MutableLiveData<>();
        AppUpdateMessageLocalStateRequest.Builder requestBuilder = AppUpdateMessageLocalStateRequest.newBuilder();
        if (0 != id) {
            requestBuilder.setId(id);
        }
        if (0 != localState) {
            requestBuilder.setLocalState(localState);
        }
        requestOnUI(MethodNames.APP_UPDATE_MESSAGE_LOCAL_STATE, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppUpdateMessageLocalStateResponse response = AppUpdateMessageLocalStateResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppUpdateMessageLocalStateResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * serverInfo is optional; null sends an empty request.
     */
    public LiveData<AppUpdateServerAddrResponse> appUpdateServerAddr(AppServerInfo serverInfo) {
        final MutableLiveData<AppUpdateServerAddrResponse> liveData = new MutableLiveData<>();
        AppUpdateServerAddrRequest.Builder requestBuilder = AppUpdateServerAddrRequest.newBuilder();
        if (null != serverInfo) {
            requestBuilder.setServerInfo(serverInfo);
        }
        requestOnUI(MethodNames.APP_UPDATE_SERVER_ADDR, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    AppUpdateServerAddrResponse response = AppUpdateServerAddrResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppUpdateServerAddrResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * Takes a Session rather than an AppSession, the same message type that closeSession and
     * openSession use.
     */
    public LiveData<ClickSessionResponse> clickSession(Session session) {
        final MutableLiveData<ClickSessionResponse> liveData = new MutableLiveData<>();
        ClickSessionRequest.Builder requestBuilder = ClickSessionRequest.newBuilder();
        if (null != session) {
            requestBuilder.setSession(session);
        }
        requestOnUI(MethodNames.CLICK_SESSION, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    ClickSessionResponse response = ClickSessionResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.ClickSessionResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * Same pattern as clickSession, sent under the CLOSE_SESSION key and decoded as
     * CloseSessionResponse.
     */
    public LiveData<CloseSessionResponse> closeSession(Session session) {
        final MutableLiveData<CloseSessionResponse> liveData = new MutableLiveData<>();
        CloseSessionRequest.Builder requestBuilder = CloseSessionRequest.newBuilder();
        if (null != session) {
            requestBuilder.setSession(session);
        }
        requestOnUI(MethodNames.CLOSE_SESSION, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    CloseSessionResponse response = CloseSessionResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.CloseSessionResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * user, sign and authToken are skipped when null, and timestamp is skipped when 0. Example:
     * login(u, 0, "s", null) sets only user and sign.
     */
    public LiveData<LoginResponse> login(User user, long timestamp, String sign, String authToken) {
        final MutableLiveData<LoginResponse> liveData = new MutableLiveData<>();
        LoginRequest.Builder requestBuilder = LoginRequest.newBuilder();
        if (null != user) {
            requestBuilder.setUser(user);
        }
        if (0 != timestamp) {
            requestBuilder.setTimestamp(timestamp);
        }
        if (null != sign) {
            requestBuilder.setSign(sign);
        }
        if (null != authToken) {
            requestBuilder.setAuthToken(authToken);
        }
        requestOnUI(MethodNames.LOGIN, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    LoginResponse response = LoginResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.LoginResponse, err = " + e.getMessage());
                    // A null value here means the reply bytes could not be decoded, not that a
                    // decoded reply reported a failed login.
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * Builds an OpenSessionRequest directly, the same message type that appOpenSession nests
     * inside its own request.
     */
    public LiveData<OpenSessionResponse> openSession(Session session) {
        final MutableLiveData<OpenSessionResponse> liveData = new MutableLiveData<>();
        OpenSessionRequest.Builder requestBuilder = OpenSessionRequest.newBuilder();
        if (null != session) {
            requestBuilder.setSession(session);
        }
        requestOnUI(MethodNames.OPEN_SESSION, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                try {
                    OpenSessionResponse response = OpenSessionResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.OpenSessionResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }

    /**
     * Carries an arbitrary method name and opaque body through the core under the
     * TRANSPARENT_PROXY key; a deadline of 0 is treated as absent, and a null method or body is
     * left unset.
     */
    public LiveData<TransparentProxyResponse> transparentProxy(String method, byte[] body, long deadline) {
        final MutableLiveData<TransparentProxyResponse> liveData = new MutableLiveData<>();
        TransparentProxyRequest.Builder requestBuilder = TransparentProxyRequest.newBuilder();
        if (null != method) {
            requestBuilder.setMethod(method);
        }
        if (null != body) {
            // ByteString.copyFrom copies the array, so changing body after this call does not
            // alter the request.
            requestBuilder.setBody(ByteString.copyFrom(body));
        }
        if (0 != deadline) {
            requestBuilder.setDeadline(deadline);
        }
        requestOnUI(MethodNames.TRANSPARENT_PROXY, requestBuilder.build().toByteArray(), new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] body) {
                // Inside the callback, method and body are the callback's own parameters and
                // shadow the outer arguments, so body here is the reply bytes, not the request
                // body.
                try {
                    // Parsed as the TransparentProxyResponse wrapper, not as whatever type the
                    // proxied method itself returns.
                    TransparentProxyResponse response = TransparentProxyResponse.parseFrom(body);
                    liveData.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.TransparentProxyResponse, err = " + e.getMessage());
                    liveData.postValue(null);
                }
            }
        });

        return liveData;
    }
}
