/*
 * Exercises the first sandbox plug-in found through ServiceLoader end to end, observing it only
 * from outside: log messages captured from the com.aliyun java.util.logging logger, standard
 * output written by the attached agent, the com.aliyun.rasp.activated system property, the
 * per-user retry flag directory and entries in the temp dir. setUp clears both properties and
 * deletes the flag directory before every test, because each of these is JVM-wide or on disk and
 * would carry from one test into the next. The tests cover a full attach-and-destroy cycle, a
 * skipped sandbox cycle, the once-per-JVM guard, the retry limit and stale-cache cleanup.
 */
package com.aliyun.securitysdk.rass.rasp;

import com.aliyun.securitysdk.rass.api.RuntimeApplicationSecuritySandbox;
import com.aliyun.securitysdk.rass.api.RuntimeApplicationSecuritySandbox.Status;
import com.aliyun.securitysdk.rass.rasp.util.InjectFlagManager;
import com.aliyun.securitysdk.rass.rasp.util.PathUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RaspRassAdaptorTest {

    /**
     * The shaded loggers are named after classes under com.aliyun and log through
     * java.util.logging, so a handler on this parent logger receives their records.
     */
    private static final Logger LOGGER = Logger.getLogger("com.aliyun");

    /**
     * Attach marker read by the tests: "1" after a successful initialize, "0" after destroy or a
     * refused attempt, and a preset "1" makes initialize skip attaching.
     */
    private static final String ACTIVATED = "com.aliyun.rasp.activated";

    /**
     * Expected parent of the extracted rasp-{pid}-{digits} directory and of the cache entries made
     * in the cleanup test.
     */
    private final Path tmpDir = Paths.get(System.getProperty("java.io.tmpdir"));

    /**
     * This run's flag directory under ~/.rasp_injecting, named by an InjectFlagManager built with
     * the same max retry of 3 as the shipped config.
     */
    private final Path flagDir = Paths.get(System.getProperty("user.home"), ".rasp_injecting",
            new InjectFlagManager(3).getInjectFlagFileDir());

    /**
     * Copy-on-write, so count() iterates a snapshot and a record published meanwhile cannot cause
     * ConcurrentModificationException.
     */
    private final List<String> messages = new CopyOnWriteArrayList<String>();

    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Keeps the message text, which the shaded Logger has already filled in from its {}
            // placeholders.
            messages.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void setUp() throws IOException {
        LOGGER.addHandler(handler);
        System.clearProperty(ACTIVATED);
        System.clearProperty("security.sandbox.initialize");
        // Removing leftover injecting_N flags keeps earlier runs from counting against the retry
        // limit.
        if (Files.exists(flagDir)) {
            PathUtils.deleteDirectory(flagDir);
        }
    }

    @After
    public void tearDown() {
        // Without this, each test's handler would stay on the static logger and keep collecting
        // records.
        LOGGER.removeHandler(handler);
    }

    private static RuntimeApplicationSecuritySandbox load() {
        // Takes the first registered provider only, which these tests treat as the adaptor under
        // test.
        return ServiceLoader.load(RuntimeApplicationSecuritySandbox.class).iterator().next();
    }

    /**
     * Counts captured messages that contain text as a substring; for example, two records
     * mentioning " entered by thread main" give 2.
     */
    private int count(String text) {
        int count = 0;
        for (String message : messages) {
            count += message.contains(text) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startsAttachesRunsSandboxCycleAndStops() {
        RuntimeApplicationSecuritySandbox sandbox = load();
        // Turns on the sandbox enter and exit cycle that the test expects initialize to run after
        // attaching.
        System.setProperty("security.sandbox.initialize", "true");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The agent prints to System.out, so output is redirected into out with autoflush and
        // restored in finally even if initialize throws.
        System.setOut(new PrintStream(out, true));
        try {
            sandbox.initialize();
            // The second call must not attach again: the pattern below allows exactly one agent
            // line.
            sandbox.initialize();
        } finally {
            System.setOut(stdout);
        }
        assertEquals(Status.Working, sandbox.getStatus());
        assertEquals("1", System.getProperty(ACTIVATED));
        // Expects the retry flags to be removed once attaching succeeds.
        assertFalse(Files.exists(flagDir));

        // Takes the pid part of the runtime name; for example, "12345@host" gives "12345".
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        // The agent argument string must name the namespace, server ip, temp dir and a home inside
        // a new rasp-{pid}-{digits} directory, which group 1 captures; matches() spans the whole
        // output, so any extra printed line fails the test.
        Matcher attached = Pattern.compile("sandbox agent attached: namespace=aliyun;server.ip=127.0.0.1;tmp="
                + Pattern.quote(tmpDir.toString()) + ";home=(.*rasp-" + pid + "-\\d+)" + Pattern.quote(
                File.separator + "rasp/aliyun-security/jvm-sandbox") + "\\R").matcher(out.toString());
        assertTrue(out.toString(), attached.matches());
        // The captured directory must sit directly in the temp dir and hold the agent jar unpacked
        // from the zip.
        Path extracted = Paths.get(attached.group(1));
        assertEquals(tmpDir, extracted.getParent());
        assertTrue(Files.exists(extracted.resolve("rasp/aliyun-security/jvm-sandbox/lib/sandbox-agent.jar")));
        // One enter and one exit, both logged by SandboxInterface for the main thread.
        assertEquals(1, count(" entered by thread main"));
        assertEquals(1, count(" of thread main exited"));
        assertEquals(0, count("initialize sandbox error"));

        sandbox.destroy();
        // destroy is expected to remove the extracted directory and reset the marker to "0".
        assertFalse(Files.exists(extracted));
        assertEquals(Status.Terminated, sandbox.getStatus());
        assertEquals("0", System.getProperty(ACTIVATED));
    }

    @Test
    public void sandboxCycleIsSkippedWhenPropertyIsFalse() {
        RuntimeApplicationSecuritySandbox sandbox = load();
        // With the property set to FALSE, the test expects attaching to go ahead but no sandbox
        // enter to be logged.
        System.setProperty("security.sandbox.initialize", "FALSE");
        sandbox.initialize();
        sandbox.destroy();
        assertEquals(1, count("Rasp has been attached."));
        assertEquals(0, count(" entered by thread "));
    }

    @Test
    public void attachesOncePerJvm() {
        // A preset marker should make initialize return early: the status stays Initializing, one
        // message notes the install, and an unchanged temp dir listing shows nothing was
        // extracted.
        System.setProperty(ACTIVATED, "1");
        String[] before = tmpDir.toFile().list();
        RuntimeApplicationSecuritySandbox sandbox = load();
        sandbox.initialize();
        assertEquals(Status.Initializing, sandbox.getStatus());
        assertEquals(1, count("rasp is already installed"));
        assertArrayEquals(before, tmpDir.toFile().list());
    }

    @Test
    public void retryGuardStopsInjectionAfterMaxRetryAttempts() throws IOException {
        // Three existing injecting_N files equal the max retry of 3, so the guard is expected to
        // refuse this attempt.
        Files.createDirectories(flagDir);
        for (int i = 0; i < 3; i++) {
            Files.createFile(flagDir.resolve("injecting_" + i));
        }
        RuntimeApplicationSecuritySandbox sandbox = load();
        sandbox.initialize();
        sandbox.destroy();
        assertEquals(1, count("exceeds to 3 times, skipped."));
        assertEquals(0, count("Rasp has been attached."));
        // A refused attempt still leaves the marker at "0".
        assertEquals("0", System.getProperty(ACTIVATED));
    }

    @Test
    public void cleanCacheDeletesStaleEntriesOfGoneProcesses() throws IOException {
        // Eleven minutes back, 11 * 60 * 1000 = 660000 ms, which the test expects cleanCache to
        // treat as stale, while freshDir keeps the current time.
        long stale = System.currentTimeMillis() - 11 * 60 * 1000;
        // Both stale entries name pid 999999999, which the test expects cleanCache to treat as a
        // process that is gone.
        Path staleDir = Files.createDirectories(tmpDir.resolve("rasp-999999999-x"));
        Files.createFile(staleDir.resolve("file"));
        Path staleJar = Files.createFile(tmpDir.resolve("sandbox_module_jar_a_b_999999999_x.jar"));
        Path freshDir = Files.createDirectories(tmpDir.resolve("rasp-999999999-y"));
        // setLastModified returns false on failure, so the test stops here rather than running on
        // wrong timestamps.
        assertTrue(staleDir.toFile().setLastModified(stale) && staleJar.toFile().setLastModified(stale));

        // cleanCache is called on a new adaptor without any initialize.
        new RaspRassAdaptor().cleanCache();

        assertFalse(Files.exists(staleDir));
        assertFalse(Files.exists(staleJar));
        assertTrue(Files.exists(freshDir));
        // freshDir must survive cleanCache, so the test removes it itself.
        Files.delete(freshDir);
    }
}
