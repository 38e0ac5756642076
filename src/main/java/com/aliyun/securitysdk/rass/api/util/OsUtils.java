package com.aliyun.securitysdk.rass.api.util;

import java.io.File;

public class OsUtils {

    public static final boolean IS_OS_WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

    /**
     * Returns user.home ending with the file separator, so that a name can be appended directly.
     */
    public static String getUserHome() {
        String userHome = System.getProperty("user.home");
        return userHome.endsWith(File.separator) ? userHome : userHome + File.separator;
    }
}
