/*
 * Flattens an interface's configuration into strings, numbers and flags for a REST response. Tag
 * objects become names, IPv4 addresses become formatted text, the WAN type becomes two booleans
 * and the node status becomes a down flag. The resource constructor reads each value from an
 * InterfaceResource and passes them all to the main constructor, which does the conversion. Fields
 * whose input is absent stay null, and every field has a setter so a caller can change it after
 * construction.
 */
package com.melritix.lanet.server.rest.responses.device;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.server.rest.resources.InterfaceResource;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class InterfaceConfigurationResponse {

    private String serviceProvider;
    private Long inputCapacity;
    private Long outputCapacity;
    private boolean wan;
    private boolean xCon;
    private String label;
    private List<String> stringTags;
    private String address;
    private String subnetMask;
    private boolean down;

    /**
     * down is true whenever the status is anything other than QosNodeStatus.NORMAL, and that
     * includes a null status.
     */
    public InterfaceConfigurationResponse(InterfaceResource interfaceResource) {
        this(interfaceResource.getServiceProvider(),
             interfaceResource.getInputCapacity(), interfaceResource.getOutputCapacity(),
             interfaceResource.getWanType(), interfaceResource.getLabel(), interfaceResource.getTags(),
             interfaceResource.getAddress(), interfaceResource.getSubnetMask(),
             interfaceResource.getStatus() != QosNodeStatus.NORMAL);
    }

    public InterfaceConfigurationResponse(EntityTag serviceProvider, Long inputCapacity, Long outputCapacity,
                                          WanType wanType, EntityTag label, Set<EntityTag> stringTags, Ipv4Address address,
                                          Ipv4Address subnetMask, boolean down) {
        // Each optional input is converted only when it is present, so a null argument leaves the
        // matching field null and does not fail.
        if (serviceProvider != null) {
            this.serviceProvider = serviceProvider.getName();
        }
        if (inputCapacity != null) {
            this.inputCapacity = inputCapacity;
        }
        if (outputCapacity != null) {
            this.outputCapacity = outputCapacity;
        }
        // The WAN type becomes two exclusive flags: STANDARD sets wan, XCON sets xCon, and any
        // other value or null leaves both false.
        this.wan = wanType == WanType.STANDARD;
        this.xCon = wanType == WanType.XCON;
        if (label != null) {
            this.label = label.getName();
        }
        // An empty tag set is treated like null, so stringTags stays null and is not an empty
        // list. Tags use getDisplayName, while serviceProvider and label use getName. The list
        // follows the set's iteration order.
        if (stringTags != null && !stringTags.isEmpty()) {
            this.stringTags = stringTags.stream().map(EntityTag::getDisplayName).collect(Collectors.toList());
        }
        if (address != null) {
            this.address = address.format();
        }
        if (subnetMask != null) {
            this.subnetMask = subnetMask.format();
        }
        this.down = down;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public Long getInputCapacity() {
        return inputCapacity;
    }

    public void setInputCapacity(Long inputCapacity) {
        this.inputCapacity = inputCapacity;
    }

    public Long getOutputCapacity() {
        return outputCapacity;
    }

    public void setOutputCapacity(Long outputCapacity) {
        this.outputCapacity = outputCapacity;
    }

    public boolean isWan() {
        return wan;
    }

    public void setWan(boolean wan) {
        this.wan = wan;
    }

    public boolean isXCon() {
        return xCon;
    }

    public void setXCon(boolean xCon) {
        this.xCon = xCon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<String> getStringTags() {
        return stringTags;
    }

    public void setStringTags(List<String> stringTags) {
        this.stringTags = stringTags;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
