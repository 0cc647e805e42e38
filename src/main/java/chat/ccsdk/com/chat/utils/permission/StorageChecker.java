package chat.ccsdk.com.chat.utils.permission;

/**
 * Whether external storage can be used.
 */
interface StorageChecker {
    boolean isExternalStorageReady();
}
