/*
 * Builds a Swing panel that shows one flow's statistics table, with a header naming the flow and
 * its query time range, refresh and show-path buttons, and a legend chosen by flow technology. The
 * constructor takes a FlowStatisticsUiData, feeds its values matrix to a table model, and
 * registers listeners with the alerts manager and client preferences. setFlowStatistics later
 * swaps in new data on the same components, and release undoes the registrations. Clicks on table
 * cells either open a report (left double click) or build a drilldown popup from the flow
 * descriptor (right click). Sizes are recomputed from the children's preferred sizes and the
 * usable screen area whenever data is set.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.lang.TimeRangeToStringParser;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.FlowDescriptorFactory;
import com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexDrilldownBasicPopupFactory;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexDrilldownOptions;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexFlowDrilldownManager;
import com.melritix.lanet.client.ui.table.FlowPathAnalysisTableContext;
import com.melritix.lanet.client.ui.table.GenericTable;
import com.melritix.lanet.client.ui.table.InfoElementGenericTableModel;
import com.melritix.lanet.client.ui.table.InfoElementTableCellValue;
import com.melritix.lanet.client.ui.table.InfoElementTableValuesMatrix;
import com.melritix.lanet.client.ui.table.TableCellValue;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.TriggerConfigEvent;
import com.melritix.lanet.commons.core.alerts.TriggerConfigListener;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessorImpl;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Panel for the Flow Path Analysis view
 */
public class FlowPathAnalysisPanel extends JPanel {

   private static final Logger LOGGER = LogManager.getLogger();
   private static final boolean ENABLE_DEBUG_LOGGING = false;

   /**
    * Built with "--" as its argument; getDateString uses it to turn the query time range into the
    * date label text.
    */
   private final TimeRangeToStringParser timeRangeParser = new TimeRangeToStringParser("--");
   /**
    * Kept so setFlowStatistics can point the refresh action at a new flow descriptor; it must be
    * assigned before createButtonPanel runs, since that method installs it on the refresh button.
    */
   private final FlowPathAnalysisRefreshAction refreshButtonAction;
   /**
    * Receives the whole FlowStatisticsUiData again on each setFlowStatistics call.
    */
   private final FlowPathAnalysisShowPathAction showPathButtonAction;
   /**
    * Header text rebuilt by getFlowString in the constructor and in each setFlowStatistics call.
    */
   private final JLabel flowLabel;
   private final JLabel dateLabel;
   private final JPanel buttonPanel;
   /**
    * Given the same values matrix as the model built in the constructor; release is forwarded to
    * it.
    */
   private final GenericTable table;
   private final JScrollPane scrollPane;
   /**
    * CardLayout panel holding one legend per flow technology, each card keyed by that technology's
    * display name.
    */
   private final JPanel legendPanel;

   /**
    * Held so release can remove triggerConfigListener from the same manager it was added to.
    */
   private final AlertsManagerService alertsManager;
   /**
    * Null unless the constructor registered a listener; release removes it only when it is set.
    */
   private volatile TriggerConfigListener triggerConfigListener;

   /**
    * Held so release can remove clientPreferencesListener for the same "useDeviceName" key it was
    * added with.
    */
   private final ClientPreferences clientPreferences;

   /**
    * Shared by all right-click popups; each right click replaces its current report parameters
    * before asking it for options.
    */
   private final FlexFlowDrilldownManager flowDrilldownManager;

   /**
    * Null unless registered in the constructor; release checks it before unregistering.
    */
   private volatile PreferenceChangeListener clientPreferencesListener;

   /**
    * Makes release run its cleanup at most once; later calls do nothing.
    */
   private volatile boolean released = false;

