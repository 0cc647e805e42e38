/*
 * Downloads files on a shared cached thread pool and reports the result to native code through
 * JniUtil events. Each download writes to a ".tmp" file next to the target and renames it when the
 * stream ends, so a file with the final name is always complete. Success posts event 111129 with
 * the URL; any exception posts 171129 after a two-second delay.
 */
package com.callenia.controller;

import com.callenia.jni.JniUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResourceDownloader {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ResourceDownloader instance = null;

    protected ExecutorService executor = null;

    protected Set<String> pendingUrls = new HashSet<String>();

    protected ResourceDownloader() {
        // Threads are created as needed and reused, so concurrent downloads do not wait for each
        // other.
        executor = Executors.newCachedThreadPool();
    }


    public static ResourceDownloader getInstance() {
        if (instance == null) {
            instance = new ResourceDownloader();
        }

        return instance;
    }

    public String getFileName(String url) {
        // Keeps the leading slash: "a/b/c.png" gives "/c.png", which is appended straight to the
        // directory path.
        return url.substring(url.lastIndexOf("/"));
    }

    private void notifyFailed(final String url) {
        // Posted through the activity's handler two seconds later, not directly from the worker
        // thread.
        JniUtil.getActivity().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JniUtil.postEvent(171129, url);
            }
        }, 2000);
    }

    public void download(final String url, final String savePath) {

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn;
                    URL myFileUrl = new URL(url);
                    // 打开网络
                    conn = (HttpURLConnection) myFileUrl.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    String path = savePath;
                    // A relative savePath is resolved under the app's internal files directory; an
                    // absolute one is used as it is.
                    if (!path.startsWith("/")) {
                        path = JniUtil.getActivity().getFilesDir().getAbsolutePath() + "/" + path;
                    }

                    File fp = new File(path);
                    if (!fp.exists()) {
                        // Creates the target directory, with any missing parents.
                        fp.mkdirs();
                    }

                    String fileName = path + getFileName(url);
                    String tempFileName = fileName + ".tmp";
                    File tempFile = new File(tempFileName);
                    tempFile.deleteOnExit();
                    tempFile = new File(tempFileName);

                    FileOutputStream fos = new FileOutputStream(tempFile); // 不需要追加
                    int numRead;
                    byte[] buf = new byte[1024];
                    while ((numRead = is.read(buf)) > 0) {
                        fos.write(buf, 0, numRead);
                    }
                    fos.close();
                    is.close();

                    File apkTarget = new File(fileName);
                    // The rename to the final name happens only after the whole body is written.
                    tempFile.renameTo(apkTarget);

                    JniUtil.postEvent(111129, url);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFailed(url);
                }
            }
        });


    }
}
