/*
 * Holds the query's time range and the flags that choose which usage categories a processor
 * computes. All values are fixed at construction and exposed through getters.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

public class DeviceUsageQueryProperties {
    private final long start;
    private final long end;
    private final boolean processDeviceUsage;
    private final boolean processMemoryUsage;
    private final boolean processCpuUsage;
    private final boolean processTimeSeriesData;

    /**
     * Arguments are positional, and four of them are booleans that follow the device flag, start
     * and end, so swapped arguments compile silently. The processor constructor rejects a start
     * later than end.
     */
    public DeviceUsageQueryProperties(boolean processDeviceUsage, long start, long end, boolean processMemoryUsage, boolean processCpuUsage, boolean processTimeSeriesData) {
        this.start = start;
        this.end = end;
        this.processDeviceUsage = processDeviceUsage;
        this.processMemoryUsage = processMemoryUsage;
        this.processCpuUsage = processCpuUsage;
        this.processTimeSeriesData = processTimeSeriesData;
    }

    public long getQueryStartTime() {
        return start;
    }

    public long getQueryEndTime() {
        return end;
    }

    public boolean shouldProcessDeviceUsage() {
        return processDeviceUsage;
    }

    public boolean shouldProcessTimeSeriesData() {
        return processTimeSeriesData;
    }

    public boolean shouldProcessMemoryUsage() {
        return processMemoryUsage;
    }

    public boolean shouldProcessCpuUsage() {
        return processCpuUsage;
    }
}
