package chat.ccsdk.com.cc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import chat.ccsdk.com.chat.constants.AppPaths;
import chat.ccsdk.com.chat.config.SessionManager;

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

/**
 * Static helpers for paths, copying, bitmaps and downloads. The file and network methods block the
 * calling thread.
 */
public class FileUtils {
    public static String getTimeStampPath() {
        // This only builds a path string; no directory or file is created.
        return AppPaths.mediaDir + File.separator + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Return the name of file.
     *
     * @param file The file.
     * @return the name of file
     */
    public static String getFileName(final File file) {
        if (file == null) return "";
        return getFileName(file.getAbsolutePath());
    }

    /**
     * Return the name of file.
     *
     * @param filePath The path of file.
     * @return the name of file
     */
    public static String getFileName(final String filePath) {
        if (isSpace(filePath)) return "";
        int lastSep = filePath.lastIndexOf(File.separator);
        // Splits on the platform separator: "/a/b.jpg" gives "b.jpg", and a path with no separator
        // is returned unchanged.
        return lastSep == -1 ? filePath : filePath.substring(lastSep + 1);
    }

    /**
     * Copy the file.
     *
     * @param srcFilePath The path of source file.
     * @param destFilePath  The path of destination file.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean copyFile(final String srcFilePath, final String destFilePath) {
        return copyFile(getFileByPath(srcFilePath), getFileByPath(destFilePath));
    }

    /**
     * Return the file by path.
     *
     * @param filePath The path of file.
     * @return the file
     */
    public static File getFileByPath(final String filePath) {
        // A blank path yields null, which copyOrMoveFile rejects by returning false.
        return isSpace(filePath) ? null : new File(filePath);
    }

    /**
     * Returns true for null, for a zero-length string, and for a string made only of whitespace.
     */
    private static boolean isSpace(final String s) {
        if (s == null) return true;
        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copy the file.
     *
     * @param srcFile The source file.
     * @param destFile  The destination file.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean copyFile(final File srcFile, final File destFile) {
        return copyOrMoveFile(srcFile, destFile, false);
    }

    /**
     * Copy or move the file.
     *
     * @param srcFile The source file.
     * @param desFile   The destination file.
     * @param isMove  True to move, false otherwise.
     * @return {@code true}: success<br>{@code false}: fail
     */
    private static boolean copyOrMoveFile(
            final File srcFile,
            final File desFile,
            final boolean isMove) {
        return copyOrMoveFile(srcFile, desFile, new OnReplaceListener() {
            @Override
            public boolean onReplace() {
                return true;
            }
        }, isMove);
    }

    /**
     * Copy or move the file.
     *
     * @param srcFile         The source file.
     * @param desFile           The destination file.
     * @param listener        The replace listener.
     * @param isMove          True to move, false otherwise.
     * @return {@code true}: success<br>{@code false}: fail
     */
    private static boolean copyOrMoveFile(
            final File srcFile,
            final File desFile,
            final OnReplaceListener listener,
            final boolean isMove) {
        if (srcFile == null || desFile == null) return false;
        // srcFile equals destFile
        if (srcFile.equals(desFile)) return false;
        // srcFile doesn't exist or isn't a file
        if (!srcFile.exists() || !srcFile.isFile()) return false;
        // destFile exists
        if (desFile.exists()) {
            // A null listener counts as permission to replace. The old destination is deleted
            // before any bytes are copied, so a failed write afterwards leaves no destination file
            // at all.
            if (listener == null || listener.onReplace()) { // require delete the old file
                if (!desFile.delete()) { // unsuccessfully delete the old file
                    return false;
                }
            } else { // not allow replace
                // When replacement is declined, this returns true without copying anything.
                return true;
            }
        }
        // create the parent of destFile fails
        if (!createOrExistsDir(desFile.getParentFile())) return false;
        try {
            // The source stream is closed inside writeFileFromIS. The source is deleted only when
            // isMove is true and the write succeeded. If that delete fails, the method returns
            // false even though the destination is already fully written.
            return writeFileFromIS(desFile, new FileInputStream(srcFile))
                    && !(isMove && !deleteFile(srcFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Delete the file.
     *
     * @param srcFile The source file.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean deleteFile(final File srcFile) {
        // A file that does not exist counts as deleted. A directory is never deleted and yields
        // false.
        return srcFile != null && (!srcFile.exists() || srcFile.isFile() && srcFile.delete());
    }

    /**
     * Write file from an input stream.
     *
     * @param file   The file.
     * @param is     The input stream.
     * @return {@code true}: success<br>{@code false}: fail
     */
    private static boolean writeFileFromIS(final File file, final InputStream is) {
        OutputStream os = null;
        try {
            // FileOutputStream truncates an existing file at this path before writing.
            os = new BufferedOutputStream(new FileOutputStream(file));
            byte data[] = new byte[8192];
            int len;
            while ((len = is.read(data, 0, 8192)) != -1) {
                os.write(data, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Create a directory if it doesn't exist, otherwise do nothing.
     *
     * @param file The file.
     * @return {@code true}: exists or creates successfully<br>{@code false}: otherwise
     */
    public static boolean createOrExistsDir(final File file) {
        // An existing non-directory at this path gives false. mkdirs also creates any missing
        // ancestors.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    /**
     * Returns null on any exception or when decoding yields no bitmap. Only the connect timeout of
     * 8000 ms is set.
     */
    public static Bitmap getBitmapByUrl(String imgUrl) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(imgUrl).openConnection();
            conn.setConnectTimeout(8000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 保存Bitmap
     *
     * @return 返回保存图片的路径
     */
    public static String saveImage(Context context, Bitmap b, String subdir) {

        // mkdir creates only the last directory level. If a parent is missing, the
        // FileOutputStream below fails and null is returned.
        File photoDir = new File(subdir);
        if (!photoDir.exists()) {
            photoDir.mkdir();
        }

        try {
            // The file is named by millis only, so two saves in the same millisecond write to the
            // same path.
            String path = subdir + File.separator + System.currentTimeMillis() + ".jpg";
            FileOutputStream fos = new FileOutputStream(path);
            // The path is returned only when compress reports success. On a false result the
            // stream is still flushed and closed, and null is returned.
            if (b.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                fos.flush();
                fos.close();
                return path;
            }
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void hideInputForce(AppCompatActivity activity){
        // Without a focused view there is no window token to hide the keyboard from.
        if (activity == null || activity.getCurrentFocus() == null)
            return;
        ((InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(activity
                                .getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 获取路径
     */
    public static String getFilesDir(Context context, String subdir) {
        // The subdirectory is only joined to the path here, not created.
        return context.getFilesDir().getAbsolutePath() + File.separator
                + subdir;
    }


    /**
     * 是否需要压缩
     */
    public static boolean isNeedCompress(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }

        // The threshold is 100 * 1024 = 102400 bytes. A file of exactly 102400 bytes returns
        // false.
        if (file.length() > 100 * 1024) {
            return true;
        }
        return false;
    }

    /**
     * 存储消息图片，统一使用原图的后缀名
     */
    public static String getImageMessagePath(String suffix) {
        // The argument is appended whole as the suffix, so pass only the extension, such as the
        // result of checkSuffix. A null or empty argument gives ".jpg".
        String folder = SessionManager.getInstance().imageDir;

        StringBuilder sb = new StringBuilder();
        // The name is the current millis followed by an unpadded random 0 to 999. For example, 42
        // appends "42" and 5 appends "5".
        sb.append(folder)
                .append('/')
                .append(System.currentTimeMillis())
                .append((int) (Math.random() * 1000))
                .append(TextUtils.isEmpty(suffix) ? ".jpg" : suffix);
        return sb.toString();
    }


    /**
     * 获取路径后缀，默认为jpg
     */
    public static String checkSuffix(String path) {
        if (TextUtils.isEmpty(path)) {
            return ".jpg";
        }
        // Everything from the last dot is kept, including the dot: "a/b.png" gives ".png". A path
        // with no dot gives ".jpg".
        if (path.lastIndexOf(".") < 0) {
            return ".jpg";
        }
        return path.substring(path.lastIndexOf("."), path.length());
    }


    /**
     * 下载文件
     *
     * @throws IOException
     */
    public static File downloadFile(String downUrl, String path) throws IOException {
        File file = null;
        URL url = new URL(downUrl);
        InputStream is = null;
        FileOutputStream fos = null;

        // Any IOException from connecting, reading or writing propagates to the caller. The
        // connect timeout is 5000 ms.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);

        is = conn.getInputStream();

        file = new File(path);
        // Creates or truncates the file at path. Its parent directory must already exist.
        fos = new FileOutputStream(file);

        BufferedInputStream bis = new BufferedInputStream(is);
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } finally {
            fos.close();
            bis.close();
            is.close();
        }

        return file;

    }

    /**
     * Copy, move or replace the file listener.
     */
    public interface OnReplaceListener {

        /**
         * @return True to replace, false otherwise.
         */
        boolean onReplace();
    }
}
