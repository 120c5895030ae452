/*
 * Lists the basic and detailed aggregation response kinds, each carrying a capitalized display
 * label.
 */
package com.melritix.lanet.server.rest.parameters;

public enum AggregationResponseType {
  BASIC("Basic"),
  DETAILED("Detailed");


  /**
   * These lowercase values are separate from the capitalized labels and must be edited by hand
   * when a constant is added.
   */
  public static final String SWAGGER_VALUES = "basic,detailed";
  private final String stringValue;

  AggregationResponseType(String value) {
    this.stringValue = value;
  }

  public String getStringValue() {
    return stringValue;
  }
}
