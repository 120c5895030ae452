/*
 * Pairs an info element id with a value of any type; the no-argument constructor and setters allow
 * filling it field by field, with both fields null until set.
 */
package com.melritix.lanet.server.rest.responses.reporting;

public class DataInfoElementValueResponse {
  private String infoElementId;
  private Object value;

  public DataInfoElementValueResponse() {
  }

  public DataInfoElementValueResponse(String infoElementId, Object value) {
    this.infoElementId = infoElementId;
    this.value = value;
  }

  public String getInfoElementId() {
    return infoElementId;
  }

  public void setInfoElementId(String infoElementId) {
    this.infoElementId = infoElementId;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }
}
