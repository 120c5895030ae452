/*
 * Boots and shuts down a node process. start() parses the options, loads application properties,
 * and sets up logging, file management, monitoring and an optional slave process controller. It
 * then builds the Akka config in three layers: application properties first, then a local
 * akkax.conf, then the installed defaults. With that config it creates the actor system and a
 * NodeContainer, and marks the node running by holding an exclusive lock on a file in the data
 * directory. stop() runs the container shutdown on its own thread with a bounded wait, then
 * setStopped() releases the lock, signals the stopped queue and exits. All state is static, and on
 * Windows start() blocks on that queue until setStopped() runs.
 */
package com.melritix.lanet.node.main;

import akka.actor.ActorSystem;
import akka.actor.Address;

import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.debug.DetectEdtStarvationEventQueue;
import com.melritix.commons.debug.LogOnShutdownHook;
import com.melritix.commons.debug.LogSystemExitSecurityManager;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.FileManagementUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.monitor.Monitoring;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.OsUtils;
import com.melritix.commons.util.SystemStatsLogger;
import com.melritix.lanet.common.core.report.RecordsetUtils;
import com.melritix.lanet.common.core.service.AkkaApplicationProperties;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.LAInstanceType;
import com.melritix.lanet.common.main.LoggingConfigurator;
import com.melritix.lanet.common.main.controller.SlaveOptions;
import com.melritix.lanet.common.main.controller.SlaveProcessController;
import com.melritix.lanet.common.main.controller.SlaveProcessHandler;
import com.melritix.lanet.commons.core.HeapDumpUtils;
import com.melritix.lanet.commons.core.main.HeapDumpCleanup;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.debug.ThreadMonitor;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.main.ShutdownMonitorMXBean;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.LinuxUtils;
import com.melritix.lanet.node.container.NodeContainer;
import com.melritix.lanet.node.container.NodeSettingsImpl;
import com.melritix.lanet.server.config.AppPropNodeStore;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManager;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManagerImpl;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.license.MaverickSshLicense;
import com.melritix.lanet.server.log.LoggingUtils;
import com.melritix.lanet.server.main.SdfOptions;
import com.melritix.lanet.server.main.SdfOptionsImpl;
import com.melritix.lanet.server.util.CipherSuiteUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.log.Log4jLogFactory;
import org.snmp4j.log.LogFactory;

public class LiveActionNodeMain {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set at the very start of start() and never cleared here, so any later start() call is
     * ignored and isNodeRunning() reports true from then on, even while startup is still in
     * progress.
     */
    private static volatile boolean started = false;
    /**
     * Single-slot queue used as a stop signal: setStopped() puts true, which releases the Windows
     * start() thread blocked in take().
     */
    private static final BlockingQueue<Boolean> stopped = new ArrayBlockingQueue<>(1);

    private static final AppVersionManager APP_VERSION_MANAGER = new AppVersionManagerImpl();
    private static final String LIVEACTION_VERSION = APP_VERSION_MANAGER.getVersionString();

    /**
     * The same name is used for the local actor system and as the system name in the server's
     * drawbridge address.
     */
    public static final String ACTOR_SYSTEM_NAME = "Livenx";

    private static FileLocations fileLocations;
    private static Address serverAddress;
    private static NodeContainer nodeContainer;

    /**
     * These three fields hold the node-running lock from setStarted() until setStopped() releases
     * the lock, closes the channel and deletes the file.
     */
    private static FileLock nodeStartedLock;
    private static File lockedFile;
    private static FileChannel fileChannel;

    private static final long STARTUP_TIMEOUT_MINUTES = 2;
    private static final long SHUTDOWN_TIMEOUT_MINUTES = 2;

    // number of heap dumps kept in the heapdumps directory on startup
    private static final int KEEP_MAX_HEAP_DUMPS = 1;

    public static final String NODE_RUNNING_LOCK = "node-running.lock";

