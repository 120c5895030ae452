/*
 * Device CLI settings read from JSON: mediatrace support and enablement, NetFlow collector
 * capability, the associated NetFlow probe address, and per-interface settings kept as an
 * immutable list.
 */
package com.melritix.lanet.server.rest.requests.cli;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.List;

public class DeviceCliPropertiesRequest {

	/**
	 * The JSON keys keep the "is" prefix, so input must use "isMediatraceSupported" and
	 * "isNetflowCollectorCapable".
	 */
	@JsonProperty("isMediatraceSupported")
    private boolean isMediatraceSupported;

    @JsonProperty("enableMediatrace")
    private boolean enableMediatrace;

    @JsonProperty("isNetflowCollectorCapable")
    private boolean isNetflowCollectorCapable;

    @JsonProperty("associatedNetflowProbeIpAddress")
    private Ipv4Address associatedNetflowProbeIpAddress;

    /**
     * Stays null if the JSON has no "interfaces" key, because only the setter assigns it.
     */
    private ImmutableList<InterfaceCliPropertiesRequest> interfaces;

    public boolean isMediatraceSupported() {
        return isMediatraceSupported;
    }

    public boolean isEnableMediatrace() {
        return enableMediatrace;
    }

    public boolean isNetflowCollectorCapable() {
		return isNetflowCollectorCapable;
	}

    public Ipv4Address getAssociatedNetflowProbeIpAddress() {
		return associatedNetflowProbeIpAddress;
	}

    public ImmutableList<InterfaceCliPropertiesRequest> getInterfaces() {
        return interfaces;
    }

    /**
     * Converts the incoming list into an immutable list, so the getter exposes a read-only view. A
     * null list is rejected.
     */
    @JsonProperty("interfaces")
    public void setInterfaces(final List<InterfaceCliPropertiesRequest> interfaces) {
        ValidationUtils.checkNull(interfaces);

        this.interfaces = CollectionUtils.toImmutableList(interfaces);
    }
}
