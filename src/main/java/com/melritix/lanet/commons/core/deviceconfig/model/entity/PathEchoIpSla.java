/*
 * Holds one path-echo IP SLA probe's settings as a value that never changes after construction:
 * the settings inherited from IpSlaVrf plus an LSR path list, three statistics and history counts,
 * a data-verification flag and a size. The two public constructors fill every unset value with a
 * default from IpSlaConstants and then hand off to the private all-argument constructor. Each set
 * method builds a new instance through that same constructor instead of changing fields, so the
 * result must be kept by the caller. equals, hashCode and toString read the full set of fields, so
 * instances compare by value.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The annotation records that instances must not change after construction; the final fields and
 * copy-on-write setters below are what keep that promise, so any new field must be final and set
 * only in the private constructor.
 */
@Immutable
public class PathEchoIpSla extends IpSlaVrf {

    /**
     * Addresses listed for the probe's path, in order; defaults to an empty list, and toString
     * walks it element by element.
     */
    private final List<String> lsrPathList;
    /**
     * Hops-of-statistics count; the public constructors seed it with
     * IpSlaConstants.PATH_ECHO_HOPS_OF_STATS_KEPT.
     */
    private final Integer hopsOfStatsKept;
    /**
     * Paths-of-statistics count; the public constructors seed it with
     * IpSlaConstants.PATH_ECHO_PATHS_OF_STATS_KEPT.
     */
    private final Integer pathsOfStatsKept;
    /**
     * History-samples count; the public constructors seed it with
     * IpSlaConstants.PATH_ECHO_SAMPLES_OF_HISTORY_KEPT.
     */
    private final Integer samplesOfHistoryKept;
    /**
     * Primitive flag, so it is never null; the public constructors start it at false.
     */
    private final boolean verifyData;
    /**
     * Size value; the public constructors seed it with IpSlaConstants.SIZE_DEFAULT.
     */
    private final Integer size;

    /**
     * Builds a probe with only an id and destination; the source address and vrf are null,
     * enhanced history, tos, tag and owner are null, the path list is empty, and every count comes
     * from IpSlaConstants.
     */
    public PathEchoIpSla(String id, String destAddress) {
        this(id, null, destAddress,
                FilterType.NONE,
                IpSlaConstants.HOURS_OF_STATS_KEPT, IpSlaConstants.DIST_OF_STATS_KEPT, IpSlaConstants.STATS_DIST_INTERVAL,
                IpSlaConstants.LIVES_KEPT, IpSlaConstants.BUCKETS_KEPT, IpSlaConstants.FREQUENCY_DEFAULT,
                IpSlaConstants.TIMEOUT, IpSlaConstants.THRESHOLD,
                null, null,
                null, null, null, Collections.EMPTY_LIST,
                IpSlaConstants.PATH_ECHO_HOPS_OF_STATS_KEPT, IpSlaConstants.PATH_ECHO_PATHS_OF_STATS_KEPT,
                IpSlaConstants.PATH_ECHO_SAMPLES_OF_HISTORY_KEPT,
                false, IpSlaConstants.SIZE_DEFAULT, null);
    }

    /**
     * Same defaults as the two-argument constructor but with a source address; note the public
     * order is id, destination, source while the private constructor takes id, source,
     * destination, so the arguments are swapped when passed on.
     */
    public PathEchoIpSla(String id, String destAddress, String sourceAddress) {
        this(id, sourceAddress, destAddress,
                FilterType.NONE,
                IpSlaConstants.HOURS_OF_STATS_KEPT, IpSlaConstants.DIST_OF_STATS_KEPT, IpSlaConstants.STATS_DIST_INTERVAL,
                IpSlaConstants.LIVES_KEPT, IpSlaConstants.BUCKETS_KEPT, IpSlaConstants.FREQUENCY_DEFAULT,
                IpSlaConstants.TIMEOUT, IpSlaConstants.THRESHOLD,
                null, null,
                null, null, null, Collections.EMPTY_LIST,
                IpSlaConstants.PATH_ECHO_HOPS_OF_STATS_KEPT, IpSlaConstants.PATH_ECHO_PATHS_OF_STATS_KEPT,
                IpSlaConstants.PATH_ECHO_SAMPLES_OF_HISTORY_KEPT,
                false, IpSlaConstants.SIZE_DEFAULT, null);
    }

