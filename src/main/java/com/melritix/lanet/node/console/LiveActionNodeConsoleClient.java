/*
 * Builds and runs the Swing main window of a node console, with a menu bar, an About tab, a
 * Properties tab and a status bar. Node connection events from the console management service
 * reach both the status bar and the About panel. The status bar switches the frame title and
 * enables or disables the node-dependent menu items. Property edits flow the other way: the
 * property controller publishes model events to update(), which enables the Apply and Revert
 * buttons. Callers construct the client, then use setVisible and initServices; every widget is
 * built inside the constructor before the controller subscription is made.
 */
package com.melritix.lanet.node.console;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.swing.JideMenu;
import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.ui.LabeledIcon;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.OsUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.util.ExpandableDetailsDialog;
import com.melritix.lanet.common.main.LogLevelChooser;
import com.melritix.lanet.common.main.LogZipupExporterTask;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.license.LicensePropertiesSet;
import com.melritix.lanet.commons.core.main.VersionStringValues;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.ova.OvaUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.dialogs.AboutDialog;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.node.console.actor.NodeConsoleServices;
import com.melritix.lanet.server.management.controller.EditServerPropertiesModelEvent;
import com.melritix.lanet.server.management.nodeini.ImportNodeConnDialog;
import com.melritix.lanet.server.management.ui.property.ServerPropertyPaneContainer;
import com.melritix.lanet.server.service.LiveActionWindowsNodeServiceControlMain;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Owns the main frame and every control on it, and subscribes to the property controller so that
 * edit events can drive the Apply and Revert buttons.
 */
public class LiveActionNodeConsoleClient implements ModelSubscriber {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The frame title is always this text plus one of the two suffixes below, switched by
     * connection events in StatusBar.
     */
    public static final String TITLE = "LiveNX Node Console";
    private static final String DISCONNECT_STRING = " - Disconnected";
    private static final String CONNECTED_STRING = " - Connected";

    /**
     * The single top-level window; every dialog in this class is parented to it.
     */
    private final JFrame mainFrame = new JFrame();
    /**
     * The start and import items are enabled exactly opposite to the items in nodeComponents, as
     * set by setNodeComponentsEnabled.
     */
    private JMenuItem startServiceItem;
    private JMenuItem stopServiceItem;
    private JMenuItem importNodeConnItem;
    private JButton revertPropertyChangesButton;
    private JButton applyPropertyChangesButton;
    private JideTabbedPane tabbedPane;
    private StatusBar statusBar;
    /**
     * Items that only make sense while a node is connected: stop, restart, reset password and set
     * log level, all added in createMenuBar.
     */
    private final List<JComponent> nodeComponents = new ArrayList<>();
    private final NodeConsoleServices services;
    /**
     * Not final, because AboutPanel replaces both values from connection events; the About table
     * and the default log export file name read the current values.
     */
    private NodeId nodeId;
    private String nodeName;
    private final String version;
    /**
     * Assigned in createPropertiesPanel during construction, so initServices can rely on it being
     * set.
     */
    private ServerPropertyPaneContainer propertyPaneContainer;

    /**
     * Construction order matters: initDisplay needs the services to register listeners, the
     * exception handler needs the finished frame, and the subscription comes last so update()
     * never sees null buttons.
     */
    public LiveActionNodeConsoleClient(NodeId nodeId, String nodeName, String version, NodeConsoleServices nodeConsoleServices) {

        // Both initDisplay and the subscription below dereference the services object, so it is
        // checked before anything else uses it.
        ValidationUtils.checkNull(nodeConsoleServices);
        this.services = nodeConsoleServices;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.version = version;
        this.initDisplay();
        this.initExceptionHandler();
        this.services.getPropertyController().addSubscriber(this);
    }


    /**
     * Exposes the same frame instance as a plain Window, for parenting dialogs elsewhere.
     */
    public Window getMainFrame() {
        return this.mainFrame;
    }

    /**
     * The frame is recentered on every call, including calls that hide it.
     */
    public void setVisible(boolean isVisible) {
        UiUtils.centerWindow(this.mainFrame);
        this.mainFrame.setVisible(isVisible);
    }

