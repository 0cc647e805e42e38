/*
 * Helpers for local files and simple network fetches in the chat client. Copying runs from the
 * public copyFile overloads through copyFileWithPolicy, which checks both files, deletes any
 * existing destination, creates parent folders with ensureDirectory, streams bytes with
 * writeStreamToFile, and may then delete the source. Other methods build timestamped media paths,
 * save or download bitmaps, write text files to external storage or the download cache folder, and
 * format sizes. downloadFile replaces the process-wide HTTPS socket factory through
 * installTrustManager before it opens its connection, so the change also applies to every later
 * HttpsURLConnection.
 */
package chat.ccsdk.com.chat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.constants.AppPaths;

public class FileUtils {

    public static String createImagePath() {
        return createMediaPath(false);
    }

    /**
     * The name is the current time in milliseconds plus an extension, so two calls in the same
     * millisecond give the same path.
     */
    public static String createMediaPath(boolean isVideo) {
        return AppPaths.mediaDir + File.separator + System.currentTimeMillis() + (isVideo ? ".mp4" : ".jpg");
    }


    public static String getFileName(File file) {
        if (file == null) return "";
        return getFileName(file.getAbsolutePath());
    }

    /**
     * Keeps only the text after the last separator: "/a/b/c.jpg" gives "c.jpg". A path with no
     * separator is returned unchanged, and a null or whitespace-only path gives "".
     */
    public static String getFileName(String filePath) {
        if (isBlank(filePath)) return "";
        int index = filePath.lastIndexOf(File.separator);
        if (index != -1) {
            filePath = filePath.substring(index + 1);
        }
        return filePath;
    }

    /**
     * A blank path becomes a null File, and copyFileWithPolicy then returns false without touching
     * the disk.
     */
    public static boolean copyFile(String srcPath, String destPath) {
        File srcFile = toFile(srcPath);
        File destFile = toFile(destPath);
        return copyFile(srcFile, destFile);
    }

