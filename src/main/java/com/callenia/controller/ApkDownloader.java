/*
 * Downloads an APK into a cache folder on external app storage and starts the system installer
 * when the file is a valid zip. Creating an instance calls prepare, which builds the notification
 * objects and then either installs an APK already in the cache or starts a DownloadTask thread.
 * That thread streams the body to a ".tmp" file, renames it to the final name, and reports through
 * the main-looper handler with codes 0 (started), 1 (bytes read), 2 (finished) and -1 (error). The
 * handler reads the shared byte counters to drive both the in-app progress dialog and a status-bar
 * progress notification. When the download finishes, it posts a tap-to-install notification and
 * starts the install.
 */
package com.callenia.controller;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.app.release.R;
import com.callenia.jni.JniUtil;
import com.callenia.main.MainGameActivity;
import com.callenia.util.FileNameUtil;
import com.callenia.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ApkDownloader {
    /**
     * Id of the install notification. It differs from the progress notification id, so cancelling
     * one leaves the other in place.
     */
    private static int NOTIFY_ID_INSTALL = 10000;
    private static int notifyIdProgress = 10001;
    /**
     * Upper bound passed to setProgress; the handler scales the fraction by 100 to match it.
     */
    private static int maxProgress = 100;
    private static String channelIdGeneral = "general_channel_id";
    private static String channelIdProgress = "progress_channel_id";

    private Context context;
    //cancelled = false, continue download
    //cancelled = true, cancel download
    private boolean cancelled = false;
    /**
     * Written by the download thread and read by the handler on the main thread. It is set from
     * the Content-Length, which is -1 when the server sends none.
     */
    private double totalBytes = 0;
    private double downloadedBytes = 0;
    private String url;

    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder progressBuilder = null;
    private Intent progressIntent = null;
    private PendingIntent progressPendingIntent = null;

    private String cacheDir;
    /**
     * Bound to the main looper, so dialog and notification updates run on the UI thread even
     * though sendMessage is called from the download thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    ProgressDialogHelper.updateProgressDialog(context, 0.0f,
                            ((int) totalBytes / 1048576) + "");
                    break;
                case 1: {
                    float p = (float) downloadedBytes / (float) totalBytes;
                    float last = ProgressDialogHelper.getProgress();
                    float progressCurr = 100 * p;
                    float progressLast = 100 * last;
                    // Redraws only when the whole percentage changes, compared with the fraction
                    // the dialog last stored. For example, 512,000 of 10,240,000 bytes is 5%
                    // against a stored 4.9%, so it updates; the next chunks that stay within 5% do
                    // not.
                    if ((int) progressCurr != (int) progressLast) {
                        ProgressDialogHelper.updateProgressDialog(context, p,
                                ((int) totalBytes / 1048576) + "");
                        progressBuilder.setProgress(maxProgress, (int) Math.floor(progressCurr), false);
                        notificationManager.notify(notifyIdProgress, progressBuilder.build());
                    }
                }
                break;
                case 2: {
                    // This Handler is created inside handleMessage, so it also uses the main
                    // looper; the dialog closes 200 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogHelper.dismissProgressDialog();
                        }
                    }, 200);
                    notificationManager.cancel(notifyIdProgress);

                    Intent installIntent;
                    PendingIntent installPendingIntent;
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelIdGeneral);
                    builder.setContentTitle(context.getText(R.string.app_name))
                            .setContentText(context.getText(R.string.download_install))
                            .setSmallIcon(R.drawable.icon32)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(true);
                    // The same path the download thread renames the finished temp file to, built
                    // from the stored URL.
                    String pathInstall = cacheDir + getApkFileName(url);
                    File fp = new File(pathInstall);
                    // From API 24 the installer gets a FileProvider content URI with a read grant;
                    // older versions take a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        installIntent = new Intent("android.intent.action.INSTALL_PACKAGE");
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".app.fileprovider", fp);
                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                        installPendingIntent = PendingIntent.getActivity(context, 0, installIntent, 0);
                        builder.setContentIntent(installPendingIntent);
                    } else {
                        Uri uri = Uri.fromFile(fp);
                        installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installPendingIntent = PendingIntent.getActivity(context, 0, installIntent, 0);
                        builder.setContentIntent(installPendingIntent);
                    }
                    notificationManager.notify(NOTIFY_ID_INSTALL, builder.build());
                    JniUtil.reportEvent(30132, "");
                    // The install notification is posted before this check, so it still appears
                    // when the file fails the zip check and is deleted.
                    if (Cocos2dxHelper.isZipCorrect(pathInstall)) {
                        installApk(pathInstall); // auto install
                    } else {
                        fp.delete();
                    }
                }
                break;
                case -1:
                    // No break here: control falls into default, which only breaks.
                    ProgressDialogHelper.dismissProgressDialog();
                    JniUtil.reportEvent(30129, "");
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Work starts at once: prepare runs from the constructor, so creating an instance either
     * installs a cached APK or begins a download.
     */
    public ApkDownloader(Context context, String url) {
        this.context = context;
        this.cacheDir = context.getExternalFilesDir(null) + "/ba_cache";
        this.cancelled = false;
        // Only the part before the first "|" is kept as the URL: for "a|b" the URL is "a", and
        // input without "|" is kept whole.
        String[] infos = url.split("\\|");
        this.url = infos[0];

        prepare();
    }

    public String getApkFileName(String url) {
        // The leading slash lets the result be appended directly to cacheDir.
        return "/" + FileNameUtil.getFileName(url) + ".apk";
    }

    public void startDownload(String url) {
        DownloadTask downloadTask = new DownloadTask(url);
        downloadTask.start();
    }

    private void sendMessage(int msg) {
        handler.obtainMessage(msg).sendToTarget();
    }

    class DownloadTask extends Thread {
        private String url;

        public DownloadTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            InputStream is = null;
            FileOutputStream fos = null;
            String fileName;
            try {
                // 从服务器获取apk 文件的大小
                URL url1 = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) url1
                        .openConnection();
                // Asks for an unencoded body so the Content-Length matches the bytes that read
                // returns.
                conn.setRequestProperty("Accept-Encoding", "identity"); // 接受编码
                conn.connect();
                is = conn.getInputStream();
                totalBytes = conn.getContentLength();

                // 创建apk 对应的文件
                File fp = new File(cacheDir);
                if(!fp.exists()){
                    boolean b = fp.mkdirs();
                    LogUtil.log("is create folder success: "+b);
                }

                // Downloading to a ".tmp" name first means the final ".apk" path exists only after
                // a complete transfer, which is what prepare checks on the next run.
                fileName = cacheDir + getApkFileName(url);
                String tempFileName = fileName + ".tmp";
                File tempFile = new File(tempFileName);
                // Schedules the temp file for removal at VM exit; the second new File points to
                // the same path.
                tempFile.deleteOnExit();
                tempFile = new File(tempFileName);

                fos = new FileOutputStream(tempFile); // 不需要追加
                byte[] buf = new byte[5 * 1024];
                downloadedBytes = 0;
                // Message 0 creates the progress dialog at 0% before any bytes arrive.
                sendMessage(0);

                while (true) {
                    int numRead = is.read(buf);
                    // read returns -1 at the end of the stream; a return of zero is also treated
                    // as the end.
                    if (numRead <= 0) {
                        break; // 下载完成啦
                    } else {
                        downloadedBytes += (double) numRead; //已经下载的字节数
                        // Posted for every chunk of up to 5 KiB; the handler limits redraws to
                        // whole-percent changes.
                        sendMessage(1); // 更新进度条
                        fos.write(buf, 0, numRead);
                    }
                    // Checked after the chunk is written, so a cancel takes effect at most one
                    // buffer later.
                    if (cancelled) {
                        break;
                    }
                }

                //关闭流
                fos.close();
                is.close();

                // On cancel, the partial file and any final file are only scheduled for deletion
                // at VM exit, and no completion message is sent.
                if (cancelled) {
                    tempFile.deleteOnExit();
                    File apkTarget = new File(fileName);
                    apkTarget.deleteOnExit();
                    return;
                }
                //修改文件名称
                File apkTarget = new File(fileName);
                tempFile.renameTo(apkTarget);
                sendMessage(2); // 此时已经下载完成，安装apk
            } catch (Exception e) {
                Log.e("ApkController", e.toString());
                // Any failure, including a connection error, reaches the handler as -1, which
                // closes the dialog and reports event 30129.
                sendMessage(-1);
            }

        }
    }

    /**
     * setupNotification must run first because the handler uses notificationManager and
     * progressBuilder. An existing APK is reused only if it passes the zip check; otherwise it is
     * deleted and downloaded again.
     */
    public void prepare() {
        setupNotification();
        String pathInstall = cacheDir + getApkFileName(url);
        File fp = new File(pathInstall);
        if (fp.exists()) {
            JniUtil.reportEvent(30132, "");
            // 判断zip包是否完整
            if (Cocos2dxHelper.isZipCorrect(pathInstall)) {
                installApk(pathInstall); // auto install
            } else {
                fp.delete();
                startDownload(url);
            }
        } else {
            startDownload(url);
        }
    }

    /**
     * 在状态栏显示通知
     */
    public void setupNotification() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        {
            // Channels exist only from API 26. The progress channel uses low importance so its
            // updates stay silent; the general channel carries the install notice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelIdGeneral,
                        context.getText(R.string.general_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationChannel = new NotificationChannel(channelIdProgress,
                        context.getText(R.string.progress_channel_name),
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Tapping the progress notification opens MainGameActivity.
            progressIntent = new Intent(context, MainGameActivity.class);
            progressPendingIntent = PendingIntent.getActivity(context, 0,
                    progressIntent, 0);

            progressBuilder = new NotificationCompat.Builder(context, channelIdProgress);
            progressBuilder.setContentIntent(progressPendingIntent)
                    .setContentTitle(context.getText(R.string.app_name))
                    .setContentText(context.getText(R.string.download_notify))
                    .setSmallIcon(R.drawable.icon32)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            ;
            progressBuilder.setProgress(maxProgress, 0, false);
        }
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity. The API 24 split
     * matches the one in the completion handler.
     */
    private void installApk(String localFilePath) {
        LogUtil.log("installAPK:" + localFilePath);
        File fp = new File(localFilePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
            Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".app.fileprovider", fp);//在AndroidManifest中的android:authorities值
            intent.setDataAndType(uri, "application/vnd.android.package-archive");

            context.startActivity(intent);
        } else {
            Uri uri = Uri.fromFile(fp);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

}
