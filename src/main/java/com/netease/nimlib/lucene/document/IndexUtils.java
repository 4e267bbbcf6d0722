/*
 * Gives the bytes under a path by recursing into directories and summing the lengths of the files
 * found.
 */
package com.netease.nimlib.lucene.document;

import java.io.File;

/**
 * 索引文件工具
 */
public final class IndexUtils {

    /**
     * 目录下所有文件的字节数
     */
    public static long getDirectorySize(File file) {
        File[] children = file.listFiles();
        // Null means a plain file or a listing that failed.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getDirectorySize(child);
        }
        return size;
    }
}
