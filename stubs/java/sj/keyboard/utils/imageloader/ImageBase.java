/*
 * Stand-in for the XhsEmoticonsKeyboard library (sj.keyboard, with its AndroidEmoji set com.sj.emoji):
 * only the members the chat screen calls, written for this project.
 */
package sj.keyboard.utils.imageloader;

/** Picture uris of the keyboard: scheme:// followed by a name or a path. */
public class ImageBase {

    public enum Scheme {
        FILE("file"),
        DRAWABLE("drawable");

        private final String scheme;
        private final String prefix;

        Scheme(String scheme) {
            this.scheme = scheme;
            this.prefix = scheme + "://";
        }

        public String toUri(String path) {
            return prefix + path;
        }

        public boolean belongsTo(String uri) {
            return uri != null && uri.startsWith(prefix);
        }

        public String crop(String uri) {
            return uri.substring(prefix.length());
        }
    }
}
