/*
 * Describes an OID association tied to an explicit list of device serials, with the association
 * type fixed to SPECIFIC_DEVICES in the superclass. The list must be non-null and is stored
 * through an immutable-list conversion. Equality and hashing combine the superclass state with
 * that list.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class SpecificDevicesOidAssociation extends OidAssociation implements Serializable {
    private final List<DeviceSerial> deviceSerials;

    public SpecificDevicesOidAssociation(List<DeviceSerial> deviceSerials) {
        super(OidAssociationType.SPECIFIC_DEVICES);
        ValidationUtils.checkNull(deviceSerials);
        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
    }

    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        SpecificDevicesOidAssociation that = (SpecificDevicesOidAssociation) o;
        // Serials are compared with List equality, so the same devices in a different order do not
        // match.
        return Objects.equals(deviceSerials, that.deviceSerials);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), deviceSerials);
    }
}
