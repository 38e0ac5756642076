/*
 * Installs a runtime agent into the running JVM once per process. initialize extracts a bundled
 * rasp.zip into a temp directory and attaches the sandbox-agent jar inside it to the current VM.
 * On success it sets a JVM-wide system property, so any other adaptor in the same process skips
 * the work. An AtomicReference status blocks re-entry and tells destroy whether there is anything
 * to undo; destroy deletes the extracted directory and resets the property. Before attaching, an
 * optional sweep removes stale temp entries left by dead processes, and an InjectFlagManager
 * counts unfinished attempts so that repeated crashes stop further attachments.
 */
package com.aliyun.securitysdk.rass.rasp;

import com.aliyun.rapt.commons.logger.SecurityLogManager;
import com.aliyun.rapt.commons.utils.JavaVersion;
import com.aliyun.rapt.commons.utils.SystemUtils;
import com.aliyun.security.shade.org.apache.logging.log4j.Logger;
import com.aliyun.securitysdk.rass.api.RaptSecurityContext;
import com.aliyun.securitysdk.rass.api.RuntimeApplicationSecuritySandbox;
import com.aliyun.securitysdk.rass.api.annotation.Order;
import com.aliyun.securitysdk.rass.api.config.ConfigLoader;
import com.aliyun.securitysdk.rass.api.config.RassConfig;
import com.aliyun.securitysdk.rass.rasp.util.Counters;
import com.aliyun.securitysdk.rass.rasp.util.InjectFlagManager;
import com.aliyun.securitysdk.rass.rasp.util.OsUtils;
import com.aliyun.securitysdk.rass.rasp.util.PathUtils;
import com.aliyun.securitysdk.rass.rasp.util.UnzipUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.bytebuddy.agent.ByteBuddyAgent;

@Order(5)
public class RaspRassAdaptor implements RuntimeApplicationSecuritySandbox {

    private static final Logger logger = SecurityLogManager.getLogger(RaspRassAdaptor.class);

    private static final String RELATIVE_PATH = "rasp/aliyun-security/jvm-sandbox/lib/sandbox-agent.jar";
    private static final String RASP_ACTIVATED_KEY = "com.aliyun.rasp.activated";

    private volatile Path targetPath;

    /**
     * Null until initialize first runs. The first caller sets it to Initializing, and it becomes
     * Working only after a successful attach, so Initializing after initialize returns means the
     * run stopped early or threw.
     */
    private AtomicReference<Status> status = new AtomicReference<Status>();

    @Override
    public void initialize() {
        // compareAndSet from null lets only the first call proceed. Later or concurrent calls
        // return at once, so a skipped or failed run is never retried on this instance.
        if (!status.compareAndSet(null, Status.Initializing)) {
            return;
        }

        // System properties are shared by every classloader in the JVM, so this check spans all
        // adaptor instances; the flag is set to "1" only after a successful attach.
        if (System.getProperty(RASP_ACTIVATED_KEY, "0").equals("1")) {
            logger.info("rasp is already installed (might be multiple apps in one container)");
            return;
        }

        RassConfig rassConfig = ConfigLoader.loadSecurityConfig();
        InjectFlagManager injectFlagManager = new InjectFlagManager(rassConfig.getInjectMaxRetry());

        if (rassConfig.isCleanCacheOnStartup()) {
            logger.info("cleaning rasp cache....");
            cleanCache();
            // Stale inject-flag directories are swept together with the temp cache, and only when
            // the config asks for startup cleaning.
            injectFlagManager.cleanOutOfDate();
        }

        logger.info("The current java version is: {}", SystemUtils.JAVA_VERSION);
        if (!isJavaVersionSupported()) {
            logger.info("Rasp is not supported in this JVM version.");
            return;
        }

        // This only checks that the resource exists; extraction below loads "/rasp.zip" by its own
        // path.
        URL raspZipUrl = RaspRassAdaptor.class.getClassLoader().getResource("rasp.zip");
        if (raspZipUrl == null) {
            throw new NullPointerException("Cannot found rasp.zip file");
        }

        try {
            /*
             * 解压前先确保临时目录存在
             */
            Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir", "/tmp/")));
            // targetPath is assigned before any later step can stop the run, so destroy can still
            // delete the extracted files if initialize returns early afterwards.
            targetPath = UnzipUtils.extractZip("/rasp.zip");
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to extract rasp.zip");
        }

        if (rassConfig.isUseInjectFlagFile()) {
            // check records this attempt as a flag file before attaching. If the attach kills the
            // process, the file survives, and after maxRetry such files every later start stops
            // here.
            if (!injectFlagManager.check()) {
                logger.warn("The number of unsuccessful rasp injection attempts exceeds to {} times, skipped.", rassConfig.getInjectMaxRetry());
                return;
            } else {
                logger.info("preparing injecting flag...");
            }
        }

        Path agentJarPath = targetPath.resolve(RELATIVE_PATH);
        logger.info("attaching with agent jar: {}",agentJarPath.toAbsolutePath().toFile());
        // home is two levels above the jar: for .../jvm-sandbox/lib/sandbox-agent.jar it is
        // .../jvm-sandbox. Nothing catches an attach failure, so it leaves status at Initializing
        // and keeps the flag file, which counts it as a failed attempt.
        ByteBuddyAgent.attach(agentJarPath.toAbsolutePath().toFile(),
                ByteBuddyAgent.ProcessProvider.ForCurrentVm.INSTANCE,
                "namespace=aliyun;server.ip=127.0.0.1;tmp=" + OsUtils.getTmpDir()
                        + ";home=" + agentJarPath.getParent().getParent().toString(),
                ByteBuddyAgent.AttachmentProvider.DEFAULT);
        logger.info("Rasp has been attached.");
        System.setProperty(RASP_ACTIVATED_KEY, "1");

        status.set(Status.Working);
        // Flags are removed only after a successful attach, so the stored count reflects only
        // attempts that never reached this point.
        if (rassConfig.isUseInjectFlagFile()) {
            injectFlagManager.cleanCurrentInjectDir();
            logger.info("injecting flag cleaned.");
        }

        String sandboxInit = System.getProperty("security.sandbox.initialize", "false");
        // Any value except "false" (ignoring case) enables this step. The sandbox is entered with
        // a null configuration and left at once with the returned id, and a missing class or any
        // error is only logged.
        if (!"false".equalsIgnoreCase(sandboxInit)) {
            try {
                Class<?> sandboxInterfaceClass = Class.forName("com.aliyun.securitysdk.sandbox.SandboxInterface");
                Class<?> sandboxConfigurationClass = Class.forName("com.aliyun.securitysdk.sandbox.SandboxConfiguration");
                Object id = sandboxInterfaceClass.getMethod("enterSandbox", sandboxConfigurationClass).invoke(null, new Object[]{null});
                sandboxInterfaceClass.getMethod("exitSandbox", long.class).invoke(null, ((Long) id).longValue());
            } catch (Throwable e) {
                logger.warn("initialize sandbox error", e);
            }
        }
    }

