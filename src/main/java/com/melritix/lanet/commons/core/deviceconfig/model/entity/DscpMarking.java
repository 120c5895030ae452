/*
 * Describes a DSCP marking made of a Dscp value and two flags, includeIp and isTunnel, which
 * default to false in constructors that omit them. It can be built from a Dscp directly or from a
 * StandardDscp, which is converted by looking up Dscp.values() at the standard value. The two flag
 * setters return this when unchanged and otherwise build a copy with the same Dscp. No setter
 * replaces the Dscp itself. equals and hashCode cover the Dscp and both flags.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.ip.StandardDscp;

import java.util.Objects;

public final class DscpMarking extends Marking {
    /**
     * Each constructor rejects a null argument before this field is set.
     */
    private final Dscp dscp;
    private final boolean includeIp;
    private final boolean isTunnel;

    public DscpMarking(Dscp dscp) {
        super(Marking.Type.DSCP);
        if (dscp == null) {
            throw new IllegalArgumentException("dscp is null");
        }
        this.dscp = dscp;
        this.includeIp = false;
        this.isTunnel = false;
    }

    public DscpMarking(Dscp dscp, boolean includeIp) {
        super(Marking.Type.DSCP);
        if (dscp == null) {
            throw new IllegalArgumentException("dscp is null");
        }
        this.dscp = dscp;
        this.includeIp = includeIp;
        this.isTunnel = false;
    }

    public DscpMarking(Dscp dscp, boolean includeIp, boolean isTunnel) {
        super(Marking.Type.DSCP);
        if (dscp == null) {
            throw new IllegalArgumentException("dscp is null");
        }
        this.dscp = dscp;
        this.includeIp = includeIp;
        this.isTunnel = isTunnel;
    }

    public DscpMarking(StandardDscp standardDscp) {
        super(Marking.Type.DSCP);
        if (standardDscp == null) {
            throw new IllegalArgumentException("standardDscp is null");
        }
        // The lookup takes the entry whose position equals the standard value, for example a value
        // of 10 picks the eleventh entry. A correct result therefore depends on the order of
        // Dscp.values().
        this.dscp = Dscp.values().get(standardDscp.getValue());
        this.includeIp = false;
        this.isTunnel = false;
    }

    /**
     * No StandardDscp constructor takes isTunnel, so markings built this way start with isTunnel
     * false and need setIsTunnel to change it.
     */
    public DscpMarking(StandardDscp standardDscp, boolean includeIp) {
        super(Marking.Type.DSCP);
        if (standardDscp == null) {
            throw new IllegalArgumentException("standardDscp is null");
        }
        this.dscp = Dscp.values().get(standardDscp.getValue());
        this.includeIp = includeIp;
        this.isTunnel = false;
    }

    public Dscp getDscp() {
        return dscp;
    }

    public boolean isIncludeIp() {
        return includeIp;
    }

    public boolean isTunnel() {
        return isTunnel;
    }

    /**
     * Delegates to the Dscp, which is never null here, so this cannot fail on a missing value.
     */
    public int getDscpValue() {
        return dscp.getValue();
    }

    public StandardDscp getStandardDscp() {
        return dscp.getStandardDscp();
    }

    public DscpMarking setIncludeIp(boolean includeIp) {
        if (this.includeIp == includeIp) {
            return this;
        } else {
            // The three-argument constructor is used so that the copy keeps the current isTunnel
            // flag.
            return new DscpMarking(this.dscp, includeIp, this.isTunnel);
        }
    }

    public DscpMarking setIsTunnel(boolean isTunnel) {
        if (this.isTunnel == isTunnel) {
            return this;
        } else {
            // Keeps the current Dscp and includeIp; only the tunnel flag changes.
            return new DscpMarking(this.dscp, this.includeIp, isTunnel);
        }
    }

    @Override
    public String toString() {
        return "DscpMarking[dscp=" + dscp + ", includeIp=" + includeIp + ", isTunnel=" + isTunnel + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof DscpMarking)) {
            return false;
        }

        DscpMarking d = (DscpMarking) o;
        return Objects.equals(this.dscp, d.dscp) && this.includeIp == d.includeIp && this.isTunnel == d.isTunnel;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the two booleans, so markings equal under equals get equal hashes.
        return Objects.hash(this.dscp, this.includeIp, this.isTunnel);
    }
}
