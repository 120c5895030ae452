/*
 * Starts and stops the analytics node process through static entry points that main or a daemon
 * wrapper call. start runs once, guarded by STARTED. It parses options, prepares the config
 * directory and logging, installs shutdown and exception hooks and takes an exclusive lock file in
 * the data directory. It then writes this host's address and port into the node properties, builds
 * settings and services, starts them and puts them into SERVICES. stop runs once after a start,
 * guarded by STOPPING. It takes the services from SERVICES, stops them and exits with status 0. A
 * scheduled task forces exit with status 1 if that has not finished within 30 seconds.
 */
package com.melritix.lanet.analyticsnode.main;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.debug.LogOnShutdownHook;
import com.melritix.commons.debug.LogSystemExitSecurityManager;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.ExclusiveFileLock;
import com.melritix.commons.io.FileManagementUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.LockFailedException;
import com.melritix.commons.util.OsUtils;
import com.melritix.commons.util.SystemStatsLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServices;
import com.melritix.lanet.analyticsnode.web.AnalyticsNodeServerUtils;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.LAInstanceType;
import com.melritix.lanet.common.main.LoggingConfigurator;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.LinuxUtils;
import com.melritix.lanet.server.log.LoggingUtils;
import com.melritix.lanet.server.main.SdfOptions;
import com.melritix.lanet.server.main.SdfOptionsImpl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LiveNX Analytics Node main entry point.
 */
public final class LivenxAnalyticsNodeMain {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * 30000 ms, which is 30 s, is how long stop waits before the forced exit.
     */
    private static final long GRACEFUL_SHUTDOWN_TIMEOUT_MILLIS = 30000;

    /**
     * Set on the first start call and never cleared, so later start calls return at once, even
     * when the first start failed.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    private static final AtomicBoolean STOPPING = new AtomicBoolean();
    /**
     * Passes the started services from start to stop; stop blocks on this queue, so a stop that
     * arrives during startup waits until services are queued.
     */
    private static final BlockingQueue<AnalyticsNodeServices> SERVICES = new LinkedBlockingQueue<>();

    public static final String ANALYTICS_NODE_RUNNING_LOCK_FILENAME = "analytics-node-running.lock";
    /**
     * Keeps the lock object referenced in a static field after acquireProcessLock returns.
     */
    private static volatile ExclusiveFileLock ANALYTICS_NODE_RUNNING_LOCK;

    private static final AppVersionManager APP_VERSION_MANAGER = new AppVersionManagerImpl();
    /**
     * Read once at class initialisation and passed to the log configuration.
     */
    private static final String LIVEACTION_VERSION = APP_VERSION_MANAGER.getVersionString();
    private static final String REMOTING_ANALYTICS_NODE_PORT_PROP = "remoting.analytics-node.port";
    public static final String REMOTING_ANALYTICS_NODE_HOSTNAME_PROP = "remoting.analytics-node.hostname";
    /**
     * Port written to the node properties when remoting.analytics-node.port is not already set.
     */
    public static final int ANALYTICS_NODE_DEFAULT_PORT = 7026;

    public static void main(String... args) {
        start(args);
    }

    public static void start(String... args) {
        if (!STARTED.compareAndSet(false, true)) {
            LOGGER.info("Ignoring start request since Analytics Node has already been started.");
            return;
        }
        try {
            // Invalid arguments print usage to stderr and exit with status 1.
            SdfOptions options = parseOptionsOrExitWithUsage(args);
            File appDataDir = options.getDataDir();
            File sharedAppDataDir = options.getSharedDataDir();
            File appResourceDir = FileUtils.getWorkDir();
            File configDir = options.getConfigDir();
            try {
                // Logging is not configured yet, so a failure here is reported on stderr before
                // the process exits.
                FileManagementUtils.initConfigDir(configDir);
            } catch (Exception e) {
                System.err.println("unable to initialize config dir: " + configDir);
                e.printStackTrace();
                System.exit(1);
            }
            LAInstanceType.setInstance(LAInstanceType.Type.ANALYTICS_NODE);

            // Logging is configured before the process lock is taken, so a second instance's
            // refusal is written to the log.
            initLogging(appDataDir);
            LogOnShutdownHook.register();
            System.setSecurityManager(new LogSystemExitSecurityManager());
            Thread.setDefaultUncaughtExceptionHandler((thread, t) ->
                LOGGER.error("Uncaught Exception", t)
            );
            // A second process using the same data directory exits here with status 1.
            acquireProcessLock(appDataDir);
            LOGGER.info("START ***********************************************************");
            LoggingUtils.logLiveNxVersion(LOGGER);
            LoggingUtils.logJavaVersionInformation(LOGGER);
            LoggingUtils.logHeapSize(LOGGER);
            LoggingUtils.logDisabledCiphers(LOGGER);
            LoggingUtils.logEnabledSslProtocols(LOGGER);

            FileManagementUtils.initFileManagement(appDataDir, sharedAppDataDir, appResourceDir, configDir);
            SystemStatsLogger.startLogging(300);

            AnalyticsNodeProperties properties = new AnalyticsNodeProperties(appDataDir);
            // Host and port are written before the settings object is built, so the settings read
            // the updated properties.
            initHostNameAndPort(properties);
            AnalyticsNodeSettings settings = new AnalyticsNodeSettingsImpl(properties);


            if (OsUtils.isLinuxOs()) {
                LinuxUtils.setSystemPreferencesRoot();
            }
            initHadoop(properties);

            // Null when remoting.node.id is absent; a value that is not a valid UUID throws, and
            // the catch below exits with status 1.
            NodeId nodeId = (properties.getProperty("remoting.node.id") != null
                ? new NodeId(UUID.fromString(properties.getProperty("remoting.node.id")))
                : null
            );
            AnalyticsNodeServices services = new AnalyticsNodeServices();
            services.init(nodeId, APP_VERSION_MANAGER, settings, properties);
            services.start();
            // Queued only after services.start returns; this is what a waiting stop call takes.
            SERVICES.put(services);
        } catch (Throwable t) {
            // Any failure during startup is logged and ends the process; STARTED stays true, so
            // start cannot be retried in the same process.
            LOGGER.error("", t);
            System.exit(1);
        }
    }

