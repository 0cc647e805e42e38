package chat.ccsdk.com.cc.data;

import android.support.annotation.DrawableRes;

import chat.ccsdk.com.cc.R;

/**
 * Built-in avatar art picked by an avatar index (any int; it wraps around).
 */
public class AvatarBackgroundProvider {
    private static final int[] BACKGROUNDS = {R.drawable.cc_avatar_bg_0, R.drawable.cc_avatar_bg_1,
            R.drawable.cc_avatar_bg_2, R.drawable.cc_avatar_bg_3};
    private static final int[] AVATARS = {R.drawable.cc_avatar_0, R.drawable.cc_avatar_1,
            R.drawable.cc_avatar_2, R.drawable.cc_avatar_3};
    private static final AvatarBackgroundProvider INSTANCE = new AvatarBackgroundProvider();

    public static AvatarBackgroundProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Background behind a name's first letter.
     */
    @DrawableRes
    public int getBackgroundRes(int index) {
        return BACKGROUNDS[Math.floorMod(index, BACKGROUNDS.length)];
    }

    /**
     * Avatar picture of a team or agent.
     */
    @DrawableRes
    public int getAvatarRes(int index) {
        return AVATARS[Math.floorMod(index, AVATARS.length)];
    }

    /**
     * The user's own avatar picture.
     */
    @DrawableRes
    public int getIconRes(int index) {
        return getAvatarRes(index);
    }
}
