package chat.ccsdk.com.chat.utils;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * Image URL whose cache key leaves out the query string, so signed URLs of one file share a cache
 * entry.
 */
public class ImageUrlKey extends GlideUrl {
    private final String url;

    public ImageUrlKey(String url) {
        super(url);
        this.url = url;
    }

    @Override
    public String getCacheKey() {
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }
}
