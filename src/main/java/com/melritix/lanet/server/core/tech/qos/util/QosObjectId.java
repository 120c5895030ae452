/*
 * Value key made of a device serial, an interface index, a direction and four QoS integers. Its
 * equals and hashCode cover all seven fields, so it can serve as a hash map key, as in the
 * config-index mapper. The class has no setters. Only qosObjectId is required, and the other
 * fields may be null.
 */
package com.melritix.lanet.server.core.tech.qos.util;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Objects;

/**
 * Immutable object that represents all relevant aspects of a QoS object ID that are needed to uniquely identify
 * QoS entities like policies, classes, buckets, etc.
 */
public class QosObjectId {
    private final DeviceSerial serial;
    private final Integer ifindex;
    private final InterfaceDirection direction;
    private final Integer qosObjectId;
    private final Integer qosConfigIndex;
    private final Integer parentId;
    private final Integer rootPolicyId;

    /**
     * Only qosObjectId is passed to ValidationUtils.checkNull; every other argument is stored as
     * given, including null.
     */
    public QosObjectId(DeviceSerial serial, Integer ifindex, InterfaceDirection direction, Integer qosObjectId, Integer qosConfigIndex, Integer parentId,
            Integer rootPolicyId) {
        ValidationUtils.checkNull(qosObjectId);
        this.serial = serial;
        this.ifindex = ifindex;
        this.direction = direction;
        this.qosObjectId = qosObjectId;
        this.qosConfigIndex = qosConfigIndex;
        this.parentId = parentId;
        this.rootPolicyId = rootPolicyId;
    }

    /**
     * Static factory that calls the constructor with the same arguments in the same order.
     */
    public static QosObjectId make(DeviceSerial serial, Integer ifindex, InterfaceDirection direction, Integer qosObjectId, Integer qosConfigIndex,
            Integer parentId, Integer rootPolicyId) {
        return new QosObjectId(serial, ifindex, direction, qosObjectId, qosConfigIndex, parentId, rootPolicyId);
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public Integer getIfindex() {
        return ifindex;
    }

    public InterfaceDirection getDirection() {
        return direction;
    }

    public Integer getQosConfigIndex() {
        return qosConfigIndex;
    }

    public Integer getQosObjectId() {
        return qosObjectId;
    }

    public Integer getParentId() {
        return parentId;
    }

    public Integer getRootPolicyId() {
        return rootPolicyId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        // The instanceof check also accepts subclasses of QosObjectId.
        if (!(o instanceof QosObjectId)) {
            return false;
        }

        QosObjectId k = (QosObjectId) o;
        // Objects.equals treats two null fields as equal, so two ids that both lack a parentId can
        // still match.
        return Objects.equals(this.serial, k.serial) && Objects.equals(this.ifindex, k.ifindex) && Objects.equals(this.direction, k.direction)
                && Objects.equals(this.qosObjectId, k.qosObjectId) && Objects.equals(this.qosConfigIndex, k.qosConfigIndex)
                && Objects.equals(this.parentId, k.parentId) && Objects.equals(this.rootPolicyId, k.rootPolicyId);
    }

    @Override
    public int hashCode() {
        // XORs the seven field hashes, so equal ids always hash alike. serial goes through
        // Objects.hash, which wraps it in an array and so gives a different number than
        // Objects.hashCode would, but does so consistently.
        return Objects.hash(serial) ^ Objects.hashCode(ifindex) ^ Objects.hashCode(qosObjectId) ^ Objects.hashCode(qosConfigIndex)
                ^ Objects.hashCode(parentId) ^ Objects.hashCode(rootPolicyId) ^ Objects.hashCode(direction);
    }

    @Override
    public String toString() {
        return "QosObjectId[" + "serial=" + serial + ", ifindex=" + ifindex + ", direction=" + direction + ", qosObjId=" + qosObjectId
                + ", qosConfigIndex=" + qosConfigIndex + ", parentId=" + parentId + ", rootPolicyId=" + rootPolicyId + "]";
    }
}
