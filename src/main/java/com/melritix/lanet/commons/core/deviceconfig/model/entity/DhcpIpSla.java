/*
 * Holds the settings of one DHCP-type IP SLA probe as an immutable value: the inherited probe
 * settings plus a circuit id, a remote id and a subnet mask. Both public constructors fill the
 * statistics and timing settings from IpSlaConstants and pass everything to the private all-fields
 * constructor. That constructor hands the shared settings to IpSla, checks destAddress and sets
 * the type to DHCP. Every setter works as copy-with: it rebuilds the object through the same
 * private constructor with one value replaced, so callers must keep the returned IpSla rather than
 * the receiver. equals, hashCode and toString all cover the same full set of fields.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * IPSLA of type DHCP
 */
@Immutable
public class DhcpIpSla extends IpSla {
    /**
     * DHCP-specific settings, stored as given. The two-argument constructor always leaves them
     * null and the six-argument one may, so code reading them must expect null.
     */
    private final String circuitId;
    private final String remoteId;
    private final String subnetMask;

    /**
     * Minimal form with only an id and a destination. The filter type is NONE. The source address,
     * enhanced history interval and bucket, tos, tag, owner and the three DHCP fields are null.
     * The other numeric settings take the IpSlaConstants defaults.
     */
    public DhcpIpSla(
            String id,
            String destAddress) {
        // Delegates to the private constructor, so the destination check and the DHCP type are
        // applied exactly as for every other instance.
        this(
                id,
                null,
                destAddress,
                FilterType.NONE,
                IpSlaConstants.HOURS_OF_STATS_KEPT,
                IpSlaConstants.DIST_OF_STATS_KEPT,
                IpSlaConstants.STATS_DIST_INTERVAL,
                IpSlaConstants.LIVES_KEPT,
                IpSlaConstants.BUCKETS_KEPT,
                IpSlaConstants.FREQUENCY_DEFAULT,
                IpSlaConstants.TIMEOUT,
                IpSlaConstants.THRESHOLD,
                null,
                null,
                null,
                null, null,
                null,
                null,
                null);
    }

    /**
     * Watch the argument order: destAddress comes before sourceAddress here, but the private
     * constructor takes sourceAddress first. Enhanced history, tos, tag and owner stay null, and
     * the numeric settings take the IpSlaConstants defaults.
     */
    public DhcpIpSla(
            String id,
            String destAddress,
            String sourceAddress,
            String circuitId,
            String remoteId,
            String subnetMask) {
        // The arguments are reordered at this call: sourceAddress goes into the second slot and
        // destAddress into the third, matching the private constructor's signature.
        this(
                id,
                sourceAddress,
                destAddress,
                FilterType.NONE,
                IpSlaConstants.HOURS_OF_STATS_KEPT,
                IpSlaConstants.DIST_OF_STATS_KEPT,
                IpSlaConstants.STATS_DIST_INTERVAL,
                IpSlaConstants.LIVES_KEPT,
                IpSlaConstants.BUCKETS_KEPT,
                IpSlaConstants.FREQUENCY_DEFAULT,
                IpSlaConstants.TIMEOUT,
                IpSlaConstants.THRESHOLD,
                null,
                null,
                null,
                null,
                null,
                circuitId,
                remoteId,
                subnetMask);
    }

    /**
     * Every instance is built through this constructor, including each copy made by a setter. A
     * new field or check must therefore be added here and threaded through every call site below.
     */
    private DhcpIpSla(
            String id,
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
            String circuitId,
            String remoteId,
            String subnetMask) {
        // The shared settings go to IpSla first because a Java constructor must call super before
        // it touches this. The DHCP check and fields follow.
        super(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner);

        // This check runs on every construction, so a copy made by setDestAddress(null), or by any
        // other setter, goes through the same ValidationUtils.checkNull on the destination.
        ValidationUtils.checkNull(destAddress);
        // The type is assigned here rather than passed to super, so every DhcpIpSla has Type.DHCP
        // whichever path built it. equals compares this field.
        this.type = Type.DHCP;
        // No format or null check is applied to the three DHCP values.
        this.circuitId = circuitId;
        this.remoteId = remoteId;
        this.subnetMask = subnetMask;
    }

