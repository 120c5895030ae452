/*
 * Models an ICMP echo IP SLA probe as a value object built on IpSlaVrf, adding a source interface
 * name, a payload size and a data-verification flag. The two public constructors fill every
 * statistics and timing field from IpSlaConstants and funnel into one private constructor, which
 * hands the shared fields to the superclass and then sets the type to ECHO. Each setter leaves the
 * receiver unchanged and returns a fresh instance built through that same private constructor,
 * with one field (or two, for enhanced history) replaced, so edits are chained by using each
 * returned object. equals, hashCode and toString all walk the same full set of inherited and local
 * fields.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.Objects;

/**
 * The three fields declared here are final and assigned only in the private constructor, so
 * changing them takes one of the copying setters below.
 */
public class IcmpEchoIpSla extends IpSlaVrf {
    /**
     * Null when built by the two-argument constructor.
     */
    private final String sourceInterfaceName;
    /**
     * Starts at IpSlaConstants.SIZE_DEFAULT in the two-argument constructor, but the six-argument
     * constructor and setSize pass the caller's value through unchecked, so it may be null.
     */
    private final Integer size;
    /**
     * Primitive, so it is never null; the two-argument constructor starts it as false.
     */
    private final boolean verifyData;

    /**
     * Minimal constructor that takes only the id and the destination. The source address, source
     * interface, vrf, enhanced history, tos, tag and owner are all null, size is the default
     * constant, and data verification is off.
     */
    public IcmpEchoIpSla(String id, String destAddress) {
        this(id,
            null,
            destAddress,
            IpSla.FilterType.NONE,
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
            null,
            IpSlaConstants.SIZE_DEFAULT,
            false,
            null);
    }

    /**
     * Uses the same defaults as the two-argument constructor for statistics, timing, enhanced
     * history, tos, tag, owner and vrf, while the caller chooses the source address, source
     * interface, size and verification flag. The argument order differs from the private
     * constructor, where sourceAddress comes before destAddress.
     */
    public IcmpEchoIpSla(String id, String destAddress, String sourceAddress, String sourceInterfaceName, Integer size, boolean verifyData) {
        this(id,
            sourceAddress,
            destAddress,
            IpSla.FilterType.NONE,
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
            sourceInterfaceName,
            size,
            verifyData,
            null);
    }

    /**
     * Single construction path for every instance, including each copy made by a setter, so a new
     * field must be added here and to every call below or it will be dropped on the next setter
     * call.
     */
    private IcmpEchoIpSla(String id,
                          String sourceAddress,
                          String destAddress,
                          IpSla.FilterType filterType,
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
                          String sourceInterfaceName,
                          Integer size,
                          boolean verifyData,
                          String vrf) {
        // The superclass receives all shared fields, vrf included, before anything in this class
        // runs.
        super(id,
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
            vrf);
        // Runs only after super has already taken destAddress, so whatever
        // ValidationUtils.checkNull does with the destination happens after the superclass
        // constructor has finished.
        ValidationUtils.checkNull(destAddress);

        // type is an inherited field assigned here rather than passed up, so every instance,
        // whether new or copied by a setter, carries ECHO whatever the superclass set.
        this.type = IpSla.Type.ECHO;
        this.sourceInterfaceName = sourceInterfaceName;
        this.size = size;
        this.verifyData = verifyData;
    }

