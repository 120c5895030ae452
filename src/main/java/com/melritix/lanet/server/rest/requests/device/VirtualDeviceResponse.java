/*
 * Flattens a VirtualDeviceResource into the values returned for a virtual device, together with
 * the href it is reached at. The constructor reads everything from the resource's device info and
 * interfaces map at construction time. The getters only return those stored values. Each interface
 * becomes a VirtualDeviceInterfaceResponse.
 */
package com.melritix.lanet.server.rest.requests.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.resources.VirtualDeviceResource;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;
import com.melritix.lanet.server.rest.responses.device.VirtualDeviceInterfaceResponse;

import java.util.List;
import java.util.stream.Collectors;

public class VirtualDeviceResponse extends MetadataWrappedResponse {

    private String href;
    private String id;
    private String serial;
    private String nodeId;
    private String address;
    private String systemName;
    private String systemDescription;
    private String site;
    private String groupId;
    private List<String> tags;
    private Integer userDefinedSampleRatio;
    private List<VirtualDeviceInterfaceResponse> interfaces;

    /**
     * href and device must be non-null. The serial, node id and IP address of the device info are
     * dereferenced without checks, while the group id may be null.
     */
    public VirtualDeviceResponse(final String href, final VirtualDeviceResource device) {
        ValidationUtils.checkNull(href);
        ValidationUtils.checkNull(device);

        this.href = href;
        // id and serial hold the same serial string.
        this.id = device.getDeviceInfo().getDeviceSerial().getSerialString();
        this.serial = device.getDeviceInfo().getDeviceSerial().getSerialString();
        this.nodeId = device.getDeviceInfo().getNodeId().getUuid().toString();
        this.address = device.getDeviceInfo().getIpAddress().format();
        this.systemName = device.getDeviceInfo().getSystemName();
        this.systemDescription = device.getDeviceInfo().getSystemDescription();
        this.site = device.getDeviceInfo().getSite();
        // A missing group id yields a null groupId instead of an exception.
        this.groupId = (device.getDeviceInfo().getGroupId() != null) ? device.getDeviceInfo().getGroupId().getIdString() : null;
        this.tags = device.getDeviceInfo().getTags();
        this.userDefinedSampleRatio = device.getDeviceInfo().getUserDefinedSampleRatio();
        // The list follows the iteration order of the interfaces map's values(), one response per
        // interface.
        this.interfaces = device.getInterfacesMap().values().stream().map(VirtualDeviceInterfaceResponse::new).collect(Collectors.toList());
    }

    public String getHref() {
        return href;
    }

    public String getId() {
        return id;
    }

    public String getSerial() {
        return serial;
    }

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

    public String getSite() {
        return site;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<String> getTags() {
        return tags;
    }

    public Integer getUserDefinedSampleRatio() {
        return userDefinedSampleRatio;
    }

    public List<VirtualDeviceInterfaceResponse> getInterfaces() {
        return interfaces;
    }
}
