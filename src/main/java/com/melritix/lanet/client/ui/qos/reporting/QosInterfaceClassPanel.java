/*
 * Builds a Swing report panel that fetches historical QoS class data for one device interface and
 * direction and shows it as a pre-policy chart panel and a post-policy chart panel, stacked under
 * a header and a checkbox. The header supplies the device, interface and direction and fires the
 * execution action. That action works out the time window, copies the choices into the report
 * parameters, runs a remote request behind a progress window and swaps in new chart panels. The
 * fetched result is kept in a field that getResult and the export path both read, so export yields
 * data only after a run returns an uncancelled result. close detaches the listener and drops the
 * header and parameters.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.qos.interfce.QosChartGroup;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
import com.melritix.lanet.commons.core.qos.audit.QoSSyncServiceInvoker;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

/**
 * Pre and Post Policy Chart.
 */
public class QosInterfaceClassPanel extends QosBaseReportPanel<QosReport> implements IpAddressPropertiesChangeListener {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String REPORT_TITLE = "Pre-Policy and Post-Policy";
	private final ClientServices services;
	private final IpAddressProperties ipAddressProperties;
	private final QosReport qosReport;
	/**
	 * Taken from the report at construction and set to null by close; the execution action and
	 * export both dereference it, so they rely on close not having run.
	 */
	private QosReportParams qosReportParams;
	/**
	 * Total-bandwidth toggle, hidden until a run produces charts; each current chart panel is
	 * registered as one of its action listeners.
	 */
	private JCheckBox cb;
	private QosReportDeviceInterfaceDirectionHeader qosReportHeader;
	/**
	 * Last uncancelled result, read by getResult and getPrintReport; it stays null until the first
	 * run completes.
	 */
	private QosHistoricalChartDto qosHistoricalChartDtoData;
	/**
	 * Current chart panels; before each new result is shown they are unregistered from the
	 * checkbox and removed from this panel.
	 */
	private QosReportDataPanel prePolicyPanel;
	private QosReportDataPanel postPolicyPanel;


	/**
	 * Builds the header first, then registers for IP address property changes only when that
	 * service exists, so close must remove the same registration.
	 */
	public QosInterfaceClassPanel(ClientServices services, QosReport qosReport) {
		this.qosReport = qosReport;

		QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();

		this.qosReportHeader = new QosReportDeviceInterfaceDirectionHeader(this, services, qosReport, QosInterfaceClassPanel.class, REPORT_TITLE, qosReportHeaderConfig);

		this.services = services;
		this.qosReportParams = this.qosReport.getQosReportParams();
		this.ipAddressProperties = services.getIpAddressProperties();

		if (ipAddressProperties != null) {
			ipAddressProperties.addChangeListener(this);
		}

		// Rows 0 and 1 (header and checkbox) do not grow; rows 2 and 3 share the remaining height
		// equally between the two chart panels.
		setLayout(new MigLayout("",
				"[grow,fill]",
				"[grow 0][grow 0][grow 50, fill][grow 50, fill]"
		));

		setBackground(Color.WHITE);
		add(qosReportHeader.getHeaderPanel(), "flowx,wrap");

		cb = new JCheckBox("Show Total Bandwidth");
		cb.setBackground(Color.white);
		cb.setSelected(true);
		// Kept hidden until the first successful run, since there is nothing to toggle before
		// then.
		cb.setVisible(false);

		this.add(cb, "cell 0 1");

		// Installed last because the action reads the header, checkbox and parameters when fired.
		qosReportHeader.setExecutionAction(new QosExReportAction2());

	}


