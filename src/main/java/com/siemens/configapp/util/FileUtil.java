package com.siemens.configapp.util;

import java.io.File;

/**
 * Small checks on local files.
 */
public class FileUtil {

    /**
     * True when the path exists and can be read. A null path gives false.
     */
    public static boolean check(File path) {
        return path != null && path.exists() && path.canRead();
    }
}
