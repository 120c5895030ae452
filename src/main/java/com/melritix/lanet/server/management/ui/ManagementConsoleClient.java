/*
 * Builds the Swing console window with five tabs and wires it to the event bus, the property
 * controller, the license frameworks and the server status client. The constructor only creates
 * components and listeners. initServices must be called afterwards to subscribe them, start status
 * polling, connect and run the first license check. ManagementConnectionEvents drive
 * setConnectedState, which enables or disables the server actions, and a status change into UP
 * starts a reconnect. License checks run on background threads through the switching framework,
 * whose listeners update the license tab and the feature set shared with the node panel. exit
 * disconnects, shuts the framework down and ends the application.
 */
package com.melritix.lanet.server.management.ui;

import com.lanvoto.liveaction.server.core.service.ServerStatus;
import com.lanvoto.liveaction.server.core.service.ServerStatusService;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseConstants;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.LicensePropertiesSet;
import com.melritix.lanet.commons.core.license.jprotection.LicenseUpgradeMode;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.server.core.license.CloudLicenseFramework;
import com.melritix.lanet.server.core.license.SwitchingLicenseFramework;
import com.melritix.lanet.server.core.license.jprotection.HeadlessProtectionSupport;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;
import com.melritix.lanet.server.management.ServerStatusClient;
import com.melritix.lanet.server.management.ServerStatusListener;
import com.melritix.lanet.server.management.controller.EditServerPropertiesModelEvent;
import com.melritix.lanet.server.management.controller.ServerPropertyController;
import com.melritix.lanet.server.management.license.jprotection.GuiLicenseCheckListener;
import com.melritix.lanet.server.management.license.jprotection.HtmlStatusLicenseCheckListener;
import com.melritix.lanet.server.management.license.jprotection.LicenseControlsLicenseCheckListener;
import com.melritix.lanet.server.management.license.jprotection.ProtectionSupportResources;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.task.ConnectTask;
import com.melritix.lanet.server.management.ui.action.ExitAction;
import com.melritix.lanet.server.management.ui.action.GenerateHeapDumpAction;
import com.melritix.lanet.server.management.ui.action.LogOffUserAction;
import com.melritix.lanet.server.management.ui.action.SanitizeHeapDumpAction;
import com.melritix.lanet.server.management.ui.action.ShutdownAction;
import com.melritix.lanet.server.management.ui.backup.OpenExportDialogAction;
import com.melritix.lanet.server.management.ui.backup.OpenImportDialogAction;
import com.melritix.lanet.server.management.ui.event.ManagementConnectionEvent;
import com.melritix.lanet.server.management.ui.event.ManagementConnectionReason;
import com.melritix.lanet.server.management.ui.event.ServerBackupEvent;
import com.melritix.lanet.server.management.ui.mounts.MountsContentPanel;
import com.melritix.lanet.server.management.ui.nodes.NodePanel;
import com.melritix.lanet.server.management.ui.property.ServerPropertyPaneContainer;
import com.melritix.lanet.server.management.ui.session.SessionTableConnectionListener;
import com.melritix.lanet.server.management.ui.session.SessionTableContainer;
import com.melritix.lanet.server.rest.requests.CloudLicenseRequest;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bushe.swing.event.EventService;
import org.bushe.swing.event.EventSubscriber;

/**
 * Main window of the Server Management Console. It connects to the local server's management
 * port, and offers the server settings, the logged-in sessions, the nodes, the flow store mounts
 * and the license, plus shutdown, heap dump and configuration backup.
 * <p>
 * The license tab shows the state the license frameworks report. A new license is installed only
 * after the legacy framework has read and verified it; a cloud license is activated and
 * deactivated through the SLM. Nothing here grants a license by itself.
 */
public class ManagementConsoleClient extends JFrame {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String TITLE = "LiveNX Server Management Console";
    /**
     * The source name the license frameworks recognise: checks from the console use the cached
     * cloud state instead of calling the SLM on every refresh.
     */
    private static final String LICENSE_CHECK_SOURCE = ManagementConsoleClient.class.getName();

    private final ManagementServices services;
    /**
     * The root both license frameworks are built from, and the base for the license-file checks
     * and installs below.
     */
    private final File sharedDataDir = FileManagement.getSharedAppDataDir();