    public static File toFile(String path) {
        if (isBlank(path)) return null;
        return new File(path);
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean isBlank(String path) {
        if (path == null) return true;
        int length = path.length();
        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(path.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asked only when the destination already exists; returning false keeps the existing file and
     * still reports success.
     */
    public interface OverwritePolicy {
        boolean shouldOverwrite();
    }

    /**
     * Always overwrites an existing destination and leaves the source in place.
     */
    public static boolean copyFile(File srcFile, File destFile) {
        return copyFile(srcFile, destFile, false);
    }

    private static boolean copyFile(File srcFile, File destFile, boolean moveOnSuccess) {
        return copyFileWithPolicy(srcFile, destFile, new OverwritePolicy() {
            @Override
            public boolean shouldOverwrite() {
                return true;
            }
        }, moveOnSuccess);
    }

    /**
     * Returns false if either file is null, if both are the same path, if the source is missing or
     * is a directory, or if the old destination cannot be deleted. When the policy declines to
     * overwrite, the method returns true even though nothing was copied.
     */
    private static boolean copyFileWithPolicy(File srcFile, File destFile, OverwritePolicy policy, boolean moveOnSuccess) {
        if (srcFile != null && destFile != null) {

            // Without this check, the delete below would remove the source before it could be
            // read.
            if (srcFile.equals(destFile)) {
                return false;
            }

            if (srcFile.exists() && srcFile.isFile()) {
                //noinspection SimplifiableIfStatement
                if (destFile.exists()) {

                    if (policy != null && !policy.shouldOverwrite()) {
                        return true;
                    }

                    // The existing destination is removed before writing, so a copy that fails
                    // partway leaves neither the old file nor a complete new one.
                    if (!destFile.delete()) {
                        return false;
                    }
                }

                File parentFile = destFile.getParentFile();

                if (!ensureDirectory(parentFile)) {
                    return false;
                }

                try {
                    // writeStreamToFile takes ownership of this stream and closes it.
                    if (writeStreamToFile(destFile, new FileInputStream(srcFile))) {
                        if (moveOnSuccess) {
                            // With a move, the result depends on deleting the source, so a copy
                            // that succeeds can still return false.
                            return deleteFile(srcFile);
                        } else {
                            return true;
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                return false;
            }

            return false;
        }
        return false;
    }

    /**
     * Returns true when the file is already absent. Returns false for null and for directories,
     * which are never deleted.
     */
    public static boolean deleteFile(File file) {
        //noinspection SimplifiableIfStatement
        return file != null && (!file.exists() || file.isFile() && file.delete());
    }

    /**
     * Copies in 8 KB chunks and closes both streams in finally, so the caller must not reuse
     * inputStream. Any read or write error returns false and may leave a partial file.
     */
    private static boolean writeStreamToFile(File destFile, InputStream inputStream) {
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(destFile));
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, count);
            }
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true if the folder exists or was created, including any missing parents. Returns
     * false when the path exists as a regular file.
     */
    public static boolean ensureDirectory(File file) {
        //noinspection SimplifiableIfStatement
        if (file == null) {
            return false;
        }
        return file.exists() ? file.isDirectory() : file.mkdirs();
    }

    /**
     * 下载网络图片
     *
     * @param fileUrl 图片地址
     * @return bitmap
     */
    public static Bitmap downloadBitmap(String fileUrl) {
        // Returns null if the connection, the read or the decode fails. The connect timeout is 8
        // seconds.
        Bitmap bitmap = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(fileUrl).openConnection();
            conn.setConnectTimeout(8000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            InputStream inputstream = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputstream);
            inputstream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * 保存图片
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String picPath) {
        // mkdir creates only the last folder level. If a parent is missing, opening the stream
        // fails and the method returns null.
        File dirFile = new File(picPath);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        String picturePath;
        boolean compressed;
        try {
            picturePath = picPath + File.separator + System.currentTimeMillis() + ".jpg";
            FileOutputStream fileOutputStream = new FileOutputStream(picturePath);
            // JPEG at quality 100. The path is returned only if compress reports success.
            compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return compressed ? picturePath : null;
    }

    public static void hideKeyboard(final AppCompatActivity appCompatActivity) {
        if (appCompatActivity == null || appCompatActivity.getCurrentFocus() == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager) appCompatActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        inputMethodManager.hideSoftInputFromWindow(
                appCompatActivity.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
    }

    public static String getInternalFilePath(Context context, String fileName) {
        return context.getFilesDir().getAbsolutePath() + File.separator + fileName;
    }

    public static String getMimeType(String url) {
        // Takes the text from the last dot, so "a/b.png" gives ".png". A url without a dot makes
        // substring throw.
        String extension = url.substring(url.lastIndexOf("."));
        extension = MimeTypeMap.getFileExtensionFromUrl(extension);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * 是否是大文件
     */
    public static boolean isLargeFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            // The limit is 100 * 1024 = 102400 bytes. A missing file counts as not large.
            return file.length() > 100 * 1024;
        }
        return false;
    }

    public static String createImageFilePath(String extension) {
        // Appends a random number from 0 to 999 to the millisecond time, without padding. For
        // example, time 1700000000000 and random 42 give "170000000000042.jpg".
        return SessionManager.getInstance().imageDir + "/" + System.currentTimeMillis() + ((int) (Math.random() * 1000)) + (TextUtils.isEmpty(extension) ? ".jpg" : extension);
    }

    public static String createVideoFilePath(String extension) {
        return SessionManager.getInstance().imageDir + "/" + System.currentTimeMillis() + ((int) (Math.random() * 1000)) + (TextUtils.isEmpty(extension) ? ".mp4" : extension);
    }

    public static String getImageExtension(String name) {
        return ".jpg";
    }

    public static String getVideoExtension(String name) {
        // Returns everything from the last dot, so "clip.MOV" gives ".MOV". A non-empty name with
        // no dot makes substring throw.
        return TextUtils.isEmpty(name) ? ".mp4" : name.substring(name.lastIndexOf("."), name.length());
    }

    /**
     * Read or write errors are thrown to the caller. An existing file at fileStorePath is
     * overwritten. The connect timeout is 5 seconds.
     */
    public static File downloadFile(String httpurl, String fileStorePath) throws IOException {
        URL url = new URL(httpurl);
        // Runs before openConnection so that an HTTPS connection picks up the newly installed
        // default socket factory.
        installTrustManager();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        InputStream inputStream = conn.getInputStream();
        File file = new File(fileStorePath);
        FileOutputStream fos = new FileOutputStream(file);
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        byte[] buffer = new byte[1024];
        int len;
        while ((len = bis.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
        }
        fos.close();
        bis.close();
        inputStream.close();
        return file;
    }

    /**
     * Wraps the platform's first default X509 trust manager. It logs each check through Logger and
     * then passes the decision to that default manager. The resulting TLS context becomes the
     * default socket factory for all HttpsURLConnection instances in the process. Any setup error
     * is printed and the previous factory stays in place.
     */
    private static void installTrustManager() {
        // 证书校验交给系统默认的 TrustManager
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            final X509TrustManager defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
            TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return defaultTrustManager.getAcceptedIssuers();
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            Logger.log("cc-chat", "checkClientTrusted");
                            defaultTrustManager.checkClientTrusted(chain, authType);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            Logger.d("cc-chat", "checkServerTrusted");
                            defaultTrustManager.checkServerTrusted(chain, authType);
                        }
                    }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取文件大小
     *
     * @param file 目标文件
     */
    public static long getFileSize(File file) {
        long size = 0;
        try {
            if (file.exists()) {
                FileInputStream fis = null;
                fis = new FileInputStream(file);
                size = fis.available();
                fis.close();
            } else {
                file.createNewFile();
                Log.e("CCompress", "获取文件大小不存在!");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 转换文件大小
     */
    public static String formatFileSize(long fileSize) {
        // Picks the largest unit the value fits below and always shows two decimals. For example,
        // 1536 becomes 1536 / 1024 = 1.5, which prints as "1.50KB". Only an exact 0 returns "0B".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileSize == 0) {
            return "0B";
        } else if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize) + "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * 将数据写入 preview.txt 文件
     */
    public static void writePreviewText(String data) {
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//判断外部存储是否可用
            path = Environment.getExternalStorageDirectory().toString() + File.separator + "preview.txt";
        } else {//没外部存储就使用内部存储
            path = Environment.getDownloadCacheDirectory().toString() + File.separator + "preview.txt";
        }
        FileOutputStream out = null;
        try {
            File mFile = new File(path);
            if (!mFile.exists()) {//不存在就创建相应的文件夹 和文件
                File mParentFile = new File(mFile.getParent());
                mParentFile.mkdirs();//创建文件夹
                mFile.createNewFile();//创建文件
            }
            out = new FileOutputStream(mFile);
            // getBytes uses the platform default charset.
            out.write(data.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * write the text to a file with the given name
     *
     * @param data the content
     * @param name the file name
     */
    public static void writeTextToFile(String data, String name) {
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//判断外部存储是否可用
            path = Environment.getExternalStorageDirectory().toString() + File.separator + name;
        } else {//没外部存储就使用内部存储
            path = Environment.getDownloadCacheDirectory().toString() + File.separator + name;
        }
        FileOutputStream out = null;
        try {
            File mFile = new File(path);
            if (!mFile.exists()) {//不存在就创建相应的文件夹 和文件
                File mParentFile = new File(mFile.getParent());
                mParentFile.mkdirs();//创建文件夹
                mFile.createNewFile();//创建文件
            }
            out = new FileOutputStream(mFile);
            out.write(data.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the last seven characters of the decimal string. For example, 1700000000123 has
     * length 13, so the result begins at index 6 and is "0000123". Fewer than seven characters
     * makes substring throw.
     */
    public static String getTailDigits(long number) {
        String numberStr = String.valueOf(number);
        int endIndex = numberStr.length() - 1;
        int beginIndex = endIndex - 6;
        return numberStr.substring(beginIndex);
    }

}
