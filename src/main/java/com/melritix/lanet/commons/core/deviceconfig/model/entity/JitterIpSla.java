/*
 * Models a jitter-type IP SLA probe as an immutable value: it extends IpSlaVrf, adds port, codec,
 * packet-timing, precision and clock settings, and fixes its type to JITTER. The three public
 * constructors fill most settings from IpSlaConstants and all lead into one private constructor
 * that takes every inherited and local value by position. Each setX method builds a new instance
 * through that same constructor with one value replaced, so the receiver is left unchanged and
 * callers must keep the returned object. toString, equals and hashCode all walk the same full set
 * of inherited and local fields, and two nested enums supply clock-error units and codec presets.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.Objects;

/**
 * The setters below read inherited fields such as id, sourceAddress, filterType and vrf directly
 * from IpSlaVrf, so those fields must stay visible to this subclass for the copy constructors to
 * compile.
 */
public class JitterIpSla extends IpSlaVrf
{
    /**
     * Destination port that the constructor passes to ValidationUtils.checkNull; the first public
     * constructor fills it from IpSlaConstants.PRESET_DEST_PORT, and the other two take it from
     * the caller.
     */
    private final Integer destPort;
    /**
     * Null stands for "no source port"; because the constructor maps both null and 0 to null, a
     * stored value is never 0.
     */
    private final Integer sourcePort;
    private final boolean control;
    /**
     * Codec preset, kept apart from packets, interval and size: those three are separate fields
     * and are not recomputed from the codec when it changes.
     */
    private final CodecType codecType;
    /**
     * Packet count, packet interval and packet size; the short public constructors copy them from
     * IpSlaConstants.JITTER_DEFAULT_CODEC, while the third takes them as given, so they can differ
     * from the codec's own presets.
     */
    private final Integer packets;
    private final Integer interval;
    private final Integer size;
    private final Integer advantageFactor;
    /**
     * The three flags below are false in every public constructor and change only through their
     * own setters.
     */
    private final boolean microPrecision;
    private final boolean verifyData;
    private final boolean highProbing;
    /**
     * clockRate and clockUnit are null in every public constructor and have separate setters, so
     * one can be set while the other is still null.
     */
    private final Integer clockRate;
    private final ClockRateUnit clockUnit;

    /**
     * Shortest form: no source address or port, control on, destination port from
     * IpSlaConstants.PRESET_DEST_PORT, and the packet count, interval and size of
     * IpSlaConstants.JITTER_DEFAULT_CODEC.
     */
    public JitterIpSla(String id, String destAddress)
    {
        // The call is purely positional, so each argument must line up with the private
        // constructor; many neighbouring parameters are Integer, and a swapped pair would still
        // compile while storing values in the wrong fields.
        this(
                id, null, destAddress, FilterType.NA,
                IpSlaConstants.HOURS_OF_STATS_KEPT,
                IpSlaConstants.DIST_OF_STATS_KEPT,
                IpSlaConstants.STATS_DIST_INTERVAL,
                null,      // Number of lives kept
                null,      // Number of buckets kept
                IpSlaConstants.FREQUENCY_DEFAULT,
                IpSlaConstants.TIMEOUT,
                IpSlaConstants.THRESHOLD,
                null,      // Enhanced history interval
                null,      // Enhanced history bucket
                null,      // ToS
                null,          // Tag
                null,          // Owner
                IpSlaConstants.PRESET_DEST_PORT,
                null,      // Source Port
                true,      // Control enabled
                IpSlaConstants.JITTER_DEFAULT_CODEC,
                IpSlaConstants.JITTER_DEFAULT_CODEC.getNumberOfPackets(),
                IpSlaConstants.JITTER_DEFAULT_CODEC.getInterval(),
                IpSlaConstants.JITTER_DEFAULT_CODEC.getPacketSize(),
                IpSlaConstants.JITTER_ADVANTAGE_FACTOR,
                false,
                false,
                false,
                null,
                null,
                null       // VRF
        );
    }