    /**
     * 清理之前运行生成的RASP缓存，包括rasp-临时目录和sandbox复制的模块jar缓存
     */
    protected void cleanCache() {
        Path tmpDir = Paths.get(OsUtils.getTmpDir());
        // requireNonNull turns an unlistable temp directory (missing or not a directory) into a
        // NullPointerException.
        for (String filename : Objects.requireNonNull(tmpDir.toFile().list())) {
            Path path = Paths.get(tmpDir.toString(), filename);
            // Only entries named rasp-* or sandbox_module_jar_*.jar are considered; everything
            // else in the temp directory is left alone.
            if (filename.startsWith("rasp-")) {
                if (isFileReadyToDelete(path)) {
                    try {
                        PathUtils.deleteDirectory(path);
                        logger.debug("cache directory {} is deleted", path);
                    } catch (IOException e) {
                        logger.info("can not delete cache directory {}, exception: {}", path, e);
                    }
                }
            } else if (filename.startsWith("sandbox_module_jar_") && filename.endsWith(".jar")) {
                if (isFileReadyToDelete(path)) {
                    // A false return from delete is only logged and does not stop the sweep.
                    boolean result = path.toFile().delete();
                    if (result) {
                        logger.debug("cache file {} is deleted", path);
                    } else {
                        logger.info("delete cache file {} failed", path);
                    }
                }
            }
        }

    }

    /**
     * 判断目录或文件是否可以删除，避免清理仍在被某个java进程使用的临时目录
     *
     * @param path 文件或文件夹
     * @return 是否可以删除
     */
    private boolean isFileReadyToDelete(Path path) {
        File f = path.toFile();
        // 最后修改时间在10分钟内的认为仍在使用，不再往后判断
        if (f.lastModified() > System.currentTimeMillis() - 10 * 60 * 1000) {
            return false;
        }
        String name = f.getName();
        // 解析文件名，提取其中记录的java进程的pid
        String pid = "";
        if (name.startsWith("rasp-")) {
            // rasp-{进程pid}-...
            String[] names = name.split("-");
            // For example, "rasp-1234-abc" splits into [rasp, 1234, abc], giving pid 1234; fewer
            // than three parts leaves pid empty.
            if (names.length >= 3) {
                pid = names[1];
            }
        } else if (name.startsWith("sandbox_module_jar_")) {
            // For example, "sandbox_module_jar_1234_x.jar" splits into [sandbox, module, jar,
            // 1234, x.jar], giving pid 1234; fewer than five parts leaves pid empty.
            String[] names = name.split("_");
            if (names.length >= 5) {
                pid = names[3];
            }
        }
        // 无法识别的pid，可以删除
        // 对应的进程不存在，或进程晚于该文件启动，可以删除
        // 其余不删除
        if (!pid.isEmpty()) {
            // Where /proc/<pid> does not exist, for example on systems without /proc, the entry is
            // deletable. A /proc/<pid> directory newer than the file means that pid now belongs to
            // a later process.
            File dir = new File("/proc/" + pid);
            return !dir.exists() || f.lastModified() < dir.lastModified();
        }
        return true;
    }

    @Override
    public void terminate() {
    }

    @Override
    public void resume() {

    }

    @Override
    public void reload() {

    }

    @Override
    public void destroy() {
        // A null status means initialize never ran. Otherwise cleanup runs even if initialize
        // stopped early, in which case targetPath may still be null.
        if (status.get() != null) {
            if (targetPath != null) {
                try {
                    Counters.PathCounters pathCounters = PathUtils.deleteDirectory(targetPath);
                    logger.info("{} files have been deleted.", pathCounters.getFileCounter().get());
                } catch (IOException e) {
                    logger.warn("Failed to delete path {}", targetPath);
                }
            }
            status.set(Status.Terminated);

            // 停机后将此项设置为0，下次启动后就会加载sandbox
            System.setProperty(RASP_ACTIVATED_KEY, "0");
        }
    }

    @Override
    public Status getStatus() {
        return status.get();
    }

    @Override
    public RaptSecurityContext getRaptSecurityContext() {
        // No security context is provided; callers always get null.
        return null;
    }

    private boolean isJavaVersionSupported() {
        // Java 7 and later pass this check.
        return SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_1_7);
    }
}
