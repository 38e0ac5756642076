package com.aliyun.securitysdk.rass.rasp.util;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtils {

    /**
     * Extracts a class-path zip into a new directory rasp-{pid}-{unique} in the temp dir.
     *
     * @param resource the zip's resource name, such as "/rasp.zip"
     * @return the new directory
     */
    public static Path extractZip(String resource) throws IOException {
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        Path targetDir = Files.createTempDirectory(Paths.get(OsUtils.getTmpDir()), "rasp-" + pid + "-");
        try (ZipInputStream zip = new ZipInputStream(UnzipUtils.class.getResourceAsStream(resource))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path path = targetDir.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    Files.createDirectories(path.getParent());
                    Files.copy(zip, path);
                }
            }
        }
        return targetDir;
    }
}
