/*
 * Static helpers for a chat screen. They format timestamps into chat and session-list labels,
 * measure the screen, navigation bar and soft keyboard, adjust view margins and copy text to the
 * clipboard. They also build the JSON strings sent when a chat starts and decide whether an
 * incoming message belongs on the current chat. formatChatTime and formatSessionTime choose
 * between a today, a yesterday and an older label by calling isYesterday, which parses through the
 * per-thread yyyy-MM-dd formatter from getThreadLocalDateFormat. Several formatters keep one
 * SimpleDateFormat in a static field, created on first call and reused afterwards. buildUserJson
 * reads the current session from SessionManager each time it is called.
 */
package chat.ccsdk.com.chat.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.SupportActivity;
import chat.ccsdk.com.chat.bean.ExternalBean;
import chat.ccsdk.com.chat.bean.LocalAppMessageBean;
import chat.ccsdk.com.chat.config.AppConfig;
import chat.ccsdk.com.chat.config.SessionManager;

import imcore.Imcore;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUtils {
    /**
     * Holds one yyyy-MM-dd formatter per thread, created lazily by getThreadLocalDateFormat;
     * isYesterday parses through it.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormatCache = new ThreadLocal<>();
    private static boolean initialized = false;
    /**
     * Lazily created formatters reused by the format methods below. Once set they are never
     * replaced, so the two patterns read from string resources keep the value from whichever
     * Context reached them first.
     */
    private static SimpleDateFormat slashDateFormat;
    private static SimpleDateFormat timeFormat;
    private static SimpleDateFormat yesterdayFormat;
    private static SimpleDateFormat localizedDateFormat;
    private static SimpleDateFormat dateTimeFormat;
    //activity finish带有动画
    public static void finishActivity(FragmentActivity activity) {
        // finishAfterTransition exists from API 21 (Lollipop); older devices fall back to a plain
        // finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.finishAfterTransition();
        } else {
            activity.finish();
        }
    }

    /**
     * 字符截取
     * @param string 原字符串
     * @param from 起始位置
     * @param end 结束位置
     * @return 截取结果，字符串为空或长度不大于end时返回""
     */
    public static String safeSubstring(String string, int from, int end) {
        // A substring is returned only when the string is strictly longer than end. For example,
        // "abcdef" with (1,4) gives "bcd", but (0,6) gives "" because a length of 6 is not greater
        // than 6. from is passed straight to substring.
        if (!TextUtils.isEmpty(string) && string.length() > end) {
            return string.substring(from, end);
        } else {
            return "";
        }
    }

    /**
     * 获取外部存储根目录路径
     */
    public static String getExternalStoragePath() {
        // Any storage state other than mounted leads to a null return instead of a path.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        File sdDir = null;
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取根目录
        }
        return sdDir == null ? null : sdDir.toString();
    }
    /**
     * 复制到剪切板
     * context
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("clipboard", text);
        // If the clipboard service lookup returns null, the copy is silently skipped.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }
    /**
     * get current datetime
     */
    public static String getCurrentDateTime() {
        // A new formatter is built on each call, using the default locale and time zone.
        SimpleDateFormat sDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        return sDateFormat.format(new java.util.Date(System.currentTimeMillis()));
    }

    /**
     * @return Integer[]{width, height}
     */
    public static Integer[] getScreenSize(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        int densityDpi = displayMetrics.densityDpi;
        // Values are raw pixels of the default display, width first and then height.
        return new Integer[]{screenWidth, screenHeight};
    }

    public static int getNavigationBarHeight(Activity activity) {
        int result = 0;
        // Returns 0 unless the navigation bar background view is visible. It also returns 0 when
        // the platform dimen "navigation_bar_height" is not found, because getIdentifier then
        // gives 0.
        if (hasNavigationBar(activity)) {
            Resources resources = activity.getResources();
            int navigationBarHeightResourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (navigationBarHeightResourceId > 0) {
                result = resources.getDimensionPixelSize(navigationBarHeightResourceId);
            }

        }
        return result;
    }

    public static boolean hasNavigationBar(Activity activity) {
        View rootView = activity.findViewById(android.R.id.navigationBarBackground);
        // A missing view, or one that is GONE or INVISIBLE, counts as no navigation bar.
        if (rootView == null) {
            return false;
        } else if (rootView.getVisibility() == View.GONE || rootView.getVisibility() == View.INVISIBLE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 23:00
     */
    public static String formatTime(long timestamp) {
        if (timeFormat == null) {
            synchronized (FormatUtils.class) {
                timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
            }
        }
        // timestamp is in Unix seconds and is multiplied by 1000 for Date; for example, 1000
        // becomes 1,000,000 ms. The result is shown on a 24-hour clock in the default time zone.
        return timeFormat.format(new Date(timestamp * 1000L));
    }


    /**
     * 1997-07-01 18:32
     */
    public static String formatDateTime(Context context, long timestamp) {
        if (localizedDateFormat == null) {
            synchronized (FormatUtils.class) {
                // The pattern comes from the yyyy_mm_dd_HH_mm string resource, so it can vary with
                // resource configuration.
                localizedDateFormat = new SimpleDateFormat(context.getString(R.string.yyyy_mm_dd_HH_mm), Locale.CHINA);
            }
        }
        return localizedDateFormat.format(new Date(timestamp * 1000L));
    }

    /**
     * 1997/7/1
     */
    public static String formatSlashDate(long timestamp) {
        if (slashDateFormat == null) {
            synchronized (FormatUtils.class) {
                slashDateFormat = new SimpleDateFormat("yyyy/M/d", Locale.CHINA);
            }
        }
        // Takes seconds like formatTime; month and day have no zero padding.
        return slashDateFormat.format(new Date(timestamp * 1000L));
    }

    /**
     * 昨天 23:00
     */
    public static String formatYesterdayTime(Context context, long timestamp) {
        if (yesterdayFormat == null) {
            synchronized (FormatUtils.class) {
                // The pattern text is read from the yesterday_h_m resource; the hours and minutes
                // are filled from the timestamp given in seconds.
                yesterdayFormat = new SimpleDateFormat(context.getString(R.string.yesterday_h_m), Locale.CHINA);
            }
        }
        return yesterdayFormat.format(new Date(timestamp * 1000L));
    }

    /**
     * 聊天界面时间：今天显示时分，昨天显示昨天加时分，其余显示完整日期时间
     */
    public static String formatChatTime(Context context, long timestamp) {
        long timestampMs = timestamp * 1000L;
        // If the message is from today at 09:00, the label is "09:00" from formatTime. A message
        // from yesterday uses formatYesterdayTime, and anything older uses formatDateTime. If
        // isYesterday fails to parse, the label falls back to the full date and time.
        if (DateUtils.isToday(timestampMs)) {
            return formatTime(timestamp);
        } else {
            try {
                if (isYesterday(timestampMs)) {
                    return formatYesterdayTime(context, timestamp);
                } else {
                    return formatDateTime(context, timestamp);
                }
            } catch (ParseException e1) {
                e1.printStackTrace();
                return formatDateTime(context, timestamp);
            }
        }
    }

    /**
     * 列表界面的最近联系人时间, 今天和昨天使用汉字
     */
    public static String formatSessionTime(Context context, long timestamp) {
        long timestampMs = timestamp * 1000L;
        // Same branching as formatChatTime, but yesterday shows only the resource word and older
        // days show a slash date such as 1997/7/1. On a parse failure the label is the full date
        // and time, not the slash date.
        if (DateUtils.isToday(timestampMs)) {
            return formatTime(timestamp);
        } else {
            try {
                if (isYesterday(timestampMs)) {
                    return context.getString(R.string.yesterday);
                } else {
                    return formatSlashDate(timestamp);
                }
            } catch (ParseException e1) {
                e1.printStackTrace();
                return formatDateTime(context, timestamp);
            }
        }
    }


    public static String[] splitByQuestionMark(String value) {
        // split takes a regex, so the question mark is escaped. Trailing empty strings are
        // dropped, so "a?b?" gives ["a","b"]. Input with no question mark gives a one-element
        // array holding the whole string.
        return value.split("\\?");
    }

    /**
     * 方便动态设置margins
     */
    public static void setMargins(View v, int left, int top, int right, int bottom) {
        // Views whose layout params do not support margins are left unchanged. requestLayout is
        // needed because the params object is changed in place, and the view would not otherwise
        // re-measure.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)
                    v.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            v.requestLayout();
        }
    }

    //dp转px
    public static float dpToPx(Context context, float dp) {
        // density is pixels per dp; for example, 10dp at density 2.75 gives 27.5f.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    //dp转px
    public static int dpToPxInt(Context context, float dp) {
        // The cast truncates, so 27.5 becomes 27 rather than being rounded.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * 是否是昨天
     * param inputTimeStamp 聊天时间戳
     * return 是否是昨天
     */
    public static boolean isYesterday(long inputTimeStamp) throws ParseException {
        // The timestamp in milliseconds is written as text, then parsed back with the yyyy-MM-dd
        // formatter. That formatter reads only the leading date and ignores the time, so
        // msgCalendar ends up at midnight of the message's local day.
        String value = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new java.util.Date(inputTimeStamp));
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.setTime(new java.util.Date(System.currentTimeMillis()));
        Calendar msgCalendar = Calendar.getInstance();
        msgCalendar.setTime(getThreadLocalDateFormat().parse(value));
        // Compared with the day before today, so a message from 31 December read on 1 January
        // returns true.
        todayCalendar.add(Calendar.DAY_OF_YEAR, -1);
        // Year and day-of-year must both match. For example, on the 65th day of a year, only
        // messages on day 64 of that same year return true.
        return msgCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)
                && msgCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR);
    }

    public static SimpleDateFormat getThreadLocalDateFormat() {
        // SimpleDateFormat holds mutable state while parsing, so each thread builds its own
        // instance on its first call and reuses it afterwards.
        if (dateFormatCache.get() == null) {
            dateFormatCache.set(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
        }
        return dateFormatCache.get();
    }

    /**
     * 获取星期几
     */
    public static String getWeekdayName(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // A ParsePosition parse returns null instead of throwing when the text is not yyyy-MM-dd.
        // setTime then receives that null.
        Date dates = simpleDateFormat.parse(date, new ParsePosition(0));
        Calendar cal = Calendar.getInstance();
        cal.setTime(dates);
        // The full weekday name comes from the default locale.
        SimpleDateFormat weekDateFormat = new SimpleDateFormat("EEEE");
        return weekDateFormat.format(cal.getTime());
    }


    /**
     * 是否与当前时间在同一周
     */
    public static boolean isSameWeek(long timeMillis) {
        Calendar currentCalendar = Calendar.getInstance();
        // The current week number must be read before the same Calendar is moved to timeMillis,
        // because setTime overwrites it.
        int currentWeekOfYear = currentCalendar.get(Calendar.WEEK_OF_YEAR);
        currentCalendar.setTime(new java.util.Date(timeMillis));
        int weekOfYear = currentCalendar.get(Calendar.WEEK_OF_YEAR);
        if (currentWeekOfYear == weekOfYear) {
            return true;
        }
        return false;
    }

    /**
     * 日期  若timestamp小于1  返回00:00
     */
    public static String formatSlashDateOrPlaceholder(long timestamp) {
        // Zero or a negative value gives the "00:00" placeholder. Unlike formatSlashDate, this
        // timestamp is in milliseconds.
        if (timestamp < 1) {
            return "00:00";
        }
        return new SimpleDateFormat("yyyy/M/d").format(new java.util.Date(timestamp));
    }


    /**
     * 本月第一天
     */
    public static long getMonthStartMillis() {
        java.util.Date date = Calendar.getInstance().getTime();
        GregorianCalendar gc = (GregorianCalendar) Calendar.getInstance();
        gc.setTime(date);
        // Only the day of the month is changed. The result is the first of the month at the
        // current clock time, not at midnight.
        gc.set(Calendar.DAY_OF_MONTH, 1);
        return gc.getTime().getTime();
    }

    // 本周第一天
    public static long getWeekStartMillis() {
        Calendar today = Calendar.getInstance();
        // Remaps DAY_OF_WEEK (Sunday=1 … Saturday=7) to Monday=1 … Sunday=7, then steps back to
        // Monday. For Wednesday, 4-1=3, so the calendar moves by -2 days. For Sunday, 0 becomes 7,
        // so it moves by -6 days to the previous Monday. The time of day is kept.
        int dayINWeek = today.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayINWeek == 0) {
            dayINWeek = 7;
        }
        today.add(Calendar.DATE, -(dayINWeek) + 1);
        return today.getTime().getTime();
    }


    /**
     * {"type":"imInit","orderID":"xxxxxxxxxxxxxxxx"}
     * 初始化订单id
     */
    public static String buildImInitJson(String orderId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "imInit");
        // With Android's JSONObject, putting a null orderId leaves the "orderID" key out of the
        // output.
        jsonObject.put("orderID", orderId);
        return jsonObject.toString();
    }

    /**
     * {"text":"点击选择类型","value":"xxxx"}
     */
    public static String buildTextValueJson(String text, String value) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("text", text);
        // JSONObject handles the escaping of quotes and control characters in text and value.
        jsonObject.put("value", value);
        return jsonObject.toString();
    }

    /**
     * {"type":"user","user_id":"xxxx","phone":"xxxxx","from":"xxxx","fromType":"xxxx","order":{},"mobile":"xxxx","version":"xxxx"}
     * 部分入口类型下附带order
     */
    public static String buildUserJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "user");
        jsonObject.put("user_id", SessionManager.currentUserId);
        jsonObject.put("phone", SessionManager.getInstance().getSession().devicePhone);
        jsonObject.put("from", SessionManager.getInstance().getSession().chatEntrance);
        String fromType = "";
        // Maps chatEntranceType codes 0 to 8 to labels. Any other code leaves fromType empty, and
        // the JSON then has neither "fromType" nor "order".
        if (SessionManager.getInstance().getSession().chatEntranceType == 2) {
            fromType = "Buy";
        } else if (SessionManager.getInstance().getSession().chatEntranceType == 1) {
            fromType = "Deposit";
        } else if (SessionManager.getInstance().getSession().chatEntranceType == 3) {
            fromType = "Detail_Buy";
        } else if (SessionManager.getInstance().getSession().chatEntranceType == 4) {
            fromType = "Detail_Sell";
        } else if (SessionManager.getInstance().getSession().chatEntranceType == 5) {
            fromType = "Detail_Deposit";
        } else if (SessionManager.getInstance().getSession().chatEntranceType == 6) {
            fromType = "Detail_Withdraw";
        }else if (SessionManager.getInstance().getSession().chatEntranceType == 7) {
            fromType = "Servant";
        } else if (SessionManager.getInstance().getSession().chatEntranceType == 8) {
            fromType = "Message_Box";
        } else if (SessionManager.getInstance().getSession().chatEntranceType == 0) {
            fromType = "Default";
        }
        //当存在订单的fromType时，需要传递订单数据
        if (!TextUtils.isEmpty(fromType)) {
            jsonObject.put("fromType", fromType);
            //订单数据有可能为空
            if (SessionManager.getInstance().getSession().chatEntranceType == 1
                    || SessionManager.getInstance().getSession().chatEntranceType == 3
                    || SessionManager.getInstance().getSession().chatEntranceType == 4
                    || SessionManager.getInstance().getSession().chatEntranceType == 5
                    || SessionManager.getInstance().getSession().chatEntranceType == 6
                    || SessionManager.getInstance().getSession().chatEntranceType == 0
                    ) {
                // "order" is added only when the session has order metadata, so it is often
                // absent.
                if (SessionManager.getInstance().getSession().servantOrderMeta != null) {
                    jsonObject.put("order", SessionManager.getInstance().getSession().servantOrderMeta);
                }
            }
        }
        jsonObject.put("mobile", AppConfig.channel);
        // Combines the system number with the app name in parentheses; for example, "10" and
        // "Demo" give "10(Demo)".
        jsonObject.put("version", SessionManager.getInstance().getSession().deviceSystemNum + "(" + AppConfig.appName + ")");
        return jsonObject.toString();
    }

    /**
     * Unlike the other helpers this is an instance method, so a ChatUtils object is needed to call
     * it. The keyboard is requested only if the view actually took focus.
     */
    public void requestFocusAndShowKeyboard(View input, Context context) {
        boolean hasFocus = input.requestFocus();
        if (hasFocus) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(EditText input, Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is taken from the given input; a flag value of 0 applies no extra hide
        // conditions.
        inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    //金额格式化,最大小数位数不定
    public static String formatAmount(double amount) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.CHINA);
        double amountAbs;//绝对值
        // Precision is chosen by absolute value, so negative amounts get the same number of digits
        // as positive ones.
        if (amount < 0) {
            amountAbs = -amount;
        } else {
            amountAbs = amount;
        }
        // Below 1 up to 6 decimals are kept, below 100 up to 4, and otherwise 2. For example,
        // 0.1234567 gives "0.123457", 12.5 gives "12.50" and 12345.678 gives "12,345.68" with
        // Chinese-locale grouping.
        if (amountAbs < 1) {
            numberFormat.setMaximumFractionDigits(6);
        } else if (amountAbs < 100) {
            numberFormat.setMaximumFractionDigits(4);
        } else {
            numberFormat.setMaximumFractionDigits(2);
        }
        // The minimum is set after the maximum; every branch above allows at least 2, so the two
        // settings never conflict.
        numberFormat.setMinimumFractionDigits(2);
        return numberFormat.format(amount);
    }
    /**
     * @param millis 毫秒时间戳
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String formatFullDateTime(long millis) {
        // Takes milliseconds, unlike formatTime and formatDateTime, which take seconds.
        if (dateTimeFormat == null) {
            synchronized (FormatUtils.class) {
                dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            }
        }
        return dateTimeFormat.format(new Date(millis));
    }

    /**
     * Is it on the foreground
     * @param cls activity class
     * @param context context
     * @return whether cls is the top activity
     */
    public static boolean isTopActivity(Class cls, Context context) {
        boolean isTop = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // Only the first running task is asked for. Any exception, including a null
            // topActivity, gives false.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
            if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
                isTop = runningTaskInfos.get(0).topActivity.getClassName().equals(cls.getName());
            }
        } catch (Exception exception) {
            isTop = false;
        }
        return isTop;
    }
    public static void copyWithToast(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
        // The success toast is shown even when the clipboard service was unavailable and nothing
        // was copied.
        ToastUtils.showToast(context, R.string.copy_success);
    }

    public static void setTopMargin(View view, int topMargin) {
        // Unlike setMargins, this casts without checking, so layout params without margin support
        // throw ClassCastException. setLayoutParams triggers the relayout.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = topMargin;
        view.setLayoutParams(layoutParams);
    }

    public static boolean isKeyboardShowing(Activity activity) {
        int deviceHeight = activity.getWindow().getDecorView().getHeight();
        Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // The keyboard counts as shown when the visible frame's bottom is above two thirds of the
        // decor height. With a 1920px decor the threshold is 1280, so a bottom of 1100 gives true
        // and 1920 gives false. Before layout the height is 0, so the result is false.
        int currentHeight = (deviceHeight * 2) / 3;
        if (currentHeight > r.bottom) {
            return true;
        } else {
            return false;
        }
    }

    public static int getScreenHeight(Context context) {
        // Both values come from the resource display metrics of the given Context.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isNewTaskLaunch(SupportActivity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            int flags = intent.getFlags();
            // Only the NEW_TASK bit is tested; other flags on the launching intent are ignored.
            return (flags & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK;
        } else {
            return false;
        }
    }

    public static int getOrientationExtra(SupportActivity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            // A missing "orientation" extra gives 0, the same value as a missing intent.
            return intent.getIntExtra("orientation", 0);
        }
        return 0;
    }

    public static boolean shouldShowMessage (String currentChatSessionId, LocalAppMessageBean messageBean, List<String> filterTypes) {
        // Checks run in order: team id, then META type, then EXTERNAL content. A message for
        // another team is hidden before its type is examined.
        if (!currentChatSessionId.equals(messageBean.appMessage.getServerMessage().getSession().getTeam().getTeamId())) {
            //如果当前会话id和接收消息的id不一样
            return false;
        }
        //META类型的消息不显示
        if (messageBean.appMessage.getServerMessage().getType() == Imcore.Message.MessageType.META) {
            return false;
        }
        if (messageBean.appMessage.getServerMessage().getType() == Imcore.Message.MessageType.EXTERNAL) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // The content of an EXTERNAL message is JSON; only its type field decides the outcome
            // from here on.
            ExternalBean externalBean = gson.fromJson(messageBean.appMessage.getServerMessage().getContent(), ExternalBean.class);
            if ("META".equals(externalBean.type) || "TEMPLATE_MERCHANT_PAYMENT".equals(externalBean.type)) {
                return false;
            }
            // filterTypes is a blocklist supplied by the caller; a match hides the message
            // whatever team it came from.
            for (int i = 0; i < filterTypes.size(); i++) {
                if (filterTypes.get(i).equals(externalBean.type)) {
                    return false;
                }
            }
            //若teamId包含SYSTEM_MESSAGE，只显示推送类消息
            if (messageBean.appMessage.getServerMessage().getSession().getTeam().getTeamId().contains("SYSTEM_MESSAGE")
                    && "TRANSACTION_PUSH".equals(externalBean.type)) {
                return true;
            }
            // For example, an external type "ORDER" in team "abc" is shown. In a team whose id
            // contains SYSTEM_MESSAGE it is hidden, because only TRANSACTION_PUSH, SERVER_PUSH and
            // SYSTEM_MESSAGE_PUSH pass there.
            return !messageBean.appMessage.getServerMessage().getSession().getTeam().getTeamId().contains("SYSTEM_MESSAGE")
                    || "SERVER_PUSH".equals(externalBean.type)
                    || "SYSTEM_MESSAGE_PUSH".equals(externalBean.type);
        }
        //若teamId包含SYSTEM_MESSAGE不显示非EXTERNAL消息
       return !messageBean.appMessage.getServerMessage().getSession().getTeam().getTeamId().contains("SYSTEM_MESSAGE");

    }
}
