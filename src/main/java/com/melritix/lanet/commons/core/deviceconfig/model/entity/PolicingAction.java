/*
 * Represents one policing action as a type tag plus at most one payload: IP precedence, DSCP, CoS,
 * discard class or QoS. The private constructor leaves static factories as the only way to build
 * an instance. Each payload factory rejects a null payload and fills only the field that matches
 * its type, while TRANSMIT and DROP reuse shared instances. The payload getters check the tag and
 * throw IllegalStateException on a mismatch, so callers check with the is* methods or getType
 * first.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable class representing policing actions.
 */
public final class PolicingAction implements Serializable {

    private final Type type;

    /**
     * All five payload fields are null except the one the type selects, and equals and hashCode
     * depend on that.
     */
    private final IpPrecedence precedence;
    private final Dscp dscp;
    private final Cos cos;
    private final DiscardClass discardClass;
    private final Qos qos;

    /**
     * Shared instances: makeTransmitAction and makeDropAction return these same objects on every
     * call.
     */
    private static final PolicingAction TRANSMIT_ACTION = new PolicingAction(
            PolicingAction.Type.TRANSMIT, null, null, null, null, null);

    private static final PolicingAction DROP_ACTION = new PolicingAction(
            PolicingAction.Type.DROP, null, null , null, null, null);

    public static PolicingAction makeSetIpPrecedenceAction(IpPrecedence precedence) {

        if (precedence == null) {
            throw new IllegalArgumentException("precedence is null");
        }

        return new PolicingAction(Type.SET_IP_PRECEDENCE, null, precedence, null, null, null);
    }

    public static PolicingAction makeSetDscpAction(Dscp dscp) {

        if (dscp == null) {
            throw new IllegalArgumentException("dscp is null");
        }

        return new PolicingAction(Type.SET_DSCP, dscp, null, null, null, null);
    }

    public static PolicingAction makeSetCosTransmitAction(Cos cos) {

        if (cos == null) {
            throw new IllegalArgumentException("cos is null");
        }

        return new PolicingAction(Type.SET_COS_TRANSMIT, null, null, cos, null, null);
    }

    public static PolicingAction makeSetDiscardClassTransmitAction(DiscardClass discardClass) {

        if (discardClass == null) {
            throw new IllegalArgumentException("discardClass is null");
        }

        return new PolicingAction(Type.SET_DISCARD_CLASS_TRANSMIT, null, null, null, discardClass, null);
    }

    public static PolicingAction makeSetQosTransmitAction(Qos qos) {

        if (qos == null) {
            throw new IllegalArgumentException("qos is null");
        }

        return new PolicingAction(Type.SET_QOS_TRANSMIT, null, null, null, null, qos);
    }

    /**
     * Dereferences dscp before delegating, so a null StandardDscp throws NullPointerException
     * instead of the IllegalArgumentException thrown by the Dscp overload.
     */
    public static PolicingAction makeSetDscpAction(StandardDscp dscp) {
        return makeSetDscpAction(dscp.getDscp());
    }

    public static PolicingAction makeTransmitAction() {
        return TRANSMIT_ACTION;
    }

    public static PolicingAction makeDropAction() {
        return DROP_ACTION;
    }

    /**
     * The parameters list dscp before precedence, the reverse of the field order, so
     * makeSetIpPrecedenceAction passes null first and the precedence second.
     */
    private PolicingAction(Type type, Dscp dscp, IpPrecedence precedence, Cos cos,
                           DiscardClass discardClass, Qos qos) {

        this.type = type;
        this.dscp = dscp;
        this.precedence = precedence;
        this.cos = cos;
        this.discardClass = discardClass;
        this.qos = qos;
    }

    public Type getType() { return type; }

    /**
     * Each is* test checks the tag only; every factory sets a fixed non-null type, so exactly one
     * of these tests is true per instance.
     */
    public boolean isSetIpPrecedenceAction() {
        return type.equals(Type.SET_IP_PRECEDENCE);
    }

