/*
 * Static helpers for a chat screen: they format timestamps for messages and session lists, build
 * the JSON strings sent as external chat messages, and wrap small view, keyboard, clipboard and
 * screen-metric tasks. The time formatters take epoch seconds, except formatSecondTime, which
 * takes milliseconds. They pick a today, yesterday or full-date pattern by calling
 * DateUtils.isToday and then isYesterday, which uses the per-thread formatter from getDateFormat.
 * Several formatters are cached in static fields and created on first use. Each JSON builder that
 * has a content field stores an inner object's string form there, not the object itself, so
 * receivers see an escaped JSON string.
 */
package chat.ccsdk.com.cc.utils;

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

import chat.Chat;
import chat.ccsdk.com.chat.activity.SupportActivity;
import chat.ccsdk.com.cc.activity.vm.ChatVM;
import chat.ccsdk.com.cc.bean.OrderBean;
import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.utils.Logger;
import chat.ccsdk.com.chat.utils.ToastUtils;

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

public class Util {
    /**
     * Cached hour:minute formatter, created on first call of formatDateTimeMD and shared by all
     * callers after that.
     */
    private static SimpleDateFormat MDDateFormat;

    private static SimpleDateFormat minuteDateFormat;//yyyy年M月d日 HH:mm

    private static SimpleDateFormat minuteDateFormatSessionList;//yyyy/M/d

    private static SimpleDateFormat dateFormat;//yyyy-MM-dd HH:mm:ss

    /**
     * Cached formatter whose pattern holds the literal 昨天 followed by hour:minute;
     * formatYesterdayTime creates it.
     */
    private static SimpleDateFormat yesterdayDateFormat;

    private static boolean emojiInit;

