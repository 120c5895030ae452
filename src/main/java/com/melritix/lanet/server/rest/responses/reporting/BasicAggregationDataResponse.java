/*
 * Builds a reporting response from an AggregationResultsResource, using labels in place of
 * info-element ids. The constructor first turns the aggregation key metadata into report keys and
 * an id-to-label map. Then, only when the resource supplies them, it converts time series datasets
 * and summary datasets into their groups. Timestamps become strings through one shared date
 * format. The time series and summary groups stay null unless the resource has that data, and the
 * setters that forward into those groups depend on them existing.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.responses.InfoElementResponse;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BasicAggregationDataResponse extends AggregationDataResponse {
  private ReportInfoResponse reportInfo;
  private final List<NameUnitsPair> reportKeys;
  /**
   * Jackson leaves timeSeries out of the JSON when it is null, which happens when the resource had
   * no time series data or after setTimeSeriesGroupToNull.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private BasicTimeSeriesGroup timeSeries;
  private BasicSummaryGroup summary;

  /**
   * Only reportKeys is initialised here, so reportInfo, timeSeries and summary remain null.
   */
  public BasicAggregationDataResponse() {
    reportKeys = new ArrayList<>();
  }

  public BasicAggregationDataResponse(AggregationResultsResource resource) {
    setName(resource.getName());
    setyAxisLabel(resource.getyAxisLabel());

    reportKeys = new ArrayList<>();
    // Maps each aggregation key id to its default label; if an id repeats, the later label wins.
    // Both the time series keys and the summary keys are labelled through this map.
    Map<String, String> infoElementResourceIdToLabel = new HashMap<>();
    List<InfoElementResource> aggregationKeyInfo = resource.getAggregationKeyInfo();
    for (InfoElementResource infoElementResource : aggregationKeyInfo) {
      reportKeys.add(new NameUnitsPair(infoElementResource.getDefaultLabel(), infoElementResource.getUnits()));
      infoElementResourceIdToLabel.put(infoElementResource.getId(), infoElementResource.getDefaultLabel());
    }

    AggregationResultsResource.ResultData<Long, Number> timeSeriesData = resource.getTimeSeriesData();
    if (timeSeriesData != null) {
      timeSeries = new BasicTimeSeriesGroup();

      // setup time series field information
      List<InfoElementResource> fieldInformation = resource.getTimeSeriesData().getFieldInformation();
      // Only the first field entry is used. A null or empty list, or a null first entry, leaves
      // the field unset.
      if (fieldInformation != null && !fieldInformation.isEmpty()) {
        InfoElementResource infoElementResource = fieldInformation.get(0);
        if (infoElementResource != null) {
          NameUnitsPair fieldInfo = new NameUnitsPair(infoElementResource.getDefaultLabel(), infoElementResource.getUnits());
          timeSeries.setField(fieldInfo);
        }
      }

      // setup time series data
      List<AggregationResultsResource.Dataset<Long, Number>> results = timeSeriesData.getResults();
      // One format instance formats every timestamp, for both the per-dataset rows and the total
      // rows.
      SimpleDateFormat format = ResponseUtils.getStandardTimeFormat();
      for (AggregationResultsResource.Dataset<Long, Number> dataset : results) {
        // setup key
        AggregationKey key = dataset.getKey();
        List<NameValuePair> basicKey = new ArrayList<>();
        List<ImmutablePair<String, Object>> keyInfoElementValuePairs = key.getInfoElementValuePairs();
        for (ImmutablePair<String, Object> keyInfoElementValuePair : keyInfoElementValuePairs) {
          String keyInfoElementId = keyInfoElementValuePair.getFirst();
          Object keyValue = keyInfoElementValuePair.getSecond();
          // An id missing from the map gives a null name, so the pair ("x", 5) with no "x" entry
          // becomes a NameValuePair with name null and value 5.
          String keyLabel = infoElementResourceIdToLabel.get(keyInfoElementId);
          basicKey.add(new NameValuePair(keyLabel, keyValue));
        }

        // setup data
        List<List<Object>> data = new ArrayList<>();
        // Iterating the LinkedHashMap keeps the dataset's point order. Each point becomes a
        // two-element row [formatted time, value], with the time taken as epoch milliseconds.
        LinkedHashMap<Long, Number> dataPoints = dataset.getDataPointsAsMap();
        for (Map.Entry<Long, Number> dataPointEntry : dataPoints.entrySet()) {
          List<Object> timeValuePair = new ArrayList<>();
          String formattedTime = format.format(new Date(dataPointEntry.getKey()));
          timeValuePair.add(formattedTime);
          timeValuePair.add(dataPointEntry.getValue());
          data.add(timeValuePair);
        }

        // The series copies the key list and each row list, so the local lists can be dropped.
        addTimeSeriesData(basicKey, data);
      }

      // setup time series total data
      List<AggregationResultsResource.DataPoint<Long, Number>> totalSeriesData = resource.getTotalSeriesData();
      List<List<Object>> totalData = new ArrayList<>();
      for (AggregationResultsResource.DataPoint<Long, Number> dataPoint : totalSeriesData) {
        String formattedTime = format.format(new Date(dataPoint.getKey()));

        List<Object> timeValuePair = new ArrayList<>();
        timeValuePair.add(formattedTime);
        timeValuePair.add(dataPoint.getValue());
        totalData.add(timeValuePair);
      }
      setTotalSeriesData(totalData);
    }

    AggregationResultsResource.ResultData<String, Object> summaryData = resource.getSummaryData();
    if (summaryData != null) {
      summary = new BasicSummaryGroup();

      // setup summary fields information
      InfoElementResource chartableField = summaryData.getChartableField();
      if (chartableField != null) {
        summary.setChartField(new NameUnitsPair(chartableField.getDefaultLabel(), chartableField.getUnits()));
      }
      // A separate map for summary field ids, kept apart from the aggregation key map because
      // value ids name fields rather than key elements.
      Map<String, String> fieldInfoElementResourceIdToLabel = new HashMap<>();
      List<InfoElementResource> fieldInformation = summaryData.getFieldInformation();
      List<NameUnitsPair> fields = new ArrayList<>();
      for (InfoElementResource infoElementResource : fieldInformation) {
        fields.add(new NameUnitsPair(infoElementResource.getDefaultLabel(),
                infoElementResource.getUnits()));
        fieldInfoElementResourceIdToLabel.put(infoElementResource.getId(), infoElementResource.getDefaultLabel());
      }
      summary.setFields(fields);


      // setup summary data
      List<AggregationResultsResource.Dataset<String, Object>> results = summaryData.getResults();
      for (AggregationResultsResource.Dataset<String, Object> dataset : results) {

        // parse key
        AggregationKey key = dataset.getKey();
        List<NameValuePair> simpleKey = new ArrayList<>();
        List<ImmutablePair<String, Object>> keyInfoElementValuePairs = key.getInfoElementValuePairs();
        for (ImmutablePair<String, Object> keyInfoElementValuePair : keyInfoElementValuePairs) {
          String keyInfoElementId = keyInfoElementValuePair.getFirst();
          Object keyValue = keyInfoElementValuePair.getSecond();
          // Summary keys are labelled through the aggregation key map, not the field map.
          String keyLabel = infoElementResourceIdToLabel.get(keyInfoElementId);
          simpleKey.add(new NameValuePair(keyLabel, keyValue));
        }

        // parse values
        List<NameValuePair> values = new ArrayList<>();
        LinkedHashMap<String, Object> dataPoints = dataset.getDataPointsAsMap();
        for (Map.Entry<String, Object> dataPointEntry : dataPoints.entrySet()) {
          String fieldInfoElementId = dataPointEntry.getKey();
          // Value ids are resolved through the field map; an id with no entry gives a null name.
          String fieldLabel = fieldInfoElementResourceIdToLabel.get(fieldInfoElementId);
          Object fieldValue = dataPointEntry.getValue();
          values.add(new NameValuePair(fieldLabel, fieldValue));
        }

        addSummaryData(simpleKey, values);
      }
    }
  }

  public ReportInfoResponse getReportInfo() {
    return reportInfo;
  }

  public void setReportInfo(ReportInfoResponse aggregationInfo) {
    this.reportInfo = aggregationInfo;
  }

  public List<NameUnitsPair> getReportKeys() {
    return reportKeys;
  }

  /**
   * Appends to the existing keys rather than replacing them, and uses each response's label and
   * units.
   */
  public void setReportKeys(List<InfoElementResponse> keys) {
    for (InfoElementResponse infoElementResource : keys) {
      String viewName = infoElementResource.getLabel();
      String units = infoElementResource.getUnits();
      reportKeys.add(new NameUnitsPair(viewName, units));
    }
  }

  public BasicTimeSeriesGroup getTimeSeries() {
    return timeSeries;
  }

  /**
   * Because of NON_NULL, this drops timeSeries from the serialized output.
   */
  public void setTimeSeriesGroupToNull() {
    timeSeries = null;
  }

  public BasicSummaryGroup getSummary() {
    return summary;
  }

  /**
   * Needs timeSeries to be non-null, which holds only if the constructor saw time series data;
   * otherwise this throws NullPointerException.
   */
  public void setTimeSeriesInfo(NameUnitsPair field) {
    this.timeSeries.setField(field);
  }

  private void addTimeSeriesData(List<NameValuePair> key, List<List<Object>> data) {
    this.timeSeries.addSeriesData(key, data);
  }

  private void setTotalSeriesData(List<List<Object>> totalData) {
    this.timeSeries.setTotalData(totalData);
  }

  /**
   * Needs summary to exist, which holds only if the constructor saw summary data; the entries are
   * appended after the existing fields.
   */
  public void setSummaryInfo(List<InfoElementResponse> list) {
    this.summary.addSummaryInfo(list);
  }

  private void addSummaryData(List<NameValuePair> simpleKey, List<NameValuePair> values) {
    this.summary.addSummaryData(simpleKey, values);
  }

}
