/*
 * Boots and shuts down the server process. start runs once, guarded by the started flag. It parses
 * options, loads properties, installs exit and exception hooks, takes an exclusive lock on the
 * data directory, configures logging, then builds and starts a network node with two components
 * joined by NodeRoutes. The started node is handed to stop through the one-slot instance queue.
 * stop, reachable from JMX, waits on that queue, stops the node on a worker thread and exits the
 * JVM. setStopped feeds the one-slot stopped queue that a Windows start thread waits on, and
 * releases the server-running file lock taken by setStarted.
 */
package com.melritix.lanet.server.main;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.debug.DetectEdtStarvationEventQueue;
import com.melritix.commons.debug.LogOnShutdownHook;
import com.melritix.commons.debug.LogSystemExitSecurityManager;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.ExclusiveFileLock;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileManagementUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.LockFailedException;
import com.melritix.commons.monitor.Monitoring;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.OsUtils;
import com.melritix.commons.util.SystemStatsLogger;
import com.melritix.lanet.common.core.report.RecordsetUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.LAInstanceType;
import com.melritix.lanet.common.main.LoggingConfigurator;
import com.melritix.lanet.commons.core.HeapDumpUtils;
import com.melritix.lanet.commons.core.camel.EnhancedRouteBuilder;
import com.melritix.lanet.commons.core.main.HeapDumpCleanup;
import com.melritix.lanet.commons.core.node.NetworkNodeConfig;
import com.melritix.lanet.commons.debug.ThreadMonitor;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.main.ShutdownMonitorMXBean;
import com.melritix.lanet.commons.util.LinuxUtils;
import com.melritix.lanet.server.core.components.ServerServicesComponent;
import com.melritix.lanet.server.core.components.ServerServicesComponentParameters;
import com.melritix.lanet.server.core.components.clientgateway.ClientGatewayComponent;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;
import com.melritix.lanet.server.core.node.NetworkNode;
import com.melritix.lanet.server.log.LoggingUtils;
import com.melritix.lanet.server.util.CipherSuiteUtils;
import com.lanvoto.liveaction.server.core.service.ServerStatus;
import com.lanvoto.liveaction.server.core.service.ServerStatusService;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.apache.camel.builder.RouteBuilder;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.log.Log4jLogFactory;
import org.snmp4j.log.LogFactory;

public class LiveActionServerMain {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final long STARTUP_TIMEOUT_MINUTES = 2L;
    private static final long SHUTDOWN_TIMEOUT_MINUTES = 2L;
    private static final int KEEP_MAX_HEAP_DUMPS = 1;
    /**
     * Volatile because stop can run on a different thread, such as a JMX thread, from the one that
     * ran start; it is set at the top of start and never cleared.
     */
    private static volatile boolean started = false;
    private static volatile boolean stopping = false;
    /**
     * Capacity one: setStopped puts a single true here, and a second put waits until the first
     * value has been taken.
     */
    private static final BlockingQueue<Boolean> stopped = new ArrayBlockingQueue(1);
    /**
     * Carries the started node from start to the shutdown task, which polls it with a two-minute
     * wait; it stays empty if node startup threw.
     */
    private static final BlockingQueue<NetworkNode> instance = new ArrayBlockingQueue(1);
    /**
     * Holds the exclusive lock on the data directory's "lock" file; this class only assigns it, so
     * the lock object stays referenced while the process runs.
     */
    private static ExclusiveFileLock dataDirLock;
    /**
     * serverStartedLock, fileChannel and lockedFile are set together by setStarted and undone by
     * setStopped, which skips any that are still null.
     */
    private static FileLock serverStartedLock;
    private static File lockedFile;
    private static FileChannel fileChannel;
    /**
     * setStarted builds the lock file from the same literal name rather than from this constant.
     */
    public static final String SERVER_RUNNING_LOCK = "server-running.lock";
    private static final String LIVEACTION_VERSION;

    public static void main(String... args) throws Exception {
        start(args);
    }

