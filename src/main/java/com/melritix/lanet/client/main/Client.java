/*
 * Drives client startup in two phases: a login loop on the Swing event thread, then service
 * creation in the background and wiring of the main window. start calls logIn, which works out the
 * server host and port from the command line, the Java Web Start codebase or client.properties.
 * logIn then locks a per-server data directory, starts a Camel context and logs in, retrying on
 * most failures until it succeeds or the user cancels. The resulting LoginResult2 carries the
 * session, routes, context and server details back to start. start switches logging, builds
 * ClientServices off the event thread, keeps the session alive with timer and user-activity
 * refreshers, and finally builds and shows the main frame on the event thread. Most unrecoverable
 * failures end the process with System.exit(0).
 */
package com.melritix.lanet.client.main;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.AbandoningCancellable;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.FutureAsyncCallback;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.commons.io.ExclusiveDataDir;
import com.melritix.commons.io.ExclusiveDataDirException;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.awt.activity.UserActivityEvent;
import com.melritix.commons.ui.awt.activity.UserActivityListener;
import com.melritix.commons.ui.awt.activity.UserActivityMonitor;
import com.melritix.lanet.client.core.camel.ClientSecurityUtils;
import com.melritix.lanet.client.core.camel.LogMessageInfoProcessor;
import com.melritix.lanet.client.core.deviceconfig.manager.PromptingDeviceConfigManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.ClientSessionInfo;
import com.melritix.lanet.client.core.service.ClientShutdownService;
import com.melritix.lanet.client.core.service.processor.AdvisoryManagerProcessor;
import com.melritix.lanet.client.main.tutorial.WelcomeDialog;
import com.melritix.lanet.client.ui.ClientConfigurationSource;
import com.melritix.lanet.client.ui.LiveActionDockingFrame;
import com.melritix.lanet.client.ui.LoginDialog;
import com.melritix.lanet.client.ui.ServerConfigDialog;
import com.melritix.lanet.client.ui.SplashDialog;
import com.melritix.lanet.client.ui.dashboard.combined.DashboardFrame;
import com.melritix.lanet.client.ui.dialogs.TimeDiscrepancyConfirmDialog;
import com.melritix.lanet.client.ui.user.ForceChangePasswordDialog;
import com.melritix.lanet.client.ui.user.LoginBannerDialog;
import com.melritix.lanet.client.util.ServiceLoadingEvent;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.LoggingConfigurator;
import com.melritix.lanet.commons.core.advisory.AdvisorySourceAsync;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.camel.processor.NullProcessor;
import com.melritix.lanet.commons.core.security.authc.GenericLoginException;
import com.melritix.lanet.commons.core.security.authc.LockedAccountException;
import com.melritix.lanet.commons.core.security.authc.PasswordChangeRequiredException;
import com.melritix.lanet.commons.core.security.login.LoginException;
import com.melritix.lanet.commons.core.security.login.LoginParameters;
import com.melritix.lanet.commons.core.security.login.LoginResult;
import com.melritix.lanet.commons.core.security.login.LoginService;
import com.melritix.lanet.commons.core.security.login.LoginServiceAsync;
import com.melritix.lanet.commons.core.security.login.UsernamePasswordLoginParameters;
import com.melritix.lanet.commons.core.security.login.WindowsLoginParameters;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.UserLoginStats;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.util.TimeServiceUtil;
import com.melritix.lanet.server.core.security.login.UserDeActivatedException;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.net.ssl.SSLException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.camel.CamelContext;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.model.RouteDefinition;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bushe.swing.event.EventBus;

/**
 * Instance state is only the stream receiver; the data-directory lock is held in a static field
 * set by logIn. logIn places the receiver at the end of the stream-queue route, and start passes
 * the same receiver to the service factories, so stream messages from the server reach the
 * services created after login.
 */
public final class Client {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used only when client.properties has no server.address key; the server dialog then opens
     * with this host filled in.
     */
    private static final String DEFAULT_SERVER_HOSTNAME = "localhost";
    /**
     * Used when no port is given on the command line; it is tagged FILE, so a server.port entry in
     * client.properties, or the prompt, can still replace it.
     */
    private static final int DEFAULT_SERVER_PORT = 7000;
    /**
     * Looked up inside the shared data directory, not inside the per-server directory that logIn
     * locks.
     */
    private static final String PROPERTIES_FILE = "client.properties";

    public static final String EVENT_BUS_BACKGROUND_SERVICE = "BackgroundThreadService";

    /**
     * One receiver per Client: logIn appends it as the last processor of the stream-queue route,
     * and start hands the same instance to both service factories, so one object links the Camel
     * route to the services.
     */
    private final ClientStreamReceiver clientStreamReceiver = new ClientStreamReceiver();

    /**
     * Runs the whole startup as one event on the Swing event thread, which logIn requires. Nothing
     * is returned: the method either ends with the main frame shown from a later event, or it ends
     * the JVM through System.exit.
     */
    public void start(final LiveActionOptions options, final File sharedDataDir, final AppVersionManager appVersionManager) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Created before login, so the Camel contexts built during login attempts and the
                // uncaught-exception handler both get this same instance; the main window is
                // attached to it only after the services load.
                final ClientShutdownService shutdownService = new ClientShutdownService();

                // set shutdown service
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                                
                // The shutdown service is passed on only when the default handler is the client's
                // own type; any other handler is left as it is.
                if (handler instanceof ClientUncaughtExceptionHandler) {
                    ((ClientUncaughtExceptionHandler)handler).setShutdownService(shutdownService);
                }

                // Blocks this event in modal dialogs until a login succeeds, the user cancels, or
                // logIn catches an unexpected error; the last two cases both give null.
                final LoginResult2 result = logIn(shutdownService, options, sharedDataDir, appVersionManager);
                
                // Null stands for cancellation as well as for errors that logIn already logged, so
                // the process ends quietly with status 0 and no further dialog.
                if (result == null) {
                    LOGGER.info("END ##############################################################");
                    System.exit(0);
                    return;
                }

