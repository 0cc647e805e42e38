/*
 * Robolectric tests that start the game activity, call the static methods of
 * LocalNotificationHelper and check what they leave behind through the shadows of the notification
 * and alarm services, the badge preferences and the intents the activity starts. setUp clears the
 * static BadgePrefs instance before the game starts and then takes both shadows from the new
 * activity. tearDown cancels delayed notifications while the activity still exists, then destroys
 * it. The tests cover posting now and after an alarm, each notification's content intent, the
 * sticky DetectService restart, cancelling by id, last or all, and the badge and
 * disabled-notification prompt.
 */
package com.fenbefen.localnotificationfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.app.release.R;
import com.callenia.controller.GameTestSupport;
import com.callenia.main.MainGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game posts local notifications now or later, cancels them and clears the badge. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationHelperTest {
    private ActivityController<MainGameActivity> running;
    private MainGameActivity game;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // the badge store keeps the first context it is given for the process
        ReflectionHelpers.setStaticField(ExtFuncUtils.BadgePrefs.class, "instance", null);
        running = GameTestSupport.startGame();
        game = running.get();
        notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        LocalNotificationHelper.cancelAllDelayed(game);
        running.pause().stop().destroy();
    }

    /**
     * Every notification here has its title as title, the title plus " message" as text, a fixed
     * icon and MainGameActivity as target. For example, publish(2, 60, "Tournament") asks for id 2
     * to appear after 60 seconds with the text "Tournament message".
     */
    private void publish(int id, int delaySec, String title) {
        LocalNotificationHelper.publishNotification(game, id, delaySec, title, title + " message",
                R.drawable.icon32, MainGameActivity.class);
    }

    /**
     * Collects the request code of the PendingIntent behind each scheduled alarm, in the order the
     * shadow lists them. The cancel test compares these with notification ids, so it relies on the
     * helper using the id as the request code.
     */
    private List<Integer> scheduledIds() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getRequestCode());
        }
        return ids;
    }

    /**
     * Tapping the notification must start MainGameActivity and carry the notification text under
     * MESSAGE_EXTRA.
     */
    private static void assertOpensTheGame(Notification notification, String message) {
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainGameActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(message, open.getStringExtra(LocalNotificationHelper.BaseNotification.MESSAGE_EXTRA));
    }

    @Test
    public void postsNowAndWhenTheAlarmFires() {
        // A delay of 0 posts the notification at once under the given id.
        publish(1, 0, "Bonus");
        Notification now = notifications.getNotification(1);
        assertEquals("Bonus", now.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bonus message", now.extras.getString(Notification.EXTRA_TEXT));
        assertOpensTheGame(now, "Bonus message");

        publish(2, 60, "Tournament");
        // With a 60 second delay nothing is posted yet. Instead an RTC_WAKEUP alarm is set for
        // about now plus 60000 ms, with 2000 ms allowed for the time between scheduling and this
        // check.
        assertNull(notifications.getNotification(2));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 60000) < 2000);
        // Firing the alarm only delivers its PendingIntent; idling the main looper runs the queued
        // work that posts notification 2.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification later = notifications.getNotification(2);
        assertEquals("Tournament", later.extras.getString(Notification.EXTRA_TITLE));
        assertOpensTheGame(later, "Tournament message");
    }

    @Test
    public void eachNotificationOpensTheGameWithItsOwnMessage() {
        // Two notifications posted back to back must keep different texts in their content
        // intents, so neither PendingIntent takes over the other's extras.
        publish(1, 0, "One");
        publish(2, 0, "Two");
        assertOpensTheGame(notifications.getNotification(1), "One message");
        assertOpensTheGame(notifications.getNotification(2), "Two message");
    }

    @Test
    public void theServiceRestartedWithoutAnIntentKeepsRunning() {
        ExtFuncUtils.DetectService service = Robolectric.buildService(ExtFuncUtils.DetectService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
    }

    @Test
    public void cancelsTheDelayedOnesItNames() {
        // Three delayed notifications with ids 2, 3 and 4, and one shown at once with id 1.
        publish(2, 60, "Two");
        publish(3, 120, "Three");
        publish(4, 180, "Four");
        publish(1, 0, "One");

        // Cancelling id 2 leaves alarms 3 and 4, and cancelLastDelayed then drops 4, the last one
        // scheduled. The shown notification 1 stays until cancelAllDelayed, which also clears
        // posted notifications.
        LocalNotificationHelper.cancelDelayed(game, 2);
        assertEquals(Arrays.asList(3, 4), scheduledIds());
        LocalNotificationHelper.cancelLastDelayed(game);
        assertEquals(Arrays.asList(3), scheduledIds());
        assertEquals(1, notifications.size());
        LocalNotificationHelper.cancelAllDelayed(game);
        assertTrue(scheduledIds().isEmpty());
        assertEquals(0, notifications.size());
    }

    @Test
    public void resetBadgeClearsTheCountAndNotificationsOffShowThePrompt() {
        publish(1, 0, "One");
        publish(2, 0, "Two");
        // These are the preference file and key that hold the badge count. Each immediate post
        // adds one, so two posts give 2, and resetBadge removes the key instead of writing 0.
        String prefs = "localnotification.function.localnotification.LocalNotificationPrefs";
        String count = "localnotification.function.localnotification.BadgeCount";
        assertEquals(2, game.getSharedPreferences(prefs, Context.MODE_PRIVATE).getInt(count, 0));
        LocalNotificationHelper.resetBadge(game);
        assertFalse(game.getSharedPreferences(prefs, Context.MODE_PRIVATE).contains(count));

        // With notifications off, publishing posts nothing and shows a dialog, which appears only
        // once the main looper runs. Its positive button opens this package's notification
        // settings.
        notifications.setNotificationsEnabled(false);
        publish(5, 0, "Five");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(5));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您现在无法收到新消息通知，请到系统设置中开启", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(game.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
