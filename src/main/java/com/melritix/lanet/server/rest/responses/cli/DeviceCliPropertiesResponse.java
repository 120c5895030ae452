/*
 * Builds the JSON view of a device's CLI properties from a DeviceCliPropertiesResource. That view
 * holds capabilities, polling support, the mediatrace flag, the associated NetFlow probe address
 * and per-interface properties. All values are read once in the constructor. Each interface
 * resource becomes an InterfaceCliPropertiesResponse, collected into an ImmutableList.
 */
package com.melritix.lanet.server.rest.responses.cli;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.server.rest.resources.DeviceCapabilityResource;
import com.melritix.lanet.server.rest.resources.DeviceCliPropertiesResource;
import com.melritix.lanet.server.rest.responses.DevicePollingSupportResponse;

/**
 * ALWAYS keeps null properties, such as a missing probe address, in the output as explicit JSON
 * nulls instead of dropping them.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class DeviceCliPropertiesResponse {

    private final DeviceCapabilityResource capabilities;
    private final DevicePollingSupportResponse devicePollingSupportResponse;
    private final boolean enableMediatrace;
    private final Ipv4Address associatedNetflowProbeIpAddress;
    private final ImmutableList<InterfaceCliPropertiesResponse> interfaces;

    public DeviceCliPropertiesResponse(DeviceCliPropertiesResource resource) {
        // The resource is checked before any of its getters are read.
        ValidationUtils.checkNull(resource);

        this.enableMediatrace = resource.getEnableMediatrace();
        this.associatedNetflowProbeIpAddress = resource.getAssociatedNetflowProbeIpAddress();
        // Interface resources map one to one onto InterfaceCliPropertiesResponse objects, so the
        // output has as many interfaces as the resource.
        this.interfaces = resource.getInterfaces().stream()
            .map(InterfaceCliPropertiesResponse::new)
            .collect(ImmutableCollectors.toImmutableList());
        this.capabilities = resource.getCapabilities();
        this.devicePollingSupportResponse = resource.getPollingSupported();
    }

    @JsonProperty(value = "capabilities")
    public DeviceCapabilityResource getCapabilities() {
        return capabilities;
    }

    /**
     * Because the field is a primitive boolean, this key is always emitted as true or false, never
     * null.
     */
    @JsonProperty(value = "enableMediatrace")
    public boolean isEnableMediatrace() {
        return enableMediatrace;
    }

    @JsonProperty(value = "associatedNetflowProbeIpAddress")
    public Ipv4Address getAssociatedNetflowProbeIpAddress() {
        return associatedNetflowProbeIpAddress;
    }

    @JsonProperty(value = "interfaces")
    public ImmutableList<InterfaceCliPropertiesResponse> getInterfaces() {
        return interfaces;
    }

    /**
     * The getter name does not match the key, so the annotation is what makes this property appear
     * as "pollingSupported".
     */
    @JsonProperty(value = "pollingSupported")
    public DevicePollingSupportResponse getDevicePollingSupportResponse() {
        return devicePollingSupportResponse;
    }
}
