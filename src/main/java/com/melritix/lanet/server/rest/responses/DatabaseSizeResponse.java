/*
 * Reports the storage size of four stores (SNMP, flow, alert and long-term) with server and node
 * date strings, mirroring DatabaseSizeGrowthRateResponse without the growth rates. The annotated
 * constructor stores each value unchanged with no checks.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class DatabaseSizeResponse implements Serializable {

    private final String serverDate;
    private final String nodeDate;
    /**
     * The sizes are primitive longs, so a size missing from the JSON is built as 0.
     */
    private final long snmpStoreSize;
    private final long flowStoreSize;
    private final long alertStoreSize;
    private final long longTermStoreSize;

    /**
     * The date strings may be null, since nothing here checks them.
     */
    @JsonCreator
    public DatabaseSizeResponse(@JsonProperty("serverDate") String serverDate,
                                @JsonProperty("nodeDate") String nodeDate,
                                @JsonProperty("snmpStoreSize") long snmpStoreSize,
                                @JsonProperty("flowStoreSize") long flowStoreSize,
                                @JsonProperty("alertStoreSize") long alertStoreSize,
                                @JsonProperty("longTermStoreSize") long longTermStoreSize) {
        this.serverDate = serverDate;
        this.nodeDate = nodeDate;
        this.snmpStoreSize = snmpStoreSize;
        this.flowStoreSize = flowStoreSize;
        this.alertStoreSize = alertStoreSize;
        this.longTermStoreSize = longTermStoreSize;
    }

    public String getServerDate() {
        return this.serverDate;
    }

    public String getNodeDate() { return this.nodeDate;}

    public long getSnmpStoreSize() {
        return this.snmpStoreSize;
    }

    public long getFlowStoreSize() {
        return this.flowStoreSize;
    }

    public long getAlertStoreSize() {
        return this.alertStoreSize;
    }

    public long getLongTermStoreSize() {
        return this.longTermStoreSize;
    }
}
