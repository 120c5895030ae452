/*
 * Collects per-key time series, the field they measure and optional total rows. totalData stays
 * null, and so stays out of the JSON, until setTotalData is called.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class BasicTimeSeriesGroup {
  private NameUnitsPair field;
  private List<BasicSeriesData> seriesData = new ArrayList<>();
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private List<List<Object>> totalData;

  public NameUnitsPair getField() {
    return field;
  }

  public void setField(NameUnitsPair field) {
    this.field = field;
  }

  public List<BasicSeriesData> getSeriesData() {
    return seriesData;
  }

  public void setSeriesData(List<BasicSeriesData> seriesData) {
    this.seriesData = seriesData;
  }

  /**
   * Wraps copies of the key and rows in a new series and appends it in call order.
   */
  public void addSeriesData(List<NameValuePair> key, List<List<Object>> data) {
    BasicSeriesData seriesData = new BasicSeriesData(key, data);
    this.seriesData.add(seriesData);
  }

  public List<List<Object>> getTotalData() {
    return totalData;
  }

  public void setTotalData(List<List<Object>> totalData) {
    ValidationUtils.checkNull(totalData);
    // The list is created on first use, then cleared and refilled. Repeated calls therefore
    // replace the totals rather than adding to them, and the caller's list is never stored itself.
    if (this.totalData == null) {
      this.totalData = new ArrayList<>();
    }
    this.totalData.clear();
    this.totalData.addAll(totalData);
  }
}
