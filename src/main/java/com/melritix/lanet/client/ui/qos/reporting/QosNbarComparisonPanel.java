/*
 * Shows an NBAR comparison report as two stacked charts in a Swing panel, comparing either two
 * device interfaces over one time window or one interface over two windows. The header's execute
 * action copies the chosen directions (and, in some cases, computed dates) into the shared
 * ComparisonReportParams. It then builds two historical chart requests and runs them through
 * DeviceCancellable under a modal progress window. It stores the two results and replaces the
 * chart panels in layout rows 2 and 3. getPrintReport later reads those stored results and the
 * same params to build a name/average/peak table, so it yields a bean only after an execution has
 * stored reportData.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.audit.QoSSyncServiceInvoker;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ComparisonReportDataPanelDataContainer;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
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
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class QosNbarComparisonPanel extends QosBaseReportPanel<QosReport> {

	private static final Logger LOGGER = LogManager.getLogger();
    private static final long serialVersionUID = 1L;
    private static final String REPORT_TITLE = "NBAR Comparison";
    private final ClientServices services;
    private final QosReport qosReport;
    /**
     * Cast from the report's own params; the execute action writes directions and, for non-custom
     * device ranges, start and end dates back into this object, so later reads see the last
     * executed settings.
     */
    private ComparisonReportParams comparisonReportParams;
    private ComparisonReportHeader qosReportHeader;
    /**
     * Set together with reportDataComparison from the first and second entries of the fetched
     * list; getPrintReport checks only this one for null.
     */
    private QosHistoricalChartDto reportData;
    private QosHistoricalChartDto reportDataComparison;
    private ComparisonReportDataPanel comparisonPanel;
    /**
     * Added at layout cells "cell 0 2" and "cell 0 3" and removed before each new execution so
     * repeated runs replace rather than stack charts.
     */
    private ComparisonReportDataPanel chartOne;
    private ComparisonReportDataPanel chartTwo;

	public QosNbarComparisonPanel(ClientServices services, QosReport qosReport) {
        this.qosReport = qosReport;
		QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
        qosReportHeader = new ComparisonReportHeader(services, qosReport, null, REPORT_TITLE, qosReportHeaderConfig);
        this.services = services;
        comparisonReportParams = (ComparisonReportParams) this.qosReport.getQosReportParams();
        // One filling column; the header row does not grow, while rows 2 and 3 each take grow 50
        // so the two charts split the spare height evenly.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 0][grow 50, fill][grow 50, fill]"));
        setBackground(Color.WHITE);
        add(qosReportHeader.getHeaderPanel(), "flowx,wrap");
        // The header's execute button runs QosExReportAction2; clickExecuteButton reaches the same
        // action through the header.
        qosReportHeader.setExecutionAction(new QosExReportAction2());
	}

	@Override
	public ReportPrintBean getPrintReport() {
		if (reportData != null) {
			List<String> tableHeaders = new ArrayList<>();
			tableHeaders.add("Name");
			tableHeaders.add("Average");
			tableHeaders.add("Peak");
			
			List<QosDatasetDto> bandList = new ArrayList<>();
			List<QosDatasetDto> comparisonbandList = new ArrayList<>();
			Map<QosChartType, QosChartDto> chartMap = reportData.getChartMap();
			Map<QosChartType, QosChartDto> comparisonChartMap = reportDataComparison.getChartMap();
			
			// Both comparison types pick IN_NBAR for INPUT and OUT_NBAR for any other direction; a
			// device comparison picks the comparison bands by the comparison direction.
			// Other comparison types leave both lists empty, so the table holds only the separator
			// and title rows.
			switch (comparisonReportParams.getComparisonType()) {
			case DEVICE_COMPARISON:
				if (comparisonReportParams.getDirection() == InterfaceDirection.INPUT) {
					bandList.addAll(chartMap.get(QosChartType.IN_NBAR).getDatasets());
				} else {
					bandList.addAll(chartMap.get(QosChartType.OUT_NBAR).getDatasets());
				}
				if (comparisonReportParams.getComparisonDirection() == InterfaceDirection.INPUT) {
					comparisonbandList.addAll(comparisonChartMap.get(QosChartType.IN_NBAR).getDatasets());
				} else {
					comparisonbandList.addAll(comparisonChartMap.get(QosChartType.OUT_NBAR).getDatasets());
				}
				break;
			case TIME_COMPARISON:
				if (comparisonReportParams.getDirection() == InterfaceDirection.INPUT) {
					bandList.addAll(chartMap.get(QosChartType.IN_NBAR).getDatasets());
					comparisonbandList.addAll(comparisonChartMap.get(QosChartType.IN_NBAR).getDatasets());
				} else {
					bandList.addAll(chartMap.get(QosChartType.OUT_NBAR).getDatasets());
					comparisonbandList.addAll(comparisonChartMap.get(QosChartType.OUT_NBAR).getDatasets());
				}
				break;
			default:
				break;
			}
			
			List<List<String>> data = new ArrayList<>();
			for (QosDatasetDto band : bandList) {
				List<String> cells = new ArrayList<>();
				cells.add(band.getName());
				int counter = 0;
				float total = 0;
				// Each Y is cast to Float, so a dataset holding another Number type throws
				// ClassCastException here.
				for (DataPointDto dp : band.getDataPoints()) {
					counter++;
					total += (Float) dp.getY();
				}
				if (counter > 0) {
					cells.add(Float.toString((total / counter)));
				} else {
					cells.add("-");
				}
				cells.add(band.getMax().toString());
				data.add(cells);
			}
			
			// An empty row followed by a single-cell title row separates the primary bands from
			// the comparison bands in the printed table.
			ArrayList<String> titleList = new ArrayList<>();
			titleList.add("Comparison Data Below");
			data.add(new ArrayList<>());
			data.add(titleList);
			
			// Comparison bands are averaged the same way as the primary bands and appended after
			// the separator rows.
			for (QosDatasetDto comparisonband : comparisonbandList) {
				List<String> cells = new ArrayList<>();
				cells = new ArrayList<>();
				cells.add(comparisonband.getName());
				int counter = 0;
				float total = 0;
				for (DataPointDto dp : comparisonband.getDataPoints()) {
					counter++;
					total += (Float) dp.getY();
				}
				if (counter > 0) {
					cells.add(Float.toString((total / counter)));
				} else {
					cells.add("-");
				}
				cells.add(comparisonband.getMax().toString());
				data.add(cells);
			}

			ReportPrintBean bean = new ReportPrintBean(qosReport, tableHeaders, data);
			return bean;
		}
		return null;
	}

	@Override
	public void close() {
		if (qosReportHeader != null)
            qosReportHeader.close();
        qosReportHeader = null;
        comparisonReportParams = null;
        comparisonPanel = null;
        reportDataComparison = null;
        reportData = null;
		
	}

	@Override
	public void setReport(QosReport report) {
        throw new UnsupportedOperationException("report cannot be changed");
		
	}

	@Override
	public QosReport getReport() {
		return qosReport;
	}

	@Override
	public JFreeChart getDataChart() {
		
		return null;
	}

	public ComparisonReportHeader getQosReportHeader() {
        return qosReportHeader;
    }
	
	private class QosExReportAction2 extends AbstractAction {

		public QosExReportAction2() {
            putValue(NAME, "Execute Report");
            putValue(SHORT_DESCRIPTION, "Execute Report");
        }

		@Override
		public void actionPerformed(ActionEvent e) {
			// The header's direction is saved into the params before the requests are built, so
			// getPrintReport later picks the IN or OUT NBAR chart that matches what was fetched.
			InterfaceDirection direction = qosReportHeader.getDirection();
			comparisonReportParams.setDirection(direction);
            QoSHistoricalChartType qosHistoricalChartType = QoSHistoricalChartType.NBAR_COMPARISON;
			QosHistoricalChartRequest dataRequest = null;
            QosHistoricalChartRequest dataRequest2 = null;
            InterfaceDirection comparisonDirection = null;
            QosReportType reportType = qosReport.getReportType();
            switch (comparisonReportParams.getComparisonType()) {
			case DEVICE_COMPARISON:
				comparisonDirection = qosReportHeader.getComparisonDirection();
				comparisonReportParams.setComparisonDirection(comparisonDirection);
                ReportRange reportRange = comparisonReportParams.getReportRange();
				Date startDate = null;
				Date endDate = null;
				// CUSTOM uses the stored dates; any other range ends at the service's current time
				// and starts getDuration milliseconds earlier. For a duration of 3,600,000 ms and
				// current time T, the window is T-3,600,000 to T. endDate is cloned before
				// startDate is shifted, because both would otherwise be the same Date object and
				// move together.
				if (reportRange == ReportRange.CUSTOM) {
					startDate = comparisonReportParams.getStartDate();
					endDate = comparisonReportParams.getEndDate();
				} else {
					startDate = services.getTimeService().getCurrentDate();
					endDate = (Date) startDate.clone();
					long time = startDate.getTime();
					startDate.setTime(time - reportRange.getDuration());
					comparisonReportParams.setStartDate(startDate);
					comparisonReportParams.setEndDate(endDate);
				}
				// Both device requests share one window; the second uses the comparison device's
				// serial, interface and direction from the header.
				dataRequest = new QosHistoricalChartRequest(getClass().getName(),
						comparisonReportParams.getDeviceSerial(), comparisonReportParams.getDeviceInterface(),
						direction, startDate, endDate, qosHistoricalChartType, null,reportType);
				dataRequest2 = new QosHistoricalChartRequest(getClass().getName(),
						comparisonReportParams.getComparisonDeviceSerial(),
						comparisonReportParams.getComparisonDeviceInterface(), comparisonDirection,
						startDate, endDate, qosHistoricalChartType, null,reportType);
				break;
			// Time comparison keeps one device, interface and direction and only swaps the window,
			// so the header's comparison direction is not read here.
			case TIME_COMPARISON:
				startDate = comparisonReportParams.getStartDate();
				endDate = comparisonReportParams.getEndDate();
                Date comparisonStartDate = comparisonReportParams.getComparisonStartDate();
                Date comparisonEndDate = comparisonReportParams.getComparisonEndDate();
				dataRequest = new QosHistoricalChartRequest(getClass().getName(),
						comparisonReportParams.getDeviceSerial(), comparisonReportParams.getDeviceInterface(),
						direction, startDate, endDate, qosHistoricalChartType, null,reportType);
				dataRequest2 = new QosHistoricalChartRequest(getClass().getName(),
						comparisonReportParams.getDeviceSerial(), comparisonReportParams.getDeviceInterface(),
						direction, comparisonStartDate, comparisonEndDate, qosHistoricalChartType, null,reportType);
                break;
			default:
                break;
			}
			QoSSyncServiceInvoker invoker = services.getQosController().getInvoker();
            // Wraps both requests so the progress window can run them as one unit and cancel them
            // through the shared invoker.
            Cancellable<List<QosHistoricalChartDto>> interfaceCallable = new DeviceCancellable(invoker, dataRequest, dataRequest2);
            try {
                // Advisories are generated and shown before the query starts, independently of its
                // outcome.
                List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                updateReportAdvisoryFrame(advisories);
                // Blocks this window's document with a modal progress dialog; the returned list
                // holds the primary result first and the comparison result second.
                List<QosHistoricalChartDto> ifDto = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);
                // If either request reports cancellation, the action returns before anything is
                // removed, so the previous charts and data stay as they were.
                if (ifDto.get(0).isCancelled() || ifDto.get(1).isCancelled()) {
                    return;
                }
                // Each result's errors or warnings are surfaced before the charts are rebuilt.
                QosReportUtils.handleErrorWarning(ifDto.get(0), getParentWindow());
                QosReportUtils.handleErrorWarning(ifDto.get(1), getParentWindow());
                // Old panels are removed first so the new panels can take cells 2 and 3.
                if (comparisonPanel != null) {
                    remove(comparisonPanel);
                }
				if (chartOne != null) {
					remove(chartOne);
				}
				if (chartTwo != null) {
					remove(chartTwo);
				}
				reportData = ifDto.get(0);
				reportDataComparison = ifDto.get(1);
				ComparisonReportDataPanelDataContainer dataContainerOne = null;
				ComparisonReportDataPanelDataContainer dataContainerTwo = null;
				switch (comparisonReportParams.getComparisonType()) {
				case DEVICE_COMPARISON:
					dataContainerOne = new ComparisonReportDataPanelDataContainer(QosDataType.NBAR_COMPARISON, reportData, direction, comparisonReportParams,false, QoSHistoricalChartType.NBAR_COMPARISON);
					dataContainerTwo = new ComparisonReportDataPanelDataContainer(QosDataType.NBAR_COMPARISON, reportDataComparison, comparisonDirection, comparisonReportParams,false, QoSHistoricalChartType.NBAR_COMPARISON);
					// Colors are assigned with both containers at hand, before either chart panel
					// is created from them.
					ColorUtils.colorCombinedDatasets(dataContainerOne, dataContainerTwo);
					chartOne = new ComparisonReportDataPanel(dataContainerOne, services);
					chartTwo = new ComparisonReportDataPanel(dataContainerTwo, services);
		             chartOne.setPreferredSize(new Dimension(200, 200));
		             chartTwo.setPreferredSize(new Dimension(200, 200));
					add(chartOne,"cell 0 2");
					add(chartTwo,"cell 0 3");

					break;
				case TIME_COMPARISON:
					dataContainerOne = new ComparisonReportDataPanelDataContainer(QosDataType.NBAR_COMPARISON, reportData, direction, comparisonReportParams,false, QoSHistoricalChartType.NBAR_COMPARISON);
					// Unlike the device case, the second container reuses the primary direction
					// and passes true for its boolean argument, while the first passes false.
					dataContainerTwo = new ComparisonReportDataPanelDataContainer(QosDataType.NBAR_COMPARISON, reportDataComparison, direction, comparisonReportParams,true, QoSHistoricalChartType.NBAR_COMPARISON);
					ColorUtils.colorCombinedDatasets(dataContainerOne, dataContainerTwo);
					chartOne = new ComparisonReportDataPanel(dataContainerOne, services);
					chartTwo = new ComparisonReportDataPanel(dataContainerTwo, services);
		             chartOne.setPreferredSize(new Dimension(200, 200));
		             chartTwo.setPreferredSize(new Dimension(200, 200));
					add(chartOne,"cell 0 2");
					add(chartTwo,"cell 0 3");
					break;
				default:
                    break;

                }
				// Revalidation lays out the newly added panels; repaint then redraws them.
				revalidate();
				repaint();

			} catch (Exception ex) {
                LOGGER.error("A problem occurred generating historical charts", ex);
                revalidate();
                repaint();
                JOptionPane.showMessageDialog(getParentWindow(), "A problem occurred generating the report.",
                        REPORT_TITLE, JOptionPane.ERROR_MESSAGE);
			}

		}

	}

    @Override
    public QosHistoricalChartDto getResult() {
        return reportData;
    }

    /**
     * Returns the second fetched result; it is null before any execution and after close.
     */
    public QosHistoricalChartDto getComparisonResult() {
        return reportDataComparison;
    }

    /**
     * Issues the primary and comparison requests one after the other on the same invoker, primary
     * first, and returns them in that order. Construction rejects a null invoker or request
     * through checkNull, and cancel delegates to the invoker, which covers whichever request is
     * running.
     */
    private class DeviceCancellable implements Cancellable<List<QosHistoricalChartDto>> {
        private QoSSyncServiceInvoker invoker;
        private QosHistoricalChartRequest request2;
        private QosHistoricalChartRequest request;

        public DeviceCancellable(QoSSyncServiceInvoker invoker, QosHistoricalChartRequest request, QosHistoricalChartRequest request2) {
            ValidationUtils.checkNull(invoker);
            ValidationUtils.checkNull(request);
            ValidationUtils.checkNull(request2);
            this.invoker = invoker;
            this.request = request;
            this.request2 = request2;
        }

        @Override
        public List<QosHistoricalChartDto> call() throws Exception {
            List<QosHistoricalChartDto> allDtos = new ArrayList<>();
            allDtos.add((QosHistoricalChartDto) this.invoker.getRemote(this.request));
            allDtos.add((QosHistoricalChartDto) this.invoker.getRemote(this.request2));
            return allDtos;
        }

        @Override
        public void cancel() {
            invoker.cancel();
        }
    }

	@Override
	public void clickExecuteButton() {
		qosReportHeader.executeReport();
	}

	/**
	 * Reads the chart of the first panel, which exists only after an execution has created it.
	 */
	public JFreeChart getChartOne() {
		return chartOne.getChart();
	}

	public JFreeChart getChartTwo() {
		return chartTwo.getChart();
	}

}
