/*
 * Holds one autocomplete match, a device identity paired with its interface names, and serializes
 * them under the JSON keys "device" and "interfaces". Equality and hashing use both fields, so two
 * responses are equal only when they hold an equal device and an equal interface list in the same
 * order.
 */
package com.melritix.lanet.server.rest.responses.autocomplete;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerialHostAndSystemName;

import java.util.List;
import java.util.Objects;

public class AutocompleteDeviceWithInterfacesResponse {

    private final DeviceSerialHostAndSystemName deviceSerialHostAndSystemName;

    private final List<String> interfaceNames;

    public AutocompleteDeviceWithInterfacesResponse(final DeviceSerialHostAndSystemName deviceSerialHostAndSystemName,
                                                    final List<String> interfaceNames) {

        // Both arguments go through ValidationUtils before either field is assigned.
        ValidationUtils.checkAllNull(deviceSerialHostAndSystemName, interfaceNames);

        this.deviceSerialHostAndSystemName = deviceSerialHostAndSystemName;
        this.interfaceNames = interfaceNames;
    }

    /**
     * The getter names differ from the field names, so the annotations fix the JSON keys
     * regardless of how the methods are named.
     */
    @JsonProperty("device")
    public DeviceSerialHostAndSystemName getDevice() {
        return this.deviceSerialHostAndSystemName;
    }

    @JsonProperty("interfaces")
    public List<String> getInterfaces() {
        return this.interfaceNames;
    }

    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }

        // Comparing getClass() rather than using instanceof means an instance of a subclass is
        // never equal to an instance of this class.
        if (o == null || (this.getClass() != o.getClass())) {
            return false;
        }

        final AutocompleteDeviceWithInterfacesResponse that = (AutocompleteDeviceWithInterfacesResponse) o;
        return Objects.equals(this.deviceSerialHostAndSystemName, that.deviceSerialHostAndSystemName) &&
                Objects.equals(this.interfaceNames, that.interfaceNames);
    }

    @Override
    public int hashCode() {
        // Hashing uses the same two fields as equals, so equal objects always get equal hash
        // codes.
        return Objects.hash(this.deviceSerialHostAndSystemName, this.interfaceNames);
    }
}