    /**
     * Null unless a process control port was given; requestShutdown() uses it to decide how to
     * shut down.
     */
    private static volatile SlaveProcessController slaveController;

    public static void main(String... args) throws Exception {
        start(args);
    }

    public static void start(String... args) {
        long nodeStartTime = System.currentTimeMillis();
        // The check and the set below are separate steps, so only sequential repeat calls are
        // turned away.
        if (started) {
            LOGGER.info("Ignoring start request since LiveNX has already been started.");
            return;
        }

        started = true;
        SdfOptions options = null;
        try {
            // On a parse error, options stays null, but the process exits before it is read.
            options = SdfOptionsImpl.parseOptions(args);
        } catch (ParseException pe) {
            PrintWriter out = new PrintWriter(System.err);
            SdfOptionsImpl.printUsage(out, "java " + LiveActionNodeMain.class.getName());
            out.flush();
            setStopped();
            System.exit(1);
        }

        try {
            // Properties are initialized with the command-line data dir, before app.datadir below
            // can override it.
            ApplicationProperties.initializePropertiesOnNode(options.getConfigDir(), options.getDataDir());
            CipherSuiteUtils.disableUserDefinedCiphers();
        } catch (IOException e) {
            LOGGER.error("Error updating application.properties file in data.dir.", e);
            System.exit(1);
        }

        LogOnShutdownHook.register();

        System.setSecurityManager(new LogSystemExitSecurityManager());

        Thread.setDefaultUncaughtExceptionHandler(new NodeUncaughtExceptionHandler());

        LAInstanceType.setInstance(LAInstanceType.Type.NODE);

        try {
            ObjectName objectName = new ObjectName("com.melritix:type=ShutdownMonitor");
            ManagementFactory.getPlatformMBeanServer().registerMBean(new ShutdownMonitor(), objectName);
        } catch (Exception e) {
            LOGGER.error("Failed to register jmx mbean com.melritix:type=ShutdownMonitor", e);
        }

        File appDataDir = null;

        // allow datadir to be overridden by application.properties
        String dataDirString = ApplicationProperties.getProperty("app.datadir");
        // A non-null app.datadir property wins over the command-line data dir for everything that
        // follows: logging, file management, FileLocations, certificates and the lock file.
        if (dataDirString != null) {
            appDataDir = new File(dataDirString);
        }
        else {
            appDataDir = options.getDataDir();
        }

        final File sharedDataDir = options.getSharedDataDir();
        final File resourceDir = FileUtils.getWorkDir();
        final File configDir = options.getConfigDir();

        // FileManagementUtils.initFileManagement() is called below; the config dir is initialized first
        try {
            // A failure here is only printed to stderr and startup continues, unlike the
            // initFileManagement failure below, which exits with status 1.
            FileManagementUtils.initConfigDir(configDir);
        }
        catch (Exception e) {
            System.err.println("unable to initialize config dir: " + configDir);
            e.printStackTrace();
        }


        // Make sure logging gets setup.  If it can't be setup print a useful error.
        if (FileManagementUtils.checkDirReadWrite(appDataDir)) {

            // Logging is only configured when the data dir is readable and writable; otherwise a
            // message goes to stderr and startup continues without this setup.
            LoggingConfigurator.forLogDir(SDFLoggerUtil.getLogDir(appDataDir))
                    .withAppVersion(LIVEACTION_VERSION)
                    .withBaseFileName("LivenxNode")
                    .configure();

            LogFactory.setLogFactory(new Log4jLogFactory());

            // The start time is reset once logging is configured, and this reset value is what
            // NodeContainer receives. If the data dir check fails, the value taken at method entry
            // is kept.
            nodeStartTime = System.currentTimeMillis();

            SDFLoggerUtil.logMessageToCallingClassAndNamedLoggers(Level.INFO, "START ***********************************************************");
        } else {
            System.err.println("Unable to set up logging in " + appDataDir.getAbsolutePath());
        }

        try {
            FileManagementUtils.initFileManagement(appDataDir, sharedDataDir, resourceDir, configDir);
        } catch (Exception e) {
            LOGGER.error("", e);
            setStopped();
            System.exit(1);
        }

        if (OsUtils.isLinuxOs()) {
            LinuxUtils.setSystemPreferencesRoot();
        }

        fileLocations = new FileLocationsImpl(appDataDir, sharedDataDir, resourceDir);

        // install maverick for ssh
        MaverickSshLicense.install();

        // log LA version and java version info
        LoggingUtils.logLiveNxVersion(LOGGER);
        LoggingUtils.logLiveNXApplianceType(LOGGER);
        LoggingUtils.logJavaVersionInformation(LOGGER);
        LoggingUtils.logHeapSize(LOGGER);
        LoggingUtils.logHeapDumpDirectory(LOGGER);
        LoggingUtils.logDisabledCiphers(LOGGER);
        LoggingUtils.logEnabledSslProtocols(LOGGER);

        // clean up heap dumps
        cleanUpHeapDumps();

        Monitoring.startJmxReporting();

        initDebugEdt(options);

        ThreadMonitor.start();

        SystemStatsLogger.startLogging(300);

        if (options.getProcessControlPort() != null) {
            // With a control port, a parent process can drive this node. A clean shutdown request
            // goes through stop(), while an immediate request or a failed init calls System.exit
            // directly, with 0 and 1 respectively.
            slaveController = new SlaveProcessController(
                    new SlaveOptions(options.getProcessControlPort()),
                    getSlaveControllerActorConfig(),
                    new SlaveProcessHandler() {
                        @Override
                        public void initSuccessful() {
                            LOGGER.info("initialized slave process controller");
                        }

                        @Override
                        public void initFailed() {
                            LOGGER.error("failed to initialize slave process controller; exiting!!");
                            System.exit(1);
                        }

                        @Override
                        public void requestShutdown() {
                            LOGGER.info("slave process controller initiated CLEAN shutdown");
                            stop();
                        }

                        @Override
                        public void requestImmediateShutdown() {
                            LOGGER.info("slave process controller initiated IMMEDIATE shutdown");
                            System.exit(0);
                        }
                    });
        }

        RemotingCertNodeManager certManager = new RemotingCertNodeManagerImpl(appDataDir);

        // ConfigFactory.load() gives the installed defaults. The two sections read here are the
        // lowest layer, and are overwritten below when the merge succeeds.
        Config topLevelConfig = ConfigFactory.load();
        Config nodeConfig = topLevelConfig.getConfig("liveaction-node");
        Config serverConfig = topLevelConfig.getConfig("liveaction-server-with-remoting");

        NodeId nodeId = null;
        String nodeName = null;
        try {
            // Null when akkax.conf is missing or fails to parse, in which case that layer is
            // simply skipped.
            Config localConfig = getLocalConfig(appDataDir);

            Config topLevelAppPropsConfig = AkkaApplicationProperties.getAkkaNodePropertiesConfig(certManager);

            // withFallback keeps the receiver's values and fills in only the missing keys. So if
            // the port is set in both application properties and akkax.conf, the
            // application-properties value is used. Because akkax.conf is parsed as a whole, its
            // keys act at the root of each section, for example drawbridge.transport.hostname
            // rather than liveaction-node.drawbridge.transport.hostname.
            Config appPropsNodeConfig = topLevelAppPropsConfig.getConfig("liveaction-node");
            if (localConfig != null) {
                // fall back to the local config for values not set in app props
                appPropsNodeConfig = appPropsNodeConfig.withFallback(localConfig);
            }

            // then fall back to the installation properties
            nodeConfig = appPropsNodeConfig.withFallback(nodeConfig);


            Config appPropsServerConfig = topLevelAppPropsConfig.getConfig("liveaction-server-with-remoting");
            // fall back to the local config for values not set in app props
            if (localConfig != null) {
                appPropsServerConfig = appPropsServerConfig.withFallback(localConfig);
            }

            // then fall back to the installation properties
            serverConfig = appPropsServerConfig.withFallback(serverConfig);

            // check if application properties contains a remoting.node Id AND name
            // if so, use that; otherwise (one or both missing) leave both null
            if (ApplicationProperties.getProperty("remoting.node.id") != null &&
                    ApplicationProperties.getProperty("remoting.node.name") != null) {
                // Only reached when both properties are non-null, so the required-property calls
                // succeed. The id must be in UUID text form for UUID.fromString.
                nodeId = new NodeId(UUID.fromString(ApplicationProperties.getRequiredProperty("remoting.node.id")));
                nodeName = ApplicationProperties.getRequiredProperty("remoting.node.name");
            }
        } catch (MissingRequiredSettingsException e) {
            LOGGER.error("Unable to start node. Missing one-or-more required settings.", e);
            setStopped();
            System.exit(1);
        }

        // The server's hostname and port come from the merged server section. These keys must
        // exist in some layer, since Typesafe Config's getString and getInt throw when a path is
        // missing.
        String serverHostname = serverConfig.getString("drawbridge.transport.hostname");
        int serverPort = serverConfig.getInt("drawbridge.transport.port");

        serverAddress = new Address("drawbridge", ACTOR_SYSTEM_NAME, serverHostname, serverPort);
        try {
            if (nodeId != null) {
                // Certificates are only checked when a node id was configured; with no id, this
                // check is skipped.
                certManager.checkSslCertificatesExistOrThrow(nodeId);
            }

            Thread.UncaughtExceptionHandler uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The handler installed earlier can be replaced by other code, so the node name is
            // only attached if it is still a NodeUncaughtExceptionHandler. A null nodeName is
            // passed through as-is.
            if (uncaughtHandler instanceof NodeUncaughtExceptionHandler) {
                ((NodeUncaughtExceptionHandler)uncaughtHandler).setNodeName(nodeName);
            }

            // startup message
            logRelevantStartupInfo(serverAddress, nodeId, nodeName, nodeConfig, fileLocations.getAppDataDir());

            ActorSystem actorSystem;
            try {
                actorSystem = ActorSystem.create(ACTOR_SYSTEM_NAME, nodeConfig);
            }
            catch (Exception e) {
                // Wrapping the failure adds a hint about reachability. The outer catch then logs
                // it, calls setStopped and exits with status 1.
                throw new Exception("failed to initialize actor system; possible firewall or dns configuration/reachability issue?", e);
            }

            RecordsetUtils.initialize(RecordsetProvider.getDefaultProvider());
            ServerSettings nodeSettings = new NodeSettingsImpl(options, AppPropNodeStore.SecureFile.isSecure());
            nodeContainer = new NodeContainer(nodeId, nodeName, false, nodeStartTime, serverAddress,
                    APP_VERSION_MANAGER, fileLocations, nodeSettings, certManager, slaveController, actorSystem);
            // setStarted() comes only after the container starts, so the lock file marks a node
            // that has finished initializing. Any exception along the way, including one from the
            // lock, ends the process.
            nodeContainer.start();

            setStarted();
        } catch (Exception e) {
            LOGGER.error("Failed to mark node as started.", e);
            setStopped();
            System.exit(1);
        }

        LOGGER.info("LiveNX Node initialized");

        // On Windows, start() does not return until setStopped() puts into the queue. On other
        // systems, it returns right after initialization.
        if (OsUtils.isWindowsOs()) {
            try {
                // don't return from start() until we have received a stop
                stopped.take();
            }
            catch (Throwable t) {
                LOGGER.warn("Ignoring this exception for now, but logging it", t);
            }
        }
    }