                // Covers only this synchronous part of the setup. Failures inside the background
                // task below happen after this try has returned, so that task has its own catch
                // and exit path.
                try {
                    File dataDir = result.getDataDir();
                    
                    // set application data directory
                    FileManagement.setAppDataDir(dataDir);
                    
                    // Read before the per-server logging is set up, because the log configurator
                    // records the full string; only afterwards is it shortened for the splash.
                    String version = appVersionManager.getVersionString();
                    // Combines the locked per-server directory, the shared directory and the
                    // working directory into the file locations handed to the service factory.
                    final FileLocations fileLocations = new FileLocationsImpl(dataDir, sharedDataDir, FileUtils.getWorkDir());

                    LOGGER.info(String.format("Using data directory: %s", dataDir));
                    LOGGER.info("Login successful; switching to per-server logfile");
                    // This marker is written to the log that is in use before the switch; the
                    // START line further down goes to the new log under the data directory.
                    LOGGER.info("END OF LOG SESSION");

                    // The log directory is derived from the per-server data directory, so each
                    // server the client connects to gets its own log files, using the given base
                    // file name and version.
                    final LoggingConfigurator logConfig = LoggingConfigurator.forLogDir(SDFLoggerUtil.getLogDir(dataDir))
                            .withAppVersion(version).withBaseFileName("LivenxClient");
                    logConfig.configure();

                    LOGGER.info("START OF LOG SESSION");
                    
                    final CamelContext context = result.getCamelContext();

                    // Keeps only the text before the first hyphen for the splash, e.g. "5.2.1-7"
                    // is shown as "5.2.1"; if there is no version string, a fixed label is used
                    // instead.
                    if(version != null) {
                        String[] versions = version.split("-");
                        version = versions[0];
                    } else {
                        version = "2.3b";
                    }
                    
                    // Created on the event thread before the background work starts, so that the
                    // splash is already visible while the services load.
                    final SplashDialog splashDialog = new SplashDialog(version);
                    // The splash listens for ServiceLoadingEvent on the event bus, so loading
                    // progress published while the services are created can reach it; it is
                    // disposed only after the main frame exists.
                    EventBus.subscribe(ServiceLoadingEvent.class, splashDialog);
                    
                    // show splash dialog
                    splashDialog.setVisible(true);
                    
                    // Service creation runs off the event thread so the splash stays responsive;
                    // everything that touches Swing afterwards is handed back through invokeLater.
                    ThreadManagement.performInThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // start periodic session refresher to keep session alive while services are created
                                final ScheduledFuture periodicSessionRefreshTask = startPeriodicSessionRefresher(context);
                                
                                // create client services
                                LOGGER.info("Initializing services");
                                
                                // Timed with the service clock only for the log line below; e.g.
                                // an elapsed 2345 ms is logged as "2.345s".
                                long start = TimeServiceUtil.getCurrentTimeMillis();
                                // Created before the services because createClientServices takes
                                // it as an argument; listeners are added to it only at the very
                                // end of the window setup.
                                final AdvisorySourceAsync advisorySource = ClientServicesFactory.createAdvisorySourceAsync(context, clientStreamReceiver);
                                // Receives the session info, server address, node name and data
                                // directory name from logIn. Any exception from here on skips to
                                // the catch below, which shows an error over the splash and exits.
                                ClientServices services = ClientServicesFactory.createClientServices(context, clientStreamReceiver, options, fileLocations, appVersionManager, result.getClientSessionInfo(), advisorySource, result.getServerAddress(), result.getNetworkNodeName(), result.getDataDirName());

                                // Makes developer-edition licensing visible JVM-wide as the system
                                // property app.license.developer, for code that reads that
                                // property.
                                if (services.getClientLicensePropertiesService().getLicenseFeatures().isDeveloperEdition()) {
                                    System.setProperty("app.license.developer", "true");
                                }
                                
                                // Test mode is known only once the client settings have loaded, so
                                // the routes created during login are updated now.
                                result.clientRoutes.setTestMode(services.getClientSettings().isTestMode());
                                
                                long elapsed = TimeServiceUtil.getCurrentTimeMillis() - start;
                                
                                LOGGER.info(String.format("Initialized services in %.3fs", elapsed / 1e3));
                                
                                // kill periodic session refresher; replace with user activity refresher
                                periodicSessionRefreshTask.cancel(false);
                                // cancel(false) lets a refresh that is already being sent finish.
                                // From here on the session is refreshed on user activity instead
                                // of on the fixed timer, and the connection refresher below starts
                                // running as well.
                                startUserActivitySessionRefresher(context);
                                
                                // start periodic connection refresher
                                startPeriodicConnectionRefresher(context);
                                
                                // Window creation has to happen on the event thread, so it is
                                // queued only after all the background work above has completed
                                // without error.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // create main window
                                        long start = TimeServiceUtil.getCurrentTimeMillis();
                                        
                                        String serverString;
                                        // A node name flagged as random is not shown to the user;
                                        // the address used to log in is shown as the server text
                                        // instead.
                                        if(result.isNetworkNodeNameRandom()) {
                                            serverString = result.getServerAddress();
                                        } else {
                                            serverString = result.getNetworkNodeName();
                                        }
                                        
                                        // The dashboard is enabled only when the server reports
                                        // its node as enabled and its role equals "central",
                                        // ignoring case; e.g. "CENTRAL" enables it, while a null
                                        // or any other role leaves it disabled.
                                        boolean shouldEnableDashboard = false;
                                        // open combined dashboard
                                        if(result.isServerNodeEnabled()) { // check if local node is enabled
                                            final String ROLE_CENTRAL = "central";

                                            String clientRole = result.getServerNodeRole();
                                            
                                            if(ROLE_CENTRAL.equalsIgnoreCase(clientRole)) {
                                                shouldEnableDashboard = true;
                                            } 
                                        }
                                        
                                        // Built with the services, the server text chosen above
                                        // and the dashboard flag; how long creation took is logged
                                        // next.
                                        final LiveActionDockingFrame mainFrame = new LiveActionDockingFrame(services, serverString, shouldEnableDashboard);

                                        long elapsed = TimeServiceUtil.getCurrentTimeMillis() - start;
                                        LOGGER.info(String.format("Created main frame in %.3fs", elapsed / 1e3));

                                        shutdownService.setMainWindow(mainFrame);
                                        
                                        // set main window
                                        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                                            
                                        // The handler that received the shutdown service before
                                        // login now also gets the frame and the services, again
                                        // only when it is the client's own handler type.
                                        if (handler instanceof ClientUncaughtExceptionHandler) {
                                            ((ClientUncaughtExceptionHandler)handler).setParentWindow(mainFrame);
                                            ((ClientUncaughtExceptionHandler)handler).setClientServices(services);
                                        }
                                        
                                        // Routes, the three action sets and the device config
                                        // manager all get the frame as their parent. The cast
                                        // below assumes the factory returned a
                                        // PromptingDeviceConfigManager; any other type would throw
                                        // ClassCastException inside this event.
                                        result.getClientRoutes().setParent(mainFrame);
                                        services.getClientActions().setMainFrame(mainFrame);
                                        services.getQoSClientActions().setMainFrame(mainFrame);
                                        services.getRoutingClientActions().setMainFrame(mainFrame);

                                        ((PromptingDeviceConfigManager)services.getDeviceConfigManager()).setMainWindow(mainFrame);

                                        // bring to front and show
                                        mainFrame.toFront();

                                            // Read from the stored client preferences; when it is
                                            // false, no dashboard frame is fetched or shown at
                                            // startup.
                                            final boolean showDashboard = services.getClientPreferences().getGeneralBooleanPreference("openDashboardAtStartup");
                                        
                                            if(showDashboard) {
                                                DashboardFrame dashboardCombinedFrame = DashboardFrame.getInstance(services);
                                                // A flag kept on the main frame stops the hide
                                                // listener from being added twice; when the
                                                // dashboard is hidden, the listener clears the
                                                // dashboard button selection on the main frame.
                                                if(!mainFrame.isComponentListenerAddedToCombinedDashboardFrame()) {
                                                    dashboardCombinedFrame.addComponentListener(new ComponentAdapter(){
                                                            @Override
                                                            public void componentHidden(ComponentEvent event) {
                                                                mainFrame.setCombinedDashboardButtonSelectionState(false);
                                                            }
                                                        });
                                                    mainFrame.setIsComponentListenerAddedToCombinedDashboardFrame(true);
                                                }

                                                // showDashboard is always true in this branch, so
                                                // the dashboard is shown and brought to the front,
                                                // and the button is marked selected to match.
                                                dashboardCombinedFrame.setVisible(showDashboard);
                                                dashboardCombinedFrame.toFront();
                                                mainFrame.setCombinedDashboardButtonSelectionState(true);
                                            }

                                        // hide splash dialog
                                        splashDialog.dispose();
                                        
                                        final boolean showBanner = result.isShowBanner();
                                        final String banner = result.getBanner();
                                        
                                        // The banner is shown only when the server both asks for
                                        // it and supplies its text; any response other than OK
                                        // ends the process before any of the later startup dialogs
                                        // appear.
                                        if (showBanner && banner != null) {
                                            int response = LoginBannerDialog.showDialog(mainFrame, "Login Banner", banner);
                                            
                                            if (response != JOptionPane.OK_OPTION) {
                                                LOGGER.info("END ##############################################################");
                                                System.exit(0);
                                            }
                                        }

                                        final UserLoginStats userLoginStats = result.getUserLoginStats();

                                        // Login stats are optional in the login result, while
                                        // showLoginDetails rejects null, so they are checked here.
                                        if (userLoginStats != null) {
                                            showLoginDetails(mainFrame, services.getClientSessionInfo().getUsername(), userLoginStats);
                                        }

                                        // The welcome tutorial opens only when no device serials
                                        // are configured and hasCapabilities accepts the discover
                                        // and add/edit/remove device capabilities for the current
                                        // user.
                                        if (services.getSdfConfigManager().getDeviceSerials().isEmpty()) {
                                            if (services.getCurrentUserManager().hasCapabilities(Capability.DISCOVER_DEVICE, Capability.ADD_EDIT_REMOVE_DEVICE)) {
                                                WelcomeDialog.showDialog(mainFrame, services);
                                            }
                                        }

                                        // Client server time difference check
                                        long serverTime = result.getLoggedInServerTimeMillis();
                                        // Server time comes from the login reply, and client time
                                        // was taken right after that reply arrived, so network
                                        // delay also counts toward the difference.
                                        long clientTime = result.getLoggedInClientTimeMillis();

                                        // check for clock discrepancy
                                        if (Math.abs(serverTime - clientTime) > CLOCK_DESYNC_THRESHOLD_MILLIS) {
                                            // Example: a server time of 1,000,000 ms and a client
                                            // time of 1,012,500 ms differ by 12,500 ms, which is
                                            // above the 10,000 ms threshold, so this dialog
                                            // appears; a gap of 9,000 ms would not trigger it.
                                            TimeDiscrepancyConfirmDialog.showSDFConfirmationDialog(services.getClientPreferences(), mainFrame, serverTime, clientTime);
                                        }
                                        
                                        // forward advisories to the advisory manager
                                        advisorySource.addAdvisoryListener(new AdvisoryManagerProcessor(services.getAdvisoryManager()), null);
                                    }
                                });
                            } catch (Exception ex) {
                                // Any failure while creating services ends up here, including
                                // failures from the license or settings lookups that run after the
                                // factory call.
                                LOGGER.error("service loading error: ", ex);

                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The splash is the parent, so the error appears over it;
                                        // the process exits with status 0 once the dialog is
                                        // closed.
                                        JOptionPane.showMessageDialog(splashDialog,
                                                        "The required services failed to load.",
                                                        "Service Loading Error",
                                                        JOptionPane.ERROR_MESSAGE);
                                        
                                        LOGGER.info("END ##############################################################");
                                        System.exit(0);
                                    }
                                });
                            }
                        }
                    });

                }  catch (Exception e) {
                    // Covers failures in the data directory setup, the logging switch and the
                    // splash creation; the dialog has no parent because no window exists yet.
                    LOGGER.error("application loading error: ", e);
                    JOptionPane.showMessageDialog(null,
                                                    "The application failed to load",
                                                    "Application Error",
                                                    JOptionPane.ERROR_MESSAGE);

                    LOGGER.info("END ##############################################################");
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Shows a summary of the previous login attempt, but only when one is recorded; a last-attempt
     * time of 0 means there is none, and then nothing is shown. Both arguments must be non-null.
     */
    private void showLoginDetails(final JFrame parent, final String username, final UserLoginStats userStats) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        
        if (userStats == null) {
            throw new IllegalArgumentException("userStats is null");
        }
        
        // Epoch milliseconds; they are formatted below in the default time zone and locale.
        long lastLogin = userStats.getLastLoginAttempt();
        boolean lastLoginSuccessful = userStats.isLastLoginSuccessful();
        int numOfFailedLogins = userStats.getNumOfFailedAttempts();
                    
        if (lastLogin != 0) {
            final StringBuilder loginResults = new StringBuilder();
            String lastLoginResult = lastLoginSuccessful ? " was successful" : " failed";
            // The pattern gives the abbreviated weekday, the day, the month name, the year and the
            // time on a 24-hour clock.
            SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm");
            loginResults.append("Last login attempt by ").append(username)
                        .append(lastLoginResult).append(" on ")
                        .append(formatter.format(new Date(lastLogin)));

            // The wording depends on the count: 1 gives "There was an unsuccessful attempt", 3
            // gives "There have been 3 unsuccessful attempts", each followed by the same closing
            // phrase; 0 adds nothing.
            if (numOfFailedLogins > 0) {
                String failedString = numOfFailedLogins > 1 ? "There have been " + numOfFailedLogins + " unsuccessful attempts"
                                                            : "There was an unsuccessful attempt";
                loginResults.append("\n").append(failedString).append(" since the last successful login.");
            }
            
            // Queued instead of shown inline, so the rest of the current startup event goes on
            // without waiting for this dialog to close.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(parent,
                                                  loginResults,
                                                 "Login Successful",
                                                 JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }
    }

    /**
     * Marks failures that mean the server could not be reached, as opposed to a rejected login.
     * Its message is appended to the connection error dialog; the message is empty for all causes
     * except JMS, which adds the host and port.
     */
    private static class CantConnectException extends Exception {
        public CantConnectException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Immutable carrier from logIn to start. The constructor checks the four objects that start
     * cannot work without; the banner, login stats, address and node details may be null.
     */
    private static class LoginResult2 {
        private final File dataDir;
        private final ClientRoutes clientRoutes;
        private final CamelContext camelContext;
        private final boolean showBanner;
        private final String banner;
        private final ClientSessionInfo clientSessionInfo;
        private final UserLoginStats userLoginStats;
        private final String serverAddress;
        private final String serverNodeName;
        private final boolean serverNodeNameRandom;

        private final boolean serverNodeEnabled;
        private final String serverNodeRole;

        /**
         * Server clock at login, as reported in the login reply; start compares it with the client
         * clock below.
         */
        private final long loggedInServerTimeMillis;
        /**
         * Client clock captured right after the login reply was received.
         */
        private final long loggedInClientTimeMillis;

        public LoginResult2(final File dataDir, final ClientRoutes clientRoutes, final CamelContext camelContext,
                            final boolean showBanner, final String banner, final ClientSessionInfo clientSessionInfo,
                            final UserLoginStats userLoginStats,
                            final String serverAddress, final String serverNodeName, final boolean serverNodeNameRandom,
                            final boolean serverNodeEnabled, final String serverNodeRole, final long loggedInServerTimeMillis, long loggedInClientTimeMillis) {
            if (dataDir == null) {
                throw new IllegalArgumentException("dataDir is null");
            }
            
            if (clientRoutes == null) {
                throw new IllegalArgumentException("clientRoutes is null");
            }
            
            if (camelContext == null) {
                throw new IllegalArgumentException("camelContext is null");
            }
            
            if (clientSessionInfo == null) {
                throw new IllegalArgumentException("clientSessionInfo is null");
            }
            
            this.dataDir = dataDir;
            this.clientRoutes = clientRoutes;
            this.camelContext = camelContext;
            this.showBanner = showBanner;
            this.banner = banner;
            this.clientSessionInfo = clientSessionInfo;
            this.userLoginStats = userLoginStats;
            this.serverAddress = serverAddress;

            this.serverNodeName = serverNodeName;
            this.serverNodeNameRandom = serverNodeNameRandom;

            this.serverNodeEnabled = serverNodeEnabled;
            this.serverNodeRole = serverNodeRole;

            this.loggedInServerTimeMillis = loggedInServerTimeMillis;
            this.loggedInClientTimeMillis = loggedInClientTimeMillis;
        }

        public File getDataDir() {
            return dataDir;
        }

        /**
         * Only the last path element, e.g. a directory servers/host-1 gives "host-1".
         */
        public String getDataDirName() {
            return dataDir.getName();
        }

        public ClientRoutes getClientRoutes() {
            return clientRoutes;
        }

        public CamelContext getCamelContext() {
            return camelContext;
        }

        public boolean isShowBanner() {
            return showBanner;
        }

        public String getBanner() {
            return banner;
        }

        public ClientSessionInfo getClientSessionInfo() {
            return clientSessionInfo;
        }

        public UserLoginStats getUserLoginStats() {
            return userLoginStats;
        }

        public String getServerAddress() {
            return serverAddress;
        }

        public long getLoggedInServerTimeMillis() {
            return loggedInServerTimeMillis;
        }

        public long getLoggedInClientTimeMillis() {
            return loggedInClientTimeMillis;
        }

        /**
         * Callers use the network-node name, which is the value stored as serverNodeName; both
         * names refer to the same field.
         */
        public String getNetworkNodeName() {
            return serverNodeName;
        }

        public boolean isNetworkNodeNameRandom() {
            return serverNodeNameRandom;
        }

        public boolean isServerNodeEnabled() {
            return serverNodeEnabled;
        }

        public String getServerNodeRole() {
            return serverNodeRole;
        }
    }

    /**
     * Period of the timer-based refresher, and also the interval given to the user-activity
     * monitor.
     */
    private static final long SESSION_REFRESH_INTERVAL_MILLIS = 30000;

    /**
     * Fixed delay between connection refresh messages, which is half the session refresh interval.
     */
    private static final long CONNECTION_REFRESH_INTERVAL_MILLIS = 15000;
    /**
     * Largest difference between the server and client clocks at login that is accepted without
     * warning the user.
     */
    private static final long CLOCK_DESYNC_THRESHOLD_MILLIS = 10000;

    /**
     * Shows the login dialog in a loop until a session is set up. It returns null on cancellation
     * at any step, or on an error outside the inner handlers. Each attempt takes the per-server
     * data-directory lock and creates a fresh Camel context. A failed attempt stops its context,
     * and the lock is released at the top of the next iteration.
     */
    private LoginResult2 logIn(final ClientShutdownService shutdownService, final LiveActionOptions liveActionOptions, final File sharedDataDir, final AppVersionManager appVersionManager) {
        if (shutdownService == null) {
            throw new IllegalArgumentException("shutdownService is null");
        }
        
        if (liveActionOptions == null) {
            throw new IllegalArgumentException("options is null");
        }
        
        if (sharedDataDir == null) {
            throw new IllegalArgumentException("sharedDataDir is null");
        }
        
        if (appVersionManager == null) {
            throw new IllegalArgumentException("appVersionManager is null");
        }
        
        try {
            // Needed because the modal dialogs below are opened from here; the exception is caught
            // by the outer handler, so the caller only sees null.
            if (!SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException("not on event dispatch thread");
            }

            // Each host and port value records its source; FILE means it may still be replaced
            // from client.properties or from the prompt.
            ServerConfigParams serverParams = new ServerConfigParams();

            String serverAddress = liveActionOptions.getServerAddress();
            String serverPort = liveActionOptions.getServerPort();

            // Order of sources for the host: command line, then the Java Web Start codebase host,
            // otherwise an empty FILE value that the properties file fills in.
            if (serverAddress != null) {
                serverParams.setHostName(serverAddress, ClientConfigurationSource.COMMAND_LINE);
                serverParams.addToIpAddressesSet(serverAddress);
            }
            else {
                // Outside Java Web Start the lookup returns null, so the empty FILE placeholder is
                // used.
                if (getWebstartServerAddress() != null) {
                    String webstartServerAddress = getWebstartServerAddress();
                    serverParams.setHostName(webstartServerAddress, ClientConfigurationSource.JNLP);
                    serverParams.addToIpAddressesSet(webstartServerAddress);
                }
                else {
                    serverParams.setHostName("", ClientConfigurationSource.FILE);
                }
            }
            
            if (serverPort != null) {
                // A non-numeric port argument throws NumberFormatException; the outer handler
                // catches it, so logIn returns null and startup ends.
                serverParams.setHostPort(Integer.parseInt(serverPort), ClientConfigurationSource.COMMAND_LINE);
            }
            else {
                serverParams.setHostPort(DEFAULT_SERVER_PORT, ClientConfigurationSource.FILE);
            }

            // Holds the lock from the previous iteration so it can be released before the next
            // try; after a successful login, the last lock is kept in the static field.
            ExclusiveDataDir exclusiveDataDir = null;

            while (true) {
                // Releasing first lets the next attempt lock the same directory again, possibly
                // for a different host chosen in the dialog.
                if (exclusiveDataDir != null) {
                    exclusiveDataDir.release();
                }
                
                // attempt to get init params
                ImmutablePair<String, Integer> partialConfigPair = null;
                
                // When both the host and the port came from the command line or Web Start, the
                // file is skipped; otherwise the file values are loaded into serverParams before
                // it is passed to the dialog.
                if(serverParams.getHostSource() != ClientConfigurationSource.FILE && serverParams.getPortSource() != ClientConfigurationSource.FILE) {
                    partialConfigPair = ImmutablePair.makePair(serverParams.getHostName(), serverParams.getHostPort());
                } else {
                    partialConfigPair = makePartialClientProperties(sharedDataDir, serverParams);
                }

                LoginParameters loginParameters = LoginDialog.showDialog(sharedDataDir, serverParams, null, null);

                if (loginParameters == null) {
                    return null; // user cancelled.
                }

                // server params could have been updated in the login dialog
                if(serverParams.getHostSource() != ClientConfigurationSource.FILE && serverParams.getPortSource() != ClientConfigurationSource.FILE) {
                    partialConfigPair = ImmutablePair.makePair(serverParams.getHostName(), serverParams.getHostPort());
                } else {
                    partialConfigPair = makePartialClientProperties(sharedDataDir, serverParams);
                }

                String username;
                // Stays null for SSO logins; the forced password change passes it on as the old
                // password.
                String password = null;
                                
                // Only TRADITIONAL and SSO logins give a username; any other type shows an error
                // and starts over with a new dialog.
                if(loginParameters.getLoginType() == LoginParameters.LoginType.TRADITIONAL) {
                    UsernamePasswordLoginParameters usernamePassword = (UsernamePasswordLoginParameters) loginParameters;                    
                    username = usernamePassword.getUsername();

                    password = usernamePassword.getPassword();
                } else {
                    if(loginParameters.getLoginType() == LoginParameters.LoginType.SSO) {
                        WindowsLoginParameters windowsLoginParameters = (WindowsLoginParameters)loginParameters;
                        username = windowsLoginParameters.getWindowsDomainAccount().getUserName();
                        
                    } else {
                        JOptionPane.showMessageDialog(null, "Unable to get Username or Password", "No Username or Password found", JOptionPane.ERROR_MESSAGE);
                        continue;
                    }

                }

                // Host and port come from the recomputed pair, not directly from the dialog; the
                // port is carried on as a string for createCamelContext.
                final String hostname = partialConfigPair.getFirst();
                final String port = partialConfigPair.getSecond().toString();

                // Only a lock conflict is handled here; an IOException from creating or checking
                // the directory goes to the outer handler, which ends the login with null.
                try {
                    exclusiveDataDir = getExclusiveDataDir(sharedDataDir, hostname, liveActionOptions.isTestMode());
                }
                catch (ExclusiveDataDirException edde) {
                    // Another client process already holds the lock on this server's data
                    // directory; outside test mode no other directory is tried.
                    JOptionPane.showMessageDialog(null,
                                                  "A client connection to the given server already exists from this workstation.",
                                                  "Already Connected",
                                                  JOptionPane.ERROR_MESSAGE);

                    continue;
                }

                // Two names generated separately: the first is sent with every login request and
                // also given to the routes, while the second is given only to the routes.
                final String replyQueueName = ClientSecurityUtils.getReplyQueueNameFactory().get();
                final String loginReplyQueueName = ClientSecurityUtils.getReplyQueueNameFactory().get();

                // Declared outside the try so each failure handler can stop whatever context this
                // attempt created; it stays null if creating the context failed.
                CamelContext attemptContext = null;

                try {
                    // createCamelContext gets the selected host and port and the shutdown service;
                    // its first argument is null.
                    final CamelContext context = ClientCamelUtils.createCamelContext(null, hostname, port, shutdownService);
                    attemptContext = context;
                    final ClientRoutes clientRoutes = new ClientRoutes(shutdownService, replyQueueName, loginReplyQueueName, liveActionOptions.isDebugServerMessagesMode());
                    
                    // The routes are added before the context starts, so they start together with
                    // it.
                    context.addRoutes(clientRoutes);

                    try {
                        // Starting the context is the step that reaches the server, so it runs
                        // behind a progress window. Cancelling abandons the wait and returns null,
                        // which ends startup.
                        UiUtils.runWithProgressWindow(new AbandoningCancellable<Void>(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                context.start();
                                
                                return null;
                            }
                        }), null, "Connecting...");
                    }
                    catch (CancellationException ce) {
                        // user cancelled
                        return null;
                    }
                    catch (Exception e) {
                        // Network-level causes anywhere in the exception chain become
                        // CantConnectException, so the user sees a connection message instead of a
                        // generic error. Only the JMS case puts the host and port into the
                        // message, as "Host: <host>  Port: <port>"; the others use an empty
                        // message. Anything else is rethrown unchanged.
                        if (ExceptionUtils.containsNestedException(e, JMSException.class)) {
                            e = new CantConnectException("Host: " + hostname + "  Port: " + port, e);
                        } else if (ExceptionUtils.containsNestedException(e, SSLException.class)) {
                            e = new CantConnectException("", e);
                        } else if (ExceptionUtils.containsNestedException(e, ConnectException.class)) {
                            e = new CantConnectException("", e);
                        } else if (ExceptionUtils.containsNestedException(e, SocketException.class)) {
                            e = new CantConnectException("", e);
                        } else if (ExceptionUtils.containsNestedMessage(e, "Failed to resolve replyTo destination on the exchange")) {
                            e = new CantConnectException("", e);
                        }
                        throw e;
                    }

                    // Both login services are bound to this attempt's context; the blocking one is
                    // used only by the forced password change dialog.
                    final LoginService loginService = ClientServicesFactory.createLoginService(context);
                    final LoginServiceAsync loginServiceAsync = ClientServicesFactory.createLoginServiceAsync(context);
                    
                    // Adapts the async login to the Cancellable that the progress window runs:
                    // call sends the request and waits on the shared future, and cancel marks that
                    // future cancelled so the wait ends.
                    class LoginTask implements Cancellable<LoginResult> {
                        private final LoginParameters loginParameters;
                        
                        private final FutureAsyncCallback<LoginResult> result = new FutureAsyncCallback<LoginResult>();
                        
                        public LoginTask(LoginParameters loginParameters) {
                            if (loginParameters == null) {
                                throw new IllegalArgumentException("loginParameters is null");
                            }
                            
                            this.loginParameters = loginParameters;
                        }
                        
                        @Override
                        public LoginResult call() throws Exception {
                            // The result callback is also the future that is waited on below; the
                            // reply queue name and the version string are sent along with the
                            // parameters.
                            loginServiceAsync.login(loginParameters, replyQueueName, appVersionManager.getVersionString(), result);

                            try {
                                // Waits without reacting to interrupts; only completion or
                                // cancel() ends the wait, and a cancel leads to null.
                                return ThreadUtils.getUninterruptibly(result);
                            }
                            catch (CancellationException ce) {
                                // user cancelled
                                return null;
                            }
                            catch (ExecutionException ee) {
                                // Unwraps the async failure so that a LoginException can be caught
                                // directly by the handlers in logIn; throwables that are not
                                // Exceptions are wrapped.
                                Throwable cause = ee.getCause();
                                throw (cause instanceof Exception) ? (Exception)cause : new RuntimeException("unexpected exception", cause);
                            }
                        }
                        
                        @Override
                        public void cancel() {
                            result.cancel(false);
                        }
                    }
                    
                    // logging in...
                    LoginResult result;
                    
                    try {
                        // The login runs behind a progress window with no parent frame, because no
                        // frame exists yet.
                        result = UiUtils.runWithProgressWindow(new LoginTask(loginParameters),
                                                               (JFrame)null,
                                                               "Logging in...",
                                                               true);
                    }
                    catch (LoginException le) {
                        // Only a required password change is handled inline; every other login
                        // error goes on to the handlers after this try.
                        if (!ExceptionUtils.containsNestedException(le, PasswordChangeRequiredException.class)) {
                            throw le;
                        }
                        
                        // The old password is null for SSO logins. Cancelling the change rethrows
                        // the original exception, which the outer handler reports as a required
                        // password change before the loop starts again.
                        final String newPassword = ForceChangePasswordDialog.showDialog(null, "Change Password", username, password, loginService);
                        
                        if (newPassword == null) {
                            // password change cancelled.
                            throw le;
                        }
                        
                        // The retry always uses TRADITIONAL username and password parameters, even
                        // when the first attempt was SSO; a failure here is not retried but goes
                        // to the outer handlers.
                        result = UiUtils.runWithProgressWindow(new LoginTask(new UsernamePasswordLoginParameters(LoginParameters.LoginType.TRADITIONAL, username, newPassword)),
                                                               (JFrame)null,
                                                               "Logging in...",
                                                               true);
                    }

                    if (result == null) {
                        return null; // user cancelled
                    }
                    
                    // Taken right after the reply, before any further setup, so that the clock
                    // comparison in start reflects the moment of login.
                    final long loggedInTimeMillis = System.currentTimeMillis();

                    final String sessionId = result.getSessionId();
                    final String replyToQueueName = result.getReplyToQueueName();
                    final String streamQueueName = result.getClientStreamQueueName();

                    LOGGER.info(String.format("logged in.  session id: %s; reply queue: %s; stream queue: %s",
                                              sessionId, replyToQueueName, streamQueueName));

                    // Set on the routes before start creates any service that uses them.
                    clientRoutes.setSessionId(sessionId);
                    clientRoutes.setReplyToQueueName(replyToQueueName);
                    
                    // In debug mode stream messages pass through a logging processor; otherwise
                    // NullProcessor takes its place.
                    Processor debugServerMessagesProcessor = liveActionOptions.isDebugServerMessagesMode() ? new LogMessageInfoProcessor()
                                                                                                           : new NullProcessor();

                    // The stream queue named by the server is handled in this order: the
                    // blacklisted-package check, then the debug processor, then the shared stream
                    // receiver.
                    RouteDefinition routeDefinition = ClientCamelUtils.getRouteDefinitionBuilder()
                                                                      .buildRawJmsQueueRoute(
                                                                              streamQueueName, new Processor[]{
                                                                                      clientRoutes.blacklistedPackageProcessor,
                                                                                      debugServerMessagesProcessor,
                                                                                      clientStreamReceiver
                                                                              });

                    final List<RouteDefinition> definitions = new ArrayList<RouteDefinition>(Arrays.asList(new RouteDefinition[] { routeDefinition }));

                    // Added after the context has started, because the stream queue name is known
                    // only from the login reply.
                    context.addRouteDefinitions(definitions);

                    // Built from the selected hostname, the session id and the user name returned
                    // by the server.
                    ClientSessionInfo clientSessionInfo = new ClientSessionInfo(hostname, sessionId, result.getUserName());

                    // Storing the lock in the static field keeps it held for the life of the
                    // client; the release at the top of the loop never runs again after this
                    // return.
                    Client.exclusiveDataDir = exclusiveDataDir;

                    // The data directory is the locked one, which in test mode may be a numbered
                    // variant of the host directory.
                    return new LoginResult2(exclusiveDataDir.getDataDir(), clientRoutes, context,
                                            result.isShowBanner(), result.getBanner(),
                                            clientSessionInfo, result.getUserLoginStats(),
                                            hostname,
                                            result.getNetworkNodeName(),
                                            result.isNetworkNodeNameRandom(),
                                            result.isNetworkNodeEnabled(),
                                            result.getNetworkNodeRole(),
                                            result.getServerCurrentTimeMillis(),
                                            loggedInTimeMillis);
                }
                catch (LoginException le) {
                    // Every failure handler stops this attempt's context first, so the next
                    // iteration starts with a fresh one.
                    stopContextQuietly(attemptContext);
                    // The checks run in order, so a chain with several of these causes gets the
                    // message of the first match; the server's own text is shown only for
                    // GenericLoginException.
                    if (ExceptionUtils.containsNestedException(le, GenericLoginException.class)) {
                        GenericLoginException gle = ExceptionUtils.getNestedException(le, GenericLoginException.class);

                        JOptionPane.showMessageDialog(null,
                                                      gle.getMessage(),
                                                      "Login Unsuccessful",
                                                      JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                    else if (ExceptionUtils.containsNestedException(le, PasswordChangeRequiredException.class)) {
                        JOptionPane.showMessageDialog(null,
                                                      "The user password must be changed before you can log in.",
                                                      "Password Change Required",
                                                      JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                    else if (ExceptionUtils.containsNestedException(le, LockedAccountException.class)) {
                        JOptionPane.showMessageDialog(null,
                                                      "The user account is locked out.",
                                                      "User Locked Out",
                                                      JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                    else if (ExceptionUtils.containsNestedException(le, UserDeActivatedException.class)) {
                        JOptionPane.showMessageDialog(null,
                                                      "The user account is deactivated.",
                                                      "User Deactivated",
                                                      JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                    else {
                        // Any other login failure gets a generic message, and the loop goes back
                        // to the login dialog just like the branches above.
                        JOptionPane.showMessageDialog(null,
                                                      "Login unsuccessful.  The username or password may be invalid.",
                                                      "Login Unsuccessful",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
                catch (CantConnectException cce) {
                    // The dialog appends the exception message: host and port for JMS causes, an
                    // empty string for the other connection causes.
                    stopContextQuietly(attemptContext);
                    LOGGER.error("failed to connect", cce);
                    
                    JOptionPane.showMessageDialog(null,
                                                  "Could not connect to the server\n" + cce.getMessage(),
                                                  "Connection Unsuccessful",
                                                  JOptionPane.ERROR_MESSAGE);
                }
                catch (Exception e) {
                    // Other errors, including those rethrown unchanged from the connect step, are
                    // logged, and the user may try again.
                    stopContextQuietly(attemptContext);
                    LOGGER.error("failed to invoke login service", e);
                    
                    JOptionPane.showMessageDialog(null,
                                                    "An unexpected error occurred.",
                                                    "Login Unsuccessful",
                                                    JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        catch (Exception e) {
            // Reached for a call off the event thread, a bad port number, a bad server.port value,
            // or an IO error with the data directory; the caller treats the null like a
            // cancellation.
            LOGGER.error("", e);
        }

        return null;
    }

    /**
     * Sends an empty body to the session refresh endpoint right away, and then 30 s after each run
     * ends, until a send fails. It returns the future so start can cancel it once the services are
     * ready.
     */
    private static ScheduledFuture startPeriodicSessionRefresher(final CamelContext context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        final ProducerTemplate template = context.createProducerTemplate();
                
        ScheduledExecutorService scheduler = ThreadManagement.getSharedScheduledExecutorService();
        
        ScheduledFuture task = scheduler.scheduleWithFixedDelay(new Runnable() {
            // After a failure the runs still happen but send nothing; only the returned future can
            // stop the schedule.
            private boolean cancelled;
            
            @Override
            public void run() {
                if (!cancelled) {
                    try {
                        LOGGER.info("session refresh (timer)");
                        
                        template.sendBody(ClientRoutes.SESSION_REFRESH_OUT_URL, null);
                    }
                    catch (Exception e) {
                        // stop refreshing after the first failure
                        LOGGER.warn("failed to send session refresh message; giving up", e);

                        cancelled = true;
                    }
                }
            }
        }, 0, SESSION_REFRESH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);

        return task;
    }
    
    /**
     * Same pattern as the session refresher, but it sends to the connection refresh endpoint every
     * 15 s; start does not keep the returned future.
     */
    private static ScheduledFuture startPeriodicConnectionRefresher(final CamelContext context) {
        if (context == null) {throw new IllegalArgumentException("context is null");}

        final ProducerTemplate template = context.createProducerTemplate();

        ScheduledExecutorService scheduler = ThreadManagement.getSharedScheduledExecutorService();

        ScheduledFuture task = scheduler.scheduleWithFixedDelay(new Runnable() {
            // Set after the first failed send, so later runs skip sending while the schedule
            // itself keeps going.
            private boolean cancelled;


            @Override
            public void run() {
                if (!cancelled) {
                    try {
                        LOGGER.info("connection refresh (timer)");
                        template.sendBody(ClientRoutes.CONNECTION_REFRESH_OUT_URL, null);
                    }
                    catch (Exception e) {
                        // stop refreshing after the first failure
                        LOGGER.warn("failed to send connection refresh message; giving up", e);

                        cancelled = true;
                    }
                }
            }
        }, 0, CONNECTION_REFRESH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);

        return task;
    }

    /**
     * Refreshes the session when the monitor reports user activity instead of on a timer; the
     * first failed send stops the monitor, so this listener then sends no further refreshes.
     */
    private static void startUserActivitySessionRefresher(final CamelContext context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        final ProducerTemplate template = context.createProducerTemplate();

        final UserActivityMonitor monitor = new UserActivityMonitor(SESSION_REFRESH_INTERVAL_MILLIS, true);

        monitor.addActivityListener(new UserActivityListener() {
            // Refresh sends are handed to this executor on the shared pool instead of being run on
            // the thread that delivers the activity events.
            private final Executor sessionRefreshExecutor =
                    new SkipToLastSerialExecutor("SessionRefreshTask",
                                                 ThreadManagement.getSharedExecutorService());

            @Override
            public void userActivityEvent(final UserActivityEvent event) {
                // Only the two activity types trigger a refresh; any other event type is ignored.
                switch (event.getType()) {
                    case USER_ACTIVE:
                    case USER_ACTIVE_INTERVAL:
                        sessionRefreshExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LOGGER.info("session refresh (user activity)");
                                    
                                    template.sendBody(ClientRoutes.SESSION_REFRESH_OUT_URL, (Object)null);
                                }
                                catch (Exception e) {
                                    // stop monitoring user activity after the first failure
                                    LOGGER.warn("failed to send session refresh message; giving up", e);

                                    monitor.stop();
                                }
                            }
                        });
                        
                        break;
                    default:
                        break;
                }
            }
        });

        monitor.start();
    }

    /**
     * Shows the message and then ends the process with status 0; System.exit does not return, so
     * code after a call to this method does not run.
     */
    private static void configFailure(final String msg) {
        JOptionPane.showMessageDialog(null, msg, "startup error", JOptionPane.ERROR_MESSAGE);

        LOGGER.info("END ##############################################################");
        System.exit(0);
    }

    /**
     * Stops a context left over from an unsuccessful login attempt; null is ignored.
     */
    private static void stopContextQuietly(final CamelContext context) {
        if (context == null) {
            return;
        }

        try {
            // Failures while stopping are logged and not rethrown, so the login loop can go on to
            // its error dialog and the next attempt.
            context.stop();
        }
        catch (Exception e) {
            LOGGER.warn("failed to stop camel context", e);
        }
    }

    /**
     * Fills FILE-sourced host and port from client.properties in sharedDataDir, prompting and
     * saving when a key is missing. Command-line and JNLP values are left as they are. Returns the
     * resulting host and port; when the file cannot be read or written, the application ends.
     */
    private static ImmutablePair<String, Integer> makePartialClientProperties(final File sharedDataDir, ServerConfigParams serverParams) {
        if (sharedDataDir == null) {
            throw new IllegalArgumentException("sharedDataDir is null");
        }

        Properties properties = new Properties();

        // The file lives in the shared directory, so the saved server location does not depend on
        // which server directory ends up locked.
        final File propertiesFile = FileUtils.getFileForPath(sharedDataDir, PROPERTIES_FILE);

        // A missing file is created empty, so the load below succeeds and the missing keys then
        // trigger the prompt.
        if (!propertiesFile.exists()) {
            try {
                if (!propertiesFile.createNewFile()) {
                    configFailure("unable to load properties");
                }
            }
            catch (IOException ioe) {
                configFailure("unable to load properties");
            }
        }

        // Stays null only when an IOException occurred, and in that case configFailure has already
        // ended the process.
        ImmutablePair<String, Integer> partialServerPort = null;
        
        try {
            try (InputStream inputStream = new FileInputStream(propertiesFile)) {
                properties.load(inputStream);
            }

            boolean promptForHost = false;
            boolean promptForPort = false;

            // check hostName
            if(serverParams.getHostSource() == ClientConfigurationSource.FILE) {
                // A server.address key that is present replaces the placeholder even when its
                // value is empty.
                if(properties.containsKey("server.address")) {
                    serverParams.setHostName(properties.getProperty("server.address"), ClientConfigurationSource.FILE);
                } else {
                    serverParams.setHostName(DEFAULT_SERVER_HOSTNAME, ClientConfigurationSource.FILE);
                    // The fallback host goes into serverParams so the prompt opens with it filled
                    // in.
                    promptForHost = true;
                }
            } else {
                serverParams.getHostName();
            }

            if(serverParams.getPortSource() == ClientConfigurationSource.FILE) {
                if(properties.containsKey("server.port")) {
                    // A non-numeric server.port throws NumberFormatException, which is not an
                    // IOException, so it passes through to the outer handler in logIn.
                    serverParams.setHostPort(Integer.parseInt(properties.getProperty("server.port")), ClientConfigurationSource.FILE);
                } else {
                    serverParams.setHostPort(DEFAULT_SERVER_PORT, ClientConfigurationSource.FILE);
                    promptForPort = true;
                }
            } else {
                serverParams.getHostPort();
            }

            // check IP address
            if(properties.containsKey("server.ipaddresses")) {
                // A comma-separated list, e.g. "a,b" becomes the set {a, b}; without the key the
                // set holds only the current host name. Either way it replaces any set built
                // earlier, including the command-line host added in logIn.
                String[] ipAddresses = properties.getProperty("server.ipaddresses").split(",");

                serverParams.setHostIpAddressesSet(new HashSet<String>(Arrays.asList(ipAddresses)));
            } else {
                serverParams.setHostIpAddressesSet(new HashSet<String>(Arrays.asList(serverParams.getHostName())));
            }

            // Prompts when either key was missing, then saves only the values whose source is
            // FILE; cancelling the prompt ends the process.
            if(promptForHost || promptForPort) {
                partialServerPort = ServerConfigDialog.showDialog(null, "You must set the location for your LiveNX server", serverParams);

                if (partialServerPort == null) {
                    LOGGER.info("END ##############################################################");
                    System.exit(0);
                }

                if(serverParams.getHostSource() == ClientConfigurationSource.FILE) {
                    properties.put("server.address", partialServerPort.getFirst());
                    serverParams.setHostName(partialServerPort.getFirst(), ClientConfigurationSource.FILE);

                    // In the file the address list is overwritten with the chosen host, while in
                    // serverParams the host is added to the existing set.
                    properties.put("server.ipaddresses", partialServerPort.getFirst());
                    serverParams.addToIpAddressesSet(partialServerPort.getFirst());
                }
                if(serverParams.getPortSource() == ClientConfigurationSource.FILE) {
                    properties.put("server.port", partialServerPort.getSecond().toString());
                    serverParams.setHostPort(partialServerPort.getSecond(), ClientConfigurationSource.FILE);
                }

                // The file is written only after a prompt, so a file that already has both keys is
                // never rewritten here.
                try (OutputStream outputStream = new FileOutputStream(propertiesFile)) {
                    properties.store(outputStream, "live action client properties");
                }
            }

            // The returned pair reflects the final serverParams, which may mix command-line and
            // file values when their sources differ.
            partialServerPort = ImmutablePair.makePair(serverParams.getHostName(), serverParams.getHostPort());
        }
        catch (IOException ioe) {
            LOGGER.error("unable to read or write properties file", ioe);
            configFailure("unable to load properties");
        }

        return partialServerPort;
    }

    /**
     * Returns the host of the Java Web Start codebase, or null when the JNLP BasicService is not
     * available to this process.
     */
    private static String getWebstartServerAddress() {
        try {
            BasicService basicService =
                    (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");

            return basicService.getCodeBase().getHost();
        }
        catch (UnavailableServiceException ue) {
            return null;
        }
    }
    
    /**
     * Set by logIn on success and never released in this class, so the lock on the data directory
     * stays with the process.
     */
    private static ExclusiveDataDir exclusiveDataDir;

    /**
     * Locks servers/<hostname> under the shared directory. In test mode, when that lock is held,
     * it tries servers/<hostname>-1, -2 and so on without limit until one can be locked; e.g. for
     * host h, with h and h-1 taken, it returns h-2. An IOException is not retried.
     */
    private static ExclusiveDataDir getExclusiveDataDir(final File sharedDataDir, final String hostname, final boolean testMode) throws IOException, ExclusiveDataDirException {
        if (sharedDataDir == null) {
            throw new IllegalArgumentException("sharedDataDir is null");
        }

        if (hostname == null) {
            throw new IllegalArgumentException("hostname is null");
        }
        
        File dataDir = FileUtils.getFileForPath(sharedDataDir, "servers", hostname);
        
        try {
            return getExclusiveDataDir(dataDir);
        }
        catch (ExclusiveDataDirException edde) {
            if (!testMode) {
                throw edde;
            }
            
            LOGGER.info("failed to lock dir: " + dataDir);
            
            // in test mode, try numbered directories until one can be locked
            for (int i = 1;; ++i) {
                dataDir = FileUtils.getFileForPath(sharedDataDir, "servers", String.format("%s-%s", hostname, i));
                
                try {
                    return getExclusiveDataDir(dataDir);
                }
                catch (ExclusiveDataDirException edde1) {
                    LOGGER.info("failed to lock dir: " + dataDir);
                }
            }
        }
    }
    
    /**
     * Creates the directory if needed and requires it to be a readable and writable directory.
     * ExclusiveDataDir then takes the lock; its ExclusiveDataDirException is what callers treat as
     * an existing connection.
     */
    private static ExclusiveDataDir getExclusiveDataDir(File dataDir) throws IOException, ExclusiveDataDirException {
        if (!dataDir.exists()) {
            if (!dataDir.mkdirs() || !dataDir.exists()) {
                throw new IOException(String.format("Failed to create data directory: %s", dataDir));
            }
        }

        // Checked even for a directory that already existed, so a plain file or a read-only
        // directory at this path fails with IOException before locking is tried.
        if (!dataDir.isDirectory() || !dataDir.canRead() || !dataDir.canWrite()) {
            throw new IOException(String.format("Data directory is not a readable/writable directory: %s", dataDir));
        }

        return new ExclusiveDataDir(dataDir);
    }
}
