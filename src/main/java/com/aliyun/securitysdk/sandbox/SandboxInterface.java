/*
 * Tracks open sandboxes in a concurrent map from id to the name of the thread that opened them,
 * and logs each enter and exit. Ids come from a shared AtomicLong, so concurrent callers get
 * distinct values without locking; exitSandbox removes the entry and logs the recorded name.
 */
package com.aliyun.securitysdk.sandbox;

import com.aliyun.rapt.commons.logger.SecurityLogManager;
import com.aliyun.security.shade.org.apache.logging.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Opens and closes sandboxes for the calling thread, each under a new id counting up from 1.
 */
public class SandboxInterface {

    private static final Logger logger = SecurityLogManager.getLogger(SandboxInterface.class);

    private static final AtomicLong lastId = new AtomicLong();

    private static final Map<Long, String> openSandboxes = new ConcurrentHashMap<Long, String>();

    public static long enterSandbox(SandboxConfiguration configuration) {
        long id = lastId.incrementAndGet();
        openSandboxes.put(id, Thread.currentThread().getName());
        logger.info("sandbox {} entered by thread {}", id, Thread.currentThread().getName());
        return id;
    }

    public static void exitSandbox(long id) {
        // An unknown or already-exited id logs null as the thread name and throws nothing.
        logger.info("sandbox {} of thread {} exited", id, openSandboxes.remove(id));
    }
}
