/*
 * Loads an image path into an ImageView with Glide and can add each path whose load fails to a
 * list the caller supplies. loadImage makes the same call without that list.
 */
package chat.ccsdk.com.chat.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

/**
 * Loads local media files (pictures, video covers) into views.
 */
public class ImageCache {

    /**
     * On failure the path is added to failedPaths (when given).
     */
    public static void load(Context context, final String path, ImageView imageView, @Nullable final List<String> failedPaths) {
        Glide.with(context)
                .load(path)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The contains check adds a failing path at most once, even if the same
                        // path fails on several loads.
                        if (failedPaths != null && !failedPaths.contains(path)) {
                            failedPaths.add(path);
                        }
                        // Returning false lets Glide go on with its default failure handling, such
                        // as showing any error drawable set on the request. Likewise, false in
                        // onResourceReady lets Glide put the drawable into the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

    public static void loadImage(Context context, String path, ImageView imageView) {
        load(context, path, imageView, null);
    }
}
