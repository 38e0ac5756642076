/*
 * Builds a three-entry zip on the test class path, extracts it with UnzipUtils and deletes the
 * result with PathUtils, checking the location, naming, content and deleted-file count.
 */
package com.aliyun.securitysdk.rass.rasp.util;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PathUtilsTest {

    @Test
    public void extractsZipIntoNewRaspDirAndDeletesTheTree() throws IOException, URISyntaxException {
        // Written into the test classes root, so that extractZip's
        // getResourceAsStream("/nested.zip") finds it.
        Path zipFile = Paths.get(PathUtilsTest.class.getResource("/").toURI()).resolve("nested.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            // No directory entries are written, so extraction has to create a and a/b from the
            // file paths; each file holds its own name as content.
            for (String name : new String[]{"a/b/c.txt", "a/d.txt", "e.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
            }
        }

        Path extracted = UnzipUtils.extractZip("/nested.zip");

        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        assertEquals(Paths.get(System.getProperty("java.io.tmpdir")), extracted.getParent());
        // The part after the rasp-{pid}- prefix must be all digits.
        assertTrue(extracted.getFileName().toString().matches("rasp-" + pid + "-\\d+"));
        assertEquals("a/b/c.txt", new String(Files.readAllBytes(extracted.resolve("a/b/c.txt")), "UTF-8"));

        // Three files are deleted, c.txt, d.txt and e.txt; the directories a, a/b and the root are
        // not counted.
        assertEquals(3, PathUtils.deleteDirectory(extracted).getFileCounter().get());
        assertFalse(Files.exists(extracted));
    }
}
