/*
 * Hands out loggers from the shaded Log4j LogManager, one per calling class.
 */
package com.aliyun.rapt.commons.logger;

import com.aliyun.security.shade.org.apache.logging.log4j.LogManager;
import com.aliyun.security.shade.org.apache.logging.log4j.Logger;

public class SecurityLogManager {

    public static Logger getLogger(Class<?> clazz) {
        return LogManager.getLogger(clazz);
    }
}
