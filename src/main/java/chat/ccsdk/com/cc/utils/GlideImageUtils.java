package chat.ccsdk.com.cc.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.chat.utils.ImageTransform;

import com.bumptech.glide.d_2;
import com.bumptech.glide.g.a.p;
import com.bumptech.glide.g.g;
import com.bumptech.glide.h.d;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.j;

import java.io.File;
import java.util.ArrayList;

/**
 * Every method here dereferences its view or context first, so a null argument throws before any
 * request starts.
 */
public class GlideImageUtils {

    private static String pathx;

    public static void displayImage(String url, ImageView imageView, int defaultImage, int errorImage) {
        Context context = imageView.getContext().getApplicationContext();
        d_2.c(context)
                .b(url)
                .e(defaultImage, errorImage)
                .k()
                .a(j.b)
                .s()
                .a(imageView);
    }

    public static void displayImage(String url, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        d_2.c(context)
                .b(url)
                .a(j.b)
                .m()
                .s()
                .a(imageView);
    }

    public static void displayImage(byte[] bytes,ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        d_2.c(context)
                .b(bytes)
                .a(j.b)
                .s()
                .m()
                .a(imageView);
    }

    public static void loadSmallImg(String url, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        d_2.c(context)
                .b(url)
                .a(0.3f)
                .a(j.b)
                .s()
                .a(imageView);
    }


    public static void loadBigImg(String url, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        // This is the same chain as loadVBigImg but without the .a(j.b) step.
        d_2.c(context)
                .b(url)
                .s()
                .a(imageView);
    }

    public static void loadVBigImg(String url, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        d_2.c(context)
                .b(url)
                .a(j.b)
                .s()
                .a(imageView);
    }


    /**
     * This chain is identical to loadVBigImg.
     */
    public static void loadHBigImg(String url, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        d_2.c(context)
                .b(url)
                .a(j.b)
                .s()
                .a(imageView);
    }

    public static void loadNoCache(String url, ImageView imageView, Context context) {

        if (pathx == null) {
            pathx = "wow";
        }

        // This uses the application context of the passed context. By contrast,
        // displayCircle(ImageView, String, Context) and displayGaussian pass the caller's context
        // unchanged.
        d_2.c(context.getApplicationContext())
                .b(url)
                .a(new d(System.currentTimeMillis()))
                .a(j.b)
                .d(true)
                .s()
                .a(imageView);
    }

    public static void loadBigImg(int resId, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        d_2.c(context)
                .b(resId)
                .s()
                .a(j.b)
                .a(imageView);
    }

    public static void displayCircle(ImageView image,String url, ImageLoadListener listener) {
        d_2.c(image.getContext().getApplicationContext())
                .b(url)
                .a(new g<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, p<Drawable> target, boolean isFirstResource) {
                        // A null listener is allowed; in that case a failure has no extra effect
                        // here.
                        if (null != listener) {
                            listener.onLoadFail();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, p<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .s()
                .a(new ImageTransform())
                .a(j.b)
                .a(image);
    }

    public static void displayCircleAvatar(ImageView imageView, int errorResId) {
        Context context = imageView.getContext().getApplicationContext();
        d_2.c(context)
                .b(errorResId)
                .s()
                .a(new ImageTransform())
                .a(errorResId)
                .a(j.b)
                .a(imageView);
    }

    public static void displayNoCacheCircle(ImageView image, String url) {
        Context context = image.getContext().getApplicationContext();
        d_2.c(context)
                .b(url)
                .a(R.mipmap.icon_headportrait)
                .c(R.mipmap.icon_headportrait)
                .s()
                .a(new ImageTransform())
                .d(true)
                .a(j.b)
                .a(image);
    }

    public static void displayCircle(ImageView image,String url,
                                     Context context) {
        d_2.c(context)
                .b(url)
                .a(R.mipmap.icon_headportrait)
                .c(R.mipmap.icon_headportrait)
                .s()
                .a(new ImageTransform())
                .a(j.b)
                .a(image);
    }

    public static void displayCircle(ImageView image,String url,
                                     Drawable drawable) {
        Context context = image.getContext().getApplicationContext();

        d_2.c(context)
                .b(url)
                .c(drawable)
                .e(drawable)
                .s()
                .a(new ImageTransform())
                .a(j.b)
                .a(image);
    }

    public static void displayRound(final ImageView imageView, final String imageUrl, int radius, final
    ArrayList<String> urlTable) {
        Context context = imageView.getContext().getApplicationContext();

        d_2.c(context)
                .b(imageUrl)
                .s()
                .a(new GlideRoundTransform(imageView.getContext(), radius))
                .a(j.b)
                .a(new g<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, p<Drawable> target, boolean isFirstResource) {
                        // On failure the view shows img_default and is disabled. The URL is then
                        // recorded in urlTable so the caller can see which loads failed.
                        imageView.setImageResource(R.drawable.img_default);
                        imageView.setEnabled(false);
                        if (urlTable != null) {
                            // ArrayList.add keeps duplicates, so a URL that fails on several calls
                            // is listed once per failure.
                            urlTable.add(imageUrl);
                        }
                        // This returns true, whereas the listener in displayCircle returns false
                        // from the same callback.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, p<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .a(imageView);
    }

    public static void displayGaussian(Context context,String url, ImageView imgBg) {
        d_2.c(context)
                .b(url)
                .s()
                .a(j.b)
                .a(imgBg);
    }

    public static void loadFile(File file, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        d_2.c(context)
                .b(file)
                .s()
                .a(0.5f)
                .a(j.b)
                .a(imageView);
    }

    public static void loadImgSetWH(String url, ImageView imageView, int ImgW, int ImgH) {
        Context context = imageView.getContext().getApplicationContext();
        d_2.c(context)
                .b(url)
                .c(R.color.color_e4e4e4)
                .e(ImgW, ImgH)
                .a(0.5f)
                .a(j.b)
                .a(imageView);
    }

    public static void showImgBg(ImageView imgBg, String imgUrl) {
        // The view must be non-null, since its context is read before delegating.
        displayGaussian(imgBg.getContext().getApplicationContext(), imgUrl, imgBg);
    }

    public interface ImageLoadListener {
        void onLoadFail();
    }


    public static void clearDiskCache(Context context) {
        d_2.b(context).h();
    }

    public static void clearMemory(Context context) {
        d_2.b(context).g();
    }
}
