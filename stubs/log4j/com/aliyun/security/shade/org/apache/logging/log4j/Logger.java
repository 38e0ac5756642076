package com.aliyun.security.shade.org.apache.logging.log4j;

import java.util.logging.Level;

/**
 * Stand-in for the shaded Log4j 2 API logger: only the calls this project makes, handed on to
 * java.util.logging. "{}" is filled from the arguments in order, and a Throwable left over at the
 * end is logged as the record's thrown.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    Logger(String name) {
        delegate = java.util.logging.Logger.getLogger(name);
    }

    public void debug(String message, Object... params) {
        log(Level.FINE, message, params);
    }

    public void info(String message, Object... params) {
        log(Level.INFO, message, params);
    }

    public void warn(String message, Object... params) {
        log(Level.WARNING, message, params);
    }

    public void error(String message, Object... params) {
        log(Level.SEVERE, message, params);
    }

    private void log(Level level, String message, Object... params) {
        if (!delegate.isLoggable(level)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int used = 0;
        int from = 0;
        for (int at; used < params.length && (at = message.indexOf("{}", from)) >= 0; from = at + 2) {
            text.append(message, from, at).append(params[used++]);
        }
        text.append(message.substring(from));
        Object last = used < params.length ? params[params.length - 1] : null;
        delegate.logp(level, delegate.getName(), null, text.toString(),
                last instanceof Throwable ? (Throwable) last : null);
    }
}