    /**
     * Single point through which every instance is made, including every copy returned by a
     * setter, so any rule applied here holds for all instances; a new field needs a parameter here
     * and must be passed through every constructor call in this class.
     */
    private PathEchoIpSla(String id, String sourceAddress, String destAddress,
                          FilterType filterType,
                          Integer hoursOfStatsKept, Integer distOfStatsKept, Integer statsDistInterval,
                          Integer livesKept, Integer bucketsKept, Integer frequency, Integer timeout, Integer threshold,
                          Integer enhancedHistoryInterval, Integer enhancedHistoryBucket,
                          Integer tos, String tag, String owner, List<String> lsrPathList,
                          Integer hopsOfStatsKept, Integer pathsOfStatsKept, Integer samplesOfHistoryKept,
                          boolean verifyData, Integer size, String vrf) {

        // Java requires the superclass call first, so the inherited fields, including destAddress,
        // are stored before the null check below runs.
        super(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, vrf);
        // ValidationUtils.checkNull is called on destAddress, so a destination is expected for
        // every instance, including those produced by setDestAddress.
        ValidationUtils.checkNull(destAddress);

        // type is an inherited field; setting it here marks every instance and every setter copy
        // as PATH_ECHO, whatever the superclass put there.
        this.type = Type.PATH_ECHO;
        // The list reference passed in is stored as is; no copy is made in this constructor.
        this.lsrPathList = lsrPathList;
        this.hopsOfStatsKept = hopsOfStatsKept;
        this.pathsOfStatsKept = pathsOfStatsKept;
        this.samplesOfHistoryKept = samplesOfHistoryKept;
        this.verifyData = verifyData;
        this.size = size;
    }

