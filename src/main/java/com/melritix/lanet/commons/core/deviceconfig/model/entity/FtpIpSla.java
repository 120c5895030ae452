/*
 * Immutable FTP IP SLA model that adds an active or passive mode flag to the settings held by
 * IpSla. The two public constructors fill in default settings and pass them, with the url in the
 * destAddress slot, to one private constructor. That constructor stores the fields through the
 * base constructor, checks destAddress, sets the type to FTP and records the mode. Each setter
 * copies every current field into the same private constructor with one value replaced, so the
 * check and the FTP type apply to every copy. equals, hashCode and toString cover all inherited
 * fields plus the mode.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * IP SLA of type FTP: an FTP get of the url held in destAddress, in passive mode unless active is
 * set. Every setter returns a new instance and leaves this one unchanged.
 */
@Immutable
public final class FtpIpSla extends IpSla {

    /**
     * true selects active mode and false passive; false unless a caller passes true to the
     * four-argument constructor or to setActive.
     */
    private final boolean active;

    /**
     * Passive mode with no source address. Timeout and threshold take the FTP defaults; the other
     * settings take the IpSlaConstants defaults.
     */
    public FtpIpSla(String id, String url) {
        this(id, url, null, false);
    }

    public FtpIpSla(String id, String url, String sourceAddress, boolean active) {
        // The argument order differs from the private constructor: url is the second parameter
        // here but goes third, into the destAddress slot after sourceAddress. Filter NONE, the
        // IpSlaConstants values and the FTP timeout and threshold are fixed here; enhanced history
        // interval and bucket, tos, tag and owner start null.
        this(id, sourceAddress, url, FilterType.NONE, IpSlaConstants.HOURS_OF_STATS_KEPT,
                IpSlaConstants.DIST_OF_STATS_KEPT, IpSlaConstants.STATS_DIST_INTERVAL, IpSlaConstants.LIVES_KEPT,
                IpSlaConstants.BUCKETS_KEPT, IpSlaConstants.FREQUENCY_DEFAULT, IpSlaConstants.TIMEOUT_FTP,
                IpSlaConstants.THRESHOLD_FTP, null, null, null, null, null, active);
    }

    /**
     * Every public constructor and every setter builds its instance through here.
     */
    private FtpIpSla(String id,
                     String sourceAddress,
                     String destAddress,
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
                     boolean active) {
        // The base constructor stores the seventeen shared values as given, with no checks of its
        // own; type is still unset at this point.
        super(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner);
        // destAddress can only be checked once super(...) has run.
        ValidationUtils.checkNull(destAddress);
        // type is a non-final base field that the base constructor never assigns, so it must be
        // set here; because every setter goes through this constructor, each copy keeps FTP.
        this.type = Type.FTP;
        // Assigned last; it has no counterpart in IpSla, so the inherited fields and this flag
        // together make up the state every setter copies.
        this.active = active;
    }

