/*
 * Walk callback that removes a tree bottom-up: files go as they are visited, and each directory is
 * checked and removed after its entries have been handled. The counter passed in is shared with
 * the caller, who can read it back through getPathCounters once the walk ends.
 */
package com.aliyun.securitysdk.rass.rasp.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Deletes each file it visits, counting it, then each directory once it is empty.
 */
public class DeletingPathVisitor extends SimplePathVisitor {

    private final Counters.PathCounters pathCounters;

    public DeletingPathVisitor(Counters.PathCounters pathCounters) {
        this.pathCounters = pathCounters;
    }

    public Counters.PathCounters getPathCounters() {
        return pathCounters;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
        Files.deleteIfExists(file);
        // Counts even when deleteIfExists found nothing to delete, so the total is files visited,
        // not files removed.
        pathCounters.getFileCounter().incrementAndGet();
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        // A directory that still holds entries is left in place without an error; the exc passed
        // in by the walk is not consulted.
        if (PathUtils.isEmptyDirectory(dir)) {
            Files.deleteIfExists(dir);
        }
        return FileVisitResult.CONTINUE;
    }
}
