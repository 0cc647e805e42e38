/*
 * Keeps a notification's content alive after the app's task is removed, and stores an unread badge
 * count. DetectService copies the notification extras from each start intent into its fields. When
 * the user removes the task, onTaskRemoved packs those fields back into a clear_app broadcast to
 * AlarmReceiver. AlarmReceiver treats that broadcast and the delay_notification alarms from
 * LocalNotificationHelper alike: it reads the same extras and publishes them through
 * NotificationPublisher. BadgePrefs keeps the badge counter in private SharedPreferences behind a
 * lazily created singleton.
 */
package com.fenbefen.localnotificationfunction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * 延迟推送, 用户清除了前台, 延迟时间到再通知等
 */
public class ExtFuncUtils {

    /**
     * Holds the content of the most recent start request until task removal. Before any start
     * intent the fields are 0 or null, so a removal then broadcasts a request that fails
     * BaseNotification.isValid and is only logged.
     */
    public static class DetectService extends Service {

        private int icon;
        private int notifyId;
        private String message;
        private String title;
        private int sound;
        private String activity;

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // A sticky restart brings no intent, and there is nothing to read.
            if (intent == null) {
                return START_STICKY;
            }
            // Each start overwrites all six fields, so only the last started notification is kept.
            // Missing int extras default to 0 and missing strings to null.
            icon = intent.getIntExtra(LocalNotificationHelper.IntentExtras.EXTRA_ICON, 0);
            message = intent.getStringExtra(LocalNotificationHelper.IntentExtras.EXTRA_MSG);
            title = intent.getStringExtra(LocalNotificationHelper.IntentExtras.EXTRA_TITLE);
            sound = intent.getIntExtra(LocalNotificationHelper.IntentExtras.EXTRA_SOUND, 0);
            activity = intent.getStringExtra(LocalNotificationHelper.IntentExtras.EXTRA_ACTIVITY);
            notifyId = intent.getIntExtra(LocalNotificationHelper.IntentExtras.EXTRA_NOTIFY_ID, 0);
            // A sticky restart delivers no intent, so the fields keep whatever this instance
            // already holds.
            return START_STICKY;
        }

        @Override
        public void onTaskRemoved(Intent rootIntent) {
            // The explicit component plus the clear action routes this to AlarmReceiver.onReceive,
            // which reads back the same six keys written here.
            Intent intent = new Intent(DetectService.this, AlarmReceiver.class);
            intent.setAction(AlarmReceiver.clearAction);
            intent.putExtra(LocalNotificationHelper.IntentExtras.EXTRA_ICON, icon);
            intent.putExtra(LocalNotificationHelper.IntentExtras.EXTRA_MSG, message);
            intent.putExtra(LocalNotificationHelper.IntentExtras.EXTRA_NOTIFY_ID, notifyId);
            intent.putExtra(LocalNotificationHelper.IntentExtras.EXTRA_TITLE, title);
            intent.putExtra(LocalNotificationHelper.IntentExtras.EXTRA_SOUND, sound);
            intent.putExtra(LocalNotificationHelper.IntentExtras.EXTRA_ACTIVITY, activity);
            sendBroadcast(intent);
            super.onTaskRemoved(rootIntent);
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            // Returning null refuses binding, so the service can only be started.
            return null;
        }
    }

    public static class AlarmReceiver extends BroadcastReceiver {

        public final static String clearAction = "clear_app";
        public final static String delayAction = "delay_notification";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both known actions lead to the same publish path; any other action is ignored.
            if (intent.getAction().equals(clearAction)) {
                showNotification(context, intent);
            } else if (intent.getAction().equals(delayAction)) {
                showNotification(context, intent);
            }
        }

        /**
         * Missing int extras fall back to 0, so an intent without an icon gives smallIcon 0 and is
         * rejected by isValid. Alarms built by scheduleNotification carry all six extras.
         */
        private void showNotification(Context context, Intent sender) {
            LocalNotificationHelper.NotificationPublisher notification =
                    new LocalNotificationHelper.NotificationPublisher(context);
            notification.publishWithActivity(
                    sender.getIntExtra(LocalNotificationHelper.IntentExtras.EXTRA_NOTIFY_ID, 0),
                    sender.getIntExtra(LocalNotificationHelper.IntentExtras.EXTRA_ICON, 0),
                    sender.getStringExtra(LocalNotificationHelper.IntentExtras.EXTRA_TITLE),
                    sender.getStringExtra(LocalNotificationHelper.IntentExtras.EXTRA_MSG),
                    sender.getIntExtra(LocalNotificationHelper.IntentExtras.EXTRA_SOUND, 0),
                    sender.getStringExtra(LocalNotificationHelper.IntentExtras.EXTRA_ACTIVITY)
            );
        }
    }

    public static class BadgePrefs {

        /**
         * Created on the first getInstance call and reused after that; later calls ignore their
         * context argument.
         */
        private static BadgePrefs instance;
        protected final String prefsName = "localnotification.function.localnotification.LocalNotificationPrefs";
        protected final String badgeKey = "localnotification.function.localnotification.BadgeCount";

        private final SharedPreferences prefs;

        BadgePrefs(Context context) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }

        public static BadgePrefs getInstance(Context context) {
            // Locking on the class object makes the lazy creation happen only once, even with
            // concurrent callers.
            synchronized (BadgePrefs.class) {
                if (instance == null) {
                    instance = new BadgePrefs(context);
                }
                return instance;
            }
        }

        /**
         * A missing key counts as 0, so the first call after clearBadge returns 1; a stored 4
         * returns 5. apply updates the in-memory value at once and writes to disk in the
         * background.
         */
        public int incrementBadge() {
            int count = prefs.getInt(badgeKey, 0);
            int newC = count + 1;
            prefs.edit().putInt(badgeKey, newC).apply();
            return newC;
        }

        public void clearBadge() {
            // Removing the key rather than writing 0 lets incrementBadge start again at 1 through
            // its default.
            prefs.edit().remove(badgeKey).apply();
        }
    }
}
