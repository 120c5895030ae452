/*
 * Shows a Swing report panel listing the top interface drops, with a header for choosing the
 * device, direction, search string and time range, and a table below it. Running the report builds
 * a QosCancellable query from the header and the report params, runs it in a document-modal
 * progress window, converts the returned inbound or outbound data into flex table entries and
 * shows the table. A shared cancel flag is set by the cancellable and read after the query
 * returns, so a cancelled run hides the table and clears the top-N result. Right-clicking the
 * table opens a menu to drill down into an interface report or export to CSV.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.jidesoft.grid.TableModelWrapperUtils;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTable;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTableModel;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.qos.reporting.action.QosDrillDownReportAction;
import com.melritix.lanet.client.ui.qos.reporting.action.QosExportReportAction;
import com.melritix.lanet.client.ui.qos.reporting.tables.QosTopInterfaceDropsTable;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.TopNReportData;
import com.melritix.lanet.commons.core.qos.flex.QosQueryDataFlexHelper;
import com.melritix.lanet.commons.core.qos.flex.QosQueryDataNameMappings;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;
import com.melritix.lanet.remote.dashboard.combined.SystemFlexEntryUtils;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

/**
 * QOS Report showing the top Interface Drops
 */

public class QosTopInterfaceDropPanel extends QosBaseReportPanel<QosReport> implements TopNReport {
	
	private static final long serialVersionUID = 1L;
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	private static final String REPORT_TITLE = "Top Interface Drops";
	
	private final ClientServices services;
	private final QosReport qosReport;
	private QosReportParams qosReportParams;
	private QosTopReportHeader qosReportHeader;
	/**
	 * The results table; it stays hidden until a run finishes without being cancelled, and
	 * getPrintReport relies on that visibility.
	 */
	private QosTopInterfaceDropsTable chartsPanel;
	/**
	 * Top-N result handed out by getTopNResult; its model is the table's chart data after a
	 * completed run, or null after a cancelled one.
	 */
	private TopNReportData results;
	/**
	 * Set by QosCancellable.cancel and reset to false before and after each run; it decides
	 * whether the new table contents are shown.
	 */
	private boolean cancel = false;
	
	public QosTopInterfaceDropPanel(ClientServices services, QosReport qosReport) {
		this.qosReport = qosReport;
		QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
		qosReportHeader = new QosTopReportHeader(services, qosReport, null, QosTopInterfaceDropPanel.class, REPORT_TITLE, qosReportHeaderConfig);
		this.services = services;
		this.qosReportParams = qosReport.getQosReportParams();
		
		// One growing column; the header row does not grow while the table row takes the remaining
		// height.
		setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1]"));
		setBackground(Color.WHITE);
		add(qosReportHeader.getHeaderPanel(), "flowx,wrap");
		chartsPanel = new QosTopInterfaceDropsTable(services);
		chartsPanel.setVisible(false);
		add(chartsPanel, "cell 0 1, growy");
		// The header's execute control runs QosExReportAction2, which is also the path
		// clickExecuteButton takes.
		qosReportHeader.setExecutionAction(new QosExReportAction2());
	
		results = new TopNReportData();
		
		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (SwingUtilities.isRightMouseButton(event)) {
					JPopupMenu optionsMenu = new JPopupMenu();
					// Drill-down params start from the report's current params and are then given
					// the clicked row's interface and device serial.
					QosReportParams drillDownParams = new QosReportParams(qosReportParams);

					FlexTable table = chartsPanel.getTable();
					int selectedRow = table.getActualRowAt(table.rowAtPoint(event.getPoint()));
					FlexTableModel tableModel = chartsPanel.getTableModel();
					
					int actualRow = TableModelWrapperUtils.getActualRowAt(tableModel, selectedRow);
					// A point that maps to no model row yields -1, and then only the export item
					// is offered.
					if (actualRow != -1) {
						SystemFlexEntry entry = tableModel.getEntryAt(actualRow);
						FlexDataEntry aggEntry = entry.getAggregateEntry();

						FFInterface ffInterface = (FFInterface) aggEntry.getFieldValue(SnmpInfoElements.OUTPUT_SNMP, new FFInterface(new byte[]{0}));
						FlexFlowOptionsManager flexFlowOptionsManager = tableModel.getFlexFlowOptionsManager();
						// Attaches the output-interface mapping from the table model's options
						// manager, so the interface value placed in the drill-down params comes
						// out mapped.
						ffInterface.setFlexFlowOptionsMapper(flexFlowOptionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId()));

						drillDownParams.setDeviceInterface(ffInterface.getObjectValue());
						drillDownParams.setDeviceSerial(aggEntry.getDeviceSerial());

						// For example, if the interface type's display name is "Interface", the
						// menu item reads "Interface Report".
						String actionName = QosReportType.INTERFACE.getDisplayName() + " Report";
						JMenuItem drillDown = new JMenuItem(actionName);
						QosDrillDownReportAction drillDownAction = new QosDrillDownReportAction(actionName, drillDownParams,services, QosReportType.INTERFACE);
						drillDown.addActionListener(drillDownAction);
						optionsMenu.add(drillDown);
					}
					