    // licensing
    private final CloudLicenseFramework cloudLicenseFramework;
    /**
     * Checks, framework switches and shutdown all go through this switching framework.
     * cloudLicenseFramework is kept separately because activation and deactivation call it
     * directly.
     */
    private final SwitchingLicenseFramework licenseFramework;
    /**
     * Passed to NodePanel, so the node tab reads whatever features the latest license check
     * reported.
     */
    private final LiveLicensePropertiesSet licensePropertiesSet = new LiveLicensePropertiesSet();
    private final JTextPane licenseStatusPane = new JTextPane();
    /**
     * These four buttons start disabled in createLicenseTab; licenseControlsListener enables them
     * according to each license check.
     */
    private final JButton changeLicenseButton = new JButton("Install License File...");
    private final JButton activateLicenseButton = new JButton("Activate License...");
    private final JButton deactivateLicenseButton = new JButton("Deactivate License");
    private final JButton applyLicenseButton = new JButton("Apply Upgraded License");
    /**
     * Built in the constructor but added to the framework only in initServices, so no check result
     * reaches them before then.
     */
    private final HtmlStatusLicenseCheckListener htmlStatusListener;
    private final LicenseControlsLicenseCheckListener licenseControlsListener;
    private final GuiLicenseCheckListener guiLicenseListener;

    // server tab
    private final JLabel serverStatusLabel = new JLabel("Server status: unknown");
    private final JLabel connectionLabel = new JLabel("Not connected");
    private final JButton reconnectButton = new JButton("Connect");
    private final JButton shutdownButton = new JButton("Shut Down Server");
    private final JButton heapDumpButton = new JButton("Generate Heap Dump");
    private final JButton exportConfigButton = new JButton("Export Configuration...");
    private final JButton importConfigButton = new JButton("Import Configuration...");
    private final JButton resetPasswordButton = new JButton("Reset Password...");
    private final ServerPropertyPaneContainer propertyPaneContainer;
    private final JButton applyPropertiesButton = new JButton("Apply");
    private final JButton revertPropertiesButton = new JButton("Revert");

    // other tabs
    private final SessionTableContainer sessionTableContainer;
    private final JButton logOffButton = new JButton("Log Off User");
    private final NodePanel nodePanel;
    private final MountsContentPanel mountsPanel;

    /**
     * Lets only one connect attempt run at a time. It is set by connect and cleared when the
     * worker thread finishes.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Written only by setConnectedState's update, which runs on the event dispatch thread. It is
     * read there too, and by the selection listener and the status handler.
     */
    private volatile boolean connected;
    /**
     * Lets serverStatusChanged react to a change into UP, not to every poll that reports UP.
     */
    private volatile ServerStatusService.ServerStatusEnum lastServerStatus;

    // kept as fields: the event bus holds subscribers weakly unless subscribed strongly
    private final EventSubscriber<ManagementConnectionEvent> connectionStateSubscriber = this::connectionEvent;
    private final ConnectionEventListener connectionEventListener;
    private final ServerBackupEventListener backupEventListener;
    private final SessionTableConnectionListener sessionConnectionListener;
    /**
     * A method reference makes a new object each time it is evaluated. Holding it here lets exit
     * remove the same instance that initServices added.
     */
    private final ServerStatusListener serverStatusListener = this::serverStatusChanged;
    private final LicenseCheckListener<JProtectionStateProperty> licensePropertiesListener = this::licenseChecked;
    private final ModelSubscriber propertiesEditSubscriber = new PropertiesEditSubscriber();