	/**
	 * Returns the PrintReport Bean when an export request is made.
	 * <p>
	 * Combines prePolicy and PostPolicy into single data table for export.
	 */
	@Override
	public ReportPrintBean getPrintReport() {
		// Returns null until a result exists. The first table is the chart of the queried class
		// type and the second is the opposite policy in the same direction; for example OUTPUT
		// with PRE_POLICY lists OUT_PRE_POLICY first and OUT_POST_POLICY below the comparison
		// title.
		if (qosHistoricalChartDtoData != null) {

			List<String> tableHeaders = new ArrayList<String>();
			tableHeaders.add("Name");
			tableHeaders.add("Average");
			tableHeaders.add("Peak");

			List<QosDatasetDto> bandList = new ArrayList<QosDatasetDto>();
			List<QosDatasetDto> comparisonBandList = new ArrayList<QosDatasetDto>();

			Map<QosChartType, QosChartDto> map = null;
			Map<QosChartType, QosChartDto> comparisonMap = null;

			QosChartType chartOneType;
			QosChartType chartTwoType;
			// Any direction other than INPUT takes the output branch.
			if (qosReportParams.getDirection() == InterfaceDirection.INPUT) {
				map = qosHistoricalChartDtoData.getInPolicyDto().getChartMap();
				if (qosReportParams.getClassQueryType() == QosClassQueryType.PRE_POLICY) {
					chartOneType = QosChartType.IN_PRE_POLICY;
					chartTwoType = QosChartType.IN_POST_POLICY;
				} else {
					chartOneType = QosChartType.IN_POST_POLICY;
					chartTwoType = QosChartType.IN_PRE_POLICY;
				}
			} else {  // output not input...
				map = qosHistoricalChartDtoData.getOutPolicyDto().getChartMap();
				if (qosReportParams.getClassQueryType() == QosClassQueryType.PRE_POLICY) {
					chartOneType = QosChartType.OUT_PRE_POLICY;
					chartTwoType = QosChartType.OUT_POST_POLICY;
				} else {
					chartOneType = QosChartType.OUT_POST_POLICY;
					chartTwoType = QosChartType.OUT_PRE_POLICY;
				}

			}


			bandList.addAll(map.get(chartOneType).getDatasets());
			comparisonBandList.addAll(map.get(chartTwoType).getDatasets());

			List<List<String>> data = new ArrayList<List<String>>();

			List<String> cells;
			/*
			 *First Data table built
			 */
			for (QosDatasetDto band : bandList) {
				// Only leaf datasets become rows, each holding name, average ("-" when absent) and
				// max to match the three headers.
				if (band.isLeaf()) {
					cells = new ArrayList<String>();
					cells.add(band.getName());

					Number oneHourAverage = band.getFiveMinuteAverage();
					if (oneHourAverage == null) {
						cells.add("-");
					} else {
						cells.add(oneHourAverage.toString());
					}

					cells.add(band.getMax().toString());

					data.add(cells);
				}
			}

			/*
			 *Insert an empty row and add a header for the next data table (Comparison Data)
			 */
			ArrayList<String> titleList = new ArrayList<String>();
			titleList.add("Comparison Data Below");

			// An empty row and then a one-cell title row separate the two tables inside a single
			// data list, so rows do not all have three cells.
			data.add(new ArrayList<String>());
			data.add(titleList);

			/*
			 *Populate second table
			 */
			for (QosDatasetDto comparisonband : comparisonBandList) {
				if (comparisonband.isLeaf()) {
					cells = new ArrayList<String>();

					cells = new ArrayList<String>();
					cells.add(comparisonband.getName());

					Number oneHourAverage = comparisonband.getFiveMinuteAverage();
					if (oneHourAverage == null) {
						cells.add("-");
					} else {
						cells.add(oneHourAverage.toString());
					}

					cells.add(comparisonband.getMax().toString());

					data.add(cells);
				}
			}

			ReportPrintBean bean = new ReportPrintBean(qosReport, tableHeaders, data);
			return bean;
		}
		return null;
	}


	@Override
	public void close() {
		if (ipAddressProperties != null) {
			ipAddressProperties.removeChangeListener(this);
		}

		if (qosReportHeader != null) {
			qosReportHeader.close();
		}

		qosReportHeader = null;
		qosReportParams = null;
	}

	@Override
	public void setReport(QosReport report) {
		// The report is fixed at construction; any attempt to replace it throws.
		throw new UnsupportedOperationException("report cannot be changed");
	}

	@Override
	public QosReport getReport() {
		return qosReport;
	}


	@Override
	public JFreeChart getDataChart() {
		// No single chart is exposed; callers always get null.
		return null;
	}


	public QosReportDeviceInterfaceDirectionHeader getQosReportHeader() {
		return qosReportHeader;
	}


	/**
	 * Execution action for the header's button; it runs on the Swing thread and blocks behind a
	 * modal progress window while the remote call runs.
	 */
	private class QosExReportAction2 extends AbstractAction {
		public QosExReportAction2() {
			putValue(Action.NAME, "Execute Report");
			putValue(Action.SHORT_DESCRIPTION, "Execute Report");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Selections are read from the header at click time, not from the stored parameters.
			final InterfaceDirection direction = qosReportHeader.getDirection();
			final DeviceSerial deviceSerial = qosReportHeader.getDeviceSerial();
			final String interfaceName = qosReportHeader.getSelectedInterface();

			Date startDate;
			Date endDate;

			final ReportRange reportRange = qosReportParams.getReportRange();
			// CUSTOM uses the stored start and end. Any other range ends at the time service's
			// current date and starts the range's duration earlier; a duration of 3,600,000 ms
			// with now at 12:00 gives 11:00 to 12:00. The clone keeps the end from moving when
			// setTime shifts the start.
			if (reportRange == ReportRange.CUSTOM) {
				startDate = qosReportParams.getStartDate();
				endDate = qosReportParams.getEndDate();
			} else {
				startDate = services.getTimeService().getCurrentDate();

				endDate = (Date) startDate.clone();
				long time = startDate.getTime();
				startDate.setTime(time - reportRange.getDuration());

				// The computed window is written back so later reads and exports see it.
				qosReportParams.setStartDate(startDate);
				qosReportParams.setEndDate(endDate);
			}

			// synchronize front panel data with the internal report parameter
			qosReportParams.setDirection(direction);
			// The header's report parameters get the same selections and window.
			qosReportHeader.getReport().getQosReportParams().setDeviceSerial(deviceSerial);
			qosReportHeader.getReport().getQosReportParams().setDeviceInterface(interfaceName);
			qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
			qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);