    /**
     * Read akkax.conf file if it exists and parse it
     *
     * @param dataDir the location of the data directory
     * @return null if the file does not exist or there's a problem parsing it
     */
    private static Config getLocalConfig(File dataDir) {
        // The caller always passes the resolved data dir; a null is rejected outright rather than
        // treated as a missing file.
        if (dataDir == null) {
            throw new IllegalArgumentException("dataDir is null");
        }

        // Parse errors are logged and turned into a null return, so a broken akkax.conf does not
        // stop startup; only its layer is lost.
        File localConfigFile = new File(dataDir, "akkax.conf");
        if (localConfigFile.exists()) {
            try {
                Config config = ConfigFactory.parseFile(localConfigFile);
                LOGGER.info("using local configuration: " + localConfigFile);
                return config;
            }
            catch (Exception e) {
                LOGGER.error("failed to parse local configuration: " + localConfigFile, e);
            }
        }
        else {
            LOGGER.info("local configuration not found: " + localConfigFile);
        }

        return null;
    }

    /**
     * clean up heap dumps on node startup
     */
    private static void cleanUpHeapDumps() {
        // Without a heap dump directory there is nothing to clean. Otherwise at most
        // KEEP_MAX_HEAP_DUMPS, which is 1, dumps are kept.
        File dir = HeapDumpUtils.getHeapDumpDirectory();
        if (dir != null ) {
            HeapDumpCleanup.cleanUp(dir, KEEP_MAX_HEAP_DUMPS);
        }
    }

