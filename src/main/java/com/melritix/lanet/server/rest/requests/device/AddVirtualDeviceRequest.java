/*
 * Request for one virtual device and its interfaces, filled by Jackson from JSON. It exposes only
 * getters and ignores unknown properties. The static toVirtualDeviceResource turns it into a
 * VirtualDeviceResource. It first checks the required fields, then parses the node id, the
 * optional address and group id, and the comma-delimited tags into a VirtualDeviceInfoResource.
 * Each interface request is then converted by
 * VirtualDeviceInterfaceRequest.toVirtualDeviceInterfaceResource and keyed by its ifIndex. Any
 * invalid value or duplicate index aborts the whole conversion with an exception, and no partial
 * resource is returned.
 */
package com.melritix.lanet.server.rest.requests.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.device.VirtualDeviceInfoResource;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.rest.requests.RequestValidationUtils;
import com.melritix.lanet.server.rest.resources.VirtualDeviceInterfaceResource;
import com.melritix.lanet.server.rest.resources.VirtualDeviceResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.parquet.Strings;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AddVirtualDeviceRequest {

    private static final Logger LOGGER = LogManager.getLogger();

    private String nodeId;
    private String address;
    private String systemName;
    private String systemDescription;
    private String site;
    private String groupId;
    private String stringTags;
    private Integer userDefinedSampleRatio;
    private List<VirtualDeviceInterfaceRequest> interfaces;

    public String getNodeId() {
        return nodeId;
    }

    public String getAddress() {
        return address;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getSystemDescription() {
        return systemDescription;
    }

    public String getSite() { return site; }

    public String getGroupId() {
        return groupId;
    }

    public String getStringTags() { return stringTags; }

    public List<VirtualDeviceInterfaceRequest> getInterfaces() {
        return interfaces;
    }

    public Integer getUserDefinedSampleRatio() { return userDefinedSampleRatio; }

    /**
     * Required fields are systemName, nodeId and a non-empty interface list. Address, site,
     * description, group, tags and sample ratio may be absent.
     */
    public static VirtualDeviceResource toVirtualDeviceResource(AddVirtualDeviceRequest addVirtualDeviceRequest) throws InvalidChangeException {

        // The request itself is checked before any getter is called on it, so the later checks
        // never dereference a null request.
        ValidationUtils.checkNull(addVirtualDeviceRequest, "request cannot be null");

        ValidationUtils.checkNull(addVirtualDeviceRequest.getSystemName(), "systemName cannot be null");
        ValidationUtils.checkEmptyString(addVirtualDeviceRequest.getSystemName(), "systemName cannot be an empty string");

        ValidationUtils.checkNull(addVirtualDeviceRequest.getNodeId(), "nodeId cannot be null");
        ValidationUtils.checkEmptyString(addVirtualDeviceRequest.getNodeId(), "nodeId cannot be an empty string");

        ValidationUtils.checkNull(addVirtualDeviceRequest.getInterfaces(), "interfaces cannot be null");
        ValidationUtils.checkEmptyCollection(addVirtualDeviceRequest.getInterfaces(), "interfaces cannot be empty");

        // The serial is derived from the system name. Two requests with the same systemName
        // therefore produce equal serial values.
        DeviceSerial deviceSerial = new DeviceSerial(addVirtualDeviceRequest.getSystemName());
        NodeId nodeId;
        // UUID.fromString throws IllegalArgumentException on malformed text. It is rethrown with a
        // message that quotes the rejected node id, so the caller sees which value failed.
        try {
            nodeId = new NodeId(UUID.fromString(addVirtualDeviceRequest.getNodeId()));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(String.format("%s is not a valid node identifier.", addVirtualDeviceRequest.getNodeId()));
        }
        // The address is optional. The second argument supplies the error text, naming the system
        // and the raw address, for when the value cannot be parsed.
        Ipv4Address ipAddress = RequestValidationUtils.getIpv4AddressFromStringOrNull(addVirtualDeviceRequest.getAddress(), String.format("Unable to parse address value for %s: %s", addVirtualDeviceRequest.getSystemName(), addVirtualDeviceRequest.getAddress()));

        // The group stays null when groupId is null or empty. Only a non-empty value is parsed,
        // and a rejected one is reported with its text.
        GroupIdentifier groupIdentifier = null;
        if (!Strings.isNullOrEmpty(addVirtualDeviceRequest.getGroupId())) {
            try {
                groupIdentifier = new GroupIdentifier(addVirtualDeviceRequest.getGroupId());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(String.format("%s is not a valid group identifier.", addVirtualDeviceRequest.getGroupId()));                }
        }

        // A missing tag string gives a null list rather than an empty one. An empty string is
        // still handed to the splitter.
        List<String> tagList = addVirtualDeviceRequest.getStringTags() != null
                ? StringUtils.getStringListFromCommaDelimitedString(addVirtualDeviceRequest.getStringTags())
                : null;

        // Passed on unchanged, so null is allowed here.
        Integer userDefinedSampleRatio = addVirtualDeviceRequest.getUserDefinedSampleRatio();

        VirtualDeviceInfoResource deviceInfoResource = new VirtualDeviceInfoResource(
                deviceSerial,
                nodeId,
                ipAddress,
                addVirtualDeviceRequest.getSystemName(),
                addVirtualDeviceRequest.getSystemDescription(),
                addVirtualDeviceRequest.getSite(),
                groupIdentifier,
                tagList,
                userDefinedSampleRatio);

        // Interfaces are keyed by ifIndex. The map keeps no input order, and each index may appear
        // only once.
        Map<Integer, VirtualDeviceInterfaceResource> ifIndexToResourceMap = new HashMap<>();

        // Each interface is converted before its index is checked. An invalid interface therefore
        // fails at its own position in the list, before any duplicate that comes later.
        for(VirtualDeviceInterfaceRequest ifRequest : addVirtualDeviceRequest.getInterfaces()) {
            VirtualDeviceInterfaceResource ifResource = VirtualDeviceInterfaceRequest.toVirtualDeviceInterfaceResource(addVirtualDeviceRequest.getSystemName(), ifRequest);
            // put returns the entry it replaced. Take interfaces "eth0" and "eth1" that both have
            // ifIndex 3: putting eth1 returns eth0's resource, and the exception names "eth0" and
            // then "eth1".
            VirtualDeviceInterfaceResource existing = ifIndexToResourceMap.put(ifResource.getIfIndex(), ifResource);
            if (existing != null) {
                throw new IllegalArgumentException(String.format("Device %s has duplicate interface index values for interface \"%s\" and interface \"%s\".", addVirtualDeviceRequest.getSystemName(), existing.getName(), ifResource.getName()));
            }
        }

        VirtualDeviceResource deviceResource = new VirtualDeviceResource(deviceInfoResource, ifIndexToResourceMap);
        return deviceResource;
    }

}
