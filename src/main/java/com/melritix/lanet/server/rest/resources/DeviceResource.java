/*
 * Holds the details of one network device for a REST response, as an object whose fields are all
 * final except href. Callers chain setters on the nested Builder in any order and then call
 * build(), which hands the builder to the private constructor to copy its current values. href is
 * left out of the builder: it is attached afterwards through setHref. The setters for sets and
 * lists turn their argument into an immutable collection and ignore null, so the resource's
 * collection getters return either null or an immutable collection.
 */
package com.melritix.lanet.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.PacketInspectionSourceField;

import java.util.Collection;
import java.util.Set;

public class DeviceResource {

    /**
     * Jackson's NON_NULL rule drops this property from the JSON output while it is null. The
     * constructor never sets it, so it stays null until setHref is called.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String href;

    /**
     * This and every field below are final and are assigned only by the constructor from the
     * builder's values.
     */
    private final String id;

    private final DeviceSerial serial;

    private final DeviceSettings deviceSettings;

    private final Ipv4Address address;

    private final Ipv4Address clientIp;

    private final String systemName;

    private final String hostName;

    private final String systemLocation;

    private final String systemDescription;

    private final OS osVersion;

    private final VendorProduct vendorProduct;

    private final DeviceCapabilityResource capabilities;

    private final EntityTag site;

    private final ImmutableSet<IpAddressRange> siteIp;

    /**
     * This is a primitive, so it reads false when the builder never set it. A caller cannot tell
     * "unset" from "not a data-center site".
     */
    private final boolean isDataCenterSite;

    private final ImmutableSet<EntityTag> tags;

    /**
     * Like isDataCenterSite and monitorOnly, this defaults to false when the builder never set it.
     */
    private final boolean taggedOmni;

    private final ImmutableList<InterfaceResource> interfaces;

    private final boolean monitorOnly;

    private final NodeId nodeId;

    private final GroupResource groupResource;

    private final PacketInspectionSourceField linkInfo;

    private final String analyticsNode;

    private final QosNodeStatus status;

    /**
     * This is boxed, unlike the booleans, so null remains distinguishable from any ratio the
     * caller set.
     */
    private final Integer userDefinedSampleRatio;

    /**
     * Only Builder.build() calls this. Every field except href is copied here, so a field added to
     * both classes but not assigned here stays null or false. Later setter calls on the same
     * builder reassign the builder's own fields and leave this instance's fields as they were.
     */
    private DeviceResource(Builder builder) {
        this.id = builder.id;
        this.serial = builder.serial;
        this.address = builder.address;
        this.clientIp = builder.clientIp;
        this.systemName = builder.systemName;
        this.hostName = builder.hostName;
        this.systemLocation = builder.systemLocation;
        this.systemDescription = builder.systemDescription;
        this.osVersion = builder.osVersion;
        this.vendorProduct = builder.vendorProduct;
        this.site = builder.site;
        this.siteIp = builder.siteIp;
        this.isDataCenterSite = builder.isDataCenterSite;
        this.tags = builder.tags;
        this.interfaces = builder.interfaces;
        this.monitorOnly = builder.monitorOnly;
        this.taggedOmni = builder.taggedOmni;
        this.deviceSettings = builder.deviceSettings;
        this.capabilities = builder.capabilities;
        this.nodeId = builder.nodeId;
        this.groupResource = builder.groupResource;
        this.linkInfo = builder.linkInfo;
        this.analyticsNode = builder.analyticsNode;
        this.status = builder.status;
        this.userDefinedSampleRatio = builder.userDefinedSampleRatio;
    }

    public String getHref() {
        return href;
    }

    /**
     * This is the only mutator on the resource. It exists because href is not part of the builder
     * and must be filled in after build().
     */
    public void setHref(String href) {
        this.href = href;
    }

