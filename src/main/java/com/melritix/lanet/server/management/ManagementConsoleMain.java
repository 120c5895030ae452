/*
 * Starts the server management console: it checks the Linux account, parses command-line options,
 * sets up properties, data directories and logging, and then takes an exclusive file lock in the
 * shared license folder before it builds the Swing client. The UI work runs on the event dispatch
 * thread through invokeAndWait. Any exception raised there is handed back to main through a holder
 * and rethrown. Order matters here: the data directories are registered before the log directory
 * is looked up, and the client is created only once the lock is held.
 */
package com.melritix.lanet.server.management;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.office2003.Office2003Painter;
import com.jidesoft.utils.SystemInfo;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.debug.LogOnShutdownHook;
import com.melritix.commons.debug.LogSystemExitSecurityManager;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.ExclusiveFileLock;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileManagementUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.ui.JideLicense;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.OsUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.LAInstanceType;
import com.melritix.lanet.common.main.LoggingConfigurator;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.ova.OvaUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.LinuxUtils;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;
import com.melritix.lanet.server.log.LoggingUtils;
import com.melritix.lanet.server.main.SdfOptions;
import com.melritix.lanet.server.main.SdfOptionsImpl;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.service.ManagementServicesFactory;
import com.melritix.lanet.server.management.ui.ManagementConsoleClient;
import com.melritix.lanet.server.util.CipherSuiteUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ManagementConsoleMain {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Kept in a static field so the lock taken at startup stays referenced while the console runs;
     * null means every attempt to get it failed.
     */
    private static ExclusiveFileLock licenseManagementLock;

    public static void main(String[] args) throws Exception {
        // On Linux the account check runs first. A wrong user sees a dialog, and the process exits
        // with status 1 before any options or files are touched.
        if( OsUtils.isLinuxOs() ) {
            checkLinuxUser();
            LinuxUtils.setSystemPreferencesRoot();
        }
        
        final SdfOptions options = getOptions(args);

        // The log directory below is taken from FileManagement's app data dir, so the data, shared
        // data, resource and config directories are registered here first.
        initFileManagement(options);

        LAInstanceType.setInstance(LAInstanceType.Type.MANAGEMENT_CONSOLE);

        AppVersionManager appVersionManager = new AppVersionManagerImpl();
        appVersionManager.getVersionString();

        final File logDir = SDFLoggerUtil.getLogDir(FileManagement.getAppDataDir());

        LoggingConfigurator.forLogDir(logDir)
            .withAppVersion(new AppVersionManagerImpl().getVersionString())
            .withBaseFileName("LivenxServerConsole")
            .configure();

        LOGGER.info("START ***********************************************************" );
        LoggingUtils.logLiveNxVersion(LOGGER);
        LoggingUtils.logJavaVersionInformation(LOGGER);
        LoggingUtils.logHeapSize(LOGGER);
        LoggingUtils.logDisabledCiphers(LOGGER);
        LoggingUtils.logEnabledSslProtocols(LOGGER);

        setSystemProperties();

        LogOnShutdownHook.register();
        // These are installed before the UI starts, so later System.exit calls, such as the
        // out-of-memory path in the uncaught exception handler, happen with them in place.
        System.setSecurityManager(new LogSystemExitSecurityManager());
        
        // Runnable.run cannot throw checked exceptions, so a failure on the event dispatch thread
        // is stored here and rethrown from main after invokeAndWait returns.
        final MutableSingleton<Exception> exceptionHolder = new MutableSingleton<>();

        licenseManagementLock = getExclusiveLicenseManagementLock();

        Runnable startTask = new Runnable() {
            public void run() {
                ManagementConsoleMain.initUi();

                // The services connect to localhost on the management.console.port property, which
                // is 7001 when unset.
                int managementPort = ApplicationProperties.getIntProperty("management.console.port", 7001);
                ManagementServicesFactory servicesFactory = new ManagementServicesFactory("localhost",String.valueOf(managementPort));

                try {
                    ManagementServices services = servicesFactory.createServices();
                    ManagementConsoleClient client = new ManagementConsoleClient(services, options.isUsingProductionSlm());
                    client.setVisible(true);
                    client.initServices();
                }
                catch(Exception e) {
                    LOGGER.error("failed to initialize", e);

                    exceptionHolder.set( e );
                }
            }
        };

        // A null lock means all five attempts failed; the console then throws instead of opening
        // the UI.
        if( licenseManagementLock != null ) {
            SwingUtilities.invokeAndWait( startTask );

            if( exceptionHolder.get() != null) {
                throw exceptionHolder.get();
            }
        }
        else {
            throw new IllegalStateException("Unable to obtain license lock.");
        }
    }

    /**
     * Tries up to five times to lock the licenseLock file in the shared license folder, sleeping
     * after each attempt with a doubling delay of 1 s, 2 s, 4 s, 8 s and then 16 s, so five
     * failures take about 31 s before null is returned. The parent folder is created first so that
     * the lock file can be made.
     */
    private static ExclusiveFileLock getExclusiveLicenseManagementLock() throws IOException {
        ExclusiveFileLock licenseManagementLock = null;
        int numAttempts = 0;
        final int MAX_ATTEMPTS = 5;
        long sleepIntervalMillis = 1000;
        
        File lockFile = new File( ProtectionSupportUtils.getInstalledLicenseFolderName(FileManagement.getSharedAppDataDir()),
                "licenseLock" );
        FileUtils.ensureDir(lockFile.getParentFile(), true);
        
        while( licenseManagementLock == null && numAttempts < MAX_ATTEMPTS ) {
            try {
                licenseManagementLock = new ExclusiveFileLock(lockFile);
                // The lock file is scheduled for removal when the JVM exits normally.
                lockFile.deleteOnExit();
                ++numAttempts;
            }
            catch(Exception e) {
                LOGGER.warn( String.format("Attempt %d to get license management lock failed.", numAttempts), e);
                ++numAttempts;
            }
            ThreadUtils.sleepUninterruptibly(sleepIntervalMillis);
            sleepIntervalMillis *= 2l;
        }
        
        return licenseManagementLock;
    }
    
    /**
     * Trims the name, so " admin " passes, and accepts exactly livenx or admin whatever
     * OvaUtils.isInOva returns; that result only chooses the name shown in the error message.
     */
    private static boolean isValidLinuxUser(String user) {
        return !user.trim().isEmpty() 
                && (user.trim().equals("livenx") || user.trim().equals("admin"));
    }
    
    private static void checkLinuxUser() throws InterruptedException, InvocationTargetException {
        final String currentUser = System.getProperty("user.name");
        
        final boolean isValidUser = isValidLinuxUser(currentUser);
        final String validUser = OvaUtils.isInOva() ? "admin" : "livenx";
        if( !isValidUser ) {
            Runnable runnable = new Runnable() {
                public void run() {
                    LOGGER.error("Current user is \"" + currentUser + "\". The management console needs to be launched by user \"" + validUser + "\".");
                    SdfUiUtils.showMessage( getInvisibleLiveActionFrame("LiveNX Server Management Console"), "Incorrect User", 
                            "The LiveNX Server management console should only be launched by the \"" + validUser + "\" user. "
                            + "Re-launch the LiveNX Server management console after logging in as \"" + validUser + "\".", 2);

                    System.exit(1);
                }
            };
            // Blocks until the dialog is dismissed, after which the runnable calls System.exit(1),
            // so main never goes on for a rejected user.
            SwingUtilities.invokeAndWait(runnable);
        }
    }

    /**
     * On a ParseException the usage text goes to standard error and the process exits with status
     * 1, so callers never receive a null result.
     */
    private static SdfOptions getOptions(String[] args) {
        SdfOptions options = null;
        try {
            options = SdfOptionsImpl.parseOptions( args );
        } catch (ParseException pe) {
            PrintWriter out = new PrintWriter(System.err);

            SdfOptionsImpl.printUsage(out, "java " + ManagementConsoleMain.class.getName());
            out.flush();

            System.exit(1);
        }
        return options;
    }

    private static void initFileManagement(SdfOptions options) throws IOException {
        ApplicationProperties.initializePropertiesOnServer(
                options.getConfigDir(), options.getDataDir() );

        CipherSuiteUtils.disableUserDefinedCiphers();

        File appDataDir = null;

        // An app.datadir property overrides the data directory from the options, which is why the
        // properties are initialized at the start of this method.
        String dataDirString = ApplicationProperties.getProperty( "app.datadir" );

        if( dataDirString != null ) {
            appDataDir = new File( dataDirString );
        } else {
            appDataDir = options.getDataDir();
        }

        File sharedAppDataDir = options.getSharedDataDir();

        File appResourceDir = FileUtils.getWorkDir();

        File configDir = options.getConfigDir();

        FileManagementUtils.initFileManagement( appDataDir, sharedAppDataDir, appResourceDir, configDir );
    }

    /**
     * Runs on the event dispatch thread from the start task. Look-and-feel failures are only
     * logged, leaving whichever look and feel was last installed. The default handler set here has
     * no parent window and covers every thread that lacks its own handler.
     */
    private static void initUi() {
        JideLicense.install();
        LookAndFeelFactory.installDefaultLookAndFeelAndExtension();
        
        Thread.setDefaultUncaughtExceptionHandler(new ManagementConsoleUncaughtExceptionHandler());

        Office2003Painter.setNative(SystemInfo.isWindowsXP());

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            if( SystemInfo.isMacOSX() ) {
                // On macOS the system look and feel is replaced with Aqua, and menus move to the
                // screen menu bar.
                UIManager.setLookAndFeel("apple.laf.AquaLookAndFeel");
                System.setProperty("apple.laf.useScreenMenuBar", "true");
            }
        }
        catch(ClassNotFoundException e) {
            LOGGER.error("ClassNotFoundException", e);
        }
        catch(InstantiationException e) {
            LOGGER.error("InstantiationException", e);
        }
        catch(IllegalAccessException e) {
            LOGGER.error("IllegalAccessException", e);
        }
        catch(UnsupportedLookAndFeelException e) {
            LOGGER.error("UnsupportedLookAndFeelException", e);
        }

        UIManager.getDefaults().put("ToolTipManager.enableToolTipMode", "allWindows");
    }

    /**
     * Builds an undecorated, centred frame that carries the title and the 48x48 icon and serves as
     * the owner of the wrong-user dialog; the title must not be empty.
     */
    public static JFrame getInvisibleLiveActionFrame(String title) {
        
        ValidationUtils.checkEmptyString(title);

        JFrame tempFrame = new JFrame( title );
        tempFrame.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        tempFrame.setUndecorated(true);
        UiUtils.centerWindow( tempFrame );
        tempFrame.setVisible(true);

        return tempFrame;
    }

    private static void setSystemProperties() {

        // Lists the packages that ActiveMQ may deserialize from object messages. It is set in main
        // before the start task creates the management services.
        System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES",
                "java,javax.security,org.apache.activemq,org.fusesource.hawtbuf,com.thoughtworks.xstream.mapper,com.melritix,org.apache.camel");
        
    }
}