    /**
     * Stores the host address of this machine and the configured (or default)
     * analytics node port in the analytics node properties and writes them to disk.
     *
     * @param analyticsNodeProperties {@code AnalyticsNodeProperties}.
     */
    private static void initHostNameAndPort(AnalyticsNodeProperties analyticsNodeProperties) throws IOException {
        ValidationUtils.checkNull(analyticsNodeProperties);
        String analyticsNodeHost = AnalyticsNodeServerUtils.getHostAddress();
        Properties properties = new Properties();
        properties.put(REMOTING_ANALYTICS_NODE_HOSTNAME_PROP, analyticsNodeHost);
        // Keeps an existing port value or falls back to 7026, while the host address is looked up
        // again on every start.
        properties.put(REMOTING_ANALYTICS_NODE_PORT_PROP, analyticsNodeProperties.getIntProperty(REMOTING_ANALYTICS_NODE_PORT_PROP, ANALYTICS_NODE_DEFAULT_PORT));
        analyticsNodeProperties.updateAnalyticsNodePropertiesAndWriteToDisk(properties);
    }

    /**
     * Ignored unless start has been called, and only the first call proceeds; the arguments are
     * not used.
     */
    public static void stop(String... args) {
        LOGGER.info("Shutdown request detected.");

        if (!STARTED.get()) {
            LOGGER.info("Ignoring shutdown request since the analytics node was not running.");
            return;
        }
        if (!STOPPING.compareAndSet(false, true)) {
            LOGGER.info("Ignoring shutdown request since the analytics node is already in the process of shutting down.");
            return;
        }
        Runnable forceShutdown = () -> {
            LOGGER.info("Timed out waiting for clean shutdown; shutting down now.");
            System.exit(1);
        };
        // Scheduled before waiting, so a stop that hangs on the queue or in services.stop still
        // ends after 30 s with status 1.
        ThreadManagement.getSharedScheduledExecutorService().schedule(forceShutdown,
            GRACEFUL_SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        long startNanos = System.nanoTime();
        try {
            // Blocks without reacting to interrupts until start has queued the services.
            AnalyticsNodeServices services = ThreadUtils.takeUninterruptibly(SERVICES);
            services.stop();
        } catch (Throwable t) {
            LOGGER.error("", t);
        } finally {
            long elapsedNanos = System.nanoTime() - startNanos;
            LOGGER.info(String.format("shutdown completed in: %,.1f s", (double) elapsedNanos / 1e9));
            // Exits with status 0 even when services.stop threw, once the error is logged.
            System.exit(0);
        }
    }

    private static void initLogging(File dataDir) {
        if (dataDir == null) {
            throw new IllegalArgumentException("dataDir is null");
        }
        // If the data directory is not readable and writable, only a stderr message is printed and
        // startup continues without the file log configuration.
        if (FileManagementUtils.checkDirReadWrite(dataDir)) {
            LoggingConfigurator.forLogDir(SDFLoggerUtil.getLogDir(dataDir))
                .withAppVersion(LIVEACTION_VERSION)
                .withBaseFileName("LivenxAnalyticsNode")
                .configure();
        } else {
            System.err.println("Unable to set up logging in " + dataDir.getAbsolutePath());
        }
    }

    private static void acquireProcessLock(File dataDir) {
        if (dataDir == null) {
            throw new IllegalArgumentException("dataDir is null");
        }
        try {
            // Both a held lock and an I/O failure end the process with status 1.
            ANALYTICS_NODE_RUNNING_LOCK = new ExclusiveFileLock(new File(dataDir, ANALYTICS_NODE_RUNNING_LOCK_FILENAME));
        } catch (LockFailedException lfe) {
            // If the lock can't be acquired, terminate immediately.
            LOGGER.error("Analytics node is already running in another process!  Terminating!!", lfe);
            System.exit(1);
        } catch (IOException ioe) {
            LOGGER.error("Failed to initialize process lock!  Terminating!!", ioe);
            System.exit(1);
        }
    }

    private static SdfOptions parseOptionsOrExitWithUsage(String... args) {
        try {
            return SdfOptionsImpl.parseOptions(args);
        } catch (ParseException pe) {
            PrintWriter out = new PrintWriter(System.err);
            SdfOptionsImpl.printUsage(out, "java " + LivenxAnalyticsNodeMain.class.getName());
            out.flush();
            System.exit(1);
            // Not reached after System.exit, but the method still needs a return value to compile.
            return null;
        }
    }

    /**
     * Acts only on Windows, where it copies hadoop.home.dir from the node properties into the
     * system property as an absolute path, even when the directory does not exist; other systems
     * are left unchanged.
     */
    private static void initHadoop(AnalyticsNodeProperties properties) {
        if (properties == null) {
            throw new IllegalArgumentException("properties is null");
        }
        if (OsUtils.isWindowsOs()) {
            String dirString = properties.getProperty("hadoop.home.dir");
            if (dirString != null) {
                File homeDir = new File(dirString);
                if (!homeDir.exists()) {
                    LOGGER.warn("configured hadoop home dir does not exist: " + homeDir);
                }
                System.setProperty("hadoop.home.dir", homeDir.getAbsolutePath());
            } else {
                LOGGER.warn("hadoop.home.dir is not configured in application.properties; writing parquet files may fail");
            }
        }
    }
}
