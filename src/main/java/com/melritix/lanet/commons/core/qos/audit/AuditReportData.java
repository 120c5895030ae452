/*
 * Top-level result of a QoS audit: it holds two timestamps, a cancellation flag, one system-wide
 * summary and per-device data keyed by DeviceSerial. It implements Result, so
 * QoSSyncServiceInvoker.getRemote can return it from a queued job request. Callers add device
 * entries with addDeviceData and read them back either unordered through getDeviceData or ordered
 * by system name through getSortedDeviceData.
 */
package com.melritix.lanet.commons.core.qos.audit;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.request.Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuditReportData implements Result, NodeResult {
    private long reportDate;
    private long performanceReportDate;
    private boolean isCancelled;

    private AuditReportSystemLevelData systemLevelData;

    private Map<DeviceSerial, AuditReportDeviceData> deviceMap;

    /**
     * Both timestamps start at construction time in epoch milliseconds, taken by two separate
     * clock reads. The summary object and device map start out non-null and empty.
     */
    public AuditReportData() {
        reportDate = System.currentTimeMillis();
        performanceReportDate = System.currentTimeMillis();
        systemLevelData = new AuditReportSystemLevelData();
        deviceMap = new HashMap<>();
        isCancelled = false;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setIsCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    public long getReportDate() {
        return reportDate;
    }

    public void setReportDate(long reportDate) {
        this.reportDate = reportDate;
    }

    public long getPerformanceReportDate() {
        return performanceReportDate;
    }

    public void setPerformanceReportDate(long performanceReportDate) {
        this.performanceReportDate = performanceReportDate;
    }

    public AuditReportSystemLevelData getSystemLevelData() {
        return systemLevelData;
    }

    /**
     * Replaces the summary object, so a reference obtained earlier from getSystemLevelData keeps
     * pointing at the old summary.
     */
    public void setSystemData(AuditReportSystemLevelData systemLevelData) {
        this.systemLevelData = systemLevelData;
    }

    /**
     * Returns the map's live values view, so removing through it also removes devices from the
     * report.
     */
    public Collection<AuditReportDeviceData> getDeviceData() {
        return deviceMap.values();
    }

    /**
     * Copies the values into a new list before sorting, so the map itself is not reordered.
     * Devices without DeviceInfo sort first, and the rest sort by system name ignoring case; for
     * example "core-2" comes before "Edge-1".
     */
    public List<AuditReportDeviceData> getSortedDeviceData() {
        List<AuditReportDeviceData> sortedDeviceData = new ArrayList<>();
        sortedDeviceData.addAll(deviceMap.values());
        Collections.sort(sortedDeviceData, new Comparator<AuditReportDeviceData>() {
            @Override
            public int compare(AuditReportDeviceData o1, AuditReportDeviceData o2) {
                DeviceInfo deviceInfo1 = o1.getDeviceInfo();
                DeviceInfo deviceInfo2 = o2.getDeviceInfo();

                if (deviceInfo1 == null && deviceInfo2 != null) {
                    return -1;
                }

                if (deviceInfo1 != null && deviceInfo2 == null) {
                    return 1;
                }

                // Covers both being null and both being the same object; past this check both are
                // non-null, so the name comparison below does not dereference null.
                if (deviceInfo1 == deviceInfo2) {
                    return 0;
                }

                return deviceInfo1.getSystemName().compareToIgnoreCase(deviceInfo2.getSystemName());
            }
        });
        return sortedDeviceData;
    }

    public AuditReportDeviceData getDeviceData(DeviceSerial deviceSerial) {
        return deviceMap.get(deviceSerial);
    }

    /**
     * Keyed by serial, so adding a second entry for the same serial replaces the first.
     */
    public void addDeviceData(DeviceSerial deviceSerial, AuditReportDeviceData deviceData) {
        deviceMap.put(deviceSerial, deviceData);
    }
}
