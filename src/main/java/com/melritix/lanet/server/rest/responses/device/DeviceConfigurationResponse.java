/*
 * Presents a device's configuration as JSON, built either from an incoming
 * DeviceConfigurationRequest or from a stored DeviceResource. Both public constructors delegate to
 * private ones. The request path copies values nearly unchanged, splitting the comma-delimited
 * site IP ranges and tags into lists. The resource path derives fields from device settings, the
 * site tag, the IP ranges, the tags and the group. NON_NULL drops every field left null, so the
 * two paths can emit different sets of keys.
 */
package com.melritix.lanet.server.rest.responses.device;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.server.rest.requests.device.DeviceConfigurationRequest;
import com.melritix.lanet.server.rest.resources.DeviceResource;
import com.melritix.lanet.server.rest.resources.GroupResource;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceConfigurationResponse {

    /**
     * Boxed types let absent values stay null, which NON_NULL then omits from the JSON.
     */
    private String systemName;
    private String systemDescription;
    private Long pollInterval;
    private Boolean enablePoll;
    private Boolean enableQosPoll;
    private Boolean enableNetflowPoll;
    private Boolean enableIpslaPoll;
    private Boolean enableLanPoll;
    private Boolean enableRoutingPoll;
    private String groupId;
    private List<String> siteIpRanges;
    private List<String> stringTags;
    private String site;
    private Boolean isDataCenterSite;
    private Integer userDefinedSampleRatio;

    /**
     * Request values pass straight through. A null site-range or tag string stays null and its key
     * is omitted, unlike on the resource path.
     */
    public DeviceConfigurationResponse(DeviceConfigurationRequest configRequest) {
        this(configRequest.getSystemName(),
             configRequest.getSystemDescription(),
             configRequest.getPollInterval(),
             configRequest.getEnablePoll(),
             configRequest.getEnableQosPoll(),
             configRequest.getEnableNetflowPoll(),
             configRequest.getEnableIpslaPoll(),
             configRequest.getEnableLanPoll(),
             configRequest.getEnableRoutingPoll(),
             configRequest.getGroupId(),
             parseCommaDelimitedStringToListOrNull(configRequest.getSiteIpRanges()),
             parseCommaDelimitedStringToListOrNull(configRequest.getStringTags()),
             configRequest.getSite(),
             configRequest.getIsDataCenterSite(),
             configRequest.getUserDefinedSampleRatio()
        );
    }

    /**
     * The nine-argument private constructor is selected by its parameter types. The site tag
     * arrives as the EntityTag parameter and the site IP ranges as the IpAddressRange set.
     */
    public DeviceConfigurationResponse(DeviceResource deviceResource) {
        this(deviceResource.getSystemName(),
             deviceResource.getSystemDescription(),
             deviceResource.getDeviceSettings(),
             deviceResource.getGroupResource(),
             deviceResource.getSite(),
             deviceResource.getSiteIp(),
             deviceResource.getIsDataCenterSite(),
             deviceResource.getTags(),
             deviceResource.getUserDefinedSampleRatio()
        );
    }

    /**
     * Resource-path constructor that derives the output fields. The primitive isDataCenterSite is
     * autoboxed into the Boolean field, so it is always present in the output.
     */
    private DeviceConfigurationResponse(String systemName,
                                        String systemDescription,
                                        DeviceSettings deviceSettings,
                                        GroupResource groupResource,
                                        EntityTag tag,
                                        Set<IpAddressRange> ipAddressRange,
                                        boolean isDataCenterSite,
                                        Set<EntityTag> tags,
                                        Integer userDefinedSampleRatio) {

        // When settings exist, system name and description are kept only for virtual devices. For
        // other devices they become null and are omitted, while all poll settings are copied.
        if (deviceSettings != null) {
            this.systemName = (deviceSettings.isVirtualDevice()) ? systemName : null;
            this.systemDescription = (deviceSettings.isVirtualDevice()) ? systemDescription : null;
            this.pollInterval = deviceSettings.getPollInterval();
            this.enablePoll = deviceSettings.isEnablePoll();
            this.enableQosPoll = deviceSettings.isEnableQosPoll();
            this.enableNetflowPoll = deviceSettings.isEnableNetflowPoll();
            this.enableIpslaPoll = deviceSettings.isEnableIpslaPoll();
            this.enableLanPoll = deviceSettings.isEnableLanPoll();
            this.enableRoutingPoll = deviceSettings.isEnabledRoutingPoll();
        } else {
            this.systemName = systemName;
            this.systemDescription = systemDescription;
        }

        // A missing tag gives "" rather than null. NON_NULL does not drop empty strings, so "site"
        // is always emitted on this path.
        this.site = (tag == null) ? "" : tag.getDisplayName();

        // A null or empty range set yields an empty list, so the key is always present, possibly
        // as []. A set of two ranges gives a two-element list of their formatted strings, in the
        // set's iteration order.
        if ((ipAddressRange != null) && (!ipAddressRange.isEmpty())) {
            this.siteIpRanges = ipAddressRange.stream()
                                              .map(IpAddressRange::format)
                                              .collect(Collectors.toList());
        } else {
            this.siteIpRanges = Collections.emptyList();
        }

        this.isDataCenterSite = isDataCenterSite;
        // Tags follow the same rule as the ranges. A null or empty set yields [], and otherwise
        // each tag contributes its display name.
        if ((tags != null) && (!tags.isEmpty())) {
            this.stringTags = tags.stream()
                                  .map(EntityTag::getDisplayName)
                                  .collect(Collectors.toList());
        } else {
            this.stringTags = Collections.emptyList();
        }

        // The groupId field is set only when a group exists. Otherwise it stays null and the key
        // is omitted.
        if (groupResource != null) {
            this.groupId = groupResource.getGroupIdentifier().getIdString();
        }

        this.userDefinedSampleRatio = userDefinedSampleRatio;
    }

    /**
     * Field-by-field constructor used by the request path. It assigns every field exactly as
     * passed, with no defaults for nulls.
     */
    private DeviceConfigurationResponse(String systemName,
                                        String systemDescription,
                                        Long pollInterval,
                                        Boolean enablePoll,
                                        Boolean enableQosPoll,
                                        Boolean enableNetflowPoll,
                                        Boolean enableIpslaPoll,
                                        Boolean enableLanPoll,
                                        Boolean enableRoutingPoll,
                                        String groupId,
                                        List<String> siteIpRanges,
                                        List<String> stringTags,
                                        String site,
                                        Boolean isDataCenterSite,
                                        Integer userDefinedSampleRatio) {
        this.systemName = systemName;
        this.systemDescription = systemDescription;
        this.pollInterval = pollInterval;
        this.enablePoll = enablePoll;
        this.enableQosPoll = enableQosPoll;
        this.enableNetflowPoll = enableNetflowPoll;
        this.enableIpslaPoll = enableIpslaPoll;
        this.enableLanPoll = enableLanPoll;
        this.enableRoutingPoll = enableRoutingPoll;
        this.groupId = groupId;
        this.siteIpRanges = siteIpRanges;
        this.stringTags = stringTags;
        this.site = site;
        this.isDataCenterSite = isDataCenterSite;
        this.userDefinedSampleRatio = userDefinedSampleRatio;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getSystemDescription() {
        return systemDescription;
    }

    public Long getPollInterval() {
        return pollInterval;
    }

    public Boolean isEnablePoll() {
        return enablePoll;
    }

    public Boolean isEnableQosPoll() {
        return enableQosPoll;
    }

    public Boolean isEnableNetflowPoll() {
        return enableNetflowPoll;
    }

    public Boolean isEnableIpslaPoll() {
        return enableIpslaPoll;
    }

    public Boolean isEnableLanPoll() {
        return enableLanPoll;
    }

    public Boolean isEnableRoutingPoll() {
        return enableRoutingPoll;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<String> getSiteIpRanges() {
        return siteIpRanges;
    }

    public List<String> getStringTags() {
        return stringTags;
    }

    public String getSite() {
        return site;
    }

    public Boolean getIsDataCenterSite() {
        return isDataCenterSite;
    }

    public Integer getUserDefinedSampleRatio() {
        return userDefinedSampleRatio;
    }

    /**
     * Null maps to null so an absent request value stays absent. Any other string is split by
     * StringUtils.getStringListFromCommaDelimitedString.
     */
    private static List<String> parseCommaDelimitedStringToListOrNull(String commaDelimitedString) {
        return commaDelimitedString != null ?
               StringUtils.getStringListFromCommaDelimitedString(commaDelimitedString) : null;
    }
}
