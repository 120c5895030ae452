/*
 * Immutable value holding one router's VLAN summary as built by the tracker: serial, description
 * text, combined status and whether drops were seen.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import net.jcip.annotations.Immutable;

@Immutable
public class AggregateVlanRowBean {

    private final DeviceSerial deviceSerial;
    private final String description;
    private final QosNodeStatus status;
    private final boolean hasDrops;

    /**
     * Serial, description and status each pass through ValidationUtils.checkNull; hasDrops is a
     * primitive and needs no check.
     */
    public AggregateVlanRowBean(DeviceSerial deviceSerial, String description, QosNodeStatus status, boolean hasDrops) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(description);
        ValidationUtils.checkNull(status);
        this.deviceSerial = deviceSerial;
        this.description = description;
        this.status = status;
        this.hasDrops = hasDrops;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getDescription() {
        return description;
    }

    public QosNodeStatus getStatus() {
        return status;
    }

    public boolean hasDrops() {
        return hasDrops;
    }

    /**
     * Two beans are equal only if they are of the same class and match on all four fields, so a
     * rebuilt summary with identical values compares equal to the earlier one.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        } else {
            AggregateVlanRowBean other = (AggregateVlanRowBean) obj;
            return (this.getDeviceSerial().equals(other.getDeviceSerial())
                    && this.getDescription().equals(other.getDescription())
                    && this.getStatus().equals(other.getStatus())
                    && this.hasDrops() == other.hasDrops());
        }
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, multiplying by 29 at each step from a
        // seed of 7, so equal beans always hash equally.
        int hash = 7;
        hash = 29 * hash + (this.deviceSerial != null ? this.deviceSerial.hashCode() : 0);
        hash = 29 * hash + (this.description != null ? this.description.hashCode() : 0);
        hash = 29 * hash + (this.status != null ? this.status.hashCode() : 0);
        hash = 29 * hash + (this.hasDrops ? 1 : 0);
        return hash;
    }
}
