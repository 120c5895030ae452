/*
 * Holds MLS NetFlow settings as nullable wrappers, where null means the setting is absent: a
 * NetFlow switch, an NDE version, long and normal aging values, and two interface switches. The
 * no-argument constructor leaves all six null. Each setter builds a new instance that copies the
 * other five fields, and equality and hashing cover all six. No argument is validated.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

public final class NetflowMLS implements Serializable {
    private final Integer ndeVersion;
    private final Integer agingLong;
    private final Integer agingNormal;
    private final Boolean mlsNetflowOn;
    private final Boolean mlsFlowIpInterfaceFullOn;
    private final Boolean mlsNdeInterfaceOn;

    /**
     * Produces the all-absent state, which equals any other instance whose six fields are also
     * null.
     */
    public NetflowMLS() {
        this.ndeVersion = null;
        this.agingLong = null;
        this.agingNormal = null;
        this.mlsFlowIpInterfaceFullOn = null;
        this.mlsNetflowOn = null;
        this.mlsNdeInterfaceOn = null;
    }

    /**
     * The parameter order differs from the field order: mlsNetflowOn comes first, then ndeVersion,
     * agingLong and agingNormal, then the two interface flags. Every setter passes its arguments
     * in this order.
     */
    public NetflowMLS(Boolean mlsNetflowOn, Integer ndeVersion, Integer agingLong, Integer agingNormal, Boolean mlsFlowIpInterfaceFullOn, Boolean mlsNdeInterfaceOn) {
        this.ndeVersion = ndeVersion;
        this.agingLong = agingLong;
        this.agingNormal = agingNormal;
        this.mlsFlowIpInterfaceFullOn = mlsFlowIpInterfaceFullOn;
        this.mlsNetflowOn = mlsNetflowOn;
        this.mlsNdeInterfaceOn = mlsNdeInterfaceOn;
    }

    /**
     * Returns a Boolean that may be null, and unboxing a null into a primitive boolean throws
     * NullPointerException.
     */
    public Boolean isMlsNetflowOn() {
        return this.mlsNetflowOn;
    }

    /**
     * Unlike the setters in the neighbouring classes, these always allocate a new instance, even
     * when the value is unchanged. A caller cannot detect "no change" by reference equality.
     */
    public NetflowMLS setMlsNetflowOn(Boolean mlsNetflowOn) {
        return new NetflowMLS(mlsNetflowOn, this.ndeVersion, this.agingLong, this.agingNormal, this.mlsFlowIpInterfaceFullOn, this.mlsNdeInterfaceOn);
    }

    public Integer getNdeVersion() {
        return this.ndeVersion;
    }

    public NetflowMLS setNdeVersion(Integer ndeVersion) {
        return new NetflowMLS(this.mlsNetflowOn, ndeVersion, this.agingLong, this.agingNormal, this.mlsFlowIpInterfaceFullOn, this.mlsNdeInterfaceOn);
    }

    /**
     * Exposes the agingLong field; the getter and setter names carry the Mls prefix and the field
     * does not.
     */
    public Integer getMlsAgingLong() {
        return this.agingLong;
    }

    public NetflowMLS setMlsAgingLong(Integer agingLong) {
        return new NetflowMLS(this.mlsNetflowOn, this.ndeVersion, agingLong, this.agingNormal, this.mlsFlowIpInterfaceFullOn, this.mlsNdeInterfaceOn);
    }

    public Integer getMlsAgingNormal() {
        return this.agingNormal;
    }

    /**
     * Replaces only agingNormal; the other five values are copied from this instance in
     * constructor order.
     */
    public NetflowMLS setMlsAgingNormal(Integer agingNormal) {
        return new NetflowMLS(this.mlsNetflowOn, this.ndeVersion, this.agingLong, agingNormal, this.mlsFlowIpInterfaceFullOn, this.mlsNdeInterfaceOn);
    }

    public Boolean isMlsFlowIpInterfaceFullOn() {
        return this.mlsFlowIpInterfaceFullOn;
    }

    public NetflowMLS setMlsFlowIpInterfaceFullOn(Boolean mlsFlowIpInterfaceFullOn) {
        return new NetflowMLS(this.mlsNetflowOn, this.ndeVersion, this.agingLong, this.agingNormal, mlsFlowIpInterfaceFullOn, this.mlsNdeInterfaceOn);
    }

    public Boolean isMlsNdeInterfaceOn() {
        return this.mlsNdeInterfaceOn;
    }

    public NetflowMLS setMlsNdeInterfaceOn(Boolean mlsNdeInterfaceOn) {
        return new NetflowMLS(this.mlsNetflowOn, this.ndeVersion, this.agingLong, this.agingNormal, this.mlsFlowIpInterfaceFullOn, mlsNdeInterfaceOn);
    }

    public String toString() {
        return "NetflowMLS[mlsNetflowOn=" + this.mlsNetflowOn + ",ndeVersion=" + this.ndeVersion + ",agingLong=" + this.agingLong + ",agingNormal=" + this.agingNormal + ",mlsFlowIpInterfaceFullOn=" + this.mlsFlowIpInterfaceFullOn + ",mlsNdeInterfaceOn=" + this.mlsNdeInterfaceOn + "]";
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof NetflowMLS)) {
            return false;
        } else {
            NetflowMLS nMls = (NetflowMLS)o;
            // Objects.equals makes each comparison null-tolerant, so two unset fields count as
            // equal.
            return Objects.equals(this.mlsNetflowOn, nMls.mlsNetflowOn) && Objects.equals(this.ndeVersion, nMls.ndeVersion) && Objects.equals(this.agingLong, nMls.agingLong) && Objects.equals(this.agingNormal, nMls.agingNormal) && Objects.equals(this.mlsFlowIpInterfaceFullOn, nMls.mlsFlowIpInterfaceFullOn) && Objects.equals(this.mlsNdeInterfaceOn, nMls.mlsNdeInterfaceOn);
        }
    }

    /**
     * XOR of the hashes of the same six fields that equals compares, so equal instances hash
     * alike; null fields contribute 0.
     */
    public int hashCode() {
        return Objects.hashCode(this.mlsNetflowOn) ^ Objects.hashCode(this.ndeVersion) ^ Objects.hashCode(this.agingLong) ^ Objects.hashCode(this.agingNormal) ^ Objects.hashCode(this.mlsFlowIpInterfaceFullOn) ^ Objects.hashCode(this.mlsNdeInterfaceOn);
    }
}
