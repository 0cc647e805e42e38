package chat.ccsdk.com.cc.utils;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;

import java.util.Locale;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.chat.utils.ImageLoader;

/**
 * Order and payment display rules shared by the order list, the order cards and the confirm
 * dialog.
 */
public class CommonUtils {
    /**
     * An operating order's timer stops counting at five minutes.
     */
    public static final long FIVE_MINUTES_MILLIS = 5 * 60 * 1000L;

    /**
     * Icon of a payment way code (PaymentSmallCard.PaymentIcon names); unknown codes get the
     * generic payment icon.
     */
    @DrawableRes
    public static int getPaymentIcon(String code) {
        if (code == null) {
            return R.drawable.ic_payment_flash;
        }
        switch (code) {
            case "PI_WECHAT":
                return R.drawable.cc_pay_wechat;
            case "PI_ZHIFUBAO":
            case "PI_HUABEI":
                return R.drawable.cc_pay_alipay;
            case "PI_BANKCARD":
            case "PI_YUNSHANFU":
            case "PI_VISA":
                return R.drawable.cc_pay_bank;
            default:
                return R.drawable.ic_payment_flash;
        }
    }

    /**
     * Loads a payment icon URL; without one the generic payment icon is shown.
     */
    public static void setPaymentIcon(String iconUrl, ImageView imageView) {
        if (TextUtils.isEmpty(iconUrl)) {
            imageView.setImageResource(R.drawable.ic_payment_flash);
        } else {
            ImageLoader.loadImage(iconUrl, imageView, null);
        }
    }

    /**
     * An amount in fen as yuan with two decimals, e.g. 12345 gives "123.45元"; credited (true)
     * amounts get a "+".
     */
    public static String fenToYuan(Context context, long priceFen, boolean credited) {
        String yuan = String.format(Locale.US, "%.2f", priceFen / 100.0);
        return context.getString(R.string.order_money, credited ? "+" + yuan : yuan);
    }

    /**
     * A server time in seconds (or already in milliseconds) as milliseconds.
     */
    public static long millisecondLevel(long time) {
        return time < 100000000000L ? time * 1000 : time;
    }

    public static String getExtractMoneyOrderStatus(int status) {
        switch (status) {
            case 0:
                return "审核中";
            case 1:
                return "处理中";
            case 2:
                return "提现成功";
            case 3:
                return "提现失败";
            default:
                return "";
        }
    }

    /**
     * Status 1 (paid) is green and 3 (refunded) blue; every other status is the plain text colour.
     */
    @ColorInt
    public static int getAppOrderStatusColor(Context context, int status) {
        switch (status) {
            case 1:
                return ContextCompat.getColor(context, R.color.color_70B601);
            case 3:
                return ContextCompat.getColor(context, R.color.color_0b96e3);
            default:
                return ContextCompat.getColor(context, R.color.color_333);
        }
    }

    /**
     * An order being operated on (operating 1) shows a timer counting up from its operating time.
     */
    public static boolean isShowPositiveTiming(int operating) {
        return operating == 1;
    }

    public static int convertDip2Px(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
