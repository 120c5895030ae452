/*
 * Carries what identifies and describes a virtual device passed between components: serial, node,
 * IPv4 address, names, site, group, tags and sample ratio. The constructor runs its
 * ValidationUtils checks before assigning any field. All fields are final and exposed only through
 * getters.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Represents a representation of a virtual device that is passed between components.
 *
 * <p>This class is thread-safe.
 */
@Immutable
public final class VirtualDeviceInfoResource {

    private final DeviceSerial deviceSerial;

    private final NodeId nodeId;

    private final Ipv4Address ipAddress;

    private final String systemName;
    private final String systemDescription;
    private final String site;
    private final GroupIdentifier groupId;
    private final List<String> tags;

    /**
     * Boxed, so it may be null; the constructor applies no range check to it.
     */
    private final Integer userDefinedSampleRatio;

    public VirtualDeviceInfoResource(DeviceSerial deviceSerial, NodeId nodeId, Ipv4Address ipAddress, String systemName, String systemDescription, String site, GroupIdentifier groupId, List<String> tags, Integer userDefinedSampleRatio) {
        // Only serial, node id, IP address and system name go through ValidationUtils.
        // Description, site, group id and sample ratio are stored unchecked and may come back null
        // from their getters.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(ipAddress);
        ValidationUtils.checkEmptyString(systemName);

        this.deviceSerial = deviceSerial;
        this.nodeId = nodeId;
        this.ipAddress = ipAddress;
        this.systemName = systemName;
        this.systemDescription = systemDescription;
        this.site = site;
        this.groupId = groupId;
        // A null tags argument becomes CollectionUtils.emptyImmutableList(), so getTags never
        // returns null for that case. A non-null list is passed through
        // CollectionUtils.toImmutableList.
        this.tags = tags != null ? CollectionUtils.toImmutableList(tags) : CollectionUtils.emptyImmutableList();
        this.userDefinedSampleRatio = userDefinedSampleRatio; }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public Ipv4Address getIpAddress() {
        return ipAddress;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getSystemDescription() {
        return systemDescription;
    }

    public String getSite() {
        return site;
    }

    public GroupIdentifier getGroupId() {
        return groupId;
    }

    public List<String> getTags() {
        return tags;
    }

    public Integer getUserDefinedSampleRatio() {
        return userDefinedSampleRatio;
    }
}
