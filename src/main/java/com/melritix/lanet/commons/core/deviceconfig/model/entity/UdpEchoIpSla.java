/*
 * Models a UDP echo IP SLA probe as an immutable value that extends IpSlaVrf with a destination
 * port, source port, control flag, data verification flag, data pattern and size. The three public
 * constructors take the shared probe settings from IpSlaConstants and pass everything to one
 * private constructor. That constructor hands the shared settings to the superclass, checks the
 * destination address and port, marks the type as UDP_ECHO and normalises the source port. Each
 * set method copies every current value into a new instance through that same private constructor,
 * with one value replaced, so the checks and normalisation run again on every change. equals,
 * hashCode and toString all work over the 24 values the private constructor takes, plus type.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.Objects;

/**
 * The fields declared here are final and are assigned only in the private constructor, which also
 * sets the inherited type field.
 */
public class UdpEchoIpSla extends IpSlaVrf {

    /**
     * Passed through ValidationUtils.checkNull on every construction and copy; the two-argument
     * constructor supplies IpSlaConstants.PRESET_DEST_PORT.
     */
    private final Integer destPort;
    /**
     * Holds either null or a non-zero port, because the private constructor stores null for both a
     * null and a 0 argument.
     */
    private final Integer sourcePort;
    /**
     * Set to true by the two-argument constructor; the other public constructors take it from the
     * caller.
     */
    private final boolean control;
    /**
     * Every public constructor starts this at false, so only a copy made by setVerifyData can hold
     * true.
     */
    private final boolean verifyData;
    /**
     * Stays null unless given to the eight-argument constructor or set through setDataPattern; it
     * is stored as given, with no check.
     */
    private final String dataPattern;
    /**
     * The first two constructors use IpSlaConstants.UDP_ECHO_SIZE_DEFAULT; the eight-argument
     * constructor and setSize store the caller's value as given, null included.
     */
    private final Integer size;

    /**
     * Builds the minimal probe: no source address or source port, destination port
     * IpSlaConstants.PRESET_DEST_PORT, control on, verification off, no data pattern, the default
     * size and no VRF. Enhanced history, ToS, tag and owner are null, and the remaining statistics
     * settings come from IpSlaConstants.
     */
    public UdpEchoIpSla(final String id, final String destAddress) {
        this(id, null,  destAddress,
                IpSla.FilterType.NONE,
                IpSlaConstants.HOURS_OF_STATS_KEPT,
                IpSlaConstants.DIST_OF_STATS_KEPT,
                IpSlaConstants.STATS_DIST_INTERVAL,
                IpSlaConstants.LIVES_KEPT,
                IpSlaConstants.BUCKETS_KEPT,
                IpSlaConstants.FREQUENCY_DEFAULT,
                IpSlaConstants.TIMEOUT,
                IpSlaConstants.THRESHOLD,
                null, null, null, null, null,
                IpSlaConstants.PRESET_DEST_PORT,
                null,
                true, false, null,
                IpSlaConstants.UDP_ECHO_SIZE_DEFAULT, null);
    }

    /**
     * Uses the same defaults as the two-argument constructor, but the caller supplies the ports,
     * source address and control flag. A sourcePort of 0 is stored as null, and destPort goes
     * through the null check in the private constructor.
     */
    public UdpEchoIpSla(final String id, final String destAddress, final Integer destPort,
                        final String sourceAddress, final Integer sourcePort, final boolean control) {
        this(id, sourceAddress, destAddress,
                IpSla.FilterType.NONE,
                IpSlaConstants.HOURS_OF_STATS_KEPT,
                IpSlaConstants.DIST_OF_STATS_KEPT,
                IpSlaConstants.STATS_DIST_INTERVAL,
                IpSlaConstants.LIVES_KEPT,
                IpSlaConstants.BUCKETS_KEPT,
                IpSlaConstants.FREQUENCY_DEFAULT,
                IpSlaConstants.TIMEOUT,
                IpSlaConstants.THRESHOLD,
                null, null, null, null, null,
                destPort, sourcePort,
                control, false, null,
                IpSlaConstants.UDP_ECHO_SIZE_DEFAULT, null);
    }

