/*
 * Builds a RassConfig from three security.rasp.* keys, each read from a class-path properties file
 * and overridable one by one by a JVM system property.
 */
package com.aliyun.securitysdk.rass.api.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class ConfigLoader {

    private static final String PREFIX = "security.rasp.";

    /**
     * Reads rass.properties from the class path; a JVM system property of the same key wins.
     */
    public static RassConfig loadSecurityConfig() {
        Properties properties = new Properties();
        // If the resource is absent, the stream is null and load throws NullPointerException,
        // which the IOException handler below does not catch.
        try (InputStream in = ConfigLoader.class.getResourceAsStream("/rass.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A missing injectMaxRetry makes Integer.valueOf throw NumberFormatException, while a
        // missing flag parses as false; only a case-insensitive "true" gives true.
        return new RassConfig(Integer.valueOf(get(properties, "injectMaxRetry")),
                Boolean.parseBoolean(get(properties, "cleanCacheOnStartup")),
                Boolean.parseBoolean(get(properties, "useInjectFlagFile")));
    }

    private static String get(Properties properties, String name) {
        // For example, with -Dsecurity.rasp.injectMaxRetry=5 and the file saying 3, this returns
        // "5"; if neither is set it returns null.
        return System.getProperty(PREFIX + name, properties.getProperty(PREFIX + name));
    }
}
