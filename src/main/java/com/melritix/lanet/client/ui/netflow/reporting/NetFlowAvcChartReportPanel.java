/*
 * Shows an application-performance flow report: a header collects parameters and starts the run, a
 * private report controller sends progress, error and time-series events, and this panel turns the
 * time-series result into a legend table of top entries and a combined chart. The chart has
 * stacked delay bars above retransmission bars, and both share one date axis. Process events hide
 * the result areas and open a progress dialog. Time-series events fill the table and rebuild the
 * chart, and error events show a dialog. The panel also listens for IP property and preference
 * changes so the table is redrawn, and close() undoes each registration made in the constructor,
 * once. Right-clicking a legend row opens a popup with drilldown and IP-address actions.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.factory.NFReportCommandFactory;
import com.melritix.lanet.client.core.netflow.controller.NFReportController;
import com.melritix.lanet.client.core.netflow.event.NFProcessEvent;
import com.melritix.lanet.client.core.netflow.event.NFReportErrorEvent;
import com.melritix.lanet.client.core.netflow.event.NFTimeSeriesEvent;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTable;
import com.melritix.lanet.client.core.netflow.model.NFClientModel;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.common.ChartUtils;
import com.melritix.lanet.client.ui.ipmapping.PopupIpActionOptions;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexDrilldownBasicPopupFactory;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexDrilldownOptions;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexFlowDrilldownManager;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateDerivedFieldManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableNumberAxis;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.server.rest.flow.ApplicationPerformanceReportUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.stream.Collectors;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Acts as a model and view subscriber of its own controller, and also listens for IP property
 * changes and four general preferences.
 */
