/*
 * Holds one node's system snapshot: CPU model and core count, OS RAM, configured Java max heap,
 * disk size, state, start and snapshot times, time zone, flow rate and deployment levels, plus a
 * conformance status for several of these and an overall one. The constructor is the only place
 * any field is set. It checks the three required strings, replaces null statuses and deployment
 * levels, and turns the epoch-millisecond times into ISO-8601 strings. Jackson writes those
 * strings under the keys startTime and timestamp and ignores the raw millis. equals, hashCode and
 * toString work on the raw values instead.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.RecommendedDeploymentLevel;
import com.melritix.lanet.commons.node.SystemConformanceStatus;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class SystemSpecificationsInfoStateDto implements Serializable {
    private final String nodeId;
    private final String nodeName;
    private final String cpuModel;
    private final SystemConformanceStatus cpuModelConformanceStatus;
    private final Integer numberOfCpuCores;
    private final SystemConformanceStatus numberOfCpuCoresConformanceStatus;
    private final Long osRam;
    private final SystemConformanceStatus osRamConformanceStatus;
    private final Long configuredJavaMaxHeapSize;
    private final SystemConformanceStatus configuredJavaMaxHeapSizeConformanceStatus;
    private final Long diskSize;
    private final String currentState;
    /**
     * Raw start time in epoch milliseconds. It may be null and is kept out of JSON, where
     * startTimeInstant takes its key.
     */
    @JsonIgnore
    private final Long startTime;

    /**
     * ISO-8601 form of startTime, written to JSON as "startTime"; it is null whenever startTime is
     * null.
     */
    @JsonProperty("startTime")
    private final String startTimeInstant;

    private final SystemConformanceStatus overallConformanceStatus;

    /**
     * Snapshot time in epoch milliseconds. It is primitive, so it always has a value, and it is
     * kept out of JSON in favour of timestampString.
     */
    @JsonIgnore
    private final long timestamp;

    /**
     * ISO-8601 form of timestamp, written to JSON as "timestamp"; for example, 1500 becomes
     * "1970-01-01T00:00:01.500Z".
     */
    @JsonProperty("timestamp")
    private final String timestampString;

    private final String timeZoneId;
    /**
     * Stored exactly as given, so it may be null.
     */
    private final Double lastDaysFlowRate;
    /**
     * Never null after construction, because a missing level is stored as UNSUPPORTED.
     */
    private final RecommendedDeploymentLevel recommendedDeploymentLevel;
    private final RecommendedDeploymentLevel currentDeploymentLevel;

    @JsonCreator
    public SystemSpecificationsInfoStateDto(@JsonProperty("nodeId") String nodeId, @JsonProperty("nodeName") String nodeName,
                                            @JsonProperty("cpuModel") String cpuModel, @JsonProperty("cpuModelConformanceStatus") SystemConformanceStatus cpuModelConformanceStatus,
                                            @JsonProperty("numberOfCpuCores") Integer numberOfCpuCores, @JsonProperty("numberOfCpuCoresConformanceStatus") SystemConformanceStatus numberOfCpuCoresConformanceStatus,
                                            @JsonProperty("osRam") Long osRam, @JsonProperty("osRamConformanceStatus") SystemConformanceStatus osRamConformanceStatus,
                                            @JsonProperty("configuredJavaMaxHeapSize") Long configuredJavaMaxHeapSize, @JsonProperty("configuredJavaMaxHeapSizeConformanceStatus") SystemConformanceStatus configuredJavaMaxHeapSizeConformanceStatus,
                                            @JsonProperty("diskSize") Long diskSize, @JsonProperty("currentState") String currentState,
                                            Long startTime, long timestamp, @JsonProperty("overallConformanceStatus") SystemConformanceStatus overallConformanceStatus,
                                            @JsonProperty("timeZoneId") String timeZoneId, @JsonProperty("lastDaysFlowRate") Double lastDaysFlowRate,
                                            @JsonProperty("recommendedDeploymentLevel") RecommendedDeploymentLevel recommendedDeploymentLevel,
                                            @JsonProperty("currentDeploymentLevel") RecommendedDeploymentLevel currentDeploymentLevel) {
        // Only nodeId, nodeName and currentState go through checkEmptyString, and this happens
        // before any field is assigned; cpuModel and timeZoneId are not checked and may be null.
        ValidationUtils.checkEmptyString(nodeId);
        ValidationUtils.checkEmptyString(nodeName);
        ValidationUtils.checkEmptyString(currentState);

        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.cpuModel = cpuModel;
        // Each of the five conformance statuses is passed through
        // SystemConformanceStatus.unknownIfNull rather than stored raw.
        this.cpuModelConformanceStatus = SystemConformanceStatus.unknownIfNull(cpuModelConformanceStatus);
        this.numberOfCpuCores = numberOfCpuCores;
        this.numberOfCpuCoresConformanceStatus = SystemConformanceStatus.unknownIfNull(numberOfCpuCoresConformanceStatus);
        this.osRam = osRam;
        this.osRamConformanceStatus = SystemConformanceStatus.unknownIfNull(osRamConformanceStatus);
        this.configuredJavaMaxHeapSize = configuredJavaMaxHeapSize;
        this.configuredJavaMaxHeapSizeConformanceStatus = SystemConformanceStatus.unknownIfNull(configuredJavaMaxHeapSizeConformanceStatus);
        this.diskSize = diskSize;
        this.currentState = currentState;
        this.startTime = startTime;
        // Both derived strings are built once here from the millisecond values, so they always
        // match the raw fields they mirror.
        this.startTimeInstant = startTime != null ? Instant.ofEpochMilli(startTime).toString() : null;
        this.timestamp = timestamp;
        this.timestampString = Instant.ofEpochMilli(timestamp).toString();
        this.overallConformanceStatus = SystemConformanceStatus.unknownIfNull(overallConformanceStatus);
        this.timeZoneId = timeZoneId;
        this.lastDaysFlowRate = lastDaysFlowRate;
        // Both deployment levels are defaulted here to UNSUPPORTED when null, unlike the statuses,
        // which go through unknownIfNull.
        this.recommendedDeploymentLevel = recommendedDeploymentLevel == null ? RecommendedDeploymentLevel.UNSUPPORTED : recommendedDeploymentLevel;
        this.currentDeploymentLevel = currentDeploymentLevel == null ? RecommendedDeploymentLevel.UNSUPPORTED : currentDeploymentLevel;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getCpuModel() {
        return cpuModel;
    }

    public SystemConformanceStatus getCpuModelConformanceStatus() {
        return cpuModelConformanceStatus;
    }

    public Integer getNumberOfCpuCores() {
        return numberOfCpuCores;
    }

    public SystemConformanceStatus getNumberOfCpuCoresConformanceStatus() {
        return numberOfCpuCoresConformanceStatus;
    }

    public Long getOsRam() {
        return osRam;
    }

    public SystemConformanceStatus getOsRamConformanceStatus() {
        return osRamConformanceStatus;
    }

    public Long getConfiguredJavaMaxHeapSize() {
        return configuredJavaMaxHeapSize;
    }

    public SystemConformanceStatus getConfiguredJavaMaxHeapSizeConformanceStatus() {
        return configuredJavaMaxHeapSizeConformanceStatus;
    }

    public Long getDiskSize() {
        return diskSize;
    }

    public String getCurrentState() {
        return currentState;
    }

    /**
     * May return null when no start time was given.
     */
    public Long getStartTime() {
        return startTime;
    }

    /**
     * Returns the ISO-8601 string built in the constructor, or null when getStartTime is null.
     */
    public String getStartTimeInstant() {
        return startTimeInstant;
    }

    /**
     * Boxes the primitive timestamp, so the result is never null.
     */
    public Long getTimestamp() {
        return timestamp;
    }

    public String getTimestampString() {
        return timestampString;
    }

    public SystemConformanceStatus getOverallConformanceStatus() {
        return overallConformanceStatus;
    }

    public Double getLastDaysFlowRate() {
        return lastDaysFlowRate;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public RecommendedDeploymentLevel getRecommendedDeploymentLevel() {
        return recommendedDeploymentLevel;
    }

    public RecommendedDeploymentLevel getCurrentDeploymentLevel() {
        return currentDeploymentLevel;
    }

    @Override
    public int hashCode() {
        // Hashes the same nineteen values that equals compares, raw times included; the two
        // derived strings are left out because they follow from startTime and timestamp.
        return Objects.hash(nodeId, nodeName, cpuModel, cpuModelConformanceStatus, numberOfCpuCores, numberOfCpuCoresConformanceStatus, osRam, osRamConformanceStatus, configuredJavaMaxHeapSize, configuredJavaMaxHeapSizeConformanceStatus, diskSize, currentState, startTime, timestamp,
                overallConformanceStatus, timeZoneId, lastDaysFlowRate, recommendedDeploymentLevel, currentDeploymentLevel);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Comparing runtime classes means an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final SystemSpecificationsInfoStateDto other = (SystemSpecificationsInfoStateDto) obj;
        // Objects.equals treats two null fields as equal, and it boxes the primitive timestamp for
        // the comparison.
        return Objects.equals(this.nodeId, other.nodeId) //
                && Objects.equals(this.nodeName, other.nodeName) //
                && Objects.equals(this.cpuModel, other.cpuModel) //
                && Objects.equals(this.cpuModelConformanceStatus, other.cpuModelConformanceStatus) //
                && Objects.equals(this.numberOfCpuCores, other.numberOfCpuCores) //
                && Objects.equals(this.numberOfCpuCoresConformanceStatus, other.numberOfCpuCoresConformanceStatus) //
                && Objects.equals(this.osRam, other.osRam) //
                && Objects.equals(this.osRamConformanceStatus, other.osRamConformanceStatus) //
                && Objects.equals(this.configuredJavaMaxHeapSize, other.configuredJavaMaxHeapSize) //
                && Objects.equals(this.configuredJavaMaxHeapSizeConformanceStatus, other.configuredJavaMaxHeapSizeConformanceStatus) //
                && Objects.equals(this.diskSize, other.diskSize) //
                && Objects.equals(this.currentState, other.currentState) //
                && Objects.equals(this.startTime, other.startTime) //
                && Objects.equals(this.timestamp, other.timestamp) //
                && Objects.equals(this.overallConformanceStatus, other.overallConformanceStatus) //
                && Objects.equals(this.timeZoneId, other.timeZoneId) //
                && Objects.equals(this.lastDaysFlowRate, other.lastDaysFlowRate) //
                && Objects.equals(this.recommendedDeploymentLevel, other.recommendedDeploymentLevel) //
                && Objects.equals(this.currentDeploymentLevel, other.currentDeploymentLevel);
    }

    @Override
    public String toString() {
        // Prints the nineteen compared values through their getters, with the times as raw
        // milliseconds and without the ISO strings.
        return getClass().getSimpleName() + //
                "[nodeId : " + getNodeId() + ", " + //
                "nodeName : " + getNodeName() + ", " + //
                "cpuModel : " + getCpuModel() + ", " + //
                "cpuModelConformanceStatus : " + getCpuModelConformanceStatus() + ", " + //
                "numberOfCpuCores : " + getNumberOfCpuCores() + ", " + //
                "numberOfCpuCoresConformanceStatus : " + getNumberOfCpuCoresConformanceStatus() + ", " + //
                "osRam : " + getOsRam() + ", " + //
                "osRamConformanceStatus : " + getOsRamConformanceStatus() + ", " + //
                "configuredJavaMaxHeapSize : " + getConfiguredJavaMaxHeapSize() + ", " + //
                "configuredJavaMaxHeapSizeConformanceStatus : " + getConfiguredJavaMaxHeapSizeConformanceStatus() + ", " + //
                "diskSize : " + getDiskSize() + ", " + //
                "currentState : " + getCurrentState() + ", " + //
                "startTime : " + getStartTime() + ", " + //
                "timestamp : " + getTimestamp() + ", " + //
                "overallConformanceStatus : " + getOverallConformanceStatus() + ", " + //
                "timeZoneId=" + getTimeZoneId() + ", " + //
                "lastDaysFlowRate=" + getLastDaysFlowRate() + ", " + //
                "recommendedDeploymentLevel : " + getRecommendedDeploymentLevel() + ", " + //
                "currentDeploymentLevel : " + getCurrentDeploymentLevel() + //
                "]";
    }
}
