// Stand-in for the plug-in game SDK's result listener.
package com.sportlottery.sdk.replugin;

public interface SDKListener {
    void onComplete(int code, String message, boolean isAppUpdate);

    void onError(int code, String message);
}
