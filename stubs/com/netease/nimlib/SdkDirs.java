package com.netease.nimlib;

/**
 * Stand-in for the host messaging SDK's SdkDirs: the SDK's folder, set by the host.
 */
public final class SdkDirs {

    public static String rootPath;
}