    /**
     * Print some useful information during startup.
     *
     * @param serverAddress the drawbridge address on the server
     * @param nodeId the unique identifier for the node
     * @param nodeName the human-friendly node name
     * @param nodeConfig the configuration for this node
     * @param datadir the application data directory
     */
    private static void logRelevantStartupInfo(Address serverAddress, NodeId nodeId, String nodeName, Config nodeConfig, File datadir) {
        // Reads from the merged node config, so these lines show the values the actor system is
        // actually created with.
        String nodeHostname = nodeConfig.getString("drawbridge.transport.hostname");
        int nodePort = nodeConfig.getInt("drawbridge.transport.port");
        String prefix = "*** [NODE_STARTUP_INFO]:";
                               Level lvl = Level.INFO;
        LOGGER.log(lvl, String.format("%s NODE_NAME: %s", prefix, nodeName));
        LOGGER.log(lvl, String.format("%s NODE_ID: %s", prefix, nodeId));
        LOGGER.log(lvl, String.format("%s NODE_IP/HOSTNAME: %s", prefix, nodeHostname));
        LOGGER.log(lvl, String.format("%s NODE_PORT: %d", prefix, nodePort));
        LOGGER.log(lvl, String.format("%s SERVER_ADDRESS: %s", prefix, serverAddress));
        LOGGER.log(lvl, String.format("%s DATA_DIR: %s", prefix, datadir.getAbsolutePath()));
        // The SNMP line appears only when snmp.max.repetitions is set.
        Integer maxRepetitions = ApplicationProperties.getIntProperty("snmp.max.repetitions");
        if (maxRepetitions != null) {
            LOGGER.log(lvl, String.format("%s SNMP_MAX_REPETITIONS: %s", prefix, maxRepetitions));
        }
    }

