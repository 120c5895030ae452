/*
 * Holds one time series: its key as name-value pairs and its rows as lists of objects. The
 * constructor copies these, so later changes to the caller's lists do not reach it.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import java.util.ArrayList;
import java.util.List;

public class BasicSeriesData {

  private List<NameValuePair> key;
  private List<List<Object>> data;

  /**
   * The key stays null with this constructor.
   */
  public BasicSeriesData() {
    data = new ArrayList<>();
  }

  public BasicSeriesData(List<NameValuePair> key, List<List<Object>> data) {
    this.key = new ArrayList<>();
    this.key.addAll(key);

    this.data = new ArrayList<>();
    // Each row gets its own list, but the objects inside the rows are shared with the source.
    for (List<Object> innerList : data) {
      List<Object> innerListCopy = new ArrayList<>();
      innerListCopy.addAll(innerList);
      this.data.add(innerListCopy);
    }
  }

  public List<NameValuePair> getKey() {
    return key;
  }

  public void setKey(List<NameValuePair> key) {
    this.key = key;
  }

  public List<List<Object>> getData() {
    return data;
  }

  public void setData(List<List<Object>> data) {
    this.data = data;
  }
}
