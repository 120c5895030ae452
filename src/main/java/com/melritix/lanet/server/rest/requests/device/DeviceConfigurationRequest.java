/*
 * Bean of optional device settings, filled by Jackson with unknown JSON properties ignored. It
 * covers the system name and description, the poll interval and per-feature poll switches, group
 * id and name, tags, site, site IP ranges, the data-center flag and a sample ratio. Every field
 * uses a boxed or reference type, so a field the JSON leaves out stays null. That makes it
 * distinguishable from an explicit false or zero.
 */
package com.melritix.lanet.server.rest.requests.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceConfigurationRequest {

    private String systemName;

    private String systemDescription;

    private Long pollInterval;

    /**
     * Each poll switch is a Boolean with three states: true, false, and null when the JSON omits
     * it.
     */
    private Boolean enablePoll;

    private Boolean enableQosPoll;

    private Boolean enableNetflowPoll;

    private Boolean enableIpslaPoll;

    private Boolean enableLanPoll;

    private Boolean enableRoutingPoll;

    /**
     * The group can be given by id, by name or both. This class does not check that the two agree.
     */
    private String groupId;

    private String groupName;

    /**
     * Tags, like the site IP ranges below, arrive as one raw string and are not parsed here.
     */
    private String stringTags;

    private String site;

    private String siteIpRanges;

    private Boolean isDataCenterSite;

    private Integer userDefinedSampleRatio;

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getSystemDescription() {
        return systemDescription;
    }

    public void setSystemDescription(String systemDescription) {
        this.systemDescription = systemDescription;
    }

    public Long getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(Long pollInterval) {
        this.pollInterval = pollInterval;
    }

    public Boolean getEnablePoll() {
        return enablePoll;
    }

    public void setEnablePoll(Boolean enablePoll) {
        this.enablePoll = enablePoll;
    }

    public Boolean getEnableQosPoll() {
        return enableQosPoll;
    }

    public void setEnableQosPoll(Boolean enableQosPoll) {
        this.enableQosPoll = enableQosPoll;
    }

    public Boolean getEnableNetflowPoll() {
        return enableNetflowPoll;
    }

    public void setEnableNetflowPoll(Boolean enableNetflowPoll) {
        this.enableNetflowPoll = enableNetflowPoll;
    }

    public Boolean getEnableIpslaPoll() {
        return enableIpslaPoll;
    }

    public void setEnableIpslaPoll(Boolean enableIpslaPoll) {
        this.enableIpslaPoll = enableIpslaPoll;
    }

    public Boolean getEnableLanPoll() {
        return enableLanPoll;
    }

    public void setEnableLanPoll(Boolean enableLanPoll) {
        this.enableLanPoll = enableLanPoll;
    }

    public Boolean getEnableRoutingPoll() {
        return enableRoutingPoll;
    }

    public void setEnableRoutingPoll(Boolean enableRoutingPoll) {
        this.enableRoutingPoll = enableRoutingPoll;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getStringTags() {
        return stringTags;
    }

    public void setStringTags(String stringTags) { this.stringTags = stringTags; }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getSiteIpRanges() {
        return siteIpRanges;
    }

    public void setSiteIpRanges(String siteIpRanges) {
        this.siteIpRanges = siteIpRanges;
    }

    /**
     * Bean naming turns getIsDataCenterSite and setIsDataCenterSite into the property
     * "isDataCenterSite". That matches the field name, so the JSON key keeps its "is" prefix.
     */
    public Boolean getIsDataCenterSite() {
        return isDataCenterSite;
    }

    public void setIsDataCenterSite(Boolean dataCenterSite) {
        isDataCenterSite = dataCenterSite;
    }

    public Integer getUserDefinedSampleRatio() {
        return userDefinedSampleRatio;
    }

    public void setUserDefinedSampleRatio(Integer userDefinedSampleRatio) {
        this.userDefinedSampleRatio = userDefinedSampleRatio;
    }
}