    /**
     * Refreshes the property table first, then either opens the connection import dialog or
     * reports missing settings; when prompting, the missing-settings list is never read, otherwise
     * it must be non-null. An empty list with no prompt leaves only the refresh.
     */
    public void initServices(boolean promptForNodeConn, List<MissingRequiredSettingsException> missingRequiredSettingsList) {
        this.propertyPaneContainer.refreshTable();
        if (promptForNodeConn) {
            ImportNodeConnDialog.showLoadNodeConnDialog(mainFrame, this.services);
        } else {
            if (!missingRequiredSettingsList.isEmpty()) {
                LOGGER.error(String.format("Missing %d required settings from node startup", missingRequiredSettingsList.size()));
                String msg = "WARNING: One-or-more required settings seem to be missing:\n\n";
                // Each missing setting adds one indented bullet line to the message and logs its
                // exception with stack trace.
                for (final MissingRequiredSettingsException msre : missingRequiredSettingsList) {
                    String message = msre.getMessage();
                    msg = msg + "   - " + message + "\n";
                    LOGGER.error("", msre);
                }
                msg = msg + "\nYour node may not be able to start until these problems are resolved.";
                final JTextArea messageTextArea = new JTextArea(msg);
                messageTextArea.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
                messageTextArea.setColumns(50);
                // Rows cover the fixed header and footer lines plus one per setting, capped at 20
                // so the scroll pane takes over; for example 3 missing settings give 10 rows, 15
                // give 22, which is cut to 20.
                int height = 7 + missingRequiredSettingsList.size();
                messageTextArea.setRows(Math.min(height, 20));
                messageTextArea.setEditable(false);
                messageTextArea.setOpaque(false);
                JScrollPane scrollPane = new JScrollPane(messageTextArea);

                // The message dialog is modal, so this call returns only after the user dismisses
                // the warning.
                JOptionPane.showMessageDialog(mainFrame, scrollPane, "WARNING: Missing Required Settings", JOptionPane.WARNING_MESSAGE);
            }
        }
    }


