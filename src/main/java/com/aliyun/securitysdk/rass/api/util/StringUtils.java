/*
 * True for null or zero-length strings; a blank such as " " counts as non-empty.
 */
package com.aliyun.securitysdk.rass.api.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
