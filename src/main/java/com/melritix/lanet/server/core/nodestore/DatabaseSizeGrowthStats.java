/*
 * Immutable, serializable snapshot of the size and growth rate of four stores (SNMP, flow, alert
 * and long-term) at one date. Jackson builds it from JSON through the annotated constructor, and
 * the getters expose the same property names, so an instance written as a JSON object reads back
 * into an equal set of values.
 */
package com.melritix.lanet.server.core.nodestore;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Statistic about the size of the different databases of the application
 */
@Immutable
public class DatabaseSizeGrowthStats implements Serializable {
  /**
   * Time of the measurement as a long; this class fixes no unit or epoch for it.
   */
  private final long date;
  private final long snmpStoreSize;
  /**
   * Growth rates are boxed Doubles and may hold null, unlike the primitive sizes. When a size is
   * missing from the JSON, Jackson's default creator handling passes 0 instead of failing.
   */
  private final Double snmpStoreGrowthRate;
  private final long flowStoreSize;
  private final Double flowStoreGrowthRate;
  private final long alertStoreSize;
  private final Double alertStoreGrowthRate;
  private final long longTermStoreSize;
  private final Double longTermStoreGrowthRate;

  @JsonCreator
  public DatabaseSizeGrowthStats(@JsonProperty("date") long date,
                                 @JsonProperty("snmpStoreSize") long snmpStoreSize,
                                 @JsonProperty("snmpStoreGrowthRate") Double snmpStoreGrowthRate,
                                 @JsonProperty("flowStoreSize") long flowStoreSize,
                                 @JsonProperty("flowStoreGrowthRate") Double flowStoreGrowthRate,
                                 @JsonProperty("alertStoreSize") long alertStoreSize,
                                 @JsonProperty("alertStoreGrowthRate") Double alertStoreGrowthRate,
                                 @JsonProperty("longTermStoreSize") long longTermStoreSize,
                                 @JsonProperty("longTermStoreGrowthRate") Double longTermStoreGrowthRate) {
    this.date = date;
    this.snmpStoreSize = snmpStoreSize;
    this.snmpStoreGrowthRate = snmpStoreGrowthRate;
    this.flowStoreSize = flowStoreSize;
    this.flowStoreGrowthRate = flowStoreGrowthRate;
    this.alertStoreSize = alertStoreSize;
    this.alertStoreGrowthRate = alertStoreGrowthRate;
    this.longTermStoreSize = longTermStoreSize;
    this.longTermStoreGrowthRate = longTermStoreGrowthRate;
  }

  public long getDate() {
    return date;
  }

  public long getSnmpStoreSize() {
    return snmpStoreSize;
  }

  public Double getSnmpStoreGrowthRate() {
    return snmpStoreGrowthRate;
  }

  public long getFlowStoreSize() {
    return flowStoreSize;
  }

  public Double getFlowStoreGrowthRate() {
    return flowStoreGrowthRate;
  }

  public long getAlertStoreSize() {
    return alertStoreSize;
  }

  public Double getAlertStoreGrowthRate() {
    return alertStoreGrowthRate;
  }

  public long getLongTermStoreSize() {
    return longTermStoreSize;
  }

  public Double getLongTermStoreGrowthRate() {
    return longTermStoreGrowthRate;
  }
}
