/*
 * Immutable path-jitter IP SLA probe built on IpSlaVrf, holding the packet count, interval,
 * target-only and verify-data flags, payload size and LSR path beside the fields it inherits.
 * Every instance comes from the private all-field constructor. The public constructors fill the
 * unlisted fields from IpSlaConstants or with null, and each setter copies every current field
 * into a new instance, changing only the one given. Setters for filter type, stats history, lives,
 * buckets and enhanced history throw instead of copying. equals, hashCode and toString all read
 * one field set, which leaves out the filter type, the stats fields and enhanced history.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class PathJitterIpSla extends IpSlaVrf {
    private final Integer numPackets;
    private final Integer interval;
    private final boolean targetOnly;
    private final boolean verifyData;
    private final Integer size;
    /**
     * Stored by reference as passed in, and getLsrPath returns that same list. The short
     * constructors pass an empty list. toString iterates it, so it must be non-null for toString
     * to work.
     */
    private final List<String> lsrPathList;

    /**
     * Sets only id and destination. The source address and vrf stay null, the filter type is NA,
     * the stats and history fields are null, frequency, timeout, threshold, packet count and
     * interval come from IpSlaConstants, and both flags are false.
     */
    public PathJitterIpSla(String id, String destAddress) {
        this(id, null, destAddress, FilterType.NA, null, null, null, null, null, IpSlaConstants.FREQUENCY_DEFAULT, IpSlaConstants.TIMEOUT, IpSlaConstants.PATH_JITTER_THRESHOLD, null, null, null, null, null, IpSlaConstants.PATH_JITTER_PACKETS, IpSlaConstants.PATH_JITTER_INTERVAL, false, false, IpSlaConstants.SIZE_DEFAULT, Collections.emptyList(), null);
    }

    /**
     * The public order is destination then source, but the private constructor takes source first,
     * so the arguments are swapped when forwarded.
     */
    public PathJitterIpSla(String id, String destAddress, String sourceAddress) {
        this(id, sourceAddress, destAddress, FilterType.NA, null, null, null, null, null, IpSlaConstants.FREQUENCY_DEFAULT, IpSlaConstants.TIMEOUT, IpSlaConstants.PATH_JITTER_THRESHOLD, null, null, null, null, null, IpSlaConstants.PATH_JITTER_PACKETS, IpSlaConstants.PATH_JITTER_INTERVAL, false, false, IpSlaConstants.SIZE_DEFAULT, Collections.emptyList(), null);
    }

    /**
     * Lets the caller choose the packet count, interval and target-only flag, while verifyData
     * stays false and the size uses the default.
     */
    public PathJitterIpSla(String id, String destAddress, String sourceAddress, Integer numPackets, Integer interval, boolean targetOnly) {
        this(id, sourceAddress, destAddress, FilterType.NA, null, null, null, null, null, IpSlaConstants.FREQUENCY_DEFAULT, IpSlaConstants.TIMEOUT, IpSlaConstants.PATH_JITTER_THRESHOLD, null, null, null, null, null, numPackets, interval, targetOnly, false, IpSlaConstants.SIZE_DEFAULT, Collections.emptyList(), null);
    }

    /**
     * Every public constructor and copying setter routes through here. This keeps the argument
     * order the one place where field positions must match: 17 inherited values, then the six
     * path-jitter ones, then vrf last.
     */
    private PathJitterIpSla(String id, String sourceAddress, String destAddress, FilterType filterType, Integer hoursOfStatsKept, Integer distOfStatsKept, Integer statsDistInterval, Integer livesKept, Integer bucketsKept, Integer frequency, Integer timeout, Integer threshold, Integer enhancedHistoryInterval, Integer enhancedHistoryBucket, Integer tos, String tag, String owner, Integer numPackets, Integer interval, boolean targetOnly, boolean verifyData, Integer size, List<String> lsrPathList, String vrf) {
        super(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, vrf);
        // This runs only after super(...), because Java requires the superclass constructor first,
        // so the superclass receives destAddress before this check sees it.
        ValidationUtils.checkNull(destAddress);
        // Assigned here so every instance, including each copy a setter makes, reports
        // PATH_JITTER, whatever value the superclass constructor left.
        this.type = Type.PATH_JITTER;
        this.numPackets = numPackets;
        this.interval = interval;
        this.targetOnly = targetOnly;
        this.verifyData = verifyData;
        this.size = size;
        this.lsrPathList = lsrPathList;
    }

    @Override
    public IpSla setId(String id) {
        // Unlike setDestAddress, this always allocates a new instance, even when the id is
        // unchanged, and it is typed as the IpSla supertype.
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    @Override
    public PathJitterIpSla setDestAddress(String destAddress) {
        // Objects.equals treats two nulls as equal. Setting the same address, or null over null,
        // returns this instance, so callers may get back the identical object.
        if (Objects.equals(this.destAddress, destAddress)) {
            return this;
        }
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    @Override
    public PathJitterIpSla setSourceAddress(String sourceAddress) {
        if (Objects.equals(this.sourceAddress, sourceAddress)) {
            return this;
        }
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    /**
     * Same return-this-if-unchanged rule. For example, calling it with 10 when numPackets is
     * already 10 yields the same object.
     */
    public PathJitterIpSla setNumOfPackets(Integer numPackets) {
        if (Objects.equals(this.numPackets, numPackets)) {
            return this;
        }
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    public Integer getNumOfPackets() {
        return numPackets;
    }

    public PathJitterIpSla setInterval(Integer interval) {
        if (Objects.equals(this.interval, interval)) {
            return this;
        }
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    public Integer getInterval() {
        return interval;
    }

    public PathJitterIpSla setTargetOnly(boolean targetOnly) {
        // The booleans are autoboxed for Objects.equals, which gives the same result as comparing
        // with ==.
        if (Objects.equals(this.targetOnly, targetOnly)) {
            return this;
        }
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    public boolean isTargetOnly() {
        return targetOnly;
    }

    public PathJitterIpSla setVerifyData(boolean verifyData) {
        if (Objects.equals(this.verifyData, verifyData)) {
            return this;
        }
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    public boolean isVerifyData() {
        return verifyData;
    }

    public PathJitterIpSla setSize(Integer size) {
        if (Objects.equals(this.size, size)) {
            return this;
        }
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    public Integer getSize() {
        return size;
    }

    public PathJitterIpSla setLsrPathList(List<String> lsrPathList) {
        // List equality compares elements in order. A different list holding the same addresses in
        // the same order returns this and keeps the old list reference, while the same addresses
        // reordered produce a copy.
        if (Objects.equals(this.lsrPathList, lsrPathList)) {
            return this;
        }
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    public List<String> getLsrPath() {
        return lsrPathList;
    }

    @Override
    public IpSla setFilterType(FilterType filterType) {
        // Filter type, stats history, lives, buckets and enhanced history cannot be changed on
        // this probe. Those fields keep whatever the constructor gave them: NA for the filter type
        // and null for the rest when built through a public constructor.
        throw new UnsupportedOperationException("field not supported for PathJitter.");
    }

    @Override
    public IpSla setHoursOfStatsKept(Integer hoursOfStatsKept) {
        throw new UnsupportedOperationException("field not supported for PathJitter.");
    }

    @Override
    public IpSla setDistOfStatsKept(Integer distOfStatsKept) {
        throw new UnsupportedOperationException("field not supported for PathJitter.");
    }

    @Override
    public IpSla setStatsDistInterval(Integer statsDistInterval) {
        throw new UnsupportedOperationException("field not supported for PathJitter.");
    }

    @Override
    public IpSla setLivesKept(Integer livesKept) {
        throw new UnsupportedOperationException("field not supported for PathJitter.");
    }

    @Override
    public IpSla setBucketsKept(Integer bucketsKept) {
        throw new UnsupportedOperationException("field not supported for PathJitter.");
    }

    @Override
    public IpSla setFrequency(Integer frequency) {
        // Frequency, timeout, threshold, tos, tag and owner setters skip the equality shortcut and
        // always return a fresh copy, typed as IpSla.
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    @Override
    public IpSla setTimeout(Integer timeout) {
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    @Override
    public IpSla setThreshold(Integer threshold) {
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    @Override
    public IpSla setEnhancedHistory(Integer enhancedHistoryInterval, Integer enhancedHistoryBucket) {
        throw new UnsupportedOperationException("field not supported for PathJitter.");
    }

    @Override
    public IpSla setTos(Integer tos) {
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    @Override
    public IpSla setTag(String tag) {
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    @Override
    public IpSla setOwner(String owner) {
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    @Override
    public PathJitterIpSla setVrf(String vrf) {
        // Surrounding whitespace is stripped, so " mgmt " is stored as "mgmt". Null passes through
        // untouched, and a new instance is built even when the value is unchanged.
        if (vrf != null) {
            vrf = vrf.trim();
        }
        return new PathJitterIpSla(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner, numPackets, interval, targetOnly, verifyData, size, lsrPathList, vrf);
    }

    @Override
    public String toString() {
        String lsrPathString = "";
        for (String address : lsrPathList) {
            lsrPathString = lsrPathString + address + " ";
        }
        return "PathJitter[" +
                "id=" + id +
                ",type=" + type +
                ",frequency=" + frequency +
                ",timeout=" + timeout +
                ",threshold=" + threshold +
                ",tos=" + tos +
                ",tag=" + tag +
                ",owner=" + owner +
                ",destAddress=" + destAddress +
                ",sourceAddress=" + sourceAddress +
                ",numPackets=" + numPackets +
                ",interval=" + interval +
                ",targetOnly=" + targetOnly +
                ",verifyData=" + verifyData +
                ",size=" + size +
                ",lsrPath=" + lsrPathString +
                ",vrf=" + vrf +
                ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An instanceof test rather than a getClass comparison, so any PathJitterIpSla subclass
        // instance can compare equal on these fields.
        if (!(o instanceof PathJitterIpSla)) return false;
        PathJitterIpSla other = (PathJitterIpSla) o;
        // The filter type, stats fields and enhanced history are not compared, so two probes
        // differing only there are equal.
        return Objects.equals(id, other.id) &&
                Objects.equals(type, other.type) &&
                Objects.equals(frequency, other.frequency) &&
                Objects.equals(timeout, other.timeout) &&
                Objects.equals(threshold, other.threshold) &&
                Objects.equals(tos, other.tos) &&
                Objects.equals(tag, other.tag) &&
                Objects.equals(owner, other.owner) &&
                Objects.equals(destAddress, other.destAddress) &&
                Objects.equals(sourceAddress, other.sourceAddress) &&
                Objects.equals(numPackets, other.numPackets) &&
                Objects.equals(interval, other.interval) &&
                Objects.equals(targetOnly, other.targetOnly) &&
                Objects.equals(verifyData, other.verifyData) &&
                Objects.equals(size, other.size) &&
                Objects.equals(lsrPathList, other.lsrPathList) &&
                Objects.equals(vrf, other.vrf);
    }

    @Override
    public int hashCode() {
        // The hashes of the fields equals compares are XOR-combined, which keeps it consistent
        // with equals. Equal component hashes cancel: targetOnly and verifyData both true give
        // 1231^1231 = 0, the same as both false (1237^1237), so those cases share a hash and
        // equals must tell them apart.
        return Objects.hashCode(id) ^
                Objects.hashCode(type) ^
                Objects.hashCode(frequency) ^
                Objects.hashCode(timeout) ^
                Objects.hashCode(threshold) ^
                Objects.hashCode(tos) ^
                Objects.hashCode(tag) ^
                Objects.hashCode(owner) ^
                Objects.hashCode(destAddress) ^
                Objects.hashCode(sourceAddress) ^
                Objects.hashCode(numPackets) ^
                Objects.hashCode(interval) ^
                Objects.hashCode(targetOnly) ^
                Objects.hashCode(verifyData) ^
                Objects.hashCode(size) ^
                Objects.hashCode(lsrPathList) ^
                Objects.hashCode(vrf);
    }
}