    /**
     * The public parameter order (id, destAddress, destPort, sourceAddress, sourcePort) differs
     * from the private one, which takes sourceAddress before destAddress; the call below reorders
     * them, so keep that in mind when editing either signature.
     */
    public JitterIpSla(String id, String destAddress, Integer destPort, String sourceAddress, Integer sourcePort){
        // Same defaults as the two-argument constructor except for the caller's ports and source
        // address; a sourcePort of 0 ends up stored as null.
        this(
                id, sourceAddress, destAddress, FilterType.NA,
                IpSlaConstants.HOURS_OF_STATS_KEPT,
                IpSlaConstants.DIST_OF_STATS_KEPT,
                IpSlaConstants.STATS_DIST_INTERVAL,
                null,      // Number of lives kept
                null,      // Number of buckets kept
                IpSlaConstants.FREQUENCY_DEFAULT,
                IpSlaConstants.TIMEOUT,
                IpSlaConstants.THRESHOLD,
                null,      // Enhanced history interval
                null,      // Enhanced history bucket
                null,      // ToS
                null,          // Tag
                null,          // Owner
                destPort,
                sourcePort,
                true,      // Control enabled
                IpSlaConstants.JITTER_DEFAULT_CODEC,
                IpSlaConstants.JITTER_DEFAULT_CODEC.getNumberOfPackets(),
                IpSlaConstants.JITTER_DEFAULT_CODEC.getInterval(),
                IpSlaConstants.JITTER_DEFAULT_CODEC.getPacketSize(),
                IpSlaConstants.JITTER_ADVANTAGE_FACTOR,
                false,
                false,
                false,
                null,
                null,
                null       // VRF
        );

    }

    /**
     * Lets the caller choose control and all codec-related values; packets, interval and size are
     * stored exactly as passed and are not checked against codecType, so passing G729A with a size
     * of 172 keeps 172.
     */
    public JitterIpSla(
            String id,
            String destAddress, Integer destPort,
            String sourceAddress, Integer sourcePort,
            boolean control, CodecType codecType, Integer packets,
            Integer interval, Integer size, Integer advantageFactor
    )
    {
        // Filter type is fixed at FilterType.NA here as in the other public constructors; because
        // setFilterType always throws, every instance keeps NA.
        this(id, sourceAddress, destAddress, FilterType.NA, IpSlaConstants.HOURS_OF_STATS_KEPT, IpSlaConstants.DIST_OF_STATS_KEPT, IpSlaConstants.STATS_DIST_INTERVAL, null, null,
                IpSlaConstants.FREQUENCY_DEFAULT, IpSlaConstants.TIMEOUT, IpSlaConstants.THRESHOLD, null, null, null, null, null, destPort, sourcePort,
                control, codecType, packets, interval, size, advantageFactor, false, false, false, null, null, null);

    }

    /**
     * Single point that every constructor and every setter goes through, so the null checks, the
     * JITTER type and the source-port rule apply to each instance; any new field must be added
     * here and to every call below.
     */
    private JitterIpSla(
            String id,
            String sourceAddress, String destAddress,
            FilterType filterType,
            Integer hoursOfStatsKept,
            Integer distOfStatsKept,
            Integer statsDistInterval,
            Integer livesKept,
            Integer bucketsKept,
            Integer frequency,
            Integer timeout,
            Integer threshold,
            Integer enhancedHistoryInterval, Integer enhancedHistoryBucket,
            Integer tos,
            String tag,
            String owner,
            Integer destPort,
            Integer sourcePort,
            boolean control,
            CodecType codecType,
            Integer packets,
            Integer interval,
            Integer size,
            Integer advantageFactor,
            boolean microPrecision,
            boolean verifyData,
            boolean highProbing,
            Integer clockRate,
            ClockRateUnit clockUnit,
            String vrf)
    {
        // Java requires the superclass call first, so the inherited fields, including vrf as the
        // last argument, are stored before any of the checks below run.
        super(id, sourceAddress,destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, vrf);
        // destAddress and destPort go through ValidationUtils.checkNull after the superclass has
        // stored its values; because setters reuse this constructor, setDestPort(null) and
        // setDestAddress(null) reach the same checks.
        ValidationUtils.checkNull(destAddress);
        ValidationUtils.checkNull(destPort);
        // The type field is inherited and assigned here rather than passed up, so every
        // JitterIpSla reports Type.JITTER whatever the superclass constructor set.
        this.type = Type.JITTER;
        this.destPort = destPort;
        // A source port of 0 is treated as unset
        this.sourcePort = (sourcePort != null &&  sourcePort != 0) ? sourcePort : null;
        this.control = control;
        this.codecType = codecType;
        this.packets = packets;
        this.interval = interval;
        this.size = size;
        this.advantageFactor = advantageFactor;
        this.microPrecision = microPrecision;
        this.verifyData = verifyData;
        this.highProbing = highProbing;
        this.clockRate = clockRate;
        this.clockUnit = clockUnit;

    }

