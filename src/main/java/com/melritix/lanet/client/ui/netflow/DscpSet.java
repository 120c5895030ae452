/*
 * Immutable, serializable set of DSCP markings kept in sorted order with nulls dropped. Sets are
 * equal by content but ordered only by size.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.Dscp;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class DscpSet implements Comparable<DscpSet>, Serializable {
    private final Set<Dscp> dscpMarkings;

    public DscpSet(Collection<Dscp> dscpMarkings) {
        ValidationUtils.checkNull(dscpMarkings);
        // Null entries are filtered out and the rest sorted by Dscp's natural order before
        // collection, so iteration follows that order whatever order the input had.
        this.dscpMarkings = dscpMarkings.stream()
                                        .filter(Objects::nonNull)
                                        .sorted()
                                        .collect(ImmutableCollectors.toOrderedImmutableSet());
    }

    public Set<Dscp> getDscpMarkings() {
        return dscpMarkings;
    }

    @Override
    public int compareTo(DscpSet o) {
        if (o == null) {
            throw new NullPointerException();
        }
        // Orders only by how many markings each set holds: sets of two and three markings give a
        // negative result, and two different sets of the same size compare as 0 even though equals
        // is false.
        return Integer.compare(dscpMarkings.size(), o.dscpMarkings.size());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DscpSet dscpSet = (DscpSet) o;
        return Objects.equals(dscpMarkings, dscpSet.dscpMarkings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dscpMarkings);
    }

    @Override
    public String toString() {
        return "DscpSet{" +
                "dscpMarkings=" + dscpMarkings +
                '}';
    }
}
