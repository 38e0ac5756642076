/*
 * Tests InjectFlagManager through the files it leaves under ~/.rasp_injecting, wiping that root
 * before each test so that earlier flags do not count. One test walks through the retry limit and
 * then removes the current flag directory; the other backdates one directory by an hour and
 * expects cleanOutOfDate to remove it and keep a new one.
 */
package com.aliyun.securitysdk.rass.rasp.util;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InjectFlagManagerTest {

    private final Path flagRoot = Paths.get(System.getProperty("user.home"), ".rasp_injecting");

    @Before
    public void setUp() throws IOException {
        if (Files.exists(flagRoot)) {
            PathUtils.deleteDirectory(flagRoot);
        }
    }

    @Test
    public void checkLetsMaxRetryAttemptsThroughThenRefuses() {
        // With a max retry of 2, check creates injecting_0 and then injecting_1, allowing both;
        // the third call finds two flags and returns false.
        InjectFlagManager manager = new InjectFlagManager(2);
        Path flagDir = flagRoot.resolve(manager.getInjectFlagFileDir());
        assertTrue(manager.check());
        assertTrue(manager.check());
        assertTrue(Files.exists(flagDir.resolve("injecting_0")) && Files.exists(flagDir.resolve("injecting_1")));
        assertFalse(manager.check());

        // Removes the whole per-run directory, flags included.
        manager.cleanCurrentInjectDir();
        assertFalse(Files.exists(flagDir));
    }

    @Test
    public void cleanOutOfDateRemovesFlagDirsAnHourOld() throws IOException {
        Path old = Files.createDirectories(flagRoot.resolve("old"));
        Path fresh = Files.createDirectories(flagRoot.resolve("fresh"));
        // Exactly 60 * 60 * 1000 = 3600000 ms old, so an hour counts as out of date; the assert
        // catches a failed set, which would leave the directory looking new.
        assertTrue(old.toFile().setLastModified(System.currentTimeMillis() - 60L * 60 * 1000));

        new InjectFlagManager(3).cleanOutOfDate();

        assertFalse(Files.exists(old));
        assertTrue(Files.exists(fresh));
    }
}