    /**
     * Copies every current value into a new instance with only the id replaced; the receiver keeps
     * its old id.
     */
    @Override
    public IpSla setId(String id)
    {
        return new JitterIpSla(id,sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    /**
     * Returns a copy with the new destination address; the copy passes through the constructor's
     * null check on destAddress.
     */
    @Override
    public IpSla setDestAddress(String destAddress){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

        /**
         * Declared to return IpSla, so a caller that wants to keep chaining Jitter-specific
         * setters such as setMicroPrecision needs a cast to JitterIpSla.
         */
        public IpSla setDestPort(Integer destPort){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    /**
     * Only the source address changes; sourcePort is carried over as already normalised.
     */
    @Override
    public IpSla setSourceAddress(String sourceAddress){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    /**
     * Goes through the constructor's port rule: setSourcePort(0) and setSourcePort(null) both give
     * a copy whose getSourcePort() returns null, while setSourcePort(5000) keeps 5000.
     */
    public IpSla setSourcePort(Integer sourcePort){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }


    /**
     * Copy with the control flag replaced; all codec and port values are carried across unchanged.
     */
    public IpSla setControl(boolean control){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    /**
     * Replaces only the codec; packets, interval and size keep their old values, so a caller
     * wanting the new codec's presets must also call setPackets, setInterval and setSize with
     * getNumberOfPackets, getInterval and getPacketSize.
     */
    public IpSla setCodecType(CodecType codecType){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    /**
     * Packet count is stored as given, including null, with no check against the codec.
     */
    public IpSla setPackets(Integer packets){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    public IpSla setInterval(Integer interval){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    /**
     * Copy with a new advantage factor; the public constructors start from
     * IpSlaConstants.JITTER_ADVANTAGE_FACTOR unless the caller passes one.
     */
    public IpSla setAdvantageFactor(Integer advantageFactor){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    /**
     * Always throws, so filterType stays at the FilterType.NA set by the public constructors; the
     * copy setters pass the existing value along unchanged.
     */
    @Override
    public IpSla setFilterType(FilterType filterType)
    {
        throw new IllegalArgumentException("Filter Type for Jitter cannot be set.");
    }

    /**
     * This and the following overridden setters each replace one inherited statistics or
     * scheduling value and pass all Jitter-specific fields through unchanged.
     */
    @Override
    public IpSla setHoursOfStatsKept(Integer hoursOfStatsKept){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    @Override
    public IpSla setDistOfStatsKept(Integer distOfStatsKept){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    @Override
    public IpSla setStatsDistInterval(Integer statsDistInterval){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    /**
     * livesKept and bucketsKept start as null in every public constructor; these setters are the
     * only way to give them values.
     */
    @Override
    public IpSla setLivesKept(Integer livesKept){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    @Override
    public IpSla setBucketsKept(Integer bucketsKept){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    /**
     * Frequency starts at IpSlaConstants.FREQUENCY_DEFAULT; the copy stores whatever is passed,
     * including null.
     */
    @Override
    public IpSla setFrequency(Integer frequency){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    @Override
    public IpSla setTimeout(Integer timeout){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    @Override
    public IpSla setThreshold(Integer threshold){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    /**
     * Interval and bucket are replaced together in one copy, so there is no separate setter for
     * either half.
     */
    @Override
    public IpSla setEnhancedHistory(Integer enhancedHistoryInterval, Integer enhancedHistoryBucket){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    /**
     * ToS starts as null in the public constructors and is stored here without range checks.
     */
    @Override
    public IpSla setTos(Integer tos){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    /**
     * Tag and owner are plain strings carried through to the superclass; null is accepted.
     */
    @Override
    public IpSla setTag(String tag){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    @Override
    public IpSla setOwner(String owner){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing, clockRate,
                clockUnit, vrf);    }

    /**
     * Unlike the overridden setters this one returns JitterIpSla, so calls such as
     * setMicroPrecision(true).setVerifyData(true) chain without a cast.
     */
    public JitterIpSla setMicroPrecision(boolean microPrecision){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);    }

    public JitterIpSla setVerifyData(boolean verifyData){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);    }

    public JitterIpSla setHighProbing(boolean highProbing){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);    }

    /**
     * The clock rate is stored independently of the clock unit; setting one leaves the other as it
     * was, possibly null.
     */
    public JitterIpSla setClockRate(Integer clockRate){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);    }

    public JitterIpSla setClockUnit(ClockRateUnit clockUnit){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);    }

    /**
     * Replaces only the packet size; the codec and packet count stay as they were.
     */
    public JitterIpSla setSize(Integer size){
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept,frequency,timeout,threshold,enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);    }

    /**
     * Narrows the return type to JitterIpSla, so it can be chained with the Jitter-specific
     * setters.
     */
    @Override
    public JitterIpSla setVrf(String vrf) {
        // Surrounding whitespace is stripped before storing, e.g. "  mgmt " becomes "mgmt"; null
        // skips the trim and is stored as null.
        if (vrf != null) {
            vrf = vrf.trim();
        }
        return new JitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept,
                bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, destPort,
                sourcePort, control, codecType, packets, interval, size, advantageFactor, microPrecision, verifyData, highProbing,
                clockRate, clockUnit, vrf);
    }

    /**
     * Lists inherited fields first, then destination, source, codec and precision settings, with
     * vrf last; null values print as "null".
     */
    @Override
    public String toString()
    {
        return "JitterIpSla[" +
            "id=" + id +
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
            ",destPort=" + destPort +
            ",sourceAddress=" + sourceAddress +
            ",sourcePort=" + sourcePort +
            ",control=" + control +
            ",codecType=" + codecType +
            ",packets=" + packets +
            ",interval=" + interval +
            ",size=" + size +
            ",advantageFactor=" + advantageFactor +
            ",microPrecision=" + microPrecision +
            ",verifyData=" + verifyData +
            ",highProbing=" + highProbing +
            ",clockRate=" + clockRate +
            ",clockUnit=" + clockUnit +
            ",vrf=" + vrf +
            "]"
        ;
    }

    /**
     * Compares every inherited and local field, including type; two instances built the same way
     * through the same setters are equal even if created separately.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The instanceof test also returns false for null, so no separate null check is needed
        // before the cast.
        if (!(o instanceof JitterIpSla)) return false;
        final JitterIpSla other = (JitterIpSla)o;

        // Objects.equals treats two nulls as equal, so an unset sourcePort on both sides matches;
        // the boolean fields are autoboxed for the same call.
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
            && Objects.equals(this.codecType, other.codecType)
            && Objects.equals(this.packets, other.packets)
            && Objects.equals(this.interval, other.interval)
            && Objects.equals(this.size, other.size)
            && Objects.equals(this.advantageFactor, other.advantageFactor)
            && Objects.equals(this.microPrecision, other.microPrecision)
            && Objects.equals(this.verifyData, other.verifyData)
            && Objects.equals(this.highProbing, other.highProbing)
            && Objects.equals(this.clockRate, other.clockRate)
            && Objects.equals(this.clockUnit, other.clockUnit)
            && Objects.equals(this.vrf, other.vrf)
        ;
    }

    /**
     * Uses the same field set as equals, so equal instances produce equal hash codes; adding a
     * field means updating the constructor, every setter, toString, equals and this method
     * together.
     */
    @Override
    public int hashCode()
    {
        // Combines the per-field hashes with XOR; null fields add 0 through Objects.hashCode, and
        // each boolean adds Boolean.hashCode, which is 1231 for true and 1237 for false.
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
            ^ Objects.hashCode(this.codecType)
            ^ Objects.hashCode(this.packets)
            ^ Objects.hashCode(this.interval)
            ^ Objects.hashCode(this.size)
            ^ Objects.hashCode(this.advantageFactor)
            ^ Objects.hashCode(this.microPrecision)
            ^ Objects.hashCode(this.verifyData)
            ^ Objects.hashCode(this.highProbing)
            ^ Objects.hashCode(this.clockRate)
            ^ Objects.hashCode(this.clockUnit)
            ^ Objects.hashCode(this.vrf)
        ;
    }

    /**
     * Unit for the acceptable clock error paired with clockRate; each constant carries the label
     * returned through the Labeled interface.
     */
    public enum ClockRateUnit implements Labeled {
        NONE ("NONE"),
        ABSOLUTE ("Acceptable Error in microseconds"),
        PERCENT ("Acceptable Error in percentage");

        private String displayName;

        private ClockRateUnit(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Returns the label passed to the constant, e.g. PERCENT gives "Acceptable Error in
         * percentage".
         */
        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Codec presets, each holding a label plus default packet count, packet size and interval,
     * which the public constructors copy from IpSlaConstants.JITTER_DEFAULT_CODEC.
     */
    public enum CodecType implements Labeled
    {
        /**
         * Arguments are in the enum constructor's order (label, packets, size, interval), unlike
         * the JitterIpSla constructors' packets, interval, size; G711ALAW therefore has 1000
         * packets, size 172 and interval 20.
         */
        NONE       ("No Codec Type"                    , 10 , 32  , 20),
        G711ALAW  ("64 kbps PCM compression method"   , 1000, 172 , 20),
        G711ULAW   ("64 kbps PCM compression method"   , 1000, 172 , 20),
        G729A       ("8 kbps CS-ACELP compression method", 1000, 32  , 20),
        /**
         * UNKNOWN carries zero for every numeric value and is left out of supportedValues.
         */
        UNKNOWN    ("Unknown Codec Type"               , 0    , 0   , 0);

        private final String displayName;
        private final int packets;
        private final int size;
        private final int interval;

        private CodecType(String displayName, int packets, int size, int interval)
        {
            this.displayName = displayName;
            this.packets = packets;
            this.size = size;
            this.interval = interval;
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        /**
         * Preset packet count, read by the short JitterIpSla constructors to fill the packets
         * field.
         */
        public int getNumberOfPackets() {
            return packets;
        }

        /**
         * Preset packet size; the constructors pass it as the size argument, which comes after
         * interval in their parameter order.
         */
        public int getPacketSize() {
            return size;
        }

        /**
         * Preset interval; in the short constructors it fills the interval argument, placed before
         * size.
         */
        public int getInterval() {
            return interval;
        }

        /**
         * Returns a new array on every call, so a caller changing the result does not affect later
         * calls; UNKNOWN is not included.
         */
        public static CodecType[] supportedValues()
        {
            return new CodecType[] {
                NONE,
                G711ALAW,
                G711ULAW,
                G729A
            };
        }

    }

    public Integer getDestPort()
    {
        return destPort;
    }

    /**
     * Never returns 0, because the constructor stores 0 as null; null means no source port was
     * set.
     */
    public Integer getSourcePort()
    {
        return sourcePort;
    }

    /**
     * True in the two short constructors; only the third constructor or setControl can make it
     * false.
     */
    public boolean isControl()
    {
        return control;
    }

    /**
     * May disagree with getPackets, getInterval and getSize, since those are stored separately and
     * not updated by setCodecType.
     */
    public CodecType getCodecType()
    {
        return codecType;
    }

    public Integer getPackets()
    {
        return packets;
    }

    public Integer getInterval()
    {
        return interval;
    }

    public Integer getSize()
    {
        return size;
    }

    public Integer getAdvantageFactor()
    {
        return advantageFactor;
    }

    public boolean isMicroPrecision() {
        return microPrecision;
    }

    public boolean isVerifyData() {
        return verifyData;
    }

    public boolean isHighProbing() {
        return highProbing;
    }

    /**
     * Null until setClockRate is called, since every public constructor passes null.
     */
    public Integer getClockRate() {
        return clockRate;
    }

    public ClockRateUnit getClockUnit() {
        return clockUnit;
    }

}
