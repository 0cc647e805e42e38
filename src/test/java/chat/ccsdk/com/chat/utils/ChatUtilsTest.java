/*
 * Exercises the pure helpers in ChatUtils under Robolectric: the rule that decides which messages
 * a team's chat shows, the chat and list time formats, substring bounds and the storage path.
 * Messages are built as LocalAppMessageBean around protobuf AppMessages, with the team id set on
 * the message's session.
 */
package chat.ccsdk.com.chat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import chat.ccsdk.com.chat.bean.LocalAppMessageBean;

import imcore.Imcore;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatUtilsTest {

    /**
     * Wraps a server message of the given type and content in a session whose team id is teamId.
     */
    private static LocalAppMessageBean message(String teamId, Imcore.Message.MessageType type, String content) {
        return new LocalAppMessageBean(Imcore.AppMessage.newBuilder().setServerMessage(Imcore.Message.newBuilder()
                .setType(type).setContent(content)
                .setSession(Imcore.Session.newBuilder().setTeam(Imcore.Team.newBuilder().setTeamId(teamId)))).build());
    }

    private static LocalAppMessageBean external(String teamId, String type) {
        // EXTERNAL messages carry JSON in their content. Its type field names the kind that the
        // filter checks, and the inner content is an empty JSON object.
        return message(teamId, Imcore.Message.MessageType.EXTERNAL, "{\"type\":\"" + type + "\",\"content\":\"{}\"}");
    }

    /** Which messages a chat with a team shows. */
    @Test
    public void messageFilter() {
        List<String> none = Collections.emptyList();
        // For an ordinary team the message's team must match and META messages are dropped. Among
        // EXTERNAL kinds, WELCOME shows while META and TEMPLATE_MERCHANT_PAYMENT do not.
        assertTrue(ChatUtils.shouldShowMessage("t1", message("t1", Imcore.Message.MessageType.TEXT, "hi"), none));
        assertFalse(ChatUtils.shouldShowMessage("t1", message("t2", Imcore.Message.MessageType.TEXT, "hi"), none));
        assertFalse(ChatUtils.shouldShowMessage("t1", message("t1", Imcore.Message.MessageType.META, "{}"), none));

        assertTrue(ChatUtils.shouldShowMessage("t1", external("t1", "WELCOME"), none));
        assertFalse(ChatUtils.shouldShowMessage("t1", external("t1", "META"), none));
        assertFalse(ChatUtils.shouldShowMessage("t1", external("t1", "TEMPLATE_MERCHANT_PAYMENT"), none));
        // The third argument lists EXTERNAL kinds to hide, and this also applies to the system
        // team below.
        List<String> hidden = Arrays.asList("END_MANUAL_SERVICE", "TRANSACTION_PUSH");
        assertFalse(ChatUtils.shouldShowMessage("t1", external("t1", "END_MANUAL_SERVICE"), hidden));

        // A system-message team shows only its push kinds, and no plain message.
        String system = "SYSTEM_MESSAGE_1";
        // For the team SYSTEM_MESSAGE_1 the three push kinds show, while WELCOME and plain TEXT do
        // not.
        assertTrue(ChatUtils.shouldShowMessage(system, external(system, "TRANSACTION_PUSH"), none));
        assertTrue(ChatUtils.shouldShowMessage(system, external(system, "SERVER_PUSH"), none));
        assertTrue(ChatUtils.shouldShowMessage(system, external(system, "SYSTEM_MESSAGE_PUSH"), none));
        assertFalse(ChatUtils.shouldShowMessage(system, external(system, "TRANSACTION_PUSH"), hidden));
        assertFalse(ChatUtils.shouldShowMessage(system, external(system, "WELCOME"), none));
        assertFalse(ChatUtils.shouldShowMessage(system, message(system, Imcore.Message.MessageType.TEXT, "hi"), none));
    }

    /** Chat times: today "HH:mm", yesterday with the word, older with the date; list times likewise. */
    @Test
    public void times() {
        Context context = RuntimeEnvironment.getApplication();
        // The framework's clock (DateUtils.isToday) runs from the test's clock; line it up with the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Sets today at 09:05; seconds and milliseconds keep their current values, which the
        // minute-level format drops.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 5);
        // formatChatTime and formatSessionTime take seconds since the epoch, hence the division;
        // formatFullDateTime below takes milliseconds.
        long now = today.getTimeInMillis() / 1000;
        assertEquals("09:05", ChatUtils.formatChatTime(context, now));
        assertEquals("09:05", ChatUtils.formatSessionTime(context, now));

        Calendar old = Calendar.getInstance();
        old.set(2020, Calendar.MARCH, 4, 18, 32, 0);
        old.set(Calendar.MILLISECOND, 0);
        long then = old.getTimeInMillis() / 1000;
        // 4 March 2020 at 18:32 gives the full date with minutes in the chat, an unpadded 2020/3/4
        // in the list, and seconds in the full form.
        assertEquals("2020-03-04 18:32", ChatUtils.formatChatTime(context, then));
        assertEquals("2020/3/4", ChatUtils.formatSessionTime(context, then));
        assertEquals("2020-03-04 18:32:00", ChatUtils.formatFullDateTime(old.getTimeInMillis()));

        Calendar yesterday = Calendar.getInstance();
        // Skipped on the first day of the year, so the yesterday case is checked only when
        // yesterday falls in the same year.
        if (yesterday.get(Calendar.DAY_OF_YEAR) > 1) {
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            yesterday.set(Calendar.HOUR_OF_DAY, 23);
            yesterday.set(Calendar.MINUTE, 0);
            long y = yesterday.getTimeInMillis() / 1000;
            assertEquals("昨天 23:00", ChatUtils.formatChatTime(context, y));
            assertEquals("昨天", ChatUtils.formatSessionTime(context, y));
        }

        // The end index is exclusive, so 0 to 5 on six characters keeps the first five; a null
        // string gives the empty string.
        assertEquals("abcde", ChatUtils.safeSubstring("abcdef", 0, 5));
        assertEquals("", ChatUtils.safeSubstring("abcdef", 0, 6));
        assertEquals("", ChatUtils.safeSubstring(null, 0, 1));
    }

    /** With the storage unmounted there is no external storage path. */
    @Test
    public void noStoragePathWhileUnmounted() {
        // Robolectric reports the external storage as unmounted, and no path comes back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(ChatUtils.getExternalStoragePath());
    }
}
