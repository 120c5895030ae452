/*
 * Swing panel that runs a top CPU usage query for a QoS report and shows the rows in a flex table.
 * The constructor builds the header and a hidden table, gives the header the execute action and
 * attaches a click listener to the table. Running the report computes the date window, runs a
 * cancellable query behind a document-modal progress window, turns the usage data into flex
 * entries and fills the table, which is shown unless the run was cancelled. The header, the row
 * clicks and the drill-down action all read and change the same qosReportParams object, and
 * close() must be the last call because it nulls the panel's fields.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTableModel;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.qos.reporting.action.QosDrillDownReportAction;
import com.melritix.lanet.client.ui.qos.reporting.action.QosExportReportAction;
import com.melritix.lanet.client.ui.qos.reporting.tables.QosTopCpuUsageTable;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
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
import com.melritix.lanet.commons.domain.device.DeviceInfo;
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
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class QosTopCPUPanel extends QosBaseReportPanel<QosReport> implements TopNReport {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String REPORT_TITLE = "Top CPU Usage";

	private final ClientServices services;
	private final QosReport qosReport;

	/**
	 * Taken from qosReport at construction; execution writes the search string, result count and
	 * dates into it, and row clicks write the device serial.
	 */
	private QosReportParams qosReportParams;

	private QosTopReportHeader qosReportHeader;
	private QosTopCpuUsageTable chartsPanel;
	private TopNReportData results;
	/**
	 * Set by QosCancellable.cancel, possibly from another thread; it is cleared before each run
	 * and again after results arrive.
	 */
	private boolean cancel = false;


	public QosTopCPUPanel(final ClientServices services, final QosReport qosReport) {
		this.qosReport = qosReport;

		final QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
		this.qosReportHeader = new QosTopReportHeader(services, qosReport, null, QosTopCPUPanel.class, REPORT_TITLE, qosReportHeaderConfig);

		this.services = services;
		qosReportParams = this.qosReport.getQosReportParams();

		// One column that grows and fills; row 0 (header) keeps its size and row 1 (table) takes
		// the extra height.
		setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1]"));
		setBackground(Color.WHITE);

		add(qosReportHeader.getHeaderPanel(), "flowx,wrap");

		chartsPanel = new QosTopCpuUsageTable(this.services, 10);
		// Stays hidden until a run completes without cancellation, and getPrintReport uses this
		// visibility to decide whether there is data to print.
		chartsPanel.setVisible(false);
		add(chartsPanel, "cell 0 1, growy");
		qosReportHeader.setExecutionAction(new QosExReportAction2());
		results = new TopNReportData();

		MouseListener mouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent ev) {
				// Converts the click point to a model row, so sorting the view does not change
				// which device is picked; -1 means no row.
				int row = chartsPanel.getTable().getActualRowAt(chartsPanel.getTable().originalRowAtPoint(ev.getPoint()));
				if (row != -1) {
					final Object test = chartsPanel.getTableModel().getValueAt(row, 0);
					// Column 0 holds the device as one of two types; any other value leaves the
					// previous serial in the params.
					if(test instanceof DeviceInfo)
						qosReportParams.setDeviceSerial(((DeviceInfo) test).getSerial());
					else if(test instanceof HistoricalDeviceInfo2)
						qosReportParams.setDeviceSerial(((HistoricalDeviceInfo2) test).getDeviceSerial());
				}

				// Any click on a row has already updated the serial above, so the drill-down built
				// here targets the row under the cursor.
				if (SwingUtilities.isRightMouseButton(ev)) {

					final JPopupMenu optionsMenu = new JPopupMenu();
					// Null when the panel is not inside a ReportFrame, and that null is passed on
					// to the export action.
					final ReportFrame reportFrame = (ReportFrame) SwingUtilities.getAncestorOfClass(ReportFrame.class, QosTopCPUPanel.this);
					String actionName = QosReportType.DEVICE_CPU_MEMORY_USAGE.getDisplayName() + " Report";

					final JMenuItem drillDown = new JMenuItem(actionName);
					// Gets the live params object rather than a copy of its values, so it uses the
					// serial set by this click.
					QosDrillDownReportAction drillDownAction = new QosDrillDownReportAction(
						actionName,
						qosReportParams,
						services,
						QosReportType.DEVICE_CPU_MEMORY_USAGE
					);

					drillDown.addActionListener(drillDownAction);
					optionsMenu.add(drillDown);

					final JMenuItem export = new JMenuItem("Export to CSV");

					QosExportReportAction action = new QosExportReportAction(services, reportFrame);
					export.addActionListener(action);

					optionsMenu.add(export);

					optionsMenu.show(ev.getComponent(), ev.getX(), ev.getY());
				}
			}
		};
		chartsPanel.getTable().addMouseListener(mouseListener);
		// Also registered on the scroll pane so right-clicks in the empty area around the rows
		// still open the menu.
		chartsPanel.getScrollPane().addMouseListener(mouseListener);
	}

	public ReportPrintBean getPrintReport() {
		// Before the first run, or after a cancelled run, the export has no headers and no rows.
		if (!chartsPanel.isVisible()) {
			return new ReportPrintBean(qosReport, new ArrayList<String>(), new ArrayList<List<String>>());
		}
		List<String> headers = new ArrayList<>();
		headers.addAll(chartsPanel.getTableModel().getColumnNames());
		List<List<String>> rows = new ArrayList<>();
		FlexTableModel chartedData = chartsPanel.getTableModel();
		// Copies each cell as its display string, row by row, so each row lines up with the header
		// names.
		for (int i = 0; i < chartedData.getRowCount(); i++) {
			List<String> col = new ArrayList<>();
			for (int j = 0; j < chartedData.getColumnCount(); j++) {
				col.add(chartsPanel.getTableModel().getStringValueAt(i, j));
			}
			rows.add(col);
		}
		return new ReportPrintBean(qosReport, headers, rows);
	}

	@Override
	public void close() {
		// Releases the header and drops the references; later calls such as getPrintReport or
		// executing the report would then find null fields.
		if (qosReportHeader != null) {
			qosReportHeader.close();
		}
		qosReportHeader = null;
		qosReportParams = null;
    	chartsPanel = null;
    	results = null;
	}

	@Override
	public void setReport(QosReport report) {
		// The report is fixed at construction because the header and params are built from it.
		throw new UnsupportedOperationException("report cannot be changed");
	}

	@Override
	public QosReport getReport() {
		return qosReport;
	}

	public QosTopReportHeader getQosReportHeader() {
		return qosReportHeader;
	}

	/**
	 * Execute action given to the header; it runs on the event thread and blocks it behind the
	 * progress window until the query returns.
	 */
	private class QosExReportAction2 extends AbstractAction {

        public QosExReportAction2() {
            putValue(NAME, "Execute Report");
            putValue(SHORT_DESCRIPTION, "Execute Report");
        }

        public void actionPerformed(ActionEvent e) {

            final String flexSearchString = qosReportHeader.getSearchString();
            qosReportParams.setFlexSearchString(flexSearchString);
            // The result cap is stored in the params and also passed to the query.
            final int numResultsToDisplay = 200;
            final HistoricalDeviceInfo2 selectedDevice = qosReportHeader.getSelectedDevice();

            qosReportParams.setNumResults(numResultsToDisplay);

            Date startDate;
            Date endDate;
            final ReportRange reportRange = qosReportParams.getReportRange();
            // CUSTOM keeps the stored dates; other ranges end at the time service's current time,
            // e.g. a duration of 3,600,000 ms at 12:00 gives 11:00 to 12:00.
            if (reportRange == ReportRange.CUSTOM) {
                startDate = qosReportParams.getStartDate();
                endDate = qosReportParams.getEndDate();
            } else {
                // derive the dates from the selected interval and store them in the params
                startDate = services.getTimeService().getCurrentDate();
                // The clone is needed because startDate is moved back next; sharing one object
                // would make the end equal the start.
                endDate = (Date) startDate.clone();

                final long time = startDate.getTime();
                startDate.setTime(time - reportRange.getDuration());

                qosReportParams.setStartDate(startDate);
                qosReportParams.setEndDate(endDate);
            }
            // The header's report params also receive the window, so its custom time label
            // reflects this run.
            final QosReportParams currentParams = qosReportHeader.getReport().getQosReportParams();
            currentParams.setStartDate(startDate);
            currentParams.setEndDate(endDate);

            // Cleared so a cancel from an earlier run cannot hide these results.
            cancel = false;
            QosQueryEngine invoker = services.getQosQueryEngine();
            QosQueryEngineAsync invokerAsync = services.getQosQueryEngineAsync();

            // With no device selected an empty serial is passed, and call() sends its string form.
            final Cancellable<QosQueryEvent> interfaceCallable =  new QosCancellable(invoker, invokerAsync, startDate.getTime(), endDate.getTime(), numResultsToDisplay, selectedDevice == null ? new DeviceSerial("") : selectedDevice.getDeviceSerial(), flexSearchString);

            try {

                qosReportHeader.getCustomTimeLabel().setText("");
                List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                updateReportAdvisoryFrame(advisories);
                // Runs the callable in a modal progress window; cancelling there calls
                // QosCancellable.cancel.
                final QosQueryEvent qosQueryEvent = UiUtils.<QosQueryEvent> runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);

                // A null event leaves the table and results unchanged.
                if(qosQueryEvent != null){
                    if(qosQueryEvent.getException() == null){
                        List<FlexDataEntry> flexEntries = QosQueryDataFlexHelper.convertNoMappings(qosQueryEvent.getUsage());
                        final List<SystemFlexEntry> sysEntries = SystemFlexEntryUtils.createSystemFlexEntry(flexEntries);

                        final DashboardTableConfiguration dashboardTableConfiguration = ReportUtils2.getTableConfig(qosReport.getReportType(), qosReportParams, false);
                        final QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(services.getHierarchyMonitorModel());
                        final FlexFlowOptionsManager flexFlowOptionsManaer = qosQueryDataNameMappings.getFlexFlowOptionsManager();

                        // update flex table
                        chartsPanel.updateFlexTable(sysEntries, dashboardTableConfiguration, flexFlowOptionsManaer);

                        if (cancel) {
                            chartsPanel.setVisible(false);
                            results.setEvent(null);
                        } else {
                            chartsPanel.setVisible(true);
                            results.setEvent(qosQueryEvent);
                        }
                        cancel = false;
                        qosReportHeader.setCustomTimeLabel();
                    } else {
                        // Query failures reported inside the event are logged and leave the
                        // previous table in place.
                        LOGGER.error("A problem occurred querying top CPU usage", qosQueryEvent.getException());
                    }
                }

            } catch (Exception ex) {
                LOGGER.error("A problem occurred generating historical charts", ex);
            }
        }
    }

	/**
	 * Runs the CPU usage query synchronously in call() and lets the progress window stop it
	 * through the async engine using the request id.
	 */
	public class QosCancellable implements Cancellable<QosQueryEvent> {

		private QosQueryEngine qosService;
		private QosQueryEngineAsync qosServiceAsync;
		private long startDate;
		private long endDate;
		private int numResults;
		private DeviceSerial deviceSerial;
		private String flexSearchString;

		/**
		 * Volatile because cancel() reads the id that call() writes, possibly from another thread.
		 */
		private volatile String id;

		public QosCancellable(QosQueryEngine qosService, QosQueryEngineAsync qosServiceAsync, long startDate, long endDate,
						   int numResults, DeviceSerial deviceSerial, String flexSearchString) {
			this.qosService = qosService;
			this.qosServiceAsync = qosServiceAsync;
			this.startDate = startDate;
			this.endDate = endDate;
			this.numResults = numResults;
			this.deviceSerial = deviceSerial;
			this.flexSearchString = flexSearchString;
		}

		@Override
		public QosQueryEvent call() {
			// The id is created before the query starts, so a cancel issued before this line only
			// sets the flag and sends no cancel request.
			id = qosService.generateId();
			return qosService.getReportDataQuery(id,
								deviceSerial == null ? "" : deviceSerial.getSerialString(),
						flexSearchString,
						 null, null, QosQueryType.CPU_USAGE, startDate, endDate, numResults, false);
		}

		@Override
		public void cancel() {
			// Sets the outer panel's flag, which makes the action hide the table when the query
			// returns.
			cancel = true;
			if (id != null) {
				qosServiceAsync.cancelRequest(id, null);
			}
		}

	}

	@Override
	public JFreeChart getDataChart() {
		// This report has no chart; its data is returned by getTopNResult.
		return null;
	}

	@Override
	public TopNReportData getTopNResult() {
		// Holds the last event from a run that was not cancelled, null after a cancelled run, and
		// null after close.
		return results;
	}

	@Override
	public QosHistoricalChartDto getResult() {
		// No historical chart data is produced for this report.
		return null;
	}

	@Override
	public void clickExecuteButton() {
		// Delegates to the header, which was given QosExReportAction2 as its execution action.
		qosReportHeader.executeReport();
	}
}
