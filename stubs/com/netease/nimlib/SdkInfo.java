package com.netease.nimlib;

import android.content.Context;

/**
 * Stand-in for the host messaging SDK's SdkInfo: the context and app key that the host sets when
 * it starts, and the SDK's version.
 */
public final class SdkInfo {

    private static Context context;
    private static String appKey;

    public static void init(Context context, String appKey) {
        SdkInfo.context = context;
        SdkInfo.appKey = appKey;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getVersion() {
        return "1.0.0";
    }
}
