/*
 * Shows a QoS interface bandwidth report for one device interface. A header panel collects the
 * device, interface and time range, and its execute action queries the QoS service for historical
 * bandwidth charts, then lays out an input chart panel and an output chart panel below the header.
 * The fetched result is kept so that getPrintReport and getResult can reuse it, and printing
 * returns null until a report has run. The constructor registers the panel as an IP address
 * properties listener, and close unregisters it and releases the header; after close, executing
 * does nothing because the report parameters have been cleared.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.audit.QoSSyncServiceInvoker;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ComparisonReportDataPanelDataContainer;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

//General panel for QoS Historical Reports
//Panel contains a panel for a device interface input and a panel for a device interface output

public class QosInterfaceBandwidthPanel extends QosBaseReportPanel<QosReport> implements IpAddressPropertiesChangeListener {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The title comes from the report type's display name and is passed to the header.
	 */
	private static final String REPORT_TITLE = QosReportType.DEVICE_INTERFACE_BW.getDisplayName();

	//client services used for the current time, QoS queries and report advisories
	private final ClientServices services;
	/**
	 * Kept so that close removes the listener from the same instance the constructor registered it
	 * with.
	 */
	private final IpAddressProperties ipAddressProperties;

	//reference to the QoS data
	private final QosReport qosReport;
	//extracted report parameters from the QoS data
	private QosReportParams qosReportParams;

	//main report header which contains device select, time and interface select options
	private QosReportDeviceInterfaceHeader qosReportHeader;

	//reference to result information
	private QosHistoricalChartDto thisQosHistoricalChartDto;
	//data panels
	private JPanel interfaceInputPanel;
	/**
	 * Both data panels stay null until the first successful run, and each later run removes the
	 * old pair before adding new ones.
	 */
	private JPanel interfaceOutputPanel;

	public QosInterfaceBandwidthPanel( ClientServices services, QosReport qosReport) {

		this.qosReport = qosReport;

		//report header configuration - what is shown in the header panel itself
		QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();

		//create the header panel
		qosReportHeader = new QosReportDeviceInterfaceHeader(this, services, qosReport, QosInterfaceBandwidthPanel.class, REPORT_TITLE, qosReportHeaderConfig);
		this.services = services;

		this.qosReportParams = this.qosReport.getQosReportParams();

		ipAddressProperties = services.getIpAddressProperties();
		if (ipAddressProperties != null) {
			ipAddressProperties.addChangeListener(this);
		}
		// The single column grows and fills the width. The first row has grow 0, so the header
		// keeps its preferred height. The other two rows each grow with weight 50, so the input
		// and output panels split the remaining height evenly.
		setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 50, fill][grow 50, fill]"));
		setBackground(Color.WHITE);
		add(qosReportHeader.getHeaderPanel(), "flowx,wrap");
		// The header's execute control runs QosExReportAction2, and clickExecuteButton reaches the
		// same action through the header.
		qosReportHeader.setExecutionAction(new QosExReportAction2());
	}



	@Override
	public ReportPrintBean getPrintReport() {

		//check result integrity
		if (thisQosHistoricalChartDto != null) {

			List<String> tableHeaders = new ArrayList<>();
			tableHeaders.add("Name");
			tableHeaders.add("Average");
			tableHeaders.add("Peak");


			QosChartDto chartDto;
			QosChartDto chartDto2;

			// The direction stored in the report parameters picks which pair of chart entries to
			// print: one for bandwidth and one for drops.
			if (qosReport.getQosReportParams().getDirection() == InterfaceDirection.INPUT) {
				chartDto = thisQosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE);
				chartDto2 = thisQosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_DROP);
			} else {
				chartDto = thisQosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE);
				chartDto2 = thisQosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_DROP);
			}

			Collection<QosDatasetDto> dataSets = chartDto.getDatasets();
			List<List<String>> data = new ArrayList<>();

			for (QosDatasetDto qosDatasetDto : dataSets) {

				List<String> cells = new ArrayList<>();
				cells.add(qosDatasetDto.getName());
				// A dash is printed when the dataset has no one-hour average.
				if (qosDatasetDto.getOneHourAverage() == null) {
					cells.add( "-");
				} else {
					cells.add( qosDatasetDto.getOneHourAverage().toString());
				}
				cells.add( qosDatasetDto.getMax().toString());
				data.add(cells);
			}

			dataSets = chartDto2.getDatasets();
			// An empty row separates the bandwidth rows from the drop rows. For example, two
			// bandwidth datasets and one drop dataset give four rows: two rows, a blank row, then
			// one row.
			data.add(new ArrayList<>());

			for (QosDatasetDto dto : dataSets) {
				List<String> cells = new ArrayList<>();
				cells.add(dto.getName());
				if (dto.getOneHourAverage() == null) {
					cells.add("-");
				} else {
					cells.add(dto.getOneHourAverage().toString());
				}
				cells.add(dto.getMax().toString());
				data.add(cells);
			}

			ReportPrintBean bean = new ReportPrintBean(qosReport, tableHeaders, data);
			return bean;
		}

		return null;
	}


	@Override
	public void close() {
		// This removal mirrors the registration done in the constructor.
		if (ipAddressProperties != null) {
			ipAddressProperties.removeChangeListener(this);
		}
		if (qosReportHeader != null) {
			qosReportHeader.close();
			qosReportHeader = null;
		}
		// With the parameters cleared, a later execute action returns at its first check.
		qosReportParams = null;
	}

	@Override
	public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {
	}

	@Override
	public void setReport(QosReport report) {
		// The report is fixed at construction because the header and the parameters are both
		// derived from it.
		throw new UnsupportedOperationException("report cannot be changed"); //$NON-NLS-1$
	}

	@Override
	public QosReport getReport() {
		return qosReport;
	}

	//executes the selected report type
	private class QosExReportAction2 extends AbstractAction {
		public QosExReportAction2() {
			putValue(NAME, "Execute Report");
			putValue(SHORT_DESCRIPTION, "Execute Report");
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// Guards against execution after close.
			if(qosReportParams == null){
				return;
			}

			// The request is always built with INPUT, and the same result later feeds both the
			// INPUT and the OUTPUT data containers.
			InterfaceDirection direction = InterfaceDirection.INPUT;

			// RANGE
			ReportRange reportRange = qosReportParams.getReportRange();
			Date startDate;
			Date endDate;
			// CUSTOM uses the stored dates. Any other range ends now and starts the range's
			// duration earlier in millisecond time; for example, a duration of 3,600,000 at 12:00
			// gives 11:00 to 12:00, and both dates are written back to the parameters.
			if (reportRange == ReportRange.CUSTOM) {
				startDate = qosReportParams.getStartDate();
				endDate = qosReportParams.getEndDate();
			} else {
				startDate = services.getTimeService().getCurrentDate();
				// The end date is cloned before setTime changes startDate in place, so it keeps
				// the current time.
				endDate = (Date) startDate.clone();
				long time = startDate.getTime();
				startDate.setTime(time - reportRange.getDuration());
				qosReportParams.setStartDate(startDate);
				qosReportParams.setEndDate(endDate);
			}

			//update the report parameters with the new values
			DeviceSerial deviceSerial = qosReportHeader.getDeviceSerial();
			String deviceInterface = qosReportHeader.getSelectedInterface();
			// A null interface selection is stored and queried as an empty string.
			if(deviceInterface == null){
				deviceInterface = "";
			}
			qosReportParams.setDeviceSerial(deviceSerial);
			qosReportParams.setDeviceInterface( deviceInterface);

			//need to update the header report parameters AND the QosReportParams of the chart panel panels
			qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
			qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);

			// NOW BUILD QUERY
			final QosHistoricalChartRequest dataRequest = new QosHistoricalChartRequest(getClass().getName(), deviceSerial, deviceInterface, direction, startDate, endDate, QoSHistoricalChartType.INTERFACE_BANDWIDTH, null, qosReport.getReportType());

			final QoSSyncServiceInvoker invoker = services.getQosController().getInvoker();
			// Wrapping the remote call as a Cancellable lets the progress window's cancel reach
			// invoker.cancel.
			Cancellable<QosHistoricalChartDto> interfaceCallable = new Cancellable<QosHistoricalChartDto>() {
				@Override
				public QosHistoricalChartDto call() {
					return invoker.getRemote(dataRequest);
				}

				@Override
				public void cancel() {
					invoker.cancel();
				}
			};

			try {
				// The custom time label is cleared before the query and set again only after a
				// successful run.
				qosReportHeader.getCustomTimeLabel().setText("");
				List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
				updateReportAdvisoryFrame(advisories);
				// Runs the callable behind a document-modal progress window and uses the chart
				// data it returns.
				QosHistoricalChartDto qosHistoricalChartDto = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);
				// A cancelled result leaves the previous panels and the stored result unchanged.
				if (qosHistoricalChartDto.isCancelled()) {
					return;
				}
				// Errors and warnings are reported against the parent window, and a result that
				// carries a throwable is dropped here.
				QosReportUtils.handleErrorWarning(qosHistoricalChartDto, getParentWindow());
				if (qosHistoricalChartDto.hasThrowable()) {
					return;
				}

				// The result is stored only after the checks pass, so printing always uses the
				// last successful result.
				thisQosHistoricalChartDto = qosHistoricalChartDto;

				if (interfaceInputPanel != null) {
					QosInterfaceBandwidthPanel.this.remove(interfaceInputPanel);
				}
				if (interfaceOutputPanel != null) {
					QosInterfaceBandwidthPanel.this.remove(interfaceOutputPanel);
				}

				ComparisonReportParams params = new ComparisonReportParams();

				params.setStartDate(qosReportParams.getStartDate());
				params.setEndDate(qosReportParams.getEndDate());

				ComparisonReportDataPanelDataContainer dataContainerOne = null;
				ComparisonReportDataPanelDataContainer dataContainerTwo = null;

				dataContainerOne = new ComparisonReportDataPanelDataContainer(QosDataType.INTERFACE_BANDWIDTH, qosHistoricalChartDto, InterfaceDirection.INPUT, params, false, QoSHistoricalChartType.INTERFACE_BANDWIDTH);
				dataContainerTwo = new ComparisonReportDataPanelDataContainer(QosDataType.INTERFACE_BANDWIDTH, qosHistoricalChartDto, InterfaceDirection.OUTPUT, params, false, QoSHistoricalChartType.INTERFACE_BANDWIDTH);

				// Colours are assigned across both containers together before the panels are built
				// from them.
				ColorUtils.colorCombinedDatasets(dataContainerOne, dataContainerTwo);

				interfaceInputPanel = new ComparisonReportDataPanel("Interface Bandwidth In", dataContainerOne, services);
				interfaceOutputPanel = new ComparisonReportDataPanel("Interface Bandwidth Out", dataContainerTwo, services);

				// A small preferred size, together with the fill and grow row constraints, lets
				// the layout stretch each panel into its half of the height.
				interfaceInputPanel.setPreferredSize(new Dimension(200, 200));
				interfaceOutputPanel.setPreferredSize(new Dimension(200, 200));

				// Cells 0 1 and 0 2 are the two growing rows below the header row.
				QosInterfaceBandwidthPanel.this.add(interfaceInputPanel, "cell 0 1");
				QosInterfaceBandwidthPanel.this.add(interfaceOutputPanel, "cell 0 2");


				//this line sets the custom time label
				qosReportHeader.setCustomTimeLabel();

				// Components were removed and added, so revalidate recomputes the layout and
				// repaint redraws it.
				QosInterfaceBandwidthPanel.this.revalidate();
				QosInterfaceBandwidthPanel.this.repaint();

			} catch (Exception ex) {
				// A failure at any step is logged, and the action returns normally.
				LOGGER.error("A problem occurred generating historical charts", ex);
			}
		}
	}

	@Override
	public QosHistoricalChartDto getResult() {
		return thisQosHistoricalChartDto;
	}

	@Override
	public JFreeChart getDataChart() {
		// Returns null; the charts are in the two data panels instead.
		return null;
	}

	@Override
	public void clickExecuteButton() {
		// Follows the same path as pressing the header's execute control.
		qosReportHeader.executeReport();
	}
}
