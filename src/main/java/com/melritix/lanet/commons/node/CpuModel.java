/*
 * Lists CPU families, each with a full and a short name string; RecommendedDeploymentLevel passes
 * EnumSet.allOf of this enum for its sized levels.
 */
package com.melritix.lanet.commons.node;

import java.io.Serializable;

public enum CpuModel implements Serializable {
    XEON("Intel Xeon", "Xeon"),
    I7("Intel Core i7", "i7");

    private final String cpuModelFullName;
    private final String cpuModelShortName;

    CpuModel(String cpuModelFullName, String cpuModelShortName) {
        this.cpuModelFullName = cpuModelFullName;
        this.cpuModelShortName = cpuModelShortName;
    }

    public String getCpuModelFullName() {
        return cpuModelFullName;
    }

    public String getCpuModelShortName() {
        return cpuModelShortName;
    }
}
