/*
 * Holds the dissemination figures for one IP address: its DNS name, its counts of unique
 * connections and flows, and a per-device breakdown keyed by device serial. Every field is final
 * and set once in the constructor, then read back through getters. The two dissemination
 * comparators in this package sort these beans on the two counts.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;
import java.util.Map;

@SuppressWarnings("serial")
public class NFSystemDisseminationBean implements Serializable {
    private final IpAddress ipAddress;
    private final String dnsName;
    /**
     * This is the primary key of the unique-connections comparator and the tie-breaker of the
     * flows comparator.
     */
    private final long uniqueConnections;
    private final long flows;
    /**
     * The map passed in is kept by reference, so later changes to the caller's map show through
     * its getter.
     */
    private final Map<DeviceSerial, NFSystemDisseminationDeviceBean> nFSystemDisseminationDeviceBeanMap;

    public NFSystemDisseminationBean(IpAddress ipAddress, String dnsName,
                                     long uniqueConnections, long flows,
                                     Map<DeviceSerial, NFSystemDisseminationDeviceBean> nFSystemDisseminationDeviceBeanMap) {
        this.ipAddress = ipAddress;
        this.dnsName = dnsName;
        this.uniqueConnections = uniqueConnections;
        this.flows = flows;
        this.nFSystemDisseminationDeviceBeanMap = nFSystemDisseminationDeviceBeanMap;
    }

    public String getDnsName() {
        return dnsName;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public long getUniqueConnections() {
        return uniqueConnections;
    }

    public long getFlows() {
        return flows;
    }

    public Map<DeviceSerial, NFSystemDisseminationDeviceBean> getNFSystemDisseminationDeviceBeanMap() {
        return nFSystemDisseminationDeviceBeanMap;
    }
}
