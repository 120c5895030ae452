/*
 * Groups summary rows with the field descriptions that name their columns, plus an optional chart
 * field that Jackson omits when null. Rows are appended one BasicSummaryData at a time. The field
 * list can be replaced as a whole by setFields or extended by addSummaryInfo.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.server.rest.responses.InfoElementResponse;

import java.util.ArrayList;
import java.util.List;

public class BasicSummaryGroup {
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private NameUnitsPair chartField;
  private List<NameUnitsPair> fields = new ArrayList<>();
  private List<BasicSummaryData> summaryData = new ArrayList<>();

  public NameUnitsPair getChartField() {
    return chartField;
  }

  public void setChartField(NameUnitsPair chartField) {
    this.chartField = chartField;
  }

  public List<NameUnitsPair> getFields() {
    return fields;
  }

  public void setFields(List<NameUnitsPair> fields) {
    this.fields = fields;
  }

  public List<BasicSummaryData> getSummaryData() {
    return summaryData;
  }

  public void setSummaryData(List<BasicSummaryData> summaryData) {
    this.summaryData = summaryData;
  }

  /**
   * Each call wraps copies of the given lists in a new row, and rows keep call order.
   */
  public void addSummaryData(List<NameValuePair> simpleKey, List<NameValuePair> values) {
    summaryData.add(new BasicSummaryData(simpleKey, values));
  }

  /**
   * Turns each response into a label-and-units pair placed after any existing fields; an empty
   * list changes nothing.
   */
  public void addSummaryInfo(List<InfoElementResponse> infoElementResources) {
    for (InfoElementResponse infoElementResource : infoElementResources) {
      String viewName = infoElementResource.getLabel();
      String units = infoElementResource.getUnits();
      fields.add(new NameUnitsPair(viewName, units));
    }
  }
}
