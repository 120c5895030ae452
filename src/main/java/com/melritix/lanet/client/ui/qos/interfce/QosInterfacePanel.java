/*
 * Builds the QoS view for one device interface: a command bar at the top and a live charts panel
 * in the centre. The constructor restores the chart group and direction saved for this interface
 * and reads the general top-N and legend unit preferences. It then wires the chart data controller
 * to the charts panel through a DataRequest. Two inner listeners keep the view current: preference
 * changes to top-N restart the stream and unit changes relabel the charts, while device-settings
 * events refresh the polling button and poll interval. close() must be called to undo every
 * registration made in the constructor.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.DataController;
import com.melritix.lanet.client.ui.qos.clazz.QosClassChartsManager;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.client.ui.technology.TechnologySingleEntityPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataRequestImpl;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.preferences.UnitType;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosInterfacePanel extends TechnologySingleEntityPanel {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientPreferences preferences;
    private final ObjectWrapper<Controllers> controllers;

    /**
     * Shared with the charts panel: it feeds chartsPanel once chartsPanel is added as a listener,
     * and chartDataRequest identifies the stream to start or remove.
     */
    private DataController qosChartController;
    /**
     * Reassigned whenever the top-N preference changes, so close() and removeDataStream() always
     * remove the stream that is currently running.
     */
    private DataRequest chartDataRequest;
    private SdfConfigManager sdfConfigManager;
    private String deviceName;
    private String interfaceName;
    private QosClassChartsManager qosClassChartManager;
    private QosChartsPanel chartsPanel;
    private JideButton enablePollingButton;
    private JideButton l2QoSChartButton;
    private QosConfigListener configListener = new QosConfigListener();

    /**
     * Persisted per interface under "qosChartType" as the group's display name, and read back in
     * the constructor by that name.
     */
    private QosChartGroup savedChartGroup;
    /**
     * 0 means input, 1 means output and any other value means both directions, as mapped in
     * getDirectionNameForInt and drillDownQosReport; the constructor overwrites this initial value
     * with the stored preference.
     */
    private int savedDirection = 2;

    private ClientPreferenceListener preferenceListener;
    private boolean reportSorting = false;
    private TimeService timeService;

    public QosInterfacePanel(ClientServices services, ObjectWrapper<Controllers> controllers, DeviceSerial deviceSerial, String deviceName, String interfaceName, boolean startDataStream, boolean reportSorting) {
        super(TechnologyType.QOS, services, deviceSerial);
        ValidationUtils.checkNull(controllers);
        ValidationUtils.checkNull(interfaceName);

        this.controllers = controllers;

        if (deviceName == null) {
            this.deviceName = "Unknown Device";
        } else {
            this.deviceName = deviceName;
        }

        this.interfaceName = interfaceName;

        qosClassChartManager = new QosClassChartsManager(deviceSerial, interfaceName);

        preferences = services.getClientPreferences();
        String pref = preferences.getInterfaceStringPreference("qosChartType",
                deviceSerial,
                interfaceName);
        // Any failure to turn the stored display name back into a group falls back to NBAR_CLASS.
        try {
            savedChartGroup = QosChartGroup.getEnumForDispalyName(pref);
        } catch (Exception e) {
            savedChartGroup = QosChartGroup.NBAR_CLASS;
        }
        // Loaded before the charts panel is built, because createChartsPanel applies both
        // savedChartGroup and savedDirection.
        savedDirection = preferences.getInterfaceIntPreference(
                "qosChartDirection",
                deviceSerial,
                interfaceName);

        sdfConfigManager = services.getSdfConfigManager();
        sdfConfigManager.addSdfConfigListener(configListener);

        this.reportSorting = reportSorting;

        setLayout(new BorderLayout());

        add(getCommandBarVTapDisabled(), BorderLayout.NORTH);
        // Must run before the data stream is wired below, since chartsPanel is the listener handed
        // to the controller.
        add(createChartsPanel(PolicyMapType.QOS), BorderLayout.CENTER);

        qosChartController = services.getQosChartDataController();
        // With startDataStream false the panel is built without receiving data; startDataStream()
        // can subscribe it later.
        if (startDataStream) {
            qosChartController.addListener(chartsPanel);
        }

        // The request carries the interface and the current top-N, so a new request is needed
        // whenever top-N changes.
        chartDataRequest = new DataRequestImpl(deviceSerial, interfaceName, preferences
                .getGeneralIntPreference("qosTopN"));
        if (startDataStream) {
            qosChartController.startDataStream(chartDataRequest);
        }
        // Only the "qosTopN" and "legendUnitType" keys are registered; close() removes the
        // listener for the same two keys.
        preferenceListener = new ClientPreferenceListener();
        preferences.addGeneralPreferencesListener(preferenceListener, "qosTopN");
        preferences.addGeneralPreferencesListener(preferenceListener, "legendUnitType");
        this.timeService = services.getTimeService();
    }

    public DataController getQoSChartController() {
        return qosChartController;
    }

    public QosChartsPanel getQosChartsPanel() {
        return chartsPanel;
    }

    /**
     * Creates the charts panel with the device's current poll interval and applies the stored
     * legend unit, then the saved group and direction through the two updateChartDisplay
     * overloads.
     */
    private JComponent createChartsPanel(PolicyMapType policyType) {
        long pollInterval = getDeviceSettings().getPollInterval();
        chartsPanel = new QosChartsPanel(getServices(), controllers, getDeviceSerial(), deviceName, interfaceName, qosClassChartManager, pollInterval, policyType, reportSorting);
        String pref = preferences.getGeneralStringPreference("legendUnitType");
        chartsPanel.setUnitType(UnitType.getEnumForName(pref));
        chartsPanel.requestFocus();
        chartsPanel.updateChartDisplay(savedChartGroup);
        chartsPanel.updateChartDisplay(savedDirection);
        return chartsPanel;
    }

    @Override
    protected CommandBar createCommandBar() {
        CommandBar commandBar = new CommandBar();
        commandBar.setStretch(true);
        commandBar.setMenuBar(true);
        commandBar.add(createEnablePollingButton());
        commandBar.addSeparator();

        commandBar.add(createChartGroupButton());

        commandBar.add(createChartDirectionButton());

        commandBar.addSeparator();
        createHistoricalButtonBar(commandBar);
        commandBar.add(createShowHideInterfaceBwButton());
        commandBar.add(createScreenCaptureButton());
        commandBar.addExpansion();
        commandBar.add(createTopNButton());
        commandBar.add(createUnitButton());
        return commandBar;
    }

    /**
     * Selection mirrors isEnableQosPoll from the device settings. A click asks for the opposite of
     * the current selection; the button's state is set again by updateUi once the device-settings
     * change event arrives.
     */
    private JideButton createEnablePollingButton() {

        enablePollingButton = new JideButton("Enable Polling",
                SDFIconsFactory
                .getImageIcon("/com/melritix/lanet/commons/ui/images/polling.png"));
        enablePollingButton.setSelected(getDeviceSettings().isEnableQosPoll());
        enablePollingButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                getServices().getClientActions().handleSetPollingStatus(UiUtils.getParentWindow(
                        QosInterfacePanel.this), getDeviceSerial(), TechnologyType.QOS,
                        !enablePollingButton.isSelected());
            }
        });
        enablePollingButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        enablePollingButton.setToolTipText("Enable/disable QoS polling for device");
        enablePollingButton.setFocusPainted(false);
        return enablePollingButton;
    }

    /**
     * Offers one menu entry per QosChartGroup. Choosing one updates the label, stores the display
     * name for this interface and redraws the charts, and later report buttons use the same
     * choice.
     */
    private JideSplitButton createChartGroupButton() {
        final JideSplitButton chartGroupButton = new JideSplitButton(savedChartGroup
                .getDisplayName());
        chartGroupButton.setAlwaysDropdown(true);
        for (final QosChartGroup chartGroup : QosChartGroup.values()) {
            chartGroupButton.add(new AbstractAction(chartGroup.getDisplayName()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    savedChartGroup = chartGroup;
                    chartGroupButton.setText(savedChartGroup.getDisplayName());
                    preferences.putInterfaceStringPreference(
                            "qosChartType",
                            getDeviceSerial(),
                            interfaceName,
                            savedChartGroup.getDisplayName());
                    chartsPanel.updateChartDisplay(chartGroup);
                }
            });
        }
        chartGroupButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        return chartGroupButton;
    }

    /**
     * Offers a menu of directions built by index, each choice stored as an int preference for this
     * interface and passed to the charts panel.
     */
    private JideSplitButton createChartDirectionButton() {
        String name = getDirectionNameForInt(savedDirection);
        final JideSplitButton chartDirectionButton = new JideSplitButton(name);
        chartDirectionButton.setAlwaysDropdown(true);
        // one entry per direction plus a combined entry
        for (int i = 0; i <= InterfaceDirection.values().length; i++) {
            // Copied to a final local so the anonymous action can capture this iteration's value.
            final int index = i;
            final String buttonName = getDirectionNameForInt(i);
            chartDirectionButton.add(new AbstractAction(buttonName) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    savedDirection = index;
                    chartDirectionButton.setText(buttonName);
                    preferences.putInterfaceIntPreference("qosChartDirection", getDeviceSerial(), interfaceName, savedDirection);
                    chartsPanel.updateChartDisplay(index);
                }
            });
        }
        chartDirectionButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        return chartDirectionButton;
    }


    /**
     * Index 0 gives the input name, 1 the output name, and any other value the two names joined
     * with " and ".
     */
    private String getDirectionNameForInt(int i) {
        String name = "";
        switch (i) {
            case 0:
                name = InterfaceDirection.INPUT.getDisplayName();
                break;
            case 1:
                name = InterfaceDirection.OUTPUT.getDisplayName();
                break;
            default:
                name = InterfaceDirection.INPUT.getDisplayName() + " and " + InterfaceDirection.OUTPUT.getDisplayName();
                break;
        }
        return name;
    }


    /**
     * Adds four buttons that each run a report over a fixed span ending now. The spans are
     * milliseconds: 15 × 60 × 1000 = 900000, 60 × 60 × 1000 = 3600000, 24 hours = 86400000, and 7
     * days = 604800000.
     */
    private void createHistoricalButtonBar(CommandBar commandBar) {
        final long fifteenMinutes = 900000L;
        final long sixtyMinutes = 3600000L;
        final long oneDay = 86400000L;
        final long oneWeek = 604800000L;
        JideButton reportButton = new JideButton();
        reportButton.setAction(new AbstractAction("15m") {
            @Override
            public void actionPerformed(ActionEvent e) {
                drillDownQosReport(fifteenMinutes);
            }
        });
        reportButton.setToolTipText("Run Report On Last 15 Min");
        reportButton.setButtonStyle(0);
        reportButton.setEnabled(true);
        commandBar.add(reportButton);

        reportButton = new JideButton();
        reportButton.setAction(new AbstractAction("1hr") {
            @Override
            public void actionPerformed(ActionEvent e) {
                drillDownQosReport(sixtyMinutes);
            }
        });
        reportButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        reportButton.setToolTipText("Run Report On Last Hour");
        reportButton.setButtonStyle(0);
        reportButton.setEnabled(true);
        commandBar.add(reportButton);

        reportButton = new JideButton();
        reportButton.setAction(new AbstractAction("1d") {
            @Override
            public void actionPerformed(ActionEvent e) {
                drillDownQosReport(oneDay);
            }
        });
        reportButton.setToolTipText("Run Report On Last Day");
        reportButton.setButtonStyle(0);
        reportButton.setEnabled(true);
        commandBar.add(reportButton);

        reportButton = new JideButton();
        reportButton.setAction(new AbstractAction("1w") {
            @Override
            public void actionPerformed(ActionEvent e) {
                drillDownQosReport(oneWeek);
            }
        });
        reportButton.setToolTipText("Run Report On Last Week");

        reportButton.setButtonStyle(0);
        reportButton.setEnabled(true);
        commandBar.add(reportButton);

    }

    /**
     * The window ends at timeService's current time; the 1hr button, for example, gives start =
     * end − 3600000. Both parameter objects get the same dates and a CUSTOM range, and only
     * qosParams receives the interface name.
     */
    private void drillDownQosReport(long timeRange) {
        long end = timeService.getCurrentTimeMillis();
        long start = end - timeRange;
        Date startDate = new Date(start);
        Date endDate = new Date(end);
        QosReportParams qosParams = new QosReportParams(getDeviceSerial());
        qosParams.setStartDate(startDate);
        qosParams.setEndDate(endDate);
        qosParams.setDeviceSerial(getDeviceSerial());
        qosParams.setReportRange(ReportRange.CUSTOM);
        qosParams.setDeviceInterface(interfaceName);
        ComparisonReportParams qosComparisonParams = new ComparisonReportParams(this.getDeviceSerial());
        qosComparisonParams.setStartDate(startDate);
        qosComparisonParams.setEndDate(endDate);
        qosComparisonParams.setDeviceSerial(getDeviceSerial());
        qosComparisonParams.setReportRange(ReportRange.CUSTOM);
        // Mirrors the direction mapping used for the chart buttons: 0 is input, 1 is output,
        // anything else takes the default branch.
        switch (savedDirection) {
            case 0:
                qosParams.setDirection(InterfaceDirection.INPUT);
                qosComparisonParams.setDirection(InterfaceDirection.INPUT);
                break;
            case 1:
                qosParams.setDirection(InterfaceDirection.OUTPUT);
                qosComparisonParams.setDirection(InterfaceDirection.OUTPUT);
                break;
            default:
                qosParams.setDirection(InterfaceDirection.INPUT);
        }
        // The saved chart group picks the report type; CLASS_DROP also narrows the class query to
        // dropped traffic, and groups not listed open no report.
        switch (savedChartGroup) {
            case CLASS_CLASS:
                QosReportUtils.drillDownToReport(getServices(), getDeviceSerial(), startDate, endDate, qosParams, qosComparisonParams, QosReportType.CLASS.getDisplayName());
                break;
            case CLASS_DROP:
                qosParams.setClassQueryType(QosClassQueryType.DROPPED);
                QosReportUtils.drillDownToReport(getServices(), getDeviceSerial(), startDate, endDate, qosParams, qosComparisonParams, QosReportType.CLASS_DROP.getDisplayName());
                break;
            case INTERFACE:
                QosReportUtils.drillDownToReport(getServices(), getDeviceSerial(), startDate, endDate, qosParams, qosComparisonParams, QosReportType.INTERFACE.getDisplayName());
                break;
            case NBAR_CLASS:
                QosReportUtils.drillDownToReport(getServices(), getDeviceSerial(), startDate, endDate, qosParams, qosComparisonParams, QosReportType.NBAR.getDisplayName());
                break;
            default:
            	break;
        }
    }

    /**
     * Toggles its own selection in the action, then pushes the new state to the charts panel and
     * stores it per interface. The initial selection is read from that same preference.
     */
    private JideButton createShowHideInterfaceBwButton() {
        final JideButton interfaceBwButton = new JideButton("");

        interfaceBwButton.setAction(new AbstractAction("", SDFIconsFactory
                .getImageIcon("/com/melritix/lanet/commons/ui/images/showHide_bandwidth.png")) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                interfaceBwButton.setSelected(!interfaceBwButton.isSelected());
                chartsPanel.setShowInterfaceBw(interfaceBwButton.isSelected());
                preferences.putInterfaceBooleanPreference("qosChartShowBw", getDeviceSerial(), interfaceName, interfaceBwButton
                        .isSelected());
            }
        });
        interfaceBwButton.setSelected(preferences.getInterfaceBooleanPreference(
                "qosChartShowBw", getDeviceSerial(), interfaceName));
        interfaceBwButton.setToolTipText("Show/Hide Interface Bandwidth");
        interfaceBwButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        return interfaceBwButton;
    }

    private JideButton createScreenCaptureButton() {
        JideButton screenCaptureButton = new JideButton(
                new AbstractAction("",
                        SDFIconsFactory
                                .getImageIcon("/com/melritix/lanet/commons/ui/images/capture_image.png")) {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        chartsPanel.captureScreen();
                    }
                });

        screenCaptureButton.setToolTipText("Capture Image");
        screenCaptureButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        return screenCaptureButton;
    }

    /**
     * Picking a value only writes the general "qosTopN" preference and relabels the button;
     * ClientPreferenceListener reacts to that write by restarting the data stream. Because the
     * preference is general, it applies beyond this interface.
     */
    private JideSplitButton createTopNButton() {
        int currentTopN = preferences.getGeneralIntPreference("qosTopN");
        final JideSplitButton topNButton = new JideSplitButton("Top " + currentTopN);
        topNButton.setAlwaysDropdown(true);
        Integer[] topNs = new Integer[] { 10, 20, 30, 40 };
        for (final Integer N : topNs) {
            topNButton.add(new AbstractAction(N.toString()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    preferences.putGeneralIntPreference("qosTopN", N);
                    topNButton.setText("Top " + N.toString());
                }
            });
        }
        return topNButton;
    }

    /**
     * Like the top-N button, a choice only writes the general "legendUnitType" preference, stored
     * as the enum constant's name; the charts are updated by ClientPreferenceListener. The initial
     * label is the stored string as it is.
     */
    private JideSplitButton createUnitButton() {
        String pref = preferences.getGeneralStringPreference("legendUnitType");
        final JideSplitButton unitButton = new JideSplitButton(pref);
        unitButton.setAlwaysDropdown(true);
        for (final UnitType type : Arrays.asList(UnitType.Rate, UnitType.Percentage)) {
            final String name = type.name();
            unitButton.add(new AbstractAction(name) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    preferences.putGeneralStringPreference(
                            "legendUnitType", type.name());
                    unitButton.setText(name);
                }
            });
        }
        return unitButton;
    }

    /**
     * Releases everything the constructor registered: the charts panel, both preference keys, open
     * class frames, the config listener, and the current stream and its listener.
     */
    @Override
    public void close() {
        chartsPanel.close();
        preferences.removeGeneralPreferencesListener(preferenceListener,
                "qosTopN");
        preferences.removeGeneralPreferencesListener(preferenceListener,
                "legendUnitType");
        qosClassChartManager.closeAllClassFrame();
        sdfConfigManager.removeSdfConfigListener(configListener);
        qosChartController.removeStream(chartDataRequest);
        qosChartController.removeListener(chartsPanel);
    }

    /**
     * Handles only the two preference keys registered in the constructor. Changes with a null new
     * value are ignored, and all UI and stream work is moved onto the Swing event thread.
     */
    class ClientPreferenceListener implements PreferenceChangeListener {
        @Override
        public void preferenceChange(final PreferenceChangeEvent evt) {
            if (evt.getNewValue() != null) {
                if (evt.getKey().equals("qosTopN")) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // Integer.parseInt throws if the stored value is not a whole number,
                            // and the stream is then left unchanged.
                            int topN = Integer.parseInt(evt.getNewValue());
                            chartsPanel.setTopN(topN);
                            // The old stream is removed before the field is replaced; otherwise
                            // the old request would be lost and could no longer be removed.
                            qosChartController.removeStream(chartDataRequest);
                            chartDataRequest = new DataRequestImpl(getDeviceSerial(), interfaceName, topN);
                            qosChartController.startDataStream(chartDataRequest);
                        }
                    });
                }
                if (evt.getKey().equals("legendUnitType")) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            chartsPanel.setUnitType(UnitType.getEnumForName(evt.getNewValue()));
                        }
                    });
                }

            }
        }
    }

	/**
	 * Subscribes the charts panel and adds the stream for the current chartDataRequest;
	 * removeDataStream() undoes both.
	 */
	public void startDataStream() {
		qosChartController.addListener(chartsPanel);
        qosChartController.addStream(chartDataRequest);
		
	}

	public void removeDataStream() {
        qosChartController.removeStream(chartDataRequest);
        qosChartController.removeListener(chartsPanel);
		
	}

    /**
     * Reacts only to DEVICE_SETTINGS_CHANGED events that include this panel's device serial, for
     * both bulk and single events, and passes the new settings to updateUi.
     */
    class QosConfigListener extends SdfConfigAdapter {
        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            if (event.getType() != DeviceConfigBulkEvent.Type.DEVICE_SETTINGS_CHANGED) {
                return;
            }

            // A bulk event can cover many devices, so the settings are looked up for this serial
            // only after checking it is included.
            if (!event.getSerials().contains(getDeviceSerial())) {
                return;
            }

            final DeviceSettings deviceSettings = event.getDeviceSettings(getDeviceSerial());

            updateUi(deviceSettings);
        }

        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {

            if (!event.getSerial().equals(getDeviceSerial())) {
                return;
            }

            if (event.getType() != DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED) {
                return;
            }

            final DeviceSettings deviceSettings = event.getDeviceSettings();

            updateUi(deviceSettings);
        }

        /**
         * Runs on the Swing event thread. It syncs the polling button with isEnableQosPoll and
         * gives the new poll interval to both the charts panel and the class chart manager.
         */
        private void updateUi(final DeviceSettings deviceSettings) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    long pollInterval = deviceSettings.getPollInterval();
                    enablePollingButton.setSelected(deviceSettings.isEnableQosPoll());
                    if (l2QoSChartButton != null) {
                        l2QoSChartButton.setSelected(deviceSettings.isEnableQosPoll());
                    }
                    chartsPanel.setPollInterval(pollInterval);
                    qosClassChartManager.setPollInterval(pollInterval);
                }
            });
        }
    }

}