    @Override
    public IpSla setId(String id) {
        // Copies every field into a new instance, with the id parameter shadowing the field so the
        // new id takes its slot; the receiver is left unchanged.
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setSourceAddress(String sourceAddress) {
        // A null source address is accepted here, the same value the two-argument constructor
        // uses.
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setDestAddress(String destAddress) {
        // The new url passes through the destAddress check in the private constructor, just as one
        // given to a public constructor does.
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setFilterType(FilterType filterType) {
        // Stored as given; only destAddress is checked on the way in.
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setHoursOfStatsKept(Integer hoursOfStatsKept) {
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setDistOfStatsKept(Integer distOfStatsKept) {
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setStatsDistInterval(Integer statsDistInterval) {
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setLivesKept(Integer livesKept) {
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setBucketsKept(Integer bucketsKept) {
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setFrequency(Integer frequency) {
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setTimeout(Integer timeout) {
        // Replaces the FTP timeout default from the public constructors; the threshold keeps its
        // current value, so each must be set on its own.
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setThreshold(Integer threshold) {
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setEnhancedHistory(Integer enhancedHistoryInterval, Integer enhancedHistoryBucket) {
        // Both values are replaced together; to change only one, pass the current other value from
        // getEnhancedHistoryInterval or getEnhancedHistoryBucket.
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setTos(Integer tos) {
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setTag(String tag) {
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    @Override
    public IpSla setOwner(String owner) {
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    public FtpIpSla setActive(boolean active) {
        return new FtpIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, active);
    }

    /**
     * @return true for an active mode transfer, false for passive
     */
    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        // Lists all eighteen inherited fields, type included, then active; null fields print as
        // null.
        return "FtpIpSla["
            + "id=" + id
            + ",type=" + type
            + ",sourceAddress=" + sourceAddress
            + ",destAddress=" + destAddress
            + ",filterType=" + filterType
            + ",hoursOfStatsKept=" + hoursOfStatsKept
            + ",distOfStatsKept=" + distOfStatsKept
            + ",statsDistInterval=" + statsDistInterval
            + ",livesKept=" + livesKept
            + ",bucketsKept=" + bucketsKept
            + ",frequency=" + frequency
            + ",timeout=" + timeout
            + ",threshold=" + threshold
            + ",enhancedHistoryInterval=" + enhancedHistoryInterval
            + ",enhancedHistoryBucket=" + enhancedHistoryBucket
            + ",tos=" + tos
            + ",tag=" + tag
            + ",owner=" + owner
            + ",active=" + active
            + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // FtpIpSla is final, so instanceof admits only FtpIpSla instances and equality stays
        // symmetric.
        if (!(o instanceof FtpIpSla)) {
            return false;
        }
        FtpIpSla other = (FtpIpSla) o;
        // Compares every inherited field null-safely through Objects.equals, plus active, which is
        // autoboxed for the call; type always matches between two instances, since the constructor
        // sets FTP.
        return Objects.equals(id, other.id)
            && Objects.equals(type, other.type)
            && Objects.equals(sourceAddress, other.sourceAddress)
            && Objects.equals(destAddress, other.destAddress)
            && Objects.equals(filterType, other.filterType)
            && Objects.equals(hoursOfStatsKept, other.hoursOfStatsKept)
            && Objects.equals(distOfStatsKept, other.distOfStatsKept)
            && Objects.equals(statsDistInterval, other.statsDistInterval)
            && Objects.equals(livesKept, other.livesKept)
            && Objects.equals(bucketsKept, other.bucketsKept)
            && Objects.equals(frequency, other.frequency)
            && Objects.equals(timeout, other.timeout)
            && Objects.equals(threshold, other.threshold)
            && Objects.equals(enhancedHistoryInterval, other.enhancedHistoryInterval)
            && Objects.equals(enhancedHistoryBucket, other.enhancedHistoryBucket)
            && Objects.equals(tos, other.tos)
            && Objects.equals(tag, other.tag)
            && Objects.equals(owner, other.owner)
            && Objects.equals(active, other.active);
    }

    @Override
    public int hashCode() {
        // XOR of each field's hash; Objects.hashCode gives 0 for a null field, so it leaves the
        // result unchanged, and active adds Boolean's 1231 for true or 1237 for false. Instances
        // that are equal have equal fields and therefore equal hashes.
        return Objects.hashCode(id)
            ^ Objects.hashCode(type)
            ^ Objects.hashCode(sourceAddress)
            ^ Objects.hashCode(destAddress)
            ^ Objects.hashCode(filterType)
            ^ Objects.hashCode(hoursOfStatsKept)
            ^ Objects.hashCode(distOfStatsKept)
            ^ Objects.hashCode(statsDistInterval)
            ^ Objects.hashCode(livesKept)
            ^ Objects.hashCode(bucketsKept)
            ^ Objects.hashCode(frequency)
            ^ Objects.hashCode(timeout)
            ^ Objects.hashCode(threshold)
            ^ Objects.hashCode(enhancedHistoryInterval)
            ^ Objects.hashCode(enhancedHistoryBucket)
            ^ Objects.hashCode(tos)
            ^ Objects.hashCode(tag)
            ^ Objects.hashCode(owner)
            ^ Objects.hashCode(active);
    }
}
