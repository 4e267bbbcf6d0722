package org.lukhnos.portmobile.file;

import java.nio.file.Path;

/**
 * Stand-in for the file layer of a mobile Lucene fork: hands on to java.nio.file.Paths.
 */
public final class Paths {

    public static Path get(String first) {
        return java.nio.file.Paths.get(first);
    }
}
