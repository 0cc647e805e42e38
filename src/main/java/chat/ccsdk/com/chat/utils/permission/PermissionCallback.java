package chat.ccsdk.com.chat.utils.permission;

import java.util.List;

/**
 * Result of a PermissionHelper request; subclasses override the calls they need. When all are
 * granted, onGranted() and onAllGranted() run; otherwise onGranted(list) with those granted, then
 * onRationale(list) when the system may still ask for the denied ones and onDenied(list)
 * otherwise.
 */
public abstract class PermissionCallback {
    public void onGranted() {
    }

    public void onAllGranted() {
    }

    public void onGranted(List<String> granted) {
    }

    public void onDenied(List<String> denied) {
    }

    public void onRationale(List<String> denied) {
    }
}
