/*
 * Returns java.io.tmpdir, read in a privileged block, and falls back to an OS-specific default
 * when that property is null or empty.
 */
package com.aliyun.securitysdk.rass.rasp.util;

import com.aliyun.securitysdk.rass.api.util.StringUtils;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class OsUtils {

    public static String getTmpDir() {
        String tmpDir = AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return System.getProperty("java.io.tmpdir");
            }
        });
        if (!StringUtils.isEmpty(tmpDir)) {
            return tmpDir;
        }
        if (com.aliyun.securitysdk.rass.api.util.OsUtils.IS_OS_WINDOWS) {
            return com.aliyun.securitysdk.rass.api.util.OsUtils.getUserHome()
                    + "AppData" + File.separator
                    + "Local" + File.separator
                    + "Temp";
        } else {
            // The non-Windows fallback keeps a trailing slash; callers join it with Paths.get or
            // pass it straight into the agent's tmp argument.
            return "/tmp/";
        }
    }
}