public class NetFlowAvcChartReportPanel extends NetFlowReportPanel implements ModelSubscriber, ViewSubscriber,
                                                                              IpAddressPropertiesChangeListener, PreferenceChangeListener {
   
   private static final Logger LOGGER = LogManager.getLogger();
   
   /**
    * How many leading entries, counted across all groups in the event map's iteration order, get a
    * palette color; later entries get no entry in the colors map.
    */
   private static final int TOP_N_DATA = 10;
   /**
    * Upper bound on rows passed to the legend table; collecting stops after the first group that
    * pushes the total past it, and the list is then cut to this size.
    */
   private static final int TOTAL_DISPLAYED_ROWS = 1000;

   private final ClientServices services;
   private final ClientPreferences preferences;
   private final IpAddressProperties ipAddressProperties;
      
   private NetFlowReportHeader netFlowReportHeader;
   private ReportDefinition reportDefinition;   
   private FlexFlowTemplateConfigurationManager flexFlowTemplateConfigMgr;   
   /**
    * Taken from the latest time-series event and read by showPopup; it stays null until the first
    * result arrives, and while null the popup has no drilldown items.
    */
   private FlexMetadata currentFlexMetadata;
   /**
    * Also taken from the latest event, and passed to the drilldown manager when a popup is built.
    */
   private FlexFlowOptionsManager optionsManager;

   protected JPanel chartsPanel;
   protected CustomScrollPane chartsScrollPane;
   protected JPanel legendPanel;
   private CustomScrollPane legendScrollPane;
   private FlexFlowTable legendTable;
   private ReportingFlexFlowTableModel tableModel;
   
   private FlexFlowDrilldownManager drilldownManager;

   /**
    * Set at the end of close() so a second call returns early instead of removing listeners and
    * disposing the controller again.
    */
   private boolean closed;
   
   public NetFlowAvcChartReportPanel(NetFlowReportFrame netFlowReportFrame, ClientServices services, NFReportController controller, ReportDefinition reportDefinition, NetFlowReportHeaderConfig headerConfig, NetFlowReportParameters defaultParams, boolean paramsTakePrecedence) {
      // Builds a separate controller with a fresh NFClientModel, reusing the given controller's
      // device serial and its NF service, async service and stream sender, so this panel's runs
      // and events stay apart from the caller's. Only this copy is subscribed to and later
      // disposed.
      this.controller = new NFReportController(controller.getDeviceSerial(), new NFClientModel(services), new NFReportCommandFactory(controller.getCommandFactory().getNfService(), controller.getCommandFactory().getNfServiceAsync(), controller.getCommandFactory().getClientStreamSender()));
      this.reportDefinition = reportDefinition;
      this.services = services;
      this.preferences = services.getClientPreferences();
      this.flexFlowTemplateConfigMgr = new ClientFlexFlowTemplateConfigurationManager(services);
      this.controller.addSubscriber(this);

      // The IP properties service may be absent, so the listener is only added when it exists, and
      // close() makes the same check before removing it.
      ipAddressProperties = services.getIpAddressProperties();
      if (ipAddressProperties != null) {
         ipAddressProperties.addChangeListener(this);
      }

      // These four keys must match the four removed in close(); a change to any of them reaches
      // preferenceChange, which refreshes the table.
      preferences.addGeneralPreferencesListener(this, "useDnsLookup");
      preferences.addGeneralPreferencesListener(this, "useIpBlacklist");
      preferences.addGeneralPreferencesListener(this, "useIpMapping");
      preferences.addGeneralPreferencesListener(this, "useVsomMapping");
      
      // The header gets the private controller, so runs started from its execute button produce
      // the events handled in update().
      this.netFlowReportHeader = new NetFlowReportHeader(this, services, this.controller, reportDefinition, headerConfig, defaultParams, paramsTakePrecedence);
      // Three rows: header (fixed height), charts scroll pane (takes extra height), then the
      // legend panel's first place.
      setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1][]"));
      setBackground(Color.WHITE);
      add(netFlowReportHeader.getHeaderPanel(), "flowx,wrap");
      // Puts the legend in row 2 for now; once results arrive, updateChartsPanel moves it into
      // chartsPanel, because a Swing component can have only one parent.
      addLegendTablePanel();
      // Charts
      chartsPanel = new JPanel();
      chartsPanel.setBackground(Color.WHITE);
      // Row 0 holds the combined chart and row 1 the legend panel that updateChartsPanel moves in.
      chartsPanel.setLayout(new MigLayout("", "[grow, fill]", "[grow,fill][grow,fill][]"));
      chartsScrollPane = new CustomScrollPane(chartsPanel);
      chartsScrollPane.setBorder(null);
      add(chartsScrollPane, "cell 0 1, grow");
      this.netFlowReportFrame = netFlowReportFrame;
      // The report frame also subscribes to the private controller; close() removes it again.
      this.controller.addSubscriber(netFlowReportFrame);
      this.drilldownManager = new FlexFlowDrilldownManager(this.controller, this.services);
      this.drilldownManager.setIncludeFlexFilterFieldOption(true);
      // The header serves as the flex search source for drilldowns.
      this.drilldownManager.setFlexSearchVendor(netFlowReportHeader);
   }
   
   // Table with all top N data
   protected void addLegendTablePanel() {
      // Width 0 with a 300 pixel height, so MigLayout's fill sets the width and the table area
      // keeps a fixed height.
      legendPanel = new JPanel();
      legendPanel.setPreferredSize(new Dimension(0, 300));
      add(legendPanel, "cell 0 2,growx");
      // With hidemode 3, the hidden panel takes no space until the first result makes it visible.
      legendPanel.setLayout(new MigLayout("hidemode 3", "[fill, grow]", "[fill][fill, grow]"));
      legendPanel.setBackground(Color.WHITE);

      legendTable = createLegendTable();
      legendTable.setFillsViewportHeight(true);

      legendScrollPane = new CustomScrollPane(legendTable);
      legendPanel.add(legendScrollPane, "cell 0 1, grow");
      legendScrollPane.setViewportView(legendTable);

      // Configure the table
      legendTable.setPreferredScrollableViewportSize(legendPanel.getPreferredSize());
      
      // Stays hidden until handleTimeSeriesEvent shows it.
      legendPanel.setVisible(false);
   }
   
   
   protected FlexFlowTable createLegendTable() {
      // The model starts with an empty template named "empty"; real columns arrive with the first
      // time-series event via updateTemplateConfigurationFlex.
      this.tableModel = new ReportingFlexFlowTableModel(services, new FlexFlowTemplateConfiguration("empty"));
      // Assigns the field as well as returning it, so tableModel and legendTable both refer to
      // this new pair.
      legendTable = new ReportingFlexFlowTable(tableModel);
      ((ReportingFlexFlowTable)legendTable).setFieldNameMap(reportDefinition.getDisplayNames());
      legendTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      legendTable.setShowGrid(true);
      legendTable.setFont(ReportViewConstants.TABLE_FONT);
      legendTable.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);


      legendTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      legendTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

      // Only a right click opens the popup, at the click point in table coordinates.
      legendTable.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isRightMouseButton(e)) {
               showPopup(e.getPoint());
            }
         }
      });
      return legendTable;
   }

   /**
    * Removing first means that calling this again does not leave a second registration of this
    * panel.
    */
   @Override
   public void addToController() {
      this.controller.removeSubscriber(this);
      this.controller.addSubscriber(this);
   }
   
   @Override
   public void removeFromController() {
      this.controller.removeSubscriber(this);
   }

   /**
    * Any error event ends the run: the progress dialog closes and the execute button is enabled
    * again. Interface filter resolution errors get a formatted informational message, a missing
    * throwable gets a generic text, and any other error shows the throwable's own message as an
    * error dialog.
    */
   public void update(ViewEvent event) {
      if (event instanceof NFReportErrorEvent) {
         closeProgressDialog();
         netFlowReportHeader.enableExecuteButton();
         
         Throwable throwable = ((NFReportErrorEvent)event).getError();
         
         if (throwable instanceof InterfaceFilterResolutionException) {
            String message = DisplayFilterUiUtilities.getInterfaceFilterResolutionExceptionStatusMessage((InterfaceFilterResolutionException)throwable);
            JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.INFORMATION_MESSAGE);
         }
         else {
            String message;
            if (throwable == null) {
               message = "An unknown error occurred."; 
               JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.ERROR_MESSAGE);
            }
            else {
               message = throwable.getMessage();
               JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.ERROR_MESSAGE);
            }
         }
      }
   }

   /**
    * Any process event except HISTORICAL_ENTRY_COUNT_WITHIN_DAY hides both result areas and opens
    * the progress dialog, and a time-series event shows them again before rendering. All other
    * model events are ignored.
    */
   public void update(ModelEvent event) {

      if (event instanceof NFProcessEvent && NFCommands.HISTORICAL_ENTRY_COUNT_WITHIN_DAY != ((NFProcessEvent) event).getCommandType()) {
         chartsScrollPane.setVisible(false);
         legendScrollPane.setVisible(false);
         NFProcessEvent processEvent = (NFProcessEvent) event;
         openProgressDialog(processEvent, true);
         netFlowReportHeader.enableExecuteButton();
      } else if (event instanceof NFTimeSeriesEvent) {
         chartsScrollPane.setVisible(true);
         legendScrollPane.setVisible(true);
         handleTimeSeriesEvent((NFTimeSeriesEvent) event);
      }
   }

   /**
    * Turns one result into the legend table and the combined chart, and records the event's
    * metadata and options manager for later popups. All chart content is built again from scratch
    * on each event.
    */
   private void handleTimeSeriesEvent(NFTimeSeriesEvent event) {
      // Table columns are the report's display fields, in the report definition's order, found in
      // the "ALL" configuration; ids with no field there are skipped.
      FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigMgr.getFlexFlowTemplateConfiguration("ALL");      
      FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration("DYNAMIC_TOP_ANALYSIS");
      HashSet<InfoElementId> infoElementIdsFromTemplate = new HashSet<>();
      List<InfoElementId> displayInfoElementIds = reportDefinition.getDisplayInfoElementIds();
      for (InfoElementId infoElementId : displayInfoElementIds) {
         FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(infoElementId);
         if (field != null) {
            dynamicConfig.addFlexFlowTemplateField(field);
         }
      }
      List<FlexDataEntry> allEntries = new ArrayList<>();
      int index = 0;
      Map<UUID, Color> colorsMap = new HashMap<>();
      List<Color> colors = ColorUtils.getColors();
      // Groups of entries keyed by an Integer; they are read in the map's own iteration order.
      Map<Integer, List<FlexDataEntry>> totalsNew = event.getTopNNetflowEntries();
      currentFlexMetadata = event.getMetadata();
      optionsManager = event.getFlexFlowOptionsManager();

      // Every entry in a group is added, and the size check only runs after the whole group. For
      // example, with groups of 600 entries the second group brings the total to 1200, the loop
      // stops, and the table later gets the first 1000 rows.
      for (Map.Entry<Integer, List<FlexDataEntry>> entry :totalsNew.entrySet()) {
         List<FlexDataEntry> netFlowEntries = entry.getValue();
         allEntries.addAll(netFlowEntries);
         for (FlexDataEntry netFlowEntry : netFlowEntries) {
            // Template ids from every collected entry feed the derived-field lookup, including
            // entries after the first ten.
            infoElementIdsFromTemplate.addAll(netFlowEntry.getTemplate());
            // The index runs across groups. With groups of 6 and 7 entries, all six of the first
            // group and the first four of the second get colors 0 to 9, and the last three get
            // none.
            if (index >= TOP_N_DATA) {
               continue;
            }
            // Needs a palette of at least TOP_N_DATA colors; an entry whose id repeats keeps the
            // color of its last position.
            colorsMap.put(netFlowEntry.getId(), colors.get(index));
            index++;
         }
         if (allEntries.size() > TOTAL_DISPLAYED_ROWS) { 
            break;
         }
      }
      
      FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
      // Derived fields come from the full configuration and the ids seen in the entries; hidden
      // ones are dropped, and the rest are added after the display fields.
      Collection<FlexFlowTemplateField> derivedFields = derivedFieldManager.getDerivedFields(allFields, infoElementIdsFromTemplate);

      dynamicConfig.addFlexFlowTemplateFields(derivedFields.stream().filter(derivedField -> !reportDefinition.isHiddenInfoElement(derivedField.getInfoElementId())).collect(Collectors.toList()));

      
      // The colors map only reaches the table when it is a ChartingFlexFlowTable.
      if (legendTable instanceof ChartingFlexFlowTable) {
         ChartingFlexFlowTable chartingTable = (ChartingFlexFlowTable) legendTable;
         chartingTable.setColorsMap(colorsMap);
      }
      List<FlexDataEntry> entriesForTable;
      if (allEntries.size() > TOTAL_DISPLAYED_ROWS) {
         // subList gives a view of the first 1000 entries of allEntries.
         entriesForTable = allEntries.subList(0, TOTAL_DISPLAYED_ROWS);
      } else {
         entriesForTable = allEntries;
      }
      
      legendTable.updateTemplateConfigurationFlex(dynamicConfig, event.getFlexFlowOptionsManager(), entriesForTable);
      legendPanel.setVisible(true);

      // The sort option currently set in the header picks both the series keys and whether the
      // delay plot uses maximum or regular delays.
      TotalDataSortBy totalDataSortBy = netFlowReportHeader.getCurrentParameters().getSortBy();
      Map<Integer, FlexAggregatorDatasets> flexDatasets = event.getFlexDatasets();
      Map<TotalDataSortBy, TreeMap<Long, Number>> keyedTimeSeriesMap = ApplicationPerformanceReportUtils.createKeyedTimeSeriesDataMap(totalDataSortBy, flexDatasets);

      // removeAll also takes the legend panel out of chartsPanel; updateChartsPanel puts it back
      // below the new chart.
      chartsPanel.removeAll();
      netFlowReportHeader.setBinTimeInterval(event.getBinInterval());
      netFlowReportHeader.setCustomTimeLabel();

      legendPanel.setVisible(true);

      // Create charts
      XYPlot netDelayPlot = createNetworkDelayPlot(totalDataSortBy, keyedTimeSeriesMap);
      // Single black retransmission series, with its y-axis labels formatted for AVC_RETRANS.
      XYPlot retransPlot = createPlot(TotalDataSortBy.AVC_RETRANS, keyedTimeSeriesMap, Color.BLACK, ApplicationPerformanceReportUtils.RETRANSMISSIONS_Y_AXIS_LABEL);
      
      XYPlot[] plots = { netDelayPlot, retransPlot };

      ChartPanel combinedChart = createCombinedXYChart(plots, "");

      JFreeChart chart = combinedChart.getChart();

      // Only the delay plot's legend items are collected, so the retransmission series has no
      // entry in the chart legend.
      LegendItemCollection legendItems = new LegendItemCollection();

      legendItems.addAll(netDelayPlot.getLegendItems());

      LegendItemSource source = new LegendItemSource() {
         
         @Override
         public LegendItemCollection getLegendItems() {
            return legendItems;
         }
      };

      // Replaces the default legend that createCombinedXYChart turned on with one built from the
      // collected items, shown at the bottom with a one-pixel border.
      chart.removeLegend();
      chart.addLegend(new LegendTitle(source));
      chart.getLegend().setPosition(RectangleEdge.BOTTOM);
      chart.getLegend().setBorder(1, 1, 1, 1);

      // The chart takes row 0 and updateChartsPanel adds the legend panel in row 1, then lays the
      // panel out again.
      chartsPanel.add(combinedChart, "cell 0 0");
      updateChartsPanel();
      
      // The progress dialog closes only after the table and chart are in place.
      closeProgressDialog();
   }

   @Override
   public void close() {
      // Logs even when already closed, because the check comes after the log call.
      LOGGER.debug("closing NetFlowAvcChartReportPanel");
      if (closed) {
         return;
      }

      // Undoes each registration made in the constructor: both controller subscribers, the IP
      // properties listener and the same four preference keys.
      controller.removeSubscriber(this);
      controller.removeSubscriber(netFlowReportFrame);
      if (ipAddressProperties != null) {
         ipAddressProperties.removeChangeListener(this);
      }
      preferences.removeGeneralPreferencesListener(this, "useDnsLookup");
      preferences.removeGeneralPreferencesListener(this, "useIpBlacklist");
      preferences.removeGeneralPreferencesListener(this, "useIpMapping");
      preferences.removeGeneralPreferencesListener(this, "useVsomMapping");

      netFlowReportHeader.cleanup();

      // Disposes the private controller built in the constructor, not the one passed in.
      controller.disposeController();
      closed = true;
   }
   
   @Override
   public boolean isClosed() {
      return closed;
   }   

   @Override
   public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {
      // invokeLater runs the repaint on the Swing event thread, whatever thread delivers the
      // property change.
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            legendScrollPane.repaint();
         }
      });
   }

   @Override
   public void preferenceChange(PreferenceChangeEvent ev) {
      // Fires a full data-changed event on the event thread so every legend cell is drawn again
      // with the new preference.
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            tableModel.fireTableDataChanged();
         }
      });
   }
   
   /**
    * Builds a one-series plot; the color is keyed by the display string because createXYPlot looks
    * colors up by each series' display string.
    */
   private XYPlot createPlot(TotalDataSortBy dataType, Map<TotalDataSortBy, TreeMap<Long, Number>> keyedTimeSeriesMap, Color color, String yAxisLabel) {
       
      ValidationUtils.checkNull(dataType);
      ValidationUtils.checkNull(keyedTimeSeriesMap);
      ValidationUtils.checkNull(color);
      ValidationUtils.checkNull(yAxisLabel);
      Map<String, Color> colorsMap = new HashMap<>();
      colorsMap.put(dataType.getDisplayString(), color);
      TimeTableXYDataset chartDataset = createDataset(keyedTimeSeriesMap, dataType);
      TotalDataSortBy[] series = {dataType};
      return createXYPlot(chartDataset, yAxisLabel, series, dataType, colorsMap);
   }

   /**
    * Any of the four MAX sort options selects the maximum client, server and application delays;
    * every other option selects the regular delays. For example, AVC_NETWORK_DELAY_MAX gives the
    * three MAX client, server and application series.
    */
   private XYPlot createNetworkDelayPlot(TotalDataSortBy sortBy, Map<TotalDataSortBy, TreeMap<Long, Number>> keyedTimeSeriesMap) {
      ValidationUtils.checkNull(sortBy);
      ValidationUtils.checkNull(keyedTimeSeriesMap);
      
      TotalDataSortBy[] delays;
      switch (sortBy) {
         case AVC_NETWORK_DELAY_MAX:
         case AVC_SERVER_DELAY_MAX:
         case AVC_CLIENT_DELAY_MAX:
         case AVC_APP_DELAY_MAX:
            delays = new TotalDataSortBy[] { TotalDataSortBy.AVC_CLIENT_DELAY_MAX, TotalDataSortBy.AVC_SERVER_DELAY_MAX, TotalDataSortBy.AVC_APP_DELAY_MAX };
            break;
         default:
            delays = new TotalDataSortBy[] { TotalDataSortBy.AVC_CLIENT_DELAY, TotalDataSortBy.AVC_SERVER_DELAY, TotalDataSortBy.AVC_APP_DELAY };
            break;
      }     
      Map<String, Color> colorsMap = new HashMap<>();
      // Colors follow position: client orange, server blue, application green.
      colorsMap.put(delays[0].getDisplayString(), new Color(255, 131, 0));
      colorsMap.put(delays[1].getDisplayString(), new Color(0, 0, 255));
      colorsMap.put(delays[2].getDisplayString(), new Color(0, 255, 0));
      // Throws IllegalArgumentException when the map is non-empty but lacks one of the three keys.
      TimeTableXYDataset netDelayChartDataset = createDataset(keyedTimeSeriesMap, delays);
      
      // Tick labels use AVC_NETWORK_DELAY formatting for both the regular and the MAX sets.
      return createXYPlot(netDelayChartDataset, "Network & Application Delay", delays, TotalDataSortBy.AVC_NETWORK_DELAY, colorsMap);
   }

   /**
    * Stacked bars per time bin; series paint is set by index, in the order of the given array,
    * which is also the order createDataset adds the series.
    */
   private XYPlot createXYPlot(TimeTableXYDataset dataset, String yAxisLabel, TotalDataSortBy[] series, TotalDataSortBy dataType, Map<String, Color> colorsMap) {   
      ValidationUtils.checkNull(colorsMap);
      
      ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
      dateAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
      
      ZoomableNumberAxis numberAxis = new ZoomableNumberAxis(yAxisLabel);

      // A margin of 0.1 trims each bar by ten percent of its bin width.
      StackedXYBarRenderer renderer = new StackedXYBarRenderer(0.1);
      renderer.setDrawBarOutline(false);
      renderer.setShadowVisible(false);
      
      XYPlot plot = new XYPlot(dataset, dateAxis, numberAxis, renderer);
      plot.setBackgroundPaint(Color.WHITE);
      plot.setDomainGridlinePaint(Color.WHITE);
      plot.setRangeGridlinePaint(Color.BLACK);
      plot.setRangeGridlinesVisible(true);

      for (int index = 0; index < series.length; index++) {
         plot.getRenderer().setSeriesPaint(index, colorsMap.get(series[index].getDisplayString()));         
      }
      // Swaps the axis's tick unit choices for ones whose labels are formatted for dataType.
      setupRangeAxis((NumberAxis) plot.getRangeAxis(), dataType);  

      return plot;
   }

   /**
    * Puts the plots under one shared date axis, each with weight 1 so they split the height
    * equally, and adds a popup with reset-zoom and save-chart items.
    */
   public ChartPanel createCombinedXYChart(XYPlot[] plots, String chartTitle) {

      ZoomableDateAxis dateAxis = new ZoomableDateAxis("Date");
      dateAxis.setDateFormatOverride(ReportViewConstants.DATE_FORMAT);
      dateAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);

      CombinedDomainXYPlot plot = new CombinedDomainXYPlot(dateAxis);

      // Add the main charts from top to bottom
      for (int idx = plots.length; idx > 0; idx--) {
         plot.add(plots[plots.length - idx], 1);
      }

      // Leaves 25 units of space between the stacked plots.
      plot.setGap(25);

      // Zero margins let the first and last bins reach the ends of the axis.
      plot.getDomainAxis().setUpperMargin(0);
      plot.getDomainAxis().setLowerMargin(0);


      // Passing true creates a default legend, which handleTimeSeriesEvent replaces.
      JFreeChart chart = new JFreeChart(chartTitle, ReportViewConstants.CHART_LABEL_FONT, plot, true);
      chart.setBackgroundPaint(Color.WHITE);

      final ChartPanel panel = new ChartPanel(chart);
      panel.setMinimumSize(new Dimension(200, 400));

      // A new empty popup stands in for ChartPanel's default menu, so only the two items below
      // appear.
      JPopupMenu popupMenu = new JPopupMenu();
      panel.setPopupMenu(popupMenu);
      
      JMenuItem resetZoomMenuItem = new JMenuItem(ReportViewConstants.RESET_ZOOM);
      resetZoomMenuItem.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Drops any zoom and goes back to automatic axis ranges.
            panel.restoreAutoBounds();
         }
      });
      panel.getPopupMenu().add(resetZoomMenuItem);

      panel.getPopupMenu().add(ChartUtils.createSaveChartMenuItem(services, this, chart, 1000, 1500));

      return panel;
   }

   protected void updateChartsPanel() {
      // Re-adds the legend panel after removeAll dropped it; adding moves it from any earlier
      // parent.
      chartsPanel.add(legendPanel, "cell 0 1");

      // On refresh, make sure chart panel visible
      chartsPanel.setVisible(true);

      // Invalidating and then validating lays out the new chart and legend right away.
      chartsPanel.invalidate();
      chartsPanel.validate();
   }

   /**
    * One series per data type, named by its display string, with a point at each time key. An
    * empty map passes the key check and gives an empty dataset, and a type with no map adds
    * nothing.
    */
   private TimeTableXYDataset createDataset(Map<TotalDataSortBy, TreeMap<Long, Number>> keyedTimeSeriesMap, TotalDataSortBy... dataTypes) {
      ValidationUtils.checkNull(keyedTimeSeriesMap);
      ValidationUtils.checkNull(dataTypes);
      // The exception message shows the array object itself, not its elements.
      if (!keyedTimeSeriesMap.isEmpty() && !keyedTimeSeriesMap.keySet().containsAll(Arrays.asList(dataTypes))) {
         throw new IllegalArgumentException("dataTypes contains values that are not keys in keyedTimeSeriesMap: dataTypes=" + dataTypes + ", keys=" + keyedTimeSeriesMap.keySet());
      }

      TimeTableXYDataset dataset = new TimeTableXYDataset();

      for (TotalDataSortBy dataType : dataTypes) {
         String description = dataType.getDisplayString();
         TreeMap<Long, Number> timeSeriesMap = keyedTimeSeriesMap.get(dataType);
         if (timeSeriesMap != null) {
            for (Map.Entry<Long, Number> timeSeriesEntry : timeSeriesMap.entrySet()) {
               dataset.add(new FixedMillisecond(timeSeriesEntry.getKey().longValue()), timeSeriesEntry.getValue().doubleValue(), description);
            }

            // Close the series with a zero value one second after the last entry
            if (!timeSeriesMap.isEmpty()) {
               // For example, a last key of 60000 ms adds a zero point at 61000 ms for that
               // series.
               dataset.add(new FixedMillisecond(timeSeriesMap.lastKey() + 1000), 0.0, description);
            }
         }
      }

      return dataset;
   }

   /**
    * Setup range axis tick units.
    * 
    * @param rangeAxis the number axis.
    * @param dataType the data type.
    */
   protected void setupRangeAxis(NumberAxis rangeAxis, TotalDataSortBy dataType) {
      // Override every axis with custom axis tick units
      TickUnits standardUnits = new TickUnits();
      // Nineteen units, powers of ten from 1 to 10^18, all formatted for one data type; from these
      // the axis picks a size that fits its range.
      standardUnits.add(new CustomTickUnit(1, dataType));
      standardUnits.add(new CustomTickUnit(10, dataType));
      standardUnits.add(new CustomTickUnit(100, dataType));
      standardUnits.add(new CustomTickUnit(1000, dataType));
      standardUnits.add(new CustomTickUnit(10000, dataType));
      standardUnits.add(new CustomTickUnit(100000, dataType));
      standardUnits.add(new CustomTickUnit(1000000, dataType));
      standardUnits.add(new CustomTickUnit(10000000, dataType));
      standardUnits.add(new CustomTickUnit(100000000, dataType));
      standardUnits.add(new CustomTickUnit(1000000000, dataType));
      standardUnits.add(new CustomTickUnit(10000000000L, dataType));
      standardUnits.add(new CustomTickUnit(100000000000L, dataType));
      standardUnits.add(new CustomTickUnit(1000000000000L, dataType));
      standardUnits.add(new CustomTickUnit(10000000000000L, dataType));
      standardUnits.add(new CustomTickUnit(100000000000000L, dataType));
      standardUnits.add(new CustomTickUnit(1000000000000000L, dataType));
      standardUnits.add(new CustomTickUnit(10000000000000000L, dataType));
      standardUnits.add(new CustomTickUnit(100000000000000000L, dataType));
      standardUnits.add(new CustomTickUnit(1000000000000000000L, dataType));
      rangeAxis.setStandardTickUnits(standardUnits);
   }

   @Override
   protected NetFlowReportParameters getCurrentParameters() {
      // The header's current, possibly unrun, settings; getLastUsedParameters returns those of the
      // last run.
      return netFlowReportHeader.getCurrentParameters();
   }
   
   @Override
   protected NetFlowReportParameters getLastUsedParameters() {
      return netFlowReportHeader.getLastUsedParameters();
   }
   
   @Override
   protected ReportDefinition getReportDefinition() {
      return reportDefinition;
   }

   /**
    * Inner class whose tick labels are formatted for the data type, so axis values read in that
    * type's units.
    */
   class CustomTickUnit extends NumberTickUnit {
      private final TotalDataSortBy dataType;

      public CustomTickUnit(double size, TotalDataSortBy dataType) {
         super(size);
         this.dataType = dataType;
      }

      @Override
      public String valueToString(double value) {
         return NetFlowChartPanelUtil.getFormattedValueText(value, dataType);
      }
   }

   /**
    * Formats the hovered item's Y value for a single data type, using the same helper as the tick
    * labels.
    */
   protected class CustomTimeSeriesToolTipGenerator implements XYToolTipGenerator {

      private TotalDataSortBy dataType;

      CustomTimeSeriesToolTipGenerator(TotalDataSortBy dataType) {
         this.dataType = dataType;
      }

      @Override
      public String generateToolTip(XYDataset dataset, int series, int item) {
         Number value = dataset.getY(series, item);
         return NetFlowChartPanelUtil.getFormattedValueText(value, dataType);
      }
   }

   private void showPopup(Point point) {

      // The click point gives a view row and column, and getActualRowAt maps the row to the
      // model's index.
      int row = legendTable.rowAtPoint(point);
      int column = legendTable.columnAtPoint(point);
      int actualRowIndex = legendTable.getActualRowAt(row);

      // -1 marks a click where no row maps to the model, such as the empty area below the rows,
      // and no popup is shown.
      if (actualRowIndex == -1) {
         return;
      }

      NetFlowEntry flow = tableModel.getFlowAtRowIndex(actualRowIndex);

      IpAddress srcIp = null;
      IpAddress destIp = null;
      // Either address field may be missing from the flow, leaving that IpAddress null.
      FFIpAddress srcIPAddress = flow.getSrcIPAddress();
      if (srcIPAddress != null) {
         srcIp = srcIPAddress.getObjectValue();
      }
      FFIpAddress destIPAddress = flow.getDstIPAddress();
      if (destIPAddress != null) {
         destIp = destIPAddress.getObjectValue();
      }

      JPopupMenu popup = new JPopupMenu();
      // The header label shows the system name of the device in the current parameters.
      MenuUtils.addDevicePopupMenuHeaderLabel(netFlowReportHeader.getCurrentParameters().getDeviceInfo().getDeviceSystemName(), popup);


      FlexFlowTemplateField fld = tableModel.getFlexFlowTemplateFieldFor(column);
      InfoElementId infoElementId = null;
      // Drilldown items need both a field for the clicked column and metadata from a result. If
      // the flow does not hold that field's info element, the method returns without showing any
      // popup.
      if (fld != null && currentFlexMetadata != null) {
         infoElementId = fld.getInfoElementId();
         if (!flow.getDataRecord().hasInfoElementId(infoElementId)) {
            return;
         }
         Object value = tableModel.getValueAt(fld, flow);
         FlexMetadata metadata = currentFlexMetadata;

         // The manager is given the latest options, parameters and report definition before each
         // popup, since these can change between runs.
         drilldownManager.setFlexFlowOptionsManager(optionsManager);
         drilldownManager.setCurrentParameters(getCurrentParameters());
         drilldownManager.setCurrentReportDefinition(reportDefinition);
         // We get the list of drilldowns and then add them as basic options
         List<FlexDrilldownOptions> ddOptions = drilldownManager.createDrilldownOptions(infoElementId, value, flow, metadata);

         FlexDrilldownBasicPopupFactory.addBasicDrilldownPopups(popup, ddOptions);
      }

      popup.addSeparator();
      // The separator and the IP action helper are added even when no drilldown items were added.
      PopupIpActionOptions options = new PopupIpActionOptions(SwingUtilities.getWindowAncestor(this), popup, null, services);

      // Add IP properties menu items
      if ((infoElementId != null) && SnmpInfoElements.IPV4_SRC_ADDR.getId().equals(infoElementId) && (srcIp != null)
            && (srcIp.getVersion().equals(IpAddress.IpAddressVersion.IPV4) || srcIp.getVersion().equals(IpAddress.IpAddressVersion.IPV6))) {
         options.addItems(srcIp.getIpv4Address().format());
      } else if ((infoElementId != null) && SnmpInfoElements.IPV4_DST_ADDR.getId().equals(infoElementId) && (destIp != null)
            && (destIp.getVersion().equals(IpAddress.IpAddressVersion.IPV4) || destIp.getVersion().equals(IpAddress.IpAddressVersion.IPV6))) {
         options.addItems(destIp.getIpv4Address().format());
      }

      // Shown at the click point relative to the legend table.
      popup.show(legendTable, point.x, point.y);
   }

   @Override
   public NetFlowReportHeader getReportHeader() {
      return netFlowReportHeader;
   }

   @Override
   protected CommandResult getResult() {
      // Reads the result from the controller field, cast to NFReportController.
      return ((NFReportController) controller).getResult();
   }

   @Override
   protected List<NetFlowEntry> getTopN() {
      return null;
   }

   @Override
   protected void exportTableDataToCsv(File file) {
      // The legend table model writes its data to the chosen file.
      tableModel.saveData(file);
   }

   @Override
   protected NFReportController getController() {
      return null;
   }
}
