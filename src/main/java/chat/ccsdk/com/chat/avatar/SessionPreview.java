package chat.ccsdk.com.chat.avatar;

import android.content.Context;

import chat.ccsdk.com.chat.R;

import imcore.Imcore;

/**
 * Text shown for a session's last message in the session list. Hosts subclass it for their own
 * message kinds.
 */
public class SessionPreview {

    public String getPreview(Context context, Imcore.AppSession session) {
        if (!session.hasLastMessage()) {
            return "";
        }
        Imcore.Message message = session.getLastMessage().getServerMessage();
        switch (message.getType()) {
            case TEXT:
                return message.getContent();
            case IMAGE:
                return context.getString(R.string.preview_image);
            case VIDEO:
                return context.getString(R.string.preview_video);
            default:
                return "";
        }
    }
}
