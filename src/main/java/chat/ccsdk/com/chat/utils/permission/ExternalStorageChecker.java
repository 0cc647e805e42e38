/*
 * Treats external storage as ready only when its root directory exists, is readable, has a
 * positive modification time and can be listed.
 */
package chat.ccsdk.com.chat.utils.permission;

import android.os.Environment;

import java.io.File;

class ExternalStorageChecker implements StorageChecker {
    @Override
    public boolean isExternalStorageReady() {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (!externalStorageDirectory.exists() || !externalStorageDirectory.canRead()) {
            return false;
        }
        return externalStorageDirectory.lastModified() > 0 && externalStorageDirectory.list() != null;
    }
}
