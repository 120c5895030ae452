/*
 * Wraps a collection of virtual device interface resources as a list of per-interface responses.
 * Each element is converted in the collection's iteration order.
 */
package com.melritix.lanet.server.rest.responses.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.resources.VirtualDeviceInterfaceResource;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class VirtualDeviceInterfacesResponse {

    private List<VirtualDeviceInterfaceResponse> interfaces;

    public VirtualDeviceInterfacesResponse(Collection<VirtualDeviceInterfaceResource> interfaces) {
        // The collection is checked before it is streamed. An empty collection gives an empty
        // list, and each element goes through the per-interface constructor's own null check.
        ValidationUtils.checkNull(interfaces);
        this.interfaces = interfaces.stream()
                                    .map(VirtualDeviceInterfaceResponse::new)
                                    .collect(Collectors.toList());
    }

    public List<VirtualDeviceInterfaceResponse> getInterfaces() {
        return interfaces;
    }

}