    /**
     * make a probably-reasonable config for the slave process controller actor
     *
     * @return a slave process controller config using default settings
     */
    private static Config getSlaveControllerActorConfig() {
        // Returns the library reference defaults unchanged; no application property or akkax.conf
        // layer is applied to the controller's config.
        return ConfigFactory.defaultReference();
    }

    private static void initDebugEdt(SdfOptions options) {
        // Only in debug EDT liveness mode is a DetectEdtStarvationEventQueue pushed onto the AWT
        // system queue, using the maxEventTime from the options.
        if (options.isDebugEdtLivenessMode()) {
            long maxEventTime = options.getMaxEventTime();

            Toolkit.getDefaultToolkit().getSystemEventQueue().push(new DetectEdtStarvationEventQueue(maxEventTime, 5, SerialExecutors.EDT_HISTOGRAM));
            LOGGER.info(String.format("Installed new DetectEdtStarvationEventQueue (maxeventtime = %d ms)", maxEventTime));
        }
    }

    public static void requestShutdown() {
        // Copies the volatile field once, so the null check and the call see the same controller.
        SlaveProcessController slaveController = LiveActionNodeMain.slaveController;
        if (slaveController != null) {
            // With a controller, shutdown goes through it, and its requestShutdown callback in
            // start() then calls stop(). Without one, stop() is called directly.
            slaveController.requestShutdown();
        }
        else {
            stop();
        }
    }

