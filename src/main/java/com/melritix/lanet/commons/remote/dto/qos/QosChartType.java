/*
 * Lists the chart types as pairs of interface direction and QoS data type, each with a display
 * name built from both parts. Two static lookups walk values() in declaration order, one by
 * direction and data type and one by display name ignoring case. Each throws
 * IllegalArgumentException when nothing matches. Several constants share a pair, and with it a
 * display name, so the first one declared is the one found.
 */
package com.melritix.lanet.commons.remote.dto.qos;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.Serializable;

import static com.melritix.lanet.commons.domain.device.InterfaceDirection.INPUT;
import static com.melritix.lanet.commons.domain.device.InterfaceDirection.OUTPUT;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.CLASS_DROP;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.DEVICE_BW;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.INTERFACE;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.INTERFACE_BANDWIDTH;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.INTERFACE_DROP;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.INTERFACE_ERROR;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.INTERFACE_UTILIZATION;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.NBAR;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.NBAR_COMPARISON;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.POST_POLICY;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.POST_POLICY_CLASS_COMPARISON;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.PRE_POLICY;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.PRE_POLICY_CLASS_COMPARISON;
import static com.melritix.lanet.commons.remote.dto.qos.QosDataType.PRE_POLICY_MATCH;

public enum QosChartType implements Serializable {
    /**
     * The data type is written fully qualified because the bare name would refer to this enum's
     * own constant. It is tagged INPUT and has no OUTPUT counterpart.
     */
    CPU_MEMORY_USAGE(INPUT, QosDataType.CPU_MEMORY_USAGE),
    IN_NBAR(INPUT, NBAR),
    IN_PRE_POLICY(INPUT, PRE_POLICY),
    IN_POST_POLICY(INPUT, POST_POLICY),
    IN_DROP_POLICY(INPUT, CLASS_DROP),
    IN_INTERFACE(INPUT, INTERFACE),
    IN_INTERFACE_BANDWIDTH(INPUT, INTERFACE_BANDWIDTH),
    /**
     * The PEAK constants repeat the direction and data type of the plain bandwidth and utilization
     * constants, so their display names are identical too. Both lookups return the earlier,
     * non-peak constant and never these.
     */
    IN_INTERFACE_PEAK_BANDWIDTH(INPUT, INTERFACE_BANDWIDTH),
    IN_INTERFACE_UTILIZATION(INPUT, INTERFACE_UTILIZATION),
    IN_INTERFACE_PEAK_UTILIZATION(INPUT, INTERFACE_UTILIZATION),
    IN_INTERFACE_DROP(INPUT, INTERFACE_DROP),
    IN_INTERFACE_ERROR(INPUT, INTERFACE_ERROR),
    IN_PREPOLICY_MATCH(INPUT, PRE_POLICY_MATCH),
    IN_DEVICE_COMPARISON(INPUT, DEVICE_BW),
    IN_COMPARISON_NBAR(INPUT, NBAR_COMPARISON),
    IN_PREPOLICY_COMPARISON_CLASS(INPUT, PRE_POLICY_CLASS_COMPARISON),
    IN_POSTPOLICY_COMPARISON_CLASS(INPUT, POST_POLICY_CLASS_COMPARISON),
    OUT_NBAR(OUTPUT, NBAR),
    OUT_PRE_POLICY(OUTPUT, PRE_POLICY),
    OUT_POST_POLICY(OUTPUT, POST_POLICY),
    OUT_DROP_POLICY(OUTPUT, CLASS_DROP),
    OUT_INTERFACE(OUTPUT, INTERFACE),
    OUT_INTERFACE_BANDWIDTH(OUTPUT, INTERFACE_BANDWIDTH),
    /**
     * Same duplication as on the input side: the lookups yield OUT_INTERFACE_BANDWIDTH and
     * OUT_INTERFACE_UTILIZATION, never the PEAK constants.
     */
    OUT_INTERFACE_PEAK_BANDWIDTH(OUTPUT, INTERFACE_BANDWIDTH),
    OUT_INTERFACE_UTILIZATION(OUTPUT, INTERFACE_UTILIZATION),
    OUT_INTERFACE_PEAK_UTILIZATION(OUTPUT, INTERFACE_UTILIZATION),
    OUT_INTERFACE_DROP(OUTPUT, INTERFACE_DROP),
    OUT_INTERFACE_ERROR(OUTPUT, INTERFACE_ERROR),
    OUT_PREPOLICY_MATCH(OUTPUT, PRE_POLICY_MATCH),
    OUT_DEVICE_COMPARISON(OUTPUT, DEVICE_BW),
    OUT_COMPARISON_NBAR(OUTPUT, NBAR_COMPARISON),
    OUT_PREPOLICY_COMPARISON_CLASS(OUTPUT, PRE_POLICY_CLASS_COMPARISON),
    OUT_POSTPOLICY_COMPARISON_CLASS(OUTPUT, POST_POLICY_CLASS_COMPARISON);

    /**
     * Set once in the constructor and never changed afterwards, although not declared final.
     */
    private String displayName;
    private InterfaceDirection interfaceDirection;
    private QosDataType dataType;

    QosChartType(InterfaceDirection dir, QosDataType dataType) {
        this.interfaceDirection = dir;
        this.dataType = dataType;
        // The display name is the direction's display name, one space, then the data type's
        // display name.
        this.displayName = dir.getDisplayName() + " " + dataType.getDisplayName();
    }

    public String getDisplayName() {
        return displayName;
    }

    public QosDataType getDataType() {
        return dataType;
    }

    public InterfaceDirection getDirection() {
        return interfaceDirection;
    }

    /**
     * Scans in declaration order and compares both enums by identity, returning the first constant
     * that matches. With a null dir or dataType nothing matches, and building the message then
     * calls getDisplayName on null, which throws a NullPointerException.
     */
    public static QosChartType getEnumForDirectionAndDataType(InterfaceDirection dir, QosDataType dataType) {
        for (QosChartType type : values()) {
            if (type.getDirection() == dir && type.getDataType() == dataType) {
                return type;
            }
        }
        throw new IllegalArgumentException("No QosChartType for direction " + dir.getDisplayName() +
                " and data type " + dataType.getDisplayName());
    }

    /**
     * The match ignores case. A null argument matches nothing, because equalsIgnoreCase returns
     * false for null, so it ends in IllegalArgumentException.
     */
    public static QosChartType getEnumForDisplayName(String displayName) {
        for (QosChartType type : values()) {
            if (type.displayName.equalsIgnoreCase(displayName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No QosChartType with name: " + displayName);
    }
}