    public ManagementConsoleClient(ManagementServices services, boolean usingProductionSlm) throws IOException {
        super(TITLE);
        ValidationUtils.checkNull(services);
        this.services = services;
        services.setParentWindow(this);

        // A null or empty version leaves the plain title.
        String version = services.getAppVersionManager().getVersionString();
        if (version != null && !version.isEmpty()) {
            setTitle(TITLE + " " + version);
        }

        HeadlessProtectionSupport legacyLicensing = new HeadlessProtectionSupport(sharedDataDir,
                ProtectionSupportUtils.getInstalledLicenseFolderName(sharedDataDir), true, ProtectionSupportResources.MC_FILE_WATCH_DELAY_MILLIS);
        cloudLicenseFramework = new CloudLicenseFramework(LicenseUtils.getCloudLicenseFolderName(sharedDataDir),
                services.getInternetProxyManager(), usingProductionSlm);
        // The file watch picks up license mode changes made by the server while the console runs.
        licenseFramework = new SwitchingLicenseFramework(legacyLicensing, cloudLicenseFramework, true);

        // These listeners take the pane and buttons created in the field initialisers, so those
        // fields must be set before this point, which declaration order ensures.
        htmlStatusListener = new HtmlStatusLicenseCheckListener(licenseStatusPane);
        licenseControlsListener = new LicenseControlsLicenseCheckListener(changeLicenseButton, activateLicenseButton, deactivateLicenseButton, applyLicenseButton);
        guiLicenseListener = new GuiLicenseCheckListener(this);

        connectionEventListener = new ConnectionEventListener(services);
        backupEventListener = new ServerBackupEventListener(services);

        // The pane container is built here, but its table is first filled by refreshTable in
        // initServices.
        propertyPaneContainer = new ServerPropertyPaneContainer(this, services.getServerPropertyController());
        sessionTableContainer = new SessionTableContainer(services);
        sessionConnectionListener = new SessionTableConnectionListener(sessionTableContainer);
        // The node panel gets the live license set now; it starts at the defaults until
        // licenseChecked runs.
        nodePanel = new NodePanel(services, this, licensePropertiesSet);
        mountsPanel = new MountsContentPanel(services);

        setJMenuBar(createMenuBar());
        JTabbedPane tabs = new JTabbedPane();
        // Each create method also adds action listeners, so each is called exactly once, here.
        tabs.addTab("Server", createServerTab());
        tabs.addTab("Sessions", createSessionsTab());
        tabs.addTab("Nodes", nodePanel);
        tabs.addTab("Storage", mountsPanel);
        tabs.addTab("License", createLicenseTab());
        getContentPane().add(tabs, BorderLayout.CENTER);

        // The window does not close by itself; closing goes through exit, which can be cancelled
        // when settings are unapplied.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });

        // Starts with every server action disabled until a CONNECTED event arrives. If the
        // constructor runs off the event dispatch thread, the update is queued.
        setConnectedState(false);
        setPreferredSize(new Dimension(960, 680));
        // pack runs before setLocationRelativeTo(null), so the final size is known when the window
        // is centered.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Subscribes to the console events, starts watching the server status, connects to the
     * server and checks the license. Called once, after the window is shown.
     */
    public void initServices() {
        EventService eventBus = services.getEdtEventBus();
        // Three subscribers receive every ManagementConnectionEvent. They are subscribed strongly
        // so the bus keeps them alive.
        eventBus.subscribeStrongly(ManagementConnectionEvent.class, connectionEventListener);
        eventBus.subscribeStrongly(ManagementConnectionEvent.class, sessionConnectionListener);
        eventBus.subscribeStrongly(ManagementConnectionEvent.class, connectionStateSubscriber);
        eventBus.subscribeStrongly(ServerBackupEvent.class, backupEventListener);

        // From here, edit events from the controller reach PropertiesEditSubscriber and drive the
        // Apply and Revert buttons.
        services.getServerPropertyController().addSubscriber(propertiesEditSubscriber);
        propertyPaneContainer.refreshTable();

        // All four listeners are added before checkLicenseInBackground below, so the first result
        // reaches each of them.
        licenseFramework.addLicenseCheckListener(htmlStatusListener);
        licenseFramework.addLicenseCheckListener(licenseControlsListener);
        licenseFramework.addLicenseCheckListener(guiLicenseListener);
        licenseFramework.addLicenseCheckListener(licensePropertiesListener);

        // The listener is added before the client starts, so the first status report is not
        // missed.
        ServerStatusClient.addServerStatusListener(serverStatusListener);
        ServerStatusClient.startClient();

        // Neither call blocks the caller: connect runs its task on a worker thread and the license
        // check runs on another.
        connect();
        checkLicenseInBackground();
    }

    // ----------------------------------------------------------------------------------------
    // layout

    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenuItem sanitize = new JMenuItem("Sanitize Heap Dump...");
        sanitize.addActionListener(new SanitizeHeapDumpAction(this));
        fileMenu.add(sanitize);
        fileMenu.addSeparator();
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(e -> exit());
        fileMenu.add(exit);
        menuBar.add(fileMenu);
        return menuBar;
    }