    /**
     * On API 21 and above the activity finishes with its exit transition; older platforms lack
     * finishAfterTransition, so they just finish.
     */
    public static void finishTransition(FragmentActivity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            activity.finishAfterTransition();
        } else {
            activity.finish();
        }
    }

    /**
     * Returns the substring only when the string is non-empty and strictly longer than end;
     * otherwise it returns "". For example ("abcdef", 0, 3) gives "abc", but ("abc", 0, 3) gives
     * "" because the length is not greater than 3.
     */
    public static String strengthenSubstring(String string, int start, int end) {
        String resultString = "";
        if (!TextUtils.isEmpty(string) && string.length() > end) {
            resultString = string.substring(start, end);
        }
        return resultString;
    }

    /**
     * Gives the external storage directory path only while the storage state is MEDIA_MOUNTED; in
     * any other state the result is the empty string rather than null.
     */
    public static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        return sdDir == null ? "" : sdDir.toString();

    }

    /**
     * 复制内容到剪贴板
     */
    public static void clipboard(Context context, String copyStr) {
        //获取剪贴板管理器：
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建普通字符型ClipData
        ClipData mClipData = ClipData.newPlainText("clipboard", copyStr);
        // 将ClipData内容放到系统剪贴板里。
        if (cm != null) {
            cm.setPrimaryClip(mClipData);
        }
    }

    /**
     * A new formatter is built on each call, so the output uses the default locale and time zone
     * at call time.
     */
    public static String getCurrentTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        return dateStr;
    }

    /**
     * 获取屏幕像素
     */
    public static Integer[] getScreenPixels(Activity activity) {
        // Fills the metrics from the activity's default display; the array holds width first, then
        // height, in pixels, e.g. {1080, 2340}.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mScreenWidth = metrics.widthPixels; // 手机屏幕像素宽度
        int mScreenHeight = metrics.heightPixels; // 手机屏幕像素高度
        return new Integer[]{mScreenWidth, mScreenHeight};
    }

    /**
     * 判断是否有底部状态栏，若有，返回高度
     */
    public static int getNavigationBarHeight(Activity activity) {
        // Depends on isNavigationBarOpen; when the bar is hidden, or the platform dimen
        // navigation_bar_height cannot be resolved (id 0), the height is 0.
        if (isNavigationBarOpen(activity)) {
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height",
                    "dimen", "android");
            if (resourceId > 0) {
                //获取NavigationBar的高度
                return resources.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    /**
     * 判断是否有底部状态栏
     */
    public static boolean isNavigationBarOpen(Activity activity) {
        // Looks up the decor view with the platform id navigationBarBackground; the bar counts as
        // open only when that view exists and is VISIBLE.
        View view = activity.findViewById(android.R.id.navigationBarBackground);
        if (view == null) {
            return false;
        }
        int visibility = view.getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            return false;
        }
        return true;
    }

    /**
     * Multiplies by 1000 because callers pass epoch seconds; the result is hour:minute in the
     * default time zone.
     */
    public static String formatDateTimeMD(long timeInSecond) {
        if (MDDateFormat == null) {
            synchronized (FormatterUtil.class) {
                MDDateFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
            }
        }
        return MDDateFormat.format(new Date(timeInSecond * 1000));
    }

    /**
     * Same seconds-to-milliseconds step as formatDateTimeMD, with the full year, month, day and
     * minute pattern in the field comment.
     */
    public static String formatMinuteTime(long timeInSecond) {
        if (minuteDateFormat == null) {
            synchronized (FormatterUtil.class) {
                minuteDateFormat = new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA);
            }
        }
        return minuteDateFormat.format(new Date(timeInSecond * 1000));
    }

    /**
     * Date-only form used for older entries in the session list; it lazily creates its own cached
     * formatter.
     */
    public static String formatMinuteTimeSessionList(long timeInSecond) {
        if (minuteDateFormatSessionList == null) {
            synchronized (FormatterUtil.class) {
                minuteDateFormatSessionList = new SimpleDateFormat("yyyy/M/d", Locale.CHINA);
            }
        }
        return minuteDateFormatSessionList.format(new Date(timeInSecond * 1000));
    }

    /**
     * Produces the literal 昨天 followed by hour:minute; formatTimeForMessage uses it for timestamps
     * from the previous calendar day.
     */
    public static String formatYesterdayTime(long timeInSecond) {
        if (yesterdayDateFormat == null) {
            synchronized (FormatterUtil.class) {
                yesterdayDateFormat = new SimpleDateFormat("昨天 HH:mm", Locale.CHINA);
            }
        }
        return yesterdayDateFormat.format(new Date(timeInSecond * 1000));
    }

    public static String formatTimeForMessage(long timeInSecond) {
        // Converted once to milliseconds for the DateUtils and isYesterday checks, while the
        // formatters below still receive the seconds value.
        long timeInMillis = timeInSecond * 1000;
        // The order is today, then yesterday, then the full date. A ParseException from
        // isYesterday falls through to the full minute format.
        if (DateUtils.isToday(timeInMillis)) {
            return formatDateTimeMD(timeInSecond);
        } else {
            try {
                if (isYesterday(timeInMillis)) {
                    return formatYesterdayTime(timeInSecond);
                } else {
                    return formatMinuteTime(timeInSecond);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return formatMinuteTime(timeInSecond);
    }

    /**
     * Mirrors formatTimeForMessage but shorter: today gives hour:minute, yesterday gives only 昨天,
     * and older days give year/month/day.
     */
    public static String formatTimeForSessionList(long timeInSecond) {
        long timeInMillis = timeInSecond * 1000;
        if (DateUtils.isToday(timeInMillis)) {
            return formatDateTimeMD(timeInSecond);
        } else {
            try {
                if (isYesterday(timeInMillis)) {
                    return "昨天";
                } else {
                    return formatMinuteTimeSessionList(timeInSecond);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Reached only when isYesterday throws ParseException; this fallback uses the full minute
        // format, not the session-list date format.
        return formatMinuteTime(timeInSecond);
    }

    /**
     * Splits on a literal question mark (escaped because split takes a regex): "a.png?w=1" gives
     * {"a.png", "w=1"}, and a URL with no '?' gives a one-element array.
     */
    public static String[] getPicWidthHeight(String url) {
        return url.split("\\?");
    }


    /**
     * 设置view的magin距离 px
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        // Margins are set only when the current LayoutParams support them; other views are left
        // unchanged, with no error.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * dp 转 px
     */
    public static float dpToPx(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Multiplies by the screen density factor: with density 3.0, 16dp becomes 48px. The result
        // is not rounded.
        return (float) dipValue * metrics.density;
    }

    public static boolean isYesterday(long timeInMillis) throws ParseException {
        // The timestamp goes through a minute-precision string so that getDateFormat's date-only
        // pattern can read it back; parse reads only the leading yyyy-MM-dd part, which leaves cal
        // at midnight of that day.
        String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(timeInMillis));
        Calendar pre = Calendar.getInstance();
        Date predate = new Date(System.currentTimeMillis());
        pre.setTime(predate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDateFormat().parse(timeStr));
        // pre moves back one day, so December 31st counts as yesterday on January 1st.
        pre.add(Calendar.DAY_OF_YEAR, -1);
        // Matching year and day-of-year against the shifted pre means the timestamp falls on the
        // calendar day before today; the time of day is ignored.
        if (cal.get(Calendar.YEAR) == (pre.get(Calendar.YEAR))) {
            int diffDay = cal.get(Calendar.DAY_OF_YEAR) - pre.get(Calendar.DAY_OF_YEAR);
            if (diffDay == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds one date-only formatter per thread, so concurrent isYesterday calls do not share a
     * SimpleDateFormat.
     */
    private static ThreadLocal<SimpleDateFormat> DateLocal = new ThreadLocal<>();

    /**
     * Creates the thread's formatter on first use and returns the same instance on every later
     * call from that thread.
     */
    public static SimpleDateFormat getDateFormat() {
        if (DateLocal.get() == null) {
            DateLocal.set(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
        }
        return DateLocal.get();
    }

    /**
     * Parses a yyyy-MM-dd string and returns the full weekday name in the default locale, using
     * the EEEE pattern.
     */
    public static String getWeek(String sdate) {
        Date date = new SimpleDateFormat("yyyy-MM-dd").parse(sdate, new ParsePosition(0));
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return new SimpleDateFormat("EEEE").format(c.getTime());
    }

    /**
     * True when the WEEK_OF_YEAR of time equals that of now, using the default calendar's week
     * rules; time is in milliseconds.
     */
    public static boolean isThisWeek(long time) {
        Calendar calendar = Calendar.getInstance();
        int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        calendar.setTime(new Date(time));
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        if (week == currentWeek) {
            return true;
        }
        return false;
    }

    /**
     * Inputs below 1 ms give the placeholder "00:00"; any positive value is formatted as a
     * year/month/day date in the default locale.
     */
    public static String transferLongToDate(long miniSecond) {
        if (miniSecond < 1) {
            return "00:00";
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d");
            Date date = new Date(miniSecond);
            return dateFormat.format(date);
        }
    }

    public static long getMonthStartTime() {
        Calendar calendar;
        //获取当前月第一天：
        Date date = Calendar.getInstance().getTime();
        calendar = (GregorianCalendar) Calendar.getInstance();
        calendar.setTime(date);
        // The result is midnight of the 1st of this month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);//设置为1号,当前日期既为本月第一天
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * 获取本周的第一天
     */
    public static long getWeekStartTime() {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting 1 and mapping Sunday's 0 to 7
        // makes Monday the first day. On a Wednesday, week=3 and the add moves back 2 days to
        // Monday, at midnight.
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (week == 0) {
            week = 7;
        }
        // Sunday is the extreme case: week becomes 7, so the calendar moves back 6 days to the
        // preceding Monday rather than forward.
        calendar.add(Calendar.DAY_OF_MONTH, -week + 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * {"type":"imInit","orderID":"abcd"}
     */
    public static String strToJsonInit(String id) throws JSONException {
        // The orderID value is put as given, so the payload carries whatever id string the caller
        // holds.
        JSONObject obj = new JSONObject();
        obj.put("type", "imInit");
        obj.put("orderID", id);
        return obj.toString();
    }

    /**
     * {"text":"...","value":"..."}
     */
    public static String strToJsonHelp(String text, String value) throws JSONException {
        // Pairs a display text with the value it stands for in one small JSON object.
        JSONObject obj = new JSONObject();
        obj.put("text", text);
        obj.put("value", value);
        return obj.toString();
    }

    /**
     * 结束人工会话 {"type":...,"content":{"customer_session_id":""},"invisible":"all"}
     */
    public static String strToJsonEndCustomer() throws JSONException {
        // The content field is the string form of the inner object, e.g.
        // "{\"customer_session_id\":\"\"}"; invisible is set to "all".
        JSONObject obj = new JSONObject();
        obj.put("type", Chat.ExternalMessage.ExternalMessageType.END_MANUAL_SERVICE);
        obj.put("content", strToJsonEndManualServiceMessage());
        obj.put("invisible", "all");
        return obj.toString();
    }

    /**
     * {"customer_session_id":""}
     */
    private static String strToJsonEndManualServiceMessage() throws JSONException {
        // The session id is always put as an empty string here.
        JSONObject obj = new JSONObject();
        obj.put("customer_session_id", "");
        return obj.toString();
    }

    /**
     * 触发工单列表 {"type":...,"content":"{\"type\":type}","invisible":"all"}
     */
    public static String formatJsonTriggerOrderListByPlus(int type) {
        // For type 5 the content is the string "{\"type\":5}". Unlike the other builders, a
        // JSONException is caught here and the method returns "" instead of throwing.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            JSONObject obj = new JSONObject();
            obj.put("type", Chat.ExternalMessage.ExternalMessageType.TRIGGER_ORDER_LIST_BY_PLUS);
            obj.put("content", jsonObject.toString());
            obj.put("invisible", "all");
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Copies the order fields for the current list type into j, wraps j under an AppUserOrder or
     * ExtractMoneyOrder key, and sends the wrapper's string as content with the matching card
     * message type.
     */
    public static String strToJsonOrderCard(OrderBean bean, ChatVM vm) throws JSONException {
        JSONObject j = new JSONObject();
        // orderListType selects which order list the bean's data comes from: 2 for app-user orders,
        // 3 for extract-money orders.
        if (vm.orderListType == 2) {
            Chat.AppUserOrder orders = bean.appUserOrders;
            j.put("order_id", orders.getOrderId());
            j.put("order_type", orders.getOrderType());
            j.put("order_icon", orders.getOrderIcon());
            j.put("order_icon_str", orders.getOrderIconStr());
            j.put("order_code", orders.getOrderCode());
            j.put("merchant_name", orders.getMerchantName());
            j.put("merchant_con_type", orders.getMerchantConType());
            j.put("merchant_con_type_str", orders.getMerchantConTypeStr());
            j.put("merchant_con_type_code", orders.getMerchantConTypeCode());
            j.put("price", orders.getPrice());
            j.put("price", orders.getPrice());
            j.put("price", orders.getPrice());
            j.put("merchant_pic", orders.getMerchantPic());
            j.put("create_time", orders.getCreateTime());
            j.put("pay_time", orders.getPayTime());
            j.put("status", orders.getStatus());
            j.put("avatar_index", orders.getAvatarIndex());
            j.put("operating", orders.getOperating());
            j.put("operating_time", orders.getOperatingTime());
            j.put("order_icon_url", orders.getOrderIconUrl());
            j.put("status_text", orders.getStatusText());
        } else if (vm.orderListType == 3) {
            Chat.ExtractMoneyOrder orders = bean.extractMoneyOrders;
            j.put("order_id", orders.getOrderId());
            j.put("order_type", orders.getOrderType());
            j.put("order_icon", orders.getOrderIcon());
            j.put("order_icon_str", orders.getOrderIconStr());
            j.put("price", orders.getPrice());
            j.put("create_time", orders.getCreateTime());
            j.put("status", orders.getStatus());
            j.put("order_icon_url", orders.getOrderIconUrl());
        }
        //orderListType等于2时为AppUserOrder卡片，否则为ExtractMoneyOrder卡片
        JSONObject content = new JSONObject();
        // Only a orderListType of 2 picks the AppUserOrder key and type. Every other value picks
        // ExtractMoneyOrder, and if it is neither 2 nor 3, j stays empty and the card carries {}.
        content.put(vm.orderListType == 2 ? "AppUserOrder" : "ExtractMoneyOrder", j);
        JSONObject obj = new JSONObject();
        obj.put("type", vm.orderListType == 2 ? Chat.ExternalMessage.ExternalMessageType.APP_USER_ORDER_CARD : Chat.ExternalMessage.ExternalMessageType.EXTRACT_MONEY_ORDER_CARD);
        obj.put("content", content.toString());
        // Logs the final payload under tag CCMAC before returning it.
        Logger.d("CCMAC", "json = " + obj.toString());
        return obj.toString();
    }

    /**
     * Unlike the other helpers this is an instance method; the keyboard is requested only if the
     * view accepts focus.
     */
    public void showSoftKeyboard(View view, Context context) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hides the keyboard using the EditText's window token with no flags; the EditText is used
     * only for its token.
     */
    public static void closeSoftKeybord(EditText mEditText, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

    }

    /**
     * 格式化货币 没有前缀
     */
    public static String formatCurrencyNoSign(double currency) {
        // Locale.CHINA groups thousands with commas. The fraction digit limit shrinks as magnitude
        // grows: 0.123456789 becomes "0.123457", 12.3 becomes "12.30", and 1234.5 becomes
        // "1,234.50".
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.CHINA);
        // The sign is dropped only to pick the digit range; the value is formatted with its sign,
        // so -0.5 gets the six-digit limit.
        double currencyAbs = currency < 0 ? -currency : currency;
        if (currencyAbs < 1.0d) {
            formatter.setMaximumFractionDigits(6);
        }
        else if (currencyAbs < 100.0d) {
            formatter.setMaximumFractionDigits(4);
        }
        else {
            formatter.setMaximumFractionDigits(2);
        }

        // Sets a floor of two decimals, so whole numbers still show ".00".
        formatter.setMinimumFractionDigits(2);
        return formatter.format(currency);
    }

    /**
     * Unlike the other cached formatters this one takes milliseconds, so callers must not pass
     * epoch seconds.
     */
    public static String formatSecondTime(long timeInMillis) {
        if (dateFormat == null) {
            synchronized (FormatterUtil.class) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            }
        }
        return dateFormat.format(new Date(timeInMillis));
    }

    /**
     * 判断是否栈顶
     *
     * @return true:在最前端    false:不在最前端
     */
    public static boolean isActivityTop(Class cls, Context context) {
        // Stays false when there are no running tasks or when any exception is thrown by the
        // lookup.
        boolean isTop = false;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningTaskInfo> runningActivity = am.getRunningTasks(1);
            if (runningActivity != null && runningActivity.size() > 0) {
                // Compares the top task's top activity class name with the given class's fully
                // qualified name.
                isTop = runningActivity.get(0).topActivity.getClassName().equals(cls.getName());
            }
        } catch (Exception ex) {
        }
        return isTop;
    }

    /**
     * 设置剪切板内容
     */
    public static void saveClipboard(Context context, String text) {
        // Unlike clipboard, this uses the label "Label" and also shows a toast.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Label", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clipData);
        }
        // The copy-success toast is shown even when the clipboard manager was null and nothing was
        // copied.
        ToastUtils.showToast(context, R.string.copy_success);
    }

    /**
     * 设置view的topMargin
     */
    public static void addMarginTop(View view, int px) {
        // Precondition: the view's LayoutParams must be MarginLayoutParams, since the cast is
        // unchecked. Only topMargin changes; setLayoutParams applies the change.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = px;
        view.setLayoutParams(layoutParams);
    }

    /**
     * 判断软键盘是否显示
     */
    public static boolean isSoftShowing(Activity activity) {
        // DecorView的高度
        int screenHeight = activity.getWindow().getDecorView().getHeight();
        final Rect rect = new Rect();
        //获取可见区域
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // 阀值设置
        int thresh = screenHeight * 2 / 3;
        // The keyboard counts as shown when the visible frame ends above two thirds of the decor
        // height: with a height of 1800 the threshold is 1200, so a visible bottom of 1000 returns
        // true.
        return thresh > rect.bottom;
    }

    /**
     * 获取手机屏幕的高度，单位px
     */
    public static int getScreenHeight(Context context) {
        // Reads the resources' display metrics, so the value depends on the context's
        // configuration, such as orientation.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        return screenHeight;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * 判断是否是回到APP
     */
    public static boolean isBackToApp(SupportActivity activity) {
        // Treats a launching intent that carries FLAG_ACTIVITY_NEW_TASK as a return to the app; a
        // null intent gives false.
        Intent intent = activity.getIntent();
        if (intent != null) {
            return ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) ==
                    Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return false;
    }

    public static int getPreviousOrientation(SupportActivity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            // Reads the "orientation" extra, defaulting to 0 when it is absent; a null intent also
            // gives 0.
            return intent.getIntExtra("orientation", 0);
        }
        return 0;
    }

    public static String strToJsonActivityInit(String orientation) throws JSONException {
        // Builds a META message whose content is the string form of {"extra": orientation}, hidden
        // with invisible set to "all".
        JSONObject obj = new JSONObject();
        obj.put("extra", orientation);
        JSONObject json = new JSONObject();
        json.put("type", "META");
        json.put("invisible", "all");
        json.put("content", obj.toString());
        return json.toString();
    }
}