    public boolean isSetDscpAction() {
        return type.equals(Type.SET_DSCP);
    }

    public boolean isSetCosTransmitAction() {
        return type.equals(Type.SET_COS_TRANSMIT);
    }

    public boolean isSetDiscardClassTransmitAction() {
        return type.equals(Type.SET_DISCARD_CLASS_TRANSMIT);
    }

    public boolean isSetQosTransmitAction() {
        return type.equals(Type.SET_QOS_TRANSMIT);
    }

    public boolean isTransmitAction() {
        return type.equals(Type.TRANSMIT);
    }

    public boolean isDropAction() {
        return type.equals(Type.DROP);
    }

    /**
     * Throws for any other type instead of returning the unused null field, and each getter below
     * follows the same rule for its own type.
     */
    public IpPrecedence getIpPrecedence() {

        if (!isSetIpPrecedenceAction()) {
            throw new IllegalStateException("not a set ip precedence action");
        }

        return this.precedence;
    }

    public Dscp getDscp() {

        if (!isSetDscpAction()) {
            throw new IllegalStateException("not a set dscp action");
        }

        return this.dscp;
    }

    public Cos getCos() {

        if (!isSetCosTransmitAction()) {
            throw new IllegalStateException("not a set cos transmit action");
        }

        return this.cos;
    }

    public DiscardClass getDiscardClass() {

        if (!isSetDiscardClassTransmitAction()) {
            throw new IllegalStateException("not a set discard class transmit action");
        }

        return this.discardClass;
    }

    public Qos getQos() {

        if (!isSetQosTransmitAction()) {
            throw new IllegalStateException("not a set qos transmit action");
        }

        return this.qos;
    }

    @Override
    public String toString() {
        // TRANSMIT and DROP reach the default branch because they carry no payload.
        switch (type) {
            case SET_IP_PRECEDENCE:
                return "PolicingAction[type=" + type + ",precedence=" + precedence + "]";
            case SET_DSCP:
                return "PolicingAction[type=" + type + ",dscp=" + dscp + "]";
            case SET_COS_TRANSMIT:
                return "PolicingAction[type=" + type + ",cos=" + cos + "]";
            case SET_DISCARD_CLASS_TRANSMIT:
                return "PolicingAction[type=" + type + ",discardClass=" + discardClass + "]";
            case SET_QOS_TRANSMIT:
                return "PolicingAction[type=" + type + ",qos=" + qos + "]";
            default:
                return "PolicingAction[type=" + type + "]";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PolicingAction)) {
            return false;
        }
        PolicingAction pa = (PolicingAction) o;
        // Because unused payloads are null, two actions are equal when their types and their one
        // used payload match, for example two SET_DSCP actions holding equal Dscp values.
        return Objects.equals(type, pa.type)
                && Objects.equals(precedence, pa.precedence)
                && Objects.equals(dscp, pa.dscp)
                && Objects.equals(cos, pa.cos)
                && Objects.equals(discardClass, pa.discardClass)
                && Objects.equals(qos, pa.qos);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares.
        return Objects.hash(type, precedence, dscp, cos, discardClass, qos);
    }

    /**
     * Each constant carries only a display label, returned through Labeled.getDisplayName. Nothing
     * in this class looks a constant up by that label.
     */
    public enum Type implements Serializable, Labeled {

        SET_COS_TRANSMIT("Set COS Transmit"),
        SET_DISCARD_CLASS_TRANSMIT("Set Discard Class Transmit"),
        SET_QOS_TRANSMIT("Set QoS Transmit"),
        SET_IP_PRECEDENCE("Set Precedence Transmit"),
        SET_DSCP("Set DSCP Transmit"),
        TRANSMIT("Transmit"),
        DROP("Drop"),
        ;

        private String displayName;

        Type(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() { return displayName; }
    }
}
