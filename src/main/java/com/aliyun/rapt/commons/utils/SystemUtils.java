/*
 * Reports facts about the running JVM: the raw java.version string, and whether
 * java.specification.version reaches a JavaVersion's feature number.
 */
package com.aliyun.rapt.commons.utils;

public class SystemUtils {

    public static final String JAVA_VERSION = System.getProperty("java.version");

    /**
     * Compares the running JVM's java.specification.version, "1.8" or "17" alike.
     */
    public static boolean isJavaVersionAtLeast(JavaVersion requiredVersion) {
        String specification = System.getProperty("java.specification.version");
        // Drops the "1." prefix so that "1.8" becomes "8" and is compared as 8 >= 7.
        if (specification.startsWith("1.")) {
            specification = specification.substring(2);
        }
        return Integer.parseInt(specification) >= requiredVersion.feature;
    }
}
