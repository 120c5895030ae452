/*
 * Carries one device's part of the dissemination figures for an IP address: the device serial and
 * info, the IP address and DNS name, and the counts of unique connections and flows. Beans of this
 * type are the values of the map held by NFSystemDisseminationBean, which keys them by device
 * serial. All six fields are final and set in the constructor, so none can be reassigned after
 * creation. Getters return them unchanged.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.io.Serializable;

@SuppressWarnings("serial")
public class NFSystemDisseminationDeviceBean implements Serializable {
    private final DeviceSerial deviceSerial;
    private final DeviceInfo deviceInfo;
    private final IpAddress ipAddress;
    private final String dnsName;
    private final long uniqueConnections;
    private final long flows;

    public NFSystemDisseminationDeviceBean(DeviceSerial deviceSerial,
                                           DeviceInfo deviceInfo,
                                           IpAddress ipAddress,
                                           String dnsName,
                                           long uniqueConnections,
                                           long flows) {
        this.deviceSerial = deviceSerial;
        this.deviceInfo = deviceInfo;
        this.ipAddress = ipAddress;
        this.dnsName = dnsName;
        this.uniqueConnections = uniqueConnections;
        this.flows = flows;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public String getDnsName() {
        return dnsName;
    }

    public long getUniqueConnections() {
        return uniqueConnections;
    }

    public long getFlows() {
        return flows;
    }
}