    /**
     * Works like the six-argument constructor, but size and dataPattern come from the caller
     * rather than the default size and a null pattern; verifyData still starts false.
     */
    public UdpEchoIpSla(final String id, final String destAddress, final Integer destPort,
                        final String sourceAddress, final Integer sourcePort, final boolean control,
                        final Integer size, final String dataPattern) {
        this(id, sourceAddress, destAddress,
                IpSla.FilterType.NONE,
                IpSlaConstants.HOURS_OF_STATS_KEPT,
                IpSlaConstants.DIST_OF_STATS_KEPT,
                IpSlaConstants.STATS_DIST_INTERVAL,
                IpSlaConstants.LIVES_KEPT,
                IpSlaConstants.BUCKETS_KEPT,
                IpSlaConstants.FREQUENCY_DEFAULT,
                IpSlaConstants.TIMEOUT,
                IpSlaConstants.THRESHOLD,
                null, null, null, null, null,
                destPort, sourcePort, control, false, dataPattern, size, null);
    }

    /**
     * Every field is assigned only here, and every public constructor and set method ends in this
     * constructor, so its checks and the sourcePort rule hold for each instance. The argument
     * order is the superclass settings, then the UDP echo settings, with vrf last; the set methods
     * depend on that order being kept.
     */
    private UdpEchoIpSla(final String id, final String sourceAddress, final String destAddress,
                         final IpSla.FilterType filterType,
                         final Integer hoursOfStatsKept,
                         final Integer distOfStatsKept,
                         final Integer statsDistInterval,
                         final Integer livesKept,
                         final Integer bucketsKept,
                         final Integer frequency,
                         final Integer timeout,
                         final Integer threshold,
                         final Integer enhancedHistoryInterval,
                         final Integer enhancedHistoryBucket,
                         final Integer tos,
                         final String tag,
                         final String owner,
                         final Integer destPort,
                         final Integer sourcePort, final boolean control,
                         final boolean verifyData, final String dataPattern, final Integer size, final String vrf) {
        // Java requires the superclass call to come first, so the superclass receives destAddress
        // before the null checks below run.
        super(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval,
                enhancedHistoryBucket, tos, tag, owner, vrf);

        // These checks run on every copy made by the set methods as well as on construction, so
        // setDestAddress and setDestPort pass their new value through the same check.
        ValidationUtils.checkNull(destAddress);
        ValidationUtils.checkNull(destPort);
        // Set here because the superclass constructor call takes no type argument; every instance
        // of this class reports UDP_ECHO.
        this.type = Type.UDP_ECHO;
        this.destPort = destPort;
        // The null test comes before the comparison with 0 so a null Integer is never unboxed.
        // Example: 0 or null gives null and 5000 stays 5000; setSourcePort(0) also ends up here
        // and so clears the port.
        this.sourcePort = (sourcePort != null && sourcePort != 0) ? sourcePort : null;
        this.control = control;
        this.verifyData = verifyData;
        this.dataPattern = dataPattern;
        this.size = size;
    }

    /**
     * Returns a copy with only the id replaced and leaves this instance untouched, as every set
     * method below does.
     */
    @Override
    public IpSla setId(final String id) {
        return new UdpEchoIpSla(id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval,
                this.enhancedHistoryBucket, this.tos, this.tag, this.owner, this.destPort,
                this.sourcePort, this.control, this.verifyData, this.dataPattern, this.size, this.vrf);

    }

