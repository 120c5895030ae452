/*
 * Carries a list of virtual device interface requests under the JSON key "interfaces". Unknown
 * properties are ignored and only a getter is provided.
 */
package com.melritix.lanet.server.rest.requests.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SetVirtualDeviceInterfacesRequest {

    private List<VirtualDeviceInterfaceRequest> interfaces;

    public List<VirtualDeviceInterfaceRequest> getInterfaces() {
        return interfaces;
    }
}
