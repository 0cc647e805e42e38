/*
 * Feeds a RecyclerView with chat messages from a list of LocalAppMessageBean. Text, picture and
 * video rows get their own layouts and holders, and every other message falls to a plain default
 * row. Binding runs through updateViewHolder: a full bind sets timestamp, avatar or name badge,
 * content and send-state indicators. A bind carrying a payload only refreshes send state and hides
 * the clone views used for screen transitions. Tapping a picture or video calls markPending, shows
 * a clone or placeholder and starts a full-screen activity with a shared-element transition;
 * refreshSendState later clears that flag and rebinds the same row. The adapter reads session,
 * sessionKey and a one-shot boundary message from the activity-scoped YsServiceVM, and caches
 * video length and orientation per cover path so a cover already measured is not probed again.
 */
package chat.ccsdk.com.chat.adapter;

import android.annotation.SuppressLint;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cameralibrary.util.TextViewStyler;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.ShowBigPicActivity;
import chat.ccsdk.com.chat.activity.VideoPlayActivity;
import chat.ccsdk.com.chat.activity.YsServiceActivity;
import chat.ccsdk.com.chat.activity.vm.YsServiceVM;
import chat.ccsdk.com.chat.avatar.ChatStyle;
import chat.ccsdk.com.chat.bean.LocalAppMessageBean;
import chat.ccsdk.com.chat.bean.VideoInfoBean;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.utils.ChatUtils;
import chat.ccsdk.com.chat.utils.ClickFastListener;
import chat.ccsdk.com.chat.utils.ImageCache;
import chat.ccsdk.com.chat.utils.ImageLoader;
import chat.ccsdk.com.chat.utils.Logger;
import chat.ccsdk.com.chat.view.MaskImageView;
import chat.ccsdk.com.chat.view.TwoButtonMemoDialog;
import chat.ccsdk.com.chat.view.emoji.EmoticonHelper;

