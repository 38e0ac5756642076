/*
 * Supplies PathCounters, whose single AtomicLong counts files; DeletingPathVisitor increments it
 * once per visited file, and each longPathCounters call starts a new count at zero.
 */
package com.aliyun.securitysdk.rass.rasp.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters kept while visiting a file tree.
 */
public class Counters {

    public static class PathCounters {

        private final AtomicLong fileCounter = new AtomicLong();

        public AtomicLong getFileCounter() {
            return fileCounter;
        }
    }

    public static PathCounters longPathCounters() {
        return new PathCounters();
    }
}
