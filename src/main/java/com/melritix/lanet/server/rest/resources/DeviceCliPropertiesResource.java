/*
 * The response body for a device's CLI-related properties, extending MetadataWrappedResponse. It
 * combines the device-level mediatrace setting and NetFlow probe address with per-interface
 * properties, the device's capability flags and its polling support. All five values are set once
 * in the constructor and exposed through getters.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.server.rest.responses.DevicePollingSupportResponse;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.Collection;

public class DeviceCliPropertiesResource extends MetadataWrappedResponse {

    private final DeviceCapabilityResource capabilities;
    private final boolean enableMediatrace;
    private final Ipv4Address associatedNetflowProbeIpAddress;
    private final ImmutableList<InterfaceCliPropertiesResource> interfaces;
    private final DevicePollingSupportResponse pollingSupported;

    /**
     * interfaces, capabilities and pollingSupported are passed to ValidationUtils.checkNull before
     * anything is stored. The probe address is not checked.
     */
    public DeviceCliPropertiesResource(final boolean enableMediatrace,
                                       final Ipv4Address associatedNetflowProbeIpAddress,
                                       Collection<InterfaceCliPropertiesResource> interfaces,
                                       DeviceCapabilityResource capabilities,
                                       DevicePollingSupportResponse pollingSupported) {
        ValidationUtils.checkNull(interfaces);
        ValidationUtils.checkNull(capabilities);
        ValidationUtils.checkNull(pollingSupported);

        this.enableMediatrace = enableMediatrace;
        this.associatedNetflowProbeIpAddress = associatedNetflowProbeIpAddress;
        // The caller's Collection is converted with CollectionUtils.toImmutableList, so the field
        // and getInterfaces expose the ImmutableList type rather than the argument itself.
        this.interfaces = CollectionUtils.toImmutableList(interfaces);
        this.capabilities = capabilities;
        this.pollingSupported = pollingSupported;
    }

    /**
     * The getter is named with "get" rather than "is" even though it returns a boolean, so its
     * bean property name is enableMediatrace.
     */
    public boolean getEnableMediatrace() {
        return enableMediatrace;
    }

    public Ipv4Address getAssociatedNetflowProbeIpAddress() {
        return associatedNetflowProbeIpAddress;
    }

    public ImmutableList<InterfaceCliPropertiesResource> getInterfaces() {
        return interfaces;
    }

    public DeviceCapabilityResource getCapabilities() {
        return capabilities;
    }

    public DevicePollingSupportResponse getPollingSupported() {
        return pollingSupported;
    }
}
