// Stand-in for Matisse's Filter: decides whether a media item may be selected.
package com.zhihu.matisse.filter;

import android.content.Context;

public abstract class Filter {
    /** Null when the item may be chosen, else the reason shown to the user. */
    public abstract String filter(Context context, String path, String mimeType);
}
