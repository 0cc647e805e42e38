// Stand-in for Matisse's GIF size filter: GIFs smaller than the minimum size or larger than the
// maximum file size cannot be chosen.
package com.zhihu.matisse.filter;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.File;

public class GifSizeFilter extends Filter {
    private final int minWidth;
    private final int minHeight;
    private final int maxSize;

    public GifSizeFilter(int minWidth, int minHeight, int maxSizeInBytes) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxSize = maxSizeInBytes;
    }

    @Override
    public String filter(Context context, String path, String mimeType) {
        if (!"image/gif".equals(mimeType)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Matisse reports the bounds and the file size through one combined cause; this stub
        // returns a separate string for each.
        if (options.outWidth < minWidth || options.outHeight < minHeight) {
            return "GIF smaller than " + minWidth + "x" + minHeight;
        }
        if (new File(path).length() > maxSize) {
            return "GIF larger than " + maxSize / (1024 * 1024) + "M";
        }
        return null;
    }
}
