/*
 * Flat JSON view of an InterfaceResource. The converting constructor turns the address, mask,
 * label and service provider into display-name strings, and the WAN type into two booleans. It
 * also turns the tags into a list of display names and the node status into a down flag. The
 * no-arg constructor and setters let a framework or a caller fill the fields directly.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.server.rest.resources.InterfaceResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Applies to every property: boxed or reference fields that are null are left out of the JSON,
 * while the primitive booleans wan, xCon and down are always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InterfaceResponse {
    private String name;
    private String abbreviatedName;
    private String address;
    private String subnetMask;
    private Long ifIndex;
    private String description;
    private Long speed;
    private String type;
    private String mtu;
    private String destination;
    private String label;
    private Long inputCapacity;
    private Long outputCapacity;
    /**
     * wan and xCon come from the same WanType, so the constructor never sets both; a null or other
     * type leaves both false.
     */
    private boolean wan;
    private boolean xCon;
    private String serviceProvider;
    private List<String> tags;
    /**
     * True for any status other than NORMAL, as derived in the constructor.
     */
    private boolean down;

    public InterfaceResponse() {
    }

    public InterfaceResponse(InterfaceResource interfaceResource) {
        // Each nullable domain object is read once into a local, so it can be checked before
        // getDisplayName is called on it.
        Ipv4Address address = interfaceResource.getAddress();
        Ipv4Address subnetMask = interfaceResource.getSubnetMask();
        EntityTag label = interfaceResource.getLabel();
        WanType wanType = interfaceResource.getWanType();
        EntityTag serviceProvider = interfaceResource.getServiceProvider();

        this.name = interfaceResource.getName();
        this.abbreviatedName = interfaceResource.getAbbreviatedName();
        this.address = address == null ? null : address.getDisplayName();
        this.subnetMask = subnetMask == null ? null : subnetMask.getDisplayName();
        this.ifIndex = interfaceResource.getIfIndex();
        this.description = interfaceResource.getDescription();
        this.speed = interfaceResource.getSpeed();
        this.type = interfaceResource.getType();
        this.mtu = interfaceResource.getMtu();
        this.destination = interfaceResource.getDestination();
        this.label = label == null ? null : label.getDisplayName();
        this.inputCapacity = interfaceResource.getInputCapacity();
        this.outputCapacity = interfaceResource.getOutputCapacity();
        // Enum comparison with == is null-safe: STANDARD gives wan=true and xCon=false, XCON gives
        // the reverse, and null gives false for both.
        this.wan = wanType == WanType.STANDARD;
        this.xCon = wanType == WanType.XCON;
        this.serviceProvider = serviceProvider == null ? null : serviceProvider.getDisplayName();
        Set<EntityTag> tagPool = interfaceResource.getTags();
        // A null tag set stays null and is omitted from JSON, while an empty set becomes an empty
        // list that is still written.
        if (tagPool == null) {
            this.tags = null;
        } else {
            this.tags = new ArrayList<String>();
            for (EntityTag tag : tagPool) {
                this.tags.add(tag.getDisplayName());
            }
        }
        // Any status other than NORMAL, including null, marks the interface as down.
        this.down = interfaceResource.getStatus() != QosNodeStatus.NORMAL;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getInputCapacity() {
        return inputCapacity;
    }

    public void setInputCapacity(Long capacity) {
        this.inputCapacity = capacity;
    }

    public Long getOutputCapacity() {
        return outputCapacity;
    }

    public void setOutputCapacity(Long capacity) {
        this.outputCapacity = capacity;
    }

    public boolean getWan() {
        return this.wan;
    }

    public void setWan(boolean wan) {
        this.wan = wan;
    }


    public boolean getXCon() {
        return this.xCon;
    }

    public void setXCon(boolean xCon) {
        this.xCon = xCon;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
    public String getAbbreviatedName() {
        return abbreviatedName;
    }
    public void setAbbreviatedName(String abbreviatedName) {
        this.abbreviatedName = abbreviatedName;
    }
    public String getSubnetMask() {
        return subnetMask;
    }
    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }
    public Long getIfIndex() {
        return ifIndex;
    }
    public void setIfIndex(Long ifIndex) {
        this.ifIndex = ifIndex;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public Long getSpeed() {
        return speed;
    }

    /**
     * Primitive overload, so it always stores a non-null boxed speed.
     */
    public void setSpeed(long speed) {
        this.speed = speed;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getMtu() {
        return mtu;
    }
    public void setMtu(String mtu) {
        this.mtu = mtu;
    }
    public String getDestination() {
        return destination;
    }
    public void setDestination(String destination) {
        this.destination = destination;
    }
    /**
     * Boxed overload of setSpeed; unlike the primitive one it accepts null, and NON_NULL then
     * drops speed from the JSON.
     */
    public void setSpeed(Long speed) {
        this.speed = speed;
    }
    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

}
