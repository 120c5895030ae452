/*
 * Catalogues deployment sizes. Each size fixes limits on device count and average flows per
 * second, plus the CPU models, cores, RAM, JVM heap and disk it calls for, with each byte count
 * paired with a display string. A static map built once at class load resolves a level from its
 * name string through getEnumForName. Two special entries break the pattern: one holds null for
 * every value after its name, and the other holds zeros with null strings and a null CPU set.
 * Callers reading getters must therefore allow for null.
 */
package com.melritix.lanet.commons.node;

import com.melritix.commons.collection.ImmutableMapBuilder;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public enum RecommendedDeploymentLevel implements Serializable {

    /**
     * Byte sizes start from 1024L so the product is computed in long: 16 * 1024L * 1024 * 1024 is
     * 17179869184, which exceeds the int range.
     */
    CUSTOM("custom",
            25, 25000L, EnumSet.allOf(CpuModel.class), 8, 16 * (1024L * 1024 * 1024), "16 GB",
            8 * (1024L * 1024 * 1024), "8 GB",
            500 * (1024L * 1024 * 1024), "500 GB"
    ),
    /**
     * Terabyte figures add a fourth factor of 1024: 2 TB is 2 * 1024^4 = 2199023255552 bytes.
     */
    SMALL("small",
            100, 100000L, EnumSet.allOf(CpuModel.class), 16, 32 * (1024L * 1024 * 1024), "32 GB",
            16 * (1024L * 1024 * 1024), "16 GB",
            2 * (1024L * 1024 * 1024 * 1024), "2 TB"
    ),
    /**
     * MEDIUM and LARGE share their RAM and heap values and differ in device count, cores and disk.
     */
    MEDIUM("medium",
            500, 200000L, EnumSet.allOf(CpuModel.class), 16, 64 * (1024L * 1024 * 1024), "64 GB",
            31 * (1024L * 1024 * 1024), "31 GB",
            4 * (1024L * 1024 * 1024 * 1024), "4 TB"
    ),
    LARGE("large",
            1000, 200000L, EnumSet.allOf(CpuModel.class), 32, 64 * (1024L * 1024 * 1024), "64 GB",
            31 * (1024L * 1024 * 1024), "31 GB",
            8 * (1024L * 1024 * 1024 * 1024), "8 TB"
    ),
    /**
     * Every value after the name is null, so every getter except getDeploymentLevel returns null
     * for this entry.
     */
    UNSUPPORTED("unsupported",
            null, null, null, null, null, null,
            null, null, null, null
    ),
    /**
     * Numeric limits are zero while the CPU set and display strings are null. Its name contains
     * spaces and capitals, unlike the single lowercase words of the other entries.
     */
    BELOW_MINIMUM_SPECIFICATIONS("Below Minimum Specifications",
            0, 0L, null, 0, 0L, null,
            0L, null, 0L, null
    ),
    ;

    /**
     * Keyed by the first string of each constant. It is filled by the static block, which runs
     * after all enum constants have been created, so values() is complete when the loop reads it.
     */
    private static Map<String, RecommendedDeploymentLevel> NAME_TO_ENUM_MAP;

    static {
        ImmutableMapBuilder<String, RecommendedDeploymentLevel> nameToEnumMap = new ImmutableMapBuilder<String, RecommendedDeploymentLevel>();
        for (RecommendedDeploymentLevel type : RecommendedDeploymentLevel.values()) {
            // The names differ across all entries, so no key repeats.
            nameToEnumMap.put(type.deploymentLevel, type);
        }
        NAME_TO_ENUM_MAP = nameToEnumMap.freeze();
    }

    private final String deploymentLevel;
    private final Integer maxDeviceCount;
    private final Long maxAvgFlowsPerSecond;
    private final Set<CpuModel> cpuModels;
    private final Integer numberOfCpuCores;
    private final Long systemRamByte;
    private final String systemRamString;
    private final Long configuredJvmMaxHeapSizeBytes;
    private final String configuredJvmMaxHeapSizeString;
    private final Long diskSizeBytes;
    private final String diskSizeBytesString;

    RecommendedDeploymentLevel(String displayName, Integer maxDeviceCount, Long maxAvgFlowsPerSecond, Set<CpuModel> cpuModels,
                               Integer numberOfCpuCores, Long systemRamByte, String systemRamString,
                               Long configuredJvmMaxHeapSizeBytes, String configuredJvmMaxHeapSizeString,
                               Long diskSizeBytes, String diskSizeBytesString) {
        // The parameter called displayName is stored as deploymentLevel, the same string used as
        // the map key.
        this.deploymentLevel = displayName;
        this.maxDeviceCount = maxDeviceCount;
        this.maxAvgFlowsPerSecond = maxAvgFlowsPerSecond;
        this.cpuModels = cpuModels;
        this.numberOfCpuCores = numberOfCpuCores;
        this.systemRamByte = systemRamByte;
        this.systemRamString = systemRamString;
        this.configuredJvmMaxHeapSizeBytes = configuredJvmMaxHeapSizeBytes;
        this.configuredJvmMaxHeapSizeString = configuredJvmMaxHeapSizeString;
        this.diskSizeBytes = diskSizeBytes;
        this.diskSizeBytesString = diskSizeBytesString;
    }

    public static Map<String, RecommendedDeploymentLevel> getNameToEnumMap() {
        return NAME_TO_ENUM_MAP;
    }

    public static RecommendedDeploymentLevel getEnumForName(String displayName) {
        // Null returns null before the map lookup; an unknown name also yields null, from Map.get.
        if (displayName == null) {
            return null;
        }
        return NAME_TO_ENUM_MAP.get(displayName);
    }

    public String getDeploymentLevel() {
        return deploymentLevel;
    }

    public Integer getMaxDeviceCount() {
        return maxDeviceCount;
    }

    public Long getMaxAvgFlowsPerSecond() {
        return maxAvgFlowsPerSecond;
    }

    /**
     * Null for both special entries and EnumSet.allOf(CpuModel.class) for the others.
     */
    public Set<CpuModel> getCpuModels() {
        return cpuModels;
    }

    public Integer getNumberOfCpuCores() {
        return numberOfCpuCores;
    }

    public Long getSystemRamByte() {
        return systemRamByte;
    }

    public String getSystemRamString() {
        return systemRamString;
    }

    public Long getConfiguredJvmMaxHeapSizeBytes() {
        return configuredJvmMaxHeapSizeBytes;
    }

    public String getConfiguredJvmMaxHeapSizeString() {
        return configuredJvmMaxHeapSizeString;
    }

    public Long getDiskSizeBytes() {
        return diskSizeBytes;
    }

    public String getDiskSizeBytesString() {
        return diskSizeBytesString;
    }
}
