/*
 * Checks isJavaVersionAtLeast against both forms of the specification version by overwriting
 * java.specification.version for a while, then restoring the running value.
 */
package com.aliyun.rapt.commons.utils;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SystemUtilsTest {

    @Test
    public void comparesBothSpecificationVersionForms() {
        String running = System.getProperty("java.specification.version");
        try {
            System.setProperty("java.specification.version", "1.8");
            assertTrue(SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_1_7));
            System.setProperty("java.specification.version", "1.6");
            // "1.6" strips to 6, and 6 >= 7 is false.
            assertFalse(SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_1_7));
            System.setProperty("java.specification.version", "17");
            // The modern form has no prefix and parses directly as 17.
            assertTrue(SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_1_7));
        } finally {
            // Restored in finally so that later tests in the same JVM see the real version.
            System.setProperty("java.specification.version", running);
        }
    }
}
