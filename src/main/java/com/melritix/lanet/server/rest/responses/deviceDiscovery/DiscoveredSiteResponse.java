/*
 * Turns one extended site model into a response with three parts: the site, the serials of devices
 * directly in it, and one entry per named group listing that group's member serials. Device
 * serials are reduced to their string form throughout.
 */
package com.melritix.lanet.server.rest.responses.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.server.rest.responses.SiteResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class DiscoveredSiteResponse {

    private final SiteResponse site;
    private final List<String> devices;
    private final List<GroupEntityResponse> groups;

    public DiscoveredSiteResponse(ExtendedSiteModel siteModel) {
        this.site = new SiteResponse(siteModel.getSite());
        // Both lists are created before they are filled, so they are never null. ALWAYS inclusion
        // writes them even when they are empty.
        this.devices = new ArrayList<>();
        this.groups = new ArrayList<>();

        Set<DeviceSerial> deviceMembers = siteModel.getDeviceMembers();
        // Device order follows the iteration order of the member set that the site model returns.
        this.devices.addAll(deviceMembers.stream()
                                         .map(deviceMember -> deviceMember.getSerialString())
                                         .collect(Collectors.toList()));

        GroupEntityResponse groupResponse;
        Map<String, Set<DeviceSerial>> groupMembers = siteModel.getGroupMembers();
        // One group entry is added per map key, in the map's key order. A group whose member set
        // is empty gets an empty device list.
        for (String groupName : groupMembers.keySet()) {
            List<String> members = groupMembers.get(groupName)
                                               .stream()
                                               .map(member -> member.getSerialString())
                                               .collect(Collectors.toList());
            groupResponse = new GroupEntityResponse(groupName, members);
            groups.add(groupResponse);
        }
    }

    public SiteResponse getSite() {
        return site;
    }

    public List<String> getDevices() {
        return devices;
    }

    public List<GroupEntityResponse> getGroups() {
        return groups;
    }

    /**
     * Pairs a group name with its member serials. setGroupId writes the same groupName field that
     * getGroupName reads.
     */
    public static class GroupEntityResponse {

        private String groupName = null;
        private List<String> devices = null;

        public GroupEntityResponse(String groupName, List<String> devices) {
            this.groupName = groupName;
            this.devices = devices;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupId(String groupName) {
            this.groupName = groupName;
        }

        public List<String> getDevices() {
            return devices;
        }

        public void setDevices(List<String> devices) {
            this.devices = devices;
        }

    }

}
