/*
 * Describes a match statement on one or more DSCP values; the parent holds the match flag and the
 * IPv4-only flag. The values are copied into an ImmutableList and, when given as a list, must be
 * non-null and non-empty. The ListType picks how getDscpValuesAsString renders the numeric values
 * through EntityUtils: as comma-separated ranges or joined by single spaces. Constructors without
 * a ListType use SPACE_SEPARATED. equals and hashCode compare the statement type, both flags, the
 * values and the list type.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.core.ip.port.Dscp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class DscpMatch extends IpMatchStatement {
    private final ImmutableList<Dscp> dscpValues;
    /**
     * The four-argument constructor does not check this, so it may be null, and
     * getDscpValuesAsString then takes the space-separated branch.
     */
    private final ListType type;

    public DscpMatch(boolean match, boolean ipv4Only, Dscp dscp) {
        super(MatchStatement.Type.DSCP, match, ipv4Only);
        if (dscp == null) {
            throw new IllegalArgumentException("dscp is null");
        }
        // A single Dscp becomes a one-element list, so this constructor cannot produce an empty
        // list.
        this.dscpValues = CollectionUtils.toImmutableList(dscp);
        this.type = ListType.SPACE_SEPARATED;
    }

    public DscpMatch(boolean match, boolean ipv4Only, List<Dscp> dscpValues) {
        super(MatchStatement.Type.DSCP, match, ipv4Only);
        if (dscpValues == null) {
            throw new IllegalArgumentException("dscpValues is null");
        } else if (dscpValues.isEmpty()) {
            throw new IllegalArgumentException("dscpValues is empty");
        }
        this.dscpValues = CollectionUtils.toImmutableList(dscpValues);
        this.type = ListType.SPACE_SEPARATED;
    }

    public DscpMatch(boolean match, boolean ipv4Only, List<Dscp> dscpValues, ListType type) {
        super(MatchStatement.Type.DSCP, match, ipv4Only);
        if (dscpValues == null) {
            throw new IllegalArgumentException("dscpValues is null");
        } else if (dscpValues.isEmpty()) {
            throw new IllegalArgumentException("dscpValues is empty");
        }
        this.dscpValues = CollectionUtils.toImmutableList(dscpValues);
        this.type = type;
    }

    public List<Dscp> getDscpValues() {
        return dscpValues;
    }

    /**
     * Values 10, 12, 14, 15, 16 render as "10, 12, 14-16" for COMMA_SEPARATED and as "10 12 14 15
     * 16" otherwise, because only the comma form collapses consecutive runs.
     */
    public String getDscpValuesAsString() {
        List<Integer> values = new ArrayList<>();
        for (Dscp dscp : dscpValues) {
            values.add(dscp.getValue());
        }
        if (type == ListType.COMMA_SEPARATED) {
            return EntityUtils.listToString(values);
        } else {
            return EntityUtils.listToString(values, " ");
        }
    }

    /**
     * A null or empty list never equals the stored non-empty list, so it reaches the constructor
     * and throws IllegalArgumentException.
     */
    public DscpMatch setDscpValues(List<Dscp> dscpValues) {
        if (Objects.equals(this.dscpValues, dscpValues)) {
            return this;
        } else {
            // The copy keeps the list type of this instance.
            return new DscpMatch(isMatch(), isIpv4Only(), dscpValues, type);
        }
    }

    public ListType getListType() {
        return type;
    }

    @Override
    public String toString() {
        return "DscpMatch[Type=" + getType() + ",match=" + isMatch() + ",ipv4Only=" + isIpv4Only() + ",dscpValues=" + dscpValues + ",type=" + type + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof DscpMatch)) {
            return false;
        }
        DscpMatch i = (DscpMatch) o;
        // Any subclass cannot be equal, because the class is final and instanceof admits only this
        // class.
        return getType() == i.getType() && isMatch() == i.isMatch() && isIpv4Only() == i.isIpv4Only() && Objects.equals(dscpValues, i.dscpValues) && type == i.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType(), isMatch(), isIpv4Only(), dscpValues, type);
    }
}
