/*
 * Reports storage sizes for four stores (SNMP, flow, alert and long-term) together with a growth
 * rate for each and two date strings, one for the server and one for the node. Jackson builds it
 * through the annotated constructor, which stores every value unchanged with no checks. The
 * getters expose the same property names for output.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class DatabaseSizeGrowthRateResponse implements Serializable {

    /**
     * Both dates are kept as strings exactly as supplied. No parsing or formatting happens here.
     */
    private final String serverDate;
    private final String nodeDate;
    /**
     * The sizes are primitive longs, so a size missing from the JSON becomes 0 rather than null.
     */
    private final long snmpStoreSize;
    /**
     * The growth rates are boxed Doubles and may be null, so a missing rate stays distinguishable
     * from a rate of 0.0.
     */
    private final Double snmpStoreGrowthRate;
    private final long flowStoreSize;
    private final Double flowStoreGrowthRate;
    private final long alertStoreSize;
    private final Double alertStoreGrowthRate;
    private final long longTermStoreSize;
    private final Double longTermStoreGrowthRate;

    /**
     * There is no validation, so null dates and null rates are accepted as they come.
     */
    @JsonCreator
    public DatabaseSizeGrowthRateResponse(@JsonProperty("serverDate") String serverDate,
                                          @JsonProperty("nodeDate") String nodeDate,
                                          @JsonProperty("snmpStoreSize") long snmpStoreSize,
                                          @JsonProperty("snmpStoreGrowthRate") Double snmpStoreGrowthRate,
                                          @JsonProperty("flowStoreSize") long flowStoreSize,
                                          @JsonProperty("flowStoreGrowthRate") Double flowStoreGrowthRate,
                                          @JsonProperty("alertStoreSize") long alertStoreSize,
                                          @JsonProperty("alertStoreGrowthRate") Double alertStoreGrowthRate,
                                          @JsonProperty("longTermStoreSize") long longTermStoreSize,
                                          @JsonProperty("longTermStoreGrowthRate") Double longTermStoreGrowthRate) {
        this.serverDate = serverDate;
        this.nodeDate = nodeDate;
        this.snmpStoreSize = snmpStoreSize;
        this.snmpStoreGrowthRate = snmpStoreGrowthRate;
        this.flowStoreSize = flowStoreSize;
        this.flowStoreGrowthRate = flowStoreGrowthRate;
        this.alertStoreSize = alertStoreSize;
        this.alertStoreGrowthRate = alertStoreGrowthRate;
        this.longTermStoreSize = longTermStoreSize;
        this.longTermStoreGrowthRate = longTermStoreGrowthRate;
    }

    public String getServerDate() {
        return this.serverDate;
    }

    public String getNodeDate() { return this.nodeDate;}

    public long getSnmpStoreSize() {
        return this.snmpStoreSize;
    }

    public Double getSnmpStoreGrowthRate() {
        return this.snmpStoreGrowthRate;
    }

    public long getFlowStoreSize() {
        return this.flowStoreSize;
    }

    public Double getFlowStoreGrowthRate() {
        return this.flowStoreGrowthRate;
    }

    public long getAlertStoreSize() {
        return this.alertStoreSize;
    }

    public Double getAlertStoreGrowthRate() {
        return this.alertStoreGrowthRate;
    }

    public long getLongTermStoreSize() {
        return this.longTermStoreSize;
    }

    public Double getLongTermStoreGrowthRate() {
        return this.longTermStoreGrowthRate;
    }
}
