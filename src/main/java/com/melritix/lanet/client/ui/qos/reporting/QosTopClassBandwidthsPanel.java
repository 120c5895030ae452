/*
 * Runs a top-N QoS class query and shows the rows in a flex table inside a Swing report panel. The
 * header's execute action builds the report parameters and time window, then runs a QosCancellable
 * inside a modal progress window. It converts the returned class data into SystemFlexEntry rows
 * for the table and keeps the event and chart model in results, which getTopNResult returns. A
 * right-click on the table offers a class drill-down for the clicked row and CSV export.
 * QosCancellable.cancel and the execute action share the cancel flag.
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
import com.melritix.lanet.client.ui.qos.reporting.tables.QosTopClassBandwidthTable;
import com.melritix.lanet.client.ui.qos.reporting.tables.QosTopClassTable;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosClassEvent;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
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
 * The report object is fixed at construction, and setReport always refuses to replace it.
 */
public class QosTopClassBandwidthsPanel extends QosBaseReportPanel<QosReport> implements TopNReport {

	private static final long serialVersionUID = 1L;


	private static final Logger LOGGER = LogManager.getLogger();

	private static final String REPORT_TITLE = "Top Class Bandwidths";

	private final ClientServices services;

	private final QosReport qosReport;

	/**
	 * Taken from the report; each run writes the search string, direction and dates into it, and
	 * every drill-down copies it.
	 */
	private QosReportParams qosReportParams;
	private QosTopReportHeader qosReportHeader;
	private QosTopClassTable chartsPanel;
	/**
	 * Holds the last shown query event and chart model for getTopNResult; the constructor creates
	 * it and close sets it to null.
	 */
	private TopNReportData results;

	/**
	 * Set by QosCancellable.cancel during a run and read once the query returns, to decide whether
	 * the table is shown; it is reset before and after each run.
	 */
	private boolean cancel = false;

	/**
	 * The header is built first because the layout adds its panel and the execute action is
	 * installed on it; services must be set before the mouse listener or action use it.
	 */
	public QosTopClassBandwidthsPanel(ClientServices services, QosReport qosReport) {
		this.qosReport = qosReport;

		QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();

		this.qosReportHeader = new QosTopReportHeader(services, qosReport, null,
				QosTopClassBandwidthsPanel.class, REPORT_TITLE,
				qosReportHeaderConfig);

		this.services = services;

		this.qosReportParams = this.qosReport.getQosReportParams();

		// One filling column; the header row does not grow and the table row takes all extra
		// height.
		setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1]"));
		setBackground(Color.WHITE);
		add(qosReportHeader.getHeaderPanel(), "flowx,wrap");

		// Table that holds the results, hidden until a report has run.
		chartsPanel = new QosTopClassBandwidthTable(services, 10, InterfaceDirection.INPUT);
		chartsPanel.setVisible(false);

		add(chartsPanel, "cell 0 1, growy");

		// Installing the action here lets both the header's execute control and clickExecuteButton
		// run QosExReportAction2.
		qosReportHeader.setExecutionAction(new QosExReportAction2());

		results = new TopNReportData();

