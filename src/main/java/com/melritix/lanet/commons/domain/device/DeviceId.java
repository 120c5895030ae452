/*
 * Identifies a device by its serial together with a system name, and also carries a host name that
 * is either supplied or taken from the text before the first dot of the system name. Equality and
 * hashing use only the serial and system name, so ids that differ only in host name are equal. The
 * hash is computed once in each constructor and cached, which relies on the fields never changing.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class DeviceId implements Serializable {

    private final DeviceSerial deviceSerial;
    private final String systemName;
    private final String hostName;
    private final int hashCode;

    public DeviceId(DeviceSerial deviceSerial, String systemName) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(systemName);

        this.deviceSerial = deviceSerial;
        this.systemName = systemName;

        // "db1.lab" splits into "db1" and "lab", giving host "db1"; for a name made only of dots
        // such as "..", split drops the trailing empty strings and returns no parts, so the whole
        // system name is kept.
        String[] parts = systemName.split("\\.");
        this.hostName = parts.length > 0 ? parts[0] : systemName;

        // Must run after deviceSerial and systemName are assigned, since the cached hash reads
        // both fields.
        this.hashCode = generateHashCode();
    }

    public DeviceId(DeviceSerial deviceSerial, String systemName, String hostName) {
        super();

        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(systemName);
        ValidationUtils.checkNull(hostName);

        this.deviceSerial = deviceSerial;
        this.systemName = systemName;
        this.hostName = hostName;

        this.hashCode = generateHashCode();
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
        // Comparing exact classes means a subclass instance never equals a plain DeviceId, which
        // keeps equals symmetric.
        if (obj != null && getClass().equals(obj.getClass())) {
            final DeviceId other = (DeviceId)obj;

            return this.getDeviceSerial().equals(other.getDeviceSerial())
                    && this.getSystemName().equals(other.getSystemName());

        } else {
            return false;
        }
    }

    private int generateHashCode() {
        int hash = 3;
        hash = 97 * hash + (this.deviceSerial != null ? this.deviceSerial.hashCode() : 0);
        hash = 97 * hash + (this.systemName != null ? this.systemName.hashCode() : 0);
        return hash;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        return "DeviceId[deviceSerial=" + getDeviceSerial().getSerialString() + 
                ", systemName=" + getSystemName() + 
                ", hostName=" + getHostName() + "]";
    }
}
