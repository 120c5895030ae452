/*
 * Binds the JSON body used to run a single flow report. Jackson fills it through the no-arg
 * constructor and the annotated setters, and Swagger builds the API documentation from the getter
 * annotations. Each getter and setter pair shares one @JsonProperty name. That name matches the
 * field except for interfaces, flexFilter and displayFilterName, which map to "interface",
 * "flexSearch" and "displayFilter". The class does no validation, so required flags and allowable
 * values in the annotations are documentation only.
 */
package com.melritix.lanet.server.rest.flow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Unknown properties in the incoming JSON are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@ApiModel(value = "The JSON body request for running a single flow report")
public class ReportExecutionRequest {

    private String reportId;
    private String executionType;
    private Long startTime;
    private Long endTime;
    private String direction;
    private String interfaces;
    private String deviceSerial;
    private String flowType;
    private String sortBy;
    private String flexFilter;
    private String displayFilterName;
    private String ticket;
    private String businessHours;
    private String binDuration;
    private String topAnalysisDisplayType;
    private Boolean useFastLane;

    /**
     * Jackson needs this no-arg constructor; every field then stays null until its setter is
     * called.
     */
    public ReportExecutionRequest() {
    }

    /**
     * Assigns all sixteen values as given, including nulls; the boxed Long and Boolean fields can
     * hold null for an absent value.
     */
    public ReportExecutionRequest(String reportId, String executionType, Long startTime, Long endTime, String direction, String interfaces, String deviceSerial, String flowType, String sortBy,
                                  String flexFilter,
                                  String displayFilterName, String ticket, String businessHours, String binDuration, String topAnalysisDisplayType, Boolean useFastLane) {

        this.reportId = reportId;
        this.executionType = executionType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.direction = direction;
        this.interfaces = interfaces;
        this.deviceSerial = deviceSerial;
        this.flowType = flowType;
        this.sortBy = sortBy;
        this.flexFilter = flexFilter;
        this.displayFilterName = displayFilterName;
        this.ticket = ticket;
        this.businessHours = businessHours;
        this.binDuration = binDuration;
        this.topAnalysisDisplayType = topAnalysisDisplayType;
        this.useFastLane = useFastLane;
    }

    /**
     * Marked required for Swagger, but neither the setter nor the constructor rejects a null or
     * empty id.
     */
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
     * The allowable values "timeseries" and "aggregation" only appear in the docs;
     * setExecutionType accepts any string.
     */
    @ApiModelProperty(value = "The type of aggregation to run", required = true, allowableValues = "timeseries,aggregation")
    @JsonProperty("executionType")
    public String getExecutionType() {
        return executionType;
    }

    @JsonProperty("executionType")
    public void setExecutionType(String type) {
        this.executionType = type;
    }

    /**
     * A boxed Long, so an omitted startTime deserializes to null rather than 0; the same holds for
     * endTime.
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
     * The listed direction values are documentation only, and any string is stored.
     */
    @ApiModelProperty(value = "The direction of the flow data to query", required = false, allowableValues = "separated,inbound,outbound,both")
    @JsonProperty("direction")
    public String getDirection() {
        return direction;
    }

    @JsonProperty("direction")
    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * The JSON name is "interface" while the field is interfaces, so a body must use "interface"
     * to set it.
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
     * The flowType choices in allowableValues are not checked here; an unlisted value is stored
     * unchanged.
     */
    @ApiModelProperty(value = "The type of flow to query the data on", required = false, allowableValues = "basic,medianet,nsel,pfr,avc,unknown,wireless,liveflowmediadn,velocloud,all")
    @JsonProperty("flowType")
    public String getFlowType() {
        return flowType;
    }

    @JsonProperty("flowType")
    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    @ApiModelProperty(value = "The field to sort the data by", required = false)
    @JsonProperty("sortBy")
    public String getSortBy() {
        return sortBy;
    }

    @JsonProperty("sortBy")
    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    /**
     * Bound to the JSON name "flexSearch", not "flexFilter".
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

    /**
     * Bound to the JSON name "displayFilter".
     */
    @ApiModelProperty(value = "The name of the display filter to filter the query on", required = false)
    @JsonProperty("displayFilter")
    public String getDisplayFilterName() {
        return displayFilterName;
    }


    @JsonProperty("displayFilter")
    public void setDisplayFilterName(String displayFilterName) {
        this.displayFilterName = displayFilterName;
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
     * Held as a string, not a boolean, so the body's text is kept as sent.
     */
    @ApiModelProperty(value = "The option to enable business hours filtering", required = false)
    @JsonProperty("businessHours")
    public String getBusinessHours() {
        return businessHours;
    }

    @JsonProperty("businessHours")
    public void setBusinessHours(String businessHours) {
        this.businessHours = businessHours;
    }

    /**
     * The bin size arrives as free text; no format is enforced in this class.
     */
    @ApiModelProperty(value = "The option to determine the bin size of the flow data", required = false)
    @JsonProperty("binDuration")
    public String getBinDuration() {
        return binDuration;
    }


    @JsonProperty("binDuration")
    public void setBinDuration(String binDuration) {
        this.binDuration = binDuration;
    }

    @ApiModelProperty(value = "The display type for top analysis reports", required = false)
    @JsonProperty("topAnalysisDisplayType")
    public String getTopAnalysisDisplayType() {
        return topAnalysisDisplayType;
    }

    @JsonProperty("topAnalysisDisplayType")
    public void setTopAnalysisDisplayType(String topAnalysisDisplayType) {
        this.topAnalysisDisplayType = topAnalysisDisplayType;
    }

    @ApiModelProperty(hidden = true)
    public Boolean getUseFastLane() {
        return useFastLane;
    }

    public void setUseFastLane(Boolean useFastLane) {
        this.useFastLane = useFastLane;
    }
}
