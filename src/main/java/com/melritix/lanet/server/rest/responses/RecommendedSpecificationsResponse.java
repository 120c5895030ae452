/*
 * Describes the recommended specification for one deployment level: a Criteria with the load
 * limits the level covers and a Requirements with the hardware sizes it needs. All three classes
 * are Serializable and built by Jackson from their annotated constructors. Each stores its
 * arguments in final fields and exposes them only through getters.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.collection.CollectionUtils;

import java.io.Serializable;
import java.util.Set;

public class RecommendedSpecificationsResponse implements Serializable {

  /**
   * Criteria holds an upper device count and an upper average flow rate as given, and the
   * constructor does no range checks, so zero or negative values pass through.
   */
  public static class Criteria implements Serializable {
    private final int maxDeviceCount;
    /**
     * Kept as a long while the device count is an int, so flow rates beyond the int range fit.
     */
    private final long maxAvgFlowsPerSecond;

    @JsonCreator
    public Criteria(@JsonProperty("maxDeviceCount") int maxDeviceCount,
                    @JsonProperty("maxAvgFlowsPerSecond") long maxAvgFlowsPerSecond) {
      this.maxDeviceCount = maxDeviceCount;
      this.maxAvgFlowsPerSecond = maxAvgFlowsPerSecond;
    }

    public int getMaxDeviceCount() {
      return maxDeviceCount;
    }

    public long getMaxAvgFlowsPerSecond() {
      return maxAvgFlowsPerSecond;
    }
  }

  /**
   * Requirements lists the accepted CPU models, the core count and three sizes, each given both as
   * a byte count and as a display string.
   */
  public static class Requirements implements Serializable {
    private final Set<String> cpuModels;
    private final int numberOfCpuCores;
    private final long systemRamBytes;
    private final String systemRamString;
    private final long configuredJvmMaxHeapSizeBytes;
    private final String configuredJvmMaxHeapSizeString;
    private final long diskSizeBytes;
    private final String diskSizeString;

    @JsonCreator
    public Requirements(@JsonProperty("cpuModels") Set<String> cpuModels,
                        @JsonProperty("numberOfCpuCores") int numberOfCpuCores,
                        @JsonProperty("systemRamBytes") long systemRamBytes,
                        @JsonProperty("systemRamString") String systemRamString,
                        @JsonProperty("configuredJvmMaxHeapSizeBytes") long configuredJvmMaxHeapSizeBytes,
                        @JsonProperty("configuredJvmMaxHeapSizeString") String configuredJvmMaxHeapSizeString,
                        @JsonProperty("diskSizeBytes") long diskSizeBytes,
                        @JsonProperty("diskSizeString") String diskSizeString) {
      // The CPU model set is turned into an immutable set through CollectionUtils.toImmutableSet,
      // and every other argument is stored as passed.
      this.cpuModels = CollectionUtils.toImmutableSet(cpuModels);
      this.numberOfCpuCores = numberOfCpuCores;
      // Each byte value and its string form are separate arguments, and nothing here checks that
      // they describe the same size, so callers must keep each pair consistent.
      this.systemRamBytes = systemRamBytes;
      this.systemRamString = systemRamString;
      this.configuredJvmMaxHeapSizeBytes = configuredJvmMaxHeapSizeBytes;
      this.configuredJvmMaxHeapSizeString = configuredJvmMaxHeapSizeString;
      this.diskSizeBytes = diskSizeBytes;
      this.diskSizeString = diskSizeString;
    }

    public Set<String> getCpuModels() {
      return cpuModels;
    }

    public int getNumberOfCpuCores() {
      return numberOfCpuCores;
    }

    public long getSystemRamBytes() {
      return systemRamBytes;
    }

    public String getSystemRamString() {
      return systemRamString;
    }

    public long getConfiguredJvmMaxHeapSizeBytes() {
      return configuredJvmMaxHeapSizeBytes;
    }

    public String getConfiguredJvmMaxHeapSizeString() {
      return configuredJvmMaxHeapSizeString;
    }

    public long getDiskSizeBytes() {
      return diskSizeBytes;
    }

    public String getDiskSizeString() {
      return diskSizeString;
    }
  }

  /**
   * Any of the three top-level fields may be null, since the constructor stores them without
   * checks.
   */
  private final String deploymentLevel;
  private final Criteria criteria;
  private final Requirements requirements;

  @JsonCreator
  public RecommendedSpecificationsResponse(@JsonProperty("deploymentLevel") String deploymentLevel,
                                           @JsonProperty("criteria") Criteria criteria,
                                           @JsonProperty("requirements") Requirements requirements) {
    this.deploymentLevel = deploymentLevel;
    this.criteria = criteria;
    this.requirements = requirements;
  }

  public String getDeploymentLevel() {
    return deploymentLevel;
  }

  public Criteria getCriteria() {
    return criteria;
  }

  public Requirements getRequirements() {
    return requirements;
  }

}
