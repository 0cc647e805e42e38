/*
 * Holds the sessions to show, filtered through the title style, and binds each one to a row. Three
 * lookups fall back to fresh default objects when SessionManager has none registered. titleStyle
 * decides hiding and whether the avatar initial is shown, avatarStyle decides whether a built-in
 * avatar is used, and preview builds the last-message text. titleOf is shared with the activity so
 * the row and the opened chat carry the same name. Row taps go to one listener along with the
 * bound session.
 */
package chat.valririx.com.chat.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.avatar.ChatStyle;
import chat.ccsdk.com.chat.avatar.SessionPreview;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.utils.ChatUtils;
import chat.ccsdk.com.chat.utils.ImageLoader;

import imcore.Imcore;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the session list: avatar (built-in one for badged teams, the team's picture, else the
 * name's first letter), title, last-message preview, time and unread count. The host's registered
 * providers decide each of these; the SDK's defaults stand in for those not registered.
 */
public class ConversationListAdapter extends RecyclerView.Adapter<ConversationListAdapter.SessionViewHolder> {
    private final Context context;
    /**
     * A filtered copy of the last list given to setSessions. Adapter positions index into it.
     */
    private final List<Imcore.AppSession> sessions = new ArrayList<>();
    private OnSessionClickListener clickListener;

    public ConversationListAdapter(Context context) {
        this.context = context;
    }

    public void setOnSessionClickListener(OnSessionClickListener listener) {
        clickListener = listener;
    }

    /**
     * Keeps the sessions the title provider does not hide.
     */
    public void setSessions(List<Imcore.AppSession> list) {
        // Looked up once for the whole list rather than once per session.
        ChatStyle titleStyle = titleStyle();
        sessions.clear();
        for (Imcore.AppSession session : list) {
            if (!titleStyle.isHidden(session.getServerSession().getTeam().getTeamId())) {
                sessions.add(session);
            }
        }
        // Full refresh, since the list may have changed anywhere.
        notifyDataSetChanged();
    }

    private ChatStyle titleStyle() {
        ChatStyle style = SessionManager.getInstance().titleProvider;
        // With no provider registered, a new default ChatStyle is built on every call, including
        // on every bind.
        return style != null ? style : new ChatStyle(context);
    }

    private ChatStyle avatarStyle() {
        // The avatar style comes from the field named sessionClickListener, with the same default
        // fallback.
        ChatStyle style = SessionManager.getInstance().sessionClickListener;
        return style != null ? style : new ChatStyle(context);
    }

    private SessionPreview preview() {
        SessionPreview preview = SessionManager.getInstance().sessionPreview;
        return preview != null ? preview : new SessionPreview();
    }

    /**
     * The team's name; a chat with a user alone is named after the other user.
     */
    public static String titleOf(Imcore.Session session) {
        // The team name comes first. Otherwise, if userA is the current user the title names
        // userB, else userA, and an empty user name falls back to the user id. For example, with
        // an empty team name, userA as the current user and a nameless userB, the title is userB's
        // id.
        if (!TextUtils.isEmpty(session.getTeam().getName())) {
            return session.getTeam().getName();
        }
        Imcore.User other = session.getUserA().getUserId().equals(SessionManager.currentUserId)
                ? session.getUserB() : session.getUserA();
        return TextUtils.isEmpty(other.getUserName()) ? other.getUserId() : other.getUserName();
    }

    @NonNull
    @Override
    public SessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new SessionViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_conversation, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final SessionViewHolder holder, int position) {
        final Imcore.AppSession session = sessions.get(position);
        Imcore.Team team = session.getServerSession().getTeam();
        String teamId = team.getTeamId();
        final String title = titleOf(session.getServerSession());
        holder.nameText.setText(title);
        // The preview is shown only when the session has a last message. Otherwise the text is
        // cleared, because recycled rows keep their old text.
        holder.lastMessageText.setText(session.hasLastMessage() ? preview().getPreview(context, session) : "");
        long time = session.getLastMessage().getServerMessage().getTimestamp();
        // A timestamp of 0 or below leaves the time blank.
        holder.timeText.setText(time > 0 ? ChatUtils.formatSessionTime(context, time) : "");
        int unread = session.getUnreadCount();
        holder.unreadText.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        // For example, 0 hides the badge, 7 shows 7, and 150 shows 99+.
        holder.unreadText.setText(unread > 99 ? "99+" : String.valueOf(unread));

        final ChatStyle titleStyle = titleStyle();
        final int avatarIndex = team.getAvatarIndex();
        // When this is false, showInitial gets an empty name, so the placeholder shows only its
        // background.
        final boolean showInitial = titleStyle.isShowTimestamp(teamId);
        ChatStyle avatarStyle = avatarStyle();
        // Avatar priority: the built-in drawable for this index when the avatar style asks for a
        // badge, else the team's picture from its URL, else the initial placeholder. Each branch
        // sets both visibilities because rows are recycled.
        if (avatarStyle.isShowBadge(teamId)) {
            holder.avatarImage.setVisibility(View.VISIBLE);
            holder.avatarNameText.setVisibility(View.GONE);
            holder.avatarImage.setImageDrawable(avatarStyle.getAvatarDrawableAt(avatarIndex));
        } else if (!TextUtils.isEmpty(team.getAvatarUrl())) {
            holder.avatarImage.setVisibility(View.VISIBLE);
            holder.avatarNameText.setVisibility(View.GONE);
            ImageLoader.loadImage(team.getAvatarUrl(), holder.avatarImage, new ImageLoader.LoadCallback() {
                @Override
                public void onFailed() {
                    // A failed download falls back to the same placeholder as a team with no URL.
                    holder.showInitial(titleStyle, avatarIndex, showInitial ? title : "");
                }
            });
        } else {
            holder.showInitial(titleStyle, avatarIndex, showInitial ? title : "");
        }
        // Reset on every bind so that a recycled row reports the session now bound to it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onSessionClick(session);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    public interface OnSessionClickListener {
        void onSessionClick(Imcore.AppSession session);
    }

    /**
     * Looks up each row view once, at creation, so binds don't search the view tree.
     */
    static class SessionViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarImage;
        final TextView avatarNameText;
        final TextView nameText;
        final TextView lastMessageText;
        final TextView timeText;
        final TextView unreadText;

        SessionViewHolder(View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.iv_avatar);
            avatarNameText = itemView.findViewById(R.id.tv_avatar_name);
            nameText = itemView.findViewById(R.id.tv_session_name);
            lastMessageText = itemView.findViewById(R.id.tv_last_message);
            timeText = itemView.findViewById(R.id.tv_time);
            unreadText = itemView.findViewById(R.id.tv_unread);
        }

        /**
         * Hides the picture and shows a text placeholder. Its background comes from the title
         * style for the avatar index, and its text is cut from the name starting at the first
         * character.
         */
        void showInitial(ChatStyle style, int avatarIndex, String name) {
            avatarImage.setVisibility(View.GONE);
            avatarNameText.setVisibility(View.VISIBLE);
            avatarNameText.setBackground(style.getNameBackgroundById(avatarIndex));
            avatarNameText.setText(ChatUtils.safeSubstring(name, 0, 1));
        }
    }
}