    public static void start(String... args) {
        // The flag is set before any startup work, so a second call, even one made while the first
        // is still running, only logs.
        if (started) {
            LOGGER.info("Ignoring start request since LiveNX has already been started.");

        } else {
            started = true;
            SdfOptions options = null;

            try {
                // A ParseException here prints usage and exits with 1, and an IOException from
                // property initialization also exits with 1. In both cases setStopped runs first
                // so the END marker is logged, and options is never null past this block.
                options = SdfOptionsImpl.parseOptions(args);
                ApplicationProperties.initializePropertiesOnServer(options.getConfigDir(), options.getDataDir());
                CipherSuiteUtils.disableUserDefinedCiphers();
                ServerStatusService.startService();
                ServerStatusService.setServerStatus(new ServerStatus(ServerStatusService.ServerStatusEnum.STARTING_UP, ServerStatusService.ServerStatusEnum.STARTING_UP.getMessage(), LIVEACTION_VERSION));
            } catch (ParseException pe) {
                PrintWriter out = new PrintWriter(System.err);
                SdfOptionsImpl.printUsage(out, "java " + LiveActionServerMain.class.getName());
                out.flush();
                setStopped();
                System.exit(1);
            } catch (IOException e) {
                System.err.println("Error updating applicaiton.properties file in data.dir.");
                e.printStackTrace();
                setStopped();
                System.exit(1);
            }

            // These process-wide hooks are installed only after options and properties have loaded
            // successfully.
            LogOnShutdownHook.register();
            System.setSecurityManager(new LogSystemExitSecurityManager());
            Thread.setDefaultUncaughtExceptionHandler(new ServerUncaughtExceptionHandler());
            LAInstanceType.setInstance(LAInstanceType.Type.SERVER);

            // Registering the MBean exposes ShutdownMonitor, whose shutdown operation calls stop;
            // if registration fails, it is logged and startup continues without that route.
            try {
                ObjectName objectName = new ObjectName("com.melritix:type=ShutdownMonitor");
                ManagementFactory.getPlatformMBeanServer().registerMBean(new ShutdownMonitor(), objectName);
            } catch (Exception e) {
                LOGGER.error("Failed to register jmx mbean com.melritix:type=ShutdownMonitor", e);
            }

            File appDataDir = null;
            // A configured app.datadir property takes precedence over the data directory given on
            // the command line.
            String dataDirString = ApplicationProperties.getProperty("app.datadir");
            if (dataDirString != null) {
                appDataDir = new File(dataDirString);
            } else {
                appDataDir = options.getDataDir();
            }

            File sharedAppDataDir = options.getSharedDataDir();
            File appResourceDir = FileUtils.getWorkDir();
            File configDir = options.getConfigDir();
            // Runs before the node is created further down, so the broker-related settings are
            // already in place when the node starts.
            setSystemProperties(appDataDir);

            // A config directory that cannot be initialized is only reported; startup carries on.
            try {
                FileManagementUtils.initConfigDir(configDir);
            } catch (Exception e) {
                System.err.println("unable to initialize config dir: " + configDir);
                e.printStackTrace();
            }

            // Logging is configured only for a readable and writable data directory; otherwise the
            // one message goes to stderr and later logging uses whatever setup log4j already has.
            if (FileManagementUtils.checkDirReadWrite(appDataDir)) {
                LoggingConfigurator.forLogDir(SDFLoggerUtil.getLogDir(appDataDir)).withAppVersion(LIVEACTION_VERSION).withBaseFileName("LivenxServer").configure();
                LogFactory.setLogFactory(new Log4jLogFactory());
            } else {
                System.err.println("Unable to set up logging in " + appDataDir.getAbsolutePath());
            }

            // A second server process using the same data directory gets LockFailedException here
            // and exits with 1 before touching any shared state.
            try {
                dataDirLock = new ExclusiveFileLock(new File(appDataDir, "lock"));
            } catch (LockFailedException lfe) {
                LOGGER.error("Server is already running in another process!  Terminating!!", lfe);
                System.exit(1);
            } catch (IOException ioe) {
                LOGGER.error("Failed to initialize server lock!  Terminating!!", ioe);
                System.exit(1);
            }

            long serverStartTime = System.currentTimeMillis();
            SDFLoggerUtil.logMessageToCallingClassAndNamedLoggers(Level.INFO, "START ***********************************************************");
            ServerServicesComponentParameters parameters = new ServerServicesComponentParameters(options, serverStartTime);

            // Any exception in this block is logged and turns the status into an error, but start
            // does not exit. It still marks the server started and, on Windows, waits for stop.
            try {
                FileManagementUtils.initFileManagement(appDataDir, sharedAppDataDir, appResourceDir, configDir);
                if (OsUtils.isLinuxOs()) {
                    LinuxUtils.setSystemPreferencesRoot();
                }

                LoggingUtils.logLiveNxVersion(LOGGER);
                LoggingUtils.logLiveNXApplianceType(LOGGER);
                LoggingUtils.logJavaVersionInformation(LOGGER);
                LoggingUtils.logHeapSize(LOGGER);
                LoggingUtils.logHeapDumpDirectory(LOGGER);
                LoggingUtils.logDisabledCiphers(LOGGER);
                LoggingUtils.logEnabledSslProtocols(LOGGER);
                Integer maxRepetitions = ApplicationProperties.getIntProperty("snmp.max.repetitions");
                if (maxRepetitions != null) {
                    LOGGER.info("SNMP max repetitions: " + maxRepetitions);
                }

                cleanUpHeapDumps();
                Monitoring.startJmxReporting();
                // A license folder without write access is only logged as an error; startup
                // continues.
                boolean adequateLicenseAccess = ProtectionSupportUtils.doesLicenseFolderHaveWriteAccess(FileManagement.getSharedAppDataDir());
                if (!adequateLicenseAccess) {
                    LOGGER.error("Inadequate permissions to manage licenses.");
                }

                initDebugEdt(options);
                ThreadMonitor.start();
                SystemStatsLogger.startLogging(300);
                RecordsetUtils.initialize(RecordsetProvider.getDefaultProvider());
                NetworkNodeConfig config = NetworkNodeRunner.makeNetworkNodeConfig();
                // The control panel is turned off on top of the property-driven config.
                config = config.setEnableControlPanel(false);
                List<Class<?>> components = Arrays.asList(ServerServicesComponent.class, ClientGatewayComponent.class);
                RouteBuilder routes = new NodeRoutes();
                // Only ServerServicesComponent receives a resource, namely the startup parameters.
                // The put cannot block, because the started guard lets this run once and only
                // stop's poll empties the queue.
                instance.put(NetworkNodeRunner.runNetworkNode(config, components, routes, new ImmutablePair(ServerServicesComponent.class, parameters)));
                // An error already reported during startup is not overwritten with UP.
                if (!ServerStatusService.isServerStatusError()) {
                    ServerStatusService.setServerStatus(new ServerStatus(ServerStatusService.ServerStatusEnum.UP, ServerStatusService.ServerStatusEnum.UP.getMessage(), LIVEACTION_VERSION));
                }
            } catch (Exception e) {
                LOGGER.error("", e);
                if (!ServerStatusService.isServerStatusError()) {
                    ServerStatusService.setErrorStatus();
                }
            }

            try {
                // If the lock cannot be taken, it is only logged; setStopped then finds the lock
                // fields null and skips releasing them.
                setStarted();
            } catch (IOException e) {
                LOGGER.error("Failed to mark server as started.");
            }

            LOGGER.info("LiveNX initialized");
            // On Windows, block the starting thread until the server has been stopped
            if (OsUtils.isWindowsOs()) {
                try {
                    // Returns once setStopped has put its value, so the main thread outlives the
                    // server only until shutdown.
                    stopped.take();
                } catch (Throwable t) {
                    LOGGER.warn("Ignoring this exception for now, but logging it", t);
                }
            }

        }
    }

