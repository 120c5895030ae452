/*
 * Builds a QoS comparison report from two historical chart results: either one device over two
 * time windows, or two devices over one window. build() queues one request per side through the
 * QoS service, runs both, aligns their data windows with normalizeWindows, and then passes both
 * results to buildArtifacts with the scheduled flag set. buildArtifacts picks the chart for each
 * side from the report type, direction and class query type. It fills the time series datasets and
 * table rows through addDataSet, builds the comparison charts with two chart processors, and ends
 * with toJson(). The primary side always feeds getTimeSeriesDataset() and getRows(), while the
 * comparison side mostly feeds the second dataset and getRows2().
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
import com.melritix.lanet.commons.core.qos.TopNReportData;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportTemplateUtils;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.commons.remote.service.QosReportService;
import com.melritix.lanet.commons.ui.qos.reporting.QosReportDataChartProcessor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public class ComparisonReportTemplater extends QosAbstractReportTemplater {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Policy name of the primary side, as read by getPolicyName. buildArtifacts resets it to empty
   * and fills it only for class comparisons.
   */
  private String policyName;
  /**
   * Policy name of the comparison side. buildArtifacts fills it only for class comparisons run as
   * device comparisons, so time comparisons leave it empty and the getter returns "N/A".
   */
  private String comparisonPolicyName;

  private Collection<QosDatasetDto> dss = new ArrayList<QosDatasetDto>();

  public ComparisonReportTemplater(QosReportService qosService, QosReport report) {
    super(qosService, report);
  }

  /**
   * Does nothing. This templater draws its charts from the two-result overload, which build()
   * calls.
   */
  @Override
  protected void buildArtifacts(QosHistoricalChartDto result) {

  }


  /**
   * Copies every point of the dataset into the top time series under the given name. Each x value
   * is converted with ReportTemplateUtils.getLocalTime and paired with the unchanged y value. A
   * null dataset adds nothing, but each point needs a non-null x, since longValue() is called on
   * it.
   */
  private void addTimeSeriesDataPoints(String name, QosDatasetDto dataset) {
    if (dataset != null) {
      for (DataPointDto dps : dataset.getDataPoints()) {
        Object value = null;
        value = dps.getY();
        long time = ReportTemplateUtils.getLocalTime(dps.getX().longValue());
        Pair<Object, Object> pair = new ImmutablePair(time, value);

        this.getTimeSeriesDataset().addPoint(name, pair);
      }
    }
  }

  /**
   * Same conversion as addTimeSeriesDataPoints, but the pairs go into the second time series
   * dataset, which addDataSet uses for the bottom chart.
   */
  private void addTimeSeriesDataPoints2(String name, QosDatasetDto dataset) {
    if (dataset != null) {
      for (DataPointDto dps : dataset.getDataPoints()) {
        Object value = null;
        value = dps.getY();
        long time = ReportTemplateUtils.getLocalTime(dps.getX().longValue());
        Pair<Object, Object> pair = new ImmutablePair(time, value);

        this.getTimeSeriesDataset2().addPoint(name, pair);
      }
    }
  }

  /**
   * Column headers for the report table. The rows built in addDataSet carry four values, with a
   * Base64 colour swatch ahead of the name and the two formatted numbers.
   */
  @Override
  public List<String> getHeaders() {
    String[] headers =
      {"Name", "Average", "Peak"};
    return Arrays.<String>asList(headers);
  }

  /**
   * It doesn't apply for Policy Comparison - So we won't use it
   */
  @Override
  protected void buildArtifacts(List<QosChartDataEvent> results) {

  }

  /**
   * Does nothing for comparison reports.
   */
  @Override
  public void build(QosSiteBwChartResolvedDto result) {

  }

  /**
   * Does nothing for comparison reports.
   */
  @Override
  public void build(TopNReportData result) {

  }

  /**
   * Turns the two results into table rows, time series and charts. isScheduled is true when called
   * from build(), which has already normalized the windows, so addDataSet skips its own
   * normalization. Both results must be non-null and hold the chart selected below. A missing
   * chart leaves data or comparisonData null, and the dataset loops then throw
   * NullPointerException.
   */
  @Override
  public void buildArtifacts(QosHistoricalChartDto result, QosHistoricalChartDto comparisonResult, boolean isScheduled) {
    // The report params must be a ComparisonReportParams, otherwise this cast throws
    // ClassCastException.
    ComparisonReportParams params = (ComparisonReportParams) this.getReport().getQosReportParams();
    InterfaceDirection direction = params.getDirection();
    InterfaceDirection comparisonDirection = params.getComparisonDirection();
    QosClassQueryType classQueryType = params.getClassQueryType();
    QosClassQueryType comparisonClassQueryType = params.getComparisonClassQueryType();


    // Kept in the inherited fields alongside the charts built below.
    this.result = result;
    this.comparisonResult = comparisonResult;

    // Reset on each call so a name from an earlier run does not carry over; the branches below
    // fill them only where a policy applies.
    this.policyName = "";
    this.comparisonPolicyName = "";
    // The primary result's window becomes the params window. The time dataset calls below read
    // params.getStartDate() and getEndDate(), so they see this window.
    params.setStartDate(result.getStart());
    params.setEndDate(result.getEnd());


    QosChartDto data = null;
    QosChartDto comparisonData = null;


    // Picks the chart for each side. Both charts first use the same key, built from the primary
    // direction and class query type. For device comparisons, the comparison chart is then chosen
    // again from the comparison device's own direction and query type.
    switch (getReport().getReportType()) {
      case CLASS_COMPARISON:
        // Class charts sit under the in or out policy object chosen by direction; any direction
        // other than INPUT, null included, takes the out side. A class query type that is neither
        // PRE_POLICY nor POST_POLICY leaves both charts null.
        if (classQueryType == QosClassQueryType.PRE_POLICY) {
          if (InterfaceDirection.INPUT.equals(direction)) {
            data = result.getInPolicyDto().getChartMap().get(QosChartType.IN_PRE_POLICY);
            comparisonData = comparisonResult.getInPolicyDto().getChartMap().get(QosChartType.IN_PRE_POLICY);
            this.policyName = result.getInPolicyDto().getPolicyName();

          } else {
            data = result.getOutPolicyDto().getChartMap().get(QosChartType.OUT_PRE_POLICY);
            comparisonData = comparisonResult.getOutPolicyDto().getChartMap().get(QosChartType.OUT_PRE_POLICY);
            this.policyName = result.getOutPolicyDto().getPolicyName();

          }
        } else if (classQueryType == QosClassQueryType.POST_POLICY) {
          if (InterfaceDirection.INPUT.equals(direction)) {
            data = result.getInPolicyDto().getChartMap().get(QosChartType.IN_POST_POLICY);
            comparisonData = comparisonResult.getInPolicyDto().getChartMap().get(QosChartType.IN_POST_POLICY);
            this.policyName = result.getInPolicyDto().getPolicyName();

          } else {
            data = result.getOutPolicyDto().getChartMap().get(QosChartType.OUT_POST_POLICY);
            comparisonData = comparisonResult.getOutPolicyDto().getChartMap().get(QosChartType.OUT_POST_POLICY);
            this.policyName = result.getOutPolicyDto().getPolicyName();

          }
        }

        // For device comparisons, the second device may use a different direction or query type,
        // so comparisonData is replaced and comparisonPolicyName is read from the comparison
        // result. Example: primary INPUT with PRE_POLICY and comparison OUTPUT with POST_POLICY
        // gives IN_PRE_POLICY for data and OUT_POST_POLICY for comparisonData.
        if (params.getComparisonType() == ComparisonReportType.DEVICE_COMPARISON) {
          if (comparisonClassQueryType == QosClassQueryType.PRE_POLICY) {
            if (InterfaceDirection.INPUT.equals(comparisonDirection)) {
              comparisonData = comparisonResult.getInPolicyDto().getChartMap().get(QosChartType.IN_PRE_POLICY);
              this.comparisonPolicyName = comparisonResult.getInPolicyDto().getPolicyName();

            } else {
              comparisonData = comparisonResult.getOutPolicyDto().getChartMap().get(QosChartType.OUT_PRE_POLICY);
              this.comparisonPolicyName = comparisonResult.getOutPolicyDto().getPolicyName();
            }
          } else if (comparisonClassQueryType == QosClassQueryType.POST_POLICY) {
            if (InterfaceDirection.INPUT.equals(comparisonDirection)) {
              comparisonData = comparisonResult.getInPolicyDto().getChartMap().get(QosChartType.IN_POST_POLICY);
              this.comparisonPolicyName = comparisonResult.getInPolicyDto().getPolicyName();

            } else {
              comparisonData = comparisonResult.getOutPolicyDto().getChartMap().get(QosChartType.OUT_POST_POLICY);
              this.comparisonPolicyName = comparisonResult.getOutPolicyDto().getPolicyName();
            }
          }
        }
        break;
      // NBAR charts sit directly in each result's chart map, keyed only by direction.
      case NBAR_COMPARISON:
        if (InterfaceDirection.INPUT.equals(direction)) {
          data = result.getChartMap().get(QosChartType.IN_NBAR);
          comparisonData = comparisonResult.getChartMap().get(QosChartType.IN_NBAR);
        } else {
          data = result.getChartMap().get(QosChartType.OUT_NBAR);
          comparisonData = comparisonResult.getChartMap().get(QosChartType.OUT_NBAR);

        }

        // As for class charts, a device comparison reselects the comparison chart using the
        // comparison direction.
        if (params.getComparisonType() == ComparisonReportType.DEVICE_COMPARISON) {
          if (InterfaceDirection.INPUT.equals(comparisonDirection)) {
            comparisonData = comparisonResult.getChartMap().get(QosChartType.IN_NBAR);

          } else {
            comparisonData = comparisonResult.getChartMap().get(QosChartType.OUT_NBAR);
          }
        }

        break;
      // Interface bandwidth charts also sit in the top-level chart map, keyed only by direction,
      // with the same device comparison override below.
      case DEVICE_INTERFACE_BW_COMPARISON:
        if (InterfaceDirection.INPUT.equals(direction)) {
          data = result.getChartMap().get(QosChartType.IN_INTERFACE_BANDWIDTH);
          comparisonData = comparisonResult.getChartMap().get(QosChartType.IN_INTERFACE_BANDWIDTH);
        } else {
          data = result.getChartMap().get(QosChartType.OUT_INTERFACE_BANDWIDTH);
          comparisonData = comparisonResult.getChartMap().get(QosChartType.OUT_INTERFACE_BANDWIDTH);

        }

        if (params.getComparisonType() == ComparisonReportType.DEVICE_COMPARISON) {
          if (InterfaceDirection.INPUT.equals(comparisonDirection)) {
            comparisonData = comparisonResult.getChartMap().get(QosChartType.IN_INTERFACE_BANDWIDTH);

          } else {
            comparisonData = comparisonResult.getChartMap().get(QosChartType.OUT_INTERFACE_BANDWIDTH);
          }
        }


        break;
      // Any other report type leaves data and comparisonData null.
      default:
        break;
    }


    // processor1 builds the time datasets and, for device bandwidth, the single chart; processor2
    // builds the comparison charts.
    QosReportDataChartProcessor processor1 = new QosReportDataChartProcessor();
    QosReportDataChartProcessor processor2 = new QosReportDataChartProcessor();
    switch (params.getComparisonType()) {
      case DEVICE_COMPARISON:

        switch (getReport().getReportType()) {
          case CLASS_COMPARISON:
            // The datasets are copied into a list first and then walked in that order. Only leaf
            // datasets become rows and series in the top table.
            Collection<QosDatasetDto> classDataSets = data.getDatasets();
            List<QosDatasetDto> classReverseDS = new ArrayList<QosDatasetDto>();
            for (QosDatasetDto singleQdto : classDataSets) {
              classReverseDS.add(singleQdto);
            }

            for (QosDatasetDto singleQdto : classReverseDS) {
              if (singleQdto.isLeaf()) {
                addDataSet(singleQdto, false, isScheduled);
              }
            }

            // Comparison leaves go to the bottom table and second series, with bottomChart set to
            // true.
            classDataSets = comparisonData.getDatasets();

            for (QosDatasetDto singleQdto : classDataSets) {
              if (singleQdto.isLeaf()) {
                addDataSet(singleQdto, true, isScheduled);
              }
            }
            // The flag is fixed at false, so the window comes from params start and end, which
            // this method set from the primary result. The comparison call also receives this same
            // window.
            boolean isClassComparison = false;
            long nbarStartTime;
            long nbarEndTime;
            if (isClassComparison) {
              nbarStartTime = params.getComparisonStartDate().getTime();
              nbarEndTime = params.getComparisonEndDate().getTime();
            } else {
              nbarStartTime = params.getStartDate().getTime();
              nbarEndTime = params.getEndDate().getTime();
            }
            // The primary side is built with the comparison flag false and the primary direction.
            // The comparison side is built with true and the comparison direction. Both use the
            // PRE_POLICY_CLASS_COMPARISON data type.
            Collection<QosDatasetDto> qosDataSets = processor1.createIfBWComparisonTimeDataset(params, isClassComparison, result, direction,
              QosDataType.PRE_POLICY_CLASS_COMPARISON, nbarStartTime, nbarEndTime);
            Collection<QosDatasetDto> compQosDataSets = processor1.createIfBWComparisonTimeDataset(params, true, comparisonResult, comparisonDirection,
              QosDataType.PRE_POLICY_CLASS_COMPARISON, nbarStartTime, nbarEndTime);

            // Four charts are made: chart and chart2 for the primary and comparison datasets
            // without a legend, and the WithLegend pair with the last argument true. Each call
            // passes the comparison result's start and end before the primary result's start and
            // end.
            chart = processor2.createComparisonChart(qosDataSets, false, false, "Pre-Policy Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), false);
            chart2 = processor2.createComparisonChart(compQosDataSets, true, false, "Pre-Policy Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), false);
            chartWithLegend = processor2.createComparisonChart(qosDataSets, false, false, "Pre-Policy Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), true);
            chart2WithLegend = processor2.createComparisonChart(compQosDataSets, true, false, "Pre-Policy Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), true);
            break;
          case NBAR_COMPARISON:
            // Same flow as the class branch, with the NBAR_COMPARISON data type and "NBAR
            // Comparison" titles.
            Collection<QosDatasetDto> datasets = data.getDatasets();
            List<QosDatasetDto> reverseDS = new ArrayList<QosDatasetDto>();
            for (QosDatasetDto singleQdto : datasets) {
              reverseDS.add(singleQdto);
            }

            for (QosDatasetDto singleQdto : reverseDS) {
              if (singleQdto.isLeaf()) {
                addDataSet(singleQdto, false, isScheduled);
              }
            }

            datasets = comparisonData.getDatasets();

            for (QosDatasetDto singleQdto : datasets) {
              if (singleQdto.isLeaf()) {
                addDataSet(singleQdto, true, isScheduled);
              }
            }
            // Fixed at false as in the class branch, so both time dataset calls get the params
            // window set from the primary result.
            boolean isNbarComparison = false;
            if (isNbarComparison) {
              nbarStartTime = params.getComparisonStartDate().getTime();
              nbarEndTime = params.getComparisonEndDate().getTime();
            } else {
              nbarStartTime = params.getStartDate().getTime();
              nbarEndTime = params.getEndDate().getTime();
            }

            qosDataSets = processor1.createIfBWComparisonTimeDataset(params, isNbarComparison, result, direction, QosDataType.NBAR_COMPARISON,
              nbarStartTime, nbarEndTime);
            compQosDataSets = processor1.createIfBWComparisonTimeDataset(params, true, comparisonResult, comparisonDirection,
              QosDataType.NBAR_COMPARISON, nbarStartTime, nbarEndTime);
            chart = processor2.createComparisonChart(qosDataSets, false, false, "NBAR Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), false);
            chart2 = processor2.createComparisonChart(compQosDataSets, true, false, "NBAR Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), false);
            chartWithLegend = processor2.createComparisonChart(qosDataSets, false, false, "NBAR Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), true);
            chart2WithLegend = processor2.createComparisonChart(compQosDataSets, true, false, "NBAR Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), true);

            break;
          case DEVICE_INTERFACE_BW_COMPARISON:
            // For bandwidth device comparisons, each side contributes its single interface
            // bandwidth dataset. Both are added with bottomChart false, so both rows land in the
            // top table and the top series.
            QosDatasetDto qdto = data.getInterfaceBw();
            addDataSet(qdto, false, isScheduled);

            QosDatasetDto comparisonQdto = comparisonData.getInterfaceBw();
            addDataSet(comparisonQdto, false, isScheduled);

            // One dataset collection holding both devices is built and drawn as a single chart
            // using the primary chart's type. chart2 and the legend charts are not set in this
            // branch.
            Collection<QosDatasetDto> qosDataSets2 = processor1.createIfBWComparisonDeviceDataset2(params, "Interface Bandwidth", result, comparisonResult, direction,
              comparisonDirection, QosDataType.DEVICE_BW, false);

            // Here the primary window is passed before the comparison window, the reverse order of
            // the createComparisonChart calls.
            chart = processor1.createChartByChartType(qosDataSets2, data.getChartType(), true, true, "Interface Bandwidth", result.getStart().getTime(),
              result.getEnd().getTime(), comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime());
            break;
          default:
            break;
        }

        break;
      // Time comparisons follow the device flow, but skip the list copy and build a four-chart
      // pair for bandwidth as well.
      case TIME_COMPARISON:
        switch (getReport().getReportType()) {
          case CLASS_COMPARISON:
            Collection<QosDatasetDto> classDataSets = data.getDatasets();
            for (QosDatasetDto singleQdto : classDataSets) {
              if (singleQdto.isLeaf()) {
                addDataSet(singleQdto, false, isScheduled);
              }
            }

            classDataSets = comparisonData.getDatasets();

            for (QosDatasetDto singleQdto : classDataSets) {
              if (singleQdto.isLeaf()) {
                addDataSet(singleQdto, true, isScheduled);
              }
            }
            // The false flag again takes the window from params, which hold the primary result's
            // start and end.
            boolean isClassComparison = false;
            long nbarStartTime;
            long nbarEndTime;
            if (isClassComparison) {
              nbarStartTime = params.getComparisonStartDate().getTime();
              nbarEndTime = params.getComparisonEndDate().getTime();
            } else {
              nbarStartTime = params.getStartDate().getTime();
              nbarEndTime = params.getEndDate().getTime();
            }

            Collection<QosDatasetDto> qosDataSets = processor1.createIfBWComparisonTimeDataset(params, isClassComparison, result, direction,
              QosDataType.PRE_POLICY_CLASS_COMPARISON, nbarStartTime, nbarEndTime);
            Collection<QosDatasetDto> compQosDataSets = processor1.createIfBWComparisonTimeDataset(params, true, comparisonResult, comparisonDirection,
              QosDataType.PRE_POLICY_CLASS_COMPARISON, nbarStartTime, nbarEndTime);

            chart = processor2.createComparisonChart(qosDataSets, false, false, "Pre-Policy Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), false);
            chart2 = processor2.createComparisonChart(compQosDataSets, true, false, "Pre-Policy Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), false);
            chartWithLegend = processor2.createComparisonChart(qosDataSets, false, false, "Pre-Policy Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), true);
            chart2WithLegend = processor2.createComparisonChart(compQosDataSets, true, false, "Pre-Policy Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), true);

            break;
          case NBAR_COMPARISON:
            Collection<QosDatasetDto> datasets = data.getDatasets();
            for (QosDatasetDto singleQdto : datasets) {
              if (singleQdto.isLeaf()) {
                addDataSet(singleQdto, false, isScheduled);
              }
            }

            datasets = comparisonData.getDatasets();

            for (QosDatasetDto singleQdto : datasets) {
              if (singleQdto.isLeaf()) {
                addDataSet(singleQdto, true, isScheduled);
              }
            }
            boolean isNbarComparison = false;
            if (isNbarComparison) {
              nbarStartTime = params.getComparisonStartDate().getTime();
              nbarEndTime = params.getComparisonEndDate().getTime();
            } else {
              nbarStartTime = params.getStartDate().getTime();
              nbarEndTime = params.getEndDate().getTime();
            }

            qosDataSets = processor1.createIfBWComparisonTimeDataset(params, isNbarComparison, result, direction, QosDataType.NBAR_COMPARISON,
              nbarStartTime, nbarEndTime);
            compQosDataSets = processor1.createIfBWComparisonTimeDataset(params, true, comparisonResult, comparisonDirection, QosDataType.NBAR_COMPARISON,
              nbarStartTime, nbarEndTime);
            chart = processor2.createComparisonChart(qosDataSets, false, false, "NBAR Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), false);
            chart2 = processor2.createComparisonChart(compQosDataSets, true, false, "NBAR Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), false);
            chartWithLegend = processor2.createComparisonChart(qosDataSets, false, false, "NBAR Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), true);
            chart2WithLegend = processor2.createComparisonChart(compQosDataSets, true, false, "NBAR Comparison", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), true);
            break;
          case DEVICE_INTERFACE_BW_COMPARISON:
            // Bandwidth in a time comparison sends the comparison dataset to the bottom table and
            // builds four charts, unlike the single chart of the device branch.
            QosDatasetDto qdto = data.getInterfaceBw();
            addDataSet(qdto, false, isScheduled);

            QosDatasetDto comparisonQdto = comparisonData.getInterfaceBw();
            addDataSet(comparisonQdto, true, isScheduled);

            // Fixed at false, so startTime and endTime are the primary window for both sides.
            boolean isComparison = false;
            long startTime;
            long endTime;
            if (isComparison) {
              startTime = params.getComparisonStartDate().getTime();
              endTime = params.getComparisonEndDate().getTime();
            } else {
              startTime = params.getStartDate().getTime();
              endTime = params.getEndDate().getTime();
            }
            qosDataSets = processor1.createIfBWComparisonTimeDataset(params, isComparison, result, direction, QosDataType.DEVICE_BW, startTime, endTime);
            compQosDataSets = processor1.createIfBWComparisonTimeDataset(params, true, comparisonResult, comparisonDirection, QosDataType.DEVICE_BW, startTime, endTime);

            chart = processor2.createComparisonChart(qosDataSets, false, false, "Interface Bandwidth", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), false);
            chart2 = processor2.createComparisonChart(compQosDataSets, true, false, "Interface Bandwidth", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), false);
            chartWithLegend = processor2.createComparisonChart(qosDataSets, false, false, "Interface Bandwidth", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), true);
            chart2WithLegend = processor2.createComparisonChart(compQosDataSets, true, false, "Interface Bandwidth", comparisonResult.getStart().getTime(), comparisonResult.getEnd().getTime(), result.getStart().getTime(), result.getEnd().getTime(), true);

            break;
          default:
            break;

        }

        break;
      default:
        break;
    }


    // Called once all rows, series and charts for the selected branch are set.
    toJson();
  }


  /**
   * Runs the report end to end: it builds two historical chart requests, queues and runs both
   * through the QoS service, normalizes their windows and fills the artifacts. The primary result
   * is returned; the comparison result is kept in the field that buildArtifacts sets.
   */
  @Override
  public QosHistoricalChartDto build() {

    QosReport report = this.getReport();
    ComparisonReportParams params = (ComparisonReportParams) report.getQosReportParams();

    InterfaceDirection direction = params.getDirection();
    InterfaceDirection comparisonDirection = params.getComparisonDirection();

    // Maps the report type to the historical chart type sent with both requests. Any other report
    // type leaves it null. normalizeWindows needs a non-null type, as a switch on a null enum
    // throws NullPointerException.
    QoSHistoricalChartType type = null;
    QosReportType reportType = report.getReportType();

    QosHistoricalChartDto result;
    QosHistoricalChartDto comparisonResult;
    switch (reportType) {
      case CLASS_COMPARISON:
        type = QoSHistoricalChartType.CLASS_COMPARISON;
        break;
      case NBAR_COMPARISON:
        type = QoSHistoricalChartType.NBAR_COMPARISON;
        break;
      case DEVICE_INTERFACE_BW_COMPARISON:
        type = QoSHistoricalChartType.DEVICE_BW_COMPARISON;
        break;
      default:
        break;

    }

    QosHistoricalChartRequest dataRequest = null;
    QosHistoricalChartRequest comparisonDataRequest = null;
    // A device comparison queries two devices (serial and interface) over the report's own start
    // and end dates, each with its own direction. A time comparison queries one device and
    // direction over the params window and the params comparison window.
    switch (params.getComparisonType()) {
      case DEVICE_COMPARISON:
        dataRequest = new QosHistoricalChartRequest(
          this.getClass().getName(),
          params.getDeviceSerial(),
          params.getDeviceInterface(),
          direction,
          report.getStartDate(),
          report.getEndDate(), type, null, reportType);

        comparisonDataRequest = new QosHistoricalChartRequest(
          this.getClass().getName(),
          params.getComparisonDeviceSerial(),
          params.getComparisonDeviceInterface(),
          comparisonDirection,
          report.getStartDate(),
          report.getEndDate(), type, null, reportType);
        break;
      case TIME_COMPARISON:
        dataRequest = new QosHistoricalChartRequest(
          this.getClass().getName(),
          params.getDeviceSerial(),
          params.getDeviceInterface(),
          direction,
          //We pass the right dates
          params.getStartDate(),
          params.getEndDate(), type, null, reportType);

        comparisonDataRequest = new QosHistoricalChartRequest(
          this.getClass().getName(),
          params.getDeviceSerial(),
          params.getDeviceInterface(),
          direction,
          //We pass the right dates
          params.getComparisonStartDate(),
          params.getComparisonEndDate(), type, null, reportType);
        break;
      default:
        break;
    }

    // Both requests are queued first, and each job is tagged as a scheduled Java report before
    // startCancellable runs it.
    JobDetail detail = qosService.queue(dataRequest);
    JobDetail comparisonDetail = qosService.queue(comparisonDataRequest);

    ReportUtils2.setExecutionClassification(detail, ReportExecutionClassification.JAVA_SCHEDULED_REPORT);
    ReportUtils2.setExecutionClassification(comparisonDetail, ReportExecutionClassification.JAVA_SCHEDULED_REPORT);

    // Results are cast to QosHistoricalChartDto and started in order: primary, then comparison.
    result = (QosHistoricalChartDto) this.qosService.startCancellable(detail);
    comparisonResult = (QosHistoricalChartDto) this.qosService.startCancellable(comparisonDetail);


    // We will align the window for period and device comparison

    normalizeWindows(result, comparisonResult, params, type, report);


    // The true flag tells addDataSet that the windows were already normalized above, against the
    // report rather than the params.
    this.buildArtifacts(result, comparisonResult, true);
    return result;
  }

  /**
   * This method will normalize the window for the chart to make easier the comparison, in both cases, time and device comparison
   */
  private void normalizeWindows(QosHistoricalChartDto reportData, QosHistoricalChartDto reportDataComparison,
                                ComparisonReportParams comparisonReportParams, QoSHistoricalChartType type, QosReport report) {

    // Holds the datasets whose windows get aligned. For bandwidth charts this is the single
    // interface bandwidth dataset per side; otherwise it is every dataset of the chart, not only
    // leaves.
    List<QosDatasetDto> bandList = new ArrayList<>();
    List<QosDatasetDto> comparisonBandList = new ArrayList<>();

    Map<QosChartType, QosChartDto> chartMap = null;
    Map<QosChartType, QosChartDto> comparisonChartMap = null;
    QosChartType chartOneType;
    QosChartType chartTwoType;

    // The switch has only a default branch, so every non-null type runs the same logic. The type
    // decides between the plain chart map and the in or out policy chart map.
    switch (type) {
      default:
        // NBAR and bandwidth charts come from the result's own chart map. Anything else is treated
        // as a class chart under the policy object for the direction: PRE_POLICY selects the pre
        // chart, and any other query type selects the post chart. Example: OUTPUT with POST_POLICY
        // selects OUT_POST_POLICY.
        if (type == QoSHistoricalChartType.NBAR_COMPARISON || type == QoSHistoricalChartType.DEVICE_BW_COMPARISON) {
          chartMap = reportData.getChartMap();
          chartOneType = getNonPolicyChartType(type, comparisonReportParams.getDirection());
        } else if (comparisonReportParams.getDirection() == InterfaceDirection.INPUT) {
          chartMap = reportData.getInPolicyDto().getChartMap();
          if (comparisonReportParams.getClassQueryType() == QosClassQueryType.PRE_POLICY) {
            chartOneType = QosChartType.IN_PRE_POLICY;
          } else {
            chartOneType = QosChartType.IN_POST_POLICY;

          }
        } else {
          chartMap = reportData.getOutPolicyDto().getChartMap();
          if (comparisonReportParams.getClassQueryType() == QosClassQueryType.PRE_POLICY) {
            chartOneType = QosChartType.OUT_PRE_POLICY;
          } else {
            chartOneType = QosChartType.OUT_POST_POLICY;
          }
        }
        if (type == QoSHistoricalChartType.NBAR_COMPARISON || type == QoSHistoricalChartType.DEVICE_BW_COMPARISON) {
          comparisonChartMap = reportDataComparison.getChartMap();
          // For the comparison side of NBAR or bandwidth, the comparison direction is used only in
          // device comparisons. Time comparisons reuse the primary direction, matching the single
          // direction that build() sends in both time requests.
          chartTwoType = getNonPolicyChartType(type, comparisonReportParams.getComparisonType() == ComparisonReportType.DEVICE_COMPARISON
            ? comparisonReportParams.getComparisonDirection() : comparisonReportParams.getDirection());
        } else if (comparisonReportParams.getComparisonDirection() == InterfaceDirection.INPUT) {
          // Class charts on the comparison side use the comparison direction and comparison class
          // query type, whatever the comparison type.
          comparisonChartMap = reportDataComparison.getInPolicyDto().getChartMap();
          if (comparisonReportParams.getComparisonClassQueryType() == QosClassQueryType.PRE_POLICY) {
            chartTwoType = QosChartType.IN_PRE_POLICY;
          } else {
            chartTwoType = QosChartType.IN_POST_POLICY;
          }
        } else {
          comparisonChartMap = reportDataComparison.getOutPolicyDto().getChartMap();
          if (comparisonReportParams.getComparisonClassQueryType() == QosClassQueryType.PRE_POLICY) {
            chartTwoType = QosChartType.OUT_PRE_POLICY;
          } else {
            chartTwoType = QosChartType.OUT_POST_POLICY;
          }
        }
        // The selected chart must exist in each map; a null from get throws NullPointerException
        // here.
        if (type == QoSHistoricalChartType.DEVICE_BW_COMPARISON) {
          bandList.add(chartMap.get(chartOneType).getInterfaceBw());
          comparisonBandList.add(comparisonChartMap.get(chartTwoType).getInterfaceBw());
        } else {
          bandList.addAll(chartMap.get(chartOneType).getDatasets());
          comparisonBandList.addAll(comparisonChartMap.get(chartTwoType).getDatasets());
        }
        // Both sides are aligned against the report. Only a time comparison's comparison side
        // passes true, matching how addDataSet normalizes the bottom chart of a time comparison.
        // Any other comparison type normalizes nothing.
        switch (comparisonReportParams.getComparisonType()) {
          case DEVICE_COMPARISON:
            for (QosDatasetDto band : bandList) {
              QosReportingUtils.normalizeWindow(band, report, false);
            }
            for (QosDatasetDto band : comparisonBandList) {
              QosReportingUtils.normalizeWindow(band, report, false);
            }
            break;
          case TIME_COMPARISON:
            for (QosDatasetDto band : bandList) {
              QosReportingUtils.normalizeWindow(band, report, false);
            }
            for (QosDatasetDto band : comparisonBandList) {
              QosReportingUtils.normalizeWindow(band, report, true);
            }
            break;
          default:
            break;
        }
        break;

    }
  }


  /**
   * Maps NBAR_COMPARISON to the NBAR chart and any other type to the interface bandwidth chart.
   * INPUT gives the IN key; any other direction, null included, gives the OUT key.
   */
  private QosChartType getNonPolicyChartType(QoSHistoricalChartType type, InterfaceDirection direction) {
    if (type == QoSHistoricalChartType.NBAR_COMPARISON) {
      return InterfaceDirection.INPUT.equals(direction) ? QosChartType.IN_NBAR : QosChartType.OUT_NBAR;
    }
    return InterfaceDirection.INPUT.equals(direction) ? QosChartType.IN_INTERFACE_BANDWIDTH : QosChartType.OUT_INTERFACE_BANDWIDTH;
  }


  /**
   * Adds one dataset as a table row and a named series to the top side, or to the bottom side when
   * bottomChart is true. Windows are normalized here against the params only when isScheduled is
   * false; scheduled runs were already normalized in build().
   */
  private void addDataSet(QosDatasetDto qdto, boolean bottomChart, boolean isScheduled) {
    ComparisonReportParams params = (ComparisonReportParams) this.getReport().getQosReportParams();

    // The bottom chart passes true to normalizeWindow only in a time comparison. Device
    // comparisons and the top chart pass false.
    if (bottomChart) {
      if (params.getComparisonType() == ComparisonReportType.DEVICE_COMPARISON) {
        if (!isScheduled) {
          QosReportingUtils.normalizeWindow(qdto, params, false);
        }
      } else {
        if (!isScheduled) {
          QosReportingUtils.normalizeWindow(qdto, params, true);
        }
      }

      // Points are added only when the formatted max is not "0". Colour and label are set
      // regardless, so such a series keeps its legend entry but has no points.
      if (!(NUMBER_FORMATTER.getDisplayString(qdto.getMax(), Locale.getDefault())).equals("0")) {
        addTimeSeriesDataPoints2(qdto.getName(), qdto);
      }
      this.getTimeSeriesDataset2().addColor(qdto.getName(), qdto.getColor());
      this.getTimeSeriesDataset2().addLabel(qdto.getName(), qdto.getName());
    } else {
      if (!isScheduled) {
        QosReportingUtils.normalizeWindow(qdto, params, false);
      }

      if (!(NUMBER_FORMATTER.getDisplayString(qdto.getMax(), Locale.getDefault())).equals("0")) {
        addTimeSeriesDataPoints(qdto.getName(), qdto);
      }
      this.getTimeSeriesDataset().addColor(qdto.getName(), qdto.getColor());
      this.getTimeSeriesDataset().addLabel(qdto.getName(), qdto.getName());
    }


    // A 16 by 16 RGB image filled with the dataset colour serves as the row's colour swatch.
    int w = 16;
    int h = 16;
    BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);


    Graphics2D graphics = bimage.createGraphics();


    graphics.setPaint(qdto.getColor());
    graphics.fillRect(0, 0, bimage.getWidth(), bimage.getHeight());


    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // If PNG writing fails, the error is logged and the row still gets whatever bytes were
    // written, possibly none.
    try {
      ImageIO.write(bimage, "PNG", out);
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
    }
    byte[] bytes = out.toByteArray();

    // The PNG bytes are Base64 encoded without line chunking, so the swatch is a single unbroken
    // string.
    String encoded = new String(Base64.encodeBase64(bytes, false));
    String base64bytes = encoded;

    // Row layout: swatch, name, formatted current value, formatted max value.
    List<String> values = new ArrayList<>();
    values.add(base64bytes);


    String name = qdto.getName();
    values.add(name);
    values.add(NUMBER_FORMATTER.getDisplayString(qdto.getCurrent(), Locale.getDefault()));
    values.add(NUMBER_FORMATTER.getDisplayString(qdto.getMax(), Locale.getDefault()));


    // Rows go to the same side as the series, so each table stays paired with its chart.
    if (bottomChart) {
      this.getRows2().add(values);
    } else {
      this.getRows().add(values);
    }
  }


  /**
   * Returns "N/A" when no policy name was found, covering both null and the empty string that
   * buildArtifacts resets it to.
   */
  public String getPolicyName() {
    if (policyName == null || policyName.isEmpty()) {
      return "N/A";
    }
    return policyName;
  }

  /**
   * Same "N/A" fallback for the comparison side, which most report and comparison types leave
   * empty.
   */
  public String getComparisonPolicyName() {
    if (comparisonPolicyName == null || comparisonPolicyName.isEmpty()) {
      return "N/A";
    }
    return comparisonPolicyName;
  }

  /**
   * Does nothing for comparison reports.
   */
  @Override
  public void build(FlexReportResult result) {

  }

}
