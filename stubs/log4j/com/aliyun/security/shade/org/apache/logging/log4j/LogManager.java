package com.aliyun.security.shade.org.apache.logging.log4j;

/**
 * Stand-in for the shaded Log4j 2 API LogManager: gives a {@link Logger} that hands on to
 * java.util.logging under the class's name.
 */
public class LogManager {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getName());
    }
}
