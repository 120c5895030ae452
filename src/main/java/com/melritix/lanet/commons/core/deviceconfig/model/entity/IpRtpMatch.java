/*
 * An immutable IP RTP match statement holding a match flag and a list of integer values, built
 * either from a list or from a string that EntityUtils parses into a list. Each setter returns the
 * same instance when the new values equal the stored ones, and otherwise a new IpRtpMatch with the
 * same match flag, so callers must keep the returned object.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IpRtpMatch extends MatchStatement {

    private final ImmutableList<Integer> ipRtpValues;

    public IpRtpMatch(boolean match, List<Integer> ipRtpValues) {
        super(Type.IP_RTP, match);
        ValidationUtils.checkNull(ipRtpValues);
        this.ipRtpValues = CollectionUtils.toImmutableList(ipRtpValues);
    }

    public IpRtpMatch(boolean match, String ipRtpValues) {
        super(Type.IP_RTP, match);
        ValidationUtils.checkNull(ipRtpValues);

        List<Integer> newValues = EntityUtils.parseStringToList(ipRtpValues);
        this.ipRtpValues = CollectionUtils.toImmutableList(newValues);
    }

    public IpRtpMatch setIpRtpValues(List<Integer> ipRtpValues) {
        ValidationUtils.checkNull(ipRtpValues);

        // Returning this on equal values avoids building a new match; in either case the match
        // flag carries over unchanged.
        if (this.ipRtpValues.equals(ipRtpValues)) {
            return this;
        }

        return new IpRtpMatch(match, ipRtpValues);
    }

    public IpRtpMatch setIpRtpValues(String ipRtpValues) {
        ValidationUtils.checkNull(ipRtpValues);

        List<Integer> newValues = EntityUtils.parseStringToList(ipRtpValues);
        if (this.ipRtpValues.equals(newValues)) {
            return this;
        }

        return new IpRtpMatch(match, newValues);
    }

    public List<Integer> getIpRtpValues() {
        // A new ArrayList is built on each call, so a caller changing the result does not change
        // this match's values.
        return new ArrayList<>(ipRtpValues);
    }

    public String getIpRtpValuesAsString() {
        return EntityUtils.listToString(ipRtpValues);
    }

    @Override
    public String toString() {
        return "IpRtpMatch[" +
            "match=" + match +
            ", ipRtpValues=" + ipRtpValues +
            ']';
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof IpRtpMatch)) {
            return false;
        }

        IpRtpMatch other = (IpRtpMatch) object;
        // Two matches are equal only when both the match flag and the values agree; hashCode is
        // built from the same two fields.
        return this.match == other.match &&
            this.ipRtpValues.equals(other.ipRtpValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(match, ipRtpValues);
    }

}
