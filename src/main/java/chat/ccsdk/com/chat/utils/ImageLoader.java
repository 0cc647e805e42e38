/*
 * Glide loading helpers for ImageViews. Most load methods first pass the URL to resolveImageUrl,
 * which searches imageUrls by file name. On a match it sets appliedSignature from
 * currentSignature; otherwise it sets appliedSignature to 0. The request reads appliedSignature
 * immediately after, so resolution and request must stay together on each call. Because the
 * signature is part of Glide's cache key, a new value from setSignature makes matched URLs load
 * fresh instead of from cache. Failure callbacks report failure only; Glide still handles showing
 * the failure.
 */
package chat.ccsdk.com.chat.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.base.WalletThread;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.Rotate;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.List;

public class ImageLoader {

    /**
     * Set through setSignature and copied into appliedSignature only when a URL matches an entry
     * in imageUrls.
     */
    public static long currentSignature;
    /**
     * Shared by all loads and overwritten by each resolveImageUrl call.
     */
    public static long appliedSignature;
    public static List<String> imageUrls = new ArrayList<>();

    /**
     * 加载图片
     */
    public static void loadImage(String loadUrl, final ImageView imageView, final LoadCallback onFailedCallback) {
        // Must run before the builder below, which reads appliedSignature.
        String resolvedUrl = resolveImageUrl(loadUrl);
        Glide.with(imageView.getContext().getApplicationContext())
                .load(resolvedUrl)
                .signature(new ObjectKey(appliedSignature))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (onFailedCallback != null) {
                            onFailedCallback.onFailed();
                        }
                        // Returning false lets Glide still apply its normal failure handling to
                        // the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .fitCenter()
                .dontAnimate()
                .into(imageView);
    }


    /**
     * 加载字节数组图片
     */
    public static void loadBytes(byte[] bytes, ImageView imageView) {
        // Disk caching is off for raw byte data.
        Glide.with(imageView.getContext().getApplicationContext())
                .asBitmap()
                .load(bytes)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .fitCenter()
                .into(imageView);
    }


    public static void loadTransformedImage(ImageView imageView, final String loadUrl, final LoadCallback onFailedCallback) {
        String resolvedUrl = resolveImageUrl(loadUrl);

        Glide.with(imageView.getContext().getApplicationContext())
                .load(new ImageUrlKey(resolvedUrl))
                .signature(new ObjectKey(appliedSignature))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (onFailedCallback != null) {
                            onFailedCallback.onFailed();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .dontAnimate()
                .transform(new ImageTransform())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(imageView);
    }

    /**
     * Builds a MediaStoreSignature from the extension's MIME type, the given size and orientation
     * 0. For example, "a.JPG" gives the extension "jpg". Any exception is swallowed and leaves
     * options unchanged.
     */
    public static void applyMimeType(RequestOptions options, String url, long size) {
        if (!TextUtils.isEmpty(url) && url.contains(".")) {
            try {

                String extension = url.substring(url.lastIndexOf(".") + 1).toLowerCase();
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                options.signature(new MediaStoreSignature(mimeType, size, 0));

            } catch (Exception e) {
                //not handled
            }
        }
    }

    /**
     * Same as loadImage, but without fitCenter.
     */
    public static void loadImageDefault(ImageView imageView, final String loadUrl, final LoadCallback onFailedCallback) {
        String resolvedUrl = resolveImageUrl(loadUrl);
        Glide.with(imageView.getContext().getApplicationContext())
                .load(resolvedUrl)
                .signature(new ObjectKey(appliedSignature))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (onFailedCallback != null) {
                            onFailedCallback.onFailed();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(imageView);
    }

    /**
     * @param imageView        控件
     * @param loadUrl          加载地址
     * @param onFailedCallback 失败监听
     */
    public static void loadImageNoMemoryCache(ImageView imageView, final String loadUrl, final LoadCallback onFailedCallback) {
        // Memory caching stays on; only disk caching is turned off. The URL is used as given, with
        // no resolution or signature.
        RequestOptions options = new RequestOptions()
                .transform(new ImageTransform())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false);
        // Uses the view's own context, not the application context, so the request follows that
        // context's lifecycle.
        Glide.with(imageView.getContext())
                .load(loadUrl)
                .apply(options)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (onFailedCallback != null) {
                            onFailedCallback.onFailed();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

    public static void clearCache(Context context) {
        // Glide clears memory on the calling thread. Clearing the disk cache needs a background
        // thread, so it is posted to the IO queue.
        Glide.get(context).clearMemory();
        WalletThread.post(WalletThread.ID.IO, new Runnable() {
            @Override
            public void run() {
                Glide.get(context.getApplicationContext()).clearDiskCache();
            }
        });
    }

    public static void loadWithPlaceholder(final ImageView img_default, final String resId, int placeholder, final ArrayList<String> list) {
        // The int named placeholder is passed to Rotate as the rotation angle.
        Glide.with(img_default.getContext().getApplicationContext())
                .load(resId)
                .dontAnimate()
                .apply(RequestOptions.bitmapTransform(new Rotate(placeholder)))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure, shows the default drawable, disables the view and records
                        // the failed address in list if one is given.
                        img_default.setImageResource(R.drawable.img_default);
                        img_default.setEnabled(false);
                        if (list != null)
                            list.add(resId);
                        // Returning true stops Glide from applying its own failure handling, so
                        // the default drawable set here stays.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        return false;
                    }
                })
                .into(img_default);
    }

    public static void setImageUrls(List<String> urlList) {
        // Stores the caller's list itself, so later changes to that list change which URLs
        // resolveImageUrl matches.
        imageUrls = urlList;
    }

    public static void setSignature(long timestamp) {
        currentSignature = timestamp;
    }

    /**
     * 按文件名在已知地址中查找，找到时使用当前签名
     */
    public static String resolveImageUrl(String url) {
        // An empty url resolves to "" and leaves appliedSignature as it was.
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        if (imageUrls.size() > 0) {
            for (int i = 0; i < imageUrls.size(); i++) {
                if (imageUrls.get(i).contains(fileName)) {
                    appliedSignature = currentSignature;
                    return imageUrls.get(i);
                }
            }
        }
        appliedSignature = 0;
        return url;
    }


    /**
     * Called from the Glide listeners when a load fails.
     */
    public interface LoadCallback {
        void onFailed();
    }
}
