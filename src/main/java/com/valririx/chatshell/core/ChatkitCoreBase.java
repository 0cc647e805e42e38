/*
 * Bridges Java callers and a native chat library over two paths. requestOnUI stores a callback
 * under a fresh sequence number and sends the request to native code. The native side later calls
 * handleResponse, where a nonzero sequence number selects and removes that stored callback, and
 * zero marks a notification routed by method name. The notification getters each register a
 * callback for one name that parses a protobuf payload and posts it to the main thread through its
 * own LiveData.
 */
package com.valririx.chatshell.core;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;

import com.valririx.chatshell.base.Logger;
import com.valririx.chatshell.base.annotation.ModuleName;
import com.valririx.chatshell.base.annotation.ResponseHandler;
import com.google.protobuf.InvalidProtocolBufferException;

import imcore.Imcore;

import java.util.HashMap;

@ModuleName(name = "chat_shell")
public class ChatkitCoreBase {
    /**
     * Log tag used when a notification payload fails to parse.
     */
    static final String TAG = "ChatkitCoreBase";

    static {
        // Runs once when the class is initialised, so the native methods resolve before the
        // constructor calls nativeInitChatCore.
        System.loadLibrary("chat-api");
    }

    /**
     * Pending request callbacks keyed by sequence number; the map object also serves as the lock
     * for itself and for seqId.
     */
    private LongSparseArray<ResponseCallback> methodHandlers = new LongSparseArray<>();

    /**
     * One callback per notification name; registering the same name again replaces the earlier
     * callback.
     */
    private HashMap<String, ResponseCallback> notificationHandlers = new HashMap<>();

    /**
     * Starts at 1 because handleResponse treats 0 as a notification, so no request may use it.
     */
    private long seqId = 1;

    /**
     * Bound to the main looper, so runnables posted to it run on the main thread, where
     * LiveData.setValue must be called.
     */
    private Handler uiHandler;

    /**
     * Passes this instance to native code; per handleResponse's comment, native code calls back
     * into it.
     */
    public static native void nativeInitChatCore(ChatkitCoreBase chatkitCore, String initData, String initExtra);

    public static native boolean nativeRequest(long seqId, String method, byte[] content);

    /**
     * uiHandler is assigned before native init, so it is already set when any callback posts to
     * it.
     */
    ChatkitCoreBase(String initData, String initExtra) {
        uiHandler = new Handler(Looper.getMainLooper());
        nativeInitChatCore(this, initData, initExtra);
    }

    /**
     * The callback is stored before the native call, so a response delivered while nativeRequest
     * is still running still finds it. It stays stored even when nativeRequest returns false. The
     * counter and map are guarded by the map's lock, as the native thread answers while others ask.
     */
    boolean requestOnUI(String method, byte[] content, ResponseCallback callback) {
        long id;
        synchronized (methodHandlers) {
            // Takes the current value and advances it; with seqId at 5, this request gets id 5 and
            // the next gets 6.
            id = seqId;
            ++seqId;

            methodHandlers.put(id, callback);
        }
        // Runs outside the lock, so handleResponse can take the lock while the native call is
        // still in progress.
        return nativeRequest(id, method, content);
    }

    /**
     * Called by native method
     */
    @ResponseHandler
    void handleResponse(long seqId, String method, byte[] content) {
        if (seqId != 0) {
            // response to a request
            ResponseCallback handler;
            synchronized (methodHandlers) {
                // Only the lookup holds the lock; the callback itself runs unlocked on the calling
                // thread.
                handler = methodHandlers.get(seqId);
            }
            if (handler!= null) {
                // The callback runs before removal, so if it throws, the entry stays in the map.
                handler.onResponse(method, content);
                synchronized (methodHandlers) {
                    methodHandlers.remove(seqId);
                }
            }
        } else {
            // notification call
            ResponseCallback handler = notificationHandlers.get(method);
            if (handler != null) {
                // Runs on the thread native code called from; the registered callbacks post to
                // uiHandler rather than touching LiveData here.
                handler.onResponse(method, content);
            }
        }
    }

    /**
     * Replaced on every call to getRecvMessageNotification.
     */
    private MutableLiveData<Imcore.AppMessage> recvMessageResponseLiveData;

