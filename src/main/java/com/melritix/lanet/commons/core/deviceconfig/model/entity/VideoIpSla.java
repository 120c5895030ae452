/*
 * Models a video IP SLA probe with a VRF: it adds source and destination ports, a duration and a
 * traffic profile to the fields inherited from IpSlaVrf. The public constructor fills in defaults
 * and hands off to the private full constructor. That constructor calls the superclass, checks the
 * destination address, forces the type to VIDEO and defaults a null duration. Every setter builds
 * a new VideoIpSla through the private constructor from the current field values with one value
 * replaced, so the receiver is left unchanged. equals, hashCode and toString all cover the same 23
 * fields in the same order.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.Objects;

/**
 * Adding a field here means adding it to the private constructor's parameter list, to every
 * setter's constructor call, and to equals, hashCode and toString, or copies and comparisons will
 * silently drop it.
 */
public class VideoIpSla extends IpSlaVrf {
    /**
     * Video-specific values are final and set only in the private constructor, so changing one
     * needs the matching setter, which returns a new object.
     */
    private final Integer destPort;
    private final Integer sourcePort;
    /**
     * Never null after construction, because the private constructor replaces null with
     * IpSlaConstants.VIDEO_DURATION.
     */
    private final Integer duration;
    private final String trafficProfile;

    /**
     * Takes sourcePort between sourceAddress and destAddress, an order unlike the private
     * constructor, where the ports come near the end. Callers and the delegation below must not be
     * reordered carelessly, since all ports are Integers and the compiler would not catch a swap.
     */
    public VideoIpSla(final String id, final String sourceAddress, final Integer sourcePort, final String destAddress, final Integer destPort,
                      final String trafficProfile, final Integer duration, final String vrf) {
        // Sets filter type NA and frequency IpSlaConstants.FREQUENCY_DEFAULT_VIDEO, and passes
        // null for hours, distributions, interval, lives, buckets, timeout, threshold, enhanced
        // history, tos, tag and owner. Those stay null until the matching setter is called.
        this(id, sourceAddress, destAddress, IpSla.FilterType.NA, null, null, null, null, null, IpSlaConstants.FREQUENCY_DEFAULT_VIDEO, null, null, null, null, null, null, null, sourcePort, destPort, trafficProfile, duration, vrf);
    }

    /**
     * The single point where instances are built, so the destination check, the VIDEO type and the
     * duration default apply to every copy a setter makes, not just to objects from the public
     * constructor.
     */
    private VideoIpSla(final String id, final String sourceAddress, final String destAddress, final IpSla.FilterType filterType,
            final Integer hoursOfStatsKept, final Integer distOfStatsKept, final Integer statsDistInterval, final Integer livesKept,
            final Integer bucketsKept, final Integer frequency, final Integer timeout, final Integer threshold, final Integer enhancedHistoryInterval,
            final Integer enhancedHistoryBucket, final Integer tos, final String tag, final String owner, final Integer sourcePort, final Integer destPort,
            final String trafficProfile, final Integer duration, final String vrf) {
        super(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout,
                threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, vrf);
        // Runs after the superclass constructor has stored the values, so it also covers copies
        // made through setDestAddress.
        ValidationUtils.checkNull(destAddress);

        // Assigned after super so it replaces whatever type the superclass set; equals and
        // hashCode include type.
        this.type = IpSla.Type.VIDEO;

        this.sourcePort = sourcePort;
        this.destPort = destPort;
        this.trafficProfile = trafficProfile;
        // Example: setDuration(null) returns an instance whose getDuration() gives
        // IpSlaConstants.VIDEO_DURATION, not null, so null cannot be used to clear the duration.
        this.duration = duration == null ? IpSlaConstants.VIDEO_DURATION : duration;
    }

