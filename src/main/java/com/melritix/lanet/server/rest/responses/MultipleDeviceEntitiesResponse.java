/*
 * Mutable holder for a list of device entities, with value equality on that list; it does not
 * extend MetadataWrappedResponse.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MultipleDeviceEntitiesResponse {

    private List<SiteResponse.DeviceEntityResponse> devices;

    /**
     * The no-arg form starts with an empty, changeable ArrayList, while the list constructor and
     * the setter store whatever they are given, null included.
     */
    public MultipleDeviceEntitiesResponse() {
        this.devices = new ArrayList<>();
    }

    public MultipleDeviceEntitiesResponse(List<SiteResponse.DeviceEntityResponse> devices) {
        this.devices = devices;
    }

    public List<SiteResponse.DeviceEntityResponse> getDevices() {
        return devices;
    }

    public void setDevices(List<SiteResponse.DeviceEntityResponse> devices) {
        this.devices = devices;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means that an instance of a subclass never equals an instance of this
        // class, even when both hold the same devices.
        if (o == null || getClass() != o.getClass()) return false;
        MultipleDeviceEntitiesResponse that = (MultipleDeviceEntitiesResponse) o;
        return Objects.equals(devices, that.devices);
    }

    @Override
    public int hashCode() {
        // Hashes the one list, matching equals; a null list hashes to 31, since Objects.hash of a
        // single null gives 31 times 1 plus 0.
        return Objects.hash(devices);
    }
}