    public String getId() {
        return id;
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public Ipv4Address getAddress() {
        return address;
    }

    public Ipv4Address getClientIp() {
        return clientIp;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getSystemLocation() {
        return systemLocation;
    }

    public String getSystemDescription() {
        return systemDescription;
    }

    public OS getOsVersion() {
        return osVersion;
    }

    public VendorProduct getVendorProduct() {
        return vendorProduct;
    }

    public ImmutableList<InterfaceResource> getInterfaces() {
        return interfaces;
    }

    public EntityTag getSite() {
        return site;
    }

    public ImmutableSet<IpAddressRange> getSiteIp() {
        return siteIp;
    }

    /**
     * Jackson names properties from getters. This name gives "isDataCenterSite" in the JSON,
     * whereas isMonitorOnly and isTaggedOmni below give "monitorOnly" and "taggedOmni".
     */
    public boolean getIsDataCenterSite() {
        return isDataCenterSite;
    }

    public ImmutableSet<EntityTag> getTags() {
        return tags;
    }

    public boolean isMonitorOnly() {
        return monitorOnly;
    }

    public boolean isTaggedOmni() {
        return taggedOmni;
    }

    public DeviceSettings getDeviceSettings() {
        return deviceSettings;
    }

    /**
     * The getter's name, not the field's name "capabilities", sets the JSON property name
     * "deviceCapabilities". Renaming this method changes the response.
     */
    public DeviceCapabilityResource getDeviceCapabilities() {
        return capabilities;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public GroupResource getGroupResource() {
        return groupResource;
    }

    public PacketInspectionSourceField getLinkInfo() {
        return linkInfo;
    }

    public String getAnalyticsNode() {
        return analyticsNode;
    }

    public QosNodeStatus getStatus() {
        return status;
    }

    public Integer getUserDefinedSampleRatio() {
        return userDefinedSampleRatio;
    }

    /**
     * The builder is mutable and returns itself from each setter so calls can be chained. Any
     * field never set reaches the resource as null, or as false for the booleans.
     */
    public static class Builder {
        private String id;
        private DeviceSerial serial;
        private DeviceSettings deviceSettings;
        private Ipv4Address address;
        private Ipv4Address clientIp;
        private String systemName;
        private String hostName;
        private String systemLocation;
        private String systemDescription;
        private OS osVersion;
        private VendorProduct vendorProduct;
        private DeviceCapabilityResource capabilities;
        private EntityTag site;
        /**
         * This and tags and interfaces hold only immutable collections produced by
         * CollectionUtils, or null if no non-null collection was ever given.
         */
        private ImmutableSet<IpAddressRange> siteIp;
        private boolean isDataCenterSite;
        private ImmutableSet<EntityTag> tags;
        private ImmutableList<InterfaceResource> interfaces;
        private boolean monitorOnly;
        private boolean taggedOmni;
        private NodeId nodeId;
        private GroupResource groupResource;
        private PacketInspectionSourceField linkInfo;
        private String analyticsNode;
        private QosNodeStatus status;
        private Integer userDefinedSampleRatio;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setSerial(DeviceSerial serial) {
            this.serial = serial;
            return this;
        }

        public Builder setAddress(Ipv4Address address) {
            this.address = address;
            return this;
        }

        public Builder setClientIp(Ipv4Address clientIp) {
            this.clientIp = clientIp;
            return this;
        }

        public Builder setSystemName(String systemName) {
            this.systemName = systemName;
            return this;
        }

        public Builder setHostName(String hostName) {
            this.hostName = hostName;
            return this;
        }

        public Builder setSystemLocation(String systemLocation) {
            this.systemLocation = systemLocation;
            return this;
        }

        public Builder setSystemDescription(String systemDescription) {
            this.systemDescription = systemDescription;
            return this;
        }

        public Builder setOsVersion(OS osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public Builder setVendorProduct(VendorProduct vendorProduct) {
            this.vendorProduct = vendorProduct;
            return this;
        }

        public Builder setSite(EntityTag site) {
            this.site = site;
            return this;
        }

        /**
         * A null argument is ignored rather than clearing the field. For example, calling
         * setSiteIp(ranges) and then setSiteIp(null) keeps the immutable copy of ranges. Calling
         * only setSiteIp(null) leaves the field null.
         */
        public Builder setSiteIp(Set<IpAddressRange> siteIp) {
            if (siteIp != null) {
                this.siteIp = CollectionUtils.toImmutableSet(siteIp);
            }
            return this;
        }

        public Builder setIsDataCenterSite(boolean isDataCenterSite) {
            this.isDataCenterSite = isDataCenterSite;
            return this;
        }

        /**
         * This follows the same null rule as setSiteIp. Passing null keeps any earlier tags.
         * Passing an empty set replaces them with an empty immutable set.
         */
        public Builder setTags(Set<EntityTag> tags) {
            if (tags != null) {
                this.tags = CollectionUtils.toImmutableSet(tags);
            }
            return this;
        }

        /**
         * This accepts any Collection and stores it as an immutable list in the collection's
         * iteration order. A null argument keeps the previous value, as with the set setters.
         */
        public Builder setInterfaces(Collection<InterfaceResource> interfaces) {
            if (interfaces != null) {
                this.interfaces = CollectionUtils.toImmutableList(interfaces);
            }
            return this;
        }

        public Builder setMonitorOnly(boolean monitorOnly) {
            this.monitorOnly = monitorOnly;
            return this;
        }

        public Builder setTaggedOmni(boolean taggedOmni) {
            this.taggedOmni = taggedOmni;
            return this;
        }

        public Builder setDeviceSettings(DeviceSettings deviceSettings) {
            this.deviceSettings = deviceSettings;
            return this;
        }

        public Builder setCapabilities(DeviceCapabilityResource capabilities) {
            this.capabilities = capabilities;
            return this;
        }

        public Builder setNodeId(NodeId nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public Builder setGroupResource(GroupResource groupResource) {
            this.groupResource = groupResource;
            return this;
        }

        public Builder setLinkInfo(PacketInspectionSourceField linkInfo) {
            this.linkInfo = linkInfo;
            return this;
        }

        public Builder setAnalyticsNode(String analyticsNode) {
            this.analyticsNode = analyticsNode;
            return this;
        }

        public Builder setStatus(QosNodeStatus status) {
            this.status = status;
            return this;
        }

        /**
         * Passing null is allowed and simply records "no ratio". There is no range check here.
         */
        public Builder setUserDefinedSampleRatio(Integer userDefinedSampleRatio) {
            this.userDefinedSampleRatio = userDefinedSampleRatio;
            return this;
        }

        /**
         * Nothing is validated, so a resource can be built with a null id or serial. The builder
         * can be reused: each call creates a new instance from the values set at that moment.
         */
        public DeviceResource build() {
            return new DeviceResource(this);
        }
    }
}
