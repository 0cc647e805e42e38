/*
 * Crops each image to the requested output size and rounds its corners by a radius fixed in pixels
 * when the transform is built. Glide tells transforms apart by equals, hashCode and the disk-cache
 * key, and all three depend on the same two things, the ID string and radiusPx, so two instances
 * with the same radius share cached results.
 */
package chat.ccsdk.com.cc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.TypedValue;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Crops images to the view's size and rounds their corners by radius dp.
 */
public class GlideRoundTransform extends BitmapTransformation {
    private static final String ID = "chat.ccsdk.com.cc.utils.GlideRoundTransform";
    private final int radiusPx;

    public GlideRoundTransform(Context context, int radiusDp) {
        // The dp value becomes pixels for the device density and the cast drops any fraction, e.g.
        // 8 dp at density 2.5 gives 20 px.
        radiusPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDp,
                context.getResources().getDisplayMetrics());
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Cropping comes first so the rounded corners fall on the edges of the final image, not on
        // parts that the crop would cut away.
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        return TransformationUtils.roundedCorners(pool, cropped, radiusPx);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideRoundTransform && ((GlideRoundTransform) o).radiusPx == radiusPx;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + radiusPx;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
        // The radius is added as four big-endian bytes, so transforms with different radii get
        // different disk-cache entries.
        messageDigest.update(ByteBuffer.allocate(4).putInt(radiusPx).array());
    }
}
