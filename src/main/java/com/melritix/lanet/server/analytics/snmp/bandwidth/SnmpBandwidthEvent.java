/*
 * Carries one batch of bandwidth records together with a flag telling whether more historical data
 * follows. The record list is turned into an immutable list by CollectionUtils.toImmutableList in
 * the constructor. The with-methods return a new event with one field replaced and the other kept,
 * leaving this event unchanged.
 */
package com.melritix.lanet.server.analytics.snmp.bandwidth;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.snmp.BandwidthRecord;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class SnmpBandwidthEvent implements Serializable {

    private final ImmutableList<BandwidthRecord> bandwidthRecords;
    private final boolean hasMoreHistoricalData;

    public SnmpBandwidthEvent(final List<BandwidthRecord> bandwidthRecords, final boolean hasMoreHistoricalData) {
        ValidationUtils.checkNull(bandwidthRecords);
        this.bandwidthRecords = CollectionUtils.toImmutableList(bandwidthRecords);
        this.hasMoreHistoricalData = hasMoreHistoricalData;
    }

    public ImmutableList<BandwidthRecord> getBandwidthRecords() {
        return this.bandwidthRecords;
    }

    public boolean isHasMoreHistoricalData() {
        return this.hasMoreHistoricalData;
    }

    /**
     * Returns a new event that reuses this event's record list and changes only the flag, for
     * example turning a historical batch into a live one.
     */
    public SnmpBandwidthEvent withHasMoreHistoricalData(final boolean hasMoreHistoricalData) {
        return new SnmpBandwidthEvent(this.bandwidthRecords, hasMoreHistoricalData);
    }

    /**
     * The new list goes through the constructor again, so it is converted to an immutable list
     * just like the original.
     */
    public SnmpBandwidthEvent withBandwidthRecords(final List<BandwidthRecord> bandwidthRecords) {
        ValidationUtils.checkNull(bandwidthRecords);
        return new SnmpBandwidthEvent(bandwidthRecords, this.hasMoreHistoricalData);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof SnmpBandwidthEvent)) return false;
        final SnmpBandwidthEvent sbe = (SnmpBandwidthEvent)o;
        // Two events are equal when their record lists are equal and their flags match; hashCode
        // combines the same two fields, so equal events hash alike.
        return Objects.equals(this.bandwidthRecords, sbe.bandwidthRecords)
            && this.hasMoreHistoricalData == sbe.hasMoreHistoricalData;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.bandwidthRecords, this.hasMoreHistoricalData);
    }

    @Override
    public String toString() {
        return "SnmpBandwidthEvent[bandwidthRecords=" + this.bandwidthRecords
            + ",hasMoreHistoricalData=" + this.hasMoreHistoricalData + "]";
    }

}
