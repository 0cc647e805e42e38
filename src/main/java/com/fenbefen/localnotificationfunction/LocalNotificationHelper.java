/*
 * Posts local notifications at once, after a delay or repeatedly, and cancels them again. A
 * request goes from publishNotification through publishNotificationWithPrompt, which either
 * dispatches it or shows a settings dialog, to dispatchNotification. dispatchNotification either
 * posts at once through NotificationPublisher or hands off to scheduleNotification.
 * scheduleNotification sets an AlarmManager alarm whose broadcast reaches
 * ExtFuncUtils.AlarmReceiver, which publishes the same way later. NotificationPublisher fills a
 * DefaultNotification through the chained setters of BaseNotification, and show() validates, posts
 * and raises the launcher badge. The cancel methods undo posts, alarms and Timers by notifyId,
 * which also serves as the PendingIntent request code.
 */
package com.fenbefen.localnotificationfunction;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Static state is shared by all callers. lastNotifyId is the id last posted by doNotify,
 * lastDelayedId the id last scheduled, delayedIds every id scheduled. timers maps ids to pending
 * Timers.
 */
public class LocalNotificationHelper {

    /**
     * Delay value that means post at once; dispatchNotification compares it with the int delaySec
     * after widening.
     */
    public static final long NO_DELAY = 0;
    private static int lastNotifyId;
    private static int lastDelayedId;
    private static final Set<Integer> delayedIds = new HashSet<>();
    /**
     * Shared scratch slot: scheduleNotification stores its alarm broadcast here and doNotify its
     * content intent, and each uses the value right after assigning it.
     */
    private static PendingIntent pendingIntent;
    /**
     * Fetched again from the context right before each use, so it is never read unset.
     */
    private static AlarmManager alarmManager;
    /**
     * Null whenever no Timer is pending: scheduleTimerNotification creates the map lazily, and the
     * map goes back to null once emptied.
     */
    private static ConcurrentHashMap<Integer, Timer> timers;

    /**
     * 发通知, 打开通知栏
     *
     * @param context      context
     * @param notifyId     id
     * @param delaySec     SECONDS
     * @param title        标题
     * @param icon         icon资源
     * @param message      推送message
     * @param activityName 推送的activity
     */
    public static void publishNotification(Context context, int notifyId,
                                           int delaySec, String title, String message,
                                           @DrawableRes int icon, Class<? extends Activity> activityName) {
        // Delegates with fixed dialog title, message and button labels for the case where
        // notifications are off.
        publishNotificationWithPrompt(context, notifyId, delaySec, title, message, icon,
                activityName, "讯息", "您现在无法收到新消息通知，请到系统设置中开启", "前往开启", "取消");
    }

