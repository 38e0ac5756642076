package com.aliyun.securitysdk.rass.rasp.util;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 对{@code  Files}的Counter版本封装.
 */
public abstract class PathUtils {
    /**
     * Deletes a directory recursively.
     *
     * @param directory directory to delete
     * @return visitor counters
     * @throws IOException if an I/O error is thrown when accessing the starting file.
     */
    public static Counters.PathCounters deleteDirectory(Path directory) throws IOException {
        // Deletes depth-first through DeletingPathVisitor and returns its counters. An IOException
        // on the starting path propagates to the caller.
        return visitFileTree(new DeletingPathVisitor(
            Counters.longPathCounters()), directory).getPathCounters();
    }

    /**
     * Tests if the given directory contains no files.
     *
     * @param directory The directory to test.
     * @return if the given directory contains no files.
     * @throws IOException if an I/O error is thrown while creating or iterating over the directory.
     */
    public static boolean isEmptyDirectory(final Path directory) throws IOException {
        // Only the first entry is read, so the cost does not grow with directory size. The stream
        // is closed on every path.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory)) {
            return !directoryStream.iterator().hasNext();
        }
    }

    /**
     * Invokes {@code visitFileTree} with given {@link FileVisitor}.
     *
     * @param <T> Path acceptor class type.
     * @param visitor Path acceptor.
     * @param directory Path to visit.
     * @return the given {@code visitor}.
     * @throws IOException if an I/O error is thrown when accessing the starting file.
     */
    public static <T extends FileVisitor<? super Path>> T visitFileTree(final T visitor, final Path directory)
        throws IOException {
        // Returns the same visitor so callers can read what it collected during the walk. Symbolic
        // links are not followed.
        Files.walkFileTree(directory, visitor);
        return visitor;
    }

}
