/*
 * Immutable, serializable value tying a device serial to a username; both are required to be
 * non-null and both take part in equality and hashing.
 */
package com.melritix.lanet.commons.core.deviceconfig.manager;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class RestoreInfo implements Serializable {
    private final DeviceSerial serial;
    private final String username;

    public RestoreInfo(DeviceSerial serial, String username) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        } else if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        this.serial = serial;
        this.username = username;
    }

    public DeviceSerial getDeviceSerial() {
        return serial;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Equal only when both serial and username match; since the constructor rejects nulls, no null
     * checks are needed here, and a null argument fails instanceof and yields false.
     */
    public boolean equals(Object o) {
        if (!(o instanceof RestoreInfo)) {
            return false;
        }
        RestoreInfo ri = (RestoreInfo) o;
        return serial.equals(ri.serial) &&
                username.equals(ri.username);
    }

    public int hashCode() {
        // The XOR of both field hashes gives equal objects equal hashes, which keeps this
        // consistent with equals.
        return serial.hashCode() ^ username.hashCode();
    }

    public String toString() {
        return "RestoreInfo[" +
                "serial=" + serial +
                ",username=" + username +
                "]";
    }
}
