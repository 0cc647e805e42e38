package chat.ccsdk.com.chat.avatar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

/**
 * Avatar and name-initial policy of the chat screens, per team. Hosts subclass it and register it
 * on SessionManager.
 */
public class ChatStyle {
    private static final int[] COLORS = {0xff5b8def, 0xff43b581, 0xfff0a34a, 0xffe0605b, 0xff9a6fd8};

    protected Context context;

    public ChatStyle(Context context) {
        this.context = context;
    }

    /**
     * A chat with a team (not a user-to-user chat).
     */
    public boolean isTeamChat(String teamId) {
        return !TextUtils.isEmpty(teamId);
    }

    /**
     * true: the avatar of this id is drawn transformed and with the indexed background.
     */
    public boolean isHidden(String id) {
        return false;
    }

    /**
     * true: this id uses the indexed built-in avatars.
     */
    public boolean isShowBadge(String id) {
        return false;
    }

    /**
     * true: the first letter of the name is drawn where no avatar exists.
     */
    public boolean isShowTimestamp(String id) {
        return true;
    }

    public Drawable getAvatarDrawableAt(int index) {
        return circle(COLORS[Math.floorMod(index, COLORS.length)]);
    }

    public Drawable getAvatarBackgroundAt(int index) {
        return getNameBackgroundAt(index);
    }

    public Drawable getNameBackgroundAt(int index) {
        return circle(COLORS[Math.floorMod(index, COLORS.length)]);
    }

    public Drawable getNameBackgroundById(int id) {
        return getNameBackgroundAt(id);
    }

    public Drawable getNameBackground(String teamId) {
        return getNameBackgroundAt(teamId == null ? 0 : teamId.hashCode());
    }

    private static Drawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }
}