		// Added to both the table and its scroll pane, so the menu also opens over the empty
		// viewport; the drill-down item is added only when a row resolves to an index other than
		// -1.
		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (SwingUtilities.isRightMouseButton(event)) {
					JPopupMenu optionsMenu = new JPopupMenu();

					// Copy qosReportParams for the drill-down
					QosReportParams drillDownParams = new QosReportParams(qosReportParams);
					FlexTable table = chartsPanel.getTable();
					// The point is mapped to a view row and then to an actual row, and the next
					// line maps it through any wrapper models, so getEntryAt reads the entry under
					// the cursor even when the table is sorted or filtered.
					int selectedRow = table.getActualRowAt(table.rowAtPoint(event.getPoint()));
					FlexTableModel tableModel = chartsPanel.getTableModel();
					selectedRow = TableModelWrapperUtils.getActualRowAt(tableModel, selectedRow);
					if (selectedRow != -1) {
						SystemFlexEntry entry = tableModel.getEntryAt(selectedRow);
						FlexDataEntry aggEntry = entry.getAggregateEntry();
						// Reads the output SNMP interface from the aggregate entry, passing a
						// placeholder FFInterface as the fallback value.
						FFInterface ffInterface = (FFInterface) aggEntry.getFieldValue(SnmpInfoElements.OUTPUT_SNMP, (FlexFlowFieldValue) new FFInterface(new byte[]{0}));

						FlexFlowOptionsManager flexFlowOptionsManager = tableModel.getFlexFlowOptionsManager();
						// The mapping for all technologies and the output SNMP field lets
						// getObjectValue yield the interface value the drill-down filters on.
						ffInterface.setFlexFlowOptionsMapper(flexFlowOptionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId()));
						drillDownParams.setDeviceInterface(ffInterface.getObjectValue());
						drillDownParams.setDeviceSerial(aggEntry.getDeviceSerial());
						String actionName = QosReportType.CLASS.getDisplayName() + " Report";
						JMenuItem drillDown = new JMenuItem(actionName);
						QosDrillDownReportAction drillDownAction = new QosDrillDownReportAction(actionName,
								drillDownParams,
								services,
								QosReportType.CLASS);
						drillDown.addActionListener(drillDownAction);
						optionsMenu.add(drillDown);
					}

