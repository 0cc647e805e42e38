package com.callenia.a;

/**
 * Identity of the channel SDK the game was given through setSdkInfo.
 */
public class ChannelInfo {
    public static String sdkId;
    public static String sdkKey;
    public static String sdkName;
}
