/*
 * Shows a generated QoS audit report as four HTML pages, each in a JavaFX WebView embedded in a
 * Swing tab (Main, Performance, Issues, Policies). A constructor builds the Swing layout, then
 * init queues creation of the WebViews on the JavaFX thread and wires up the buttons and window
 * listeners. setContent stores the report data and a map from report type to HTML file, then hops
 * to the Swing thread and from there to the JavaFX thread to load each file into its matching
 * WebView. When a page finishes loading, a listener exposes a handler object to the page's
 * JavaScript as "linkHelper", so links can open policy or historical views and export CSV tables
 * built from the stored report data. Closing saves window placement and deletes both the current
 * and the previous report files.
 */
package com.melritix.lanet.client.ui.qos.audit;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.lowlevel.ShowPolicyDetailsDialog;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.audit.AuditIssue;
import com.melritix.lanet.commons.core.qos.audit.AuditReportData;
import com.melritix.lanet.commons.core.qos.audit.AuditReportDeviceData;
import com.melritix.lanet.commons.core.qos.audit.InterfaceData;
import com.melritix.lanet.commons.core.qos.audit.PolicyData;
import com.melritix.lanet.commons.core.qos.audit.QosAuditReportType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Swing window whose four JFXPanels host the pages; several fields below are written on the
 * caller's thread and read on the JavaFX application thread.
 */
public class QosAuditHtmlFxReportFrame extends JFrame {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices services;
    private final ClientPreferences preferences;
    private final CustomHyperlinkHandler hyperlinkHandler;

    /**
     * Filled on the JavaFX thread by the task queued in init and read there by loadReportFiles; a
     * report type with no entry yet is logged and skipped during loading.
     */
    private final Map<QosAuditReportType, WebView> webViewsMap = new EnumMap<>(QosAuditReportType.class);
    /**
     * Null until setContent runs; the export button and every CSV builder dereference it, so they
     * rely on setContent having been called first.
     */
    private AuditReportData reportData = null;
    /**
     * A copy of the device list sorted by system name, with devices lacking DeviceInfo first;
     * rebuilt on each setContent and cleared on close.
     */
    private List<AuditReportDeviceData> sortedDevices = null;
    /**
     * Files from the prior setContent call, kept so they can be deleted once their replacements
     * are loaded; volatile because it is written by the caller and read on the JavaFX thread.
     */
    private volatile Map<QosAuditReportType, File> previousReports;
    /**
     * Current map of report type to HTML file; loadReportFiles loads each entry, and close deletes
     * the files and then clears the map.
     */
    private volatile Map<QosAuditReportType, File> reports;

    /**
     * A non-null parent lends its icon to this frame; with null the default icon stays.
     * initComponents must run before init, because init sets scenes on the panels and adds
     * listeners to the buttons that initComponents creates.
     */
    public QosAuditHtmlFxReportFrame(Frame parent, ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
        this.preferences = services.getClientPreferences();
        this.hyperlinkHandler = new CustomHyperlinkHandler();
        initComponents();

        if (parent != null) {
            this.setIconImage(parent.getIconImage());
        }

        init();
    }

    /**
     * Unlike the Frame variant, the parent is not used here; the icon is always loaded from a
     * bundled image resource.
     */
    public QosAuditHtmlFxReportFrame(Window parent, ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
        this.preferences = services.getClientPreferences();
        this.hyperlinkHandler = new CustomHyperlinkHandler();
        initComponents();

        this.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        init();
    }

