/*
 * Scans one file into the media database. The constructor connects at once, the connection
 * callback starts the scan, and the completion callback disconnects. Each instance handles a
 * single file and needs no further calls after construction.
 */
package com.bravinia.image;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * SingleMediaScanner
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection connection;

    private File file;

    public SingleMediaScanner(Context context, File file) {
        this.file = file;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // can disconnect now
        connection.disconnect();
    }

}
