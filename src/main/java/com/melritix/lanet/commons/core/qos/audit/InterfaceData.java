/*
 * One row of interface-level audit data: name, direction, description, applied policy name, a
 * class-drops flag and two average bandwidth figures. Values are set once in the constructor and
 * read through getters. The String variants of the bandwidth getters format the figures with
 * NFResources.formatBPS, or return an empty string when there is no usable figure.
 */
package com.melritix.lanet.commons.core.qos.audit;

import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.monitor.samplebase.constants.SampleBaseConstants;

import java.io.Serializable;

public class InterfaceData implements Serializable {
    private String interfaceName;
    private String direction;
    private String interfaceDescription;
    /**
     * The only constructor always assigns policyName, so this default never survives construction;
     * a null argument stores null.
     */
    private String policyName = SampleBaseConstants.NO_POLICY;
    private boolean classDrops;
    /**
     * Boxed Float, so a missing figure can be null; the string getters treat NaN the same way.
     */
    private Float averageBandwidth;
    private Float averageBandwidthWorkingHours;

    public InterfaceData(String interfaceName, String direction, String interfaceDescription, String policyName, boolean isClassDrops,
                         Float averageBandwidth, Float averageBandwidthWorkingHours) {
        this.interfaceName = interfaceName;
        this.direction = direction;
        this.interfaceDescription = interfaceDescription;
        this.policyName = policyName;
        this.classDrops = isClassDrops;
        this.averageBandwidth = averageBandwidth;
        this.averageBandwidthWorkingHours = averageBandwidthWorkingHours;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getDirection() {
        return direction;
    }

    public String getInterfaceDescription() {
        return interfaceDescription;
    }

    public String getPolicyName() {
        return policyName;
    }

    public boolean isClassDrops() {
        return classDrops;
    }

    public Float getAverageBandwidth() {
        return averageBandwidth;
    }

    public String getAverageBandwidthString() {
        // Float.equals compares bit patterns, so unlike a primitive comparison with Float.NaN this
        // check does match NaN. Both null and NaN give an empty string instead of formatted text.
        if (averageBandwidth == null || averageBandwidth.equals(Float.NaN)) {
            return "";
        }

        return NFResources.formatBPS(averageBandwidth);
    }

    public Float getAverageBandwidthWorkingHours() {
        return averageBandwidthWorkingHours;
    }

    public String getAverageBandwidthWorkingHoursString() {
        // Same null and NaN handling as getAverageBandwidthString, applied to the working-hours
        // average.
        if (averageBandwidthWorkingHours == null || averageBandwidthWorkingHours.equals(Float.NaN)) {
            return "";
        }

        return NFResources.formatBPS(averageBandwidthWorkingHours);
    }
}