    /**
     * Each call creates a new LiveData and replaces the callback for RECV_MESSAGE, so a LiveData
     * returned by an earlier call receives no further messages.
     */
    public LiveData<Imcore.AppMessage> getRecvMessageNotification() {
        recvMessageResponseLiveData = new MutableLiveData<>();
        notificationHandlers.put(NotificationNames.RECV_MESSAGE, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] content) {
                try {
                    // Parsing happens on the native calling thread; only the finished message is
                    // handed to the main thread.
                    final Imcore.AppMessage message = Imcore.AppMessage.parseFrom(content);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The field is read when the runnable runs, not when it is posted, so
                            // a getter call in between sends this value to the newer LiveData.
                            recvMessageResponseLiveData.setValue(message);
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    // A malformed payload is logged and dropped; observers see no new value.
                    Logger.error(TAG, "Failed to deserialize Imcore.AppMessage, err = " + e.getMessage());
                }
            }
        });
        return recvMessageResponseLiveData;
    }

    private MutableLiveData<Imcore.AppSession> sessionUpdateResponseLiveData;

    /**
     * Same pattern for SESSION_UPDATE: a new LiveData per call, replacing the previous
     * registration.
     */
    public LiveData<Imcore.AppSession> getSessionUpdateNotification() {
        sessionUpdateResponseLiveData = new MutableLiveData<>();
        notificationHandlers.put(NotificationNames.SESSION_UPDATE, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] content) {
                try {
                    final Imcore.AppSession session = Imcore.AppSession.parseFrom(content);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the field at run time, as in the message case.
                            sessionUpdateResponseLiveData.setValue(session);
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppSession, err = " + e.getMessage());

                }
            }
        });
        return sessionUpdateResponseLiveData;
    }

    private MutableLiveData<Imcore.AppStatusNotify> appStatusNotifyResponseLiveData;

    /**
     * Registers APP_STATUS_NOTIFY, replacing any earlier callback and LiveData.
     */
    public LiveData<Imcore.AppStatusNotify> appStatusNotification() {
        appStatusNotifyResponseLiveData = new MutableLiveData<>();
        notificationHandlers.put(NotificationNames.APP_STATUS_NOTIFY, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] content) {
                try {
                    final Imcore.AppStatusNotify notify = Imcore.AppStatusNotify.parseFrom(content);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            appStatusNotifyResponseLiveData.setValue(notify);
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppStatusNotify, err = " + e.getMessage());
                }
            }
        });
        return appStatusNotifyResponseLiveData;
    }

    private MutableLiveData<Imcore.AppDownloadTask> appDownloadTaskResponseLiveData;

    /**
     * Registered under START_DOWNLOAD_TASK, whose payload is parsed as an AppDownloadTask.
     */
    public LiveData<Imcore.AppDownloadTask> appDownloadTaskNotification() {
        appDownloadTaskResponseLiveData = new MutableLiveData<>();
        notificationHandlers.put(NotificationNames.START_DOWNLOAD_TASK, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] content) {
                try {
                    final Imcore.AppDownloadTask task = Imcore.AppDownloadTask.parseFrom(content);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            appDownloadTaskResponseLiveData.setValue(task);
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppDownloadTask, err = " + e.getMessage());
                }
            }
        });
        return appDownloadTaskResponseLiveData;
    }

    private MutableLiveData<Imcore.AppSessionListUpdate> appSessionListUpdateResponseLiveData;

    /**
     * Registers SESSION_LIST_UPDATE, replacing any earlier callback and LiveData.
     */
    public LiveData<Imcore.AppSessionListUpdate> appSessionListUpdateNotification() {
        appSessionListUpdateResponseLiveData = new MutableLiveData<>();
        notificationHandlers.put(NotificationNames.SESSION_LIST_UPDATE, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] content) {
                try {
                    final Imcore.AppSessionListUpdate update = Imcore.AppSessionListUpdate.parseFrom(content);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            appSessionListUpdateResponseLiveData.setValue(update);
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppSessionListUpdate, err = " + e.getMessage());
                }
            }
        });
        return appSessionListUpdateResponseLiveData;
    }

    private MutableLiveData<Imcore.AppTypingStateNotify> appTypingStateNotifyResponseLiveData;

    /**
     * Registers APP_TYPING_STATE_NOTIFY, replacing any earlier callback and LiveData.
     */
    public LiveData<Imcore.AppTypingStateNotify> appTypingStateNotification() {
        appTypingStateNotifyResponseLiveData = new MutableLiveData<>();
        notificationHandlers.put(NotificationNames.APP_TYPING_STATE_NOTIFY, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] content) {
                try {
                    final Imcore.AppTypingStateNotify notify = Imcore.AppTypingStateNotify.parseFrom(content);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            appTypingStateNotifyResponseLiveData.setValue(notify);
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppTypingStateNotify, err = " + e.getMessage());
                }
            }
        });
        return appTypingStateNotifyResponseLiveData;
    }

    private MutableLiveData<Imcore.AppSyncTimeNotify> appSyncTimeNotifyResponseLiveData;

    /**
     * Registers APP_SYNC_TIME_NOTIFY, replacing any earlier callback and LiveData.
     */
    public LiveData<Imcore.AppSyncTimeNotify> appSyncTimeNotification() {
        appSyncTimeNotifyResponseLiveData = new MutableLiveData<>();
        notificationHandlers.put(NotificationNames.APP_SYNC_TIME_NOTIFY, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] content) {
                try {
                    final Imcore.AppSyncTimeNotify notify = Imcore.AppSyncTimeNotify.parseFrom(content);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            appSyncTimeNotifyResponseLiveData.setValue(notify);
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppSyncTimeNotify, err = " + e.getMessage());
                }
            }
        });
        return appSyncTimeNotifyResponseLiveData;
    }

    private MutableLiveData<Imcore.AppSendMessageResponse> appSendMessageNotifyResponseLiveData;

    /**
     * Registered under APP_SEND_MESSAGE_NOTIFY and parsed as AppSendMessageResponse; it arrives
     * through the zero-sequence notification path, not as a reply routed by request id.
     */
    public LiveData<Imcore.AppSendMessageResponse> appSendMessageNotification() {
        appSendMessageNotifyResponseLiveData = new MutableLiveData<>();
        notificationHandlers.put(NotificationNames.APP_SEND_MESSAGE_NOTIFY, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] content) {
                try {
                    final Imcore.AppSendMessageResponse response = Imcore.AppSendMessageResponse.parseFrom(content);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            appSendMessageNotifyResponseLiveData.setValue(response);
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Imcore.AppSendMessageResponse, err = " + e.getMessage());
                }
            }
        });
        return appSendMessageNotifyResponseLiveData;
    }

    /**
     * Shared by request replies and notifications; method is the name native code passed to
     * handleResponse.
     */
    public interface ResponseCallback {
        public void onResponse(String method, byte[] content);
    }

}
