/*
 * Holds the look of the title bar as an immutable value built step by step. StyleBuilder collects
 * up to six settings through chained setters, and build copies them into final fields. Any setting
 * left unset keeps its Java default: null for the drawables and 0 for the sizes.
 */
package chat.ccsdk.com.chat.avatar;

import android.graphics.drawable.Drawable;

/**
 * Look of the title bar of the session list and chat screens.
 */
public class StyleConfig {
    public final Drawable avatarDrawable;
    public final Drawable nameBackground;
    public final int width;
    public final int height;
    public final float radius;
    public final int padding;

    /**
     * Copies the builder's values at build time, so later setter calls on the same builder do not
     * change a config already built; the drawables are shared by reference.
     */
    private StyleConfig(StyleBuilder builder) {
        avatarDrawable = builder.avatarDrawable;
        nameBackground = builder.nameBackground;
        width = builder.width;
        height = builder.height;
        radius = builder.radius;
        padding = builder.padding;
    }

    public static class StyleBuilder {
        private Drawable avatarDrawable;
        private Drawable nameBackground;
        private int width;
        private int height;
        private float radius;
        private int padding;

        public StyleBuilder setAvatarDrawable(Drawable avatarDrawable) {
            this.avatarDrawable = avatarDrawable;
            return this;
        }

        public StyleBuilder setNameBackground(Drawable nameBackground) {
            this.nameBackground = nameBackground;
            return this;
        }

        public StyleBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public StyleBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public StyleBuilder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public StyleBuilder setPadding(int padding) {
            this.padding = padding;
            return this;
        }

        /**
         * Can be called more than once, giving a separate config each time from the builder's
         * current values.
         */
        public StyleConfig build() {
            return new StyleConfig(this);
        }
    }
}