    public static void stop(String... args) {
        Runnable shutdownTask = new Runnable() {
            @Override
            public void run() {
                try {
                    LOGGER.info("Starting node shutdown process.");
                    if (nodeContainer != null) {
                        nodeContainer.stop();
                    }
                } catch (Throwable t) {
                    LOGGER.error("", t);
                }
            }
        };

        // The container is stopped on a separate thread so this thread can limit the wait to
        // SHUTDOWN_TIMEOUT_MINUTES.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.execute(shutdownTask);
            // shutdown() lets the task already submitted run, and awaitTermination returns true
            // once it is done.
            executor.shutdown();

            final long start = System.currentTimeMillis();
            if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                LOGGER.info("timed out waiting for clean shutdown; shutting down now");
            }
            else {
                long elapsed = System.currentTimeMillis() - start;
                // Elapsed milliseconds are shown as seconds with one decimal, so 12345 ms is
                // logged as "12.3 s".
                LOGGER.info(String.format("shutdown completed in: %,.1f s", elapsed / 1000.0));
            }
        } catch (Throwable t) {
            LOGGER.error("", t);
        } finally {
            // shutdownNow() interrupts the task if it is still running after the timeout. Whether
            // the wait ended, timed out or failed, the lock is then released and the process exits
            // with status 0.
            executor.shutdownNow();
            setStopped();
            System.exit(0);
        }
    }


    private static void setStarted() throws IOException {
        lockedFile = new File(fileLocations.getAppDataDir(), NODE_RUNNING_LOCK);
        // createNewFile does nothing if the file already exists, and the lock is taken either way.
        lockedFile.createNewFile();
        fileChannel = new RandomAccessFile(lockedFile, "rw").getChannel();
        // FileChannel.lock() blocks until an exclusive lock on the whole file is granted. The lock
        // stays held while the channel stays open.
        nodeStartedLock = fileChannel.lock();
    }

    private static void setStopped() {
        try {
            // The queue is signalled before the lock is released, so a blocked Windows start() is
            // freed even if releasing, closing or deleting then fails. Each lock step is skipped
            // when setStarted() never got that far.
            stopped.put(true);
            if(nodeStartedLock != null) nodeStartedLock.release();
            if(fileChannel != null) fileChannel.close();
            if(lockedFile != null) lockedFile.delete();
        } catch (Throwable t) {
            LOGGER.warn("", t);
        } finally {
            // In a finally block, so the END marker is logged even if one of the cleanup steps
            // throws.
            SDFLoggerUtil.logMessageToCallingClassAndNamedLoggers(Level.INFO, "END ##############################################################");
        }
    }

    public static boolean isNodeRunning() {
        return started;
    }

    /**
     * Registered under com.melritix:type=ShutdownMonitor in start(). A JMX shutdown calls stop()
     * directly and does not go through the slave controller as requestShutdown() does.
     */
    private static class ShutdownMonitor implements ShutdownMonitorMXBean {
        @Override
        public void shutdown() {
            LOGGER.info("Shutdown requested from JMX");
            stop();
        }
    }
}
