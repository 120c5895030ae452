/*
 * Shows the QoS dashboard tab, but only when the license enables QoS monitoring; otherwise only a
 * no-license panel is added and the other UI fields stay null. The licensed layout is a split
 * pane: a QosLinkPanel on the left, and on the right a scrolling column of 24-hour alerts,
 * time-range buttons and a group of QoS tables. addListeners and removeListeners subscribe and
 * unsubscribe an alerts listener and a QoS query-engine listener. The QoS listener is registered
 * for the interval in selectedQosQueryInterval, which the time buttons change and save to client
 * preferences. Each QoS event is split into five data sets for the group's tables, and its start
 * and end dates are passed to the link panel.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideScrollPane;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.TabType;
import com.melritix.lanet.client.ui.dashboard.alert.DashboardAlertsPanel;
import com.melritix.lanet.client.ui.dashboard.combined.qos.QosClassBandwidthTableListener;
import com.melritix.lanet.client.ui.dashboard.combined.qos.QosDropsBitrateTableListener;
import com.melritix.lanet.client.ui.dashboard.combined.qos.QosTopAppTableListener;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.GadgetUtils;
import com.melritix.lanet.client.ui.netflow.reporting.CustomScrollPane;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardInterval;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardListener;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardService;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsData;
import com.melritix.lanet.commons.core.qos.QosClassEventFlex;
import com.melritix.lanet.commons.core.qos.QosDashboardEvent;
import com.melritix.lanet.commons.core.qos.QosDashboardListener;
import com.melritix.lanet.commons.core.qos.QosDataEventFlex;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.qos.QosQueryInterval;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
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
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class QoSDashboardPanel extends AbstractDashboardPanel {
  /**
   * Source of QoS dashboard events; listeners are registered with it per query interval.
   */
  private final QosQueryEngineAsync qosQueryEngine;

  private DashboardGroupPanel groupPanel;
  private final DashboardConfigurationManager configManager;
  private final HierarchyMonitorModel hierarchyMonitorModel;
  private final AlertsDashboardService alertsDashboardService;
  /**
   * Both listeners are kept in final fields so the same instance is passed to add and remove
   * calls.
   */
  private final AlertsDashboardListener alertsDashboardListener = new AlertsDashboardListenerImpl();
  private final QosDashboardListener qosDashboardListener = new FlexQosDashboardListener();
  private DashboardAlertsPanel alertsPanel;

  /**
   * Interval the QoS listener is currently registered for, read from preferences at construction;
   * add, remove and the button handler all use it as the registration key.
   */
  private Interval selectedQosQueryInterval;
  private QosLinkPanel qosLinkPanel;

  /**
   * Preference key under which the display name of the last chosen interval is stored.
   */
  private static final String SELECTED_INTERVAL_KEY = "qosDashboardSelectedInterval";

  public QoSDashboardPanel(final ClientServices services, final DashboardConfigurationManager configManager) {
    super(services);

    ValidationUtils.checkNull(services);
    ValidationUtils.checkNull(configManager);

    this.hierarchyMonitorModel = services.getHierarchyMonitorModel();
    this.configManager = configManager;
    qosQueryEngine = services.getQosQueryEngineAsync();
    alertsDashboardService = services.getAlertsDashboardService();

    setLayout(new GridLayout(1, 1));

    // Panel visibility is determined by the license that is installed
    licenseEnabled = services.getClientLicensePropertiesService().getLicenseFeatures().isQosMonitoringEnabled();

    // Returning here leaves groupPanel, alertsPanel, qosLinkPanel and selectedQosQueryInterval
    // null and adds no button listeners.
    if (!licenseEnabled) {
      JPanel panel = createNoLicenseSystemTopologyPanel(TabType.QOS);

      // Put the panel inside of a JScrollPane, just in case the window is squeezed.
      add(new JideScrollPane(panel));
      return;
    }

    JPanel contentPanel = new JPanel(new MigLayout("fillx, wrap 1", "", "[][]0[]"));
    contentPanel.setBackground(Color.WHITE);

    // The four inherited time buttons each get a handler that switches the QoS subscription to the
    // interval named by the button text.
    addListener(fifteenMinutesButton);
    addListener(thirtyMinutesButton);
    addListener(oneHourButton);
    addListener(fourHoursButton);

    // Build the alerts panel
    alertsPanel = new DashboardAlertsPanel(services, "QoS Alerts - 24 Hours", false);

    // Add the alerts panel and the time button panel
    contentPanel.add(alertsPanel, "growx");
    contentPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "growx, gaptop 10");
    contentPanel.add(buttonPanel, "al right, gapright 10");

    // Group of QoS tables built from the QOS technology type with the NONE configuration; its
    // table panels are looked up by key below.
    groupPanel = new DashboardGroupPanel("QoS Status", "Waiting for dashboard data...", configManager, TechnologyType.QOS,
        DashboardConfigurationManager.NONE, null, services);
    groupPanel.enableClickableTitles(false);

    // Add listeners
    DashboardTablePanel tablePanel;

    // Each lookup is null-checked, so a key with no table panel in the group is skipped instead of
    // failing.
    tablePanel = groupPanel.getTablePanel(DashboardConfigurationManager.QOS_TOP_CLASS_IN_BW);
    if (tablePanel != null) {
      tablePanel.addPanelListener(new QosClassBandwidthTableListener(services, InterfaceDirection.INPUT));
      tablePanel.setTitleClickable(true);
    }
    tablePanel = groupPanel.getTablePanel(DashboardConfigurationManager.QOS_TOP_CLASS_OUT_BW);
    if (tablePanel != null) {
      tablePanel.addPanelListener(new QosClassBandwidthTableListener(services, InterfaceDirection.OUTPUT));
      tablePanel.setTitleClickable(true);
    }
    tablePanel = groupPanel.getTablePanel(DashboardConfigurationManager.QOS_TOP_CLASS_IN_DROP);
    if (tablePanel != null) {
      tablePanel.addPanelListener(new QosDropsBitrateTableListener(services, InterfaceDirection.INPUT));
      tablePanel.setTitleClickable(true);
    }
    tablePanel = groupPanel.getTablePanel(DashboardConfigurationManager.QOS_TOP_CLASS_OUT_DROP);
    if (tablePanel != null) {
      tablePanel.addPanelListener(new QosDropsBitrateTableListener(services, InterfaceDirection.OUTPUT));
      tablePanel.setTitleClickable(true);
    }
    // The top-application table gets a listener, but unlike the four class tables its title is not
    // made clickable.
    tablePanel = groupPanel.getTablePanel(DashboardConfigurationManager.QOS_TOP_APP_BW);
    if (tablePanel != null) {
      tablePanel.addPanelListener(new QosTopAppTableListener(services));
    }

    contentPanel.add(groupPanel, "growx");

    CustomScrollPane scrollPane = new CustomScrollPane(contentPanel);

    // Scroll by 16 pixels per unit step.
    scrollPane.getVerticalScrollBar().setUnitIncrement(16);

    // Add the link panel to the dashboard panel
    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setPreferredSize(new Dimension(100, 800));
    splitPane.setMinimumSize(new Dimension(100, 800));

    qosLinkPanel = new QosLinkPanel(services);
    splitPane.setLeftComponent(qosLinkPanel);
    splitPane.setRightComponent(scrollPane);
    // Places the divider 200 pixels from the left edge, which sets the width of the link panel.
    splitPane.setDividerLocation(200);

    add(splitPane);


    // Set the correct time button, based on user preferences
    String interval = services.getClientPreferences().getCustomStringPreference(
        SELECTED_INTERVAL_KEY, QosQueryInterval.FIFTEEN_MINUTES.getDisplayName());
    // With no saved preference, the fifteen-minute display name is used as the default.
    selectedQosQueryInterval = QosQueryInterval.getQueryIntervalFromDisplayName(interval);

    // The cast expects a QosQueryInterval; only the four intervals that have a button are
    // accepted, and any other stored value makes the constructor throw.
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

  private void addListener(final JideButton button) {
    ValidationUtils.checkNull(button);

    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {

        // The button text is parsed twice: as an alerts interval for the link panel's report
        // dates, and as a QoS query interval for the subscription.
        Interval newAlertsDashboardInterval = AlertsDashboardInterval.getEnumFromDisplayName(button.getText());
        qosLinkPanel.setSelectedInterval(newAlertsDashboardInterval);

        Interval qosQueryInterval = QosQueryInterval.getQueryIntervalFromDisplayName(button.getText());
        // The comparison is by reference, so clicking the already selected button only saves the
        // preference again. Switching from fifteen minutes to one hour removes the fifteen-minute
        // registration, adds a one-hour one, and shows the waiting text until the next event
        // arrives.
        if (qosQueryInterval != selectedQosQueryInterval) {
          // Remove the old listener
          if (selectedQosQueryInterval != null)
            qosQueryEngine.removeQosDashboardListener(qosDashboardListener, selectedQosQueryInterval, null);

          // Add a new listener on the new interval
          selectedQosQueryInterval = qosQueryInterval;
          qosQueryEngine.addQosDashboardListener(qosDashboardListener, selectedQosQueryInterval, null);

          groupPanel.setIntervalLabelText("Waiting for dashboard data...");
        }

        // Remember last selected interval
        services.getClientPreferences().putCustomStringPreference(
            SELECTED_INTERVAL_KEY, selectedQosQueryInterval.getDisplayName());
      }
    });
  }

  /**
   * Passes each alerts update straight to the alerts panel.
   */
  private class AlertsDashboardListenerImpl implements AlertsDashboardListener {

    @Override
    public void updateDashboardData(AlertsData data) {
      // Send the alerts data to the alerts panel
      alertsPanel.updateDashboardData(data);
    }

  }

  /**
   * Turns each QoS dashboard event into per-table data sets and refreshes the group panel, the
   * interval label and the link panel's dates.
   */
  private class FlexQosDashboardListener implements QosDashboardListener {

    @Override
    public void updateQosDashboard(QosDashboardEvent event) {
      // On an error event a message is shown and the tables keep their previous data.
      if (null != event.getException()) {
        GadgetUtils.displayErrorMsg(event.getException(), QoSDashboardPanel.this);
        return;
      }

      // Gives the link panel the same time window as the displayed data, so reports it opens cover
      // that window.
      qosLinkPanel.setStartDate(event.getStartDate());
      qosLinkPanel.setEndDate(event.getEndDate());

      // Configurations are taken by position 0 to 4, so the list needs at least five entries, and
      // their order decides which data set goes to which table.
      List<FlexComponentConfiguration> flowConfigs = configManager.getDashboardComponentConfigs(
          TechnologyType.QOS, DashboardConfigurationManager.NONE);

      HashMap<InfoElementId, List<SystemFlexEntry>> dataSets = new HashMap<InfoElementId, List<SystemFlexEntry>>();
      QosClassEventFlex classEventFlex;
      // Update the inbound bandwidth by class list.
      classEventFlex = event.getClassesInfoFlex(hierarchyMonitorModel);
      dataSets = new HashMap<InfoElementId, List<SystemFlexEntry>>();
      // The inbound class table receives two series, pre-policy and post-policy, keyed by their
      // info element ids.
      dataSets.put(SnmpInfoElements.LIVEACTION_QOS_PREPOLICY.getId(), SystemFlexEntryUtils.createSystemFlexEntry(classEventFlex.getInboundPrePolicyDataFlex()));
      dataSets.put(SnmpInfoElements.LIVEACTION_QOS_POSTPOLICY.getId(), SystemFlexEntryUtils.createSystemFlexEntry(classEventFlex.getInboundPostPolicyDataFlex()));
      groupPanel.updateData(flowConfigs.get(0), classEventFlex.getFlexFlowOptionsManager(), dataSets,
          event.getStartDate().getTime(), event.getEndDate().getTime());

      dataSets = new HashMap<InfoElementId, List<SystemFlexEntry>>();
      dataSets.put(SnmpInfoElements.LIVEACTION_QOS_PREPOLICY.getId(), SystemFlexEntryUtils.createSystemFlexEntry(classEventFlex.getOutboundPrePolicyDataFlex()));
      dataSets.put(SnmpInfoElements.LIVEACTION_QOS_POSTPOLICY.getId(), SystemFlexEntryUtils.createSystemFlexEntry(classEventFlex.getOutboundPostPolicyDataFlex()));
      groupPanel.updateData(flowConfigs.get(1), classEventFlex.getFlexFlowOptionsManager(), dataSets,
          event.getStartDate().getTime(), event.getEndDate().getTime());

      dataSets = new HashMap<InfoElementId, List<SystemFlexEntry>>();
      // The drop data is stored under the bandwidth element id for its direction.
      dataSets.put(SnmpInfoElements.LIVEACTION_QOS_IN_BANDWIDTH.getId(), SystemFlexEntryUtils.createSystemFlexEntry(classEventFlex.getInboundDroppedDataFlex()));
      groupPanel.updateData(flowConfigs.get(2), classEventFlex.getFlexFlowOptionsManager(), dataSets,
          event.getStartDate().getTime(), event.getEndDate().getTime());

      dataSets = new HashMap<InfoElementId, List<SystemFlexEntry>>();
      dataSets.put(SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH.getId(), SystemFlexEntryUtils.createSystemFlexEntry(classEventFlex.getOutboundDroppedDataFlex()));
      groupPanel.updateData(flowConfigs.get(3), classEventFlex.getFlexFlowOptionsManager(), dataSets,
          event.getStartDate().getTime(), event.getEndDate().getTime());

      // Update the outbound bandwidth by application list.
      dataSets = new HashMap<InfoElementId, List<SystemFlexEntry>>();
      // Application-level data is taken from the NBAR part of the event, and only its outbound
      // series is used.
      QosDataEventFlex nbarEventFlex = event.getNbarInfoFlex(hierarchyMonitorModel);
      dataSets.put(SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH.getId(), SystemFlexEntryUtils.createSystemFlexEntry(nbarEventFlex.getOutbound()));
      groupPanel.updateData(flowConfigs.get(4), nbarEventFlex.getFlexFlowOptionsManager(), dataSets,
          event.getStartDate().getTime(), event.getEndDate().getTime());

      // Replaces the waiting text with a label built from the event's start and end times.
      groupPanel.setIntervalLabelText(
          getInterval(event.getStartDate().getTime(), event.getEndDate().getTime()));
    }
  }

  /**
   * Alerts registration is handed to the shared executor, so the caller does not wait on the
   * alerts service; the QoS registration happens on the calling thread.
   */
  @Override
  public void addListeners() {

    // Let the shared thread pool add the alerts dashboard listener in the background.
    ThreadManagement.getSharedExecutorService().submit(new Runnable() {

      @Override
      public void run() {
        // The 24-hour interval matches the window named in the alerts panel title.
        alertsDashboardService.addListener(AlertTechnology.QOS, AlertsDashboardInterval.TWENTY_FOUR_HOURS,
            alertsDashboardListener);
      }
    });

    qosQueryEngine.addQosDashboardListener(qosDashboardListener, selectedQosQueryInterval, null);
  }

  /**
   * Mirrors addListeners, with the same background removal of alerts and direct QoS removal.
   */
  @Override
  public void removeListeners() {
    ThreadManagement.getSharedExecutorService().submit(new Runnable() {

      @Override
      public void run() {
        alertsDashboardService.removeListener(
            AlertTechnology.QOS, alertsDashboardListener, AlertsDashboardInterval.TWENTY_FOUR_HOURS);
      }
    });

    // Uses the current selectedQosQueryInterval, which the button handler keeps equal to the
    // active registration.
    qosQueryEngine.removeQosDashboardListener(qosDashboardListener, selectedQosQueryInterval, null);
  }
}
