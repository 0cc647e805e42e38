/*
 * Loads images into ImageViews through Glide: each public method builds one request from a model
 * (URL string, byte array, resource id or File), adds placeholder, error, crop, size and transform
 * options, and ends with into() on the given view. Most methods take their RequestManager from the
 * view's application context, so the request follows the application's lifecycle rather than an
 * activity's. Almost every chain turns the disk cache off with DiskCacheStrategy.NONE;
 * loadBigImg(String) is the exception and keeps Glide's default disk caching. Two methods attach a
 * RequestListener to react to failures, and the last two clear Glide's caches.
 */
package chat.ccsdk.com.cc.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.chat.utils.ImageTransform;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;

public class GlideImageUtils {

    /**
     * Shows defaultImage while loading and errorImage on failure, and centre-crops the result to
     * fill the view.
     */
    public static void displayImage(String url, ImageView imageView, int defaultImage, int errorImage) {
        Context context = imageView.getContext().getApplicationContext();
        Glide.with(context)
                .load(url)
                .placeholder(defaultImage)
                .error(errorImage)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Scales the image with fitCenter so the whole picture stays visible inside the view, with no
     * placeholder or error drawable.
     */
    public static void displayImage(String url, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .fitCenter()
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Decodes an in-memory byte array instead of a URL; with the disk cache off, the bytes are
     * decoded again on each call.
     */
    public static void displayImage(byte[] bytes,ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        Glide.with(context)
                .load(bytes)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .fitCenter()
                .into(imageView);
    }

    /**
     * sizeMultiplier(0.3f) decodes at 30% of the target size, so a 300x300 view gets a 90x90
     * bitmap that is stretched to fit.
     */
    public static void loadSmallImg(String url, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        Glide.with(context)
                .load(url)
                .sizeMultiplier(0.3f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .into(imageView);
    }


    public static void loadBigImg(String url, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        // This is the same chain as loadVBigImg but without the .diskCacheStrategy(DiskCacheStrategy.NONE) step.
        Glide.with(context)
                .load(url)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Same chain as loadHBigImg; both load at full size without a disk cache.
     */
    public static void loadVBigImg(String url, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .into(imageView);
    }


    public static void loadHBigImg(String url, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * The signature is the current time in milliseconds, so each call gets a new cache key;
     * together with skipMemoryCache and no disk cache, the image is fetched afresh every time.
     * Uses the passed context's application context rather than the view's.
     */
    public static void loadNoCache(String url, ImageView imageView, Context context) {

        Glide.with(context.getApplicationContext())
                .load(url)
                .signature(new ObjectKey(System.currentTimeMillis()))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Loads a drawable or mipmap resource id rather than a URL.
     */
    public static void loadBigImg(int resId, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        Glide.with(context)
                .load(resId)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    /**
     * Crops the image with ImageTransform and reports failure to an optional listener; success is
     * not reported.
     */
    public static void displayCircle(ImageView image,String url, ImageLoadListener listener) {
        Glide.with(image.getContext().getApplicationContext())
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The listener may be null; failures are then only handled by Glide.
                        if (null != listener) {
                            listener.onLoadFail();
                        }
                        // Returning false lets Glide go on and deliver the failure to the target
                        // as usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide set the drawable on the view.
                        return false;
                    }
                })
                .dontAnimate()
                .transform(new ImageTransform())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(image);
    }

    /**
     * The resource id is both the model and the error drawable, so the view shows that resource,
     * transformed, whether or not loading succeeds.
     */
    public static void displayCircleAvatar(ImageView imageView, int errorResId) {
        Context context = imageView.getContext().getApplicationContext();
        Glide.with(context)
                .load(errorResId)
                .dontAnimate()
                .transform(new ImageTransform())
                .error(errorResId)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    /**
     * Uses the icon_headportrait mipmap as placeholder and error image and skips the memory cache,
     * so it reloads on each call.
     */
    public static void displayNoCacheCircle(ImageView image, String url) {
        Context context = image.getContext().getApplicationContext();
        Glide.with(context)
                .load(url)
                .error(R.mipmap.icon_headportrait)
                .placeholder(R.mipmap.icon_headportrait)
                .dontAnimate()
                .transform(new ImageTransform())
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(image);
    }

    /**
     * Unlike the other overloads, uses the passed context directly, so the request follows that
     * context's lifecycle.
     */
    public static void displayCircle(ImageView image,String url,
                                     Context context) {
        Glide.with(context)
                .load(url)
                .error(R.mipmap.icon_headportrait)
                .placeholder(R.mipmap.icon_headportrait)
                .dontAnimate()
                .transform(new ImageTransform())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(image);
    }

    /**
     * The same drawable serves as placeholder and error image.
     */
    public static void displayCircle(ImageView image,String url,
                                     Drawable drawable) {
        Context context = image.getContext().getApplicationContext();

        Glide.with(context)
                .load(url)
                .placeholder(drawable)
                .error(drawable)
                .dontAnimate()
                .transform(new ImageTransform())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(image);
    }

    /**
     * Rounds the corners with GlideRoundTransform at the given radius; failed URLs are collected
     * into urlTable when it is not null.
     */
    public static void displayRound(final ImageView imageView, final String imageUrl, int radius, final
    ArrayList<String> urlTable) {
        Context context = imageView.getContext().getApplicationContext();

        Glide.with(context)
                .load(imageUrl)
                .dontAnimate()
                .transform(new GlideRoundTransform(imageView.getContext(), radius))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Sets the fallback image directly, since no error() drawable is set on
                        // this request.
                        imageView.setImageResource(R.drawable.img_default);
                        // The view is disabled after a failure; nothing here enables it again.
                        imageView.setEnabled(false);
                        // urlTable may be null, and the same URL is added again on each failed
                        // load, so duplicates are possible.
                        if (urlTable != null) {
                            urlTable.add(imageUrl);
                        }
                        // Returning true tells Glide the failure is handled, so the target does
                        // not overwrite the img_default image set above.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Loads the URL as it is, with no blur or other transform, into imgBg using the passed
     * context.
     */
    public static void displayGaussian(Context context,String url, ImageView imgBg) {
        Glide.with(context)
                .load(url)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imgBg);
    }

    /**
     * Decodes a local File at half the target size, for example 100x100 for a 200x200 view.
     */
    public static void loadFile(File file, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        Glide.with(context)
                .load(file)
                .dontAnimate()
                .sizeMultiplier(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    /**
     * override fixes the size and sizeMultiplier then halves it, so ImgW=400, ImgH=200 decodes at
     * 200x100; color_e4e4e4 shows while loading.
     */
    public static void loadImgSetWH(String url, ImageView imageView, int ImgW, int ImgH) {
        Context context = imageView.getContext().getApplicationContext();
        Glide.with(context)
                .load(url)
                .placeholder(R.color.color_e4e4e4)
                .override(ImgW, ImgH)
                .sizeMultiplier(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    /**
     * Delegates to displayGaussian with the view's application context.
     */
    public static void showImgBg(ImageView imgBg, String imgUrl) {
        displayGaussian(imgBg.getContext().getApplicationContext(), imgUrl, imgBg);
    }

    /**
     * Callback for displayCircle; it only learns about failures.
     */
    public interface ImageLoadListener {
        void onLoadFail();
    }


    /**
     * Glide requires this call on a background thread and throws on the main thread.
     */
    public static void clearDiskCache(Context context) {
        Glide.get(context).clearDiskCache();
    }

    /**
     * Glide requires this call on the main thread.
     */
    public static void clearMemory(Context context) {
        Glide.get(context).clearMemory();
    }
}