import imcore.Imcore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Time of the row currently being bound in bindTimestamp; each call overwrites it before
     * reading it, and no other method uses it.
     */
    private long lastMessageTime;
    /**
     * Avatar index passed to getAvatarDrawableAt for the own-side avatar when the session's team
     * id equals "CS_SERVANT" exactly.
     */
    public static final int SERVANT_AVATAR_INDEX = 100;

    private AppCompatActivity activity;
    public List<LocalAppMessageBean> messages;
    /**
     * Paths handed to ImageCache.load for the main picture views; collectImagePaths leaves out any
     * path already in this list, so the full-screen list and its start index depend on it.
     */
    public ArrayList<String> loadedPaths = new ArrayList<>();
    /**
     * Duration and orientation measured with MediaPlayer, keyed by the video's cover path rather
     * than its media path, so two messages with the same cover path share one entry.
     */
    public HashMap<String, VideoInfoBean> videoInfoCache = new HashMap<>();
    /**
     * Durations in milliseconds keyed by cover path; getVideoDuration reads this map before
     * videoInfoCache, so an entry here overrides the measured value.
     */
    public HashMap<String, Long> videoDurationCache = new HashMap<>();
    /**
     * Supplies avatar drawables, backgrounds and the isHidden, isShowBadge and isShowTimestamp
     * switches used by both avatar binders.
     */
    public ChatStyle avatarHelper;
    /**
     * Scoped to the activity, so the adapter reads the same session, sessionKey and boundary
     * message as the activity that owns it.
     */
    public final YsServiceVM viewModel;
    /**
     * Set to the tapped picture or the video content view just before a full-screen screen is
     * started.
     */
    public View transitionView;
    /**
     * True from a picture or video tap until refreshSendState; while set, payload rebinds keep the
     * clone or placeholder views visible.
     */
    public boolean pendingSend;
    /**
     * Adapter position of the last tapped picture or video; refreshSendState rebinds only this
     * row.
     */
    public int pendingPosition;

    /**
     * Needs an AppCompatActivity because ViewModelProviders.of scopes the view model to it; the
     * avatar helper is picked once here and again only if initAvatarHelper is called.
     */
    public ChatMessageAdapter(AppCompatActivity activity) {
        this.activity = activity;
        viewModel = ViewModelProviders.of(activity).get(YsServiceVM.class);
        initAvatarHelper();
    }

    /**
     * Prefers the ChatStyle registered on SessionManager as sessionClickListener, and falls back
     * to a default ChatStyle built on the activity.
     */
    public void initAvatarHelper() {
        if (SessionManager.getInstance().sessionClickListener != null) {
            avatarHelper = SessionManager.getInstance().sessionClickListener;
        } else {
            avatarHelper = new ChatStyle(activity);
        }
    }

    /**
     * Keeps a reference to the caller's list, so later changes to it show up here; null is ignored
     * and the previous list stays. No notify call is made, so the caller must trigger the refresh.
     */
    public void setMessages(List<LocalAppMessageBean> messages) {
        if (messages == null) {
            return;
        }
        this.messages = messages;
    }

    /**
     * Only messages with locaMessageType 0 whose server type maps to 0, 1 or 9 get their own
     * layout; other local entries, unrecognized types and every other number return -1 and use the
     * default row. Example: a server type numbered 1 returns 1 and inflates the picture layout,
     * while one numbered 5 returns -1.
     */
    @Override
    public int getItemViewType(int position) {
        LocalAppMessageBean bean = messages.get(position);
        if (bean.locaMessageType == 0) {
            int type = toViewType(bean.appMessage.getServerMessage().getType());
            // 0 text, 1 picture, 9 video
            switch (type) {
                case 0:
                case 1:
                case 9:
                    return type;
                default:
                    return -1;
            }
        }
        return -1;
    }

    /**
     * Takes UNRECOGNIZED out first, so it yields -1 instead of reaching getNumber.
     */
    public int toViewType(Imcore.Message.MessageType type) {
        switch (type) {
            case UNRECOGNIZED:
                return -1;
            default:
                return type.getNumber();
        }
    }

    /**
     * Shows the own-side avatar. When the helper hides the current user or badges the team, the
     * index from SessionManager.avatarIndex is used. Otherwise the index is 0, or
     * SERVANT_AVATAR_INDEX when the team id equals "CS_SERVANT". Example: team id "CS_SERVANT"
     * with neither switch on draws index 100.
     */
    public void bindTeamAvatar(ImageView avatarImageView) {
        avatarImageView.setVisibility(View.VISIBLE);
        String teamId = viewModel.session.getServerSession().getTeam().getTeamId();
        if (avatarHelper.isHidden(SessionManager.currentUserId) || avatarHelper.isShowBadge(teamId)) {
            avatarImageView.setImageDrawable(avatarHelper.getAvatarDrawableAt(SessionManager.getInstance().avatarIndex));
        } else {
            int customServantAvatar = 0;
            if ("CS_SERVANT".equals(viewModel.session.getServerSession().getTeam().getTeamId())) {
                customServantAvatar = SERVANT_AVATAR_INDEX;
            }
            avatarImageView.setImageDrawable(avatarHelper.getAvatarDrawableAt(customServantAvatar));
        }
    }

    //头像（内置资源、网络图片.....）
    public void bindAvatar(ImageView avatarImageView, TextView nameTextView, int position) {
        // Binds the other side's avatar. The URL comes from the session's team, but when the team
        // is badged and the session has a last message it comes from this message's own session
        // team instead. An empty URL, or a failed load, swaps the image for a name badge whose
        // text is the first character of sessionKey when isShowTimestamp holds for the team, and
        // empty otherwise.
        String avatarUrl = viewModel.session.getServerSession().getTeam().getAvatarUrl();
        String teamId = viewModel.session.getServerSession().getTeam().getTeamId();
        if (avatarHelper.isShowBadge(teamId) && viewModel.session.hasLastMessage()) {
            avatarUrl = messages.get(position).appMessage.getServerMessage().getSession().getTeam().getAvatarUrl();
        }
        // The badge background is chosen differently: hidden or badged teams get one picked by the
        // team's avatar index, all others get one picked by team id.
        if (TextUtils.isEmpty(avatarUrl)) {
            //没有头像, 显示名称
            avatarImageView.setVisibility(View.GONE);
            nameTextView.setVisibility(View.VISIBLE);
            if (avatarHelper.isHidden(teamId) || avatarHelper.isShowBadge(teamId)) {
                nameTextView.setBackground(avatarHelper.getAvatarBackgroundAt(viewModel.session.getServerSession().getTeam().getAvatarIndex()));
            } else {
                nameTextView.setBackground(avatarHelper.getNameBackground(viewModel.session.getServerSession().getTeam().getTeamId()));
            }
            nameTextView.setText(avatarHelper.isShowTimestamp(teamId) ? ChatUtils.safeSubstring(viewModel.sessionKey, 0, 1) : "");
        } else {
            avatarImageView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the name view's space in the row while the image is
            // shown.
            nameTextView.setVisibility(View.INVISIBLE);
            // Hidden teams load through loadTransformedImage and others through loadImage; both
            // failure callbacks fall back to the name badge with the team-id background, whatever
            // the hidden or badge switches say.
            if (avatarHelper.isHidden(teamId)) {
                ImageLoader.loadTransformedImage(avatarImageView, avatarUrl, new ImageLoader.LoadCallback() {
                    @Override
                    public void onFailed() {
                        avatarImageView.setVisibility(View.GONE);
                        nameTextView.setVisibility(View.VISIBLE);
                        nameTextView.setBackground(avatarHelper.getNameBackground(viewModel.session.getServerSession().getTeam().getTeamId()));
                        nameTextView.setText(avatarHelper.isShowTimestamp(teamId) ? ChatUtils.safeSubstring(viewModel.sessionKey, 0, 1) : "");
                    }
                });
            } else {
                ImageLoader.loadImage(avatarUrl, avatarImageView, new ImageLoader.LoadCallback() {
                    @Override
                    public void onFailed() {
                        avatarImageView.setVisibility(View.GONE);
                        nameTextView.setVisibility(View.VISIBLE);
                        nameTextView.setBackground(avatarHelper.getNameBackground(viewModel.session.getServerSession().getTeam().getTeamId()));
                        nameTextView.setText(avatarHelper.isShowTimestamp(teamId) ? ChatUtils.safeSubstring(viewModel.sessionKey, 0, 1) : "");
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // A list that was never set yields 0 rows, so the RecyclerView can attach before
        // setMessages is called.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    /**
     * View types 0, 1 and 9 get their own layouts and holders; -1 and any other value use the
     * default layout. Inflating with the parent and attachToRoot false gives the root correct
     * layout params without adding it yet.
     */
    public MessageViewHolder createMessageViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        switch (viewType) {
            case 0:
                @SuppressLint("InflateParams") View text = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_msg, parent, false);
                return new TextMessageViewHolder(text);
            case 1:
                @SuppressLint("InflateParams") View picture = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_msg_pic, parent, false);
                return new PictureMessageViewHolder(picture);
            case 9:
                @SuppressLint("InflateParams") View video = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_msg_video, parent, false);
                return new VideoMessageViewHolder(video);
            default:
                @SuppressLint("InflateParams") View unknow = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_default, parent, false);
                return new DefaultViewHolder(unknow);
        }
    }

    /**
     * RecyclerView calls the payload overload below for every bind, and that override does not
     * forward here, so all binding lives in updateViewHolder.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

    }


    /**
     * The cast holds because createMessageViewHolder only returns MessageViewHolder subclasses.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        updateViewHolder((MessageViewHolder) holder, position, payloads);
    }

    /**
     * Every holder type applies the same send-state rule. A localMessageSendType above 0 forces
     * the fail icon on and hides progress; otherwise progress shows for SENDING and the fail icon
     * for SEND_FAILED. Text rows hide these with INVISIBLE to keep the row's width, while picture
     * and video rows use GONE.
     */
    public void updateViewHolder(@NonNull MessageViewHolder holder, final int position, @NonNull List<Object> payloads) {
        // A non-empty payload list means a partial refresh, as posted by refreshSendState:
        // content, avatar and timestamp stay as last bound. The first payload is cast to String,
        // so only String payloads may be posted.
        if (payloads != null && payloads.size() > 0) {
            String payload = (String) payloads.get(0);
            if (holder instanceof TextMessageViewHolder) {
                final TextMessageViewHolder textMessageViewHolder = (TextMessageViewHolder) holder;
                if (messages.get(position).localMessageSendType > 0) {
                    textMessageViewHolder.sendFailIcon.setVisibility(View.VISIBLE);
                    textMessageViewHolder.sendProgress.setVisibility(View.INVISIBLE);
                } else {
                    textMessageViewHolder.sendProgress.setVisibility(messages.get(position).appMessage.getStatus() == Imcore.AppMessage.Status.SENDING ? View.VISIBLE : View.INVISIBLE);
                    textMessageViewHolder.sendFailIcon.setVisibility(messages.get(position).appMessage.getStatus() == Imcore.AppMessage.Status.SEND_FAILED ? View.VISIBLE : View.INVISIBLE);
                }
            } else if (holder instanceof PictureMessageViewHolder) {
                PictureMessageViewHolder pictureMessageViewHolder = (PictureMessageViewHolder) holder;
                // While a full-screen view is open pendingSend stays true, and the clone over the
                // tapped picture stays visible. refreshSendState clears the flag before rebinding,
                // so this step then hides both clones.
                if (!pendingSend) {
                    pictureMessageViewHolder.picCloneImage.setVisibility(View.GONE);
                    pictureMessageViewHolder.fromPicCloneImage.setVisibility(View.GONE);
                }
                if (messages.get(position).localMessageSendType > 0) {
                    pictureMessageViewHolder.sendFailIcon.setVisibility(View.VISIBLE);
                    pictureMessageViewHolder.sendProgress.setVisibility(View.GONE);

                } else {
                    pictureMessageViewHolder.sendProgress.setVisibility(messages.get(position).appMessage.getStatus() == Imcore.AppMessage.Status.SENDING ? View.VISIBLE : View.GONE);
                    pictureMessageViewHolder.sendFailIcon.setVisibility(messages.get(position).appMessage.getStatus() == Imcore.AppMessage.Status.SEND_FAILED ? View.VISIBLE : View.GONE);
                }


            } else if (holder instanceof VideoMessageViewHolder) {
                VideoMessageViewHolder vvh = (VideoMessageViewHolder) holder;
                // Same rule for the video placeholder layout that is shown on tap.
                if (!pendingSend) {
                    vvh.emptyContentLayout.setVisibility(View.GONE);
                }
                if (messages.get(position).localMessageSendType > 0) {
                    vvh.sendFailIcon.setVisibility(View.VISIBLE);
                    vvh.sendProgress.setVisibility(View.GONE);
                } else {
                    vvh.sendProgress.setVisibility(messages.get(position).appMessage.getStatus() == Imcore.AppMessage.Status.SENDING ? View.VISIBLE : View.GONE);
                    vvh.sendFailIcon.setVisibility(messages.get(position).appMessage.getStatus() == Imcore.AppMessage.Status.SEND_FAILED ? View.VISIBLE : View.GONE);
                }
            }

            return;
        }
        if (holder instanceof TextMessageViewHolder) {
            final TextMessageViewHolder textMessageViewHolder = (TextMessageViewHolder) holder;
            bindTimestamp(position, textMessageViewHolder.timeText);
            // Own messages use the user-side bubble and avatar; the receiver name view is hidden
            // with INVISIBLE, so it still takes space.
            if (isSelfSender(position)) {
                bindTeamAvatar(textMessageViewHolder.userAvatar);
                textMessageViewHolder.receiverAvatar.setVisibility(View.GONE);
                textMessageViewHolder.receiverNameText.setVisibility(View.INVISIBLE);
                //发送
                textMessageViewHolder.contentLayout.setVisibility(View.GONE);
                textMessageViewHolder.userNameLayout.setVisibility(View.VISIBLE);
                String content = messages.get(position).appMessage.getServerMessage().getContent();
                // A content string containing both "type" and "content" is read as JSON whose
                // "content" field is itself a JSON string holding "text". Example:
                // {"type":..,"content":"{\"text\":\"hi\"}"} shows "hi"; other text shows as written.
                if (content.contains("type") && content.contains("content")) {
                    JSONObject object;
                    try {
                        object = new JSONObject(content);
                        String objectContent = object.optString("content");
                        JSONObject valueObject = new JSONObject(objectContent);
                        String text = valueObject.optString("text");
                        textMessageViewHolder.userNameText.setText(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        EmoticonHelper.setEmoticonText(textMessageViewHolder.userNameText, content);
                    }

                } else {
                    EmoticonHelper.setEmoticonText(textMessageViewHolder.userNameText, content);

                }
                // The long press copies whatever text is displayed, so JSON content copies its
                // extracted text and not the raw string.
                textMessageViewHolder.userNameLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showCopyPopup(textMessageViewHolder.userNameLayout, false, textMessageViewHolder.userNameText.getText().toString());
                        return true;
                    }
                });
                if (messages.get(position).localMessageSendType > 0) {
                    textMessageViewHolder.sendFailIcon.setVisibility(View.VISIBLE);
                    textMessageViewHolder.sendProgress.setVisibility(View.INVISIBLE);
                } else {
                    textMessageViewHolder.sendProgress.setVisibility(messages.get(position).appMessage.getStatus() == Imcore.AppMessage.Status.SENDING ? View.VISIBLE : View.INVISIBLE);
                    textMessageViewHolder.sendFailIcon.setVisibility(messages.get(position).appMessage.getStatus() == Imcore.AppMessage.Status.SEND_FAILED ? View.VISIBLE : View.INVISIBLE);
                }
            } else {
                //接收
                textMessageViewHolder.contentLayout.setVisibility(View.VISIBLE);
                textMessageViewHolder.userNameLayout.setVisibility(View.GONE);
                // Received text shows the other side's avatar or name badge, and its send
                // indicators are always hidden.
                bindAvatar(textMessageViewHolder.receiverAvatar, textMessageViewHolder.receiverNameText, position);
                textMessageViewHolder.senderAvatarText.setVisibility(View.GONE);
                textMessageViewHolder.userAvatar.setVisibility(View.GONE);
                EmoticonHelper.setEmoticonText(textMessageViewHolder.contentText, messages.get(position).appMessage.getServerMessage().getContent());
                textMessageViewHolder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showCopyPopup(textMessageViewHolder.contentLayout, true, textMessageViewHolder.contentText.getText().toString());
                        return true;
                    }
                });
                textMessageViewHolder.sendFailIcon.setVisibility(View.INVISIBLE);
                textMessageViewHolder.sendProgress.setVisibility(View.INVISIBLE);
                // Unlike the exact match in bindTeamAvatar, any team id containing "CS_SERVANT"
                // styles the received text with TextViewStyler.
                String teamId = viewModel.session.getServerSession().getTeam().getTeamId();
                if (!TextUtils.isEmpty(teamId) && teamId.contains("CS_SERVANT"))
                    TextViewStyler.style(textMessageViewHolder.contentText);
            }
            // Set for both directions. The position is read at click time with getAdapterPosition,
            // so it follows the row if items above it move after binding.
            textMessageViewHolder.sendFailIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showResendDialog(activity, textMessageViewHolder.getAdapterPosition());
                }
            });
        } else if (holder instanceof PictureMessageViewHolder) {
            final PictureMessageViewHolder pictureMessageViewHolder = (PictureMessageViewHolder) holder;
            // A recycled holder may have shown the other direction, so both sides and both
            // pictures are hidden before the matching side is made visible.
            pictureMessageViewHolder.leftMsgLayout.setVisibility(View.GONE);
            pictureMessageViewHolder.rightMsgLayout.setVisibility(View.GONE);
            pictureMessageViewHolder.picImage.setVisibility(View.GONE);
            pictureMessageViewHolder.fromPicImage.setVisibility(View.GONE);
            bindTimestamp(position, pictureMessageViewHolder.timestampText);
            if (isSelfSender(position)) {
                pictureMessageViewHolder.picImage.setVisibility(View.VISIBLE);
                pictureMessageViewHolder.rightMsgLayout.setVisibility(View.VISIBLE);
                bindTeamAvatar(pictureMessageViewHolder.userAvatar);
                pictureMessageViewHolder.receiverAvatar.setVisibility(View.GONE);
                pictureMessageViewHolder.fromUserNameText.setVisibility(View.INVISIBLE);
                // The main view and its clone load the same local file; only the main load passes
                // loadedPaths, which collectImagePaths consults.
                String mediaLocalPath = messages.get(position).appMessage.getMediaLocalPath();
                ImageCache.load(activity, mediaLocalPath, pictureMessageViewHolder.picImage, loadedPaths);
                ImageCache.load(activity, mediaLocalPath, pictureMessageViewHolder.picCloneImage, null);
                if (messages.get(position).localMessageSendType > 0) {
                    pictureMessageViewHolder.sendFailIcon.setVisibility(View.VISIBLE);
                    pictureMessageViewHolder.sendProgress.setVisibility(View.GONE);

                } else {
                    pictureMessageViewHolder.sendProgress.setVisibility(messages.get(position).appMessage.getStatus() == Imcore.AppMessage.Status.SENDING ? View.VISIBLE : View.GONE);
                    pictureMessageViewHolder.sendFailIcon.setVisibility(messages.get(position).appMessage.getStatus() == Imcore.AppMessage.Status.SEND_FAILED ? View.VISIBLE : View.GONE);
                }
                // Tapping opens the full-screen viewer with the right-side picture and clone as
                // the source views.
                pictureMessageViewHolder.picImage.setOnClickListener(new ClickFastListener() {
                    @Override
                    public void onSingleClick(View v) {
                        openBigPicture(true, pictureMessageViewHolder);
                    }
                });
                pictureMessageViewHolder.sendFailIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showResendDialog(activity, pictureMessageViewHolder.getAdapterPosition());
                    }
                });
            } else {
                // Received pictures show no send indicators, and bindAvatar binds the other side's
                // avatar or badge.
                pictureMessageViewHolder.leftMsgLayout.setVisibility(View.VISIBLE);
                pictureMessageViewHolder.fromPicImage.setVisibility(View.VISIBLE);
                pictureMessageViewHolder.userAvatar.setVisibility(View.GONE);
                String mediaLocalPath = messages.get(position).appMessage.getMediaLocalPath();
                ImageCache.load(activity, mediaLocalPath, pictureMessageViewHolder.fromPicImage, loadedPaths);
                ImageCache.load(activity, mediaLocalPath, pictureMessageViewHolder.fromPicCloneImage, null);
                pictureMessageViewHolder.sendFailIcon.setVisibility(View.GONE);
                pictureMessageViewHolder.sendProgress.setVisibility(View.GONE);

                bindAvatar(pictureMessageViewHolder.receiverAvatar, pictureMessageViewHolder.fromUserNameText, position);
                pictureMessageViewHolder.senderAvatarText.setVisibility(View.GONE);
                pictureMessageViewHolder.fromPicImage.setOnClickListener(new ClickFastListener() {
                    @Override
                    public void onSingleClick(View v) {
                        openBigPicture(false, pictureMessageViewHolder);
                    }
                });
            }
        } else if (holder instanceof VideoMessageViewHolder) {
            // Video rows have only a right-side layout: they always bind the own-side avatar and
            // show send state, whoever the sender is.
            VideoMessageViewHolder videoMessageViewHolder = (VideoMessageViewHolder) holder;
            //获取视频的时长和方向
            VideoInfoBean videoInfo = videoInfoCache.get(messages.get(position).appMessage.getVideoCoverLocalPath());
            if (videoInfo == null) {
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(messages.get(position).appMessage.getMediaLocalPath());
                    // prepare() blocks until the file is parsed. The player is released right
                    // after its length and size are read, and also in the catch.
                    mediaPlayer.prepare();
                    int duration = mediaPlayer.getDuration();
                    int videoWidth = mediaPlayer.getVideoWidth();
                    int videoHeight = mediaPlayer.getVideoHeight();
                    mediaPlayer.release();//释放资源
                    // Any width smaller than the height gives a rotation of 90. Example: 1920x1080
                    // gives 0, while 720x1280 gives 90; a height of 0 (no video track) gives 0.
                    float rotation = videoWidth >= videoHeight ? 0 : 90;//宽高比>=1为横屏
                    videoInfo = new VideoInfoBean(duration, rotation);
                    videoInfoCache.put(messages.get(position).appMessage.getVideoCoverLocalPath(), videoInfo);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    mediaPlayer.release();
                }
            }
            // Milliseconds are divided by 1000 for formatElapsedTime, and both the row and its
            // placeholder show the same value. Example: with no entry in either cache the value is
            // 10000, so 10 seconds shows as 00:10, while 125000 shows as 02:05.
            videoMessageViewHolder.durationText.setText(DateUtils.formatElapsedTime(getVideoDuration(videoInfo, messages.get(position).appMessage.getVideoCoverLocalPath()) / 1000));
            videoMessageViewHolder.emptyDurationText.setText(DateUtils.formatElapsedTime(getVideoDuration(videoInfo, messages.get(position).appMessage.getVideoCoverLocalPath()) / 1000));
            //头像处理
            bindTeamAvatar(videoMessageViewHolder.userAvatar);

            //时间戳处理
            bindTimestamp(position, videoMessageViewHolder.timestampText);
            // The cover loads into both the row and the placeholder that stays in the row while
            // the player screen is open.
            ImageCache.load(activity, messages.get(position).appMessage.getVideoCoverLocalPath(), videoMessageViewHolder.videoCover, null);
            ImageCache.load(activity, messages.get(position).appMessage.getVideoCoverLocalPath(), videoMessageViewHolder.emptyCover, null);
            if (messages.get(position).localMessageSendType > 0) {
                videoMessageViewHolder.sendFailIcon.setVisibility(View.VISIBLE);
                videoMessageViewHolder.sendProgress.setVisibility(View.GONE);
            } else {
                videoMessageViewHolder.sendProgress.setVisibility(messages.get(position).appMessage.getStatus() == Imcore.AppMessage.Status.SENDING ? View.VISIBLE : View.GONE);
                videoMessageViewHolder.sendFailIcon.setVisibility(messages.get(position).appMessage.getStatus() == Imcore.AppMessage.Status.SEND_FAILED ? View.VISIBLE : View.GONE);
            }

            // Marks the row pending and shows the placeholder before starting VideoPlayActivity,
            // so the row still shows a cover while contentLayout takes part in the shared-element
            // transition named "transition_view". Rotation comes from the cache and defaults to 90
            // when the probe failed.
            videoMessageViewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = videoMessageViewHolder.getAdapterPosition();
                    markPending(adapterPosition);
                    videoMessageViewHolder.emptyContentLayout.setVisibility(View.VISIBLE);
                    transitionView = videoMessageViewHolder.contentLayout;
                    ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, videoMessageViewHolder.contentLayout, "transition_view");
                    Intent video = new Intent(activity, VideoPlayActivity.class);
                    // The position is read at click time, so the media path, cover path and
                    // rotation all come from the message now at this row.
                    video.putExtra("key_video", messages.get(videoMessageViewHolder.getAdapterPosition()).appMessage.getMediaLocalPath());
                    video.putExtra("key_video_cover", messages.get(adapterPosition).appMessage.getVideoCoverLocalPath());
                    video.putExtra("key_video_rotation", getVideoRotation(videoInfoCache.get(messages.get(adapterPosition).appMessage.getVideoCoverLocalPath())));
                    activity.startActivity(video, optionsCompat.toBundle());
                }
            });
            videoMessageViewHolder.sendFailIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showResendDialog(activity, videoMessageViewHolder.getAdapterPosition());
                }
            });
        }
    }

    /**
     * Without measured info this returns 90, the value the probe gives when the width is below the
     * height; otherwise it returns the stored rotation.
     */
    public float getVideoRotation(VideoInfoBean videoBean) {
        return videoBean == null ? 90 : videoBean.rotation;
    }

    /**
     * Sources are tried in order: videoDurationCache, then the probed duration, then 10000 ms. A
     * key mapped to null falls through just like a missing key.
     */
    public long getVideoDuration(VideoInfoBean videoBean, String localVideoCover) {
        return videoDurationCache.get(localVideoCover) != null ? videoDurationCache.get(localVideoCover) : (videoBean == null ? 10000 : videoBean.duration);
    }

    /**
     * The position is fixed when the dialog is created. Confirming resends that message through
     * YsServiceActivity and does nothing when the context is some other activity. Touches outside
     * do not cancel the dialog, so the user must pick a button.
     */
    public void showResendDialog(AppCompatActivity context, final int position) {
        TwoButtonMemoDialog customDialogTwoBtn = new TwoButtonMemoDialog(context, true, new TwoButtonMemoDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                if (context instanceof YsServiceActivity) {
                    ((YsServiceActivity) context).resendMessage(messages.get(position).appMessage);
                }
            }
        });
        customDialogTwoBtn.show();
        customDialogTwoBtn.setCanceledOnTouchOutside(false);
        customDialogTwoBtn.setTexts("", context.getString(R.string.resend_msg), context.getString(R.string.resend_ok), context.getString(R.string.resend_cancel));
    }

    /**
     * Counts as own only when the sender's identity is USER and its user id equals
     * SessionManager.currentUserId; any other identity returns false.
     */
    public boolean isSelfSender(int position) {
        Imcore.User sender = messages.get(position).appMessage.getServerMessage().getSender();
        String senderId = sender.getIdentity() == Imcore.User.identityType.USER ? sender.getUserId() : "";
        return (sender.getIdentity() == Imcore.User.identityType.USER) && SessionManager.currentUserId.equals(senderId);
    }

    /**
     * Holder for view type -1; updateViewHolder matches none of its branches, so the default
     * layout shows as inflated.
     */
    public static class DefaultViewHolder extends MessageViewHolder {
        DefaultViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Builds the viewer's list in message order from IMAGE messages with a non-empty local path,
     * skipping paths already in loadedPaths. Example: images A, B and C with only B in loadedPaths
     * give [A, C].
     */
    public ArrayList<String> collectImagePaths() {
        ArrayList<String> files = new ArrayList<>();
        for (LocalAppMessageBean bean : messages) {
            if (bean.appMessage.getServerMessage().getType() == Imcore.Message.MessageType.IMAGE
                    && !TextUtils.isEmpty(bean.appMessage.getMediaLocalPath())) {
                Logger.log("cc-chat", "getMediaLocalPath =" + bean.appMessage.getMediaLocalPath());
                if (!loadedPaths.contains(bean.appMessage.getMediaLocalPath())) {
                    files.add(bean.appMessage.getMediaLocalPath());
                }
            }
        }
        return files;
    }

    /**
     * Counts earlier messages whose local path is in files. This equals the tapped picture's index
     * in that list when its path is included and paths are distinct. Example: with files [A, C], A
     * at position 1 and a tap on C at position 4, the result is 1. A null files list returns
     * position unchanged.
     */
    public int countImagesBefore(int position, ArrayList<String> files) {
        if (files != null) {
            int count = 0;
            for (int i = 0; i < position; i++) {
                if (!TextUtils.isEmpty(messages.get(i).appMessage.getMediaLocalPath()) && files.contains(messages.get(i).appMessage.getMediaLocalPath())) {
                    count++;
                }
            }
            return count;
        } else {
            return position;
        }
    }


    // Hides the time when the neighbouring message is less than 60 apart
    public void bindTimestamp(int position, TextView timestamp) {
        // Uses the local time when it is positive, else the server timestamp; the same rule picks
        // each neighbour's time below.
        lastMessageTime = messages.get(position).localTime > 0 ? messages.get(position).localTime : messages.get(position).appMessage.getServerMessage().getTimestamp();
        YsServiceActivity ysServiceActivity = null;
        if (activity instanceof YsServiceActivity) {
            ysServiceActivity = (YsServiceActivity) activity;
        }
        // During a pending refresh in YsServiceActivity, the row is compared with the next message
        // instead of the previous one.
        if (ysServiceActivity != null && ysServiceActivity.refreshPending) {
            if (position < messages.size() - 1) {
                Long nowMsgTime = messages.get(position + 1).localTime > 0 ? messages.get(position + 1).localTime : messages.get(position + 1).appMessage.getServerMessage().getTimestamp();
                if (lastMessageTime - nowMsgTime < 60) {
                    timestamp.setVisibility(View.GONE);
                } else {
                    timestamp.setVisibility(View.VISIBLE);
                    timestamp.setText(ChatUtils.formatChatTime(activity, lastMessageTime));
                }
            } else {
                // The last row has no next message, so on first load the one-shot
                // viewModel.message stands in as neighbour and is then cleared. A later bind of
                // that row therefore shows its time.
                if (viewModel.message != null && viewModel.firstLoad) {
                    Long nowMsgTime = viewModel.message.localTime > 0 ? viewModel.message.localTime : viewModel.message.appMessage.getServerMessage().getTimestamp();
                    if (lastMessageTime - nowMsgTime < 60) {
                        timestamp.setVisibility(View.GONE);
                    } else {
                        timestamp.setVisibility(View.VISIBLE);
                        timestamp.setText(ChatUtils.formatChatTime(activity, lastMessageTime));
                    }
                    viewModel.message = null;
                } else {
                    timestamp.setVisibility(View.VISIBLE);
                    timestamp.setText(ChatUtils.formatChatTime(activity, lastMessageTime));
                }
            }
        } else {
            // Normal case: compare with the previous row; the first row has none and uses
            // viewModel.message in the same one-shot way.
            if (position > 0) {
                Long nowMsgTime = messages.get(position - 1).localTime > 0 ? messages.get(position - 1).localTime : messages.get(position - 1).appMessage.getServerMessage().getTimestamp();
                // Example: a previous time of 1000 and a current time of 1030 differ by 30, so the
                // label is hidden; at 1100 the difference is 100 and the formatted time shows.
                if (lastMessageTime - nowMsgTime < 60) {
                    timestamp.setVisibility(View.GONE);
                } else {
                    timestamp.setVisibility(View.VISIBLE);
                    timestamp.setText(ChatUtils.formatChatTime(activity, lastMessageTime));
                }

            } else {
                // With no boundary message, or after it has been used once, the first row always
                // shows its time.
                if (viewModel.message != null && viewModel.firstLoad) {
                    Long nowMsgTime = viewModel.message.localTime > 0 ? viewModel.message.localTime : viewModel.message.appMessage.getServerMessage().getTimestamp();
                    if (lastMessageTime - nowMsgTime < 60) {
                        timestamp.setVisibility(View.GONE);
                    } else {
                        timestamp.setVisibility(View.VISIBLE);
                        timestamp.setText(ChatUtils.formatChatTime(activity, lastMessageTime));
                    }
                    viewModel.message = null;
                } else {
                    timestamp.setVisibility(View.VISIBLE);
                    timestamp.setText(ChatUtils.formatChatTime(activity, lastMessageTime));
                }
            }

        }
    }

    /**
     * Holder for text rows: the userName views form the own-side bubble and the content views the
     * received bubble, both in one layout toggled per message.
     */
    public static class TextMessageViewHolder extends MessageViewHolder {
        private TextView receiverNameText;
        private ImageView receiverAvatar;
        private ImageView userAvatar;
        private TextView senderAvatarText;
        private ImageView sendFailIcon;
        private ProgressBar sendProgress;
        private TextView timeText;
        private TextView contentText;
        private LinearLayout contentLayout;
        private LinearLayout userNameLayout;
        private TextView userNameText;

        public TextMessageViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tv_time);
            userNameText = itemView.findViewById(R.id.tv_user_post);
            userNameLayout = itemView.findViewById(R.id.ll_user_post);
            userAvatar = itemView.findViewById(R.id.iv_pic_user);
            contentText = itemView.findViewById(R.id.tv_msg_content);
            contentLayout = itemView.findViewById(R.id.rl_msg_content);
            receiverNameText = itemView.findViewById(R.id.tv_reciver_name);
            receiverAvatar = itemView.findViewById(R.id.iv_receiver_avatar);
            senderAvatarText = itemView.findViewById(R.id.tv_sender_avatar);
            sendProgress = itemView.findViewById(R.id.pb_send);
            sendFailIcon = itemView.findViewById(R.id.iv_send);
        }
    }

    /**
     * Holder for picture rows. Each side has a main picture and a clone found in the same row; the
     * clone is loaded with the same file and is shown only while the full-screen viewer is open.
     */
    public static class PictureMessageViewHolder extends MessageViewHolder {
        public MaskImageView picImage;
        public MaskImageView picCloneImage;
        public MaskImageView fromPicImage;
        public MaskImageView fromPicCloneImage;
        private LinearLayout leftMsgLayout;
        private LinearLayout rightMsgLayout;
        private ImageView userAvatar;
        private ImageView sendFailIcon;
        private ProgressBar sendProgress;
        private TextView timestampText;
        private TextView fromUserNameText;
        private TextView senderAvatarText;
        private ImageView receiverAvatar;

        public PictureMessageViewHolder(View itemView) {
            super(itemView);
            picImage = itemView.findViewById(R.id.miv_pic);
            picCloneImage = itemView.findViewById(R.id.miv_pic_clone);
            fromPicImage = itemView.findViewById(R.id.miv_FromPic);
            fromPicCloneImage = itemView.findViewById(R.id.miv_FromPic_clone);
            leftMsgLayout = itemView.findViewById(R.id.ll_left_msg);
            rightMsgLayout = itemView.findViewById(R.id.ll_right_msg);
            userAvatar = itemView.findViewById(R.id.iv_pic_user);
            sendProgress = itemView.findViewById(R.id.pb_pic_send);
            sendFailIcon = itemView.findViewById(R.id.iv_pic_send);
            timestampText = itemView.findViewById(R.id.timestamp);
            fromUserNameText = itemView.findViewById(R.id.tv_from_user_name);
            senderAvatarText = itemView.findViewById(R.id.tv_sender_avatar);
            receiverAvatar = itemView.findViewById(R.id.iv_receiver_avatar);
        }
    }

    /**
     * Holder for video rows; the empty views form a placeholder with its own cover and duration
     * that is shown while the player screen is open.
     */
    public static class VideoMessageViewHolder extends MessageViewHolder {
        public LinearLayout contentLayout;
        public LinearLayout emptyContentLayout;
        public ImageView videoCover;
        public ImageView emptyCover;
        public TextView durationText;
        public TextView emptyDurationText;
        private LinearLayout rightMsgLayout;
        private ImageView userAvatar;
        private TextView senderAvatarText;
        private ImageView sendFailIcon;
        private ProgressBar sendProgress;
        private TextView timestampText;

        public VideoMessageViewHolder(View itemView) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.ll_msgContent);
            emptyContentLayout = itemView.findViewById(R.id.ll_empty_Content);
            videoCover = itemView.findViewById(R.id.iv_pic);
            emptyCover = itemView.findViewById(R.id.empty_pic);
            durationText = itemView.findViewById(R.id.tv_duration);
            emptyDurationText = itemView.findViewById(R.id.tv_empty_duration);
            rightMsgLayout = itemView.findViewById(R.id.ll_right_msg);
            userAvatar = itemView.findViewById(R.id.iv_pic_user);
            senderAvatarText = itemView.findViewById(R.id.tv_sender_avatar);
            sendProgress = itemView.findViewById(R.id.pb_pic_send);
            sendFailIcon = itemView.findViewById(R.id.iv_pic_send);
            timestampText = itemView.findViewById(R.id.timestamp);

        }

    }

    /**
     * Common base so creation and binding share one holder type.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public MessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shows a 57 x 41 dp popup over a bubble; tapping it copies the text, shows a toast and
     * dismisses the popup.
     */
    public void showCopyPopup(LinearLayout linearLayout, boolean isLeft, String text) {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(activity).inflate(R.layout.layout_paster, null);
        final int popupHeight = (int) ChatUtils.dpToPx(activity, 41);
        final int popupWidth = (int) ChatUtils.dpToPx(activity, 57);
        final PopupWindow popup = new PopupWindow(view, popupWidth, popupHeight);
        // Focusable and outside-touchable with a transparent background, so a tap outside closes
        // the popup.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatUtils.copyToClipboard(activity, text);
                Toast.makeText(activity, R.string.copy_success, Toast.LENGTH_SHORT).show();
                if (popup.isShowing()) popup.dismiss();
            }
        });

        int screenWidth = ChatUtils.getScreenWidth(linearLayout.getContext());
        int measuredWidth = linearLayout.getMeasuredWidth();

        //linearLayout控件的宽度、高度
        int width = linearLayout.getMeasuredWidth();
        int height = linearLayout.getMeasuredHeight();
        // Centres the popup over the bubble and lifts it above. showAsDropDown starts below the
        // bubble, so subtracting the popup height, the bubble height and 20 leaves a 20 px gap.
        // Example: a 300 x 80 px bubble and a 114 x 82 px popup give xOffset 93 and yOffset 182.
        if (isLeft) {
            int xOffset = width / 2 - popupWidth / 2;//父布局宽度的一半 - 弹出窗宽度的一半
            int yOffset = popupHeight + height + 20;//弹出窗的高度 + 按钮的高度 + 20
            popup.showAsDropDown(linearLayout, xOffset, -yOffset);
        } else {
            int xOffset = width / 2 - popupWidth / 2;//父布局宽度的一半 - 弹出窗宽度的一半
            int yOffset = popupHeight + height + 20;//弹出窗的高度 + 按钮的高度 + 20
            popup.showAsDropDown(linearLayout, xOffset, -yOffset);//xoff,yoff基于预定义的中心的偏移。
        }
    }

    /**
     * Records the tapped row so refreshSendState knows which row to rebind.
     */
    private void markPending(int position) {
        this.pendingSend = true;
        this.pendingPosition = position;
    }

    /**
     * Clears pendingSend before posting the REFRESH_SEND_STATE payload, so the partial rebind of
     * the pending row hides its clones and resets its send indicators.
     */
    public void refreshSendState() {
        pendingSend = false;
        notifyItemChanged(pendingPosition, YsServiceActivity.REFRESH_SEND_STATE);
    }

    /**
     * Picks the main picture and clone for the tapped side and shows the clone, which stays over
     * the row until refreshSendState. The viewer receives the list from collectImagePaths and its
     * start index from countImagesBefore.
     */
    private void openBigPicture(boolean sentByMe, PictureMessageViewHolder pictureMessageViewHolder) {
        int adapterPosition = pictureMessageViewHolder.getAdapterPosition();
        markPending(adapterPosition);
        ArrayList<String> files = collectImagePaths();
        MaskImageView pic;
        MaskImageView viewClone;
        if (sentByMe) {
            pic = pictureMessageViewHolder.picImage;
            viewClone = pictureMessageViewHolder.picCloneImage;
        } else {
            pic = pictureMessageViewHolder.fromPicImage;
            viewClone = pictureMessageViewHolder.fromPicCloneImage;
        }
        viewClone.setVisibility(View.VISIBLE);
        transitionView = pic;
        ShowBigPicActivity.start(activity, files, countImagesBefore(adapterPosition, files), pic);
    }
}