					// Export is offered on every right-click, with or without a row under the
					// cursor.
					JMenuItem export = new JMenuItem("Export to CSV");
					// Walks up the component tree; the result is null when the panel is not inside
					// a ReportFrame.
					ReportFrame reportFrame = (ReportFrame) SwingUtilities.getAncestorOfClass(ReportFrame.class, QosTopClassBandwidthsPanel.this);
					QosExportReportAction action = new QosExportReportAction(services, reportFrame);
					export.addActionListener(action);
					optionsMenu.add(export);
					optionsMenu.show(event.getComponent(), event.getX(), event.getY());
				}
			}

		};

		chartsPanel.getTable().addMouseListener(mouseListener);
		chartsPanel.getScrollPane().addMouseListener(mouseListener);

	}

	/**
	 * Copies every model cell as a string, iterating model row indices rather than the table's
	 * view order.
	 */
	@Override
	public ReportPrintBean getPrintReport() {
		// If we've got a blank table, then print an empty list.
		if (!this.chartsPanel.isVisible()) {
			// A hidden table means no report has been shown yet or the last run was cancelled.
			return new ReportPrintBean(qosReport, new ArrayList<>(), new ArrayList<>());
		}

		List<String> headers = new ArrayList<String>();
		// Get column names from the model.
		headers.addAll(this.chartsPanel.getTableModel().getColumnNames());

		List<List<String>> rows = new ArrayList<List<String>>();
		FlexTableModel chartedData = this.chartsPanel.getTableModel();
		for (int i = 0; i < chartedData.getRowCount(); i++) {
			List<String> col = new ArrayList<String>();
			for (int j = 0; j < chartedData.getColumnCount(); j++) {
				col.add(this.chartsPanel.getTableModel().getStringValueAt(i, j));
			}
			rows.add(col);
		}

		return new ReportPrintBean(qosReport, headers, rows);
	}

	/**
	 * Closes the header and drops the parameters, table and results; qosReport and services are
	 * kept.
	 */
	@Override
	public void close() {
		if (this.qosReportHeader != null) {
			this.qosReportHeader.close();
		}
		this.qosReportHeader = null;
		this.qosReportParams = null;
		this.chartsPanel = null;
		this.results = null;
	}

	@Override
	public void setReport(QosReport report) {
		throw new UnsupportedOperationException("report cannot be changed");
	}

	@Override
	public QosReport getReport() {
		return this.qosReport;
	}

	/**
	 * This report has no chart; its results exist only in the table.
	 */
	@Override
	public JFreeChart getDataChart() {
		return null;
	}

	public QosTopReportHeader getQosReportHeader() {
		return qosReportHeader;
	}

	/**
	 * Gathers the header's choices, fixes the time window, runs the query with progress and cancel
	 * support, and fills the table.
	 */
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

			// Fixed top-N limit passed to the query as numResults.
			int numResultsToDisplay = 200;

			QosClassQueryType classQueryType = qosReportHeader.getClassQueryType();
			QosClassDataType classDataType = qosReportHeader.getClassDataType();
			boolean showDefault = qosReportHeader.isShowDefaultClass();
			HistoricalDeviceInfo2 selectedDevice = qosReportHeader.getSelectedDevice();

			Date startDate;
			Date endDate;

			// CUSTOM uses the stored dates; any other range yields a window that ends at the
			// current service time.
			ReportRange reportRange = qosReportParams.getReportRange();
			if (reportRange == ReportRange.CUSTOM) {
				startDate = qosReportParams.getStartDate();
				endDate = qosReportParams.getEndDate();
			} else {
				// need to calculate start and end date depending on reportRange
				startDate = services.getTimeService().getCurrentDate();
				// The clone is needed because setTime changes startDate in place; for a one-hour
				// duration, a start of now minus 3600000 ms and an end of now are produced, where
				// without the clone both would be the earlier time.
				endDate = (Date) startDate.clone();
				long time = startDate.getTime();
				startDate.setTime(time - reportRange.getDuration());

				// Stored back so the parameters describe the window actually queried.
				qosReportParams.setStartDate(startDate);
				qosReportParams.setEndDate(endDate);
			}

			qosReportParams.setDirection(direction);

			qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
			qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);

			QosQueryEngine invoker = services.getQosQueryEngine();
			QosQueryEngineAsync invokerAsync = services.getQosQueryEngineAsync();

			// When no device is selected, an empty DeviceSerial is passed.
			Cancellable<QosQueryEvent> interfaceCallable = new QosTopClassBandwidthsPanel.QosCancellable(invoker, invokerAsync,
					startDate.getTime(),
					endDate.getTime(),
					classQueryType,
					classDataType,
					numResultsToDisplay,
					selectedDevice == null ? new DeviceSerial("") : selectedDevice.getDeviceSerial(),
					flexSearchString,
					direction,
					showDefault);

			try {
				// Cleared before the run and set again only after a completed run.
				qosReportHeader.getCustomTimeLabel().setText("");
				// Resetting first keeps an earlier cancel from hiding this run's results.
				cancel = false;
				List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
				updateReportAdvisoryFrame(advisories);
				// Runs call() off the event thread under a document-modal progress window; a null
				// event returns and leaves the table and results as they were.
				QosQueryEvent qosQueryEvent = UiUtils.runWithFlexibleModalityProgressWindow(
						interfaceCallable, getParentWindow(), "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);
				if (qosQueryEvent == null) {
					return;
				}

				// An error carried in the event is logged and the current table is kept.
				if (qosQueryEvent.getException() != null) {
					LOGGER.error("A problem occurred generating historical charts", qosQueryEvent.getException());
					return;
				}
				// A class query is expected to return a QosClassEvent; any other type throws
				// ClassCastException, which the catch below logs.
				QosClassEvent classEvent = (QosClassEvent) qosQueryEvent;
				List<QosQueryData> data = new ArrayList<>();
				// The list is chosen by query type and direction; any other query type leaves it
				// empty, giving an empty table.
				if (QosClassQueryType.PRE_POLICY.equals(classQueryType)) {
					data = (direction == InterfaceDirection.INPUT) ? classEvent.getInboundPrePolicyData() : classEvent.getOutboundPrePolicyData();
				} else if (QosClassQueryType.POST_POLICY.equals(classQueryType)) {
					data = (direction == InterfaceDirection.INPUT) ? classEvent.getInboundPostPolicyData() : classEvent.getOutboundPostPolicyData();
				} else if (QosClassQueryType.DROPPED.equals(classQueryType)) {
					data = (direction == InterfaceDirection.INPUT) ? classEvent.getInboundDroppedData() : classEvent.getOutboundDroppedData();
				}

				// Names are resolved against the hierarchy model, then the same mappings drive the
				// conversion to flex and system entries and supply the options manager the table
				// uses to display fields.
				QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(services.getHierarchyMonitorModel());
				qosQueryDataNameMappings.process(data);
				List<FlexDataEntry> flexEntries = QosQueryDataFlexHelper.convertWithMapping(data, qosQueryDataNameMappings);
				List<SystemFlexEntry> sysEntries = SystemFlexEntryUtils.createSystemFlexEntry(flexEntries);

				DashboardTableConfiguration dashboardTableConfiguration = ReportUtils2.getTableConfig(qosReport.getReportType(), qosReportParams, false);
				FlexFlowOptionsManager flexFlowOptionsManager = qosQueryDataNameMappings.getFlexFlowOptionsManager();

				chartsPanel.updateFlexTable(sysEntries, dashboardTableConfiguration, flexFlowOptionsManager);

				// A cancel during the run hides the table and clears the model, while any event
				// stored by an earlier run stays in results.
				if (cancel) {
					chartsPanel.setVisible(false);
					results.setModel(null);
				} else {
					chartsPanel.setVisible(true);
					results.setEvent(qosQueryEvent);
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
	 * The constructor maps the class query and data type to one QosQueryType: PRE_POLICY with
	 * PACKET_RATE gives CLASS_PRE_POLICY_PACKET_RATE, POST_POLICY gives CLASS_POST_POLICY_BIT_RATE
	 * whatever the data type, and other combinations throw IllegalArgumentException. call() runs
	 * the query under a fresh id, which cancel() uses to stop it.
	 */
	public class QosCancellable implements Cancellable<QosQueryEvent> {
		private final QosQueryEngine qosService;
		private final long startDate;
		private final long endDate;
		private final int numResults;
		private final DeviceSerial deviceSerial;
		private final String flexSearchString;
		private final InterfaceDirection direction;
		private final boolean includeDefaultClass;
		private final QosQueryEngineAsync qosServiceAsync;
		private final QosQueryType qosQueryType;

		/**
		 * Volatile so an id written by call() on the worker thread is seen by cancel() running on
		 * another thread.
		 */
		private volatile String id;

		public QosCancellable(QosQueryEngine qosService, QosQueryEngineAsync qosServiceAsync, long startDate, long endDate, QosClassQueryType classQueryType, QosClassDataType classDataType, int numResults, DeviceSerial deviceSerial, String flexSearchString, InterfaceDirection direction, boolean includeDefaultClass) {
			this.qosService = qosService;
			this.qosServiceAsync = qosServiceAsync;
			this.startDate = startDate;
			this.endDate = endDate;
			if (classQueryType == QosClassQueryType.PRE_POLICY) {
				if (classDataType == QosClassDataType.BIT_RATE) {
					qosQueryType = QosQueryType.CLASS_PRE_POLICY_BIT_RATE;
				} else if (classDataType == QosClassDataType.PACKET_RATE) {
					qosQueryType = QosQueryType.CLASS_PRE_POLICY_PACKET_RATE;
				} else {
					throw new IllegalArgumentException(classDataType + " is not currently supported");
				}
			} else if (classQueryType == QosClassQueryType.POST_POLICY) {
				qosQueryType = QosQueryType.CLASS_POST_POLICY_BIT_RATE;
			} else {
				throw new IllegalArgumentException(classQueryType + " is not currently supported");
			}
			this.numResults = numResults;
			this.flexSearchString = flexSearchString;
			this.deviceSerial = deviceSerial;
			this.direction = direction;
			this.includeDefaultClass = includeDefaultClass;
		}

		@Override
		public QosQueryEvent call() {
			// The id is created before the request so cancel can name it; a cancel before this
			// point only sets the flag.
			id = qosService.generateId();
			// A null serial is sent as an empty string.
			return qosService.getReportDataQuery(id, (deviceSerial == null) ? "" : deviceSerial.getSerialString(), flexSearchString, null, direction, qosQueryType, startDate, endDate, numResults, includeDefaultClass);
		}

		@Override
		public void cancel() {
			cancel = true;
			if (id != null) {
				qosServiceAsync.cancelRequest(id, null);
			}
		}
	}

	/**
	 * This report returns its results through getTopNResult instead.
	 */
	@Override
	public QosHistoricalChartDto getResult() {
		return null;
	}

	@Override
	public TopNReportData getTopNResult() {
		return results;
	}

	/**
	 * Delegates to the header, which runs the action installed in the constructor.
	 */
	@Override
	public void clickExecuteButton() {

		this.qosReportHeader.executeReport();

	}
}
