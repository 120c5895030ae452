/*
 * Request body for running a single QoS report, read from and written to JSON by Jackson and
 * described for Swagger. It only holds values: no getter or setter checks or transforms its input,
 * and properties missing from the JSON stay null. Several JSON names differ from the Java property
 * names, so the @JsonProperty annotations, not the field names, define the wire format.
 */
package com.melritix.lanet.server.rest.qos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * ignoreUnknown makes Jackson skip JSON properties that match no mapped property instead of
 * failing deserialization, so clients may send extra fields.
 */
@ApiModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class QosSingleReportRequest {


    /**
     * reportId is the only property documented as required for Swagger, yet nothing in this class
     * enforces it.
     */
    private String reportId;
    /**
     * Times are boxed Long so a missing value stays null rather than 0; the main range uses
     * startTime and endTime, and the comparison range uses the Comp-suffixed pair.
     */
    private Long startTime;
    private Long endTime;
    private Long startTimeComp;
    private Long endTimeComp;
    private String direction;
    private String interfaces;
    private String deviceSerial;
    private String flexFilter;
    private String site;
    private String binDuration;
    private String alertsView;
    private String ipAddress;
    /**
     * Boolean wrappers keep three states: null when not sent, distinct from an explicit false.
     */
    private Boolean wanOnly;
    private Boolean excludeClassDefaults;
    private String executionType;
    private String comparisonMonth;
    private String timeZone;
    /**
     * Only settable through its setter or the customOidConfig JSON key; the all-arguments
     * constructor has no parameter for it, so it stays null there.
     */
    private String customOidConfigId;
    private String ticket;
    private String businessHours;

    /**
     * No-argument constructor used by Jackson, which creates the object and then calls the
     * annotated setter for each property present in the JSON.
     */
    public QosSingleReportRequest() {
    }

    /**
     * Parameter order differs from field order: ipAddress precedes wanOnly and
     * excludeClassDefaults, and alertsView comes after executionType, so positional calls must
     * follow this list exactly, since adjacent String or Boolean arguments swapped by mistake
     * still compile.
     */
    public QosSingleReportRequest(String reportId,
                                  Long startTime,
                                  Long endTime,
                                  Long startTimeComp,
                                  Long endTimeComp,
                                  String direction,
                                  String interfaces,
                                  String deviceSerial,
                                  String flexFilter,
                                  String site,
                                  String binDuration,
                                  String ipAddress,
                                  Boolean wanOnly,
                                  Boolean excludeClassDefaults,
                                  String executionType,
                                  String alertsView,
                                  String comparisonMonth,
                                  String timeZone,
                                  String ticket,
                                  String businessHours) {

        this.reportId = reportId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startTimeComp = startTimeComp;
        this.endTimeComp = endTimeComp;
        this.direction = direction;
        this.interfaces = interfaces;
        this.deviceSerial = deviceSerial;
        this.flexFilter = flexFilter;
        this.site = site;
        this.binDuration = binDuration;
        this.ipAddress = ipAddress;
        this.wanOnly = wanOnly;
        this.excludeClassDefaults = excludeClassDefaults;
        this.executionType = executionType;
        this.alertsView = alertsView;
        this.comparisonMonth = comparisonMonth;
        this.timeZone = timeZone;
        this.ticket = ticket;
        this.businessHours = businessHours;
    }

    @ApiModelProperty(value = "ID of the report to run", required = true)
    @JsonProperty("reportId")
    public String getReportId() {
        return reportId;
    }

    @JsonProperty("reportId")
    public void setReportId(String id) {
        this.reportId = id;
    }

    /**
     * Plain Long with no unit conversion or range check; nothing here requires startTime to be
     * before endTime.
     */
    @ApiModelProperty(value = "The UTC starting time of the query", required = false)
    @JsonProperty("startTime")
    public Long getStartTime() {
        return startTime;
    }

    @JsonProperty("startTime")
    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    @ApiModelProperty(value = "The UTC ending time of the query", required = false)
    @JsonProperty("endTime")
    public Long getEndTime() {
        return endTime;
    }

    @JsonProperty("endTime")
    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    /**
     * The comparison pair is independent of the main range and may be sent alone, together with
     * it, or not at all.
     */
    @ApiModelProperty(value = "The UTC comparison time range starting time of the query", required = false)
    @JsonProperty("startTimeComp")
    public Long getStartTimeComp() {
        return startTimeComp;
    }

    @JsonProperty("startTimeComp")
    public void setStartTimeComp(Long startTimeComp) {
        this.startTimeComp = startTimeComp;
    }

    @ApiModelProperty(value = "The UTC comparison time range ending time of the query", required = false)
    @JsonProperty("endTimeComp")
    public Long getEndTimeComp() {
        return endTimeComp;
    }

    @JsonProperty("endTimeComp")
    public void setEndTimeComp(Long endTimeComp) {
        this.endTimeComp = endTimeComp;
    }

    /**
     * allowableValues only documents the choices for Swagger; the setter stores any string,
     * including values outside the list or null.
     */
    @ApiModelProperty(value = "The direction of the flow data to query", required = false,
            allowableValues = "combined,inbound,outbound,separated")
    @JsonProperty("direction")
    public String getDirection() {
        return direction;
    }

    @JsonProperty("direction")
    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * The JSON key is the singular interface while the Java property is interfaces; renaming the
     * field or accessors leaves the wire name unchanged.
     */
    @ApiModelProperty(value = "The interface to filter the query on", required = false)
    @JsonProperty("interface")
    public String getInterfaces() {
        return interfaces;
    }

    @JsonProperty("interface")
    public void setInterfaces(String interfaces) {
        this.interfaces = interfaces;
    }

    /**
     * Stored verbatim; no format check on the serial is done here.
     */
    @ApiModelProperty(value = "The the device serial to filter the query on", required = false)
    @JsonProperty("deviceSerial")
    public String getDeviceSerial() {
        return deviceSerial;
    }

    @JsonProperty("deviceSerial")
    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    /**
     * The JSON key flexSearch maps to the flexFilter property, so clients never see the name
     * flexFilter.
     */
    @ApiModelProperty(value = "A string to be used as the flex search string to narrow down the results", required = false)
    @JsonProperty("flexSearch")
    public String getFlexFilter() {
        return flexFilter;
    }

    @JsonProperty("flexSearch")
    public void setFlexFilter(String flexFilter) {
        this.flexFilter = flexFilter;
    }

    @ApiModelProperty(value = "A string to be used as the site to narrow down the results", required = false)
    @JsonProperty("site")
    public String getSite() {
        return site;
    }

    @JsonProperty("site")
    public void setSite(String site) {
        this.site = site;
    }

    /**
     * The listed values auto, poll, 1min, 5min and 15min are documentation only; the raw string is
     * stored for later code to interpret.
     */
    @ApiModelProperty(value = "A string to be used as the bin duration for how granular the results should be", required = false,
            allowableValues = "auto,poll,1min,5min,15min")
    @JsonProperty("binDuration")
    public String getBinDuration() {
        return binDuration;
    }

    @JsonProperty("binDuration")
    public void setBinDuration(String binDuration) {
        this.binDuration = binDuration;
    }

    /**
     * The JSON key alertsType maps to the alertsView property; its values all, flow and qos are
     * documented, not enforced.
     */
    @ApiModelProperty(value = "A string to be used as the alert technology", required = false,
            allowableValues = "all,flow,qos")
    @JsonProperty("alertsType")
    public String getAlertsView() {
        return alertsView;
    }

    @JsonProperty("alertsType")
    public void setAlertsView(String alertsView) {
        this.alertsView = alertsView;
    }

    /**
     * Free text; no address parsing or validation happens in this class.
     */
    @ApiModelProperty(value = "A string to be used for filtering the ip address of the reports", required = false)
    @JsonProperty("ipAddress")
    public String getIpAddress() {
        return ipAddress;
    }

    @JsonProperty("ipAddress")
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * The JSON key wan maps to wanOnly; the explicit annotation fixes that key regardless of the
     * accessor names.
     */
    @ApiModelProperty(value = "A boolean to determine if this is for wan only or not", required = false)
    @JsonProperty("wan")
    public Boolean getWanOnly() {
        return wanOnly;
    }

    @JsonProperty("wan")
    public void setWanOnly(Boolean wanOnly) {
        this.wanOnly = wanOnly;
    }

    @ApiModelProperty(value = "A boolean to determine if this report should exclude class defaults", required = false)
    @JsonProperty("excludeClassDefaults")
    public Boolean getExcludeClassDefaults() {
        return excludeClassDefaults;
    }

    @JsonProperty("excludeClassDefaults")
    public void setExcludeClassDefaults(Boolean excludeClassDefaults) {
        this.excludeClassDefaults = excludeClassDefaults;
    }

    /**
     * Documents timeseries and aggregation as the choices, but any string or null is stored as
     * sent.
     */
    @ApiModelProperty(value = "The method of executing the report", required = false,
            allowableValues = "timeseries,aggregation")
    @JsonProperty("executionType")
    public String getExecutionType() {
        return executionType;
    }

    @JsonProperty("executionType")
    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    /**
     * Kept as an unparsed string; its format is not checked here.
     */
    @ApiModelProperty(value = "A string for the month to compare", required = false)
    @JsonProperty("comparisonMonth")
    public String getComparisonMonth() {
        return comparisonMonth;
    }

    @JsonProperty("comparisonMonth")
    public void setComparisonMonth(String comparisonMonth) {
        this.comparisonMonth = comparisonMonth;
    }

    /**
     * Stored as a raw string; no conversion to a zone object happens here, so an unknown zone name
     * is accepted at this stage.
     */
    @ApiModelProperty(value = "A string indicating the time zone for any times generated on the server", required = false)
    @JsonProperty("timeZone")
    public String getTimeZone() {
        return timeZone;
    }

    @JsonProperty("timeZone")
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    @ApiModelProperty(value = "The ticket id for this particular request for running a report", required = false)
    @JsonProperty("ticket")
    public String getTicket() {
        return ticket;
    }

    @JsonProperty("ticket")
    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    /**
     * Kept as a string rather than a Boolean, so its meaning depends on whatever code reads it.
     */
    @ApiModelProperty(value = "A string indicating the use of business hours", required = false)
    @JsonProperty("businessHours")
    public String getBusinessHours() {
        return businessHours;
    }

    @JsonProperty("businessHours")
    public void setBusinessHours(String businessHours) {
        this.businessHours = businessHours;
    }

    /**
     * The JSON key customOidConfig maps to customOidConfigId; apart from the setter, JSON is the
     * only way to fill this field.
     */
    @ApiModelProperty(value = "An id for the custom oid config to use", required = false)
    @JsonProperty("customOidConfig")
    public String getCustomOidConfigId() {
        return customOidConfigId;
    }

    @JsonProperty("customOidConfig")
    public void setCustomOidConfigId(String customOidConfigId) {
        this.customOidConfigId = customOidConfigId;
    }
}
