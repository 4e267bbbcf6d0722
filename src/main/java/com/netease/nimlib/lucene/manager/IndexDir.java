/*
 * Builds the Lucene index directory path under the SDK root, kept separate for each SDK version.
 */
package com.netease.nimlib.lucene.manager;

import com.netease.nimlib.SdkDirs;
import com.netease.nimlib.SdkInfo;

/**
 * 索引目录
 */
public final class IndexDir {

    public static String getPath() {
        return SdkDirs.rootPath + "/" + SdkInfo.getVersion() + "/lucene/index";
    }
}