    /**
     * Declared to return IpSla, though the object built is always an IcmpEchoIpSla. After this
     * call, callers that need getSize or the other echo getters must cast, unlike with
     * setDestAddress and setSourceAddress, which return the concrete type.
     */
    @Override
    public IpSla setId(String id) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    /**
     * Passes the new destination through the private constructor, so it meets the same destAddress
     * check as at creation.
     */
    @Override
    public IcmpEchoIpSla setDestAddress(String destAddress) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    @Override
    public IcmpEchoIpSla setSourceAddress(String sourceAddress) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    /**
     * Copy with only the source interface replaced; sourceAddress is kept, so both can be set at
     * once.
     */
    public IcmpEchoIpSla setSourceInterfaceName(String sourceInterfaceName) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    /**
     * Accepts null without checking, and the copy then reports size as null.
     */
    public IcmpEchoIpSla setSize(Integer size) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    /**
     * The only way to turn verification on for an instance made by the two-argument constructor,
     * which starts it as false.
     */
    public IcmpEchoIpSla setVerifyData(boolean verifyData) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    /**
     * Like setId, this and the following overrides up to setOwner return the IpSla type while
     * building an IcmpEchoIpSla, so chaining them loses the concrete type at compile time.
     */
    @Override
    public IpSla setFilterType(IpSla.FilterType filterType) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    @Override
    public IpSla setHoursOfStatsKept(Integer hoursOfStatsKept) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    @Override
    public IpSla setDistOfStatsKept(Integer distOfStatsKept) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    @Override
    public IpSla setStatsDistInterval(Integer statsDistInterval) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    @Override
    public IpSla setLivesKept(Integer livesKept) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    @Override
    public IpSla setBucketsKept(Integer bucketsKept) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    @Override
    public IpSla setFrequency(Integer frequency) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    @Override
    public IpSla setTimeout(Integer timeout) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    @Override
    public IpSla setThreshold(Integer threshold) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    /**
     * Both enhanced-history values are replaced together, and there is no setter for just one of
     * them. Passing null for either clears it in the copy.
     */
    @Override
    public IpSla setEnhancedHistory(Integer enhancedHistoryInterval, Integer enhancedHistoryBucket) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    @Override
    public IpSla setTos(Integer tos) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    @Override
    public IpSla setTag(String tag) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    @Override
    public IpSla setOwner(String owner) {
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    /**
     * Only this path trims the vrf, so a value such as " blue " becomes "blue". The constructors
     * pass vrf through unchanged, and the public ones always pass null.
     */
    @Override
    public IcmpEchoIpSla setVrf(String vrf) {
        // null is passed through as-is, so the copy keeps no vrf instead of failing on trim.
        if (vrf != null) {
            vrf = vrf.trim();
        }
        return new IcmpEchoIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, sourceInterfaceName, size, verifyData, vrf);
    }

    @Override
    public String toString() {
        // Fields appear in a fixed order that puts destAddress and sourceAddress after owner
        // rather than in constructor order. Null values are printed through string concatenation,
        // which renders them as "null".
        return "IcmpEchoIpSla["
            + "id=" + id
            + ",type=" + type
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
            + ",destAddress=" + destAddress
            + ",sourceAddress=" + sourceAddress
            + ",sourceInterfaceName=" + sourceInterfaceName
            + ",size=" + size
            + ",verifyData=" + verifyData
            + ",vrf=" + vrf
            + "]";
    }

    /**
     * Compares every inherited and local field directly instead of calling the superclass equals,
     * so a field added to IpSlaVrf is ignored here until it is listed.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is also false for null, so equals(null) returns false before any field
        // comparison.
        if (!(o instanceof IcmpEchoIpSla)) {
            return false;
        }

        IcmpEchoIpSla other = (IcmpEchoIpSla) o;
        // verifyData is boxed for Objects.equals, which for a boolean gives the same result as ==.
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
            && Objects.equals(destAddress, other.destAddress)
            && Objects.equals(sourceAddress, other.sourceAddress)
            && Objects.equals(sourceInterfaceName, other.sourceInterfaceName)
            && Objects.equals(size, other.size)
            && Objects.equals(verifyData, other.verifyData)
            && Objects.equals(vrf, other.vrf);
    }

    @Override
    public int hashCode() {
        // XOR over the same fields that equals compares, so equal objects hash alike.
        // Objects.hashCode maps null to 0, and the boxed verifyData contributes Boolean's 1231 for
        // true or 1237 for false.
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
            ^ Objects.hashCode(destAddress)
            ^ Objects.hashCode(sourceAddress)
            ^ Objects.hashCode(sourceInterfaceName)
            ^ Objects.hashCode(size)
            ^ Objects.hashCode(verifyData)
            ^ Objects.hashCode(vrf);
    }

    /**
     * Null unless set by the six-argument constructor or setSourceInterfaceName.
     */
    public String getSourceInterfaceName() {
        return sourceInterfaceName;
    }

    /**
     * May be null, as described at the field.
     */
    public Integer getSize() {
        return size;
    }

    public boolean isVerifyData() {
        return verifyData;
    }
}
