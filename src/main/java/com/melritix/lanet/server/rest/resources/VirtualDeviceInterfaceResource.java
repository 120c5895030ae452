/*
 * Describes one interface of a virtual device: index, full and short names, IPv4 address and mask,
 * description, WAN type, service provider, input and output capacity, label and tags. The
 * constructor checks only the two names with ValidationUtils.checkEmptyString and the WAN type for
 * null. Every other reference value, including the capacities, may be null. All fields are final
 * and the getters return them directly.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.wan.WanType;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class VirtualDeviceInterfaceResource {
    private final int ifIndex;
    private final String name;
    private final String abbreviatedName;
    private final Ipv4Address ipAddress;
    private final Ipv4Address subnetMask;
    private final String description;
    private final WanType wanType;

    private final String serviceProvider;
    /**
     * These are boxed Longs, so a capacity can be absent (null) as well as zero.
     */
    private final Long inputCapacity;
    private final Long outputCapacity;
    private final String label;
    /**
     * The tags list is kept and returned as the same reference passed in, so later changes to that
     * list show through getTags.
     */
    private final List<String> tags;

    /**
     * ifIndex is a primitive int, so it is always present but not range-checked; any value,
     * including a negative one, is stored.
     */
    public VirtualDeviceInterfaceResource(int ifIndex, String name, String abbreviatedName, Ipv4Address ipAddress, Ipv4Address subnetMask, String description, WanType wanType, String serviceProvider, Long inputCapacity, Long outputCapacity, String label, List<String> tags) {
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkEmptyString(abbreviatedName);
        ValidationUtils.checkNull(wanType);
        this.ifIndex = ifIndex;
        this.name = name;
        this.abbreviatedName = abbreviatedName;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.description = description;
        this.wanType = wanType;
        this.serviceProvider = serviceProvider;
        this.inputCapacity = inputCapacity;
        this.outputCapacity = outputCapacity;
        this.label = label;
        this.tags = tags;
    }

    public int getIfIndex() {
        return this.ifIndex;
    }

    public String getName() {
        return this.name;
    }

    public String getAbbreviatedName() {
        return this.abbreviatedName;
    }

    public Ipv4Address getIpAddress() {
        return this.ipAddress;
    }

    public Ipv4Address getSubnetMask() {
        return this.subnetMask;
    }

    public String getDescription() {
        return this.description;
    }

    public WanType getWanType() {
        return this.wanType;
    }

    public String getServiceProvider() {
        return this.serviceProvider;
    }

    public Long getInputCapacity() {
        return inputCapacity;
    }

    public Long getOutputCapacity() {
        return outputCapacity;
    }

    public String getLabel() {
        return this.label;
    }

    public List<String> getTags() {
        return tags;
    }
}