    private static void cleanUpHeapDumps() {
        // Does nothing when no heap dump directory is configured; otherwise it keeps one dump, the
        // same number as KEEP_MAX_HEAP_DUMPS.
        File dir = HeapDumpUtils.getHeapDumpDirectory();
        if (dir != null) {
            HeapDumpCleanup.cleanUp(dir, 1);
        }

    }

    private static void setSystemProperties(File dataDir) {
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        // Places BouncyCastle after every provider registered so far: with 10 providers installed,
        // the value is "11".
        System.setProperty("org.apache.activemq.broker.BouncyCastlePosition", String.valueOf(Security.getProviders().length + 1));
        System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES",
                "java,javax.security,javax.mail,com.sun.mail,org.apache.activemq,org.fusesource.hawtbuf,com.thoughtworks.xstream.mapper,org.apache.camel,"
                + "com.melritix,com.google.common.collect,edu.uci.ics.jung.graph.util,org.quartz,org.snmp4j.smi,cisco.params.xml.ns.yang.medianet_performance_monitoring");
        // The message store sits under the data directory, for example <dataDir>/activemq as an
        // absolute path.
        System.setProperty("activemq.store.dir", (new File(dataDir, "activemq")).getAbsolutePath());
    }

    private static void initDebugEdt(SdfOptions options) {
        // Only in EDT liveness debug mode does this push a queue that watches event dispatch.
        // maxEventTime is the per-event threshold, which the log message reports in milliseconds.
        if (options.isDebugEdtLivenessMode()) {
            long maxEventTime = options.getMaxEventTime();
            Toolkit.getDefaultToolkit().getSystemEventQueue().push(new DetectEdtStarvationEventQueue(maxEventTime, 5, SerialExecutors.EDT_HISTOGRAM));
            LOGGER.info(String.format("Installed new DetectEdtStarvationEventQueue (maxeventtime = %d ms)", maxEventTime));
        }

    }

    /**
     * Ignores calls made before start or after an earlier stop has begun. Otherwise it runs the
     * shutdown on a separate thread, bounded by a two-minute wait, and always ends with
     * System.exit(0) unless the task exits first.
     */
    public static void stop(String... args) {
        LOGGER.info("Shutdown request detected.");
        if (!started) {
            LOGGER.info("Ignoring shutdown request since LiveNX was not running.");
        } else if (stopping) {
            LOGGER.info("Ignoring shutdown request since LiveNX was already in the process of shutting down.");
        } else {
            // Set before any work and never reset, so concurrent or repeated requests, for example
            // from JMX and another caller, stop the server only once.
            stopping = true;
            ServerStatusService.setServerStatus(new ServerStatus(ServerStatusService.ServerStatusEnum.SHUTTING_DOWN, ServerStatusService.ServerStatusEnum.SHUTTING_DOWN.getMessage(), LIVEACTION_VERSION));
            Runnable shutdownTask = new Runnable() {
                public void run() {
                    if (LiveActionServerMain.instance.isEmpty()) {
                        LiveActionServerMain.LOGGER.info("LiveNX has not yet been fully initialized. Waiting 2 minutes before attempting shutdown process.");
                    }

                    NetworkNode node = null;

                    try {
                        // If start is still initializing, this returns as soon as start puts the
                        // node. It yields null after two minutes, on interrupt, or when startup
                        // threw before the put.
                        node = LiveActionServerMain.instance.poll(2L, TimeUnit.MINUTES);
                    } catch (Throwable t) {
                        if (!(t instanceof InterruptedException)) {
                            LiveActionServerMain.LOGGER.error("", t);
                        }
                    }

                    if (node == null) {
                        LiveActionServerMain.LOGGER.error("LiveNX failed to finish initializing. Terminating abnormally.");
                        // exitAbnormal exits the JVM with -1 from this worker thread, which
                        // pre-empts the outer exit(0).
                        LiveActionServerMain.exitAbnormal();
                    } else {
                        boolean normalTermination = false;

                        try {
                            LiveActionServerMain.LOGGER.info("Starting application shutdown process.");
                            node.stop();
                            normalTermination = true;
                        } catch (Throwable t) {
                            LiveActionServerMain.LOGGER.error("", t);
                            LiveActionServerMain.exitAbnormal();
                        } finally {
                            if (!normalTermination) {
                                LiveActionServerMain.LOGGER.warn("Abnormal termination.");
                            }

                        }
                    }

                }
            };
            // Running the task on its own thread lets the caller cap the whole shutdown with
            // awaitTermination.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            try {
                executor.execute(shutdownTask);
                executor.shutdown();
                long start = System.currentTimeMillis();
                // The two waits overlap: if the node appears 1 min 50 s after stop was called,
                // node.stop has only about 10 s before this times out.
                if (!executor.awaitTermination(2L, TimeUnit.MINUTES)) {
                    LOGGER.info("timed out waiting for clean shutdown; shutting down now");
                } else {
                    long elapsed = System.currentTimeMillis() - start;
                    // For example, an elapsed time of 12345 ms is logged as "12.3 s".
                    LOGGER.info(String.format("shutdown completed in: %,.1f s", (double)elapsed / 1000.0D));
                }
            } catch (Throwable t) {
                LOGGER.error("", t);
            } finally {
                // shutdownNow interrupts a task that is still running. The exit code is 0 here
                // even after a timeout, so only a failure inside the task yields -1.
                executor.shutdownNow();
                setStopped();
                System.exit(0);
            }

        }
    }

    private static void setStarted() throws IOException {
        // createNewFile leaves an existing file in place; the lock, not the file's existence,
        // shows that the server is running.
        lockedFile = new File(FileManagement.getAppDataDir(), "server-running.lock");
        lockedFile.createNewFile();
        fileChannel = (new RandomAccessFile(lockedFile, "rw")).getChannel();
        // Blocks until no other process holds the lock, then keeps it until setStopped releases
        // it.
        serverStartedLock = fileChannel.lock();
    }

    /**
     * The order is: wake any Windows waiter, release the lock, close the channel, delete the file.
     * An exception skips the remaining steps and is only logged, but the END marker is always
     * written.
     */
    private static void setStopped() {
        try {
            stopped.put(true);
            if (serverStartedLock != null) {
                serverStartedLock.release();
            }

            if (fileChannel != null) {
                fileChannel.close();
            }

            if (lockedFile != null) {
                lockedFile.delete();
            }
        } catch (Throwable t) {
            LOGGER.warn("", t);
        } finally {
            SDFLoggerUtil.logMessageToCallingClassAndNamedLoggers(Level.INFO, "END ##############################################################");
        }

    }

    private static void exitAbnormal() {
        try {
            // Empties the queue so no node is left to hand over; setStopped and exit(-1) follow
            // even if clearing fails.
            instance.clear();
        } catch (Throwable t) {
            if (!(t instanceof InterruptedException)) {
                LOGGER.error("", t);
            }
        } finally {
            setStopped();
            System.exit(-1);
        }

    }

    static {
        // The version string is resolved once when the class loads and reused in every status
        // update.
        AppVersionManager versionManager = new AppVersionManagerImpl();
        LIVEACTION_VERSION = versionManager.getVersionString();
    }

    /**
     * JMX entry point: a remote shutdown call goes through stop's usual guards.
     */
    private static class ShutdownMonitor implements ShutdownMonitorMXBean {
        public void shutdown() {
            LiveActionServerMain.LOGGER.info("Shutdown requested from JMX");
            LiveActionServerMain.stop();
        }
    }

    /**
     * Connects the two components' Camel endpoints: requests flow from the client gateway into
     * server services, while streams and the start signal flow back.
     */
    private static class NodeRoutes extends EnhancedRouteBuilder {
        private NodeRoutes() {
        }

        public void configure() throws Exception {
            // With noErrorHandler, a failing external service call is not handled by Camel's
            // default error handling; the exception goes back to the caller of the route.
            this.from(ClientGatewayComponent.SERVICE_IMPORT_OUTIN_URL).errorHandler(this.noErrorHandler()).to(ServerServicesComponent.SERVICE_EXPORT_INOUT_URL);
            // Internal service calls take a separate pair of endpoints and keep the default error
            // handling.
            this.from(ClientGatewayComponent.INTERNAL_SERVICE_IMPORT_OUTIN_URL).to(ServerServicesComponent.INTERNAL_SERVICE_EXPORT_INOUT_URL);
            this.from(ServerServicesComponent.CLIENT_STREAM_OUTIN_URL).to(ClientGatewayComponent.CLIENT_STREAM_INOUT_URL);
            this.from(ServerServicesComponent.START_SIGNAL_OUT_URL).to(ClientGatewayComponent.START_SIGNAL_IN_URL);
        }
    }
}