    @Override
    public IpSla setId(final String id) {
        // Declared to return IpSla, so chaining a video-only setter such as setDestPort after it
        // needs a cast, unlike setDestAddress and setSourceAddress, which return VideoIpSla.
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort, destPort,
                trafficProfile, duration, vrf);
    }

    @Override
    public VideoIpSla setDestAddress(final String destAddress) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    /**
     * Has no superclass counterpart and returns VideoIpSla. Only this setter and its siblings for
     * source port, duration and traffic profile can change the four video fields.
     */
    public VideoIpSla setDestPort(final Integer destPort) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    @Override
    public VideoIpSla setSourceAddress(final String sourceAddress) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    public VideoIpSla setSourcePort(final Integer sourcePort) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    public VideoIpSla setDuration(final Integer duration) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    public VideoIpSla setTrafficProfile(final String trafficProfile) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    @Override
    public VideoIpSla setVrf(String vrf) {
        // Only this path trims: "  blue " becomes "blue", while null passes through untrimmed. A
        // vrf given to the public constructor reaches the superclass as passed.
        if (vrf != null) vrf = vrf.trim();
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    public Integer getDestPort() {
        return destPort;
    }

    public Integer getSourcePort() {
        return sourcePort;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getTrafficProfile() {
        return trafficProfile;
    }

    @Override
    public boolean equals(final Object o) {
        // Identity shortcut; the field-by-field comparison below would give the same answer.
        if (this == o) return true;
        // An instanceof test rather than a class comparison, so an instance of any subclass can be
        // compared field by field with this one.
        if (!(o instanceof VideoIpSla)) return false;
        final VideoIpSla other = (VideoIpSla) o;
        // Each comparison goes through Objects.equals, so two nulls match and a null never throws.
        // A duration passed as null and one passed as VIDEO_DURATION compare equal, because the
        // constructor has already replaced the null.
        return Objects.equals(id, other.id)
                && Objects.equals(type, other.type)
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
                && Objects.equals(sourceAddress, other.sourceAddress)
                && Objects.equals(sourcePort, other.sourcePort)
                && Objects.equals(destAddress, other.destAddress)
                && Objects.equals(destPort, other.destPort)
                && Objects.equals(trafficProfile, other.trafficProfile)
                && Objects.equals(duration, other.duration)
                && Objects.equals(vrf, other.vrf);
    }

    @Override
    public int hashCode() {
        // XORs the Objects.hashCode of the same 23 fields that equals compares, with null
        // contributing 0, so equal objects always hash alike. Swapping values between fields keeps
        // the hash: sourcePort 80 with destPort 443 hashes the same as 443 with 80, though equals
        // tells them apart.
        return Objects.hashCode(id)
                ^ Objects.hashCode(type)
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
                ^ Objects.hashCode(sourceAddress)
                ^ Objects.hashCode(sourcePort)
                ^ Objects.hashCode(destAddress)
                ^ Objects.hashCode(destPort)
                ^ Objects.hashCode(trafficProfile)
                ^ Objects.hashCode(duration)
                ^ Objects.hashCode(vrf);
    }

    /**
     * Returns IpSla even though the object is a VideoIpSla; the same holds for every setter below
     * that overrides an inherited stats or probe setting.
     */
    @Override
    public IpSla setBucketsKept(final Integer bucketsKept) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    @Override
    public IpSla setDistOfStatsKept(final Integer distOfStatsKept) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    /**
     * Replaces interval and bucket together in one copy, so both must be supplied. Passing null
     * for one clears it rather than keeping the old value.
     */
    @Override
    public IpSla setEnhancedHistory(final Integer enhancedHistoryInterval, final Integer enhancedHistoryBucket) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    /**
     * The public constructor always starts from FilterType.NA, so this is the only way to give a
     * video probe another filter type.
     */
    @Override
    public IpSla setFilterType(final IpSla.FilterType filterType) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    /**
     * Replaces the FREQUENCY_DEFAULT_VIDEO default from the public constructor; null is stored as
     * given, since only duration gets a default.
     */
    @Override
    public IpSla setFrequency(final Integer frequency) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    @Override
    public IpSla setHoursOfStatsKept(final Integer hoursOfStatsKept) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    /**
     * Like every copying setter, it passes all other fields through unchanged, including the
     * already-defaulted duration and the vrf as stored.
     */
    @Override
    public IpSla setLivesKept(final Integer livesKept) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    @Override
    public IpSla setOwner(final String owner) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    @Override
    public IpSla setStatsDistInterval(final Integer statsDistInterval) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    @Override
    public IpSla setTag(final String tag) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    @Override
    public IpSla setThreshold(final Integer threshold) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    /**
     * Timeout starts as null from the public constructor and stays null until set here.
     */
    @Override
    public IpSla setTimeout(final Integer timeout) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    @Override
    public IpSla setTos(final Integer tos) {
        return new VideoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourcePort,
                destPort, trafficProfile, duration, vrf);
    }

    @Override
    public String toString() {
        // Lists the fields in the same order as equals and hashCode, and null values print as the
        // text "null". The type shows VIDEO for every instance, since the constructor fixes it.
        return "VideoIpSla" + "[" +
                "id=" + id + "," +
                "type=" + type + "," +
                "filterType=" + filterType + "," +
                "hoursOfStatsKept=" + hoursOfStatsKept + "," +
                "distOfStatsKept=" + distOfStatsKept + "," +
                "statsDistInterval=" + statsDistInterval + "," +
                "livesKept=" + livesKept + "," +
                "bucketsKept=" + bucketsKept + "," +
                "frequency=" + frequency + "," +
                "timeout=" + timeout + "," +
                "threshold=" + threshold + "," +
                "enhancedHistoryInterval=" + enhancedHistoryInterval + "," +
                "enhancedHistoryBucket=" + enhancedHistoryBucket + "," +
                "tos=" + tos + "," +
                "tag=" + tag + "," +
                "owner=" + owner + "," +
                "sourceAddress=" + sourceAddress + "," +
                "sourcePort=" + sourcePort + "," +
                "destAddress=" + destAddress + "," +
                "destPort=" + destPort + "," +
                "trafficProfile=" + trafficProfile + "," +
                "duration=" + duration + "," +
                "vrf=" + vrf + "]";
    }
}
