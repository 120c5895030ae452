/*
 * Models a DNS-type IP SLA probe as an immutable value: the settings shared through IpSla plus a
 * name server address and an optional source port. Both public constructors fill unset settings
 * with IpSlaConstants values and nulls, then call the private all-field constructor. Every setter
 * also calls that constructor, swapping in one argument, so each change yields a new object that
 * passes the same destAddress check and source port rule. equals, hashCode and toString cover
 * every field, type included. A new field must therefore be threaded through the private
 * constructor, every setter call and all three of those methods.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * IP SLA of type DNS: resolves destAddress, the name to look up, through the name server. Every
 * setter returns a new instance and leaves this one unchanged.
 */
@Immutable
public final class DnsIpSla extends IpSla {

    /**
     * Not checked for null anywhere in this class. equals and hashCode treat a null address like
     * any other value.
     */
    private final String nameServerAddress;
    /**
     * Holds either null or a non-zero value, since the constructor turns 0 into null; negative
     * numbers such as -1 are kept as given.
     */
    private final Integer sourcePort;

    /**
     * No source address or port. The timeout is the DNS operation default; the other settings
     * take the IpSlaConstants defaults.
     */
    public DnsIpSla(String id, String destAddress, String nameServerAddress) {
        // Passes null for both source address and source port; a null port stays null through the
        // zero check.
        this(id, destAddress, nameServerAddress, null, null);
    }

    /**
     * sourceAddress is stored as given, null included, and sourcePort follows the zero-to-null
     * rule.
     */
    public DnsIpSla(String id, String destAddress, String nameServerAddress, String sourceAddress, Integer sourcePort) {
        // Reorders its arguments: this constructor takes id, destination, name server, source and
        // port, while the private one takes id, source and destination first. It fills filter type
        // with NONE, and enhanced history interval and bucket, tos, tag and owner with null. Many
        // neighbouring parameters share the type Integer or String, so a swapped pair would still
        // compile.
        this(id, sourceAddress, destAddress, FilterType.NONE, IpSlaConstants.HOURS_OF_STATS_KEPT,
                IpSlaConstants.DIST_OF_STATS_KEPT, IpSlaConstants.STATS_DIST_INTERVAL, IpSlaConstants.LIVES_KEPT,
                IpSlaConstants.BUCKETS_KEPT, IpSlaConstants.FREQUENCY_DEFAULT, IpSlaConstants.DNS_OPERATION_TIMEOUT,
                IpSlaConstants.THRESHOLD, null, null, null, null, null, nameServerAddress, sourcePort);
    }

    /**
     * Every public constructor and every setter builds its instance through here.
     */
    private DnsIpSla(String id,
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
                     String nameServerAddress,
                     Integer sourcePort) {
        // The shared settings are handed to IpSla in the same order this constructor receives
        // them.
        super(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner);
        // destAddress can only be checked once super(...) has run.
        ValidationUtils.checkNull(destAddress);
        // Assigned after super returns, so every DnsIpSla reports DNS whichever path built it. No
        // setter passes a type, so it cannot be changed on a copy.
        this.type = Type.DNS;
        this.nameServerAddress = nameServerAddress;
        // Zero and null both mean "no source port", as in HttpIpSla.
        this.sourcePort = (sourcePort != null && sourcePort != 0) ? sourcePort : null;
    }

    @Override
    public IpSla setId(String id) {
        // Always builds a new DnsIpSla, even when the id is unchanged; unlike Acl.setId, this
        // never returns this.
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setSourceAddress(String sourceAddress) {
        // Null is accepted and kept, the same state the three-argument constructor starts from.
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setDestAddress(String destAddress) {
        // A null destAddress reaches the checkNull in the private constructor, so the check holds
        // for copies as well as for newly built objects.
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setFilterType(FilterType filterType) {
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setHoursOfStatsKept(Integer hoursOfStatsKept) {
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setDistOfStatsKept(Integer distOfStatsKept) {
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setStatsDistInterval(Integer statsDistInterval) {
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setLivesKept(Integer livesKept) {
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setBucketsKept(Integer bucketsKept) {
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setFrequency(Integer frequency) {
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setTimeout(Integer timeout) {
        // Replaces the DNS default timeout set by the public constructors; no range or null check
        // on timeout appears in this class.
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setThreshold(Integer threshold) {
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setEnhancedHistory(Integer enhancedHistoryInterval, Integer enhancedHistoryBucket) {
        // Sets interval and bucket together in one new instance. Passing null for both gives the
        // same state the public constructors start with.
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setTos(Integer tos) {
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setTag(String tag) {
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    @Override
    public IpSla setOwner(String owner) {
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    /**
     * Declared with return type DnsIpSla, so it can be chained to setSourcePort without a cast,
     * while the inherited setters return IpSla and need one.
     */
    public DnsIpSla setNameServerAddress(String nameServerAddress) {
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    public DnsIpSla setSourcePort(Integer sourcePort) {
        // The port passes the zero check again, so setSourcePort(0) yields getSourcePort() null,
        // while setSourcePort(5000) keeps 5000.
        return new DnsIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, nameServerAddress, sourcePort);
    }

    public String getNameServerAddress() {
        return nameServerAddress;
    }

    public Integer getSourcePort() {
        return sourcePort;
    }

    @Override
    public String toString() {
        // Lists the fields in the same order equals compares them, with the DNS-only fields last.
        return "DnsIpSla["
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
            + ",nameServerAddress=" + nameServerAddress
            + ",sourcePort=" + sourcePort
            + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so only another DnsIpSla can pass this test. An IpSla of any other
        // subclass is unequal even with identical shared fields.
        if (!(o instanceof DnsIpSla)) {
            return false;
        }
        DnsIpSla other = (DnsIpSla) o;
        // Objects.equals treats two nulls as equal. For example, two objects from the
        // three-argument constructor with the same id, destination and name server are equal,
        // since every other field holds the same defaults.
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
            && Objects.equals(nameServerAddress, other.nameServerAddress)
            && Objects.equals(sourcePort, other.sourcePort);
    }

    @Override
    public int hashCode() {
        // XOR of per-field hashes keeps equal instances at equal hashes, matching equals. A null
        // field adds 0, and two fields holding the same Integer value, such as 5 and 5, cancel to
        // 0.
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
            ^ Objects.hashCode(nameServerAddress)
            ^ Objects.hashCode(sourcePort);
    }
}
