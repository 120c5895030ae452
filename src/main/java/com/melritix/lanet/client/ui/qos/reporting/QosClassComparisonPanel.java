/*
 * Swing report panel that compares QoS class data from two historical queries: one device
 * interface over two time ranges, or two device interfaces over one range. The header's execute
 * action builds two chart requests from the shared ComparisonReportParams. It runs them in a
 * cancellable task behind a document-modal progress window, then replaces the two chart panels in
 * the lower layout rows. The two returned DTOs are kept as fields so that getPrintReport,
 * getResult and getComparisonResult read the latest successful run; before the first run they are
 * null. close releases the header and clears the stored results.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
import com.melritix.lanet.commons.core.qos.audit.QoSSyncServiceInvoker;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReport;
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class QosClassComparisonPanel extends QosBaseReportPanel<QosReport> {
  private final static Logger LOGGER = LogManager.getLogger();
  private static final long serialVersionUID = 1L;
  private static final String REPORT_TITLE = "Pre-Policy and Post-Policy Comparison";
  private final ClientServices services;
  private final QosReport qosReport;
  private ComparisonReportParams comparisonReportParams;
  private ComparisonReportHeader qosReportHeader;
  /**
   * Result of the first request (primary device, or first time range); replaced only when neither
   * request is cancelled or failed.
   */
  private QosHistoricalChartDto qosHistoricalChartDtoData;
  /**
   * Result of the second request (comparison device, or comparison time range); it is always set
   * together with the first result.
   */
  private QosHistoricalChartDto qosHistoricalChartDtoDataComparison;
  private ComparisonReportDataPanel comparisonPanel;
  /**
   * Chart panels placed in layout cells 0 2 and 0 3; each execution removes them and, on success,
   * creates new ones.
   */
  private ComparisonReportDataPanel chartOne;
  private ComparisonReportDataPanel chartTwo;

  public QosClassComparisonPanel(ClientServices services, QosReport qosReport) {
    this.qosReport = qosReport;
    QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
    this.qosReportHeader = new ComparisonReportHeader(services, qosReport, null, REPORT_TITLE, qosReportHeaderConfig);

    this.services = services;

    // The cast requires the report to carry comparison parameters, otherwise a ClassCastException
    // is thrown here. The execute action later writes direction and dates into this same object,
    // so printing reflects the settings of the last execution.
    comparisonReportParams = (ComparisonReportParams) this.qosReport.getQosReportParams();
    // Row 0 holds the header; rows 2 and 3 each grow with weight 50, so the two charts split the
    // remaining height evenly.
    setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 0][grow 50, fill][grow 50, fill]"));
    setBackground(Color.WHITE);

    add(qosReportHeader.getHeaderPanel(), "flowx,wrap");
    // Wires the header's execute button to the action below, which is the only place the two
    // result fields are filled.
    qosReportHeader.setExecutionAction(new QosExReportAction2());
  }

  @Override
  public ReportPrintBean getPrintReport(){
    // Returns null until an execution has stored results. The rows are the leaf datasets of the
    // first result, an empty row, a "Comparison Data Below" title row, then the leaf datasets of
    // the second result.
    if (qosHistoricalChartDtoData != null){
      List<String> tableHeaders = new ArrayList<String>();
      tableHeaders.add("Name");
      tableHeaders.add("Average");
      tableHeaders.add("Peak");

      List<QosDatasetDto> bandList = new ArrayList<QosDatasetDto>();
      List<QosDatasetDto> comparisonBandList = new ArrayList<QosDatasetDto>();

      Map<QosChartType, QosChartDto> chartMap = null;
      Map<QosChartType, QosChartDto> comparisonChartMap = null;
      QosChartType chartOneType;
      // The chart map and chart type follow the first query's direction and pre/post policy
      // choice; e.g. OUTPUT with POST_POLICY reads OUT_POST_POLICY from the out-policy DTO.
      if (comparisonReportParams.getDirection() == InterfaceDirection.INPUT) {
        chartMap = qosHistoricalChartDtoData.getInPolicyDto().getChartMap();
        if (comparisonReportParams.getClassQueryType() == QosClassQueryType.PRE_POLICY) {
          chartOneType = QosChartType.IN_PRE_POLICY;
        } else {
          chartOneType = QosChartType.IN_POST_POLICY;
        }
      } else {
        chartMap = qosHistoricalChartDtoData.getOutPolicyDto().getChartMap();
        if (comparisonReportParams.getClassQueryType() == QosClassQueryType.PRE_POLICY) {
          chartOneType = QosChartType.OUT_PRE_POLICY;
        } else {
          chartOneType = QosChartType.OUT_POST_POLICY;
        }
      }

      QosChartType chartTwoType;
      // The second table uses the comparison direction and comparison class query type, which are
      // chosen separately from the first, except in time comparison, where it matches the first.
      InterfaceDirection printComparisonDirection = comparisonReportParams.getComparisonDirection();
      QosClassQueryType printComparisonQueryType = comparisonReportParams.getComparisonClassQueryType();
      switch (comparisonReportParams.getComparisonType()) {
        case TIME_COMPARISON:
          printComparisonDirection = comparisonReportParams.getDirection();
          printComparisonQueryType = comparisonReportParams.getClassQueryType();
          break;
        default:
          break;
      }
      // Same selection as above, applied to the second result with the resolved comparison
      // direction and query type.
      if (printComparisonDirection == InterfaceDirection.INPUT) {
        comparisonChartMap = qosHistoricalChartDtoDataComparison.getInPolicyDto().getChartMap();
        if (printComparisonQueryType == QosClassQueryType.PRE_POLICY) {
          chartTwoType = QosChartType.IN_PRE_POLICY;
        } else {
          chartTwoType = QosChartType.IN_POST_POLICY;
        }
      } else {
        comparisonChartMap = qosHistoricalChartDtoDataComparison.getOutPolicyDto().getChartMap();
        if (printComparisonQueryType == QosClassQueryType.PRE_POLICY) {
          chartTwoType = QosChartType.OUT_PRE_POLICY;
        } else {
          chartTwoType = QosChartType.OUT_POST_POLICY;
        }
      }

      // Only the datasets of the two selected charts are tabulated; other chart types present in
      // the maps are ignored.
      bandList.addAll(chartMap.get(chartOneType).getDatasets());
      comparisonBandList.addAll(comparisonChartMap.get(chartTwoType).getDatasets());

      List<List<String>> data = new ArrayList<List<String>>();
      for (QosDatasetDto band : bandList) {
        // Only leaf datasets become rows; a null average is printed as "-" while the peak is
        // printed through toString.
        if (band.isLeaf()) {
          List<String> cells = new ArrayList<String>();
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

      ArrayList<String> titleList = new ArrayList<>();
      titleList.add("Comparison Data Below");

      // The empty row and the title row separate the two result sets inside one table that shares
      // the same three headers.
      data.add(new ArrayList<>());
      data.add(titleList);

      // Builds the comparison rows the same way as the first set: leaves only, with "-" for a
      // missing average.
      for (QosDatasetDto comparisonband : comparisonBandList){
        if (comparisonband.isLeaf()) {
        List<String> cells = new ArrayList<String>();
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
    // The null check lets close run more than once; after close, getResult returns null and
    // getPrintReport returns null.
    if (qosReportHeader != null) {
      qosReportHeader.close();
    }
    qosReportHeader = null;
    comparisonReportParams = null;
    comparisonPanel = null;
    qosHistoricalChartDtoDataComparison = null;
    qosHistoricalChartDtoData = null;
  }

  @Override
  public void setReport(QosReport report) {
    // The report is fixed at construction because the header and the params are bound to it there.
    throw new UnsupportedOperationException("report cannot be changed");
  }

  @Override
  public QosReport getReport() {
    return qosReport;
  }

  @Override
  public JFreeChart getDataChart() {
    // No single chart represents this panel; the two charts are reached through getChartOne and
    // getChartTwo.
    return null;
  }

  public ComparisonReportHeader getQosReportHeader() {
    return qosReportHeader;
  }

  private class QosExReportAction2 extends AbstractAction {
    public QosExReportAction2() {
      putValue(Action.NAME, "Execute Report");
      putValue(Action.SHORT_DESCRIPTION, "Execute Report");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The header's current direction is written into the shared params before the requests are
      // built, so printing later uses the same direction.
      InterfaceDirection direction = qosReportHeader.getDirection();
      comparisonReportParams.setDirection(direction);
      QoSHistoricalChartType qosHistoricalChartType = QoSHistoricalChartType.CLASS_COMPARISON;
      QosHistoricalChartRequest dataRequest = null;
      QosHistoricalChartRequest dataRequest2 = null;
      InterfaceDirection comparisonDirection = null;
      QosReportType reportType = qosReport.getReportType();
      // Both branches build requests with the class comparison chart type and the report's own
      // type; only the device, interface, direction and dates differ.
      switch (comparisonReportParams.getComparisonType()) {
        case TIME_COMPARISON:
          Date startDate = comparisonReportParams.getStartDate();
          Date endDate = comparisonReportParams.getEndDate();
          Date comparisonStartDate = comparisonReportParams.getComparisonStartDate();
          Date comparisonEndDate = comparisonReportParams.getComparisonEndDate();


          // same device and interface, queried over two time ranges
          dataRequest = new QosHistoricalChartRequest(getClass().getName(), comparisonReportParams.getDeviceSerial(), comparisonReportParams.getDeviceInterface(),
              direction, startDate, endDate, qosHistoricalChartType, null, reportType);
          dataRequest2 = new QosHistoricalChartRequest(getClass().getName(), comparisonReportParams.getDeviceSerial(), comparisonReportParams.getDeviceInterface(),
              direction, comparisonStartDate, comparisonEndDate, qosHistoricalChartType, null, reportType);
          break;
        case DEVICE_COMPARISON:
          // Only device comparison takes a separate direction from the header; time comparison
          // queries both ranges in the first direction.
          comparisonDirection = qosReportHeader.getComparisonDirection();
          comparisonReportParams.setComparisonDirection(comparisonDirection);

          ReportRange reportRange = comparisonReportParams.getReportRange();
          if (reportRange == ReportRange.CUSTOM) {
            startDate = comparisonReportParams.getStartDate();
            endDate = comparisonReportParams.getEndDate();
          } else {
            // For a non-custom range, the window ends now and starts the range's duration earlier;
            // e.g. a duration of 3,600,000 ms with now at T gives start T - 3,600,000 and end T.
            // The end is cloned first because startDate is then shifted in place. Both dates are
            // saved to the params.
            startDate = services.getTimeService().getCurrentDate();
            endDate = (Date) startDate.clone();
            long time = startDate.getTime();
            startDate.setTime(time - reportRange.getDuration());
            comparisonReportParams.setStartDate(startDate);
            comparisonReportParams.setEndDate(endDate);
          }

          // two devices/interfaces, queried over the same time range
          dataRequest = new QosHistoricalChartRequest(getClass().getName(), comparisonReportParams.getDeviceSerial(), comparisonReportParams.getDeviceInterface(),
              direction, startDate, endDate, qosHistoricalChartType, null, reportType);
          dataRequest2 = new QosHistoricalChartRequest(getClass().getName(), comparisonReportParams.getComparisonDeviceSerial(), comparisonReportParams.getComparisonDeviceInterface(),
              comparisonDirection, startDate, endDate, qosHistoricalChartType, null, reportType);
          break;
      }

      QoSSyncServiceInvoker invoker = services.getQosController().getInvoker();
      // Both requests run in one task, so a single progress window covers them and one cancel
      // reaches the invoker.
      Cancellable<List<QosHistoricalChartDto>> interfaceCallable = new DeviceCancellable(invoker, dataRequest, dataRequest2);
      try {
        // Advisories are computed and shown before the query starts.
        List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
        updateReportAdvisoryFrame(advisories);
        List<QosHistoricalChartDto> qosHistoricalChartDtoList = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true,
                Dialog.ModalityType.DOCUMENT_MODAL);
        // On cancel, the method returns before anything is removed, so the previous charts and
        // stored results stay as they were.
        if(qosHistoricalChartDtoList.get(0).isCancelled() || qosHistoricalChartDtoList.get(1).isCancelled()){
          return;
        }
        // Warnings and errors of both results are surfaced before the panels are touched.
        QosReportUtils.handleErrorWarning(qosHistoricalChartDtoList.get(0), getParentWindow());
        QosReportUtils.handleErrorWarning(qosHistoricalChartDtoList.get(1), getParentWindow());

        // Old chart panels are removed before the error check. A failed run therefore leaves the
        // chart area empty, while the stored results and chart fields still hold the previous run.
        if (comparisonPanel != null) {
          remove(comparisonPanel);
        }
        if (chartOne !=null) {
          remove(chartOne);
        }
        if (chartTwo != null) {
          remove(chartTwo);
        }
        if (qosHistoricalChartDtoList.get(0).hasThrowable() || qosHistoricalChartDtoList.get(1).hasThrowable()) {
          revalidate();
          repaint();
          return;
        }

        qosHistoricalChartDtoData = qosHistoricalChartDtoList.get(0);
        qosHistoricalChartDtoDataComparison = qosHistoricalChartDtoList.get(1);

        //all data sets are contained in their respective QosHistoricalChartDto

        //the dataTypes (used to grab the data from the Dto) depend on the comparison report params.
        //the first dataType relates to the first returned Dto.
        QosDataType chartOneType = null;
        QosDataType chartTwoType = null;
        // Each chart's data type follows its own pre/post policy choice: the first from the class
        // query type, the second from the comparison class query type.
        if(comparisonReportParams.getClassQueryType() == QosClassQueryType.PRE_POLICY){
          chartOneType = QosDataType.PRE_POLICY_CLASS_COMPARISON;
        }else{
          chartOneType = QosDataType.POST_POLICY_CLASS_COMPARISON;
        }
        if(comparisonReportParams.getComparisonClassQueryType() == QosClassQueryType.PRE_POLICY){
          chartTwoType = QosDataType.PRE_POLICY_CLASS_COMPARISON;
        }else{
          chartTwoType = QosDataType.POST_POLICY_CLASS_COMPARISON;
        }

        switch (comparisonReportParams.getComparisonType()) {
          case DEVICE_COMPARISON:
            //for device comparison, each chart uses its own direction and dataType.
            chartOne = createChartPanel(qosHistoricalChartDtoData, direction, chartOneType, false);
            chartTwo = createChartPanel(qosHistoricalChartDtoDataComparison, comparisonDirection, chartTwoType, false);
            chartOne.setPreferredSize(new Dimension(200, 200));
            chartTwo.setPreferredSize(new Dimension(200, 200));
            add(chartOne, "cell 0 2");
            add(chartTwo, "cell 0 3");
            break;
          case TIME_COMPARISON:
            chartOne = createChartPanel(qosHistoricalChartDtoData, direction, chartOneType, false);
            // For time comparison both charts use the first direction and the first data type;
            // only the isComparison flag differs from the first chart.
            chartTwo = createChartPanel(qosHistoricalChartDtoDataComparison, direction, chartOneType, true);
            chartOne.setPreferredSize(new Dimension(200, 200));
            chartTwo.setPreferredSize(new Dimension(200, 200));
            add(chartOne, "cell 0 2");
            add(chartTwo, "cell 0 3");
            break;
        }
        revalidate();
        repaint();
      } catch (Exception ex) {
        LOGGER.error("A problem occurred generating historical charts", ex);
        revalidate();
        repaint();
        JOptionPane.showMessageDialog(getParentWindow(), "A problem occurred generating the report.", REPORT_TITLE,
            JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  @Override
  public QosHistoricalChartDto getResult() {
    return qosHistoricalChartDtoData;
  }

  public QosHistoricalChartDto getComparisonResult() {
    return qosHistoricalChartDtoDataComparison;
  }

  /**
   * Wraps one result with its direction, data type and the shared params into a data container for
   * a new panel; the caller adds the panel to the layout.
   */
  private ComparisonReportDataPanel createChartPanel(QosHistoricalChartDto ifDto, InterfaceDirection dir, QosDataType dataType, boolean isComparison) {
    ComparisonReportDataPanelDataContainer dataContainer = new ComparisonReportDataPanelDataContainer(
        dataType, ifDto, dir, comparisonReportParams, isComparison, QoSHistoricalChartType.CLASS_COMPARISON);
    ComparisonReportDataPanel reportPanel = new ComparisonReportDataPanel(dataContainer, services);
    return reportPanel;
  }

  /**
   * Runs the two requests one after the other and returns their results at indexes 0 and 1, the
   * order actionPerformed relies on.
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
      List<QosHistoricalChartDto> allDtos = new ArrayList<QosHistoricalChartDto>();
      allDtos.add(invoker.getRemote(request));
      allDtos.add(invoker.getRemote(request2));
      return allDtos;
    }

    @Override
    public void cancel() {
      // Cancels through the shared invoker, whichever of the two requests is in progress.
      invoker.cancel();
    }
  }

  @Override
  public void clickExecuteButton() {
    qosReportHeader.executeReport();
  }

  /**
   * Valid only after a successful execution has created the chart panels.
   */
  public JFreeChart getChartOne(){
    return chartOne.getChart();
  }

  public JFreeChart getChartTwo(){
    return chartTwo.getChart();
  }
}
