/*
 * Holds one random-detect threshold entry keyed by a Dscp, and passes the RandomDetect.Type.DSCP
 * tag, both thresholds and the mark-probability denominator to the parent. Each setter returns
 * this when the value is unchanged, and otherwise returns a new instance with one field replaced,
 * which re-runs the constructor's null check on the Dscp. equals and hashCode compare the type,
 * Dscp, both thresholds and the nullable denominator.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.core.ip.port.Dscp;

import java.util.Objects;

public final class DscpRandomDetectThreshold extends RandomDetectThreshold {
    private final Dscp dscp;

    public DscpRandomDetectThreshold(Dscp dscp, int minThreshold, int maxThreshold, Integer markProbDenom) {
        // The parent is built before the Dscp is checked, so a null Dscp throws only after the
        // parent constructor has run.
        super(RandomDetect.Type.DSCP, minThreshold, maxThreshold, markProbDenom);
        if (dscp == null) {
            throw new IllegalArgumentException("dscp is null");
        }
        this.dscp = dscp;
    }

    public Dscp getDscp() {
        return dscp;
    }

    /**
     * Passing null always throws, because the stored Dscp is never null and the constructor
     * rejects null.
     */
    public DscpRandomDetectThreshold setDscp(Dscp dscp) {
        if (Objects.equals(this.dscp, dscp)) {
            return this;
        } else {
            return new DscpRandomDetectThreshold(dscp, minThreshold, maxThreshold, markProbDenom);
        }
    }

    /**
     * The new instance reads maxThreshold from this one, so setting min and max one after the
     * other needs the second call made on the first call's result.
     */
    @Override
    public DscpRandomDetectThreshold setMinThreshold(int minThreshold) {
        if (this.minThreshold == minThreshold) {
            return this;
        } else {
            return new DscpRandomDetectThreshold(dscp, minThreshold, maxThreshold, markProbDenom);
        }
    }

    @Override
    public DscpRandomDetectThreshold setMaxThreshold(int maxThreshold) {
        if (this.maxThreshold == maxThreshold) {
            return this;
        } else {
            return new DscpRandomDetectThreshold(dscp, minThreshold, maxThreshold, markProbDenom);
        }
    }

    @Override
    public DscpRandomDetectThreshold setMarkProbDenom(Integer markProbDenom) {
        // Objects.equals treats two null denominators as unchanged, and the denominator stays
        // nullable in the copy.
        if (Objects.equals(this.markProbDenom, markProbDenom)) {
            return this;
        } else {
            return new DscpRandomDetectThreshold(dscp, minThreshold, maxThreshold, markProbDenom);
        }
    }

    @Override
    public String toString() {
        return "DscpRandomDetectThreshold [type=" + getType() + ",dscp=" + dscp + ",minThreshold=" + getMinThreshold() + ",maxThreshold=" + getMaxThreshold() + ",markProbDenom=" + getMarkProbDenom() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof DscpRandomDetectThreshold)) {
            return false;
        }
        DscpRandomDetectThreshold i = (DscpRandomDetectThreshold) o;
        return Objects.equals(getType(), i.getType()) && Objects.equals(dscp, i.dscp) && getMinThreshold() == i.getMinThreshold() && getMaxThreshold() == i.getMaxThreshold() && Objects.equals(getMarkProbDenom(), i.getMarkProbDenom());
    }

    @Override
    public int hashCode() {
        // The thresholds enter as their own int values, so for example a min of 10 and a max of 20
        // contribute 10 ^ 20 = 30.
        return Objects.hashCode(getType()) ^ Objects.hashCode(dscp) ^ Objects.hashCode(getMinThreshold()) ^ Objects.hashCode(getMaxThreshold()) ^ Objects.hashCode(getMarkProbDenom());
    }
}