   /**
    * Validates its collaborators (clientServices is passed on without a check), builds the
    * actions, labels and table from flowStatistics, installs the mouse handling, picks the legend
    * card and sizes the panel. It then creates the drilldown manager, registers the alert and
    * preference listeners, and queues a table structure refresh on the event thread.
    */
   public FlowPathAnalysisPanel(FlowStatisticsUiData flowStatistics,
                                LicenseFeatures licenseFeatures,
                                NFSystemController nfSystemController,
                                HierarchyMonitorModel monitorModel,
                                ClientServices clientServices,
                                HistoricalDeviceInfoService historicalDeviceInfoService,
                                AlertsManagerService alertsManager,
                                ThreadManager threadManager,
                                ClientPreferences clientPreferences,
                                TimeService timeService,
                                QosQueryEngine qosQueryEngine,
                                QosQueryEngineAsync qosQueryEngineAsync) {
      // GridBagLayout is needed because initLayout adds every child with GridBagConstraints.
      super(new GridBagLayout());

      ValidationUtils.checkNull(flowStatistics);  //FlowStatisticsUiData is checked for null
      ValidationUtils.checkNull(licenseFeatures);
      ValidationUtils.checkNull(nfSystemController);
      ValidationUtils.checkNull(monitorModel);
      ValidationUtils.checkNull(historicalDeviceInfoService);
      ValidationUtils.checkNull(alertsManager);
      ValidationUtils.checkNull(threadManager);
      ValidationUtils.checkNull(clientPreferences);
      ValidationUtils.checkNull(timeService);
      ValidationUtils.checkNull(qosQueryEngine);
      ValidationUtils.checkNull(qosQueryEngineAsync);

      // The same descriptor seeds the refresh action, the flow label and the legend choice below.
      FlowDescriptor flowDescriptor = flowStatistics.getFlowDescriptor();
      // Created ahead of createButtonPanel, which installs it on the refresh button; the panel
      // itself and its class's simple name are passed along with the services.
      refreshButtonAction = new FlowPathAnalysisRefreshAction(getClass().getSimpleName(),
                                                              this,
                                                              flowDescriptor,
                                                              null,
                                                              licenseFeatures,
                                                              nfSystemController,
                                                              monitorModel,
                                                              clientServices,
                                                              historicalDeviceInfoService,
                                                              alertsManager,
                                                              threadManager,
                                                              clientPreferences,
                                                              timeService,
                                                              qosQueryEngine,
                                                              qosQueryEngineAsync);

      // Also created before createButtonPanel, which sets it on the show-path button without a
      // null check.
      showPathButtonAction = new FlowPathAnalysisShowPathAction(flowStatistics, nfSystemController);

      flowLabel = new JLabel(getFlowString(flowDescriptor));
      dateLabel = new JLabel(getDateString(flowStatistics.getQueryTimeRange()));

      // The model and the table are both given this matrix; the click handlers read cell values,
      // row context and column context from the model.
      InfoElementTableValuesMatrix<FlowPathAnalysisTableContext> valuesMatrix = flowStatistics.getTableValuesMatrix();
      final InfoElementGenericTableModel<FlowPathAnalysisTableContext> tableModel = new InfoElementGenericTableModel<>(valuesMatrix);

      buttonPanel = createButtonPanel();
      table = new GenericTable(tableModel);
      // With auto-resize off the columns keep their own widths, so the table's preferred width
      // drives setMinimumSize and a table wider than the panel scrolls horizontally inside
      // scrollPane.
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.setSortable(false);
      table.setSortingEnabled(false);
      // Because columns can move, every click handler maps the clicked view column back to a model
      // column.
      table.getTableHeader().setReorderingAllowed(true);  //let the user reorder the columns
      table.setValuesMatrix(valuesMatrix);

      // Handles two gestures: a left double click opens a report for the clicked cell, and a
      // single right click shows a drilldown popup; all other clicks are ignored.
      table.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
               int rowIndex = table.rowAtPoint(e.getPoint());
               int columnIndex = table.columnAtPoint(e.getPoint());

               // View indices are converted to model indices before the cell and its contexts are
               // looked up, so a reordered column still resolves to the right data.
               columnIndex = table.convertColumnIndexToModel(columnIndex);
               rowIndex = table.convertRowIndexToModel(rowIndex);

               Object tableCell = tableModel.getValueAt(rowIndex, columnIndex);
               // Only info-element cells carry an element id and a raw value, so no other cell
               // opens a report.
               if (tableCell != null && tableCell instanceof InfoElementTableCellValue) {
                  InfoElementTableCellValue<?> infoElementTableCellValue = (InfoElementTableCellValue<?>) tableCell;
                  FlowPathAnalysisTableContext tableContext = tableModel.getTableContext();
                  // The row and column contexts map element ids to the cell values that label the
                  // clicked row and column; together with the table context they tell invokeReport
                  // what the clicked cell stands for.
                  Map<InfoElementId, TableCellValue<?>> rowContext = tableModel.getInfoElementRowContext(rowIndex);
                  Map<InfoElementId, TableCellValue<?>> columnContext = tableModel.getInfoElementColumnContext(columnIndex);

                  FlowPathAnalysisReportUtils.invokeReport(clientServices, infoElementTableCellValue, tableContext, rowContext, columnContext);
               }
            } else if (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1) {
               int rowIndex = table.rowAtPoint(e.getPoint());
               int columnIndex = table.columnAtPoint(e.getPoint());

               columnIndex = table.convertColumnIndexToModel(columnIndex);
               rowIndex = table.convertRowIndexToModel(rowIndex);

               Object tableCell = tableModel.getValueAt(rowIndex, columnIndex);
               if (tableCell != null && tableCell instanceof InfoElementTableCellValue) {
                  InfoElementTableCellValue<?> infoElementTableCellValue = (InfoElementTableCellValue<?>) tableCell;
                  // May be replaced below when the cell has no raw value.
                  InfoElementId infoElementId = infoElementTableCellValue.getInfoElementId();
                  JPopupMenu popup = new JPopupMenu();

                  FlowPathAnalysisTableContext tableContext = tableModel.getTableContext();
                  // The drilldown report covers the same time range as the table's own query.
                  LongRange queryTimeRange = tableContext.getQueryTimeRange();

                  Map<InfoElementId, TableCellValue<?>> columnContext = tableModel.getInfoElementColumnContext(columnIndex);
                  DeviceSerial deviceSerial;

                  // A column carrying a device serial in its context drills down on that device;
                  // any other column uses the all-devices serial.
                  if (columnContext.containsKey(SnmpInfoElements.DEVICE_SERIAL.getId())) {
                     @SuppressWarnings("unchecked")
                     TableCellValue<DeviceSerial> deviceTableCellValue = (TableCellValue<DeviceSerial>) columnContext.get(SnmpInfoElements.DEVICE_SERIAL.getId());
                     deviceSerial = deviceTableCellValue.getRawValue();
                  } else {
                     deviceSerial = ReportingConstants.ALL_DEVICES_SERIAL;
                  }

                  FlowDescriptor flowDescriptor = tableContext.getFlowDescriptor();

                  try {
                     // Conversion can throw InvalidDataException, which is caught below and
                     // logged, and then no popup appears.
                     DataRecord dataRecord = FlowDescriptorUtils.toDataRecord(flowDescriptor);

                     // Metadata for this single flow record is later passed to
                     // createDrilldownOptions together with an entry built from the same data
                     // record.
                     FlexMetadata metadata = FlexMetadataProcessorImpl.processSingleFlow(new FlexDataRecordImpl(dataRecord));
                     // The descriptor's flex search string is placed on the report parameters
                     // below so the drilldown reports are built around this flow.
                     String searchString = FlowDescriptorFactory.getFlexSearchString(flowDescriptor);

                     NetFlowReportParameters reportParameters = new NetFlowReportParameters(deviceSerial,
                                                                                            new Date(queryTimeRange.getStart()),
                                                                                            new Date(queryTimeRange.getEnd()));
                     // Both directions are always requested, whichever cell was clicked.
                     reportParameters.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
                     reportParameters.setFlexSearchString(searchString);

                     //Medianet and AVC flows get their technology type set on the report parameters
                     if (FlowDescriptorUtils.isMedianetFlowDescriptor(flowDescriptor)) {
                        // Medianet is tested before AVC, so a descriptor that matches both tests
                        // is reported as Medianet; one that matches neither leaves the technology
                        // type unset.
                        reportParameters.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                     } else if (FlowDescriptorUtils.isAvcFlowDescriptor(flowDescriptor)) {
                        reportParameters.setFlowTechnologyType(FlowTechnologyType.AVC);
                     }

                     // Set before createDrilldownOptions is called, replacing whatever parameters
                     // an earlier right click left on the shared manager.
                     flowDrilldownManager.setCurrentParameters(reportParameters);

                     Object rawValue = infoElementTableCellValue.getRawValue();
                     // A cell with no raw value has nothing to drill on, so the drilldown switches
                     // to the device serial chosen above (the column's device or all devices).
                     if (rawValue == null) {
                        infoElementId = SnmpInfoElements.DEVICE_SERIAL.getId();
                        rawValue = deviceSerial;
                     }

                     // The entry wraps the same data record that produced the metadata, so both
                     // describe the same flow.
                     NetFlowEntry entry = new FlexFlowEntryFlowRecordImpl(dataRecord);

                     List<FlexDrilldownOptions> ddOptions = flowDrilldownManager.createDrilldownOptions(infoElementId, rawValue, entry, metadata);
                     FlexDrilldownBasicPopupFactory.addBasicDrilldownPopups(popup, ddOptions);

                     // If none of the drilldown options produced a menu item, nothing is shown.
                     if (popup.getComponentCount() > 0) {
                        popup.show(table, e.getX(), e.getY());
                     }
                  } catch (InvalidDataException ide) {
                     LOGGER.error("An exception occurred while converting a flow descriptor to a data record: " + flowDescriptor, ide);
                  }
               }
            }
         }
      });

      // setMinimumSize reads this scroll pane's border insets when it computes the padding.
      scrollPane = new JScrollPane(table);
      legendPanel = createLegendPanel();

      //Set the appropriate legend
      boolean isMedianetFlow = FlowDescriptorUtils.isMedianetFlowDescriptor(flowDescriptor);
      boolean isAvcFlow = FlowDescriptorUtils.isAvcFlowDescriptor(flowDescriptor);
      // NetFlow is the default card; Medianet wins over AVC, in the same order used for the report
      // parameters. The chosen name must be one of the card keys used in createLegendPanel.
      String flowTechType = FlowTechnologyType.NETFLOW.getDisplayName();
      if (isMedianetFlow) {
         flowTechType = FlowTechnologyType.MEDIANET.getDisplayName();
      } else if (isAvcFlow) {
         flowTechType = FlowTechnologyType.AVC.getDisplayName();
      }
      setLegendPanel(flowTechType);

      // initLayout places the components, and setMinimumSize then computes sizes from their
      // preferred sizes and the screen bounds.
      initLayout();
      setMinimumSize();

      this.alertsManager = alertsManager;
      this.clientPreferences = clientPreferences;

      // Created after the mouse listener is installed; the click handler reads this field only
      // when a click arrives, not while it is being set up.
      flowDrilldownManager = new FlexFlowDrilldownManager(null, clientServices);
      flowDrilldownManager.setIncludePivots(false);
      flowDrilldownManager.setIncludeSingleElementDrilldown(false);

      //Register a listener to update the table when any alerts for this flow are updated
      if (alertsManager != null) {
         // Only updates to these trigger ids cause the extra queued repaint; the set is taken once
         // here and is not changed by setFlowStatistics.
         Set<TriggerId> alertTriggerIds = flowStatistics.getAlertTriggerIds();
         triggerConfigListener = new AlertTriggerConfigListener(alertTriggerIds);
         alertsManager.addTriggerConfigListener(triggerConfigListener);
      }

      if (clientPreferences != null) {
         // Listens for the "useDeviceName" general preference and rebuilds the table's column
         // structure when it changes.
         clientPreferencesListener = new ClientPreferencesListener();
         clientPreferences.addGeneralPreferencesListener(clientPreferencesListener, "useDeviceName");
      }

      //Refresh the table structure once construction is done
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            // Queued to the event thread so it runs after the constructor returns, when the model
            // is attached to the table and the columns can be rebuilt from the current matrix.
            tableModel.fireTableStructureChanged();
         }
      });
   }


   /**
    * One row and two columns with a 6 pixel gap, so the refresh and show-path buttons get equal
    * widths; each button takes its text and behavior from its action. The minimum size is pinned
    * to the preferred size so the enclosing GridBagLayout does not shrink the buttons.
    */
   private JPanel createButtonPanel() {
      JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 6, 0));

      JButton refreshButton = new JButton();
      if (refreshButtonAction != null) {
         refreshButton.setAction(refreshButtonAction);
      }
      buttonPanel.add(refreshButton);

      JButton showPathButton = new JButton();
      showPathButton.setAction(showPathButtonAction);
      buttonPanel.add(showPathButton);

      buttonPanel.setMinimumSize(buttonPanel.getPreferredSize());

      return buttonPanel;
   }

   /**
    * NetFlow legend: the QoS alert marker and the red TCA and orange drop colors on one row. Only
    * the orange label has weightx 1.0, so it takes all extra width and the row stays packed to the
    * left. Cells are placed by gridx, so the QoS label is added last but still shows first.
    */
   private JPanel createBasicFlowLegendPanel() {
      JPanel legendPanel = new JPanel(new GridBagLayout());
      JLabel qosAlertLabel = new JLabel("+ QoS Alert Enabled");

      JLabel redLabel = new JLabel("Threshold Crossing Alert (TCA)", new ColorIcon(MediatraceFlowSegmentImpl.FAILED), SwingConstants.LEFT);
      JLabel orangeLabel = new JLabel("Interface/QoS Policy Drops", new ColorIcon(MediatraceFlowSegmentImpl.WARNING), SwingConstants.LEFT);

      GridBagConstraints qosAlertLabelConstraints = new GridBagConstraints(0, 0, 1, 1, 0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

      GridBagConstraints redLabelConstraints = new GridBagConstraints(1, 0, 1, 1, 0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0);
      legendPanel.add(redLabel, redLabelConstraints);

      GridBagConstraints orangeLabelConstraints = new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0);
      legendPanel.add(orangeLabel, orangeLabelConstraints);

      legendPanel.add(qosAlertLabel, qosAlertLabelConstraints);

      legendPanel.setMinimumSize(legendPanel.getPreferredSize());

      return legendPanel;
   }

   /**
    * Six-column row: the AVC and QoS alert markers, then the good, failed, warning and no-data
    * colors; the last, gray label has weightx 1.0 and takes the extra width.
    */
   private JPanel createAvcLegendPanel() {
      JPanel legendPanel = new JPanel(new GridBagLayout());
      JLabel medianetAlertLabel = new JLabel("* AVC Alert Enabled");
      JLabel qosAlertLabel = new JLabel("+ QoS Alert Enabled");

      JLabel greenLabel = new JLabel("OK (No AVC Alerts)", new ColorIcon(MediatraceFlowSegmentImpl.GOOD), SwingConstants.LEFT);
      JLabel redLabel = new JLabel("Threshold Crossing Alert (TCA)", new ColorIcon(MediatraceFlowSegmentImpl.FAILED), SwingConstants.LEFT);
      JLabel orangeLabel = new JLabel("Interface/QoS Policy Drops", new ColorIcon(MediatraceFlowSegmentImpl.WARNING), SwingConstants.LEFT);
      // Alignment 10 is the value of SwingConstants.LEADING.
      JLabel grayLabel = new JLabel("Unknown", new ColorIcon(MediatraceFlowSegmentImpl.NO_DATA), 10);

      GridBagConstraints medianetAlertLabelConstraints = new GridBagConstraints(0, 0, 1, 1, 0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
      legendPanel.add(medianetAlertLabel, medianetAlertLabelConstraints);

      GridBagConstraints qosAlertLabelConstraints = new GridBagConstraints(1, 0, 1, 1, 0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0);
      legendPanel.add(qosAlertLabel, qosAlertLabelConstraints);

      GridBagConstraints greenLabelConstraints = new GridBagConstraints(2, 0, 1, 1, 0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0);
      legendPanel.add(greenLabel, greenLabelConstraints);

      GridBagConstraints redLabelConstraints = new GridBagConstraints(3, 0, 1, 1, 0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0);
      legendPanel.add(redLabel, redLabelConstraints);

      GridBagConstraints orangeLabelConstraints = new GridBagConstraints(4, 0, 1, 1, 0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0);
      legendPanel.add(orangeLabel, orangeLabelConstraints);

      GridBagConstraints grayLabelConstraints = new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0);
      legendPanel.add(grayLabel, grayLabelConstraints);

      legendPanel.setMinimumSize(legendPanel.getPreferredSize());

      return legendPanel;
   }

   /**
    * Same six-column row as createAvcLegendPanel, with Medianet wording on the alert marker and
    * the OK label.
    */
   private JPanel createMedianetLegendPanel() {
      JPanel legendPanel = new JPanel(new GridBagLayout());
      JLabel medianetAlertLabel = new JLabel("* Medianet Alert Enabled");
      JLabel qosAlertLabel = new JLabel("+ QoS Alert Enabled");

      JLabel greenLabel = new JLabel("OK (No Medianet Alerts)", new ColorIcon(MediatraceFlowSegmentImpl.GOOD), SwingConstants.LEFT);
      JLabel redLabel = new JLabel("Threshold Crossing Alert (TCA)", new ColorIcon(MediatraceFlowSegmentImpl.FAILED), SwingConstants.LEFT);
      JLabel orangeLabel = new JLabel("Interface/QoS Policy Drops", new ColorIcon(MediatraceFlowSegmentImpl.WARNING), SwingConstants.LEFT);
      JLabel grayLabel = new JLabel("Unknown", new ColorIcon(MediatraceFlowSegmentImpl.NO_DATA), 10);

      GridBagConstraints medianetAlertLabelConstraints = new GridBagConstraints(0, 0, 1, 1, 0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
      legendPanel.add(medianetAlertLabel, medianetAlertLabelConstraints);

      GridBagConstraints qosAlertLabelConstraints = new GridBagConstraints(1, 0, 1, 1, 0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0);
      legendPanel.add(qosAlertLabel, qosAlertLabelConstraints);

      GridBagConstraints greenLabelConstraints = new GridBagConstraints(2, 0, 1, 1, 0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0);
      legendPanel.add(greenLabel, greenLabelConstraints);

      GridBagConstraints redLabelConstraints = new GridBagConstraints(3, 0, 1, 1, 0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0);
      legendPanel.add(redLabel, redLabelConstraints);

      GridBagConstraints orangeLabelConstraints = new GridBagConstraints(4, 0, 1, 1, 0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0);
      legendPanel.add(orangeLabel, orangeLabelConstraints);

      GridBagConstraints grayLabelConstraints = new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0);
      legendPanel.add(grayLabel, grayLabelConstraints);

      legendPanel.setMinimumSize(legendPanel.getPreferredSize());

      return legendPanel;
   }


   /**
    * Each card is keyed by its technology's display name, and setLegendPanel must be given one of
    * these same strings. Building all three up front turns a flow change into a card switch, and
    * since CardLayout sizes the panel to its largest card the legend height stays the same across
    * flows.
    */
   private JPanel createLegendPanel() {
      JPanel legendPanel = new JPanel(new CardLayout());

      legendPanel.add(createBasicFlowLegendPanel(), FlowTechnologyType.NETFLOW.getDisplayName());
      legendPanel.add(createMedianetLegendPanel(), FlowTechnologyType.MEDIANET.getDisplayName());
      legendPanel.add(createAvcLegendPanel(), FlowTechnologyType.AVC.getDisplayName());

      return legendPanel;
   }

   /**
    * CardLayout.show does nothing for a name that has no card, leaving the current card visible.
    */
   private void setLegendPanel(String flowTechTypeName) {
      CardLayout legendLayout = (CardLayout) (legendPanel.getLayout());
      legendLayout.show(legendPanel, flowTechTypeName);
   }

   /**
    * Three GridBag rows: the flow label, date label and button panel across the top; the scroll
    * pane spanning all three columns and taking all extra height; and the legend across the
    * bottom. The two labels share the extra width, with the date label anchored east toward the
    * buttons.
    */
   private void initLayout() {
      GridBagConstraints flowLabelConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
         , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 0), 0, 0);
      add(flowLabel, flowLabelConstraints);

      GridBagConstraints dateLabelConstraints = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
         , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 0, 6, 6), 0, 0);
      add(dateLabel, dateLabelConstraints);

      GridBagConstraints buttonPanelConstraints = new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
         , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0);
      add(buttonPanel, buttonPanelConstraints);

      GridBagConstraints scrollPaneConstraints = new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0
         , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0);
      add(scrollPane, scrollPaneConstraints);

      GridBagConstraints legendPanelConstraints = new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0
         , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 6, 8), 0, 0);
      add(legendPanel, legendPanelConstraints);
   }

   /**
    * Derives minimum and preferred sizes from the children's preferred sizes and the usable screen
    * area. The minimum width is the largest of 300, the header row and the legend, each plus
    * padding. The preferred width is the table width plus padding, raised to the minimum and kept
    * 100 pixels under the screen width. The minimum height leaves room for everything but the
    * table rows.
    */
   private void setMinimumSize() {
      Dimension tableHeaderSize = table.getTableHeader().getPreferredSize();
      Dimension flowLabelSize = flowLabel.getPreferredSize();
      Dimension dateLabelSize = dateLabel.getPreferredSize();
      Dimension buttonPanelSize = buttonPanel.getPreferredSize();
      Dimension tableSize = table.getPreferredSize();
      Dimension legendSize = legendPanel.getPreferredSize();

      Rectangle maxRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();  //Get the useable screen area excluding task bars, etc.

      int minWidth = 300;
      Insets scrollPaneBorderInsets = scrollPane.getBorder().getBorderInsets(scrollPane);
      // Fixed padding plus the scroll pane's left and right border insets, added in every width
      // check below.
      int horizontalAdjustment = 6 + 8 + scrollPaneBorderInsets.left + scrollPaneBorderInsets.right;
      // Fixed padding plus the scroll pane's top and bottom border insets, used for the height
      // checks.
      int verticalAdjustment = 24 + scrollPaneBorderInsets.top + scrollPaneBorderInsets.bottom;
      int preferredWidth = tableSize.width + horizontalAdjustment;
      int maxWidth = maxRect.width;

      //Make sure the flowLabel, dateLabel and buttonPanel will fit
      if (minWidth < flowLabelSize.width + dateLabelSize.width + buttonPanelSize.width + horizontalAdjustment + 8 + 6) {
         // Example: with 1-pixel scroll pane borders horizontalAdjustment is 6+8+1+1 = 16, and
         // labels 400 and 200 wide with a 180-wide button panel give 400+200+180+16+8+6 = 810,
         // replacing the default 300.
         minWidth = flowLabelSize.width + dateLabelSize.width + buttonPanelSize.width + horizontalAdjustment + 8 + 6;
      }

      //Make sure the legendPanel will fit
      if (minWidth < legendSize.width + horizontalAdjustment + 8 + 8) {
         // Taken only when the legend needs more than the width already required, so it never
         // lowers minWidth.
         minWidth = legendSize.width + horizontalAdjustment + 8 + 8;
      }

      if (preferredWidth < minWidth) {
         // Example: a 600-wide table gives 600+16 = 616, which is raised to the 810 minimum.
         preferredWidth = minWidth;
      }

      boolean hasHorizontalScrollBar = false;
      // Keeps a 100 pixel margin from the screen edge; when capped, the panel is narrower than the
      // table, so a horizontal scroll bar will appear. On an 800 pixel screen the 810 width
      // becomes 700.
      if (maxWidth < preferredWidth + 100) {
         preferredWidth = maxWidth - 100;
         hasHorizontalScrollBar = true;
      }

      // Example: 26 (24 plus 1-pixel top and bottom borders) + 26 for the buttons + 20 for the
      // column header + 16 for the legend = 88, so a 400-tall table gives a preferred height of
      // 488.
      int minHeight = verticalAdjustment + buttonPanelSize.height + tableHeaderSize.height + legendSize.height;
      int preferredHeight = tableSize.height + minHeight;
      int maxHeight = maxRect.height;

      // Capped 100 pixels under the usable height; only an uncapped height gets the horizontal
      // scroll bar's height added, so the bar does not cover the last rows.
      if (maxHeight < preferredHeight + 100) {
         preferredHeight = maxHeight - 100;
      } else if (hasHorizontalScrollBar) {
         preferredHeight += scrollPane.getHorizontalScrollBar().getPreferredSize().height;
      }

      Dimension minimumSize = new Dimension(minWidth, minHeight);
      setMinimumSize(minimumSize);

      Dimension preferredSize = new Dimension(preferredWidth, preferredHeight);
      setPreferredSize(preferredSize);
   }

   private String getFlowString(FlowDescriptor flowDescriptor) {
      final String flowString;
      UnsignedByte protocolNumber = (UnsignedByte)flowDescriptor.getValue(SnmpInfoElements.PROTOCOL.getId());
      // The protocol number is turned into its display name followed by a space; if there is no
      // number or valueOf returns null, no protocol text is shown.
      IpProtocol protocol = (protocolNumber != null) ? IpProtocol.valueOf(protocolNumber.intValue()) : null;
      final String protocolString = (protocol != null) ? protocol.getDisplayName() + " " : "";

      IpAddress sourceIp = (IpAddress)flowDescriptor.getValue(SnmpInfoElements.IPV4_SRC_ADDR.getId());

      // The IPv4 source is used first; the IPv6 element is read only when no IPv4 source is
      // present.
      if (sourceIp == null) {
         sourceIp = (IpAddress)flowDescriptor.getValue(SnmpInfoElements.IPV6_SRC_ADDR.getId());
      }

      // IPv6 addresses are printed with their runs of zeros compressed.
      final String sourceIpString = (sourceIp != null) ? sourceIp.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) : "";

      UnsignedShort sourcePort = (UnsignedShort)flowDescriptor.getValue(SnmpInfoElements.L4_SRC_PORT.getId());
      final String sourcePortString = ((sourcePort != null) ? ":" + sourcePort.toString() : "");

      IpAddress destIp = (IpAddress)flowDescriptor.getValue(SnmpInfoElements.IPV4_DST_ADDR.getId());

      if (destIp == null) {
         destIp = (IpAddress)flowDescriptor.getValue(SnmpInfoElements.IPV6_DST_ADDR.getId());
      }

      final String destIpString = (destIp != null) ? destIp.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) : "";

      UnsignedShort destPort = (UnsignedShort)flowDescriptor.getValue(SnmpInfoElements.L4_DST_PORT.getId());
      final String destPortString = ((destPort != null) ? ":" + destPort.toString() : "");

      UnsignedInteger ssrc = (UnsignedInteger)flowDescriptor.getValue(SnmpInfoElements.RTP_SSRC.getId());
      // The RTP SSRC is appended only when present, set off by five spaces; the five trailing
      // spaces leave a gap before the date label.
      final String ssrcString = ((ssrc != null) ? "     SSRC: " + ssrc.toString() : "");

      flowString = "Flow: " + protocolString + sourceIpString + sourcePortString + " -> " + destIpString + destPortString + ssrcString + "     ";

      return flowString;
   }

   /**
    * Any exception from the parser is logged and replaced by the parser's null-value string, so
    * the date label always gets some text.
    */
   private String getDateString(LongRange timeRange) {
      String timeRangeString;

      try {
         timeRangeString = timeRangeParser.parse(timeRange);
      } catch (Exception e) {
         LOGGER.error("", e);
         timeRangeString = timeRangeParser.getNullValueString();
      }

      return timeRangeString;
   }

   /**
    * Points the existing panel at new data: updates both actions, both labels, the legend card and
    * the table's matrix, then recomputes sizes. The listeners registered in the constructor are
    * left as they were, including the alert trigger ids captured then.
    */
   public void setFlowStatistics(FlowStatisticsUiData flowStatistics) {
      ValidationUtils.checkNull(flowStatistics); //FlowStatisticsUiData is checked for null

      FlowDescriptor flowDescriptor = flowStatistics.getFlowDescriptor();
      InfoElementTableValuesMatrix<FlowPathAnalysisTableContext> valuesMatrix = flowStatistics.getTableValuesMatrix();

      refreshButtonAction.setFlowDescriptor(flowDescriptor);
      showPathButtonAction.setFlowStatistics(flowStatistics);
      flowLabel.setText(getFlowString(flowDescriptor));
      dateLabel.setText(getDateString(flowStatistics.getQueryTimeRange()));

      //Set the appropriate legend
      boolean isMedianetFlow = FlowDescriptorUtils.isMedianetFlowDescriptor(flowDescriptor);
      boolean isAvcFlow = FlowDescriptorUtils.isAvcFlowDescriptor(flowDescriptor);
      // Same legend choice as in the constructor: NetFlow by default, Medianet before AVC.
      String flowTechType = FlowTechnologyType.NETFLOW.getDisplayName();
      if (isMedianetFlow) {
         flowTechType = FlowTechnologyType.MEDIANET.getDisplayName();
      }else if (isAvcFlow) {
         flowTechType = FlowTechnologyType.AVC.getDisplayName();
      }
      setLegendPanel(flowTechType);

      table.setValuesMatrix(valuesMatrix);

      // Sizes depend on the new label texts and table width, so they are recomputed after
      // everything else is set.
      setMinimumSize();
   }

   /**
    * Releases the table and unregisters each listener the constructor added. The released flag
    * turns every later call into a no-op.
    */
   public void release() {
      if (!released) {
         released = true;

         table.release();

         // Null when the constructor registered no alert listener, so there is nothing to remove.
         if (triggerConfigListener != null) {
            alertsManager.removeTriggerConfigListener(triggerConfigListener);
         }

         if (clientPreferencesListener != null) {
            clientPreferences.removeGeneralPreferencesListener(clientPreferencesListener, "useDeviceName");
         }
      }
   }


   /**
    * Repaints the table on any trigger configuration change, because the alert state shown in the
    * table may have changed.
    */
   private class AlertTriggerConfigListener implements TriggerConfigListener {

      private final Set<TriggerId> alertTriggerIds;

      AlertTriggerConfigListener(Set<TriggerId> alertTriggerIds) {
         ValidationUtils.checkNull(alertTriggerIds);
         // Held as an immutable set; a null set is rejected by the check above.
         this.alertTriggerIds = CollectionUtils.toImmutableSet(alertTriggerIds);
      }

      @Override
      public void triggerConfigEvent(TriggerConfigEvent event) {
         TriggerConfig triggerConfig = event.getTriggerConfig();

         //The alerts may have changed so repaint the table, and then repaint again in the swing thread if one of our alert triggers
         //was updated
         table.repaint();

         // Only updates to this flow's triggers queue a second repaint on the event thread, which
         // runs after the events already waiting there.
         if (alertTriggerIds.contains(triggerConfig.getId())) {
            Runnable runnable = new Runnable() {
               @Override
               public void run() {
                  table.repaint();
               }
            };

            SwingUtilities.invokeLater(runnable);
         }
      }
   }


   /**
    * Rebuilds the table columns when the "useDeviceName" preference changes, since device naming
    * affects the column structure. The rebuild runs at once when already on the event thread and
    * is queued there otherwise, because Swing model events belong on that thread.
    */
   private class ClientPreferencesListener implements PreferenceChangeListener {

      @Override
      public void preferenceChange(PreferenceChangeEvent evt) {
         // Compared with the literal key, so this check and the registration and removal calls
         // must all use the same string.
         if (evt.getKey().equals("useDeviceName")) {
            Runnable runnable = new Runnable() {
               @Override
               public void run() {
                  table.fireTableStructureChanged();
               }
            };

            if (SwingUtilities.isEventDispatchThread()) {
               runnable.run();
            } else {
               SwingUtilities.invokeLater(runnable);
            }
         }
      }
   }
}
