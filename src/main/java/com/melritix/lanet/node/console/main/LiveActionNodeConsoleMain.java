/*
 * Entry point of the node console desktop process. main checks the login user on Linux, parses
 * options, and sets up file management and logging. It builds the Akka configuration from
 * certificate-aware properties and reads the node id and name. Missing settings are collected
 * rather than ending startup. It then creates the actor system and container, and queues a Swing
 * task that hands the services and collected problems to the client window. When no node id can be
 * read, the client is told to prompt for a connection file.
 */
package com.melritix.lanet.node.console.main;

import akka.actor.ActorSystem;
import akka.actor.Address;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.office2003.Office2003Painter;
import com.jidesoft.utils.SystemInfo;
import com.melritix.commons.debug.LogOnShutdownHook;
import com.melritix.commons.debug.LogSystemExitSecurityManager;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileManagementUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.ui.JideLicense;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.OsUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.AkkaApplicationProperties;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.LAInstanceType;
import com.melritix.lanet.common.main.LoggingConfigurator;
import com.melritix.lanet.commons.core.service.FileLocationsAsyncImpl;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.ova.OvaUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.LinuxUtils;
import com.melritix.lanet.node.console.LiveActionNodeConsoleClient;
import com.melritix.lanet.node.console.LiveActionNodeConsoleUncaughtExceptionHandler;
import com.melritix.lanet.node.console.actor.NodeConsoleContainer;
import com.melritix.lanet.node.console.actor.NodeConsoleServices;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManager;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManagerImpl;
import com.melritix.lanet.server.log.LoggingUtils;
import com.melritix.lanet.server.main.SdfOptions;
import com.melritix.lanet.server.main.SdfOptionsImpl;
import com.melritix.lanet.server.util.CipherSuiteUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LiveActionNodeConsoleMain {

    /**
     * Created during class initialisation; the version string below is read from it once and
     * reused for logging, the container and the client.
     */
    private static final AppVersionManager APP_VERSION_MANAGER = new AppVersionManagerImpl();
    private static final String LIVEACTION_VERSION = APP_VERSION_MANAGER.getVersionString();
    private static final String ACTOR_SYSTEM_NAME = "LiveActionNodeConsole";
    /**
     * Static so the anonymous UI task can read it. It is assigned in main before that task is
     * queued.
     */
    private static NodeConsoleServices nodeConsoleServices;
    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(String[] args) throws Exception {
        // On Linux a wrong user ends the process inside checkLinuxUser, before options are parsed
        // or any file is touched.
        if (OsUtils.isLinuxOs()) {
            checkLinuxUser();
            LinuxUtils.setSystemPreferencesRoot();
        }

        SdfOptions options = getOptions(args);

        // Must come before FileManagement.getAppDataDir below, which reads the directories set up
        // here.
        initFileManagement(options);
        LAInstanceType.setInstance(LAInstanceType.Type.NODE_CONSOLE);

        final File appDataDir = FileManagement.getAppDataDir();

        List<MissingRequiredSettingsException> missingSettingsList = new ArrayList<>();
        // Configure the logging
        if (FileManagementUtils.checkDirReadWrite(appDataDir)) {
            LoggingConfigurator.forLogDir(SDFLoggerUtil.getLogDir(appDataDir))
                .withAppVersion(LIVEACTION_VERSION)
                .withBaseFileName("LivenxNodeConsole")
                .configure();
            LOGGER.info("START ***********************************************************");
        } else {
            System.err.println("Unable to set up logging in " + appDataDir.getAbsolutePath());
        }

        // One certificate manager, rooted in the app data directory, feeds both Akka configuration
        // builders and the later SSL certificate check.
        RemotingCertNodeManager certManager = new RemotingCertNodeManagerImpl(appDataDir);

        Config topLevelConfig = ConfigFactory.load();
        Config nodeConsoleConfigRaw = AkkaApplicationProperties.getAkkaNodeConsolePropertiesConfig(certManager);
        // Keys from the node console properties override those from ConfigFactory.load, which
        // supplies any path they lack.
        Config topConfig = nodeConsoleConfigRaw.withFallback(topLevelConfig);

        // Typesafe Config's getConfig throws if either section is absent from the merged
        // configuration, which stops startup here.
        Config nodeConsoleConfig = topConfig.getConfig("liveaction-node-console");
        Config nodeConfig = topConfig.getConfig("liveaction-node");

        // check SSL/TLS startup config
        try {
        	// The returned config is discarded. The call only detects missing required settings,
        	// which are recorded for the client instead of stopping startup.
        	AkkaApplicationProperties.getAkkaNodePropertiesConfig(certManager);
		} catch (MissingRequiredSettingsException mrse) {
			LOGGER.info("Missing required server start-up setting: " + mrse.getMessage());
			missingSettingsList.add(mrse);
		}

        // Check node already set up
        NodeId nodeId = null;
        String nodeName = null;
        // Any failure, such as a missing property or a malformed UUID, is logged and leaves the
        // values unset. If the id parses but the name is missing, nodeId is set and nodeName stays
        // null.
        try {
            nodeId = new NodeId(UUID.fromString(ApplicationProperties.getRequiredProperty(
                    "remoting.node.id")));
            nodeName = ApplicationProperties.getRequiredProperty("remoting.node.name");
        } catch (Exception e) {
            LOGGER.error("node id or node name is not set in 'application.properties'", e);
        }

        // SSL certs for the node to be checked
        final NodeId finalNodeId = nodeId;
        final String finalNodeName = nodeName;
        // Depends only on the id. A name without a valid id still triggers the prompt, and a valid
        // id with no name does not.
        final boolean promptLoadConnFile = (null == nodeId);

        // Certificates can only be checked against a known id. Without one, this check is skipped
        // and nothing is added to the list.
        if (finalNodeId != null) {
        	try {
        		certManager.checkSslCertificatesExistOrThrow(finalNodeId);
			} catch (MissingRequiredSettingsException mrse) {
				LOGGER.info("Missing SSL certificate for: " + finalNodeName + ", " + finalNodeId);
				missingSettingsList.add(mrse);
			}
        }

        String nodeHostname = nodeConfig.getString("drawbridge.transport.hostname");
        if (nodeHostname == null || nodeHostname.isEmpty()) {
            nodeHostname = InetAddress.getLocalHost().getHostAddress();
        }
        int nodePort = nodeConfig.getInt("drawbridge.transport.port");

        // Combines the fixed protocol and system name with the resolved host and port into the
        // node's remote address, which the container and the startup log use.
        Address nodeAddress = new Address("drawbridge", "Livenx", nodeHostname, nodePort);
        final FileLocationsAsyncImpl impl = new FileLocationsAsyncImpl(appDataDir,
                                                                           FileManagement.getSharedAppDataDir(),
                                                                           FileManagement.getAppResourceDir());

        logRelevantStartupInfo(nodeAddress, nodeId, nodeName, appDataDir);
        ActorSystem actorSystem;
        // The cause is kept on the wrapping exception, so the underlying Akka error still shows in
        // the trace.
        try {
            actorSystem = ActorSystem.create(ACTOR_SYSTEM_NAME, nodeConsoleConfig);
        } catch (Exception e) {
            throw new Exception("failed to initialize actor system; possible firewall or dns configuration/reachability issue?", e);
        }

        NodeConsoleContainer nodeConsoleContainer = new NodeConsoleContainer(LIVEACTION_VERSION, nodeAddress, impl, actorSystem, APP_VERSION_MANAGER);
        // The container must be started before getServices is called for the services the UI uses.
        nodeConsoleContainer.start();
        nodeConsoleServices = nodeConsoleContainer.getServices();

        LoggingUtils.logLiveNxVersion(LOGGER);
        LoggingUtils.logJavaVersionInformation(LOGGER);
        LoggingUtils.logHeapSize(LOGGER);
        LoggingUtils.logDisabledCiphers(LOGGER);
        LoggingUtils.logEnabledSslProtocols(LOGGER);

        // These are registered only after the container is up. The System.exit calls earlier in
        // main, for bad options or a wrong user, happen before they are in place.
        LogOnShutdownHook.register();
        System.setSecurityManager(new LogSystemExitSecurityManager());

        // Runs on the event dispatch thread. initUi comes first, so the look and feel applies
        // before the client frame is created. The window is made visible before initServices
        // receives the prompt flag and the missing settings.
        Runnable startTask = new Runnable() {
			public void run() {
				initUi();

				LiveActionNodeConsoleClient client = new LiveActionNodeConsoleClient(finalNodeId, finalNodeName,
																					 LIVEACTION_VERSION,
																					 nodeConsoleServices);
				client.setVisible(true);
				client.initServices(promptLoadConnFile, missingSettingsList);
			}
        };

        // main returns right after queueing; the client starts later on the event dispatch thread.
        SwingUtilities.invokeLater(startTask);
    }

    /**
     * A null id or name is logged as "null", because String.format prints null arguments that way.
     */
    private static void logRelevantStartupInfo(Address nodeAddress, NodeId nodeId, String nodeName, File datadir) {
        String prefix = "*** [NODE_CONSOLE_STARTUP_INFO]:";
        Level lvl = Level.INFO;

        LOGGER.log(lvl, String.format("%s NODE_NAME: %s", prefix, nodeName));
        LOGGER.log(lvl, String.format("%s NODE_ID: %s", prefix, nodeId));
        LOGGER.log(lvl, String.format("%s NODE_ADDRESS: %s", prefix, nodeAddress));
        LOGGER.log(lvl, String.format("%s DATA_DIR: %s", prefix, datadir.getAbsolutePath()));
    }

    /**
     * Trims before comparing, so " admin " passes. The match is exact and case-sensitive against
     * either of two fixed names, in any environment.
     */
    private static boolean isValidLinuxUser(String user) {
        return !user.trim().isEmpty() && (user.trim().equals("livenx") || user.trim().equals("admin"));
    }

    private static void checkLinuxUser() throws InterruptedException, InvocationTargetException {
        final String currentUser = System.getProperty("user.name");
        boolean isValidUser = isValidLinuxUser(currentUser);
        // Only the name shown in the message depends on OvaUtils.isInOva(); either accepted name
        // passes the check.
        final String validUser = OvaUtils.isInOva() ? "admin" : "livenx";
        if (!isValidUser) {
            // invokeAndWait blocks main on the event thread until the warning dialog is dismissed,
            // then the process exits with status 1.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    LOGGER.error("Current user is \"" + currentUser + "\". The Node management console needs to be launched by user \""
                            + validUser + "\".");
                    // The invisible frame gives the dialog a parent window and icon before any
                    // real window exists.
                    SdfUiUtils.showMessage(getInvisibleLiveActionFrame("LiveNX Node Console"), "Incorrect User",
                            "The LiveNX Node management console should only be launched by the \"" + validUser + "\" user. "
                                    + "Re-launch the LiveNX Node management console after logging in as \"" + validUser + "\".",
                            JOptionPane.WARNING_MESSAGE);
                    System.exit(1);
                }
            };
            // Log the error message, show a popup and exit immediately.
            SwingUtilities.invokeAndWait(runnable);
        }
    }

    /**
     * On a parse error, the usage text goes to stderr and the process exits with status 1, so the
     * null return is never reached.
     */
    private static SdfOptions getOptions(String[] args) {
        SdfOptions options = null;
        try {
            options = SdfOptionsImpl.parseOptions(args);
        }
        catch (ParseException pe) {
            PrintWriter out = new PrintWriter(System.err);
            SdfOptionsImpl.printUsage(out, "java " + LiveActionNodeConsoleMain.class.getName());
            out.flush();
            System.exit(1);
        }
        return options;
    }

    /**
     * Properties are initialised first because the app.datadir lookup below reads them. When that
     * property is set, it overrides the data directory from the command line.
     */
    private static void initFileManagement(SdfOptions options) throws IOException {
        File appDataDir = null;
        ApplicationProperties.initializePropertiesOnNode(options.getConfigDir(), options.getDataDir());
        // Runs right after the properties load, before any TLS-using component such as the actor
        // system is created.
        CipherSuiteUtils.disableUserDefinedCiphers();

        String dataDirString = ApplicationProperties.getProperty("app.datadir");
        if (dataDirString != null) {
            appDataDir = new File(dataDirString);
        } else {
            appDataDir = options.getDataDir();
        }

        File sharedAppDataDir = options.getSharedDataDir();
        // The resource directory is the process's working directory rather than a value from the
        // options.
        File appResourceDir = FileUtils.getWorkDir();
        File configDir = options.getConfigDir();

        FileManagementUtils.initFileManagement(appDataDir, sharedAppDataDir, appResourceDir, configDir);
    }

    /**
     * Installs the JIDE look and feel and extension, then overrides the base look and feel with
     * the system one, or Aqua on macOS. Each failure is only logged, which leaves the previously
     * installed look and feel in effect.
     */
    private static void initUi() {
        JideLicense.install();

        // Install JIDE look and feel.
        LookAndFeelFactory.installDefaultLookAndFeelAndExtension();

        // Although it is set from the event thread, the handler is process-wide and covers
        // uncaught exceptions on every thread.
        Thread.setDefaultUncaughtExceptionHandler(new LiveActionNodeConsoleUncaughtExceptionHandler());

        Office2003Painter.setNative(SystemInfo.isWindowsXP());

        // Override JIdeSoft and other look&feel
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            if (SystemInfo.isMacOSX()) {
                UIManager.setLookAndFeel("apple.laf.AquaLookAndFeel");
                System.setProperty("apple.laf.useScreenMenuBar", "true");
            }
        }
        catch (ClassNotFoundException e) {
            LOGGER.error("ClassNotFoundException", e);
        }
        catch (InstantiationException e) {
            LOGGER.error("InstantiationException", e);
        }
        catch (IllegalAccessException e) {
            LOGGER.error("IllegalAccessException", e);
        }
        catch (UnsupportedLookAndFeelException e) {
            LOGGER.error("UnsupportedLookAndFeelException", e);
        }

        UIManager.getDefaults().put("ToolTipManager.enableToolTipMode", "allWindows");
    }

    /**
     * Generate a temporary, invisible, centered JFrame for an application to display JOptionDialog
     * messages before the window is actually popped up.
     * 
     * @param title
     *            The String value, cannot be empty
     * @return javax.swing.JFrame an invisible window
     */
    public static JFrame getInvisibleLiveActionFrame(String title) {
        ValidationUtils.checkEmptyString(title);

        JFrame tempFrame = new JFrame(title);
        tempFrame.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png")
            .getImage());
        tempFrame.setUndecorated(true);
        UiUtils.centerWindow(tempFrame);
        // The frame is shown undecorated and is never disposed here; the caller owns it.
        tempFrame.setVisible(true);

        return tempFrame;
    }

}