    /**
     * The menu bar must exist before setNodeComponentsEnabled runs at the end, because that method
     * touches items created in createMenuBar.
     */
    private void initDisplay() {

        this.mainFrame.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        // Closing the window exits the JVM; the listener below only logs an end marker when a
        // closed event arrives.
        this.mainFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        this.mainFrame.setSize(400, 300);
        this.mainFrame.setResizable(true);
        this.mainFrame.setTitle(TITLE + DISCONNECT_STRING);
        this.mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                LOGGER.info("END ##############################################################");
            }
        }); //end addWindowListener
        this.mainFrame.getContentPane().setLayout(new BorderLayout());
        this.createMenuBar();
        this.createContentPanel();
        // The status bar is sized from the frame, which already has its 400 by 300 size at this
        // point.
        this.statusBar = new StatusBar(this.mainFrame);
        // Registering the status bar here lets it react to every connection state change reported
        // by the management service.
        this.services.getNodeConsoleManagementService().addNodeConnectionListener(this.statusBar);
        this.mainFrame.getContentPane().add(this.statusBar, BorderLayout.SOUTH);
        // The console starts in the disconnected layout: start and import enabled, node-only items
        // disabled.
        this.setNodeComponentsEnabled(false);
    }

    /**
     * Builds the About tab first, then the Properties tab; the latter also assigns
     * propertyPaneContainer.
     */
    private void createContentPanel() {
        this.tabbedPane = new JideTabbedPane();
        this.tabbedPane.addTab("About", this.createAboutNodePanel());
        this.tabbedPane.addTab("Properties", this.createPropertiesPanel());
        this.mainFrame.getContentPane().add(this.tabbedPane, BorderLayout.CENTER);
    }

    private void createMenuBar() {
        final CommandBar menuBar = new CommandBar();
        menuBar.setMenuBar(true);
        menuBar.setChevronAlwaysVisible(false);

        //Manage Menu
        final JMenu manageMenu = new JideMenu("Manage");

        // Import stays usable only while disconnected, because it is one of the two items toggled
        // inversely.
        this.importNodeConnItem = new JMenuItem("Import Connection File");
        this.importNodeConnItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ImportNodeConnDialog.showLoadNodeConnDialog(mainFrame, services);
            }

        });
        manageMenu.add(this.importNodeConnItem);
        manageMenu.addSeparator();

        //Start Service
        this.startServiceItem = new JMenuItem("Start Service");
        // Starting is OS-specific: Windows delegates to the service control helper, Linux runs a
        // shell command inside a progress window, and any other OS does nothing.
        this.startServiceItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    if (OsUtils.isWindowsOs()) {
                        LiveActionWindowsNodeServiceControlMain.startService(mainFrame);
                    } else if (OsUtils.isLinuxOs()) {
                        final Runnable startTask = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String runCommand;
                                    // OvaUtils.isInOva() selects an init script; otherwise the
                                    // systemd unit is started with systemctl.
                                    if(OvaUtils.isInOva()) {
                                        runCommand = "/usr/local/etc/init.d/LiveActionNodeService start";
                                    }else{
                                        runCommand = "systemctl start livenx-node";
                                    }
                                    // Runtime.exec splits the command on whitespace, and waitFor
                                    // blocks the worker thread until the command exits.
                                    Process process = Runtime.getRuntime().exec(runCommand);
                                    // Only a non-zero exit status is reported; a zero status shows
                                    // nothing here.
                                    if (process.waitFor() != 0) {
                                        InputStream in = new BufferedInputStream(process.getErrorStream());
                                        StringWriter detailBuffer = new StringWriter();

                                        int b;
                                        // Standard error is read one byte at a time, and each byte
                                        // becomes one char in the details buffer.
                                        while ((b = in.read()) != -1) {
                                            detailBuffer.append((char) b);
                                        }

                                        Icon icon = Severity.getIcon(Severity.ERROR);
                                        LOGGER.error("An error occurred while attempting to start the LiveNX node daemon: " + detailBuffer.toString());
                                        ExpandableDetailsDialog.showDetailsDlg(
                                                mainFrame,
                                                "Error Starting Daemon",
                                                "An error occurred while attempting to start the LiveNX node daemon.",
                                                detailBuffer.toString(), icon);
                                    }
                                } catch (Throwable t) {
                                    LOGGER.error("An error occurred while attempting to start the LiveNX node daemon", t);
                                    StringWriter detailBuffer = new StringWriter();
                                    PrintWriter detailPrintWriter = new PrintWriter(detailBuffer);
                                    t.printStackTrace(detailPrintWriter);
                                    detailPrintWriter.close();

                                    Icon icon = Severity.getIcon(Severity.ERROR);

                                    ExpandableDetailsDialog.showDetailsDlg(
                                                mainFrame,
                                                "Error Starting Daemon",
                                                "An error occurred while attempting to start the LiveNX node daemon.",
                                                detailBuffer.toString(), icon);
                                }
                            }
                        };
                        UiUtils.runWithProgressWindow(startTask, mainFrame, "Starting LiveNX Node Daemon...");

                    }
                } catch (Exception e1) {
                    LOGGER.error("", e1);
                }
            }

        });

        manageMenu.add(this.startServiceItem);

        //Stop Service
        this.stopServiceItem = new JMenuItem("Stop Service");
        // Only the YES answer shuts the node down; No, Cancel or closing the dialog do nothing.
        this.stopServiceItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int result = JOptionPane.showConfirmDialog(
                        mainFrame,
                        "Are you sure you want to shutdown the node service?",
                        "Shutdown node",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE);

                if (result == JOptionPane.YES_OPTION) {
                    services.getNodeConsoleManagementService().shutdown();
                }
            }
        });
        manageMenu.add(this.stopServiceItem);
        // Tracked in nodeComponents, so stopping is possible only while connected.
        this.nodeComponents.add(this.stopServiceItem);
        manageMenu.addSeparator();

        //Restart Service
        final JMenuItem restartServiceItem = new JMenuItem("Restart Service");
        // Same confirmation pattern as stop; only YES sends the restart request.
        restartServiceItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int result = JOptionPane.showConfirmDialog(
                        mainFrame,
                        "Are you sure you want to restart the node service?",
                        "Restart Node",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE);

                if (result == JOptionPane.YES_OPTION) {
                    services.getNodeConsoleManagementService().restart();
                }
            }
        });
        manageMenu.add(restartServiceItem);
        this.nodeComponents.add(restartServiceItem);
        manageMenu.addSeparator();

        //Set admin pass
        final JMenuItem setAdminPassword = new JMenuItem("Reset Password");
        setAdminPassword.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The reset dialog works through the same services object as the rest of the
                // console.
                ResetNodeAdminPassword.showPasswordResetDialog(mainFrame, services);
            }
        });
        manageMenu.add(setAdminPassword);
        this.nodeComponents.add(setAdminPassword);
        menuBar.add(manageMenu);


        //Help Menu
        final JMenu helpMenu = new JideMenu("Help");

        final JMenuItem setLogLevelItem = new JMenuItem("Set Log Level");
        setLogLevelItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser acts on the node through the management service, which is why this
                // item is disabled while disconnected.
                LogLevelChooser.showLogLevelChooser(mainFrame, services.getNodeConsoleManagementService());
            }
        });
        helpMenu.add(setLogLevelItem);
        // Log export below is not added to nodeComponents, so it stays enabled whether or not a
        // node is connected.
        this.nodeComponents.add(setLogLevelItem);

        final JMenuItem logExportItem = new JMenuItem("Export Logs");
        logExportItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The suggested file name is built from the current nodeName field, which
                    // connection events may have updated.
                    File file = LogZipupExporterTask.promptSaveFileChooser(mainFrame, LogZipupExporterTask.getDefaultName(nodeName, services.getAppVersionManager(), LogZipupExporterTask.LogsSelector.NODE));
                    // A null file means the chooser was cancelled, and nothing further happens.
                    if (file != null) {
                        LogZipupExporterTask task = new LogZipupExporterTask(file.getAbsolutePath(),
                                services.getFileLocationsAsync().getAppDataDir(),
                                services.getFileLocationsAsync().getSharedAppDataDir(),
                                services.getAppVersionManager().getVersionString(),
                                Collections.singletonList(LogZipupExporterTask.LogsSelector.NODE),
                                null);
                        // The boolean result picks the message text, the title and the message
                        // type together.
                        boolean isSuccess = UiUtils.runWithProgressWindow(task, mainFrame, "Exporting Logs");

                        final String msg = isSuccess ? "Successfully exported the logs to\n" + file.getAbsolutePath() : "Failed to export the logs, please see your logs for more details...";
                        final String ttl = isSuccess ? "Success" : "Failed";
                        final int msgType = isSuccess ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE;

                        // The result dialog is queued on the event thread rather than shown
                        // inline.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(mainFrame, msg, ttl, msgType);
                            }
                        });
                    }
                } catch (Exception e1) {
                    LOGGER.error("", e1);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(mainFrame, "An unexpected error occurred while exporting the logs", "Export Logs Failed", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
            }
        });

        helpMenu.add(logExportItem);

        helpMenu.addSeparator();
        JMenuItem about = new JMenuItem("About LiveNX");
        about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // License details come back asynchronously; success opens the full About dialog on
                // the event thread, failure falls back to a plain message.
                services.getNodeConsoleManagementService().getLicensePropertiesSet(new AsyncCallback<LicensePropertiesSet>() {
                    @Override
                    public void onSuccess(final LicensePropertiesSet result) {

                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                VersionStringValues versionStringValues = new VersionStringValues(version);
                                versionStringValues.getProductVersion();

                                AboutDialog aboutDialog = new AboutDialog(mainFrame, true, result.getLicenseFeatures(), result.getMiscProperties(), versionStringValues);
                                aboutDialog.setVisible(true);
                            }
                        });

                    }

                    @Override
                    public void onFailure(final Throwable throwable) {
                        LOGGER.info("Could not show detailed AboutDialog due to " + throwable.getClass());
                        LOGGER.debug("", throwable);
                        JOptionPane.showMessageDialog(mainFrame,
                                String.format("LiveAction Node\nVersion: %s\n\nPlease start your node for information regarding your license.", version),
                                "About LiveNX", JOptionPane.INFORMATION_MESSAGE);
                    }
                });

            }
        });
        helpMenu.add(about);

        menuBar.add(helpMenu);
        this.mainFrame.setJMenuBar(menuBar);
    }

    /**
     * Toggles the two groups inversely: passing true disables start and import and enables every
     * item in nodeComponents, and false does the reverse.
     */
    private void setNodeComponentsEnabled(boolean enabled) {
        this.startServiceItem.setEnabled(!enabled);
        this.importNodeConnItem.setEnabled(!enabled);
        for (final JComponent menuItem : this.nodeComponents) {
            menuItem.setEnabled(enabled);
        }
    }

    /**
     * Only when the default handler is this console's own handler type does it receive the frame
     * as parent window; any other handler is left untouched.
     */
    private void initExceptionHandler() {
        Thread.UncaughtExceptionHandler uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (uncaughtHandler instanceof LiveActionNodeConsoleUncaughtExceptionHandler) {
            ((LiveActionNodeConsoleUncaughtExceptionHandler) uncaughtHandler).setParentWindow(this.mainFrame);
        }
    }

    /**
     * Registers the panel for future connection events, then requests the current state once so
     * the panel does not wait for the next change.
     */
    private JPanel createAboutNodePanel() {
        final AboutPanel nodePanel = new AboutPanel();
        this.services.getNodeConsoleManagementService().addNodeConnectionListener(nodePanel);


        this.services.getNodeConsoleManagementService().getNodeConnectionState(new AsyncCallback<NodeConnectionState>() {

            @Override
            public void onSuccess(final NodeConnectionState result) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        nodePanel.updateTextPane(result);
                    }
                });
            }

            // A failed state request is ignored, so the status cell keeps its "Connecting..."
            // text.
            @Override
            public void onFailure(final Throwable throwable) {
            }
        });



        return nodePanel;
    }

    private JPanel createPropertiesPanel() {
        // One column that fills and grows, two rows that do not grow, with a 10 pixel gap between
        // the property pane and the buttons.
        final MigLayout layout = new MigLayout("", "[fill, grow]", "[grow0]10[grow0]");
        final JPanel propPanel = new JPanel(layout);

        this.propertyPaneContainer = new ServerPropertyPaneContainer(this.mainFrame, this.services.getPropertyController());
        PropertyPane propertyPane = propertyPaneContainer.getPropertyPane();
        // Edits to the data directory property trigger a warning that properties reset to defaults
        // and that both the console and the node need a restart; the dialog is queued on the event
        // thread.
        propertyPaneContainer.addDatadirPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                final Runnable edtRun = new Runnable() {
                    @Override
                    public void run() {
                        String message = String.format("WARNING:\nChanging the '%s' property will reset your properties to their default values.\nAfter applying, both the Management Console and node must be restarted.", "app.datadir");
                        String title = String.format("WARNING: %s Edited", "app.datadir");
                        JOptionPane.showMessageDialog(mainFrame, message, title, JOptionPane.WARNING_MESSAGE);
                    }
                };
                SwingUtilities.invokeLater(edtRun);
            }
        });

        propertyPane.setBorder(new JideTitledBorder(new PartialEtchedBorder(1, 1), "Properties"));
        propPanel.add(propertyPane, "wrap");
        final FlowLayout controlPanelLayout = new FlowLayout(FlowLayout.RIGHT);
        final JPanel controlPanel = new JPanel(controlPanelLayout);
        this.revertPropertyChangesButton = new JButton("Revert");

        this.revertPropertyChangesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Any cell edit still in progress is stopped before the confirmation dialog opens.
                propertyPaneContainer.stopEditing();

                int optionSelected = JOptionPane.showConfirmDialog(mainFrame,
                        "Are you sure you want to revert changes?",
                        "Revert Changes",
                        JOptionPane.YES_NO_OPTION);

                if (optionSelected == JOptionPane.YES_OPTION) {
                    // After reverting, the table is refreshed so that it shows the controller's
                    // restored values.
                    services.getPropertyController().revertChangesToProperties();
                    propertyPaneContainer.refreshTable();
                }
            }

        });
        this.applyPropertyChangesButton = new JButton("Apply");
        this.applyPropertyChangesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // With no pending changes the user sees a short notice and nothing is applied.
                if (services.getPropertyController().hasChangesToApply()) {
                    propertyPaneContainer.stopEditing();

                    final int optionSelected = JOptionPane.showConfirmDialog(
                            mainFrame,
                            "Are you sure you want to apply these changes?",
                            "Apply Changes",
                            JOptionPane.YES_NO_OPTION
                    );

                    if (optionSelected == JOptionPane.YES_OPTION) {
                        // Read before applyChangesToProperties runs, so it describes the edits
                        // about to be applied and decides which restart message to show.
                        boolean datadirChanged = services.getPropertyController().hasChangesToApply("app.datadir");
                        services.getPropertyController().applyChangesToProperties();
                        propertyPaneContainer.refreshTable();

                        final StringBuilder msg = new StringBuilder();
                        msg.append("Property changes have been made.\n");
                        // A data directory change requires restarting both the node and the
                        // console; any other change requires restarting only the node.
                        msg.append(datadirChanged ? "Both the node and management console need " : "The node needs ");
                        msg.append("to be restarted in order for the changes to take effect.");
                        JOptionPane.showMessageDialog(mainFrame, msg.toString());

                    }
                } else {
                    JOptionPane.showMessageDialog(mainFrame, "No changes have been made.");
                }

            }

        });
        // Both buttons start disabled and are later switched only by update() as edit events
        // arrive.
        this.revertPropertyChangesButton.setEnabled(false);
        this.applyPropertyChangesButton.setEnabled(false);
        controlPanel.add(this.revertPropertyChangesButton);
        controlPanel.add(this.applyPropertyChangesButton);
        propPanel.add(controlPanel, "align right");

        return propPanel;

    }


    /**
     * Shows the connection message with a state icon, and switches the frame title and the
     * node-only menu items when the node connects or disconnects.
     */
    private class StatusBar extends JPanel implements NodeConnectionListener {

        private final JLabel statusLabel;

        public StatusBar(Window parent) {
            super();
            // The width is taken from the parent once, at construction time, and the height is
            // fixed at 23 pixels.
            this.setPreferredSize(new Dimension(parent.getWidth(), 23));
            this.setBorder(new BevelBorder(BevelBorder.LOWERED));
            this.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createBevelBorder(BevelBorder.LOWERED),
                    BorderFactory.createEmptyBorder(0, 5, 0, 5)));

            this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            // Starts with the disconnected message and failure icon, matching the initial frame
            // title.
            this.statusLabel = new JLabel(NodeConnectionState.DISCONNECTED.getMessage());
            Icon icon = new LabeledIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_failure.png"), "failure");
            this.statusLabel.setIcon(icon);
            this.statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
            this.add(statusLabel);
        }

        @Override
        public void updateNodeConnectionEvent(final NodeConnectionEvent event) {
            final NodeConnectionState state = event.getConnectionState();
            final String message = event.getMessage();

            final Runnable clearRun = new Runnable() {
                @Override
                public void run() {
                    StatusBar.this.statusLabel.setIcon(null);
                    StatusBar.this.statusLabel.setText("");

                    final Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            Icon icon = null;

                            // Disconnected shows the failure icon, resets the title and disables
                            // node items. Shutting down only swaps the icon. Connected shows the
                            // green icon, sets the connected title and enables node items. Any
                            // other state leaves no icon, only the message.
                            if (NodeConnectionState.DISCONNECTED.equals(state)) {
                                icon = new LabeledIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_failure.png"), "disconnected");
                                mainFrame.setTitle(TITLE + DISCONNECT_STRING);
                                setNodeComponentsEnabled(false);
                            } else if (state.equals(NodeConnectionState.SHUTTING_DOWN)) {
                                icon = new LabeledIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_warning.png"), "shutting down");
                            } else if (NodeConnectionState.CONNECTED.equals(state)) {
                                icon = new LabeledIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png"), "ok");
                                mainFrame.setTitle(TITLE + CONNECTED_STRING);
                                setNodeComponentsEnabled(true);
                            }
                            StatusBar.this.statusLabel.setIcon(icon);
                            StatusBar.this.statusLabel.setText(message);
                        }
                    };
                    SwingUtilities.invokeLater(run);
                }
            };

            SwingUtilities.invokeLater(clearRun);
        }
    }

    /**
     * Renders the node name, node ID and connection status as an HTML table, rebuilt on every
     * connection event.
     */
    private class AboutPanel extends JPanel implements NodeConnectionListener {

        private JTextPane textPane;
        /**
         * Fixed CSS prefix for the HTML, setting the font for the body and left-aligning table
         * header cells.
         */
        private final String htmlHeaderSetup = "<html><head><style type='text/css'>" +
                "body {font-family: sans-serif; font-size: 12pt} " +
                "th{text-align:left}" +
                "</style></head>";

        public AboutPanel() {
            super();
            this.setLayout(new BorderLayout());
            this.textPane = new JTextPane();
            this.textPane.setEditable(false);
            this.textPane.setContentType("text/html");

            final JScrollPane scrollPane = new JScrollPane(this.textPane);
            scrollPane.setViewportView(this.textPane);
            // A null state renders the status cell as "Connecting...".
            this.updateTextPane(null);

            this.add(this.textPane, BorderLayout.CENTER);
        }

        /**
         * Uses the same two-step event-thread pattern as the status bar: the pane is cleared first
         * and the full HTML is set in a later task.
         */
        private void updateTextPane(final NodeConnectionState state) {

            final Runnable clearRun = new Runnable() {
                @Override
                public void run() {
                    AboutPanel.this.textPane.setText("");

                    final Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            StringBuilder sb = new StringBuilder();
                            sb.append(htmlHeaderSetup);
                            sb.append("<h1> LiveNX Node</h1>");
                            setupAboutTable(sb, state);
                            sb.append("</html>");
                            AboutPanel.this.textPane.setText(sb.toString());
                        }
                    };
                    SwingUtilities.invokeLater(run);
                }
            };

            SwingUtilities.invokeLater(clearRun);

        }

        /**
         * A null name shows a setup placeholder, a null ID leaves the cell empty, and a null state
         * shows "Connecting...".
         */
        private void setupAboutTable(StringBuilder sb, NodeConnectionState currentState) {
            sb.append("<table>");
            sb.append("<tr>");
            sb.append("<th>").append("Node Name:").append("</th>");
            sb.append("<td>").append(nodeName != null ? nodeName : "Node has not been setup yet.").append("</td>");
            sb.append("</tr>");
            sb.append("<tr>");
            sb.append("<th>").append("Node ID:").append("</th>");
            sb.append("<td>").append(nodeId != null ? nodeId.getUuid().toString() : "").append("</td>");
            sb.append("</tr>");
            sb.append("<tr>");
            sb.append("<th>").append("Node Status:").append("</th>");
            sb.append("<td>").append(currentState != null ? currentState.getTitle() : "Connecting...").append("</td>");
            sb.append("</tr>");
            sb.append("</table>");
        }

        @Override
        public void updateNodeConnectionEvent(NodeConnectionEvent event) {
            if (!Objects.equals(nodeId, event.getNodeId())) {
                nodeId = event.getNodeId();
            }

            if (!Objects.equals(nodeName, event.getNodeName())) {
                nodeName = event.getNodeName();
            }

            this.updateTextPane(event.getConnectionState());

        }

    }

    @Override
    public void update(ModelEvent event) {
        if (event instanceof EditServerPropertiesModelEvent) {
            applyPropertyChangesButton.setEnabled(((EditServerPropertiesModelEvent) event).hasEdits());
            revertPropertyChangesButton.setEnabled(((EditServerPropertiesModelEvent) event).hasEdits());
        }
    }


}
