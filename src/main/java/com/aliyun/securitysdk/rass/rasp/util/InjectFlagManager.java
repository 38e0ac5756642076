/*
 * Counts agent attach attempts per installation as marker files under ~/.rasp_injecting/<dir>,
 * where <dir> comes from the location of the code containing RaspRassAdaptor. check adds one
 * marker per attempt and refuses once the count reaches maxRetry. cleanCurrentInjectDir removes
 * the markers after a success, and cleanOutOfDate drops directories older than an hour. The
 * directory is resolved lazily and cached in currentInjectFlagFileDir.
 */
package com.aliyun.securitysdk.rass.rasp.util;

import com.aliyun.rapt.commons.logger.SecurityLogManager;
import com.aliyun.security.shade.org.apache.logging.log4j.Logger;
import com.aliyun.securitysdk.rass.rasp.RaspRassAdaptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.ProtectionDomain;

public class InjectFlagManager {

    private static final Logger logger = SecurityLogManager.getLogger(InjectFlagManager.class);

    private static final Path raspInjectTempFileDir = Paths.get(System.getProperty("user.home"), ".rasp_injecting");

    private static final String injectFlagPrefix = "injecting_";

    /**
     * Must be non-null, because check unboxes it in the comparison.
     */
    private final Integer maxRetry;

    private Path currentInjectFlagFileDir;

    public InjectFlagManager(Integer maxRetry) {
        this.maxRetry = maxRetry;
    }

    private Path getCurrentInjectFlagFileDir() {
        if (currentInjectFlagFileDir == null) {
            currentInjectFlagFileDir = raspInjectTempFileDir.resolve(getInjectFlagFileDir());
        }
        return currentInjectFlagFileDir;
    }

    /**
     * 检查注入尝试的失败次数是否未达到上限，并记录本次注入尝试
     *
     * @return 是否可以继续注入
     */
    public boolean check() {
        // 每次check时获取一次Path，如果之前未获取，这里再自动获取一次
        currentInjectFlagFileDir = getCurrentInjectFlagFileDir();

        try {
            if (!Files.exists(currentInjectFlagFileDir)) {
                Files.createDirectories(currentInjectFlagFileDir);
            }
            File[] files = currentInjectFlagFileDir.toFile().listFiles();

            int count = 0;
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith(injectFlagPrefix)) {
                        count++;
                    }
                }
            }

            // With maxRetry 3, three calls create injecting_0 to injecting_2 and the fourth
            // returns false; with maxRetry 0, check always returns false.
            if (count >= maxRetry) {
               return false;
            }

            // The file name uses the current count, so markers are numbered 0, 1, 2 in order. If
            // that name already exists, createFile throws and the catch below is reached.
            Files.createFile(currentInjectFlagFileDir.resolve(injectFlagPrefix + count));
            return true;
        } catch (IOException e) {
            logger.error("Failed to create rasp inject flag file", e);
        }

        // An I/O failure never blocks the attach; the attempt just goes unrecorded.
        return true;
    }

    public void cleanCurrentInjectDir() {
        try {
            currentInjectFlagFileDir = getCurrentInjectFlagFileDir();
            PathUtils.deleteDirectory(currentInjectFlagFileDir);
        } catch (IOException e) {
            logger.error("Failed to delete rasp inject flag dir {}", currentInjectFlagFileDir, e);
        }
    }

    public void cleanOutOfDate() {
        try {
            File[] dirs = raspInjectTempFileDir.toFile().listFiles();
            if (dirs == null) {
                return;
            }
            for (File dir: dirs) {
                // 60L * 60 * 1000 is 3600000 ms. The directory's own modification time changes
                // when a marker is added, so a directory with a recent attempt is kept.
                if (dir.lastModified() <= System.currentTimeMillis() - 60L * 60 * 1000) {
                    PathUtils.deleteDirectory(dir.toPath());
                    logger.debug("Delete rasp inject flag dir {}", dir.getName());
                }
            }
        } catch (IOException e) {
            logger.error("Failed to clean rasp inject flag dir", e);
        }
    }

    public String getInjectFlagFileDir() {
        String jarPath = getJarPath();
        // Drops the jar file name, so all jars in one directory share a counter.
        if (jarPath.endsWith(".jar")) {
            jarPath = jarPath.substring(0, jarPath.lastIndexOf("/"));
        }
        String userHome = System.getProperty("user.home");
        if (jarPath.startsWith(userHome)) {
            // A location under the home directory becomes relative to it, shortening the name.
            jarPath = jarPath.replaceFirst(userHome + "/", "");
        }

        int endIndex = Math.min(jarPath.length(), 64);

        // For example, /home/u/app/lib/x.jar with home /home/u becomes app/lib and then app_lib.
        // Replacing one character with one character keeps the length, so endIndex still caps the
        // result at 64 characters.
        return jarPath.replace("/", "_").substring(0, endIndex);
    }

    private String getJarPath() {
        try {
            ProtectionDomain domain = RaspRassAdaptor.class.getProtectionDomain();
            CodeSource source = domain.getCodeSource();
            if (source == null || source.getLocation() == null) {
                // Every install without a code source shares the single "unknown" directory and
                // its counter.
                return "unknown";
            }
            return source.getLocation().getPath();
        } catch (Exception e) {
            logger.warn("Failed to get jar path", e);
            return "unknown";
        }
    }
}