			QosChartGroup gp = QosChartGroup.CLASS_CLASS;

			QoSHistoricalChartType qosHistoricalChartType = QoSHistoricalChartType.CLASS_CLASS;

			if (gp == QosChartGroup.NBAR_CLASS) {
				qosHistoricalChartType = QoSHistoricalChartType.APPLICATION_CLASS;
			} else if (gp == QosChartGroup.CLASS_CLASS) {
				qosHistoricalChartType = QoSHistoricalChartType.CLASS_CLASS;
			} else if (gp == QosChartGroup.CLASS_DROP) {
				qosHistoricalChartType = QoSHistoricalChartType.CLASS_CLASS_DROPS;
			} else if (gp == QosChartGroup.INTERFACE) {
				qosHistoricalChartType = QoSHistoricalChartType.INTERFACE_DROPS_INTERFACE;
			}


			final QosHistoricalChartRequest dataRequest = new QosHistoricalChartRequest(
					getClass().getName(),
					deviceSerial,
					interfaceName,
					direction,
					startDate,
					endDate,
					qosHistoricalChartType,
					null,
					qosReport.getReportType());

			final QoSSyncServiceInvoker invoker = services.getQosController().getInvoker();

			// Wraps the remote call so the progress window can run it and cancel it through the
			// invoker.
			final Cancellable<QosHistoricalChartDto> interfaceCallable = new Cancellable<QosHistoricalChartDto>() {
				@Override
				public QosHistoricalChartDto call() {
					return (QosHistoricalChartDto) invoker.getRemote(dataRequest);
				}

				@Override
				public void cancel() {
					invoker.cancel();
				}
			};

			try {
				// The time label is cleared before querying and set again by setCustomTimeLabel
				// once charts are added.
				qosReportHeader.getCustomTimeLabel().setText("");

				List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
				updateReportAdvisoryFrame(advisories);
				// Runs the callable under a document-modal progress window and returns its result.
				QosHistoricalChartDto qosHistoricalChartDto = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);

				// A cancelled run returns before storing, so the previous data and charts stay.
				if (qosHistoricalChartDto.isCancelled()) {
					return;
				}

				// Errors and warnings in the result are reported to the user before the result is
				// stored.
				QosReportUtils.handleErrorWarning(qosHistoricalChartDto, getParentWindow());

				// Stored even when it carries a throwable, so getResult and export see that
				// result.
				qosHistoricalChartDtoData = qosHistoricalChartDto;

				// Old panels are removed and unregistered before the throwable check, so a failed
				// result leaves the chart rows empty.
				if (prePolicyPanel != null) {
					cb.removeActionListener(prePolicyPanel);
					remove(prePolicyPanel);
				}
				if (postPolicyPanel != null) {
					cb.removeActionListener(postPolicyPanel);
					remove(postPolicyPanel);
				}

				if (qosHistoricalChartDto.hasThrowable()) {
					revalidate();
					repaint();
					return;
				}

				// Both panels share the same result and chart type; only the data type differs.
				prePolicyPanel = createChartPanel(qosHistoricalChartType, qosHistoricalChartDtoData, direction, QosDataType.PRE_POLICY);
				postPolicyPanel = createChartPanel(qosHistoricalChartType, qosHistoricalChartDtoData, direction, QosDataType.POST_POLICY);

				prePolicyPanel.setPreferredSize(new Dimension(200, 200));
				postPolicyPanel.setPreferredSize(new Dimension(200, 200));

				// The checkbox is reset to selected for the freshly built panels and shown from
				// now on.
				cb.setSelected(true);
				cb.setVisible(true);
				cb.addActionListener(prePolicyPanel);
				cb.addActionListener(postPolicyPanel);

				// Cells 0 2 and 0 3 are the two growing rows set up in the layout.
				add(prePolicyPanel, "cell 0 2");
				add(postPolicyPanel, "cell 0 3");

				qosReportHeader.setCustomTimeLabel();

				revalidate();
				repaint();
			} catch (Exception ex) {
				LOGGER.error("A problem occurred generating historical charts", ex);
			}
		}
	}

	@Override
	public QosHistoricalChartDto getResult() {
		return qosHistoricalChartDtoData;
	}


	private QosReportDataPanel createChartPanel(QoSHistoricalChartType qosHistoricalChartType, QosHistoricalChartDto ifDto, InterfaceDirection dir, QosDataType dataType) {
		// New data panel bound to the given result, direction and data type, using the shared
		// services.
		return new QosReportDataPanel(qosHistoricalChartType, ifDto, dir, dataType, services);
	}


	@Override
	public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {
	}


	/**
	 * Overridden function. Explained in superclass.
	 */
	@Override
	public void clickExecuteButton() {
		// Hands the click to the header, which holds the execution action installed in the
		// constructor.
		qosReportHeader.executeReport();
	}
}
