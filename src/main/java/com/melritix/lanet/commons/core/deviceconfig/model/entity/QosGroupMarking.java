/*
 * Marking of type QOS_GROUP carrying one QoS group number; setQosGroup returns this for an
 * unchanged number and a new marking otherwise.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

public class QosGroupMarking extends Marking {

    private final int qosGroup;

    public QosGroupMarking(int qosGroup) {
        super(Type.QOS_GROUP);
        this.qosGroup = qosGroup;
    }

    public int getQosGroup() {
        return qosGroup;
    }

    public QosGroupMarking setQosGroup(int qosGroup) {
        if (this.qosGroup == qosGroup) {
            return this;
        } else {
            return new QosGroupMarking(qosGroup);
        }
    }

    @Override
    public String toString() {
        return "QosGroupMarking=[qosGroup=" + qosGroup + "]";
    }

    @Override
    public boolean equals(Object o) {
        // Only the group number counts: two markings with group 5 are equal, and hashCode returns
        // that number, 5.
        return (o instanceof QosGroupMarking) && (qosGroup == ((QosGroupMarking) o).qosGroup);
    }

    @Override
    public int hashCode() {
        return qosGroup;
    }
}