    /**
     * Returns a copy with a new destination address, which the private constructor checks again.
     */
    @Override
    public IpSla setDestAddress(final String destAddress) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval,
                this.enhancedHistoryBucket, this.tos, this.tag, this.owner, this.destPort, this.sourcePort,
                this.control, this.verifyData, this.dataPattern, this.size, this.vrf);
    }

    /**
     * Returns a copy with a new destination port, which is checked again. The declared return type
     * is IpSla, so callers must cast it to reach getDestPort and the other UDP-specific getters.
     */
    public IpSla setDestPort(final Integer destPort) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval,
                this.enhancedHistoryBucket, this.tos, this.tag, this.owner, destPort, this.sourcePort, this.control,
                this.verifyData, this.dataPattern, this.size, this.vrf);

    }

    /**
     * Returns a copy with a new source address; unlike the destination address, the source address
     * is not null-checked in this class.
     */
    @Override
    public IpSla setSourceAddress(final String sourceAddress) {
        return new UdpEchoIpSla(this.id, sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval,
                this.enhancedHistoryBucket, this.tos, this.tag, this.owner,
                this.destPort, this.sourcePort, this.control, this.verifyData, this.dataPattern, this.size, this.vrf);
    }

    /**
     * Returns a copy with a new source port, which the private constructor normalises so that 0
     * and null both store null.
     */
    public IpSla setSourcePort(final Integer sourcePort) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval,
                this.enhancedHistoryBucket, this.tos, this.tag, this.owner, this.destPort, sourcePort, this.control,
                this.verifyData, this.dataPattern, this.size, this.vrf);
    }

    /**
     * Returns a copy with only the control flag replaced; every other value, including the
     * normalised source port, is carried over.
     */
    public IpSla setControl(final boolean control) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval,
                this.enhancedHistoryBucket, this.tos, this.tag, this.owner, this.destPort,
                this.sourcePort, control, this.verifyData, this.dataPattern, this.size, this.vrf);
    }

    public IpSla setPackets(final Integer packets) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, this.size, this.vrf);
    }

    public IpSla setInterval(final Integer interval) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, this.size, this.vrf);
    }

    /**
     * Returns a copy with only the filter type replaced; the public constructors start it at
     * IpSla.FilterType.NONE.
     */
    @Override
    public IpSla setFilterType(final FilterType filterType) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, this.size, this.vrf);
    }

    /**
     * Returns a copy with only hoursOfStatsKept replaced; no range check is done here.
     */
    @Override
    public IpSla setHoursOfStatsKept(final Integer hoursOfStatsKept) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, this.size, this.vrf);
    }

    @Override
    public IpSla setDistOfStatsKept(final Integer distOfStatsKept) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, distOfStatsKept, this.statsDistInterval,
                this.livesKept, this.bucketsKept, this.frequency, this.timeout, this.threshold,
                this.enhancedHistoryInterval, this.enhancedHistoryBucket, this.tos, this.tag, this.owner, this.destPort,
                this.sourcePort, this.control, this.verifyData, this.dataPattern, this.size, this.vrf);
    }

    @Override
    public IpSla setStatsDistInterval(final Integer statsDistInterval) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, statsDistInterval, this.livesKept,
                this.bucketsKept, this.frequency, this.timeout, this.threshold,
                this.enhancedHistoryInterval, this.enhancedHistoryBucket, this.tos, this.tag, this.owner, this.destPort,
                this.sourcePort, this.control, this.verifyData, this.dataPattern, this.size, this.vrf);
    }

    @Override
    public IpSla setLivesKept(final Integer livesKept) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, this.size, this.vrf);
    }

    @Override
    public IpSla setBucketsKept(final Integer bucketsKept) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, this.size, this.vrf);
    }

    /**
     * Returns a copy with only the frequency replaced; the public constructors start it at
     * IpSlaConstants.FREQUENCY_DEFAULT.
     */
    @Override
    public IpSla setFrequency(final Integer frequency) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, this.size, this.vrf);
    }

    @Override
    public IpSla setTimeout(final Integer timeout) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, this.size, this.vrf);
    }

    @Override
    public IpSla setThreshold(final Integer threshold) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, this.size, this.vrf);
    }

    /**
     * Replaces the interval and bucket values together in one copy; either may be null, which is
     * how the public constructors leave them.
     */
    @Override
    public IpSla setEnhancedHistory(final Integer enhancedHistoryInterval, final Integer enhancedHistoryBucket) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, enhancedHistoryInterval, enhancedHistoryBucket, this.tos,
                this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData, this.dataPattern,
                this.size, this.vrf);
    }

    @Override
    public IpSla setTos(final Integer tos) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, this.size, this.vrf);
    }

    @Override
    public IpSla setTag(final String tag) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, this.size, this.vrf);
    }

    /**
     * Returns a copy with only the owner replaced; the public constructors start the owner at
     * null.
     */
    @Override
    public IpSla setOwner(final String owner) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, this.size, this.vrf);

    }

    /**
     * This is the only way to get an instance with verifyData true. It returns UdpEchoIpSla, so it
     * can be chained with setDataPattern, setSize and setVrf without a cast.
     */
    public UdpEchoIpSla setVerifyData(final boolean verifyData) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, verifyData,
                this.dataPattern, this.size, this.vrf);
    }

    /**
     * Stores the pattern exactly as given, null included.
     */
    public UdpEchoIpSla setDataPattern(final String dataPattern) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                dataPattern, this.size, this.vrf);
    }

    /**
     * Stores the size exactly as given, with no range or null check in this class.
     */
    public UdpEchoIpSla setSize(final Integer size) {
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, size, this.vrf);
    }

    /**
     * Trims whitespace from both ends before storing, so " mgmt " becomes "mgmt"; null passes
     * through as null. Every other set method carries vrf over unchanged, and the public
     * constructors start it at null.
     */
    @Override
    public UdpEchoIpSla setVrf(final String vrf) {
        String realVrf = vrf;
        if (vrf != null) {
            realVrf = vrf.trim();
        }
        return new UdpEchoIpSla(this.id, this.sourceAddress, this.destAddress, this.filterType,
                this.hoursOfStatsKept, this.distOfStatsKept, this.statsDistInterval, this.livesKept, this.bucketsKept,
                this.frequency, this.timeout, this.threshold, this.enhancedHistoryInterval, this.enhancedHistoryBucket,
                this.tos, this.tag, this.owner, this.destPort, this.sourcePort, this.control, this.verifyData,
                this.dataPattern, this.size, realVrf);
    }

    @Override
    public String toString() {
        // Prints the same values that equals compares, in the same order, so two instances that
        // print alike are equal.
        return "UdpEchoIpSla[id=" + this.id
                + ",type=" + this.type
                + ",filterType=" + this.filterType
                + ",hoursOfStatsKept=" + this.hoursOfStatsKept
                + ",distOfStatsKept=" + this.distOfStatsKept
                + ",statsDistInterval=" + this.statsDistInterval
                + ",livesKept=" + this.livesKept
                + ",bucketsKept=" + this.bucketsKept
                + ",frequency=" + this.frequency
                + ",timeout=" + this.timeout
                + ",threshold=" + this.threshold
                + ",enhancedHistoryInterval=" + this.enhancedHistoryInterval
                + ",enhancedHistoryBucket=" + this.enhancedHistoryBucket
                + ",tos=" + this.tos
                + ",tag=" + this.tag
                + ",owner=" + this.owner
                + ",destAddress=" + this.destAddress
                + ",destPort=" + this.destPort
                + ",sourceAddress=" + this.sourceAddress
                + ",sourcePort=" + this.sourcePort
                + ",control=" + this.control
                + ",verifyData=" + this.verifyData
                + ",data pattern=" + this.dataPattern
                + ",size=" + this.size
                + ",vrf=" + this.vrf
                + "]";
    }

    /**
     * Compares all 24 constructor values plus type with Objects.equals, so two null fields count
     * as equal. Because sourcePort 0 is stored as null, probes built with source port 0 and with
     * null are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test also returns false for null, so the cast below cannot fail.
        if (!(o instanceof UdpEchoIpSla)) {
            return false;
        }
        UdpEchoIpSla other = (UdpEchoIpSla)o;
        return Objects.equals(this.id, other.id)
                && Objects.equals(this.type, other.type)
                && Objects.equals(this.filterType, other.filterType)
                && Objects.equals(this.hoursOfStatsKept, other.hoursOfStatsKept)
                && Objects.equals(this.distOfStatsKept, other.distOfStatsKept)
                && Objects.equals(this.statsDistInterval, other.statsDistInterval)
                && Objects.equals(this.livesKept, other.livesKept)
                && Objects.equals(this.bucketsKept, other.bucketsKept)
                && Objects.equals(this.frequency, other.frequency)
                && Objects.equals(this.timeout, other.timeout)
                && Objects.equals(this.threshold, other.threshold)
                && Objects.equals(this.enhancedHistoryInterval, other.enhancedHistoryInterval)
                && Objects.equals(this.enhancedHistoryBucket, other.enhancedHistoryBucket)
                && Objects.equals(this.tos, other.tos)
                && Objects.equals(this.tag, other.tag)
                && Objects.equals(this.owner, other.owner)
                && Objects.equals(this.destAddress, other.destAddress)
                && Objects.equals(this.destPort, other.destPort)
                && Objects.equals(this.sourceAddress, other.sourceAddress)
                && Objects.equals(this.sourcePort, other.sourcePort)
                && Objects.equals(this.control, other.control)
                && Objects.equals(this.verifyData, other.verifyData)
                && Objects.equals(this.dataPattern, other.dataPattern)
                && Objects.equals(this.size, other.size)
                && Objects.equals(this.vrf, other.vrf);
    }

    /**
     * XORs the hash of each value that equals compares, so equal instances get equal hashes; null
     * fields add 0, and the boolean fields are hashed as boxed Booleans.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.id)
                ^ Objects.hashCode(this.type)
                ^ Objects.hashCode(this.filterType)
                ^ Objects.hashCode(this.hoursOfStatsKept)
                ^ Objects.hashCode(this.distOfStatsKept)
                ^ Objects.hashCode(this.statsDistInterval)
                ^ Objects.hashCode(this.livesKept)
                ^ Objects.hashCode(this.bucketsKept)
                ^ Objects.hashCode(this.frequency)
                ^ Objects.hashCode(this.timeout)
                ^ Objects.hashCode(this.threshold)
                ^ Objects.hashCode(this.enhancedHistoryInterval)
                ^ Objects.hashCode(this.enhancedHistoryBucket)
                ^ Objects.hashCode(this.tos)
                ^ Objects.hashCode(this.tag)
                ^ Objects.hashCode(this.owner)
                ^ Objects.hashCode(this.destAddress)
                ^ Objects.hashCode(this.destPort)
                ^ Objects.hashCode(this.sourceAddress)
                ^ Objects.hashCode(this.sourcePort)
                ^ Objects.hashCode(this.control)
                ^ Objects.hashCode(this.verifyData)
                ^ Objects.hashCode(this.dataPattern)
                ^ Objects.hashCode(this.size)
                ^ Objects.hashCode(this.vrf);
    }

    public Integer getDestPort() {
        return this.destPort;
    }

    /**
     * Never returns 0: a requested port of 0 comes back as null.
     */
    public Integer getSourcePort() {
        return this.sourcePort;
    }

    public boolean isControl() {
        return this.control;
    }

    public boolean isVerifyData() {
        return this.verifyData;
    }

    public String getDataPattern() {
        return this.dataPattern;
    }

    public Integer getSize() {
        return this.size;
    }
}
