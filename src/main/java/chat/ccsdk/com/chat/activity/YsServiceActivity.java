/*
 * Runs one chat screen. It finds or creates the chat session, loads its history in pages into a
 * RecyclerView, and sends text, image and video messages through ChatkitCore and SessionManager.
 * Startup goes onCreate → initComponents → initData → fetchSessionList. That call either opens a
 * matching session (isNewSession → openSession → loadMessages → openServerSession) or creates one.
 * After that, listeners for incoming messages, session updates, typing and clock sync are
 * registered. The shared messages list is edited by the loading, receiving and sending paths, each
 * of which then notifies messageAdapter. Outgoing media first appear as local placeholder rows and
 * are replaced in place once the server replies.
 */
package chat.ccsdk.com.chat.activity;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.vm.YsServiceVM;
import chat.ccsdk.com.chat.adapter.ChatMessageAdapter;
import chat.ccsdk.com.chat.api.CCSdkApi;
import chat.ccsdk.com.chat.base.BaseConstants;
import chat.ccsdk.com.chat.bean.LocalAppMessageBean;
import chat.ccsdk.com.chat.bean.VideoInfoBean;
import chat.ccsdk.com.chat.config.MessageCache;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.c.SingleShotObserver;
import chat.ccsdk.com.chat.utils.ChatUtils;
import chat.ccsdk.com.chat.utils.ClickFastListener;
import chat.ccsdk.com.chat.utils.FileUtils;
import chat.ccsdk.com.chat.utils.ForegroundTracker;
import chat.ccsdk.com.chat.utils.ImageUtils;
import chat.ccsdk.com.chat.utils.Logger;
import chat.ccsdk.com.chat.utils.ToastUtils;
import chat.ccsdk.com.chat.utils.permission.PermissionCallback;
import chat.ccsdk.com.chat.utils.permission.PermissionHelper;
import chat.ccsdk.com.chat.utils.net.NetActivity;
import chat.ccsdk.com.chat.utils.net.NetWorkUtils;
import chat.ccsdk.com.chat.view.QuickWordTextView;
import chat.ccsdk.com.chat.view.SmoothScrollLayoutManager;
import chat.ccsdk.com.chat.view.dialog.WarningDialog2;
import chat.ccsdk.com.chat.view.emoji.EmoticonHelper;
import chat.ccsdk.com.chat.view.emoji.SimpleAppsGridView;

import com.valririx.chatshell.core.ChatkitCore;
import com.callenia.main.Camera2Activity;
import com.callenia.main.GlideImageLoader;
import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import imcore.Imcore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import com.sj.emoji.EmojiBean;

import sj.keyboard.XhsEmoticonsKeyBoard;
import sj.keyboard.data.EmoticonEntity;
import sj.keyboard.interfaces.EmoticonClickListener;
import sj.keyboard.utils.EmoticonsKeyboardUtils;
import sj.keyboard.widget.EmoticonsEditText;
import sj.keyboard.widget.FuncLayout;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Overrides NetActivity's network, foreground and finish callbacks (onNetworkDisconnected,
 * onMoveToForeground, onBeforeFinish) and gets OnFuncPop from the emoticon keyboard. Subclasses
 * can hook in through the empty protected methods showEmptyView, onQuickWordsUpdated,
 * openFilePicker, onMessageAdded, onSessionChanged and onSendSuccess.
 */
public class YsServiceActivity extends NetActivity implements View.OnClickListener, FuncLayout.OnFuncKeyBoardListener {

    /**
     * Payload given to notifyItemChanged when only a row's send state changed, so the adapter can
     * tell this partial refresh from a full rebind.
     */
    public static final String REFRESH_SEND_STATE = "refreh_send_state";
    /**
     * Result codes checked in onActivityResult. The Matisse picker answers under
     * REQUEST_CODE_CHOOSE and Camera2Activity under REQUEST_CODE_CAMERA.
     */
    private static final int REQUEST_CODE_CHOOSE = 23;
    private static final int REQUEST_CODE_CAMERA = 24;
    /**
     * Holds the current session, the sessionKey title text, and firstLoad, the flag that allows
     * further history paging; the loading and error LiveData are observed in initViewModel.
     */
    public YsServiceVM viewModel;
    /**
     * Local id used as the anchor of the next history request. Each loaded page moves it to the
     * page's first item, and trimming the extra item moves it to that item's neighbour.
     */
    private long startMessageId;
    /**
     * The list handed to messageAdapter in most cases. Loading, receiving and sending code all
     * change it and then notify the adapter, so every index used in a notify call refers to this
     * list.
     */
    public List<LocalAppMessageBean> messages = new ArrayList<>();
    /**
     * True while a history request is in flight. The scroll and touch handlers check it so that
     * only one page is requested at a time.
     */
    private boolean loadingHistory = false;
    /**
     * Server message id of the first unread message, stored by scrollToTargetPosition and used
     * again by updateQuickWords for its one-time jump.
     */
    private String lastMessageId;
    /**
     * Both come from the launch intent. teamId is turned into "" when absent, and the
     * teamId.equals(...) calls in the send observer depend on it not being null.
     */
    public String  teamId, toUserId;
    /**
     * Passed to SimpleAppsGridView when the function panel is built in initEmoticonKeyboard, so it
     * only has an effect if set before that runs.
     */
    public boolean isGroupChat;

    private String              sessionId;//当前SessionId,为空则无session，非空则存在session（包括本地的，可能没有在网络中创建）;可以通过AppGetSessionListResponse重新获取服务器端的sessionId来更新，可以为空
    private ImageView           loadingView;
    private Timer               loadingTimer;
    private View titleLineView;

    private Animation quickWordsAnimation;
    public RecyclerView messageList;
    private HorizontalScrollView quickWordsScroll;
    private LinearLayout quickWordsContainer;
    public  LinearLayoutManager layoutManager;
    public LinearLayout emptyMessageView;
    public TextView    emptyMessageText;

    public  RelativeLayout titleBar;
    public  RelativeLayout rootLayout;
    private TextView       titleView;
    /**
     * Base title, either the team name or the other user's name, built by updateSessionTitle.
     * Status suffixes such as the connecting texts or the network error text are appended to it.
     */
    public  String         sessionTitlePrefix = "";
    private SessionManager.SessionUpdateListener sessionUpdateListener;
    private SessionManager.MessageListener       messageReceiveListener;
    public ChatMessageAdapter messageAdapter;
    private AnimationDrawable    loadingAnimation;
    private Imcore.AppStatusNotify.ServiceStatus serviceStatus;
    private WarningDialog2 warningDialog;
    /**
     * Cycled by the connecting timer every 500 ms; connectingTextIndex wraps back to 0 after the
     * third entry.
     */
    private int[]         connectingTextIds       = {R.string.net_connecting, R.string.net_connecting2, R.string.net_connecting3};
    /**
     * Posted by layoutChangeListener and observed in observeScrollTrigger, which jumps to the last
     * message on the main thread.
     */
    private MutableLiveData<Void> scrollToBottomTrigger = new MutableLiveData<>();
    private boolean connectingStarted   = false;
    private int     connectingTextIndex = 0;
    public List<String> quickWords = new ArrayList<>();
    /**
     * Last visible position (first visible when refreshPending), updated on every scroll.
     * updateAtBottom compares it with the last index.
     */
    private int     visiblePosition;
    // 是否需要滑到最新的消息
    private boolean needScrollToNew = false;
    /**
     * Position the list is smooth-scrolling toward for a message that just arrived. When scrolling
     * stops there, needScrollToNew is cleared.
     */
    private int     newMessagePosition = 0;
    /**
     * Whether the list showed its last item just before a message was added. It is computed by
     * updateAtBottom before the add, so callers can decide whether to follow the new row.
     */
    private boolean atBottom;
    /**
     * 用户主动发送消息时滚动到最下方
     */
    public boolean sendByMe = false;
    /**
     * Set by a quick-word tap. sendMessage then keeps the typed text, delays the network send by
     * 100 ms and clears the flag.
     */
    private boolean quickWordSent;
    /**
     * Set to true after a typing state is sent and back to false when typingStopRunnable sends the
     * stopped state.
     */
    private boolean typingSent;
    /**
     * Becomes true in beforeTextChanged when a message was shown less than 10 seconds earlier.
     * From then on, every non-empty text change sends a typing state; no line here sets it back to
     * false.
     */
    private boolean typingAvailable;
    public  XhsEmoticonsKeyBoard emoticonKeyboard;
    /**
     * Bound to the thread that constructs the activity. The typing timers are posted to it and
     * removed from it.
     */
    private Handler              handler        = new Handler();
    /**
     * Y coordinate of the last ACTION_DOWN; later moves compare with it to detect a downward pull.
     */
    private float                touchDownY;
    /**
     * Latest RecyclerView scroll state, where 0 is idle.
     */
    private int                  scrollState    = 0;
    /**
     * Lets updateQuickWords jump to the first unread message only once. Later updates scroll to
     * the last message.
     */
    private boolean              firstScrollPending = true;
    private PermissionHelper     permissionHelper;
    /**
     * Latest time delta from the server's sync notification, stored by observeSyncTime.
     */
    private long                 serverTimeDelta;
    /**
     * Seconds since the epoch at which the last visible incoming message was handled, set in
     * onMessageReceived and compared with the current time in beforeTextChanged.
     */
    private long                 lastTypingTime = 0;

    /**
     * Handles taps in the emoticon panel. The delete key removes one item before the cursor. Emoji
     * and other non-emoticon entries insert their text at the cursor of the chat input; empty
     * content is ignored.
     */
    EmoticonClickListener emoticonListener = new EmoticonClickListener() {
        @Override
        public void onEmoticonClick(Object object, int actionType, boolean isDelBtn) {
            if (isDelBtn) {
                EmoticonHelper.deleteBackward(emoticonKeyboard.getEtChat());
            } else {
                if (object == null) {
                    return;
                }

                if (actionType == BaseConstants.TYPE_EMOTICON) {
                    if (object instanceof EmoticonEntity) {
                    }
                } else {
                    // 处理表情
                    String content = null;
                    if (object instanceof EmojiBean) {
                        content = ((EmojiBean) object).emoji;
                    } else if (object instanceof EmoticonEntity) {
                        content = ((EmoticonEntity) object).getContent();
                    }
                    if (TextUtils.isEmpty(content)) {
                        return;
                    }
                    // Inserts at the selection start rather than appending, so an emoji lands
                    // where the cursor is even in the middle of the text.
                    int index = emoticonKeyboard.getEtChat().getSelectionStart();
                    Editable editable = emoticonKeyboard.getEtChat().getText();
                    editable.insert(index, content);
                }
            }
        }
    };

    /**
     * Sets up the input bar. It caps input at 600 characters, attaches the emoticon and function
     * panels, sends on the send button, and reports this user's typing state while the text
     * changes. The typing callbacks read viewModel.session, so this runs after initViewModel in
     * initComponents.
     */
    public void initEmoticonKeyboard() {
        emoticonKeyboard = findViewById(R.id.ek_bar);
        // 限制输入长度
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(600)};
        emoticonKeyboard.getEtChat().setFilters(filters);
        EmoticonHelper.bindWatcher(emoticonKeyboard.getEtChat());
        // 初始化表情面板内容
        emoticonKeyboard.setAdapter(EmoticonHelper.createPageSetAdapter(this, emoticonListener));
        emoticonKeyboard.addOnFuncKeyBoardListener(this);

        emoticonKeyboard.addFuncView(createAppsGridView());

