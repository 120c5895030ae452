/*
 * Builds the system dashboard tab: a 24-hour alerts strip, interval buttons and a group of QoS
 * tables, placed beside a SystemLinkPanel in a horizontal split. When QoS monitoring is not
 * licensed, only a no-license topology panel is shown and nothing else is built. The interval a
 * button picks is saved as a client preference and restored in the constructor. That interval
 * decides which interval the home-dashboard listener is registered under with the async QoS query
 * engine. Each engine event is split into CPU, memory, bandwidth, drops and site data sets that
 * refresh the group tables and the link panel's date range, while a separate listener feeds group
 * alerts to the alerts panel.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideScrollPane;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.TabType;
import com.melritix.lanet.client.ui.dashboard.alert.DashboardAlertsPanel;
import com.melritix.lanet.client.ui.dashboard.combined.qos.QosCpuMemMouseListener;
import com.melritix.lanet.client.ui.dashboard.combined.qos.QosInterfaceBandwidthTableListener;
import com.melritix.lanet.client.ui.dashboard.combined.qos.QosInterfaceDropsTableListener;
import com.melritix.lanet.client.ui.dashboard.combined.qos.QosWanSiteMouseListener;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.GadgetUtils;
import com.melritix.lanet.client.ui.netflow.reporting.CustomScrollPane;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardInterval;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardListener;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardService;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsData;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.qos.HomeDashboardEvent;
import com.melritix.lanet.commons.core.qos.HomeDashboardListener;
import com.melritix.lanet.commons.core.qos.QosDataEventFlex;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.qos.QosQueryInterval;
import com.melritix.lanet.commons.core.qos.QosSiteEventFlex;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.remote.dashboard.combined.SystemFlexEntryUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

public class SystemDashboardPanel extends AbstractDashboardPanel {

    /**
     * Used in the event handler to resolve interface bandwidth and drops data against the device
     * hierarchy.
     */
    private final HierarchyMonitorModel hierarchyMonitorModel;
    
    private DashboardGroupPanel groupPanel;
    private final DashboardConfigurationManager configManager;
    /**
     * The QoS interval the home-dashboard listener is currently registered under; the button
     * handler compares against it to decide whether to re-register, and
     * addListeners/removeListeners read it.
     */
    private Interval selectedQosQueryInterval;
    
    private final AlertsDashboardService alertsDashboardService;
    private DashboardAlertsPanel alertsPanel;
    /**
     * Both listeners are created once so the same instances can be passed to the later add and
     * remove calls.
     */
    private final AlertsDashboardListener alertsDashboardListener = new AlertsDashboardListenerImpl();
    private final HomeDashboardListener homeDashboardListener = new FlexHomeDashboardListener();
    private SystemLinkPanel homeLinkPanel;
    /**
     * Null when QoS monitoring is unlicensed, because the constructor returns before assigning the
     * engine.
     */
    private final QosQueryEngineAsync qosQueryEngine;
    private static final String SELECTED_INTERVAL_KEY = "systemDashboardSelectedInterval";
    
    public SystemDashboardPanel(ClientServices services, DashboardConfigurationManager configManager) {
        super(services);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(configManager);
        // A 1x1 grid makes the single child, either the no-license pane or the split pane, fill
        // the whole panel.
        setLayout(new GridLayout(1, 1));
        this.configManager = configManager;
        
        this.hierarchyMonitorModel = services.getHierarchyMonitorModel();
        this.alertsDashboardService = services.getAlertsDashboardService();
        
        boolean isQosMonitoringEnabled = services.getClientLicensePropertiesService().getLicenseFeatures().isQosMonitoringEnabled();
        // Without the QoS license the tab shows only the no-license panel; returning here leaves
        // the alerts, group and link panels unbuilt.
        if (!isQosMonitoringEnabled) {
            final JPanel panel = createNoLicenseSystemTopologyPanel(TabType.SYSTEM);
            add(new JideScrollPane(panel));
            qosQueryEngine = null;
            return;
        } else {
            this.qosQueryEngine = services.getQosQueryEngineAsync();
        }

        // One column; the row constraint puts zero gap between the second and third rows, which
        // hold the separator and the interval button panel.
        final JPanel contentPanel = new JPanel(new MigLayout("fillx, wrap 1", "", "[][]0[]"));
        contentPanel.setBackground(Color.WHITE);
        // All four time buttons share one handler that derives the interval from the button's
        // text.
        addListener(fifteenMinutesButton);
        addListener(thirtyMinutesButton);
        addListener(oneHourButton);
        addListener(fourHoursButton);
        // The fixed 24-hour title matches the TWENTY_FOUR_HOURS interval used when the alerts
        // listener is registered.
        alertsPanel = new DashboardAlertsPanel(services, "System Alerts - 24 Hours", true);
        contentPanel.add(alertsPanel, "growx");
        contentPanel.add(new JSeparator(JSeparator.HORIZONTAL), "growx, gaptop 10");
        contentPanel.add(buttonPanel, "al right, gapright 10");

        // Built with the UNKNOWN technology and NONE configuration, the same pair the event
        // handler uses to fetch the component configurations it feeds to this panel.
        groupPanel = new DashboardGroupPanel("System Status", "Waiting for dashboard data...", configManager,
                TechnologyType.UNKNOWN, DashboardConfigurationManager.NONE, null, services);
        // getTablePanel can return null when the configuration holds no table for a key, so each
        // click listener is attached only if its table exists; CPU and memory tables use the same
        // listener type.
        DashboardTablePanel tablePanel = groupPanel.getTablePanel(DashboardConfigurationManager.QOS_TOP_INTER_BW);
        if (tablePanel != null) {
            tablePanel.addPanelListener(new QosInterfaceBandwidthTableListener(services));
        }
        tablePanel = groupPanel.getTablePanel(DashboardConfigurationManager.QOS_TOP_CPU);
        if (tablePanel != null) {
            tablePanel.addPanelListener(new QosCpuMemMouseListener(services));
        }
        tablePanel = groupPanel.getTablePanel(DashboardConfigurationManager.QOS_TOP_MEMORY);
        if (tablePanel != null) {
            tablePanel.addPanelListener(new QosCpuMemMouseListener(services));
        }
        tablePanel = groupPanel.getTablePanel(DashboardConfigurationManager.QOS_TOP_INTER_DROP);
        if (tablePanel != null) {
            tablePanel.addPanelListener(new QosInterfaceDropsTableListener(services));
        }
        tablePanel = groupPanel.getTablePanel(DashboardConfigurationManager.QOS_SITE);
        if (tablePanel != null) {
            tablePanel.addPanelListener(new QosWanSiteMouseListener(services));
        }
        contentPanel.add(groupPanel, "growx");
        CustomScrollPane scrollPane = new CustomScrollPane(contentPanel);
        // Each scroll-arrow or wheel unit moves the content 16 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        
        final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // Height is held at 800 pixels; the divider starts 200 pixels from the left, which sets
        // the initial width of the link panel.
        splitPane.setPreferredSize(new Dimension(100, 800));
        splitPane.setMinimumSize(new Dimension(100, 800));
        homeLinkPanel = new SystemLinkPanel(services);
        splitPane.setLeftComponent(homeLinkPanel);
        splitPane.setRightComponent(scrollPane);
        splitPane.setDividerLocation(200);
        setLayout(new GridLayout(1, 1));
        add(splitPane);

        // Restores the saved interval by display name, defaulting to fifteen minutes on first use;
        // the matching button is highlighted below.
        String interval = services.getClientPreferences().getCustomStringPreference(SELECTED_INTERVAL_KEY, QosQueryInterval.FIFTEEN_MINUTES.getDisplayName());
        this.selectedQosQueryInterval = QosQueryInterval.getQueryIntervalFromDisplayName(interval);
        // The cast assumes the lookup yields a QosQueryInterval; any interval other than the four
        // button intervals reaches default and aborts construction with IllegalArgumentException.
        switch ((QosQueryInterval) selectedQosQueryInterval) {
            case FIFTEEN_MINUTES:
                highlightTimeButton(fifteenMinutesButton);
                break;
            case THIRTY_MINUTES:
                highlightTimeButton(thirtyMinutesButton);
                break;
            case ONE_HOUR:
                highlightTimeButton(oneHourButton);
                break;
            case FOUR_HOURS:
                highlightTimeButton(fourHoursButton);
                break;
            default:
                throw new IllegalArgumentException("Unsupported interval: " + selectedQosQueryInterval);
        }
    }

    /**
     * Wires a time button so a click updates the link panel's interval, moves the home-dashboard
     * registration to the new QoS interval and saves the choice. The button text must be a display
     * name known to both AlertsDashboardInterval and QosQueryInterval.
     */
    private void addListener(final JideButton button) {
        ValidationUtils.checkNull(button);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                Interval newAlertsDashboardInterval = AlertsDashboardInterval.getEnumFromDisplayName(button.getText());
                homeLinkPanel.setSelectedInterval(newAlertsDashboardInterval);
                
                Interval qosQueryInterval = QosQueryInterval.getQueryIntervalFromDisplayName(button.getText());
                // Identity comparison; clicking the already-selected interval skips
                // re-registration but still rewrites the preference. The old registration is
                // removed first so the listener stays registered under one interval, and the label
                // shows the waiting text until the handler next sets it.
                if (qosQueryInterval != selectedQosQueryInterval) {
                    if (selectedQosQueryInterval != null) {
                        qosQueryEngine.removeHomeDashboardListener(homeDashboardListener, selectedQosQueryInterval, null);
                    }
                    selectedQosQueryInterval = qosQueryInterval;
                    qosQueryEngine.addHomeDashboardListener(homeDashboardListener, selectedQosQueryInterval, null);
                    groupPanel.setIntervalLabelText("Waiting for dashboard data...");
                }
                services.getClientPreferences().putCustomStringPreference(SELECTED_INTERVAL_KEY, selectedQosQueryInterval.getDisplayName());
            }
        });
    }

    /**
     * Passes each group alert snapshot from the alerts service straight to the alerts panel.
     */
    private class AlertsDashboardListenerImpl implements AlertsDashboardListener {
        @Override
        public void updateDashboardData(final AlertsData data) {
            alertsPanel.updateDashboardData(data);
        }
    }
    
    /**
     * Turns one home-dashboard event into five table updates. The configuration list is indexed by
     * position: entries 0 to 4 must be the CPU, memory, interface bandwidth, interface drops and
     * site components, in that order.
     */
    private class FlexHomeDashboardListener implements HomeDashboardListener {
        @Override
        public void updateHomeDashboard(HomeDashboardEvent event) {
            // On a query error the message is shown and no table, date or label is touched, so the
            // previous data stays visible.
            if (event.getException() != null) {
                GadgetUtils.displayErrorMsg(event.getException(), SystemDashboardPanel.this);
                return;
            }
            // The event's range becomes the link panel's report range, so report links opened
            // afterwards cover the window the tables show.
            homeLinkPanel.setStartDate(event.getStartDate());
            homeLinkPanel.setEndDate(event.getEndDate());

            List<FlexComponentConfiguration> flowConfigs = configManager.getDashboardComponentConfigs(TechnologyType.UNKNOWN,
                    DashboardConfigurationManager.NONE);
            HashMap<InfoElementId, List<SystemFlexEntry>> dataSets = new HashMap<InfoElementId, List<SystemFlexEntry>>();

            dataSets.put(SnmpInfoElements.LIVEACTION_QOS_CPU.getId(),
                    SystemFlexEntryUtils.createSystemFlexEntry(event.getCpuUsageInfoFlex()));
            groupPanel.updateData(flowConfigs.get(0), dataSets, event.getStartDate().getTime(), event.getEndDate().getTime());

            dataSets = new HashMap<InfoElementId, List<SystemFlexEntry>>();
            List<FlexDataEntry> memoryUsageInfo = event.getMemoryUsageInfoFlex();
            dataSets.put(SnmpInfoElements.LIVEACTION_QOS_MEMORY.getId(),
                    SystemFlexEntryUtils.createSystemFlexEntry(memoryUsageInfo));
            groupPanel.updateData(flowConfigs.get(1), dataSets, event.getStartDate().getTime(), event.getEndDate().getTime());

            // Inbound and outbound lists go under separate element ids, and the options manager
            // from the same result is passed along with them.
            QosDataEventFlex interfaceBandwidths = event.getInterfaceBandwidthInfoFlex(hierarchyMonitorModel);
            dataSets.put(SnmpInfoElements.LIVEACTION_QOS_IN_BANDWIDTH.getId(),
                    SystemFlexEntryUtils.createSystemFlexEntry(interfaceBandwidths.getInbound()));
            dataSets.put(SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH.getId(),
                    SystemFlexEntryUtils.createSystemFlexEntry(interfaceBandwidths.getOutbound()));
            groupPanel.updateData(flowConfigs.get(2), interfaceBandwidths.getFlexFlowOptionsManager(), dataSets, 
                    event.getStartDate().getTime(), event.getEndDate().getTime());        

            dataSets = new HashMap<InfoElementId, List<SystemFlexEntry>>();
            QosDataEventFlex interfaceDrops = event.getInterfaceDropsInfoFlex(hierarchyMonitorModel);
            dataSets.put(SnmpInfoElements.LIVEACTION_QOS_IN_DROPS.getId(),
                    SystemFlexEntryUtils.createSystemFlexEntry(interfaceDrops.getInbound()));
            dataSets.put(SnmpInfoElements.LIVEACTION_QOS_OUT_DROPS.getId(),
                    SystemFlexEntryUtils.createSystemFlexEntry(interfaceDrops.getOutbound()));
            groupPanel.updateData(flowConfigs.get(3), interfaceDrops.getFlexFlowOptionsManager(), dataSets, 
                    event.getStartDate().getTime(), event.getEndDate().getTime());

            // Site data also needs user-defined entity properties and the capacity service, taken
            // from the services object.
            dataSets = new HashMap<InfoElementId, List<SystemFlexEntry>>();
            QosSiteEventFlex siteEvent = event.getSiteInfoFlex(services.getHierarchyMonitorModel(), services.getUserDefinedEntityProperties(), 
                    services.getCapacityService());
            dataSets.put(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(), 
                    SystemFlexEntryUtils.createSystemFlexEntry(siteEvent.getSiteData()));
            groupPanel.updateData(flowConfigs.get(4), siteEvent.getFlexFlowOptionsManager(), dataSets, 
                    event.getStartDate().getTime(), event.getEndDate().getTime());
            // Set last, replacing the waiting text with the range computed from the event's start
            // and end times.
            groupPanel.setIntervalLabelText(getInterval(event.getStartDate().getTime(), event.getEndDate().getTime()));
        }
    }

    @Override
    public void addListeners() {
        // Registration runs as a task on the shared executor rather than on the calling thread;
        // selectedQosQueryInterval is read when the task runs, not when it is submitted.
        ThreadManagement.getSharedExecutorService().submit(
                new Runnable() {
                    @Override
                    public void run() {

                        qosQueryEngine.addHomeDashboardListener(homeDashboardListener,
                                selectedQosQueryInterval, null);
                        alertsDashboardService.addListener(AlertTechnology.GROUP, AlertsDashboardInterval.TWENTY_FOUR_HOURS,
                                alertsDashboardListener);
                    }
                });
    }

    @Override
    public void removeListeners() {
        // Mirrors addListeners on the shared executor, removing the same listener instances with
        // the same interval and alert technology they were added with.
        ThreadManagement.getSharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                qosQueryEngine.removeHomeDashboardListener(homeDashboardListener,
                        selectedQosQueryInterval, null);
                alertsDashboardService.removeListener(AlertTechnology.GROUP, alertsDashboardListener,
                        AlertsDashboardInterval.TWENTY_FOUR_HOURS);
            }
        });
    }
}