    /**
     * Always returns a new instance, even when the id is unchanged, so callers must use the
     * returned object rather than this one.
     */
    @Override
    public IpSla setId(String id) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns this instance itself when the destination is equal (null equals null via
     * Objects.equals), so a reference comparison by the caller shows whether anything changed; a
     * differing value yields a new copy.
     */
    @Override
    public IpSla setDestAddress(String destAddress) {
        if (Objects.equals(this.destAddress, destAddress)) {
            return this;
        }
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Same short-circuit as setDestAddress: an equal source address, null included, returns this,
     * otherwise a copy with only the source replaced.
     */
    @Override
    public IpSla setSourceAddress(String sourceAddress) {
        if (Objects.equals(this.sourceAddress, sourceAddress)) {
            return this;
        }
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Objects.equals compares lists element by element, so passing a different list object with
     * the same addresses in the same order still returns this instance.
     */
    public PathEchoIpSla setLsrPathList(List<String> lsrPathList) {
        if (Objects.equals(this.lsrPathList, lsrPathList)) {
            return this;
        }
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns the stored list reference directly, the same object given to the constructor or to
     * setLsrPathList.
     */
    public List<String> getLsrPath() {
        return lsrPathList;
    }

    /**
     * An equal count, including null against null, returns this; otherwise every other field is
     * carried into a new instance unchanged.
     */
    public PathEchoIpSla setHopsOfStatsKept(Integer hopsOfStatsKept) {
        if (Objects.equals(this.hopsOfStatsKept, hopsOfStatsKept)) {
            return this;
        }
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * May be null when a caller set it to null through setHopsOfStatsKept.
     */
    public Integer getHopsOfStatsKept() {
        return hopsOfStatsKept;
    }

    /**
     * Returns this on an equal value, otherwise a copy with only pathsOfStatsKept replaced.
     */
    public PathEchoIpSla setPathsOfStatsKept(Integer pathsOfStatsKept) {
        if (Objects.equals(this.pathsOfStatsKept, pathsOfStatsKept)) {
            return this;
        }
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * May be null when a caller set it to null through setPathsOfStatsKept.
     */
    public Integer getPathsOfStatsKept() {
        return pathsOfStatsKept;
    }

    /**
     * Returns this on an equal value, otherwise a copy with only samplesOfHistoryKept replaced.
     */
    public PathEchoIpSla setSamplesOfHistoryKept(Integer samplesOfHistoryKept) {
        if (Objects.equals(this.samplesOfHistoryKept, samplesOfHistoryKept)) {
            return this;
        }
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * May be null when a caller set it to null through setSamplesOfHistoryKept.
     */
    public Integer getSamplesOfHistoryKept() {
        return samplesOfHistoryKept;
    }

    /**
     * The boolean arguments are boxed for Objects.equals, which here acts like ==;
     * setVerifyData(false) on a default instance returns that same instance.
     */
    public PathEchoIpSla setVerifyData(boolean verifyData) {
        if (Objects.equals(this.verifyData, verifyData)) {
            return this;
        }
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Defaults to false when built through either public constructor.
     */
    public boolean isVerifyData() {
        return verifyData;
    }

    /**
     * Returns this on an equal value, otherwise a copy with only size replaced.
     */
    public PathEchoIpSla setSize(Integer size) {
        if (Objects.equals(this.size, size)) {
            return this;
        }
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * The return type narrows IpSla to PathEchoIpSla, so calls to other PathEchoIpSla setters can
     * follow directly on the result.
     */
    @Override
    public PathEchoIpSla setVrf(String vrf) {
        // Trims surrounding whitespace only when a value is given, so " mgmt " is stored as "mgmt"
        // while null stays null; there is no equality check, so a new instance comes back every
        // time.
        if (vrf != null) {
            vrf = vrf.trim();
        }
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns null only if a caller stored null through setSize.
     */
    public Integer getSize() {
        return size;
    }

    @Override
    public String toString() {
        String lsrPathString = "";
        // Iterates lsrPathList directly, so it relies on the list being non-null, as both public
        // constructors ensure with an empty list.
        for (String address : lsrPathList) {
            lsrPathString = lsrPathString.concat(address + " ");
        }
        return "PathEchoIpSla["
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
                + ",tos=" + tos
                + ",tag=" + tag
                + ",owner=" + owner
                + ",destAddress=" + destAddress
                + ",sourceAddress=" + sourceAddress
                + ",lsrPath=" + lsrPathString
                + ",hopsOfStatsKept=" + hopsOfStatsKept
                + ",pathsOfStatsKept=" + pathsOfStatsKept
                + ",samplesOfHistoryKept=" + samplesOfHistoryKept
                + ",verifyData=" + verifyData
                + ",size=" + size
                + ",vrf=" + vrf
                + "]";
    }

    /**
     * Compares id, type, the inherited settings and every field of this class with Objects.equals,
     * so nulls on both sides count as equal; a field added to the class must be added here and in
     * hashCode to keep the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test also rejects null, so equals(null) returns false without reaching
        // the field comparisons.
        if (!(o instanceof PathEchoIpSla)) return false;
        PathEchoIpSla other = (PathEchoIpSla) o;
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
                Objects.equals(this.tos, other.tos) &&
                Objects.equals(this.tag, other.tag) &&
                Objects.equals(this.owner, other.owner) &&
                Objects.equals(this.enhancedHistoryBucket, other.enhancedHistoryBucket) &&
                Objects.equals(this.enhancedHistoryInterval, other.enhancedHistoryInterval) &&
                Objects.equals(this.destAddress, other.destAddress) &&
                Objects.equals(this.sourceAddress, other.sourceAddress) &&
                Objects.equals(this.filterType, other.filterType) &&
                Objects.equals(this.lsrPathList, other.lsrPathList) &&
                Objects.equals(this.hopsOfStatsKept, other.hopsOfStatsKept) &&
                Objects.equals(this.pathsOfStatsKept, other.pathsOfStatsKept) &&
                Objects.equals(this.samplesOfHistoryKept, other.samplesOfHistoryKept) &&
                Objects.equals(this.verifyData, other.verifyData) &&
                Objects.equals(this.size, other.size) &&
                Objects.equals(this.vrf, other.vrf);
    }

    /**
     * Folds the hash of each field compared in equals together with XOR, so two equal instances
     * always produce the same hash; for example, field hashes of 5 and 3 combine to 6.
     */
    @Override
    public int hashCode() {
        // Objects.hashCode maps null to 0, which leaves the running XOR unchanged, and the boxed
        // verifyData contributes Boolean's 1231 for true or 1237 for false.
        int iid = Objects.hashCode(id) ^ Objects.hashCode(type) ^
                Objects.hashCode(this.filterType) ^
                Objects.hashCode(this.hoursOfStatsKept) ^
                Objects.hashCode(this.distOfStatsKept) ^
                Objects.hashCode(this.statsDistInterval) ^
                Objects.hashCode(this.livesKept) ^
                Objects.hashCode(this.bucketsKept) ^
                Objects.hashCode(this.frequency) ^
                Objects.hashCode(this.timeout) ^
                Objects.hashCode(this.threshold) ^
                Objects.hashCode(this.tos) ^
                Objects.hashCode(this.tag) ^
                Objects.hashCode(this.owner) ^
                Objects.hashCode(this.enhancedHistoryBucket) ^
                Objects.hashCode(this.enhancedHistoryInterval) ^
                Objects.hashCode(this.destAddress) ^
                Objects.hashCode(this.sourceAddress) ^
                Objects.hashCode(this.filterType) ^
                Objects.hashCode(this.lsrPathList) ^
                Objects.hashCode(this.hopsOfStatsKept) ^
                Objects.hashCode(this.pathsOfStatsKept) ^
                Objects.hashCode(this.samplesOfHistoryKept) ^
                Objects.hashCode(this.verifyData) ^
                Objects.hashCode(this.size) ^
                Objects.hashCode(this.vrf);
        return iid;
    }

    /**
     * Unlike the setters above, this and the remaining setters skip the equality check and return
     * a new instance even for an unchanged value, so a reference comparison shows a difference
     * while equals still holds.
     */
    @Override
    public IpSla setFilterType(FilterType filterType) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns a copy with only hoursOfStatsKept replaced; all other fields, including the
     * path-echo ones, carry over.
     */
    @Override
    public IpSla setHoursOfStatsKept(Integer hoursOfStatsKept) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns a copy with only distOfStatsKept replaced.
     */
    @Override
    public IpSla setDistOfStatsKept(Integer distOfStatsKept) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns a copy with only statsDistInterval replaced.
     */
    @Override
    public IpSla setStatsDistInterval(Integer statsDistInterval) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns a copy with only livesKept replaced.
     */
    @Override
    public IpSla setLivesKept(Integer livesKept) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns a copy with only bucketsKept replaced.
     */
    @Override
    public IpSla setBucketsKept(Integer bucketsKept) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns a copy with only frequency replaced.
     */
    @Override
    public IpSla setFrequency(Integer frequency) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns a copy with only timeout replaced.
     */
    @Override
    public IpSla setTimeout(Integer timeout) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns a copy with only threshold replaced.
     */
    @Override
    public IpSla setThreshold(Integer threshold) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Replaces the interval and the bucket together in one copy; the arguments go to the
     * constructor in interval-then-bucket order, matching its parameters.
     */
    @Override
    public IpSla setEnhancedHistory(Integer enhancedHistoryInterval, Integer enhancedHistoryBucket) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns a copy with only tos replaced; the public constructors leave tos null.
     */
    @Override
    public IpSla setTos(Integer tos) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns a copy with only tag replaced; the public constructors leave tag null.
     */
    @Override
    public IpSla setTag(String tag) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }

    /**
     * Returns a copy with only owner replaced; like every setter here it passes the path-echo
     * fields through unchanged, so none of them can be lost by changing an inherited setting.
     */
    @Override
    public IpSla setOwner(String owner) {
        return new PathEchoIpSla(id, sourceAddress, destAddress,
                filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket, tos,
                tag, owner, lsrPathList, hopsOfStatsKept, pathsOfStatsKept,
                samplesOfHistoryKept, verifyData, size, vrf);
    }
}
