/*
 * Holds one summary row, with key pairs and value pairs copied into new lists at construction; the
 * setters instead keep the list they are given.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import java.util.ArrayList;
import java.util.List;

public class BasicSummaryData {

  private List<NameValuePair> key;
  private List<NameValuePair> data;

  public BasicSummaryData(List<NameValuePair> simpleKey, List<NameValuePair> values) {
    this.key = new ArrayList<>();
    this.key.addAll(simpleKey);

    this.data = new ArrayList<>();
    this.data.addAll(values);

  }

  public List<NameValuePair> getKey() {
    return key;
  }

  public void setKey(List<NameValuePair> key) {
    this.key = key;
  }

  public List<NameValuePair> getData() {
    return data;
  }

  public void setData(List<NameValuePair> data) {
    this.data = data;
  }

}
