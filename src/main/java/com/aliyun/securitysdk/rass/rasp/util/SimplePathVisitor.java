package com.aliyun.securitysdk.rass.rasp.util;

import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;

/**
 * A SimplePathVisitor extends {@code SimpleFileVisitor<Path>}.
 */
public abstract class SimplePathVisitor extends SimpleFileVisitor<Path> {

    /**
     * Constructs a simple path visitor.
     */
    protected SimplePathVisitor() {
    }

}