    private JPanel createServerTab() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        statusPanel.add(serverStatusLabel);
        statusPanel.add(new JLabel("  |  "));
        statusPanel.add(connectionLabel);
        // Clicks during an attempt are ignored by connect's guard, and setConnectedState disables
        // the button meanwhile.
        reconnectButton.addActionListener(e -> connect());
        statusPanel.add(reconnectButton);
        panel.add(statusPanel, BorderLayout.NORTH);

        JPanel propertiesPanel = new JPanel(new BorderLayout());
        propertiesPanel.setBorder(BorderFactory.createTitledBorder("Server Settings"));
        propertiesPanel.add(propertyPaneContainer.getPropertyPane(), BorderLayout.CENTER);
        JPanel propertiesButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Stays disabled until PropertiesEditSubscriber reports pending edits.
        applyPropertiesButton.setEnabled(false);
        revertPropertiesButton.setEnabled(false);
        applyPropertiesButton.addActionListener(e -> applyProperties());
        revertPropertiesButton.addActionListener(e -> revertProperties());
        propertiesButtons.add(applyPropertiesButton);
        propertiesButtons.add(revertPropertiesButton);
        propertiesPanel.add(propertiesButtons, BorderLayout.SOUTH);
        // Shows the controller's data-directory warning whenever that property is changed in the
        // pane.
        propertyPaneContainer.addDatadirPropertyChangeListener(evt -> JOptionPane.showMessageDialog(this,
                ServerPropertyController.DATA_DIR_ERROR_MSG, "Data Directory", JOptionPane.WARNING_MESSAGE));
        panel.add(propertiesPanel, BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ShutdownAction shutdownAction = new ShutdownAction(services);
        shutdownButton.addActionListener(e -> {
            // Shutdown runs only on OK. Cancel or closing the dialog does nothing.
            int answer = JOptionPane.showConfirmDialog(this, "Shut down the LiveNX server now?", "Shut Down Server",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer == JOptionPane.OK_OPTION) {
                shutdownAction.actionPerformed(e);
            }
        });
        heapDumpButton.addActionListener(new GenerateHeapDumpAction(services));
        exportConfigButton.addActionListener(new OpenExportDialogAction(services));
        importConfigButton.addActionListener(new OpenImportDialogAction(services));
        resetPasswordButton.addActionListener(e -> ResetPassword.showPasswordResetDialog(this, services));
        actions.add(shutdownButton);
        actions.add(heapDumpButton);
        actions.add(exportConfigButton);
        actions.add(importConfigButton);
        actions.add(resetPasswordButton);
        panel.add(actions, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel createSessionsTab() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JScrollPane(sessionTableContainer.getTable()), BorderLayout.CENTER);
        LogOffUserAction logOffAction = new LogOffUserAction(services, sessionTableContainer);
        logOffButton.addActionListener(e -> {
            // getSelectedRow is -1 with no selection, so a click without a selected session is
            // ignored.
            if (sessionTableContainer.getTable().getSelectedRow() >= 0) {
                logOffAction.actionPerformed(e);
            }
        });
        // The button needs both a connection and a selected row; setConnectedState applies the
        // same rule when the connection changes.
        sessionTableContainer.getTable().getSelectionModel().addListSelectionListener(
                e -> logOffButton.setEnabled(connected && sessionTableContainer.getTable().getSelectedRow() >= 0));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(logOffButton);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel createLicenseTab() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The content type is HTML because the status listener and the error path both write HTML.
        // The placeholder shows until the first check.
        licenseStatusPane.setContentType("text/html");
        licenseStatusPane.setText("<html><body>Checking the license...</body></html>");
        panel.add(new JScrollPane(licenseStatusPane), BorderLayout.CENTER);

        changeLicenseButton.addActionListener(e -> installLicenseFile());
        activateLicenseButton.addActionListener(e -> activateCloudLicense());
        deactivateLicenseButton.addActionListener(e -> deactivateCloudLicense());
        applyLicenseButton.addActionListener(e -> applyUpgradedLicense());
        JButton refreshButton = new JButton("Refresh");
        // Refresh reruns the full check, including the upgrade-state lookup, on a background
        // thread.
        refreshButton.addActionListener(e -> checkLicenseInBackground());
        // the license check listener enables what the license state allows
        changeLicenseButton.setEnabled(false);
        activateLicenseButton.setEnabled(false);
        deactivateLicenseButton.setEnabled(false);
        applyLicenseButton.setEnabled(false);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(changeLicenseButton);
        buttons.add(activateLicenseButton);
        buttons.add(deactivateLicenseButton);
        buttons.add(applyLicenseButton);
        buttons.add(refreshButton);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    // ----------------------------------------------------------------------------------------
    // connection

    private void connect() {
        // Only the caller that flips the flag from false to true proceeds. A reconnect click and a
        // status change to UP at the same moment start one attempt, not two.
        if (!connecting.compareAndSet(false, true)) {
            return;
        }
        connectionLabel.setText("Connecting...");
        reconnectButton.setEnabled(false);
        ConnectTask connectTask = new ConnectTask(services);
        // ConnectTask runs off the event dispatch thread. Its outcome arrives as a
        // ManagementConnectionEvent, not as a return value.
        ThreadManagement.performInThread(() -> {
            try {
                connectTask.run();
            } finally {
                // Cleared in finally so a failed or throwing attempt still allows the next one.
                connecting.set(false);
                // Runs on the event dispatch thread after any queued CONNECTED update, so the
                // button stays disabled when the attempt succeeded.
                SwingUtilities.invokeLater(() -> reconnectButton.setEnabled(!connected && !connecting.get()));
            }
        }, "Management Console Connect");
    }

    /**
     * Runs on the event dispatch thread (the console's event bus is the Swing one).
     */
    private void connectionEvent(ManagementConnectionEvent event) {
        ManagementConnectionReason reason = event.getReason();
        // Any reason not listed leaves the connection state and buttons as they are.
        switch (reason) {
            case CONNECTED:
                setConnectedState(true);
                break;
            case UNABLE_TO_CONNECT:
            case CONNECTION_LOST:
            case SERVER_SHUTDOWN:
            case LOGIN_FAILED:
                setConnectedState(false);
                break;
            default:
                break;
        }
    }

    /**
     * Callers may be on any thread. The update runs directly on the event dispatch thread,
     * otherwise it is queued there.
     */
    private void setConnectedState(boolean isConnected) {
        Runnable update = () -> {
            // Assigned inside the update so the flag changes in the same order as the button
            // states it controls.
            connected = isConnected;
            connectionLabel.setText(isConnected ? "Connected" : "Not connected");
            reconnectButton.setEnabled(!isConnected && !connecting.get());
            shutdownButton.setEnabled(isConnected);
            heapDumpButton.setEnabled(isConnected);
            exportConfigButton.setEnabled(isConnected);
            importConfigButton.setEnabled(isConnected);
            resetPasswordButton.setEnabled(isConnected);
            // Follows the same rule as the selection listener in createSessionsTab: connected and
            // a row selected.
            logOffButton.setEnabled(isConnected && sessionTableContainer.getTable().getSelectedRow() >= 0);
            nodePanel.setActivated(isConnected);
            // The node and storage panels are switched together with the buttons, so they only
            // work while a connection exists.
            mountsPanel.setComponentsEnabled(isConnected);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        } else {
            SwingUtilities.invokeLater(update);
        }
    }

    /**
     * Called from the status client's thread every few seconds. When the server comes up while
     * the console is not connected, the console connects.
     */
    private void serverStatusChanged(ServerStatus status) {
        // The previous value is read before it is overwritten. For example, DOWN then UP triggers
        // a connect, while UP then UP does not.
        ServerStatusService.ServerStatusEnum previous = lastServerStatus;
        lastServerStatus = status.getServerStatus();
        SwingUtilities.invokeLater(() -> {
            serverStatusLabel.setText("<html>Server status: <b>" + status.getServerStatus().getStatus() + "</b> - " + status.getMessage() + "</html>");
            // The check runs on the event dispatch thread, so it sees connected as last set there.
            if (status.getServerStatus() == ServerStatusService.ServerStatusEnum.UP
                    && previous != ServerStatusService.ServerStatusEnum.UP && !connected) {
                connect();
            }
        });
    }

    // ----------------------------------------------------------------------------------------
    // server settings

    private void applyProperties() {
        // Commits any cell still being edited so that value counts in hasChangesToApply and is
        // applied.
        propertyPaneContainer.stopEditing();
        ServerPropertyController controller = services.getServerPropertyController();
        // With nothing pending, no save happens and no dialog is shown.
        if (!controller.hasChangesToApply()) {
            return;
        }
        controller.applyChangesToProperties();
        // Reloads the table so it shows the values now applied.
        propertyPaneContainer.refreshTable();
        JOptionPane.showMessageDialog(this, "The settings were saved. Restart the LiveNX service for them to take effect.",
                "Server Settings", JOptionPane.INFORMATION_MESSAGE);
    }

    private void revertProperties() {
        // Commits the cell in progress first so the revert also discards it.
        propertyPaneContainer.stopEditing();
        services.getServerPropertyController().revertChangesToProperties();
        propertyPaneContainer.refreshTable();
    }

    private final class PropertiesEditSubscriber implements ModelSubscriber {
        @Override
        public void update(ModelEvent event) {
            if (event instanceof EditServerPropertiesModelEvent) {
                // hasEdits is read before the hand-off, so the queued task uses the value from
                // this event.
                boolean hasEdits = ((EditServerPropertiesModelEvent) event).hasEdits();
                SwingUtilities.invokeLater(() -> {
                    applyPropertiesButton.setEnabled(hasEdits);
                    revertPropertiesButton.setEnabled(hasEdits);
                });
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // license

    private void checkLicenseInBackground() {
        // Runs off the event dispatch thread so the window stays responsive while the framework
        // checks.
        ThreadManagement.performInThread(this::checkLicense, "Management Console License Check");
    }

    /**
     * Asks the active framework for the license state; its listeners update the tab. Also tells
     * the tab whether a staged (upgrade) license is waiting to be applied.
     */
    private void checkLicense() {
        try {
            boolean upgraded = false;
            // Upgrade staging is only looked up under the legacy framework; under the cloud
            // framework upgraded stays false.
            if (licenseFramework.getType() == LicenseFrameworkType.LEGACY) {
                upgraded = ProtectionSupportUtils.checkLicenseUpgradeState(LICENSE_CHECK_SOURCE, sharedDataDir, false) == LicenseUpgradeMode.UPGRADE;
            }
            // The upgrade flag is set on both listeners before checkLicenseState, so the results
            // it triggers are rendered with the right flag.
            htmlStatusListener.setLicenseUpgraded(upgraded);
            licenseControlsListener.setLicenseUpgraded(upgraded);
            licenseFramework.checkLicenseState(LICENSE_CHECK_SOURCE);
        } catch (Exception e) {
            LOGGER.error("License check failed", e);
            // The message is escaped because the pane renders HTML. A null message shows as "null"
            // through String.valueOf.
            SwingUtilities.invokeLater(() -> licenseStatusPane.setText("<html><body>The license could not be checked: "
                    + escape(String.valueOf(e.getMessage())) + "</body></html>"));
        }
    }

    private void licenseChecked(LicenseCheckEvent<JProtectionStateProperty> event) {
        LicenseCheckResult<JProtectionStateProperty> result = event.getLicenseCheckResult();
        // Runs on the checking thread. The set's volatile fields make the new values visible to
        // the node panel.
        licensePropertiesSet.update(result.getLicenseFeatures(), result.getLicenseMiscProperties());
    }

    /**
     * Installs a legacy license file. The file is first checked on its own, in a scratch folder,
     * by the same framework the server uses; a file that does not verify is refused and the
     * installed license is left as it was.
     */
    private void installLicenseFile() {
        File installFolder = ProtectionSupportUtils.getInstalledLicenseFolderName(sharedDataDir);
        // Write access is checked before the file chooser, so the user is not asked for a file
        // that could not be installed.
        if (!ProtectionSupportUtils.doesLicenseFolderHaveWriteAccess(sharedDataDir)) {
            JOptionPane.showMessageDialog(this, GuiLicenseCheckListener.MSG_LICENSE_WRITE_PRIVILEGES_NEEDED.trim(),
                    "Install License", JOptionPane.ERROR_MESSAGE);
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select License File");
        chooser.setFileFilter(new FileNameExtensionFilter("License files (*" + ProtectionSupportResources.LICENSE_FILE_SUFFIX + ")",
                ProtectionSupportResources.LICENSE_FILE_SUFFIX.substring(1)));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File selected = chooser.getSelectedFile();

        try {
            Boolean installed = com.melritix.commons.ui.UiUtils.runWithProgressWindow(() -> {
                // A new temporary folder holds only the candidate, under the installed file name.
                // The check therefore reads it as an installed license without touching the real
                // folder.
                File scratch = Files.createTempDirectory("license-check").toFile();
                try {
                    File candidate = new File(scratch, ProtectionSupportResources.INSTALLED_LEGACY_LICENSE_FILENAME);
                    FileUtils.copyFile(selected, candidate);
                    // A separate framework instance points at the scratch folder. It is shut down
                    // in finally even if the check throws.
                    HeadlessProtectionSupport check = new HeadlessProtectionSupport(sharedDataDir, scratch, false, 0L);
                    LicenseCheckResult<JProtectionStateProperty> result;
                    try {
                        result = check.checkLicenseState(LICENSE_CHECK_SOURCE);
                    } finally {
                        check.shutDown();
                    }
                    // A license that fails the check returns FALSE before anything is copied, so
                    // the installed license stays as it was.
                    if (!result.isLicenseValid()) {
                        LOGGER.warn("Refused license file {}: {}", selected, result);
                        return Boolean.FALSE;
                    }
                    // The result of mkdirs is ignored. If the folder is still missing, the copy
                    // throws and the outer catch reports it.
                    installFolder.mkdirs();
                    FileUtils.copyFile(candidate, new File(installFolder, ProtectionSupportResources.INSTALLED_LEGACY_LICENSE_FILENAME));
                    // The switch comes after the copy, so the legacy framework reads the newly
                    // installed file.
                    licenseFramework.switchFramework(LicenseFrameworkType.LEGACY);
                    return Boolean.TRUE;
                } finally {
                    // The scratch folder is removed on every path, whether the file was valid or
                    // not.
                    FileUtils.deleteRecursively(scratch);
                }
            }, this, "Checking the license...");

            // Anything but TRUE, including null, is reported as a refused file.
            if (!Boolean.TRUE.equals(installed)) {
                JOptionPane.showMessageDialog(this, "The selected file is not a valid license for this product. The installed license was not changed.",
                        "Install License", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            LOGGER.error("Unable to install license file {}", selected, e);
            JOptionPane.showMessageDialog(this, "The license could not be installed: " + e.getMessage(),
                    "Install License", JOptionPane.ERROR_MESSAGE);
        }
        // The check runs again whatever the outcome, so the tab shows the current state.
        checkLicenseInBackground();
    }

    /**
     * Activates a cloud license with its key and secret; the SLM decides.
     */
    private void activateCloudLicense() {
        JTextField keyField = new JTextField(30);
        JPasswordField secretField = new JPasswordField(30);
        JPanel form = new JPanel(new java.awt.GridLayout(0, 1, 2, 2));
        form.add(new JLabel("License key:"));
        form.add(keyField);
        form.add(new JLabel("License secret:"));
        form.add(secretField);
        int answer = JOptionPane.showConfirmDialog(this, form, "Activate License", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }
        // Both values are trimmed. A blank key or secret stops here without calling the framework.
        String key = keyField.getText().trim();
        String secret = new String(secretField.getPassword()).trim();
        if (key.isEmpty() || secret.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Both the license key and the secret are required.", "Activate License", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            com.melritix.commons.ui.UiUtils.runWithProgressWindow(() -> {
                // Activation comes first. If it throws, the framework is not switched and the
                // error dialog is shown.
                cloudLicenseFramework.activateLicense(new CloudLicenseRequest(key, secret));
                licenseFramework.switchFramework(LicenseFrameworkType.CLOUD);
                return Boolean.TRUE;
            }, this, "Activating the license...");
        } catch (Exception e) {
            LOGGER.error("License activation failed", e);
            JOptionPane.showMessageDialog(this, "The license could not be activated: " + e.getMessage(),
                    "Activate License", JOptionPane.ERROR_MESSAGE);
        }
        checkLicenseInBackground();
    }

    private void deactivateCloudLicense() {
        int answer = JOptionPane.showConfirmDialog(this,
                "Deactivate the license on this server? The server stops monitoring until a license is activated again.",
                "Deactivate License", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            Boolean deactivated = com.melritix.commons.ui.UiUtils.runWithProgressWindow(
                    () -> cloudLicenseFramework.deactivateLicense(), this, "Deactivating the license...");
            if (!Boolean.TRUE.equals(deactivated)) {
                JOptionPane.showMessageDialog(this, "The license was not deactivated.", "Deactivate License", JOptionPane.WARNING_MESSAGE);
            }
        } catch (Exception e) {
            LOGGER.error("License deactivation failed", e);
            JOptionPane.showMessageDialog(this, "The license could not be deactivated: " + e.getMessage(),
                    "Deactivate License", JOptionPane.ERROR_MESSAGE);
        }
        checkLicenseInBackground();
    }

    /**
     * Moves a staged upgrade license into place.
     */
    private void applyUpgradedLicense() {
        // A false result shows an error. The check runs again either way.
        if (!ProtectionSupportUtils.reconcileUpgradedLicense(sharedDataDir)) {
            JOptionPane.showMessageDialog(this, "The upgraded license could not be applied.", "Apply License", JOptionPane.ERROR_MESSAGE);
        }
        checkLicenseInBackground();
    }

    // ----------------------------------------------------------------------------------------

    private void exit() {
        // Commits a cell still being edited so the unapplied-settings prompt also counts it.
        propertyPaneContainer.stopEditing();
        if (services.getServerPropertyController().hasChangesToApply()) {
            int answer = JOptionPane.showConfirmDialog(this, "Some settings were changed but not applied. Exit anyway?",
                    "Exit", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                // Cancel keeps the console open with its state unchanged.
                return;
            }
        }
        // Removed first so no further status polls queue a reconnect during shutdown.
        ServerStatusClient.removeServerStatusListener(serverStatusListener);
        nodePanel.setActivated(false);
        mountsPanel.setComponentsEnabled(false);
        // Disconnect failures are logged at debug only, so exit always continues.
        try {
            services.getMcspSessionManager().stopSessionPolling();
            services.getConnectionController().disconnect();
        } catch (Exception e) {
            LOGGER.debug("Disconnect on exit failed", e);
        }
        // The license framework is shut down before the window is disposed and the application
        // exits.
        licenseFramework.shutDown();
        dispose();
        // ExitAction is called with a null event.
        new ExitAction().actionPerformed(null);
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again.
        // For example, "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The license the frameworks last reported; until the first check, nothing is licensed.
     */
    private static final class LiveLicensePropertiesSet implements LicensePropertiesSet {
        /**
         * Starts at the default features and the default cloud miscellaneous properties until the
         * first check reports.
         */
        private volatile LicenseFeatures features = LicenseConstants.DEFAULT_LICENSE_FEATURES;
        private volatile LicenseMiscProperties miscProperties = LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES;

        /**
         * A null argument stores the matching default, so the getters never return null.
         */
        void update(LicenseFeatures features, LicenseMiscProperties miscProperties) {
            this.features = features != null ? features : LicenseConstants.DEFAULT_LICENSE_FEATURES;
            this.miscProperties = miscProperties != null ? miscProperties : LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES;
        }

        @Override
        public LicenseFeatures getLicenseFeatures() {
            return features;
        }

        @Override
        public LicenseMiscProperties getMiscProperties() {
            return miscProperties;
        }
    }
}
