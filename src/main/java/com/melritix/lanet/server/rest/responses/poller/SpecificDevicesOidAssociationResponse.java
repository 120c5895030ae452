/*
 * Holds the serial strings of the devices that an OID association targets. The constructor and the
 * setter both copy the given list into a new ArrayList, so later changes by the caller do not leak
 * in. The getter returns the internal list itself.
 */
package com.melritix.lanet.server.rest.responses.poller;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class SpecificDevicesOidAssociationResponse extends OidAssociationResponse {
    private List<String> deviceSerials;


    /**
     * Package-private, so only code in this package, such as createResponse, constructs it.
     */
    SpecificDevicesOidAssociationResponse(List<String> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);
        this.deviceSerials = new ArrayList<>(deviceSerials);
    }

    public List<String> getDeviceSerials() {
        return deviceSerials;
    }

    public void setDeviceSerials(List<String> deviceSerials) {
        // A null argument sets the list to null instead of copying, whereas the constructor hands
        // a null list to checkNull.
        if (deviceSerials != null) {
            this.deviceSerials = new ArrayList<String>(deviceSerials);
        } else {
            this.deviceSerials = null;
        }
    }
}