    /**
     * Turning implicit exit off keeps the JavaFX runtime alive after this window's last JFXPanel
     * is disposed, so a later frame can still create WebViews. WebViews must be built on the
     * JavaFX application thread, so they are created in a queued task and webViewsMap stays empty
     * until that task runs.
     */
    private void init() {
        Platform.setImplicitExit(false);
        Runnable createFxComponentsTask = new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // Disabling the context menu stops right-click from offering the WebView's
                // built-in menu items on the report pages.
                WebView webView = new WebView();
                webView.setContextMenuEnabled(false);
                mainJfxPanel.setScene(new Scene(webView));
                webViewsMap.put(QosAuditReportType.MAIN, webView);

                WebEngine webEngine = webView.getEngine();
                // Each engine gets its own listener, but all four share the single
                // hyperlinkHandler, so every page calls into the same frame state.
                webEngine.getLoadWorker().stateProperty().addListener(new JsHtmlPageChangeListener(webEngine, hyperlinkHandler));

                webView = new WebView();
                webView.setContextMenuEnabled(false);
                performanceJfxPanel.setScene(new Scene(webView));
                webViewsMap.put(QosAuditReportType.PERFORMANCE, webView);

                webEngine = webView.getEngine();
                webEngine.getLoadWorker().stateProperty().addListener(new JsHtmlPageChangeListener(webEngine, hyperlinkHandler));

                webView = new WebView();
                webView.setContextMenuEnabled(false);
                issuesJfxPanel.setScene(new Scene(webView));
                webViewsMap.put(QosAuditReportType.ISSUES, webView);

                webEngine = webView.getEngine();
                webEngine.getLoadWorker().stateProperty().addListener(new JsHtmlPageChangeListener(webEngine, hyperlinkHandler));

                webView = new WebView();
                webView.setContextMenuEnabled(false);
                policiesJfxPanel.setScene(new Scene(webView));
                webViewsMap.put(QosAuditReportType.POLICIES, webView);

                webEngine = webView.getEngine();
                webEngine.getLoadWorker().stateProperty().addListener(new JsHtmlPageChangeListener(webEngine, hyperlinkHandler));
            }
        };

        // Queued asynchronously, so the constructor returns before any WebView exists.
        // Platform.runLater runs tasks in posting order, so a setContent made after construction
        // loads files only after this task has filled webViewsMap.
        Platform.runLater(createFxComponentsTask);
        // Replaces the title set in initComponents.
        this.setTitle("QoS Policy and Performance Audit Report");

        // Regenerate builds a fresh report action bound to this frame and fires it directly with a
        // null event.
        this.regenerateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                QosAuditReportAction reportAction = new QosAuditReportAction(QosAuditHtmlFxReportFrame.this, services);
                reportAction.actionPerformed(null);
            }
        });

        this.exportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Maps the selected tab back to a report type by the exact titles given in
                // initComponents; a title not in this chain leaves reportType null, and the click
                // does nothing.
                int selectedTabIndex = tabbedPane.getSelectedIndex();
                String selectedTabName = tabbedPane.getTitleAt(selectedTabIndex);
                QosAuditReportType reportType = null;
                if (selectedTabName.equals("Main")) {
                    reportType = QosAuditReportType.MAIN;
                } else if (selectedTabName.equals("Performance")) {
                    reportType = QosAuditReportType.PERFORMANCE;
                } else if (selectedTabName.equals("Issues")) {
                    reportType = QosAuditReportType.ISSUES;
                } else if (selectedTabName.equals("Policies")) {
                    reportType = QosAuditReportType.POLICIES;
                }

                if (reportType != null) {
                    // The Performance tab passes the performance report date and every other tab
                    // passes the main report date; a null file skips the export.
                    File selectedFile = QosAuditReportUtils.getReportExportFile(preferences,
                                                                                QosAuditHtmlFxReportFrame.this,
                                                                                reportType,
                                                                                (reportType == QosAuditReportType.PERFORMANCE) ? reportData.getPerformanceReportDate()
                                                                                        : reportData.getReportDate());
                    if (selectedFile != null) {
                        // A one-entry map means only the selected tab's report is generated into
                        // the chosen file.
                        Map<QosAuditReportType, File> reports = new EnumMap<>(QosAuditReportType.class);
                        reports.put(reportType, selectedFile);
                        Callable<Map<QosAuditReportType, File>> generateReportCallable = new QosGenerateAuditHtmlReportTask(reports, reportData, false);
                        String progressTitle = "Generating Report";
                        Map<QosAuditReportType, File> content;
                        try {
                            // Runs the task under a progress window and opens each returned file
                            // in the system browser; any exception is only logged, so the user
                            // sees no error dialog.
                            content = UiUtils.runWithProgressWindow(generateReportCallable, QosAuditHtmlFxReportFrame.this, progressTitle, true);
                            for (File file : content.values()) {
                                ReportUtils.openReportInBrowser(file);
                            }
                        } catch (Exception ex) {
                            LOGGER.error("A problem occured while creating the report", ex);
                        }

                    }
                }
            }
        });

        // A single Action is shared by the Close button and the Escape key, so both paths go
        // through close().
        Action closeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        };

        this.closeButton.addActionListener(closeAction);
        SdfUiUtils.setEscAsCloseAction(this, closeAction);

        // The minimum size is set before saved preferences are applied, so restored bounds are
        // held to at least 400 by 400.
        this.setMinimumSize(new Dimension(400, 400));
        ClientPreferencesUtils.loadWindowPreferences(preferences, this);

        // windowClosing sends the title-bar close through close() so report files are deleted;
        // state changes, resizes and moves each save the window preferences right away.
        WindowAdapter windowAdapter = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }

            @Override
            public void windowStateChanged(WindowEvent e) {
                super.windowStateChanged(e);
                ClientPreferencesUtils.saveWindowPreference(preferences, QosAuditHtmlFxReportFrame.this);
            }
        };

        this.addWindowListener(windowAdapter);
        // Registered a second time as a state listener, because windowStateChanged events reach
        // only listeners added with addWindowStateListener.
        this.addWindowStateListener(windowAdapter);
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                super.componentResized(e);
                ClientPreferencesUtils.saveWindowPreference(preferences, QosAuditHtmlFxReportFrame.this);
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                super.componentMoved(e);
                ClientPreferencesUtils.saveWindowPreference(preferences, QosAuditHtmlFxReportFrame.this);
            }
        });

    }

    /**
     * Saves placement, deletes the previous files and then the current ones, clears the map and
     * device list, then disposes. It relies on setContent having run at least once, since reports
     * and sortedDevices are assigned only there.
     */
    public void close() {
        ClientPreferencesUtils.saveWindowPreference(preferences, this);
        QosAuditReportUtils.cleanupExistingReportFiles(previousReports);
        QosAuditReportUtils.cleanupExistingReportFiles(reports);
        reports.clear();
        sortedDevices.clear();
        this.dispose();
    }

    /**
     * Posts the loading to the JavaFX thread, where WebEngine calls must be made. For each entry
     * in reports the WebView for that type loads the file's URI; load returns at once, and the
     * page's listener reacts when loading succeeds.
     */
    private void loadReportFiles() {

        Runnable setContentRunnable = new Runnable() {

            @Override
            public void run() {

                for (Map.Entry<QosAuditReportType, File> entry : reports.entrySet()) {
                    QosAuditReportType reportType = entry.getKey();
                    final WebView webView = webViewsMap.get(reportType);
                    if (webView != null) {
                        // Removes files from the previous setContent before the new ones are
                        // shown.
                        QosAuditReportUtils.cleanupExistingReportFiles(previousReports);
                        File file = entry.getValue();
                        // Converting through toURI gives a file: URL with proper escaping, such as
                        // spaces turned into %20, which WebEngine.load accepts.
                        String reportUrl = file.toURI().toString();
                        final WebEngine webEngine = webView.getEngine();
                        webEngine.load(reportUrl);
                    } else {
                        LOGGER.warn("webView is null");
                    }
                }

                LOGGER.info("Loading Qos Audit Report Files Finished");
            }
        };

        Platform.runLater(setContentRunnable);
    }

    /**
     * Both arguments must be non-null. The current reports become previousReports so their files
     * can be deleted once the new ones load.
     */
    public void setContent(AuditReportData reportData, Map<QosAuditReportType, File> reports) {
        ValidationUtils.checkNull(reportData);
        ValidationUtils.checkNull(reports);
        LOGGER.info("Loading Qos Audit Report Files Started");
        this.reportData = reportData;
        this.previousReports = this.reports;
        this.reports = reports;

        sortedDevices = new ArrayList<>();
        sortedDevices.addAll(this.reportData.getDeviceData());
        // Devices with null DeviceInfo sort first, two nulls or the same instance compare equal,
        // and the rest compare by system name ignoring case. For example, "core-sw" and
        // "Access-rtr" give "Access-rtr" first, since 'a' comes before 'c'.
        Collections.sort(sortedDevices, new Comparator<AuditReportDeviceData>() {
            @Override
            public int compare(AuditReportDeviceData o1, AuditReportDeviceData o2) {
                DeviceInfo deviceInfo1 = o1.getDeviceInfo();
                DeviceInfo deviceInfo2 = o2.getDeviceInfo();
                if (deviceInfo1 == null && deviceInfo2 != null) {
                    return -1;
                } else if (deviceInfo1 != null && deviceInfo2 == null) {
                    return 1;
                } else if (deviceInfo1 == deviceInfo2) {
                    return 0;
                }
                return deviceInfo1.getSystemName().compareToIgnoreCase(deviceInfo2.getSystemName());
            }
        });

        // Goes through the Swing event thread and then, inside loadReportFiles, to the JavaFX
        // thread, so setContent returns before any page is loaded.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                loadReportFiles();
            }
        });
    }

    /**
     * Watches one engine's load-worker state and acts only on SUCCEEDED. Each completed load gets
     * a new JavaScript window object, so the bridge is set again after every load, reloads
     * included.
     */
    private static class JsHtmlPageChangeListener implements ChangeListener<Worker.State> {

        private final WebEngine webEngine;
        private final CustomHyperlinkHandler hyperlinkHandler;

        public JsHtmlPageChangeListener(WebEngine webEngine, CustomHyperlinkHandler hyperlinkHandler) {
            ValidationUtils.checkNull(webEngine);
            ValidationUtils.checkNull(hyperlinkHandler);
            this.webEngine = webEngine;
            this.hyperlinkHandler = hyperlinkHandler;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
            if (newState == Worker.State.SUCCEEDED) {
                // executeScript("window") returns the page's global object; adding "linkHelper" to
                // it lets page script call the handler's public methods, for example
                // linkHelper.showQosPolicy(serial, name). These calls arrive on the JavaFX thread.
                JSObject window = (JSObject) webEngine.executeScript("window");
                window.setMember("linkHelper", hyperlinkHandler);
                LOGGER.info(webEngine.getLocation() + " loaded successfully");
            }
        }
    }

    /**
     * Inner class rather than static, so it can reach services, reportData and the enclosing
     * frame; its public methods are the entry points called from page JavaScript.
     */
    private class CustomHyperlinkHandler {

        /**
         * Both strings must be non-empty; the device serial is built from the text before the
         * dialog opens on the Swing event thread.
         */
        public void showQosPolicy(String deviceSerialString, String policyName) {
            ValidationUtils.checkEmptyString(deviceSerialString);
            ValidationUtils.checkEmptyString(policyName);
            final DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ShowPolicyDetailsDialog.showPolicyDetailsDialog(QosAuditHtmlFxReportFrame.this,
                                                                    services,
                                                                    deviceSerial,
                                                                    policyName);
                }
            };

            // Calls from JavaScript come in on the JavaFX thread, so this usually takes the
            // invokeLater branch; a direct call from Swing code runs at once.
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                SwingUtilities.invokeLater(runnable);
            }
        }

        /**
         * All five strings must be non-empty. Both dates are parsed before switching threads, so a
         * malformed date only logs an error and no view opens.
         */
        public void showHistoricalQos(String deviceSerialString, String interfaceName, String direction, String startDateString, String endDateString) {
            ValidationUtils.checkEmptyString(deviceSerialString);
            ValidationUtils.checkEmptyString(interfaceName);
            ValidationUtils.checkEmptyString(direction);
            ValidationUtils.checkEmptyString(startDateString);
            ValidationUtils.checkEmptyString(endDateString);
            final DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);

            try {
                final Date startDate = QosAuditReportUtils.TIME_STAMP_STRING_FORMAT.parse(startDateString);
                final Date endDate = QosAuditReportUtils.TIME_STAMP_STRING_FORMAT.parse(endDateString);

                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Only the exact string "OUT" selects OUTPUT; any other value, such as
                        // "IN" or lower-case "out", gives INPUT.
                        InterfaceDirection interfaceDirection = InterfaceDirection.INPUT;
                        if (direction.equals("OUT")) {
                            interfaceDirection = InterfaceDirection.OUTPUT;
                        }

                        services.getQoSClientActions().handleQosHistoricalView(QosAuditHtmlFxReportFrame.this,
                                                                              deviceSerial,
                                                                              interfaceName,
                                                                              interfaceDirection,
                                                                              startDate,
                                                                              endDate);
                    }
                };

                if (SwingUtilities.isEventDispatchThread()) {
                    runnable.run();
                } else {
                    SwingUtilities.invokeLater(runnable);
                }
            } catch (ParseException pe) {
                LOGGER.error("An error occurred while parsing a date parameter in a custom URL");
            }
        }

        /**
         * One row per interface, in sorted device order and then sorted interface order, with
         * seven columns that match the header. The interface cell joins the name and direction
         * with a hyphen, and the Class Drops cell is "x" or empty.
         */
        private String getPerformanceCsvContent() {
            StringBuilder csvContent = new StringBuilder();
            // Header
            csvContent.append("Device,Interface,Description,Policy,")
                    .append("Class Drops, 24 Hour BW Avg, Work Day BW Avg\n");
            for (AuditReportDeviceData deviceData : reportData.getSortedDeviceData()) {
                for (InterfaceData interfaceData : deviceData.getSortedInterfaceData()) {
                    // Device
                    csvContent.append(deviceData.getDeviceInfo().getSystemName()).append(",");
                    // Interface
                    csvContent.append(interfaceData.getInterfaceName())
                            .append("-")
                            .append(interfaceData.getDirection())
                            .append(",");
                    // Description
                    if (interfaceData.getInterfaceDescription() != null) {
                        // escapeCsv wraps a value in quotes when it holds a comma, quote or line
                        // break and doubles inner quotes, so "Uplink, core" stays in one cell. A
                        // null description or policy leaves the cell empty, while the comma after
                        // it keeps the columns aligned.
                        csvContent.append(StringEscapeUtils.escapeCsv(
                                interfaceData.getInterfaceDescription()));
                    }
                    csvContent.append(",");

                    // Policy
                    if (interfaceData.getPolicyName() != null) {
                        csvContent.append(interfaceData.getPolicyName());
                    }
                    csvContent.append(",");

                    // Class Drops
                    csvContent.append(interfaceData.isClassDrops() ? "x" : "").append(",");

                    // Bandwidth
                    csvContent.append(interfaceData.getAverageBandwidthString()).append(",");
                    csvContent.append(interfaceData.getAverageBandwidthWorkingHoursString()).append("\n");
                }
            }

            return csvContent.toString();
        }

        /**
         * Two columns: system-level issues come first with "System" in the Device cell, then one
         * row per issue for each device in sorted order.
         */
        private String getIssuesCsvContent() {
            StringBuilder csvContent = new StringBuilder();
            // Header
            csvContent.append("Device,Issues\n");

            // System Level Issues
            List<AuditIssue> systemIssues = reportData.getSystemLevelData().getSystemIssues();
            for (AuditIssue systemIssue : systemIssues) {
                csvContent.append("System,");
                csvContent.append(systemIssue.getIssueSummary()).append("\n");
            }

            // Device issues
            for (AuditReportDeviceData deviceData : reportData.getSortedDeviceData()) {
                for (AuditIssue issue : deviceData.getIssues()) {
                    csvContent.append(deviceData.getDeviceInfo().getSystemName()).append(",");

                    csvContent.append(issue.getIssueSummary()).append("\n");
                }
            }
            return csvContent.toString();
        }

        /**
         * One row per policy for each device. Applied To and QoS Actions are lists joined by
         * getCommaDelimitedString and wrapped in quotes, so their commas stay inside one cell.
         */
        private String getPoliciesCsvContent() {
            StringBuilder csvContent = new StringBuilder();
            // Header
            csvContent.append("Device,Policy Name,Applied To,")
                    .append("# Priority Queues,# Classes,QoS Actions\n");
            // Polices
            for (AuditReportDeviceData deviceData : reportData.getSortedDeviceData()) {
                for (PolicyData policy : deviceData.getSortedPolicyData()) {
                    // Device
                    csvContent.append(deviceData.getDeviceInfo().getSystemName()).append(",");

                    // Policy Name
                    csvContent.append(policy.getPolicyName()).append(",");

                    csvContent.append("\"");
                    csvContent.append(QosAuditReportUtils.getCommaDelimitedString(policy.getInterfaceApplied()));
                    csvContent.append("\"");
                    csvContent.append(",");

                    // Priority Queues
                    csvContent.append(policy.getNumPriority()).append(",");

                    // Classes
                    csvContent.append(policy.getNumClasses()).append(",");

                    // Features
                    csvContent.append("\"");
                    csvContent.append(QosAuditReportUtils.getCommaDelimitedString(policy.getOtherFeatureActions()));
                    csvContent.append("\"");
                    csvContent.append("\n");
                }
            }
            return csvContent.toString();
        }

        /**
         * tableName must exactly match a QosAuditReportType constant name such as "ISSUES";
         * valueOf throws IllegalArgumentException for any other string, and MAIN reaches the
         * default branch. The export file is chosen before the content is built, and a null file
         * means nothing is written.
         */
        public void exportCsv(String tableName) {
            ValidationUtils.checkEmptyString(tableName);

            QosAuditReportType reportType = QosAuditReportType.valueOf(tableName);
            File reportFile = QosAuditReportUtils.getReportExportCsvFile(services.getClientPreferences(),
                                                                         QosAuditHtmlFxReportFrame.this,
                                                                         reportType,
                                                                         reportData.getReportDate());

            String csvContent;
            switch (reportType) {
                case PERFORMANCE:
                    csvContent = getPerformanceCsvContent();
                    break;
                case ISSUES:
                    csvContent = getIssuesCsvContent();
                    break;
                case POLICIES:
                    csvContent = getPoliciesCsvContent();
                    break;
                default:
                    throw new IllegalArgumentException(reportType + " is not a valid report for exporting");
            }

            if (reportFile != null) {
                try {
                    // Writes to the chosen file's directory under its name; an IOException is only
                    // logged.
                    ReportUtils.writeReportToWindowsFile(csvContent.toString(), reportFile.getName(), reportFile.getParentFile());
                } catch (IOException ioe) {
                    LOGGER.error("Unable to create report HTML file", ioe);
                }
            }
        }
    }

    /**
     * Swing components created in initComponents; the four JFXPanels receive their scenes later on
     * the JavaFX thread.
     */
    private JTabbedPane tabbedPane;
    private JFXPanel mainJfxPanel;
    private JFXPanel performanceJfxPanel;
    private JFXPanel issuesJfxPanel;
    private JFXPanel policiesJfxPanel;
    private JPanel bottomButtonPanel;
    private JPanel buttonPanel;
    private JButton closeButton;
    private JButton exportButton;
    private JButton regenerateButton;

    /**
     * Builds the tabs in the order Main, Performance, Issues, Policies, and the export button
     * matches these titles exactly. The tabbed pane fills the first grid row with all the extra
     * space, and the button row sits below it, stretched across and aligned right. pack sizes the
     * frame before any saved preferences are applied.
     */
    private void initComponents() {
        tabbedPane = new JTabbedPane();
        mainJfxPanel = new JFXPanel();
        performanceJfxPanel = new JFXPanel();
        issuesJfxPanel = new JFXPanel();
        policiesJfxPanel = new JFXPanel();
        bottomButtonPanel = new JPanel();
        buttonPanel = new JPanel();
        regenerateButton = new JButton();
        exportButton = new JButton();
        closeButton = new JButton();
        GridBagConstraints gridBagConstraints;

        setTitle("QoS Capabilities Audit Report");
        getContentPane().setLayout(new GridBagLayout());

        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        // CardLayout makes the single JavaFX panel fill its tab.
        mainJfxPanel.setLayout(new CardLayout());
        tabbedPane.addTab("Main", mainJfxPanel);
        performanceJfxPanel.setLayout(new CardLayout());
        tabbedPane.addTab("Performance", performanceJfxPanel);
        issuesJfxPanel.setLayout(new CardLayout());
        tabbedPane.addTab("Issues", issuesJfxPanel);
        policiesJfxPanel.setLayout(new CardLayout());
        tabbedPane.addTab("Policies", policiesJfxPanel);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(tabbedPane, gridBagConstraints);

        bottomButtonPanel.setLayout(new GridBagLayout());

        // One row with any number of columns and 4-pixel gaps, so the three buttons share one
        // width.
        buttonPanel.setLayout(new GridLayout(1, 0, 4, 0));
        regenerateButton.setText("Regenerate");
        buttonPanel.add(regenerateButton);
        exportButton.setText("Export HTML");
        buttonPanel.add(exportButton);
        closeButton.setText("Close");
        buttonPanel.add(closeButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 8, 8, 8);
        bottomButtonPanel.add(buttonPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        getContentPane().add(bottomButtonPanel, gridBagConstraints);

        pack();
    }
}
