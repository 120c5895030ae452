/*
 * Models an IP SLA entry marked as Type.UNKNOWN, keeping its raw text next to the common IP SLA
 * settings inherited from IpSla. The public constructor fills the statistics, frequency, timeout
 * and threshold settings from IpSlaConstants defaults and leaves the optional ones null. Each
 * setter builds a fresh instance through the private all-fields constructor, copying every current
 * value and swapping in its argument, so the receiver is never changed by these calls. Source and
 * destination addresses cannot be set, and equality and hashing cover the raw text together with
 * the inherited settings.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.Objects;

public class UnknownIpSla extends IpSla {

    /**
     * Raw text for this entry; it is final and only changes by building a new instance through
     * setText.
     */
    private final String text;

    /**
     * Only id and text come from the caller: filter type becomes FilterType.NONE, the statistics,
     * frequency, timeout and threshold settings take their IpSlaConstants values, and enhanced
     * history interval and bucket, tos, tag and owner start as null.
     */
    public UnknownIpSla(String id, String text) {
        this(id, FilterType.NONE, IpSlaConstants.HOURS_OF_STATS_KEPT, IpSlaConstants.DIST_OF_STATS_KEPT,
                IpSlaConstants.STATS_DIST_INTERVAL, IpSlaConstants.LIVES_KEPT, IpSlaConstants.BUCKETS_KEPT,
                IpSlaConstants.FREQUENCY_DEFAULT, IpSlaConstants.TIMEOUT, IpSlaConstants.THRESHOLD,
                null, null, null, null, null, text);
    }

    /**
     * Every setter funnels through this all-fields constructor, so its parameter order must match
     * the argument order in each setter call; neighbouring Integer parameters would accept a
     * swapped value without a compile error.
     */
    private UnknownIpSla(String id,
                         FilterType filterType,
                         Integer hoursOfStatsKept,
                         Integer distOfStatsKept,
                         Integer statsDistInterval,
                         Integer livesKept,
                         Integer bucketsKept,
                         Integer frequency,
                         Integer timeout,
                         Integer threshold,
                         Integer enhancedHistoryInterval,
                         Integer enhancedHistoryBucket,
                         Integer tos,
                         String tag,
                         String owner,
                         String text) {
        // The two null arguments after id are fixed for every instance, since no method here
        // passes anything else for them.
        super(id, null, null, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner);
        // Assigned after the superclass constructor runs, so every instance, including each copy
        // made by a setter, reports Type.UNKNOWN; equals and hashCode both include this field.
        this.type = Type.UNKNOWN;
        this.text = text;
    }

    /**
     * Like every setter below, returns a copy with one value replaced, so callers must keep the
     * returned object: calling sla.setId("5") and ignoring the result leaves sla unchanged.
     */
    @Override
    public IpSla setId(String id) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    /**
     * Declared to return UnknownIpSla rather than IpSla, so the result can be chained straight
     * into getText without a cast.
     */
    public UnknownIpSla setText(String text) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    @Override
    public IpSla setFilterType(FilterType filterType) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    @Override
    public IpSla setHoursOfStatsKept(Integer hoursOfStatsKept) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    @Override
    public IpSla setDistOfStatsKept(Integer distOfStatsKept) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    @Override
    public IpSla setStatsDistInterval(Integer statsDistInterval) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    @Override
    public IpSla setLivesKept(Integer livesKept) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    @Override
    public IpSla setBucketsKept(Integer bucketsKept) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    @Override
    public IpSla setFrequency(Integer frequency) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    @Override
    public IpSla setTimeout(Integer timeout) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    @Override
    public IpSla setThreshold(Integer threshold) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    /**
     * Interval and bucket are replaced together; passing null for one clears it in the copy while
     * the other takes the given value.
     */
    @Override
    public IpSla setEnhancedHistory(Integer enhancedHistoryInterval, Integer enhancedHistoryBucket) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    @Override
    public IpSla setTos(Integer tos) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    @Override
    public IpSla setTag(String tag) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    @Override
    public IpSla setOwner(String owner) {
        return new UnknownIpSla(id, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, text);
    }

    /**
     * Prints text first, then the inherited fields in constructor order, with any null value shown
     * as "null".
     */
    @Override
    public String toString() {
        return "UnknownIpSla[text=" + text + ",id=" + id + ",type=" + type + ",filterType=" + filterType +
                ",hoursOfStatsKept=" + hoursOfStatsKept + ",distOfStatsKept=" + distOfStatsKept +
                ",statsDistInterval=" + statsDistInterval + ",livesKept=" + livesKept + ",bucketsKept=" + bucketsKept +
                ",frequency=" + frequency + ",timeout=" + timeout + ",threshold=" + threshold +
                ",enhancedHistoryInterval=" + enhancedHistoryInterval + ",enhancedHistoryBucket=" + enhancedHistoryBucket +
                ",tos=" + tos + ",tag=" + tag + ",owner=" + owner + "]";
    }

    /**
     * Both address setters throw UnsupportedOperationException instead of returning a copy, so
     * code holding a general IpSla must not call them on an UnknownIpSla.
     */
    @Override
    public IpSla setSourceAddress(String sourceAddress) {
        throw new UnsupportedOperationException("field not supported for unknown type.");
    }

    @Override
    public IpSla setDestAddress(String destAddress) {
        throw new UnsupportedOperationException("field not supported for unknown type.");
    }

    /**
     * Two entries are equal only when both are UnknownIpSla and the text plus every inherited
     * field listed below match, with null equal to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A subclass instance also passes this check, since the class is not final.
        if (!(o instanceof UnknownIpSla)) {
            return false;
        }
        UnknownIpSla other = (UnknownIpSla) o;
        return Objects.equals(text, other.text) &&
                Objects.equals(id, other.id) &&
                Objects.equals(type, other.type) &&
                Objects.equals(filterType, other.filterType) &&
                Objects.equals(hoursOfStatsKept, other.hoursOfStatsKept) &&
                Objects.equals(distOfStatsKept, other.distOfStatsKept) &&
                Objects.equals(statsDistInterval, other.statsDistInterval) &&
                Objects.equals(livesKept, other.livesKept) &&
                Objects.equals(bucketsKept, other.bucketsKept) &&
                Objects.equals(frequency, other.frequency) &&
                Objects.equals(timeout, other.timeout) &&
                Objects.equals(threshold, other.threshold) &&
                Objects.equals(enhancedHistoryInterval, other.enhancedHistoryInterval) &&
                Objects.equals(enhancedHistoryBucket, other.enhancedHistoryBucket) &&
                Objects.equals(tos, other.tos) &&
                Objects.equals(tag, other.tag) &&
                Objects.equals(owner, other.owner);
    }

    @Override
    public int hashCode() {
        // XORs the hash of exactly the fields equals compares, so equal objects get equal hashes;
        // a null field adds 0, and because XOR ignores order, timeout 5 with threshold 3 hashes
        // the same as timeout 3 with threshold 5, as Integer hashes are their values and 5^3
        // equals 3^5.
        return Objects.hashCode(text) ^
                Objects.hashCode(id) ^
                Objects.hashCode(type) ^
                Objects.hashCode(filterType) ^
                Objects.hashCode(hoursOfStatsKept) ^
                Objects.hashCode(distOfStatsKept) ^
                Objects.hashCode(statsDistInterval) ^
                Objects.hashCode(livesKept) ^
                Objects.hashCode(bucketsKept) ^
                Objects.hashCode(frequency) ^
                Objects.hashCode(timeout) ^
                Objects.hashCode(threshold) ^
                Objects.hashCode(enhancedHistoryInterval) ^
                Objects.hashCode(enhancedHistoryBucket) ^
                Objects.hashCode(tos) ^
                Objects.hashCode(tag) ^
                Objects.hashCode(owner);
    }

    /**
     * Returns the stored text as given; nothing here checks it, so it may be null.
     */
    public String getText() {
        return text;
    }
}
