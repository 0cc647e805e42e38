/*
 * resolvePath pairs a picker's Uri with the path pathOf finds. Each rule that yields nothing falls
 * through to the next, ending with a stream copy into the cache directory, so the path is null
 * when that copy also fails. The singleton holds no state besides itself.
 */
package com.bravinia.image;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri a picker returns into a file path: file Uris directly, media and document Uris
 * through MediaStore, and any other content Uri by copying its stream into the cache.
 */
public class UriResolver {
    private static final UriResolver INSTANCE = new UriResolver();

    public static UriResolver getInstance() {
        return INSTANCE;
    }

    public static class ResolvedUri {
        public final Uri uri;
        public final String path;

        ResolvedUri(Uri uri, String path) {
            this.uri = uri;
            this.path = path;
        }
    }

    /**
     * A null Uri gives null; otherwise a result always comes back, but its path may be null and
     * callers must check it.
     */
    public ResolvedUri resolvePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        return new ResolvedUri(uri, pathOf(context, uri));
    }

    private String pathOf(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            // Example: document id "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg",
            // giving the external storage directory plus "/DCIM/a.jpg". The first part is not
            // consulted.
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                // An id such as "image:42" looks up row 42. Only a "video" prefix selects the
                // video table; every other prefix uses the images table.
                Uri base = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String path = queryData(context, base, MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
                if (path != null) {
                    return path;
                }
            }
            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                try {
                    Uri content = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.parseLong(docId));
                    String path = queryData(context, content, null, null);
                    if (path != null) {
                        return path;
                    }
                } catch (NumberFormatException ignored) {
                    // a raw path id: fall through to the copy
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            String path = queryData(context, uri, null, null);
            // Here a _data path is used only if the file exists; the document branches above
            // return theirs without this check.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        // Every rule that found nothing ends here, as does any Uri whose scheme is neither file
        // nor content.
        return copyToCache(context, uri);
    }

    private String queryData(Context context, Uri uri, String selection, String[] args) {
        // Only the _data column is requested, so it is column 0 of the first row. A null cursor or
        // an empty result gives null.
        String[] projection = { MediaStore.MediaColumns.DATA };
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
            // no _data column for this provider
        }
        return null;
    }

    private String copyToCache(Context context, Uri uri) {
        // The copy is named picked_ plus the current time in milliseconds and lives in the app's
        // cache directory.
        File out = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            // Returns the copy's absolute path; any failure while opening or copying gives null
            // instead.
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