    /**
     * Unlike the address and DHCP setters, this one never compares with the current value. It
     * always allocates a new instance, even for the same id, and that copy still equals the
     * receiver.
     */
    @Override
    public IpSla setId(String id) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public IpSla setDestAddress(String destAddress) {
        // Returns the receiver itself when the destination is unchanged, and Objects.equals treats
        // null against null as unchanged. Otherwise it builds a copy that differs only in
        // destAddress.
        if (Objects.equals(this.destAddress, destAddress)) {
            return this;
        }

        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public IpSla setSourceAddress(String sourceAddress) {
        // Same short-circuit as setDestAddress: an unchanged source address, including null to
        // null, returns this.
        if (Objects.equals(this.sourceAddress, sourceAddress)) {
            return this;
        }

        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    /**
     * Not an override, so it can be reached only through a DhcpIpSla reference. Because it returns
     * IpSla, a caller chaining setCircuitId into setRemoteId must cast the result back to
     * DhcpIpSla.
     */
    public IpSla setCircuitId(String circuitId) {
        if (Objects.equals(this.circuitId, circuitId)) {
            return this;
        }

        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    public String getCircuitId() {
        return circuitId;
    }

    /**
     * Works like setCircuitId: it returns this when remoteId is unchanged and a copy otherwise.
     * The IpSla return type again needs a cast before further DHCP setters can be chained.
     */
    public IpSla setRemoteId(String remoteId) {
        if (Objects.equals(this.remoteId, remoteId)) {
            return this;
        }

        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    public String getRemoteId() {
        return remoteId;
    }

    /**
     * Same pattern for subnetMask. The string is stored as given, with no format check in this
     * class.
     */
    public IpSla setSubnetMask(String subnetMask) {
        if (Objects.equals(this.subnetMask, subnetMask)) {
            return this;
        }

        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    /**
     * Each override from here through setOwner copies unconditionally, with no equality
     * short-circuit. Each one carries circuitId, remoteId and subnetMask into the copy, so
     * changing a shared setting never drops the DHCP values.
     */
    @Override
    public IpSla setFilterType(FilterType filterType) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public IpSla setHoursOfStatsKept(Integer hoursOfStatsKept) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public IpSla setDistOfStatsKept(Integer distOfStatsKept) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public IpSla setStatsDistInterval(Integer statsDistInterval) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public IpSla setLivesKept(Integer livesKept) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public IpSla setBucketsKept(Integer bucketsKept) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public IpSla setFrequency(Integer frequency) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public IpSla setTimeout(Integer timeout) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public IpSla setThreshold(Integer threshold) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    /**
     * The interval and the bucket are replaced together. Passing null for one sets that value to
     * null rather than keeping the old one.
     */
    @Override
    public IpSla setEnhancedHistory(
            Integer enhancedHistoryInterval,
            Integer enhancedHistoryBucket) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public IpSla setTos(Integer tos) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public IpSla setTag(String tag) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public IpSla setOwner(String owner) {
        return new DhcpIpSla(
                id,
                sourceAddress,
                destAddress,
                filterType,
                hoursOfStatsKept,
                distOfStatsKept,
                statsDistInterval,
                livesKept,
                bucketsKept,
                frequency,
                timeout,
                threshold,
                enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos,
                tag,
                owner,
                circuitId,
                remoteId,
                subnetMask);
    }

    @Override
    public String toString() {
        // The prefix is IpSlaDhcp rather than the class name. The text lists the same fields that
        // equals compares, and null values print as the text null.
        return "IpSlaDhcp[id=" + id +
                ",type=" + type +
                ",filterType=" + filterType +
                ",hoursOfStatsKept=" + hoursOfStatsKept +
                ",distOfStatsKept=" + distOfStatsKept +
                ",statsDistInterval=" + statsDistInterval +
                ",livesKept=" + livesKept +
                ",bucketsKept=" + bucketsKept +
                ",frequency=" + frequency +
                ",timeout=" + timeout +
                ",threshold=" + threshold +
                ",enhancedHistoryInterval=" + enhancedHistoryInterval +
                ",enhancedHistoryBucket=" + enhancedHistoryBucket +
                ",tos=" + tos +
                ",tag=" + tag +
                ",owner=" + owner +
                ",destAddress=" + destAddress +
                ",sourceAddress=" + sourceAddress +
                ",circuitId=" + circuitId +
                ",remoteId=" + remoteId +
                ",subnetMask=" + subnetMask +
                "]";
    }

    @Override
    public boolean equals(final Object o) {
        // The identity short-circuit skips comparing every field when an object is compared with
        // itself.
        if (this == o) {
            return true;
        }

        // instanceof also accepts subclasses of DhcpIpSla and is false for null, so equals(null)
        // returns false without a separate check.
        if (!(o instanceof DhcpIpSla)) {
            return false;
        }

        final DhcpIpSla other = (DhcpIpSla)o;

        // Compares the inherited fields, the type and the three DHCP fields with Objects.equals,
        // so null on both sides counts as a match. For example, the result of
        // setFilterType(sameValue) equals the receiver even though it is a different object.
        return Objects.equals(this.id, other.id) &&
                Objects.equals(this.type, other.type) &&
                Objects.equals(this.filterType, other.filterType) &&
                Objects.equals(this.hoursOfStatsKept, other.hoursOfStatsKept) &&
                Objects.equals(this.distOfStatsKept, other.distOfStatsKept) &&
                Objects.equals(this.statsDistInterval, other.statsDistInterval) &&
                Objects.equals(this.livesKept, other.livesKept) &&
                Objects.equals(this.bucketsKept, other.bucketsKept) &&
                Objects.equals(this.frequency, other.frequency) &&
                Objects.equals(this.timeout, other.timeout) &&
                Objects.equals(this.threshold, other.threshold) &&
                Objects.equals(this.enhancedHistoryInterval, other.enhancedHistoryInterval) &&
                Objects.equals(this.enhancedHistoryBucket, other.enhancedHistoryBucket) &&
                Objects.equals(this.tos, other.tos) &&
                Objects.equals(this.tag, other.tag) &&
                Objects.equals(this.owner, other.owner) &&
                Objects.equals(this.destAddress, other.destAddress) &&
                Objects.equals(this.sourceAddress, other.sourceAddress) &&
                Objects.equals(this.circuitId, other.circuitId) &&
                Objects.equals(this.remoteId, other.remoteId) &&
                Objects.equals(this.subnetMask, other.subnetMask);
    }

    @Override
    public int hashCode() {
        // XORs Objects.hashCode of each field, with null contributing 0, over the same fields
        // equals uses, so equal objects hash alike. Because XOR cancels, two fields holding the
        // same value drop out: tag = owner = "a" gives the same hash as tag and owner both null.
        return Objects.hashCode(this.id) ^
                Objects.hashCode(this.type) ^
                Objects.hashCode(this.filterType) ^
                Objects.hashCode(this.hoursOfStatsKept) ^
                Objects.hashCode(this.distOfStatsKept) ^
                Objects.hashCode(this.statsDistInterval) ^
                Objects.hashCode(this.livesKept) ^
                Objects.hashCode(this.bucketsKept) ^
                Objects.hashCode(this.frequency) ^
                Objects.hashCode(this.timeout) ^
                Objects.hashCode(this.threshold) ^
                Objects.hashCode(this.enhancedHistoryInterval) ^
                Objects.hashCode(this.enhancedHistoryBucket) ^
                Objects.hashCode(this.tos) ^
                Objects.hashCode(this.tag) ^
                Objects.hashCode(this.owner) ^
                Objects.hashCode(this.destAddress) ^
                Objects.hashCode(this.sourceAddress) ^
                Objects.hashCode(this.circuitId) ^
                Objects.hashCode(this.remoteId) ^
                Objects.hashCode(this.subnetMask);
    }
}