					JMenuItem export = new JMenuItem("Export to CSV");
					ReportFrame reportFrame = (ReportFrame) SwingUtilities.getAncestorOfClass(ReportFrame.class, QosTopInterfaceDropPanel.this);
					QosExportReportAction action = new QosExportReportAction(services, reportFrame);
					export.addActionListener(action);
					optionsMenu.add(export);
					
					optionsMenu.show(event.getComponent(), event.getX(), event.getY());
				}
			}
		};
		chartsPanel.getTable().addMouseListener(mouseListener);
		// Also listening on the scroll pane lets a right-click in the space around the rows open
		// the menu as well.
		chartsPanel.getScrollPane().addMouseListener(mouseListener);
	}
	
	@Override
	public ReportPrintBean getPrintReport() {
		// Before any completed run, or after a cancelled one, the bean carries empty headers and
		// rows.
		if (!chartsPanel.isVisible()) {
			return new ReportPrintBean(qosReport, new ArrayList<String>(), new ArrayList<List<String>>());
		}
		List<String> headers = new ArrayList<String>();
		headers.addAll(chartsPanel.getTableModel().getColumnNames());
		List<List<String>> rows = new ArrayList<List<String>>();
		FlexTableModel chartedData = chartsPanel.getTableModel();
		// Each cell is copied as its string form from the table model, giving one list of strings
		// per row in model order.
		for (int i = 0; i < chartedData.getRowCount(); i++) {
			List<String> col = new ArrayList<String>();
			for (int j = 0; j < chartedData.getColumnCount(); j++) {
				col.add(chartsPanel.getTableModel().getStringValueAt(i, j));
			}
			rows.add(col);
		}
		
		return new ReportPrintBean(qosReport, headers, rows);
	}
	
	@Override
	public void close() {
		if (null != qosReportHeader) {
			qosReportHeader.close();
		}
		// After close the header and params are null, so getQosReportHeader returns null from then
		// on.
		qosReportHeader = null;
		qosReportParams = null;
	}
	
	@Override
	public void setReport(QosReport report) {
		// The report is fixed at construction because the header and params were built from it.
		throw new UnsupportedOperationException("report cannot be changed");
	}
	
	@Override
	public QosReport getReport() {
		return this.qosReport;
	}
	
	public QosTopReportHeader getQosReportHeader() {
		return this.qosReportHeader;
	}
	
	private class QosExReportAction2 extends AbstractAction {
		public QosExReportAction2() {
			putValue(Action.NAME, "Execute Report");
			putValue(Action.SHORT_DESCRIPTION, "Execute Report");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			String flexSearchString = qosReportHeader.getSearchString();
			qosReportParams.setFlexSearchString(flexSearchString);
			
			InterfaceDirection direction = qosReportHeader.getDirection();
			// Caps the query at the top 200 entries.
			int numResultsToDisplay = 200;
			final HistoricalDeviceInfo2 selectedDevice = qosReportHeader.getSelectedDevice();
			ReportRange reportRange = qosReportParams.getReportRange();
			
			Date startDate;
			Date endDate;
			// A custom range uses the stored dates as they are; any other range ends at the
			// current time and starts one range duration earlier.
			if (reportRange == ReportRange.CUSTOM) {
				startDate = qosReportParams.getStartDate();
				endDate = qosReportParams.getEndDate();
			} else {
				startDate = services.getTimeService().getCurrentDate();
				// The clone keeps the end at the current time while setTime moves only the start;
				// for example, now = 10,000,000 ms and a duration of 3,600,000 ms give start
				// 6,400,000 and end 10,000,000.
				endDate = (Date) startDate.clone();
				long time = startDate.getTime();
				startDate.setTime(time - reportRange.getDuration());
				qosReportParams.setStartDate(startDate);
				qosReportParams.setEndDate(endDate);
			}
			
			qosReportParams.setDirection(direction);
			// The computed dates are also written to the params of the header's report.
			qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
			qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);
			
			QosQueryEngine invoker = services.getQosQueryEngine();
			QosQueryEngineAsync invokerAsync = services.getQosQueryEngineAsync();
			// A missing selected device is passed as a serial built from an empty string.
			Cancellable<QosQueryEvent> interfaceCallable = new QosCancellable(invoker, invokerAsync, startDate.getTime(), endDate.getTime(), numResultsToDisplay, (selectedDevice == null) ? new DeviceSerial("") : selectedDevice.getDeviceSerial(), flexSearchString, direction);

			try {
				qosReportHeader.getCustomTimeLabel().setText("");
				// Clearing the flag here means a cancel left over from an earlier run cannot hide
				// this run's results.
				cancel = false;
				List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
				updateReportAdvisoryFrame(advisories);
				
				// Blocks on the progress window until the query ends; the cancellable's cancel
				// method can be triggered from that window while it waits.
				QosQueryEvent qosQueryEvent = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);
				
				// A null event or one that carries an exception ends the run without touching the
				// table or the result.
				if (qosQueryEvent == null) {
					return;
				} else if (qosQueryEvent.getException() != null) {
					LOGGER.error("A problem occurred querying the top interface drops", qosQueryEvent.getException());
					return;
				}
				
				DashboardTableConfiguration dashboardTableConfiguration = ReportUtils2.getTableConfig(qosReport.getReportType(), qosReportParams, false);

				// INPUT selects the inbound data, and any other direction selects the outbound
				// data.
				List<QosQueryData> data = (direction == InterfaceDirection.INPUT) ? qosQueryEvent.getInboundData() : qosQueryEvent.getOutboundData();
				QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(services.getHierarchyMonitorModel());
				// The name mappings are filled from the query data first, since both the options
				// manager and the flex conversion below read from them.
				qosQueryDataNameMappings.process(data);

				FlexFlowOptionsManager flexFlowOptionsManager = qosQueryDataNameMappings.getFlexFlowOptionsManager();
				List<FlexDataEntry> flexEntries = QosQueryDataFlexHelper.convertWithMapping(data, qosQueryDataNameMappings);
				List<SystemFlexEntry> sysEntries = SystemFlexEntryUtils.createSystemFlexEntry(flexEntries);

				chartsPanel.updateFlexTable(sysEntries, dashboardTableConfiguration, flexFlowOptionsManager);
				
				// The table has already been updated, but a cancel raised during the run hides it
				// and clears the top-N model.
				if (cancel) {
					chartsPanel.setVisible(false);
					results.setModel(null);
				} else {
					chartsPanel.setVisible(true);
					results.setModel(chartsPanel.getChartData());
				}
				
				cancel = false;
				qosReportHeader.setCustomTimeLabel();

			} catch (Exception ex) {
				LOGGER.error("A problem occurred generating historical charts", ex);
			}
		}
	}
	
	/**
	 * Wraps one interface-drops query so the progress window can run it and cancel it, and feeds
	 * cancellation back into the panel's cancel flag.
	 */
	public class QosCancellable implements Cancellable<QosQueryEvent> {
		private QosQueryEngine qosService;
		private long startDate;
		private long endDate;
		private int numResults;
		private DeviceSerial deviceSerial;
		private String flexSearchString;
		private InterfaceDirection direction;
		/**
		 * Volatile so that cancel, which may run on another thread than call, sees the id once
		 * call has generated it.
		 */
		private volatile String id;
		private QosQueryEngineAsync qosServiceAsync;
		
		public QosCancellable(QosQueryEngine qosService, QosQueryEngineAsync qosServiceAsync, long startDate, long endDate, int numResults,
														DeviceSerial deviceSerial, String flexSearchString, InterfaceDirection direction) {
			this.qosService = qosService;
			this.qosServiceAsync = qosServiceAsync;
			this.startDate = startDate;
			this.endDate = endDate;
			this.numResults = numResults;
			this.deviceSerial = deviceSerial;
			this.flexSearchString = flexSearchString;
			this.direction = direction;
		}
		
		@Override
		public QosQueryEvent call() {
			id = qosService.generateId();
			// A null serial is sent as an empty string; the filter argument after the search
			// string is always null, and the final flag is always false.
			return qosService.getReportDataQuery(id, (deviceSerial == null) ? "" : deviceSerial.getSerialString(), flexSearchString, null, direction, QosQueryType.INTERFACE_DROPS, startDate, endDate, numResults, false);
		}
		
		@Override
		public void cancel() {
			// If the id does not exist yet, only the panel flag is set and no server request is
			// cancelled.
			cancel = true;
			if (id != null) {
				qosServiceAsync.cancelRequest(id, null);
			}
		}
	}
	
	@Override
	public QosHistoricalChartDto getResult() {
		// This report produces only top-N table data, so there is no historical chart result.
		return null;
	}
	
	@Override
	public TopNReportData getTopNResult() {
		return results;
	}

	@Override
	public JFreeChart getDataChart() {
		// No chart is built for this report; its data is shown in the table only.
		return null;
	}
	
	@Override
	public void clickExecuteButton() {
		qosReportHeader.executeReport();		
	}
	
}
