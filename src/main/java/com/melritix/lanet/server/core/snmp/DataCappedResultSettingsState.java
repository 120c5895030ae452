/*
 * Immutable value that pairs the OIDs of a GETBULK poll with a max-repetitions setting, with
 * equality and hash based on both.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.snmp4j.smi.OID;

@Immutable
public final class DataCappedResultSettingsState {

    private final ImmutableList<OID> polledOids;

    private final int maxRepetitions;

    public DataCappedResultSettingsState(List<OID> polledOids, int maxRepetitions) {
        ValidationUtils.checkNull(polledOids);

        // Converted to an ImmutableList so the stored list cannot be changed through this object.
        this.polledOids = CollectionUtils.toImmutableList(polledOids);
        this.maxRepetitions = maxRepetitions;
    }

    public ImmutableList<OID> getPolledOids() {
        return polledOids;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataCappedResultSettingsState)) {
            return false;
        }
        DataCappedResultSettingsState that = (DataCappedResultSettingsState) o;
        // Two states are equal only when both the max-repetitions setting and the OID list match.
        return maxRepetitions == that.maxRepetitions && Objects.equals(polledOids, that.polledOids);
    }

    @Override
    public int hashCode() {
        return Objects.hash(polledOids, maxRepetitions);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[polledOids=" + polledOids + ", maxRepetitions=" + maxRepetitions + "]";
    }

}