        // When the input field changes size, for example when it grows by a line, the list jumps
        // to the last message so the newest one stays in view.
        emoticonKeyboard.getEtChat().setOnSizeChangedListener(new EmoticonsEditText.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                scrollToBottom();
            }
        });

        // Sends the current text and then clears the field. sendMessage also clears it unless the
        // message came from a quick word.
        emoticonKeyboard.getBtnSend().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sendTextMessage(emoticonKeyboard.getEtChat().getText().toString());
                emoticonKeyboard.getEtChat().setText("");
            }
        });
        emoticonKeyboard.getBtnSend().setText(getString(R.string.send));
        emoticonKeyboard.getBtnSend().setTextSize(12);
        emoticonKeyboard.getEtChat().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Each of the three callbacks returns at once unless SessionManager's
                // notifyEnabled flag is set, so no typing state is sent when it is off.
                if (!SessionManager.getInstance().notifyEnabled) {
                    return;
                }
                if (typingAvailable) {
                    return;
                }
                // Example: a message shown at second 1000 and a keystroke at 1007 give 7 < 10,
                // which enables typing notifications; a keystroke at 1015 gives 15 and leaves them
                // off. While lastTypingTime is still 0 the difference is the whole clock value, so
                // nothing is enabled until a message arrives.
                long curTime = System.currentTimeMillis() / 1000;
                long seconds = curTime - lastTypingTime;

                if (seconds < 10) {

                    typingAvailable = true;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!SessionManager.getInstance().notifyEnabled) {
                    return;
                }
                // An empty text returns here, so clearing the field sends nothing from this
                // callback; the stopped state then comes from typingStopRunnable.
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                if (s.length() == 0) {

                    sendTypingState(Imcore.TypingState.stopped);
                } else {

                    if (typingAvailable) {
                        Logger.info("Typing", " sendTypingStateAvaliable =" + typingAvailable);

                        Logger.info("Typing", " hasTypingSend =" + typingSent);

                        // Sent on every non-empty change once enabled, not only on the first
                        // keystroke. typingSent only records that one went out.
                        sendTypingState(Imcore.TypingState.typing);
                        typingSent = true;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!SessionManager.getInstance().notifyEnabled) {
                    return;
                }
                // Restarts a 10-second countdown on every edit. Only after 10 seconds without
                // edits does typingStopRunnable send the stopped state.
                handler.removeCallbacks(typingStopRunnable);
                handler.postDelayed(typingStopRunnable, 10000);
            }
        });
    }

    /**
     * Sends the given typing state for the current session through ChatkitCore. It does nothing
     * until a session has been found or created, for example when text changes before
     * fetchSessionList has answered.
     */
    public void sendTypingState(Imcore.TypingState state) {
        if (state == Imcore.TypingState.stopped) {

            Logger.debug("Typing", "typeing stop");
        } else {

            Logger.debug("Typing", "typeing...");
        }

        if (ChatkitCore.getInstance() != null && viewModel.session != null) {
            ChatkitCore.getInstance().appTypingState(viewModel.session, state);
        }
    }

    /**
     * Builds the function panel and forwards each tap as a position to onAppsItemClick, which maps
     * 0, 1 and 2 to camera, album and file picker.
     */
    @NonNull
    private SimpleAppsGridView createAppsGridView() {
        // 创建更多功能面板
        SimpleAppsGridView gridView = new SimpleAppsGridView(this, isGroupChat);

        gridView.setOnclickListener(new SimpleAppsGridView.OnAppClickListener() {
            @Override
            public void onAppClick(int position) {
                onAppsItemClick(position);
            }
        });
        return gridView;
    }

    /**
     * In full-screen mode the keyboard bar sees each key event first. The activity's default
     * handling runs only if the bar did not consume the event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (EmoticonsKeyboardUtils.isFullScreen(this)) {

            boolean handledByKeyboard = emoticonKeyboard
                    .dispatchKeyEventInFullScreen(event);

            return handledByKeyboard ? handledByKeyboard : super.dispatchKeyEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads session_id, team_id and to_user_id from the launch intent and starts setup. The
     * send-response observer is attached only in debug mode; sendMessageToServer skips its own row
     * refresh in that mode, so row updates come from the observer instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {//从保存状态恢复时直接关闭
            finish();
        }

        ForegroundTracker.setStatusBarColor(this, getResources().getColor(R.color.color_chat_ed));

        setContentView(R.layout.activity_ys_service);
        // May be null. isTargetSession then matches by team id or by the pair of users instead.
        sessionId = getIntent().getStringExtra("session_id");
        teamId = getIntent().getStringExtra("team_id");
        // A one-to-one chat started without a team id takes the empty id its session carries.
        if (teamId == null) {
            teamId = "";
        }
        toUserId = getIntent().getStringExtra("to_user_id");

        // initComponents runs before initData because the session-list callback started in
        // initData uses the view model, the adapter and the views created here.
        initComponents();
        initData();
        if (SessionManager.getInstance().debugEnabled){
            observeSendResponses();
        }
    }

    private void initComponents() {
        initViewModel();
        initEmoticonKeyboard();
        initViews();
    }

    /**
     * Binds the view model's loading flag to showLoading and hideLoading. Its error messages go to
     * a warning dialog that, unlike the timeout dialogs, does not close the screen.
     */
    private void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(YsServiceVM.class);
        viewModel.loadingState.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean isLoading) {
                if (isLoading) {
                    showLoading();
                } else {
                    hideLoading();
                }
            }
        });

        viewModel.errorMessage.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String errorMessage) {
                showWarningDialog(errorMessage, false);
            }
        });
    }

    /**
     * The team_name extra becomes sessionKey, which createNewSession passes to buildTeam.
     * Swipe-back is enabled only when the screen was launched with a session id. Everything after
     * fetchSessionList follows from its callback.
     */
    private void initData() {
        viewModel.sessionKey = getIntent().getStringExtra("team_name");
        if (getIntent() != null && !TextUtils.isEmpty(sessionId)) {
            enableSwipeBack();
        }
        fetchSessionList();
        setupSharedElementCallback(this);
    }

    /**
     * 监听服务器状态
     */
    private void observeAppStatus() {
        // If the device is offline at this point, the error title and a closing timeout dialog are
        // shown, and the status LiveData is never observed.
        if (!NetWorkUtils.isNetworkAvailable(this)) {
            setStatusText(sessionTitlePrefix + getString(R.string.net_err));
            //网络超时的提示
            showWarningDialog(getString(R.string.alert_time_out), true);
            return;
        }

        // Follows the service status while online. Connecting starts the cycling title, Connected
        // restores the plain title, and Error appends the network error text. Any status received
        // while offline stops the animation and shows the error text.
        SessionManager.getInstance().statusLiveData
                .observe(this, new Observer<Imcore.AppStatusNotify>() {
                    @Override
                    public void onChanged(Imcore.AppStatusNotify appStatusNotify) {

                        Logger.debug("cc-chat", "addAppStatusObserver " + appStatusNotify.getStatus().getNumber());

                        // Stored in a field so that the connecting timer's next tick can see the
                        // new status and stop cycling.
                        serviceStatus = appStatusNotify.getStatus();
                        if (NetWorkUtils.isNetworkAvailable(YsServiceActivity.this)) {
                            if (serviceStatus == Imcore.AppStatusNotify.ServiceStatus.Connecting) {
                                if (!connectingStarted) {
                                    startConnectingAnimation();
                                } else {
                                    setStatusText(sessionTitlePrefix);
                                }
                            } else if (serviceStatus == Imcore.AppStatusNotify.ServiceStatus.Connected) {
                                stopConnectingAnimation();
                                setStatusText(sessionTitlePrefix);
                            } else if (serviceStatus == Imcore.AppStatusNotify.ServiceStatus.Error) {
                                stopConnectingAnimation();
                                setStatusText(sessionTitlePrefix + getString(R.string.net_err));
                            }
                        } else {
                            stopConnectingAnimation();
                            setStatusText(sessionTitlePrefix + getString(R.string.net_err));
                        }

                    }
                });
    }

    /**
     * 设置聊天标题
     * @param statusText 文字
     */
    public void setStatusText(String statusText) {
        // Posts to the UI thread, so both the Timer thread and LiveData callbacks can call it.
        // While SessionManager reports a server error, the given text is ignored and the network
        // error title is shown instead.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SessionManager.getInstance().serverError) {
                    titleView.setText(sessionTitlePrefix + getString(R.string.net_err));
                } else {
                    titleView.setText(statusText);
                }

            }
        });
    }

    /**
     * 开启连接中动画
     */
    public void startConnectingAnimation() {
        // Starts a Timer that fires at once and then every 500 ms, plus the frame animation of
        // loadingView. Each part is created only when absent, so repeated calls do not stack
        // timers. Once the status is Connected or Error, each tick shows the final title instead
        // of cycling, until stopConnectingAnimation cancels the timer.
        if (loadingTimer == null) {
            loadingTimer = new Timer();
            loadingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (serviceStatus == Imcore.AppStatusNotify.ServiceStatus.Connected) {
                                setStatusText(sessionTitlePrefix);
                                return;
                            }
                            if (serviceStatus == Imcore.AppStatusNotify.ServiceStatus.Error) {
                                setStatusText(sessionTitlePrefix + getString(R.string.net_err));
                                return;
                            }

                            // With three entries, the index runs 0, 1, 2, then 3 wraps to 0, so
                            // the title cycles through the three connecting texts.
                            if (connectingTextIndex >= 3) {
                                connectingTextIndex = 0;
                            }
                            String connectingText = getString(connectingTextIds[connectingTextIndex]);
                            connectingTextIndex++;
                            setStatusText(sessionTitlePrefix + connectingText);
                        }
                    });
                }
            }, 0, 500);
        }
        if (loadingAnimation == null) {
            loadingView.setVisibility(View.VISIBLE);
            // Relies on loadingView's drawable in the layout being an AnimationDrawable; another
            // drawable type would make this cast throw.
            loadingAnimation = (AnimationDrawable) loadingView.getDrawable();
            loadingAnimation.start();
        }
    }

    /**
     * 停止连接中动画
     */
    public void stopConnectingAnimation() {
        // Tears down each part only if present and nulls it, so calling it repeatedly does nothing
        // extra and the next start builds fresh ones.
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
        if (loadingAnimation != null) {
            if (loadingAnimation.isRunning()) {
                loadingAnimation.stop();
            }
            loadingView.setVisibility(View.GONE);
            loadingAnimation = null;
        }
    }

    /**
     * 获取session列表，没有匹配的session时新建
     */
    private void fetchSessionList() {
        // Only an Ok response continues startup. The status observer is attached after the
        // existing session has been opened or its creation requested.
        SessionManager.fetchSessionList(new SessionManager.SessionListCallback() {
            @Override
            public void onSessionListLoaded(Imcore.AppGetSessionListResponse response) {
                if (response.getStatus().getCode() == Imcore.StatusCode.Ok) {
                    if (isNewSession(response)) {
                        createNewSession();
                    }
                    observeAppStatus();
                }
            }
        }, this);
    }

    /**
     * 列表中找到当前会话时打开它并返回false，否则返回true
     */
    public boolean isNewSession(Imcore.AppGetSessionListResponse response) {
        // Uses only the first entry that isTargetSession accepts. It adopts that entry's server
        // session id into sessionId, which the message receiver and update listener later compare
        // against, then builds the title and starts loading history.
        for (int i = 0; i < response.getSessionListList().size(); i++) {
            if (isTargetSession(response.getSessionList(i).getServerSession())) {
                Logger.info("cc-chat", "isNewSession -   \n teamId = " + teamId);
                viewModel.session = response.getSessionList(i);
                sessionId = response.getSessionList(i).getServerSession().getSessionId();
                updateSessionTitle(response.getSessionList(i).getServerSession());
                setStatusText(sessionTitlePrefix);
                openSession();
                return false;
            }
        }
        return true;
    }

    /**
     * Matching rules in order: the same non-empty session id; the same non-empty team id; or, only
     * when there is no team id but a target user, a one-to-one session whose two members are both
     * USER identities and are the current user and toUserId. Example: userA = current user and
     * userB = toUserId passes the first pair test; the swapped order passes the second.
     */
    public boolean isTargetSession(Imcore.Session session) {
        if (!TextUtils.isEmpty(sessionId) && sessionId.equals(session.getSessionId())) {
            return true;
        }
        if (!TextUtils.isEmpty(teamId) && teamId.equals(session.getTeam().getTeamId())) {
            return true;
        }
        if (TextUtils.isEmpty(teamId) && !TextUtils.isEmpty(toUserId)) {
            if (isUserIdentity(session.getUserA()) && isUserIdMatch(SessionManager.currentUserId, session.getUserA())
                    && isUserIdentity(session.getUserB()) && isUserIdMatch(toUserId, session.getUserB())) {
                return true;
            }
            if (isUserIdentity(session.getUserB()) && isUserIdMatch(SessionManager.currentUserId, session.getUserB())
                    && isUserIdentity(session.getUserA()) && isUserIdMatch(toUserId, session.getUserA())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts history loading from the session's last message. It asks for max(unread, 12) + 1
     * items so that the extra one can be trimmed after loading. Example: last id 500 with 3 unread
     * gives loadMessages(510, 13); with 20 unread, loadMessages(510, 21).
     */
    private void openSession() {
        if (viewModel.session == null) {
            return;
        }
        startMessageId = viewModel.session.getLastMessage().getId();
        Logger.info("cc-chat", "openSession - mStartMessageId =" + startMessageId);
        loadMessages(startMessageId + 10, Math.max(viewModel.session.getUnreadCount(), 12) + 1);
    }

    /**
     * Shows this team's cached outgoing messages first, even when offline, and then opens the
     * session on the server. Only an Ok reply registers the message, session-update, typing and
     * time listeners, notifies the opened-session listener and the onSessionChanged hook, and
     * refreshes the unread totals. Forbidden reports a failure that closes the screen; any other
     * code shows the closing timeout dialog.
     */
    public void openServerSession() {
        loadPendingMessages();

        if (!NetWorkUtils.isNetworkAvailable(this)) {
            return;
        }
        new SingleShotObserver<Imcore.OpenSessionResponse>
                (ChatkitCore.getInstance().openSession(viewModel.session.getServerSession()), null) {
            @Override
            public void onChanged(@Nullable Imcore.OpenSessionResponse openSessionResponse) {
                super.onChanged(openSessionResponse);
                if (openSessionResponse == null) {
                    return;
                }
                switch (openSessionResponse.getStatus().getCode().getNumber()) {
                    case Imcore.StatusCode.Ok_VALUE:
                        Logger.info("cc-chat", "openSession - response  ok");
                        registerMessageReceiver();

                        registerSessionUpdateListener();

                        observeTypingState();
                        observeSyncTime();
                        if (SessionManager.getInstance().sessionOpenedListener != null) {
                            SessionManager.getInstance().sessionOpenedListener.
                                    onSessionOpened(teamId, viewModel.session.getServerSession());
                        }
                        onSessionChanged(teamId,viewModel.session.getServerSession());
                        refreshUnreadCount();
                        onOpenSessionResult(true, "create session success!");
                        break;
                    case Imcore.StatusCode.Forbidden_VALUE:
                        onOpenSessionResult(false, openSessionResponse.getStatus().getMsg());
                        break;
                    default:
                        showWarningDialog(getString(R.string.alert_time_out), true);
                        break;
                }
            }
        };
    }

    /**
     * Fetches one page of history from startMessageId and merges it into messages. It calls itself
     * again until needCount kept items are gathered or a short page ends the history. The final
     * call trims the extra item, builds unread flags, hands the list to the adapter, scrolls, and
     * opens the server session. loadingHistory is cleared after every response, successful or not.
     */
    public void loadMessages(long startMessageId, int needCount) {

        loadingHistory = true;
        boolean didSessionSync = SessionManager.getInstance().tryMarkProcessed(viewModel.session.getServerSession().getSessionId());
        new SingleShotObserver<Imcore.AppGetMessageListResponse>
                (ChatkitCore.getInstance().appGetMessageList(viewModel.session, startMessageId, needCount, false, didSessionSync), this) {
            @Override
            public void onChanged(@Nullable Imcore.AppGetMessageListResponse appGetMessageListResponse) {
                if (appGetMessageListResponse != null && appGetMessageListResponse.getStatus().getCode() == Imcore.StatusCode.Ok) {
                    Logger.info("cc-chat", "initHistoryData - response - startMessageId="
                            + startMessageId + "\n needCount =" + needCount + "\n MessageListList.size = "
                            + appGetMessageListResponse.getMessageListList().size());
                    List<LocalAppMessageBean> localList = new ArrayList<>();
                    if (appGetMessageListResponse.getMessageListList().size() > 0) {
                        // The first item of the page becomes the anchor for any following request.
                        YsServiceActivity.this.startMessageId = appGetMessageListResponse.getMessageList(0).getId();
                        // A page shorter than requested means no older history remains. firstLoad
                        // is then cleared, which stops both this recursion and the
                        // scroll-triggered paging. Example: asking for 13 and receiving 9 ends
                        // paging.
                        if (appGetMessageListResponse.getMessageListList().size() < needCount) {
                            viewModel.firstLoad = false;
                        }
                        for (int i = 0; i < appGetMessageListResponse.getMessageListList().size(); i++) {
                            addMessageIfNew(localList, new LocalAppMessageBean(appGetMessageListResponse.getMessageList(i)));
                        }
                        // With refreshPending the page goes after the items already held;
                        // otherwise it goes in front of them.
                        if (refreshPending) {
                            messages.addAll(localList);
                        } else {
                            messages.addAll(0, localList);
                        }

                        // Keeps fetching from the new anchor until needCount is filled or a short
                        // page ends the history. localList can be smaller than the page because
                        // duplicates and hidden messages are dropped. For example, needing 13 and
                        // keeping 8 asks for 5 more. openServerSession runs only on the terminal call,
                        // not on each recursion.
                        if (viewModel.firstLoad && localList.size() < needCount) {
                            loadMessages(YsServiceActivity.this.startMessageId, needCount - localList.size());
                        } else {
                            // firstLoad still set means more history exists. The extra item
                            // requested by openSession's +1 is removed and becomes the view
                            // model's selected message, and the anchor moves to its neighbour.
                            // Example without refreshPending: items 101..113 lose 101, which is
                            // selected, and startMessageId becomes 102. At least two items must be
                            // present here.
                            if (viewModel.firstLoad) {
                                if (refreshPending) {
                                    viewModel.setSelectedMessage(messages.get(messages.size()-1));
                                    YsServiceActivity.this.startMessageId = messages.get(messages.size() - 2).appMessage.getId();
                                    messages.remove(messages.size()-1);
                                } else {
                                    viewModel.setSelectedMessage(messages.get(0));
                                    YsServiceActivity.this.startMessageId = messages.get(1).appMessage.getId();
                                    messages.remove(0);
                                }
                            }
                            List<LocalAppMessageBean> messageShowList = new ArrayList<>();
                            // Only when the session has unread messages is a flagged copy built.
                            // The adapter then receives messageShowList, not messages itself.
                            if (viewModel.session.getUnreadCount() > 0) {
                                fillUnreadFlags(viewModel.session.getUnreadCount(), appGetMessageListResponse.getMessageListList().size(),
                                        messages, messageShowList);
                            }

                            messageAdapter.setMessages(viewModel.session.getUnreadCount() <= 0 ? messages : messageShowList);

                            scrollToTargetPosition();
                            openServerSession();
                        }
                    } else {
                        // An empty page shows whatever earlier calls gathered, or the empty-view
                        // hook when nothing was gathered. Either way the server session is opened
                        // and paging stops.
                        if (messages.size() > 0) {
                            messageAdapter.setMessages(messages);
                            scrollToTargetPosition();
                            openServerSession();
                        } else {
                            showEmptyView();
                            openServerSession();
                        }

                        viewModel.firstLoad = false;
                    }
                }
                super.onChanged(appGetMessageListResponse);

                loadingHistory = false;
            }
        };
    }

    /**
     * Empty here. loadMessages calls it when the session has no history, and subclasses can
     * override it to show emptyMessageView.
     */
    protected void showEmptyView(){

    }

    /**
     * Requests the next history page for scroll or pull paging and passes an Ok reply to
     * showHistoryMessages. includeStart decides whether the request starts at the anchor itself or
     * one id later; every caller here passes true. loadingHistory is cleared after each reply,
     * successful or not.
     */
    private void loadMoreMessages(long startMessageId, int needCount, boolean includeStart) {

        loadingHistory = true;
        boolean didSessionSync = SessionManager.getInstance().tryMarkProcessed(viewModel.session.getServerSession().getSessionId());
        new SingleShotObserver<Imcore.AppGetMessageListResponse>
                (ChatkitCore.getInstance().appGetMessageList(viewModel.session,
                        includeStart ? startMessageId : startMessageId + 1,
                        needCount, false, didSessionSync), this) {
            @Override
            public void onChanged(@Nullable Imcore.AppGetMessageListResponse appGetMessageListResponse) {
                if (appGetMessageListResponse != null
                        && appGetMessageListResponse.getStatus().getCode() == Imcore.StatusCode.Ok) {

                    showHistoryMessages(appGetMessageListResponse, includeStart, needCount);
                }
                Logger.info("MESSAGE", " total msg =" + messages.size()
                        + ", loadCount=" + (appGetMessageListResponse == null ? 0 : appGetMessageListResponse.getMessageListCount()));
                super.onChanged(appGetMessageListResponse);
                loadingHistory = false;
            }
        };
    }

    /**
     * Merges one further page into messages. While firstLoad is set and at least two items were
     * kept, it trims the extra item as loadMessages does. It then rebuilds unread flags and
     * notifies the inserted range. Example without refreshPending: 11 items kept after trimming
     * are inserted at positions 0..10, and position 11, the former first row, is redrawn. An empty
     * page ends paging.
     */
    private void showHistoryMessages(Imcore.AppGetMessageListResponse response, boolean includeStart, int needCount) {
        emptyMessageView.setVisibility(View.GONE);
        Logger.info("cc-chat", "showHistoryMessage");

        List<LocalAppMessageBean> localList = new ArrayList<>();
        if (response.getMessageListList().size() > 0) {
            startMessageId = response.getMessageList(0).getId();
            if (response.getMessageListList().size() < needCount) {
                viewModel.firstLoad = false;
            }

            for (int i = 0; i < response.getMessageListList().size(); i++) {
                addMessageIfNew(localList, new LocalAppMessageBean(response.getMessageList(i)));
            }

            if (viewModel.firstLoad && localList.size() >= 2) {
                if (refreshPending) {
                    viewModel.setSelectedMessage(localList.get(localList.size()-1));
                    startMessageId = localList.get(localList.size() - 2).appMessage.getId();
                    localList.remove(localList.size()-1);
                } else {
                    viewModel.setSelectedMessage(localList.get(0));
                    startMessageId = localList.get(1).appMessage.getId();
                    localList.remove(0);
                }
            }
            if (refreshPending) {
                messages.addAll(localList);
            } else {
                messages.addAll(0, localList);
            }

            List<LocalAppMessageBean> messageShowList = new ArrayList<>();
            if (viewModel.session.getUnreadCount() > 0) {
                fillUnreadFlags(viewModel.session.getUnreadCount(),
                        response.getMessageListList().size(), messages, messageShowList);
            }
            messageAdapter.setMessages(viewModel.session.getUnreadCount() <= 0 ? messages : messageShowList);
            if (refreshPending) {
                messageAdapter.notifyItemRangeInserted(messages.size()-1-localList.size(),localList.size());
                messageAdapter.notifyItemChanged(messages.size()-1);
            } else {
                messageAdapter.notifyItemRangeInserted(0,localList.size());
                messageAdapter.notifyItemChanged(localList.size());
            }
        } else {
            viewModel.firstLoad = false;
        }
    }

    /**
     * 滑动到指定条数
     */
    public void scrollToTargetPosition() {
        // Redraws everything, then places the list. Without unread messages it shows the last
        // item, or position 0 with refreshPending. With unread messages, the first unread index is
        // size − unread: 13 items with 3 unread give 10. A team chat scrolls to that row and other
        // chats to the row before it (9). If unread exceeds the list size, the last item is used
        // instead.
        messageAdapter.notifyDataSetChanged();
        if (hasUnreadMessages()) {
            if (refreshPending) {
                layoutManager.scrollToPositionWithOffset(0,0);
            } else {
                int unreadMessagePosition = messages.size() - viewModel.session.getUnreadCount();
                if (unreadMessagePosition < 0) {
                    unreadMessagePosition = messages.size() - 1;
                }
                if (unreadMessagePosition < 0 || unreadMessagePosition > messages.size() - 1) {
                    return;
                }
                lastMessageId = messages.get(unreadMessagePosition).appMessage.getServerMessage().getMessageId();
                int lastPosition = -1;
                if (messageAdapter.avatarHelper.isTeamChat(teamId)) {
                    lastPosition = findMessageIndex(lastMessageId);
                } else {
                    lastPosition = findMessageIndex(lastMessageId) - 1;
                }
                layoutManager.scrollToPositionWithOffset(lastPosition, 0);
            }
        } else {
            if (refreshPending) {
                layoutManager.scrollToPositionWithOffset(0,0);
            } else {
                layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
            }
        }
    }

    /**
     * Linear search by server message id. Returns the first match, or -1 when there is none.
     */
    public int findMessageIndex(String messageId) {
        if (messages == null) {
            return -1;
        }

        for (int index = 0; index < messages.size(); index++) {
            if (messages.get(index).appMessage.getServerMessage().getMessageId().equals(messageId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * False until a session is known; after that it reflects the session's unread count at the
     * time it was loaded.
     */
    public boolean hasUnreadMessages() {
        if (viewModel.session == null) {
            return false;
        }
        Logger.info("cc-chat", "getUnreadCount = " + viewModel.session.getUnreadCount());

        if (viewModel.session.getUnreadCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds message to the given list unless a message with the same local id is already in the
     * messages field, or shouldShowMessage hides it. Duplicates are looked up in this.messages,
     * not in the list passed in. updateAtBottom runs before the add, so atBottom describes the
     * list without this message. With refreshPending the message is put at index 0.
     */
    public void addMessageIfNew(List<LocalAppMessageBean> messages, LocalAppMessageBean message) {
        if (message == null) {
            return;
        }
        for (LocalAppMessageBean local : this.messages) {
            if (message.appMessage.getId() == local.appMessage.getId()) {
                return;
            }
        }

        if (!ChatUtils.shouldShowMessage(teamId, message, quickWords)) {
            return;
        }
        updateAtBottom();

        if (refreshPending) {
            messages.add(0, message);
        } else {
            messages.add(message);
        }
    }

    /**
     * Creates a server session for this team or user when none matched; offline, nothing is
     * requested. On Ok it reports success, adopts the new session and its id, builds the title,
     * stores it as sessionKey, and registers the same listeners as openServerSession; no history
     * request is made. Forbidden or any other code hides the soft keyboard and shows a dialog that
     * closes the screen.
     */
    private void createNewSession() {
        if (!NetWorkUtils.isNetworkAvailable(this)) {
            return;
        }

        ChatkitCore.getInstance()
                .appCreateSession(null,
                        SessionManager.getInstance().buildTeam(toUserId, teamId, viewModel.sessionKey),
                        "", SessionManager.getInstance().buildUser(toUserId),
                        true, true)
                .observe(this, new Observer<Imcore.AppCreateSessionResponse>() {
            @Override
            public void onChanged(@Nullable Imcore.AppCreateSessionResponse appCreateSessionResponse) {
                if (appCreateSessionResponse == null) {
                    return;
                }
                switch (appCreateSessionResponse.getStatus().getCode().getNumber()) {
                    case Imcore.StatusCode.Ok_VALUE:


                        onOpenSessionResult(true, "create session success!");
                        sessionId = appCreateSessionResponse.getSession().getServerSession().getSessionId();
                        viewModel.session = appCreateSessionResponse.getSession();
                        updateSessionTitle(viewModel.session.getServerSession());
                        viewModel.sessionKey = sessionTitlePrefix;
                        setStatusText(sessionTitlePrefix);
                        registerSessionUpdateListener();
                        registerMessageReceiver();
                        observeTypingState();
                        observeSyncTime();
                        if (SessionManager.getInstance().sessionOpenedListener != null) {
                            SessionManager.getInstance().sessionOpenedListener.
                                    onSessionOpened(teamId, viewModel.session.getServerSession());
                        }
                        onSessionChanged(teamId,viewModel.session.getServerSession());
                        break;
                    case Imcore.StatusCode.Forbidden_VALUE:
                        onOpenSessionResult(false, appCreateSessionResponse.getStatus().getMsg());
                        ChatUtils.hideKeyboard(emoticonKeyboard.getEtChat(), YsServiceActivity.this);
                        break;
                    default:
                        showWarningDialog(getString(R.string.alert_time_out), true);
                        ChatUtils.hideKeyboard(emoticonKeyboard.getEtChat(), YsServiceActivity.this);
                        break;
                }
            }
        });
    }

    /**
     * This team's cached outgoing messages, collected by loadPendingMessages. sendResponseObserver
     * searches it to match a video reply by its cover path.
     */
    List<LocalAppMessageBean> pendingLocalMessages = new ArrayList<>();
    /**
     * Messages received while the app was in the background. onMoveToForeground marks them read,
     * and markMessagesRead clears the list after an Ok reply.
     */
    public  List<Imcore.AppMessage> pendingRemoteMessages = new ArrayList<>();
    /**
     * Runs on every openServerSession call and appends cached messages whose team id matches teamId.
     * With no team id nothing matches.
     */
    public void loadPendingMessages() {
        // Scans MessageCache, which compressVideo fills while a video is transcoding. Matches are
        // appended to the end of messages, the inserted range is notified, and the list follows
        // them only when there are no unread messages to show first.
        for (LocalAppMessageBean message : MessageCache.getInstance().messages) {
            if (message.appMessage.getServerMessage().getSession().getTeam().getTeamId().equals(teamId)) {
                pendingLocalMessages.add(message);
            }
        }
        if (pendingLocalMessages.size() > 0) {
            messages.addAll(pendingLocalMessages);
            messageAdapter.notifyItemRangeInserted(messages.size() - pendingLocalMessages.size(),pendingLocalMessages.size());
            if (!hasUnreadMessages()) {
                scrollToBottom();
            }
        }
    }

    /**
     * True only for USER identities, so isTargetSession ignores sessions where either member has
     * another identity.
     */
    public boolean isUserIdentity(Imcore.User user) {
        return user.getIdentity() == Imcore.User.identityType.USER;
    }

    /**
     * userId must not be null. isTargetSession checks toUserId for emptiness before calling.
     */
    public boolean isUserIdMatch(String userId, Imcore.User user) {
        return userId.equals(user.getUserId());
    }

    /**
     * @param result 创建session结果
     */
    public void onOpenSessionResult(boolean result, String msg) {
        // Reports to SessionManager's openSessionCallback, if one is set, and then clears it, so a
        // later open or create result is not reported a second time. A failure also shows the
        // forbidden dialog, which closes the screen on OK or cancel.
        if (SessionManager.getInstance().openSessionCallback != null) {
            SessionManager.getInstance().openSessionCallback.onResult(result, msg);
            SessionManager.getInstance().clearOpenSessionCallback();
        }

        if (!result) {
            showWarningDialog(getString(R.string.open_session_failed_forbidden), true);
        }
    }

    /**
     * 监听当前session收到的消息并刷新本地UI
     */
    private void registerMessageReceiver() {
        // Accepts only messages whose session id equals sessionId, ignoring case. Each one goes to
        // the onMessageAdded hook and then to onMessageReceived. It is marked read at once while
        // in the foreground, or queued in pendingRemoteMessages while in the background.
        // onBeforeFinish clears the listener.
        messageReceiveListener = new SessionManager.MessageListener() {
            @Override
            public void onMessageReceived(Imcore.AppMessage message) {
                if (message == null || message.getStatus() == null) {
                    return;
                }
                Logger.info("cc-chat", "addMessageReceiveListener - response " +
                        " messageId =" + message.getServerMessage().getMessageId()
                        + "\n content = " + message.getServerMessage().getContent());
                if (message
                        .getServerMessage()
                        .getSession()
                        .getSessionId().equalsIgnoreCase(sessionId)) {
                    onMessageAdded(message);
                    YsServiceActivity.this.onMessageReceived(message);
                    if (!isForeground){
                        pendingRemoteMessages.add(message);
                    } else {
                        List<Imcore.AppMessage> messageList = new ArrayList<>();
                        messageList.add(message);
                        markMessagesRead(messageList);
                    }
                }
            }
        };

        SessionManager.getInstance().setMessageListener(messageReceiveListener);
    }

    /**
     * Sends a mark-as-read request for the given list and clears that same list on Ok. For
     * pendingRemoteMessages this empties the queue; a failed request leaves the entries for the
     * next return to the foreground.
     */
    public void markMessagesRead(final List<Imcore.AppMessage> messages) {
        new SingleShotObserver<Imcore.AppMarkMessageAsReadResponse>
                (ChatkitCore.getInstance().appMarkMessageAsRead(viewModel.session, messages), this) {
            @Override
            public void onChanged(@Nullable Imcore.AppMarkMessageAsReadResponse appMarkMessageAsReadResponse) {

                super.onChanged(appMarkMessageAsReadResponse);
                if (appMarkMessageAsReadResponse == null) {
                    return;
                }
                if (appMarkMessageAsReadResponse.getStatus().getCode() == Imcore.StatusCode.Ok) {

                    messages.clear();

                }
            }
        };
    }

    /**
     * 设置页面颜色主题
     */
    public void setThemeColor(int color) {

        // Applies one colour to the status bar, empty view, root, title bar and list. It needs
        // initViews to have run first, because these views are looked up there.
        ForegroundTracker.setStatusBarColor(this, color);
        emptyMessageView.setBackgroundColor(color);
        rootLayout.setBackgroundColor(color);
        titleBar.setBackgroundColor(color);
        messageList.setBackgroundColor(color);
    }

    /***
     * 监听session更新，标题或头像变化时刷新
     * 商家名称从session来
     */
    private void registerSessionUpdateListener() {
        // For updates to this session it always rebuilds the title. viewModel.session is replaced,
        // and the whole list redrawn, only when the title or the team avatar url or index differs
        // from what is held, so other updates do not rebind every row.
        sessionUpdateListener = new SessionManager.SessionUpdateListener() {
            @Override
            public void onSessionUpdated(Imcore.AppSession session) {
                if (session != null && sessionId.equals(session.getServerSession().getSessionId())) {
                    updateSessionTitle(session.getServerSession());

                    if (!TextUtils.equals(viewModel.sessionKey, sessionTitlePrefix)
                            || !TextUtils.equals(viewModel.session.getServerSession().getTeam().getAvatarUrl(), session.getServerSession().getTeam().getAvatarUrl())
                            || viewModel.session.getServerSession().getTeam().getAvatarIndex() != session.getServerSession().getTeam().getAvatarIndex()) {
                        viewModel.session = session;
                        viewModel.sessionKey = sessionTitlePrefix;
                        messageAdapter.notifyDataSetChanged();
                        setStatusText(sessionTitlePrefix);
                    }
                }
            }
        };

        SessionManager.getInstance().addSessionUpdateListener(sessionUpdateListener);
    }

    /**
     * 构建标题
     */
    public void updateSessionTitle(Imcore.Session session) {
        // Uses the team name when no target user was given and the team has a name. Otherwise it
        // uses the name of whichever member is not the current user; for example, if the current
        // user is userA, userB's name is used.
        if (TextUtils.isEmpty(toUserId) && !TextUtils.isEmpty(session.getTeam().getName())) {
            sessionTitlePrefix = session.getTeam().getName();

        } else {
            if (SessionManager.currentUserId.equals(session.getUserA().getUserId())) {

                sessionTitlePrefix = session.getUserB().getUserName();

            } else {

                sessionTitlePrefix = session.getUserA().getUserName();

            }
        }
    }

    /**
     * Reloads the session list after the session opens. It stores each session's unread count in
     * unreadCountsBySession, sends the total to every unread observer, and passes the whole list
     * to the session count observer. Example: sessions with 2, 0 and 5 unread report 7.
     */
    private void refreshUnreadCount() {
        SessionManager.getInstance().fetchSessionList(new SessionManager.SessionListCallback() {
            @Override
            public void onSessionListLoaded(Imcore.AppGetSessionListResponse response) {
                int count = 0;
                for (Imcore.AppSession item : response.getSessionListList()) {
                    count += item.getUnreadCount();
                    SessionManager.getInstance().unreadCountsBySession.put(item.getServerSession().getSessionId(),item.getUnreadCount());
                }

                if (SessionManager.getInstance().getUnreadObservers() != null) {
                    for (CCSdkApi.UnreadMessageCountObserver observer : SessionManager.getInstance().getUnreadObservers()) {
                        observer.onCountChanged(count);
                    }
                }
                if (SessionManager.getInstance().sessionCountObserver != null) {
                    SessionManager.getInstance().sessionCountObserver.onCountChanged(response.getSessionListList());
                }
            }
        }, this);
    }

    /**
     * Keeps the latest server time delta in serverTimeDelta; null notifications are skipped.
     */
    public void observeSyncTime() {
        ChatkitCore.getInstance().appSyncTimeNotification().observe(this, new Observer<Imcore.AppSyncTimeNotify>() {
            @Override
            public void onChanged(@Nullable Imcore.AppSyncTimeNotify appSyncTimeNotify) {
                if (appSyncTimeNotify == null) {
                    return;
                }
                serverTimeDelta = appSyncTimeNotify.getTimeDelta();
            }
        });
    }

    /**
     * Does nothing unless notifyEnabled is set. While the other side types, the title shows the
     * typing text. Each typing notice restarts a 15-second timer that restores the plain title,
     * and any other state restores it at once and cancels the timer.
     */
    public void observeTypingState() {
        if (!SessionManager.getInstance().notifyEnabled) {
            return;
        }
        ChatkitCore.getInstance().appTypingStateNotification().observe(this, new Observer<Imcore.AppTypingStateNotify>() {
            @Override
            public void onChanged(@Nullable Imcore.AppTypingStateNotify appTypingStateNotify) {

                if (appTypingStateNotify == null) {
                    return;
                }
                if (appTypingStateNotify.getTypingState() == Imcore.TypingState.typing) {
                    Logger.info("TTyping", " typing ");

                    setStatusText(getString(R.string.typing));
                    handler.removeCallbacks(typingTimeoutRunnable);
                    handler.postDelayed(typingTimeoutRunnable,15*1000);
                } else {
                    Logger.info("TTyping", " Stop");
                    handler.removeCallbacks(typingTimeoutRunnable);
                    setStatusText(sessionTitlePrefix);
                }
            }
        });
    }

    /**
     * 15s内未再收到输入状态，则恢复标题
     */
    private Runnable typingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            setStatusText(sessionTitlePrefix);
        }
    };

    /**
     * 将收到的消息加入列表并刷新
     */
    public void onMessageReceived(Imcore.AppMessage message) {
        // Adds a visible incoming message and decides how to show it. It also stamps
        // lastTypingTime, which lets this user's typing be reported if they start typing within 10
        // seconds.
        if (!ChatUtils.shouldShowMessage(teamId, new LocalAppMessageBean(message), quickWords)) {
            return;
        }
        long curTime = System.currentTimeMillis() / 1000;
        lastTypingTime = curTime;
        addMessageIfNew(messages, new LocalAppMessageBean(message));
        messageAdapter.setMessages(messages);
        // Not at the bottom and no new-message scroll pending: only redraw, so the reading
        // position stays where the user left it.
        if (!atBottom && !needScrollToNew) {
            messageAdapter.notifyDataSetChanged();
        } else {//滚动到底部

            // Otherwise the row is inserted and smooth-scrolled to. needScrollToNew stays set
            // until scrolling settles on newMessagePosition, and until then later arrivals also
            // scroll. With refreshPending the new row is at index 0.
            if (refreshPending) {
                messageAdapter.notifyItemInserted(0);
                messageList.smoothScrollToPosition(0);
                newMessagePosition = 0;
                needScrollToNew = true;
            } else {
                messageAdapter.notifyItemInserted(messages.size() - 1);
                messageList.smoothScrollToPosition(messages.size() - 1);
                visiblePosition = messages.size() - 1;
                newMessagePosition = messages.size() - 1;
                needScrollToNew = true;
            }
        }
    }

    public void scrollToBottom() {
        layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
    }

    public void scrollToTop() {
        layoutManager.scrollToPositionWithOffset(0, 0);
    }

    /**
     * Lets the user type and send, or not.
     */
    public void setInputEnabled(boolean enabled) {
        emoticonKeyboard.getEtChat().setEnabled(enabled);
        emoticonKeyboard.getBtnSend().setEnabled(enabled);
    }

    /**
     * An adapter set before initViews runs is used instead of the default ChatMessageAdapter. One
     * set later is stored but not attached to the list.
     */
    public void setMessageAdapter(ChatMessageAdapter messageAdapter) {
        this.messageAdapter = messageAdapter;
    }

    /**
     * Looks up the views and attaches the adapter, with stable ids when the default adapter is
     * created, to a vertical SmoothScrollLayoutManager. It then wires the back buttons, scroll
     * paging, touch handling and the quick-word labels.
     */
    public void initViews() {

        permissionHelper = new PermissionHelper(this);
        titleView = findViewById(R.id.custom_service_title);

        emptyMessageView = findViewById(R.id.ll_empty_message);
        emptyMessageText = findViewById(R.id.tv_emptyMsg);
        loadingView = findViewById(R.id.iv_loading);
        titleBar = findViewById(R.id.title_bar);
        rootLayout = findViewById(R.id.root_layout);
        messageList = findViewById(R.id.rv_msg);

        quickWordsScroll = findViewById(R.id.hsv_container);
        quickWordsContainer = findViewById(R.id.ll_container);
        if (messageAdapter == null) {
            messageAdapter = new ChatMessageAdapter(this);
            messageAdapter.setHasStableIds(true);
        }
        layoutManager = new SmoothScrollLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messageList.setLayoutManager(layoutManager);
        messageList.setAdapter(messageAdapter);
        // Starts with no messages; loadMessages and loadPendingMessages fill the list later.
        messageAdapter.setMessages(null);

        TextView businessHallText = findViewById(R.id.tv_im_back);
        ImageView businessHallImage = findViewById(R.id.iv_im_back);
        businessHallText.setOnClickListener(this);
        businessHallImage.setOnClickListener(this);
        observeScrollTrigger();
        messageList.addOnScrollListener(new ScrollListener(layoutManager));

        messageList.setOnTouchListener(new TouchListener());

        // Removes earlier observers for this owner before adding one, so calling initViews again
        // does not register a second labels observer.
        SessionManager.getInstance().chatLabels.removeObservers(this);
        SessionManager.getInstance().chatLabels.observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(@Nullable List<String> quickWords) {
                updateQuickWords(quickWords);
            }
        });
    }

    /**
     * Loaded once and reused for every quick-word refresh.
     */
    private Animation getQuickWordsAnimation() {
        if (quickWordsAnimation == null) {
            quickWordsAnimation = AnimationUtils.loadAnimation(this, R.anim.slideshake);
        }
        return quickWordsAnimation;
    }

    /**
     * Posted 10 seconds after the last edit by afterTextChanged. It sends the stopped state and
     * clears typingSent.
     */
    private Runnable typingStopRunnable = new Runnable() {
        @Override
        public void run() {
            sendTypingState(Imcore.TypingState.stopped);
            typingSent = false;
        }
    };

    /**
     * Rebuilds the quick-word chips, hidden when there are none, with a shake animation. It then
     * repositions the list: the first time there are unread messages it scrolls to just before the
     * first unread row, and later it scrolls to the end. labels must not be null. The
     * onQuickWordsUpdated hook runs last.
     */
    public void updateQuickWords(List<String> labels) {

        quickWordsScroll.setVisibility(labels.size() == 0 ? View.GONE : View.VISIBLE);
        quickWordsContainer.startAnimation(getQuickWordsAnimation());
        quickWordsContainer.removeAllViews();
        for (String item : labels) {
            quickWordsContainer.addView(createQuickWordView(item));
        }

        updateAtBottom();

        if (messages != null && messages.size() > 0) {
            if (layoutManager != null) {
                if (hasUnreadMessages() && firstScrollPending) {
                    firstScrollPending = false;
                    messageAdapter.avatarHelper.isTeamChat(teamId);
                    int lastPosition = findMessageIndex(lastMessageId) - 1;
                    layoutManager.scrollToPositionWithOffset(lastPosition, 0);
                } else {
                    layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
                }
            }
        }
        onQuickWordsUpdated();
    }

    /**
     * Empty here; subclasses can override it to react after the quick words and scroll position
     * have been updated.
     */
    protected void onQuickWordsUpdated(){

    }

    /**
     * Inflates one chip without attaching it; updateQuickWords adds it. A tap sets quickWordSent
     * before sending the chip's text, so the text the user typed is kept.
     */
    private View createQuickWordView(String item) {
        View view = getLayoutInflater().inflate(R.layout.item_quick_words, quickWordsContainer, false);
        QuickWordTextView textView = view.findViewById(R.id.tv_bottom_message);
        textView.setText(item);
        textView.setClickable(true);
        textView.setOnClickFastListener(new ClickFastListener(0) {
            @Override
            public void onFastClick(View clickedView) {
                quickWordSent = true;
                sendTextMessage(item);
            }
        });
        return view;
    }

    /**
     * Loads history as the user nears the older end of the list. Without refreshPending, scrolling
     * up with the first visible item among the top three requests 12 more. With refreshPending,
     * scrolling down with the last visible item within three of the end does; for example, with 40
     * items, last visible 37 triggers. Paging stops once firstLoad is cleared.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        private LinearLayoutManager layoutManager;

        ScrollListener(LinearLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (refreshPending) {
                if (!loadingHistory && viewModel.firstLoad && dy > 0 ) {
                    int visibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    if (visibleItemPosition >= messages.size() - 3) {
                        loadMoreMessages(startMessageId, 12, true);
                    }
                }
                visiblePosition = YsServiceActivity.this.layoutManager.findFirstVisibleItemPosition();
            } else {
                if (!loadingHistory && viewModel.firstLoad && dy < 0 ) {
                    int visibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    if (visibleItemPosition < 3) {
                        loadMoreMessages(startMessageId, 12, true);
                    }
                }
                visiblePosition = YsServiceActivity.this.layoutManager.findLastVisibleItemPosition();
            }

        }

        /**
         * When scrolling stops exactly at the new message's position, follow-new-message mode
         * ends, so later arrivals scroll only if the list is at the bottom.
         */
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;
            if (scrollState == 0) {
                if (visiblePosition == newMessagePosition && needScrollToNew) {
                    needScrollToNew = false;
                }
            }
        }

    }

    /**
     * Any touch on the list collapses the input panels. A downward move while dragging with
     * position 0 visible also requests a history page, which still fires when the list cannot
     * scroll further up. Returning false lets the list handle the touch as usual.
     */
    private class TouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownY = event.getY();
                    emoticonKeyboard.reset();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getY() - touchDownY > 0 && scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        if (layoutManager.findFirstVisibleItemPosition() == 0
                                && !loadingHistory
                                && viewModel.firstLoad) {

                            loadMoreMessages(startMessageId, 12, true);

                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Observer owned by this activity, so posts to the trigger are delivered only while it is
     * started.
     */
    private void observeScrollTrigger() {
        scrollToBottomTrigger.observe(this, new Observer<Void>() {
            @Override
            public void onChanged(Void value) {
                scrollToBottom();
            }
        });
    }

    /**
     * The back text and back icon both close the screen through finishSafely, like the back key
     * and the closing dialogs.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.iv_im_back || view.getId() == R.id.tv_im_back) {
            finishSafely();
        }
    }

    /**
     * Builds a TEXT message from the current user and does nothing before a session exists. If the
     * session has no server session yet, the message is built without one, and resendMessage adds
     * it later. sendByMe makes sendMessage scroll to the new row even when the user had scrolled
     * up.
     */
    public void sendTextMessage(String content) {
        if (viewModel.session == null) {
            return;
        }

        sendByMe = true;

        Imcore.AppMessage.Builder messageBuilder;

        if (viewModel.session.hasServerSession()) {
            messageBuilder = Imcore.AppMessage
                    .newBuilder()
                    .setServerMessage(Imcore.Message.newBuilder()
                            .setType(Imcore.Message.MessageType.TEXT)
                            .setContent(content)
                            .setSession(viewModel.session.getServerSession())
                            .setSender(Imcore.User.newBuilder()
                                    .setUserId(SessionManager.currentUserId)
                                    .setIdentity(Imcore.User.identityType.USER).build()).build());
        } else {
            messageBuilder = Imcore.AppMessage.newBuilder()
                    .setServerMessage(Imcore.Message.newBuilder()
                            .setType(Imcore.Message.MessageType.TEXT)
                            .setContent(content)
                            .setSender(Imcore.User.newBuilder()
                                    .setUserId(SessionManager.currentUserId)
                                    .setIdentity(Imcore.User.identityType.USER).build()).build());
        }
        final Imcore.AppMessage message = messageBuilder.build();
        sendMessage(message);
    }

    /**
     * Maps function-panel positions. Position 2 calls openFilePicker with no permission check.
     * Position 0 opens the camera path and position 1 the album picker, each after requesting the
     * permissions from requiredPermissions. Denial shows a toast; a rationale shows a dialog whose
     * text depends on the first denied permission. Other positions request no permissions and do
     * nothing when granted.
     */
    public void onAppsItemClick(int position) {
        final int type = position;
        switch (position) {
            case 2:
                openFilePicker();
                break;
            default: {
                permissionHelper
                        .request(requiredPermissions(type),
                                new PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        if (type == 1) {
                                            Set<MimeType> types;
                                            // With refreshEnabled the album offers all media
                                            // types; otherwise only images, with the type filter
                                            // flag on. Up to 9 items can be chosen, and GIFs pass
                                            // through GifSizeFilter(320, 320, 5 × 1024 × 1024).
                                            if (refreshEnabled) {
                                                types = MimeType.ofAll();
                                            } else {
                                                types = MimeType.ofImage();
                                            }
                                            boolean isFilter = !refreshEnabled;
                                            Matisse.from(YsServiceActivity.this)
                                                    .choose(types, isFilter)
                                                    .showSingleMediaType(true)
                                                    .countable(true)
                                                    .addFilter(new com.zhihu.matisse.filter.GifSizeFilter(320, 320, 5 * 1024 * 1024))
                                                    .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                                                    .restrictOrientation(1)
                                                    .maxSelectable(9)
                                                    .originalEnable(true)
                                                    .maxOriginalSize(20)
                                                    .thumbnailScale(0.85f)
                                                    .autoHideToolbarOnSingleTap(true)
                                                    .imageEngine(new GlideImageLoader())
                                                    .forResult(REQUEST_CODE_CHOOSE);
                                        } else if (type == 0) {
                                            openImagePicker();
                                        }
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedPermissions) {
                                        Toast.makeText(YsServiceActivity.this,
                                                R.string.permission_request_denied,
                                                Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onRationale(List<String> deniedPermissions) {
                                        String msg;
                                        if (type == 1) {
                                            msg = getResources()
                                                    .getString(R.string.dialog_permissions_title_album);
                                            showPermissionDialog(msg);
                                        } else if (type == 0) {
                                            // Returns when a confirmation dialog is already
                                            // showing, so repeated rationale callbacks do not
                                            // stack dialogs.
                                            if (confirmDialog != null && confirmDialog.isShowing()) {
                                                return;
                                            }
                                            msg = getResources()
                                                    .getString(R.string.dialog_permissions_content);
                                            if (deniedPermissions.size() > 0) {
                                                String permission = deniedPermissions.get(0);
                                                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                                                        || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                                                    msg = getResources()
                                                            .getString(R.string.dialog_permissions_title_store);
                                                } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                                                    msg = getResources()
                                                            .getString(R.string.dialog_permissions_mic_content);
                                                }
                                            }
                                            showPermissionDialog(msg);
                                        }
                                    }
                                });
            }
            break;
        }

    }

    /**
     * Empty here; subclasses can override it to handle function-panel position 2.
     */
    protected void openFilePicker() {

    }

    /**
     * Without refreshEnabled, Matisse shows images with capture enabled and saves photos through
     * the FileProvider authority built from the package name; the result arrives under
     * REQUEST_CODE_CHOOSE. With refreshEnabled, Camera2Activity is started instead and answers
     * under REQUEST_CODE_CAMERA.
     */
    public void openImagePicker() {
        if (!refreshEnabled) {
            Matisse.from(YsServiceActivity.this)
                    .choose(MimeType.ofImage(), true)
                    .capture(true)
                    .captureStrategy(new com.zhihu.matisse.internal.entity.CaptureStrategy(true, getPackageName() + ".imcore.fileProvider", "test"))
                    .forResult(REQUEST_CODE_CHOOSE);
        } else {
            Intent intent = new Intent();
            intent.setClass(YsServiceActivity.this, Camera2Activity.class);
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        }
    }
    /**
     * Request code of checkCameraPermission, matched in onRequestPermissionsResult.
     */
    private final int     cameraRequestCode    = 103;

    /**
     * Returns true when camera permission is already granted. Otherwise it requests the permission
     * and returns false, and onRequestPermissionsResult opens the picker once the user grants it.
     */
    public boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {//还没有授权，申请授权
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    cameraRequestCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Handles only the camera request code. An interrupted request arrives with an empty result
     * array and is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == cameraRequestCode) {
            // 请求被中断时结果数组为空
            boolean result = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (result) {
                openImagePicker();
            } else {
                ToastUtils.showToast(this, "相机没被授权");
            }
        }
    }

    /**
     * Album (1) needs storage read and write. Camera (0) asks for storage while write access is
     * missing, and asks for camera and microphone only once it has been granted, so two rounds of
     * requests may be needed. Any other type gives an empty array.
     */
    private String[] requiredPermissions(int type) {
        String[] permissions = new String[]{};
        List<String> permissionRequest = new ArrayList<>();

        switch (type) {
            case 1:
                permissionRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            case 0:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissionRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    permissionRequest.add(Manifest.permission.CAMERA);
                    permissionRequest.add(Manifest.permission.RECORD_AUDIO);
                }
                break;
        }
        return permissionRequest.toArray(permissions);
    }

    /**
     * Ignores results that are not RESULT_OK. Picker paths are sent as video or image according to
     * their MIME type, and other types are skipped. Camera results carry either one VideoInfoBean,
     * whose info is cached under its cover url before it is sent, or a list of picture paths, each
     * routed through handleSelectedFile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_CHOOSE) {
            List<String> result = Matisse.obtainPathResult(data);
            // Read at the same index as the path list, so each video path needs a matching
            // duration entry that parses as a long.
            List<String> durations = data.getStringArrayListExtra("extra_result_original_duration");
            for (int i = 0; i < result.size(); i++) {
                String type = FileUtils.getMimeType(result.get(i));
                if (type != null && type.contains("video/")){
                    sendVideoMessage(result.get(i), Long.valueOf(durations.get(i)));
                } else if (type != null && type.contains("image/")) {
                    sendImageMessage(result.get(i));
                }
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            List<String> images = data.getStringArrayListExtra("key_picture");
            VideoInfoBean videoInfo = (VideoInfoBean) data.getSerializableExtra("key_video_info");
            if (videoInfo != null) {
                messageAdapter.videoInfoCache.put(videoInfo.getVideoCoverUrl(), videoInfo);
                sendVideoWithCover(videoInfo.getVideoUrl(), videoInfo.getVideoCoverUrl());
            } else {
                for (String image : images) {
                    handleSelectedFile(image);
                }
            }
        }
    }

    /**
     * Shows the message at once as a local bean (type 0, local time in seconds) and sends it
     * afterwards. The list follows the new row when it was at the bottom or the user sent the
     * message; otherwise it only redraws. sendMessageToServer later swaps this bean for the
     * server's version.
     */
    public void sendMessage(final Imcore.AppMessage message) {
        if (!quickWordSent) {
            emoticonKeyboard.getEtChat().setText("");
        }

        updateAtBottom();
        final LocalAppMessageBean localMessage = new LocalAppMessageBean(0, System.currentTimeMillis() / 1000, message);
        messages.add(localMessage);
        messageAdapter.setMessages(messages);
        if (atBottom || sendByMe) {
            sendByMe = false;
            layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
        } else {
            messageAdapter.notifyDataSetChanged();
        }

        long delayTime = 0;
        if (quickWordSent) {
            quickWordSent = false;
            delayTime = 100;
        }
        // The send is posted rather than run inline, with a 100 ms delay for quick words and none
        // otherwise, so the list update is handled first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMessageToServer(localMessage);
            }
        }, delayTime);

    }

    /**
     * Attached with observeForever only in debug mode and removed in onBeforeFinish. For each send
     * notification of this team that passes shouldShowMessage, it looks up the row by server
     * message id, searching from the end. When cached pending messages exist, a video reply is
     * matched by cover path instead. The row is replaced by the server's message and redrawn with
     * the REFRESH_SEND_STATE payload; video rows also scroll to the end.
     */
    Observer<Imcore.AppSendMessageResponse> sendResponseObserver = new Observer<Imcore.AppSendMessageResponse>() {
        @Override
        public void onChanged(@Nullable Imcore.AppSendMessageResponse appSendMessageResponse) {
            onSendResponse(appSendMessageResponse);
        }

        public void onSendResponse(@Nullable Imcore.AppSendMessageResponse response) {

            Logger.info("addMessageSendNotifyObserver", " start");
            if (response == null) {
                return;
            }
            if (!response.hasMessage()) {
                return;
            }

            // For one-to-one chats teamId is "" from onCreate, so this compares against an empty
            // team id.
            if (!teamId.equals(response
                    .getMessage()
                    .getServerMessage()
                    .getSession()
                    .getTeam()
                    .getTeamId())) {
                return;
            }

            if (messages.size() == 0) {
                return;
            }
            if (!ChatUtils.shouldShowMessage(teamId, new LocalAppMessageBean(response.getMessage()), quickWords)) {
                return;
            }
            String messageId = response.getMessage().getServerMessage().getMessageId();

            int index = -1;
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messageId.equals(messages.get(i).appMessage.getServerMessage().getMessageId())) {
                    index = i;
                    break;
                }
            }

            if (pendingLocalMessages.size() > 0) {
                if (response.getMessage().getServerMessage().getType() == Imcore.Message.MessageType.VIDEO) {
                    String coverPath = response.getMessage().getVideoCoverLocalPath();
                    for (int i = 0; i < pendingLocalMessages.size(); i++) {
                        if (coverPath.equals(pendingLocalMessages.get(i).appMessage.getVideoCoverLocalPath())) {
                            index = messages.indexOf(pendingLocalMessages.get(i));
                            break;
                        }
                    }
                }
            }
            Logger.info("addMessageSendNotifyObserver", "index = " + index);
            if (index < 0) {
                return;
            }
            messages.set(index, new LocalAppMessageBean(response.getMessage()));

            messageAdapter.notifyItemChanged(index, REFRESH_SEND_STATE);
            if (response.getMessage().getServerMessage().getType() == Imcore.Message.MessageType.VIDEO) {
                scrollToBottom();
            }
        }
    };

    /**
     * observeForever is not tied to the activity lifecycle, which is why onBeforeFinish removes
     * sendResponseObserver itself.
     */
    public void observeSendResponses() {


        ChatkitCore.getInstance().appSendMessageNotification().observeForever(sendResponseObserver);
    }

    @Override
    public void onNetStateChanged() {

    }

    @Override
    public void onMoveToBackground() {
        super.onMoveToBackground();
        Logger.debug("cc-chat", "onMoveToBackground");
    }

    /**
     * Marks the messages queued while in the background as read when the app returns. They stay
     * queued until a request succeeds.
     */
    @Override
    public void onMoveToForeground() {
        super.onMoveToForeground();
        Logger.debug("cc-chat", "onMoveToForeground");
        if (pendingRemoteMessages.size() > 0){
            markMessagesRead(pendingRemoteMessages);
        }
    }

    /**
     * Reacts when the list's bottom edge rises by more than 15% of the window height, such as when
     * the soft keyboard appears, by scrolling to the last message. Example: a root height of 2000
     * gives a 300 px threshold, so a bottom moving from 1800 to 1100 (700) triggers and a 100 px
     * change does not. Added in onResume and removed in onBeforeFinish.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int windowHeight = v.getRootView().getHeight();
            if ((oldBottom - bottom) > windowHeight * 0.15 && messages.size() > 0) {
                scrollToBottomTrigger.postValue(null);
            }
        }
    };

    /**
     * Empty hook, called for every incoming message of this session before onMessageReceived
     * applies shouldShowMessage, so it also sees messages that are never listed.
     */
    protected void onMessageAdded(Imcore.AppMessage message){

    }

    /**
     * Empty hook, called after the session has been opened or created, with the team id and the
     * server session.
     */
    protected void onSessionChanged(String teamId, Imcore.Session session) {
    }

    /**
     * 消息发送成功
     */
    protected void onSendSuccess(){

    }

    /**
     * Sends through SessionManager, then updates the row if this bean is still in messages. A
     * reply carrying a message with a non-zero id replaces the row with the server's version;
     * otherwise the bean is rebuilt from its type, time and message with the value 1 added.
     * Outside debug mode the row is redrawn here; in debug mode sendResponseObserver redraws it.
     * onSendSuccess runs on Ok even when the row is gone.
     */
    private void sendMessageToServer(final LocalAppMessageBean message) {
        if (message == null) {
            return;
        }

        SessionManager.getInstance().sendMessage(message.appMessage, new SessionManager.MessageSendCallback() {
            @Override
            public void response(Imcore.AppSendMessageResponse response) {
                if (response != null && response.getStatus().getCode() == Imcore.StatusCode.Ok){
                    onSendSuccess();
                }
                if (messages.contains(message)) {
                    int messageIndex = messages.indexOf(message);
                    if (response != null && response.hasMessage() && response.getMessage().getId() != 0) {
                        messages.set(messageIndex, new LocalAppMessageBean(response.getMessage()));
                    } else {
                        messages.set(messageIndex, new LocalAppMessageBean(message.locaMessageType, message.localTime, 1, message.appMessage));
                    }
                    if (!SessionManager.getInstance().debugEnabled) {
                        messageAdapter.notifyItemChanged(messageIndex, REFRESH_SEND_STATE);
                    }
                    if (message.appMessage.getServerMessage().getType() == Imcore.Message.MessageType.VIDEO) {
                        scrollToBottom();
                    }
                }
            }
        });
    }

    /**
     * 标识哪些消息未读
     */
    private void fillUnreadFlags(int unreadCount, int needMaxCount, List<LocalAppMessageBean> messageList, List<LocalAppMessageBean>
            messageShowList) {
        // Copies every item and sets its unread flag. All items are flagged when unreadCount is at
        // least needMaxCount; otherwise only the last unreadCount items are. needMaxCount is the
        // size of the last page, not of the list. Example: 20 items, 3 unread and a page of 13
        // flag items 17 to 19; 15 unread against a page of 13 flags all 20.
        for (int i = 0; i < messageList.size(); i++) {
            LocalAppMessageBean message = new LocalAppMessageBean(messageList.get(i).locaMessageType,
                    messageList.get(i).appMessage,
                    unreadCount >= needMaxCount || i >= messageList.size() - unreadCount);
            messageShowList.add(message);
        }
    }

    /**
     * Sends a message again. A message built before the session existed, with no session on its
     * server message, is rebuilt for TEXT, IMAGE or VIDEO with the current session and its
     * original message id. Text keeps its content and timestamp; media keep their local paths. On
     * Ok, every row with that message id is removed and the server's message is appended at the
     * end, so the resent message moves to the bottom of the list.
     */
    public void resendMessage(Imcore.AppMessage appMessage) {
        if(appMessage==null)
        {
            return;
        }
        if (!appMessage.getServerMessage().hasSession()) {//未创建session的消息，补上session后再发送
            if (appMessage.getServerMessage().getType() == Imcore.Message.MessageType.TEXT) {
                appMessage = Imcore.AppMessage
                        .newBuilder()
                        .setServerMessage(Imcore.Message.newBuilder()
                                .setType(appMessage.getServerMessage().getType())
                                .setMessageId(appMessage.getServerMessage().getMessageId())
                                .setSession(viewModel.session.getServerSession())
                                .setTimestamp(appMessage.getServerMessage().getTimestamp())
                                .setContent(appMessage.getServerMessage().getContent())
                                .setSender(Imcore.User.newBuilder()
                                        .setUserId(SessionManager.currentUserId)
                                        .setIdentity(Imcore.User.identityType.USER).build()).build()).build();
            } else if (appMessage.getServerMessage().getType() == Imcore.Message.MessageType.IMAGE) {
                appMessage = Imcore.AppMessage
                        .newBuilder()
                        .setServerMessage(Imcore.Message.newBuilder()
                                .setType(appMessage.getServerMessage().getType())
                                .setMessageId(appMessage.getServerMessage().getMessageId())
                                .setSession(viewModel.session.getServerSession())
                                .setSender(Imcore.User.newBuilder()
                                        .setUserId(SessionManager.currentUserId)
                                        .setIdentity(Imcore.User.identityType.USER).build()).build())
                        .setMediaLocalPath(appMessage.getMediaLocalPath()).build();
            } else if (appMessage.getServerMessage().getType() == Imcore.Message.MessageType.VIDEO) {
                appMessage = Imcore.AppMessage
                        .newBuilder()
                        .setServerMessage(Imcore.Message.newBuilder()
                                .setType(appMessage.getServerMessage().getType())
                                .setMessageId(appMessage.getServerMessage().getMessageId())
                                .setSession(viewModel.session.getServerSession())
                                .setSender(Imcore.User.newBuilder()
                                        .setUserId(SessionManager.currentUserId)
                                        .setIdentity(Imcore.User.identityType.USER).build()).build())
                        .setMediaLocalPath(appMessage.getMediaLocalPath())
                        .setVideoCoverLocalPath(appMessage.getVideoCoverLocalPath()).build();
            }
        }
        final Imcore.AppMessage sendMessage = appMessage;
        ChatkitCore.getInstance()
                .appSendMessage(appMessage)
                .observe(this, new Observer<Imcore.AppSendMessageResponse>() {
            @Override
            public void onChanged(@Nullable Imcore.AppSendMessageResponse appSendMessageResponse) {
                if (appSendMessageResponse.getStatus().getCode() == Imcore.StatusCode.Ok) {
                    Iterator<LocalAppMessageBean> iter = messages.iterator();
                    while (iter.hasNext()) {
                        LocalAppMessageBean item = iter.next();
                        if (item.appMessage.getServerMessage().getMessageId().equals(sendMessage.getServerMessage().getMessageId())) {
                            iter.remove();
                            messageAdapter.notifyDataSetChanged();
                        }
                    }
                    messages.add(new LocalAppMessageBean(appSendMessageResponse.getMessage()));
                    messageAdapter.notifyDataSetChanged();
                    layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
                }
            }
        });
    }

    /**
     * Shows a local IMAGE placeholder at once, then prepares the file before sending. A small .jpg
     * is sent as is. Other small formats are copied to a new image path and compressed. A large
     * non-.jpg is copied and then compressed, and a large .jpg is compressed directly. If copying
     * fails, nothing is sent and the placeholder stays.
     */
    public void sendImageMessage(final String path) {
        final Imcore.AppMessage message;
        if (viewModel.session == null) {
            return;
        }
        sendByMe = true;
        if (viewModel.session.hasServerSession()) {
            message = Imcore.AppMessage
                    .newBuilder()
                    .setServerMessage(Imcore.Message.newBuilder()
                            .setType(Imcore.Message.MessageType.IMAGE)
                            .setSession(viewModel.session.getServerSession())
                            .setSender(Imcore.User.newBuilder()
                                    .setUserId(SessionManager.currentUserId)
                                    .setIdentity(Imcore.User.identityType.USER).build()).build())
                    .setMediaLocalPath(path).build();
        } else {
            message = Imcore.AppMessage
                    .newBuilder()
                    .setServerMessage(Imcore.Message.newBuilder()
                            .setType(Imcore.Message.MessageType.IMAGE)
                            .setSender(Imcore.User.newBuilder()
                                    .setUserId(SessionManager.currentUserId)
                                    .setIdentity(Imcore.User.identityType.USER).build()).build())
                    .setMediaLocalPath(path).build();
        }
        final LocalAppMessageBean localMessage = new LocalAppMessageBean(0, System.currentTimeMillis() / 1000, message);
        messages.add(localMessage);
        messageAdapter.setMessages(messages);
        layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
        final File imageFile = new File(path);

        if (!FileUtils.isLargeFile(imageFile.getAbsolutePath())) {
            if (path.endsWith(".jpg")) {
                replaceMessageMediaPath(localMessage, imageFile.getAbsoluteFile().toString());
            } else {
                String fileName = FileUtils.createImageFilePath(FileUtils.getImageExtension(imageFile.getAbsolutePath()));
                if (FileUtils.copyFile(imageFile.getAbsolutePath(), fileName)) {
                    compressImageAndSend(new File(fileName), localMessage);
                }
            }
        } else {
            if (!path.endsWith(".jpg")) {
                String fileName = FileUtils.createImageFilePath(FileUtils.getImageExtension(imageFile.getAbsolutePath()));
                if (FileUtils.copyFile(imageFile.getAbsolutePath(), fileName)) {
                    compressImageAndSend(new File(fileName), localMessage);
                }
            } else {
                compressImageAndSend(imageFile, localMessage);
            }
        }
    }

    /**
     * Luban compresses into SessionManager's imageDir; ignoreBy(0) means no file is skipped for
     * being small. On success the placeholder's path is swapped for the compressed file and sent.
     * On error the placeholder stays unsent.
     */
    public void compressImageAndSend(File imageFile, final LocalAppMessageBean message) {
        Luban.with(this)
                .load(imageFile)
                .ignoreBy(0)
                .setTargetDir(SessionManager.getInstance().imageDir)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {

                        replaceMessageMediaPath(message, file.getAbsoluteFile().toString());
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                }).launch();
    }

    /**
     * Rebuilds the AppMessage around its server message with the new local media path, keeping the
     * cover path for videos. It puts the result into the same row and sends it. The row is found
     * with indexOf on the old bean, so that bean must still be in messages.
     */
    public void replaceMessageMediaPath(LocalAppMessageBean localMessage, String path) {
        Imcore.AppMessage.Builder builder = Imcore.AppMessage.newBuilder().setServerMessage(localMessage.appMessage.getServerMessage())
                .setMediaLocalPath(path);
        if (localMessage.appMessage.getServerMessage().getType() == Imcore.Message.MessageType.VIDEO) {
            builder.setVideoCoverLocalPath(localMessage.appMessage.getVideoCoverLocalPath());
        }
        Imcore.AppMessage message = builder.build();
        LocalAppMessageBean newMessage = new LocalAppMessageBean(localMessage.locaMessageType, localMessage.localTime, message);
        int maxIndex = messages.indexOf(localMessage);
        messages.set(maxIndex, newMessage);
        sendMessageToServer(newMessage);
    }

    /**
     * Like sendImageMessage, but for a file that is already prepared: the placeholder and the send
     * both go through sendMessage. compressImage and handleSelectedFile use it for camera
     * pictures.
     */
    private void sendImageFile(String path) {
        final Imcore.AppMessage message;
        if (viewModel.session == null) {
            return;
        }
        sendByMe = true;
        if (viewModel.session.hasServerSession()) {
            message = Imcore.AppMessage
                    .newBuilder()
                    .setServerMessage(Imcore.Message.newBuilder()
                            .setType(Imcore.Message.MessageType.IMAGE)
                            .setSession(viewModel.session.getServerSession())
                            .setSender(Imcore.User.newBuilder()
                                    .setUserId(SessionManager.currentUserId)
                                    .setIdentity(Imcore.User.identityType.USER).build()).build())
                    .setMediaLocalPath(path).build();
        } else {
            message = Imcore.AppMessage
                    .newBuilder()
                    .setServerMessage(Imcore.Message.newBuilder()
                            .setType(Imcore.Message.MessageType.IMAGE)
                            .setSender(Imcore.User.newBuilder()
                                    .setUserId(SessionManager.currentUserId)
                                    .setIdentity(Imcore.User.identityType.USER).build()).build())
                    .setMediaLocalPath(path).build();
        }
        sendMessage(message);
    }

    /**
     * Saves a video frame as the cover and caches the duration under the cover path. Files under 3
     * × 1024 × 1024 = 3,145,728 bytes are copied and sent through sendVideoWithCover. Larger files
     * get a placeholder row and are transcoded into a temp file under imageDir/phoenix; if that
     * file cannot be created, a toast is shown and the placeholder stays unsent.
     */
    public void sendVideoMessage(final String path, long duration) {
        final Imcore.AppMessage message;
        String videoCoverPath = cameralibrary.c.BitmapSaver.save(this, ImageUtils.getVideoFrame(path), false, 70);
        messageAdapter.videoDurationCache.put(videoCoverPath, duration);
        final File videoFile = new File(path);
        long size = FileUtils.getFileSize(videoFile);
        Logger.info("CCompress","before path ="+path);
        Logger.info("CCompress","before size ="+FileUtils.formatFileSize(size));

        if (size < 3 * 1024 * 1024) {
            String fileName = FileUtils.createVideoFilePath(FileUtils.getVideoExtension(videoFile.getAbsolutePath()));
            if (FileUtils.copyFile(videoFile.getAbsolutePath(), fileName)) {
                sendVideoWithCover(fileName, videoCoverPath);
            }
        } else {
            if (viewModel.session == null) {
                return;
            }
            if (viewModel.session.hasServerSession()) {
                message = Imcore.AppMessage
                        .newBuilder()
                        .setServerMessage(Imcore.Message.newBuilder()
                                .setType(Imcore.Message.MessageType.VIDEO)
                                .setSession(viewModel.session.getServerSession())
                                .setSender(Imcore.User.newBuilder()
                                        .setUserId(SessionManager.currentUserId)
                                        .setIdentity(Imcore.User.identityType.USER).build()).build())
                        .setMediaLocalPath(path)
                        .setVideoCoverLocalPath(videoCoverPath).build();
            } else {
                message = Imcore.AppMessage
                        .newBuilder()
                        .setServerMessage(Imcore.Message.newBuilder()
                                .setType(Imcore.Message.MessageType.VIDEO)
                                .setSender(Imcore.User.newBuilder()
                                        .setUserId(SessionManager.currentUserId)
                                        .setIdentity(Imcore.User.identityType.USER).build()).build())
                        .setMediaLocalPath(path)
                        .setVideoCoverLocalPath(videoCoverPath).build();
            }
            LocalAppMessageBean localMessage = new LocalAppMessageBean(0, System.currentTimeMillis() / 1000, message);
            messages.add(localMessage);
            messageAdapter.setMessages(messages);
            layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);

            File file;
            try {
                File movieDir = new File(SessionManager.getInstance().imageDir, "phoenix");
                movieDir.mkdir();
                file = File.createTempFile("compress", ".mp4", movieDir);
            } catch (IOException e) {
                Toast.makeText(YsServiceActivity.this, "Failed to create temporary file.", Toast.LENGTH_LONG).show();
                return;
            }

            compressVideo(path, localMessage, file.getAbsolutePath());
        }
    }

    /**
     * Transcodes the video at path into outPath. While the long side is at or above the threshold
     * it halves the size, and it then picks a bitrate from the resulting size and the duration.
     * The placeholder is sent only after transcoding completes; cancel and failure leave it in the
     * list and in MessageCache.
     */
    public void compressVideo(String path, final LocalAppMessageBean message, final String outPath) {
        try {
            // The message stays in MessageCache while it is being transcoded, so reopening this
            // chat brings it back through loadPendingMessages. It is removed only in the onTranscodeCompleted
            // callback below; the other callbacks leave it cached.
            MessageCache.getInstance().add(message);
            Logger.info("CCompress2","before size ="+FileUtils.formatFileSize(FileUtils.getFileSize(new File(path))));
            final long startTime = System.currentTimeMillis();
            FileUtils.getTailDigits(startTime);
            com.otaliastudios.transcoder.strategy.DefaultVideoStrategy.Builder builder = new com.otaliastudios.transcoder.strategy.DefaultVideoStrategy.Builder();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Missing metadata makes parseInt or parseLong throw NumberFormatException, a
                // subclass of IllegalArgumentException. The outer catch takes it, and transcoding
                // runs with the builder as configured so far.
                retriever.setDataSource(path);
                int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
                // 长边过大时逐步减半分辨率
                while (Math.max(width, height) >= 1019.328f) {
                    width /= 4;
                    width *= 2;
                    height /= 4;
                    height *= 2;
                    builder = builder.addResizer(new com.otaliastudios.transcoder.resize.ExactResizer(width, height));
                }

                // Example: 960 × 540 × 30 / 3 = 5,184,000.
                long bitRate = width * height * 30 / 3;

                // Duration in seconds, since the retriever reports milliseconds; 30,000 ms gives
                // 30.0.
                double ratio = (double) duration / 1000;

                // 预估大小超过上限时按上限降低码率
                try {
                    // The estimate (BASE_BITRATE + bitRate) × seconds is compared with the size
                    // cap in bits. Example: (100,000 + 5,184,000) × 30 = 158,520,000 exceeds
                    // 14,000,000 × 8 = 112,000,000, so the bitrate becomes ceil(112,000,000 / 30)
                    // − 100,000 = 3,633,334.
                    builder = builder.bitRate((BASE_BITRATE + bitRate) * ratio > MAX_VIDEO_SIZE_BYTES * 8.0
                            ? (int) Math.ceil(MAX_VIDEO_SIZE_BYTES * 8.0 / ratio) - BASE_BITRATE
                            : bitRate);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            Transcoder.into(outPath)
                    .addDataSource(path)
                    .setVideoTrackStrategy(builder.build())
                    .setAudioTrackStrategy(DefaultAudioStrategy.builder().bitRate(AUDIO_BITRATE).build())
                    .setListener(new TranscoderListener() {
                        @Override
                        public void onTranscodeProgress(double progress) {

                        }

                        @Override
                        public void onTranscodeCompleted(int timestamp) {
                            long afterSize = FileUtils.getFileSize(new File(outPath));
                            long timeDif = System.currentTimeMillis() - startTime;
                            Logger.info("CCompress2","after size ="+FileUtils.formatFileSize(afterSize)+"  耗时 wt ="+timeDif / 1000);
                            // The compressed file replaces the placeholder's path and is sent, and
                            // only then is the message dropped from MessageCache.
                            replaceMessageMediaPath(message, outPath);
                            MessageCache.getInstance().remove(message);
                        }

                        @Override
                        public void onTranscodeCanceled() {
                        }

                        @Override
                        public void onTranscodeFailed(@NonNull Throwable exception) {
                        }
                    })
                    .transcode();

        } catch (Throwable throwable) {
            // Any throwable from setting up the transcoder is rethrown unchanged through
            // sneakyThrow, without being declared or wrapped.
            throw sneakyThrow(throwable);
        }
    }

    // 不经声明直接抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at runtime, so the throwable is rethrown as is,
        // checked or not. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Size cap used by compressVideo: the estimated total bits must stay within 14,000,000 × 8.
     */
    private static final int MAX_VIDEO_SIZE_BYTES = 14*1000*1000;
    private static final int MAX_IMAGE_DIMENSION = 960;
    /**
     * Added to the video bitrate in the size estimate, and subtracted again when the bitrate is
     * capped.
     */
    private static final int BASE_BITRATE = 100000;

    /**
     * Bitrate given to DefaultAudioStrategy when the audio track is re-encoded.
     */
    private static final int AUDIO_BITRATE = 96000;

    /**
     * Sends a VIDEO message with its file and cover paths through sendMessage, attaching the
     * server session when one exists. Does nothing without a session.
     */
    public void sendVideoWithCover(String videoPath, String videoCoverPath) {
        if (viewModel.session == null) {
            return;
        }
        sendByMe = true;
        if (viewModel.session.hasServerSession()) {
            sendMessage(Imcore.AppMessage
                    .newBuilder()
                    .setServerMessage(Imcore.Message.newBuilder()
                            .setType(Imcore.Message.MessageType.VIDEO)
                            .setSession(viewModel.session.getServerSession())
                            .setSender(Imcore.User.newBuilder()
                                    .setUserId(SessionManager.currentUserId)
                                    .setIdentity(Imcore.User.identityType.USER).build()).build())
                    .setMediaLocalPath(videoPath)
                    .setVideoCoverLocalPath(videoCoverPath).build());
        } else {
            sendMessage(Imcore.AppMessage
                    .newBuilder()
                    .setServerMessage(Imcore.Message.newBuilder()
                            .setType(Imcore.Message.MessageType.VIDEO)
                            .setSender(Imcore.User.newBuilder()
                                    .setUserId(SessionManager.currentUserId)
                                    .setIdentity(Imcore.User.identityType.USER).build()).build())
                    .setMediaLocalPath(videoPath)
                    .setVideoCoverLocalPath(videoCoverPath).build());
        }
    }

    /**
     * Compresses with Luban into imageDir and sends the result through sendImageFile. No
     * placeholder exists before that, so a compression error leaves nothing in the list.
     */
    public void compressImage(File imageFile) {
        Luban.with(this)
                .load(imageFile)
                .ignoreBy(0)
                .setTargetDir(SessionManager.getInstance().imageDir)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        sendImageFile(file.getAbsoluteFile().toString());
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                }).launch();
    }

    /**
     * Routes camera pictures. A small .jpg is sent as is. Other small formats are copied and
     * compressed, and any large file is compressed directly.
     */
    private void handleSelectedFile(@NonNull String path) {
        final File imageFile = new File(path);
        if (!FileUtils.isLargeFile(imageFile.getAbsolutePath())) {
            if (path.endsWith(".jpg")) {
                sendImageFile(imageFile.getAbsoluteFile().toString());
            } else {
                String fileName = FileUtils.createImageFilePath(FileUtils.getImageExtension(imageFile.getAbsolutePath()));
                if (FileUtils.copyFile(imageFile.getAbsolutePath(), fileName)) {
                    compressImage(new File(fileName));
                }
            }
        } else {
            compressImage(imageFile);
        }
    }

    /**
     * The back key goes through finishSafely, the same path as the back buttons and the closing
     * dialogs.
     */
    @Override
    public void onBackPressed() {
        finishSafely();
    }

    /**
     * Undoes the registrations made in onResume, onCreate, openServerSession and createNewSession,
     * and closes the server session if one exists. It also stops the connecting timer, which would
     * otherwise keep posting title updates after the screen is gone.
     */
    @Override
    public void onBeforeFinish() {

        if (messageList != null) {
            messageList.removeOnLayoutChangeListener(layoutChangeListener);
        }
        if (sendResponseObserver != null) {
            ChatkitCore.getInstance().appSendMessageNotification().removeObserver(sendResponseObserver);
        }

        SessionManager.getInstance().clearMessageListener();
        SessionManager.getInstance().clearOpenSessionCallback();

        if (sessionUpdateListener != null) {
            SessionManager.getInstance().removeSessionUpdateListener(sessionUpdateListener);
        }

        if (viewModel.session != null && viewModel.session.hasServerSession()) {
            SessionManager.getInstance().closeSession(viewModel.session.getServerSession(),null);
        }
        stopConnectingAnimation();
    }

    /**
     * When the screen was launched as a new task, backToAppObserver is notified before finishing.
     * After a swipe finish no transition animation is played.
     */
    @Override
    public void finishActivity(){

        if (ChatUtils.isNewTaskLaunch(this)&& SessionManager.getInstance().backToAppObserver != null){
            SessionManager.getInstance().backToAppObserver.onBack();
        }
        finish();
        if (swipeFinished) {
            overridePendingTransition(0, 0);
        }
    }
    /**
     * Stops the cycling title and shows the network error title; connectingStarted is reset for
     * the next connection attempt.
     */
    @Override
    public void onNetworkDisconnected() {
        super.onNetworkDisconnected();

        stopConnectingAnimation();
        connectingStarted = false;
        setStatusText(sessionTitlePrefix + getString(R.string.net_err));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Example: with 20 messages, a last visible position of 19 gives true and 17 gives false.
     * Callers run it before adding a row, so it describes the list without that row.
     */
    public void updateAtBottom() {
        atBottom = (visiblePosition == messages.size() - 1);
    }

    /**
     * When a panel of the input bar opens, the list jumps to the last message.
     */
    @Override
    public void OnFuncPop(int i) {
        scrollToBottom();
    }

    /**
     * Keeps at most one dialog by dismissing the previous one first. Timeout dialogs close the
     * screen on OK or cancel; error-message dialogs only inform. Nothing is shown once the
     * activity is finishing.
     */
    private void showWarningDialog(String message, final boolean isTimeOut) {
        if (warningDialog != null) {
            warningDialog.dismissDialog();
        }
        warningDialog = new WarningDialog2.Builder(this)
                .setMessage(message)
                .build();
        if (isTimeOut) {
            warningDialog.setOnOkClickListener(new WarningDialog2.OnOkClickListener() {
                @Override
                public void onOkClick() {

                    finishSafely();

                }
            });
            warningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    warningDialog.dismissDialog();
                    finishSafely();
                }
            });
        }
        if (!isFinishing()) {
            warningDialog.show();
        }
    }

    /**
     * The layout listener is added each time the screen resumes and removed in onBeforeFinish.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (messageList != null) {
            messageList.addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    /**
     * For exit transitions, the shared element named transition_view is mapped to the adapter's
     * transitionView, replacing whatever the framework matched. When the transition ends, the
     * adapter refreshes the send states.
     */
    public void setupSharedElementCallback(Activity mActivity) {
        ActivityCompat.setExitSharedElementCallback(mActivity, new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                sharedElements.clear();
                sharedElements.put("transition_view", messageAdapter.transitionView);
            }

            @Override
            public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots);
                messageAdapter.refreshSendState();
            }
        });
    }

    /**
     * Collapses the input panels when the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        emoticonKeyboard.reset();
    }

    /**
     * Sends a final stopped typing state for the session and clears SessionManager's
     * session-opened listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sendTypingState(Imcore.TypingState.stopped);
        SessionManager.getInstance().clearSessionOpenedListener();
    }
}
