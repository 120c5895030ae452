/*
 * Carries the result lists of a device usage query: CPU summaries, memory summaries and CPU and
 * memory time series. Each list starts empty, and the setters replace it with the caller's list.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;
import com.melritix.lanet.commons.core.qos.QosCpuUsageData;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageData;

import java.util.ArrayList;
import java.util.List;

/**
 * The processor fills each list with a single-element fixed-size list from Arrays.asList, so
 * adding to a returned list fails.
 */
public class DeviceUsageQueryResultsDto {
    private List<QosCpuUsageData> cpuUsageData = new ArrayList<>();
    private List<QosMemoryUsageData> memoryUsageData = new ArrayList<>();
    private List<QosCpuMemoryTimeseriesData> qosCpuMemoryTimeseriesData = new ArrayList<>();

    public List<QosCpuMemoryTimeseriesData> getQosCpuMemoryTimeseriesData() {
        return qosCpuMemoryTimeseriesData;
    }

    /**
     * The reference is stored as given. Passing null makes the getter return null, and later
     * changes to the caller's list show through.
     */
    public void setQosCpuMemoryTimeseriesData(List<QosCpuMemoryTimeseriesData> qosCpuMemoryTimeseriesData) {
        this.qosCpuMemoryTimeseriesData = qosCpuMemoryTimeseriesData;
    }

    public List<QosCpuUsageData> getCpuUsageData() {
        return cpuUsageData;
    }

    public void setCpuUsageData(List<QosCpuUsageData> cpuUsageData) {
        this.cpuUsageData = cpuUsageData;
    }

    public List<QosMemoryUsageData> getMemoryUsageData() {
        return memoryUsageData;
    }

    public void setMemoryUsageData(List<QosMemoryUsageData> memoryUsageData) {
        this.memoryUsageData = memoryUsageData;
    }
}
