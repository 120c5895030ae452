/*
 * Immutable identity record pairing a device serial with its system and host names. Equality and
 * hashing both use all three fields, so entries that differ only in a name are distinct.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

@Immutable
public class DeviceIdEntry {

    private final DeviceSerial deviceSerial;
    private final String systemName;
    private final String hostName;

    /**
     * Every field passes a ValidationUtils check before assignment. equals and toString later
     * dereference the fields without null checks of their own.
     */
    public DeviceIdEntry(DeviceSerial deviceSerial, String systemName, String hostName) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(systemName);
        ValidationUtils.checkEmptyString(hostName);
        this.deviceSerial = deviceSerial;
        this.systemName = systemName;
        this.hostName = hostName;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getHostName() {
        return hostName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DeviceIdEntry other = (DeviceIdEntry) obj;

        return (this.getDeviceSerial().equals(other.getDeviceSerial())
                && this.getSystemName().equals(other.getSystemName())
                && this.getHostName().equals(other.getHostName()));
    }

    @Override
    public int hashCode() {
        // Folds the three field hashes as ((5*53 + serial)*53 + system)*53 + host. It uses the
        // same fields as equals, so equal entries hash alike.
        int hash = 5;
        hash = 53 * hash + (this.deviceSerial != null ? this.deviceSerial.hashCode() : 0);
        hash = 53 * hash + (this.systemName != null ? this.systemName.hashCode() : 0);
        hash = 53 * hash + (this.hostName != null ? this.hostName.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // The serial is shown through getSerialString rather than the DeviceSerial's own string
        // form.
        return "DeviceIdEntry[deviceSerial=" + getDeviceSerial().getSerialString() + ", systemName=" + getSystemName() + ", hostName=" +
                getHostName();
    }
}