    /**
     * 发通知, 并弹框提示去打开通知栏,如果通知栏没打开的话
     *
     * @param context       context
     * @param delaySec      SECONDS
     * @param title         标题
     * @param dialogTitle   弹框标题
     * @param dialogMessage 弹框内容
     * @param positiveStr   去允许
     * @param negativeStr   取消
     */
    protected static void publishNotificationWithPrompt(final Context context, int notifyId,
                                                        int delaySec, String title,
                                                        String message, @DrawableRes int icon,
                                                        Class<? extends Activity> activityName,
                                                        final String dialogTitle, final String dialogMessage,
                                                        final String positiveStr, final String negativeStr) {
        boolean enabled = NotificationUtils.isNotificationEnabled(context);
        if (enabled) {
            Log.d("LocalNotificaitonHelper", "notification enable.");
            // Passes isRepeat false and soundRes 0, so doNotify falls back to the default sound,
            // vibration and lights below O. A delaySec of 0 posts at once; any other value
            // schedules an alarm.
            dispatchNotification(context, notifyId, delaySec, false, icon, title, message, 0, activityName);
        } else {
            // On this path nothing is posted or scheduled; only the dialog appears. The context
            // must be an Activity here, because it is cast to reach runOnUiThread.
            Log.d("LocalNotificaitonHelper", "notification disable.");
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NotificationUtils.showDialog(context, dialogTitle, dialogMessage, positiveStr, negativeStr,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The positive button hands off to
                                    // NotificationUtils.openNotificationSettings; the requested
                                    // notification is not retried afterwards.
                                    NotificationUtils.openNotificationSettings(context);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            });
        }
    }

    /**
     * 直接通知或延迟通知
     *
     * @param context      context
     * @param delaySec     SECONDS
     * @param title        标题
     * @param notifyId     通知id
     * @param icon         icon
     * @param message      通知message
     * @param soundRes     noti音效资源
     * @param activityName 通知点击的activity
     */
    protected static void dispatchNotification(Context context, int notifyId, int delaySec, boolean isRepeat,
                                               int icon, String title, String message, int soundRes,
                                               Class activityName) {
        // Posting at once needs both a zero delay and no repeat. A repeat with delay 0 still goes
        // through AlarmManager, with an interval of 0 ms.
        if (delaySec == NO_DELAY && !isRepeat) {
            //直接
            NotificationPublisher notification = new NotificationPublisher(context);
            notification.publishWithClass(notifyId, icon, title, message, soundRes, activityName);
        } else {
            //使用alarm manager, 要延迟
            scheduleNotification(context, notifyId, delaySec, isRepeat, icon, title, message, soundRes, activityName);
        }
    }

    /**
     * Removes only a shown notification; any alarm or Timer for the id stays armed, unlike with
     * cancelDelayed.
     */
    protected static void cancelNotification(Context context, int notifyId) {
        DefaultNotification noti = new DefaultNotification(context);
        noti.cancelById(notifyId);
    }

    /**
     * Clears every notification this app has posted, and leaves alarms and delayedIds untouched.
     */
    protected static void clearNotifications(Context context) {
        DefaultNotification noti = new DefaultNotification(context);
        noti.cancelAll();
    }

    /**
     * Clears every shown notification and cancels the alarm of every id scheduled.
     */
    public static void cancelAllDelayed(Context context) {
        DefaultNotification noti = new DefaultNotification(context);
        noti.cancelAll();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Covers only alarm-based schedules; Timers held in timers stay pending.
        for (int notifyId : delayedIds) {
            // A freshly built PendingIntent still cancels the alarm, because PendingIntent
            // matching compares component, action and request code (the notifyId) but not extras,
            // so it matches the one made in scheduleNotification.
            alarmManager.cancel(createDelayIntent(context, notifyId));
        }
        // The set is cleared after the loop, because removing items inside the for-each would
        // throw ConcurrentModificationException.
        delayedIds.clear();
    }

    private static PendingIntent createDelayIntent(Context context, int notifyId) {
        // Rebuilds the alarm key from the same component, action and request code that
        // scheduleNotification uses.
        Intent intent = new Intent(context, ExtFuncUtils.AlarmReceiver.class);
        intent.setAction(ExtFuncUtils.AlarmReceiver.delayAction);
        return PendingIntent.getBroadcast(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Targets the id last scheduled.
     */
    public static void cancelLastDelayed(Context context) {
        // Before any schedule, lastDelayedId is 0, so id 0 is the one cancelled.
        cancelDelayed(context, lastDelayedId);
    }

    /**
     * Covers all three places an id can live: the shown notification, its AlarmManager alarm and a
     * pending Timer. Cancelling an alarm that no longer exists does nothing.
     */
    public static void cancelDelayed(Context context, int notifyId) {
        DefaultNotification noti = new DefaultNotification(context);
        noti.cancelById(notifyId);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createDelayIntent(context, notifyId));
        // The null check is needed because timers goes back to null when empty; setting it to null
        // again below keeps that rule.
        if (timers != null && !timers.isEmpty()) {
            Timer timer = timers.remove(notifyId);
            if (timer != null) {
                timer.cancel();
            }
            if (timers.isEmpty()) {
                timers = null;
            }
        }
    }

    /**
     * 重置计数器
     *
     * @param context context
     */
    public static void resetBadge(Context context) {
        // The stored count is cleared even on launchers without badge support, where doNotify
        // showed it through setNumber instead.
        boolean enabled = ShortcutBadger.isBadgeCounterSupported(context);
        if (enabled) {
            ShortcutBadger.removeCount(context);
        }
        ExtFuncUtils.BadgePrefs.getInstance(context).clearBadge();
    }

    /**
     * 使用alarm manager延迟
     *
     * @param context      context
     * @param delaySec     SECONDS
     * @param title        标题
     * @param message      通知message
     * @param soundRes     notificaiton声音
     * @param activityName 通知点击的activitytName
     */
    protected static void scheduleNotification(Context context, int notifyId, int delaySec,
                                               boolean isRepeat, int icon,
                                               String title, String message, int soundRes, Class activityName) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ExtFuncUtils.AlarmReceiver.class);
        intent.setAction(ExtFuncUtils.AlarmReceiver.delayAction);
        intent.putExtra(IntentExtras.EXTRA_ICON, icon);
        intent.putExtra(IntentExtras.EXTRA_MSG, message);
        intent.putExtra(IntentExtras.EXTRA_NOTIFY_ID, notifyId);
        intent.putExtra(IntentExtras.EXTRA_TITLE, title);
        intent.putExtra(IntentExtras.EXTRA_SOUND, soundRes);
        // activityName must not be null. Only its name string travels in the intent, and doNotify
        // later resolves the target by that name.
        intent.putExtra(IntentExtras.EXTRA_ACTIVITY, activityName.getName());

        // Using notifyId as the request code gives each id its own alarm. Scheduling the same id
        // again replaces its extras through FLAG_UPDATE_CURRENT and its trigger time, while
        // different ids coexist.
        pendingIntent = PendingIntent.getBroadcast(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        lastDelayedId = notifyId;
        delayedIds.add(notifyId);
        // The trigger time is wall-clock now plus delaySec; for example, now 1,000,000 ms with
        // delaySec 90 gives 1,090,000 ms.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delaySec);
        Log.d("Publish", "publishNotificationViaDelay delaySec " + delaySec);
        Log.d("Publish", "publishNotificationViaDelay calendar.getTimeInMillis() " + calendar.getTimeInMillis());
        if (isRepeat) {
            // The first run comes after one delay, then every delaySec seconds. The 1000L forces
            // long math: delaySec 3,000,000 gives 3,000,000,000 ms, which would overflow int.
            // Since KITKAT, repeating alarms are inexact.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), delaySec * 1000L, pendingIntent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KITKAT on, set() may be batched and fire late, so setExact keeps the
                // requested time.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    /**
     * 使用Timer模拟延迟
     *
     * @param context      context
     * @param delay        SECONDS
     * @param title        标题
     * @param message      通知message
     * @param soundRes     notificaiton声音
     * @param activityName 通知点击的activityName
     */
    protected static void scheduleTimerNotification(final Context context, final int notifyId,
                                                    final int delay, boolean isRepeat,
                                                    final int icon,
                                                    final String title, final String message,
                                                    final int soundRes, final Class activityName) {
        // Lazily created, because cancelDelayed and the task below set the map back to null once
        // it empties.
        if (timers == null) {
            timers = new ConcurrentHashMap<>();
        }
        // A Timer runs only while the process lives, unlike an AlarmManager alarm. Each call
        // starts its own timer thread, which ends once its task has run.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the main thread.
                NotificationPublisher notification = new NotificationPublisher(context);
                notification.publishWithClass(notifyId, icon, title, message, soundRes, activityName);
                timer.cancel();
                // timers may already be null, or lack this id, if cancelDelayed ran first; the
                // check avoids a NullPointerException.
                if (timers != null) {
                    timers.remove(notifyId);
                    if (timers.isEmpty()) {
                        timers = null;
                    }
                }
            }
        };
        // Runs once after delay seconds; delay 5 fires at 5000 ms.
        timer.schedule(task, delay * 1000L);
        // Keyed by notifyId, so cancelDelayed can find and cancel this Timer.
        timers.put(notifyId, timer);
    }

    /**
     * Posts through NotificationManager: with a NotificationCompat builder below O, and with the
     * platform Notification.Builder on channel "1" from O on.
     */
    public static class DefaultNotification extends BaseNotification {

        public DefaultNotification(Context context) {
            super(context);
        }

        @Override
        protected void doNotify() {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(getSmallIcon())
                    .setContentTitle(getTitle())
                    .setAutoCancel(true)
                    .setContentText(getMessage());
            // Without launcher badge support, the count is shown as the notification number.
            // show() increments only when badges are supported, so each post raises the stored
            // count at most once.
            boolean supportsBadging = ShortcutBadger.isBadgeCounterSupported(context);
            if (!supportsBadging) {
                int incrementBadge = ExtFuncUtils.BadgePrefs.getInstance(context).incrementBadge();
                mBuilder.setNumber(incrementBadge);
            }
            // A nonzero soundRes is turned into an android.resource URI through getSoundUri;
            // otherwise the default sound, vibration and lights are requested.
            if (getSoundRes() != 0) {
                Uri soundUri = getSoundUri();
                mBuilder.setSound(soundUri);
            } else {
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
            }
            Intent i = new Intent();
            // The target activity is resolved by class name within this app's package, and the
            // message goes along under MESSAGE_EXTRA.
            i.setClassName(context, getActivity());
            i.putExtra(MESSAGE_EXTRA, getMessage());
            // The notifyId as requestCode gives each notification its own content intent, so
            // tapping one delivers its own message.
            pendingIntent = PendingIntent.getActivity(context, getNotifyId(), i, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            lastNotifyId = getNotifyId();
            // From O on, only the builder below is posted, so the number, sound and defaults set
            // on mBuilder take effect below O only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 8.0新特性处理
                NotificationChannel channel = new NotificationChannel("1", "1",
                        NotificationManager.IMPORTANCE_HIGH);
                // Creating a channel that already exists does not change its importance, so calls
                // on later posts keep the first settings.
                notificationManager.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(context, "1")
                        .setContentTitle(getTitle())
                        .setSmallIcon(getSmallIcon())
                        .setContentTitle(getTitle())
                        .setContentText(getMessage())
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
                Notification notification = builder.build();
                // defaults is set on the built Notification object itself, after build.
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                notificationManager.notify(lastNotifyId, notification);
            } else if (notificationManager != null) {
                // Support 8.0以下
                notificationManager.notify(lastNotifyId, mBuilder.build());
            }
        }

        @Override
        void reportInvalid() {
            Log.e("LowLevelNotify", "Icon, title and message cannot be null or empty.");
        }
    }

    /**
     * Holds one notification's data. Setters return self so NotificationPublisher can chain them,
     * and show() runs the subclass's doNotify or reportInvalid.
     */
    public static abstract class BaseNotification {

        protected final Context context;
        /**
         * Always this; setters return it typed as BaseNotification to allow chaining.
         */
        protected BaseNotification self;
        public static final String MESSAGE_EXTRA = "get_notifi_message";
        private int smallIcon, soundRes, notifyId;
        private String title, message, activity;

        public BaseNotification(Context context) {
            this.context = context;
            // Zero marks that no icon is set and makes isValid fail until setSmallIcon receives a
            // nonzero resource.
            smallIcon = 0;
            self = this;
        }

        public void show() {
            if (isValid()) {
                doNotify();
            } else {
                reportInvalid();
            }
            // The badge step runs whether or not validation passed. With badge support and
            // notifications enabled, the stored count rises each time, so the launcher shows 3
            // after three shows.
            boolean supportsBadging = ShortcutBadger.isBadgeCounterSupported(context);
            if (supportsBadging && NotificationUtils.isNotificationEnabled(context)) {
                ShortcutBadger.applyCount(context,
                        ExtFuncUtils.BadgePrefs.getInstance(context).incrementBadge());
            }
        }

        public void cancelAll() {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
        }

        public void cancelById(int notifyId) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notifyId);
        }

        public boolean isValid() {
            // Requires context, activity, a nonzero icon, and a non-empty title and message.
            // soundRes and notifyId are not checked, so 0 is an accepted id.
            return context != null && activity != null && smallIcon != 0 && title != null && !title.isEmpty() && message != null && !message.isEmpty();
        }

        public BaseNotification setSmallIcon(int icon) {
            smallIcon = icon;
            return self;
        }

        public BaseNotification setTitle(String title) {
            this.title = title;
            return self;
        }

        public BaseNotification setMessage(String message) {
            this.message = message;
            return self;
        }

        public BaseNotification setActivity(String activity) {
            this.activity = activity;
            return self;
        }

        public BaseNotification setSoundRes(int soundRes) {
            this.soundRes = soundRes;
            return self;
        }

        public BaseNotification setNotifyId(int notifyId) {
            this.notifyId = notifyId;
            return self;
        }

        public Uri getSoundUri() {
            String packageName = context.getApplicationContext().getPackageName();
            return Uri.parse(String.format("%s://%s/%d",
                    ContentResolver.SCHEME_ANDROID_RESOURCE, packageName, soundRes));
        }

        public int getSmallIcon() {
            return smallIcon;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public int getSoundRes() {
            return soundRes;
        }

        public String getActivity() {
            return activity;
        }

        public int getNotifyId() {
            return notifyId;
        }

        /**
         * Reached only after isValid has passed.
         */
        abstract void doNotify();

        abstract void reportInvalid();
    }


    /**
     * Keys shared by scheduleNotification, DetectService and AlarmReceiver; the writer and the
     * reader must use the same keys.
     */
    public interface IntentExtras {
        String EXTRA_NOTIFY_ID = "localnotification.function.localnotification.NotifyId";
        String EXTRA_ICON = "localnotification.function.localnotification.Icon";
        String EXTRA_MSG = "localnotification.function.localnotification.Msg";
        String EXTRA_TITLE = "localnotification.function.localnotification.Title";
        String EXTRA_SOUND = "localnotification.function.localnotification.Sound";
        String EXTRA_ACTIVITY = "localnotification.function.localnotification.Activity";
    }

    /**
     * The two entry points differ only in how the target activity is given: as a Class within the
     * process, or as a name string after it has crossed an Intent.
     */
    static class NotificationPublisher {

        private final Context context;

        NotificationPublisher(Context context) {
            this.context = context;
        }

        void publishWithClass(int notifyId, int icon, String title, String message,
                              int soundRes, Class activityClass) {
            // A new DefaultNotification per call, so no state carries over between posts.
            newBuilder().setSmallIcon(icon)
                    .setTitle(title)
                    .setMessage(message)
                    .setNotifyId(notifyId)
                    .setSoundRes(soundRes)
                    .setActivity(activityClass.getName())
                    .show();
        }

        void publishWithActivity(int notifyId, int icon, String title, String message,
                                 int soundRes, String activity) {
            newBuilder().setSmallIcon(icon)
                    .setTitle(title)
                    .setMessage(message)
                    .setNotifyId(notifyId)
                    .setSoundRes(soundRes)
                    .setActivity(activity)
                    .show();
        }

        private BaseNotification newBuilder() {
            return new DefaultNotification(context);
        }
    }
}
