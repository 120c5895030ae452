package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Immutable: every setter below returns a new instance built through the private constructor, and
 * the receiver is never changed. A new field therefore has to be threaded through that
 * constructor, every copy call, equals, hashCode and toString, or copies will silently drop it.
 */
@Immutable
public final class HttpIpSla extends IpSla {

    private final boolean get;
    private final Integer sourcePort;
    private final String nameServer;
    private final String version;
    private final boolean cache;
    private final String proxy;

    /**
     * Minimal form: issues a GET, caching off, and no source address, port, name server, version
     * or proxy. Statistics settings come from IpSlaConstants, and the timeout uses the
     * HTTP-specific default rather than a generic one.
     */
    public HttpIpSla(String id, String url) {
        this(id,null,url, IpSla.FilterType.NA,IpSlaConstants.HOURS_OF_STATS_KEPT, IpSlaConstants.DIST_OF_STATS_KEPT, IpSlaConstants.STATS_DIST_INTERVAL,null,null,IpSlaConstants.FREQUENCY_DEFAULT,IpSlaConstants.HTTP_OPERATION_TIMEOUT,IpSlaConstants.THRESHOLD,null,null,null,null,null,true,null,null,null,false,null);
    }

    /**
     * Parameter order here is (id, get, url, sourceAddress, ...), while the private constructor
     * takes sourceAddress before url. Keep this in mind when forwarding. livesKept, bucketsKept,
     * enhanced history, tos, tag and owner all start as null.
     */
    public HttpIpSla(String id, boolean get, String url, String sourceAddress, Integer sourcePort, String nameServer, String version, boolean cache, String proxy) {
        this(id,sourceAddress,url, IpSla.FilterType.NA,IpSlaConstants.HOURS_OF_STATS_KEPT, IpSlaConstants.DIST_OF_STATS_KEPT, IpSlaConstants.STATS_DIST_INTERVAL,null,null,IpSlaConstants.FREQUENCY_DEFAULT,IpSlaConstants.HTTP_OPERATION_TIMEOUT,IpSlaConstants.THRESHOLD,null,null,null,null,null,get,sourcePort,nameServer,version,cache,proxy);
    }

    /**
     * Single point through which every instance is built, so the check, the forced type and the
     * port normalisation below apply to every copy as well.
     */
    private HttpIpSla(String id, String sourceAddress, String url, IpSla.FilterType filterType, Integer hoursOfStatsKept, Integer distOfStatsKept, Integer statsDistInterval, Integer livesKept, Integer bucketsKept, Integer frequency, Integer timeout, Integer threshold, Integer enhancedHistoryInterval, Integer enhancedHistoryBucket, Integer tos, String tag, String owner, boolean get, Integer sourcePort, String nameServer, String version, boolean cache, String proxy) {
        super(id, sourceAddress, url, filterType,hoursOfStatsKept, distOfStatsKept, statsDistInterval, livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket, tos, tag, owner);

        // The url is stored in the inherited destAddress, so it can only be checked once super has
        // run. setDestAddress goes through this check again.
        ValidationUtils.checkNull(destAddress);

        // Overwrites whatever super assigned, so every instance of this class reports Type.HTTP.
        this.type = IpSla.Type.HTTP;
        this.get = get;
        // Zero and null both mean "no source port". For example, a port of 0 is stored as null, so
        // getSourcePort() returns null and the instance equals one built with null.
        this.sourcePort = (sourcePort != null && sourcePort != 0)? sourcePort : null;
        this.nameServer = nameServer;
        this.version = version;
        this.cache = cache;
        this.proxy = proxy;
    }

    /**
     * @return A boolean value indicating whether this operation will perform an HTTP GET request or
     * a HEAD request on the URL specified.
     * A value of true indicates a GET request and a value of false indicates a HEAD request.
     */
    public boolean isGet() {
        return get;
    }

    /**
     * Returns a copy of this object with the modified id
     *
     * @param id The ID of the ipl.
     * @return copy with the modified id
     */
    @Override
    public IpSla setId(String id) {
        // Passes destAddress in the url slot and leaves every other field unchanged. The sibling
        // setters below follow the same pattern, differing only in the parameter that shadows its
        // field.
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout,
                threshold, enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * Returns a copy of this object with the modified get
     *
     * @param get A boolean value indicating whether this operation will perform an HTTP GET request or
     *            a HEAD request on the URL specified.
     *            A value of true indicates a GET request and a value of false indicates a HEAD request.
     * @return copy with the modified get
     */
    public HttpIpSla setGet(boolean get) {
        // The parameter shadows the field, so the new value is what reaches the constructor, while
        // all other fields are copied from this instance.
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout,
                threshold, enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * Returns a copy of this object with the modified destAddress
     *
     * @param url The url string.
     * @return copy with the modified destAddress
     */
    @Override
    public HttpIpSla setDestAddress(String url) {
        // This is the url setter: the argument takes the destAddress slot, and the constructor
        // re-checks it.
        return new HttpIpSla(id, sourceAddress, url, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout,
                threshold, enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * Returns a copy of this object with the modified sourceAddress
     *
     * @param sourceAddress IP address assigned to the interface on the device. This IP address is used to launch
     *                      the operation but is ignored for media with broadcast/multicast capabilities.
     * @return copy with the modified sourceAddress
     */
    @Override
    public IpSla setSourceAddress(String sourceAddress){
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout,
                threshold, enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * @return The source port number that will be used during the HTTP operation.
     * The port number is a 16-bit unsigned integer number with a predefined range of (1-65535).
     * Note: The specification of the source port number is optional.
     */
    public Integer getSourcePort() {
        return sourcePort;
    }

    /**
     * Returns a copy of this object with the modified sourcePort
     *
     * @param sourcePort The source port number that will be used during the HTTP operation.
     *                   The port number is a 16-bit unsigned integer number with a predefined range of (1-65535).
     *                   Note: The specification of the source port number is optional.
     * @return copy with the modified sourcePort
     */
    public IpSla setSourcePort(Integer sourcePort) {
        // Passing 0 here clears the port, because the constructor stores 0 as null.
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout,
                threshold, enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * @return IP address of the name server. This IP address is used to resolve the URL specified in a Domain Name System (DNS) server.
     * Note: The specification of the IP address of the name server is optional.
     */
    public String getNameServerAddress() {
        return nameServer;
    }

    /**
     * Returns a copy of this object with the modified nameServerAddress
     *
     * @param nameServer The IP address of the name server. This IP address is used to resolve the URL specified in a Domain Name System (DNS) server.
     *                   Note: The specification of the IP address of the name server is optional.
     * @return copy with the modified nameServerAddress
     */
    public IpSla setNameServerAddress(String nameServer) {
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout,
                threshold, enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * @return The HTTP version.
     * The version number is expressed in the format ab where "a" represents the major version number
     * and "b" represents the minor version number.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns a copy of this object with the modified version
     *
     * @param version for an HTTP operation. The version number is expressed in the format ab where "a" represents the major version number
     *                and "b" represents the minor version number.
     * @return copy with the modified version
     */
    public IpSla setVersion(String version) {
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout,
                threshold, enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * @return A boolean value indicating whether this operation will enable or disable the caching of HTTP response information.
     * A value of true indicate that caching will be enabled and a value of false indicate that caching will be disabled.

     * Note: The modification of the cache parameter will be accepted only if the HTTP operation has not been previously configured.
     */
    public boolean isCache() {
        return cache;
    }

    /**
     * Returns a copy of this object with the modified cache
     *
     * @param cache if the caching of HTTP response information.
     *              A value of true indicate that caching will be enabled and a value of false indicate that caching will be disabled.

     *              Note: The modification of the cache parameter will be accepted only if the HTTP operation has not been previously configured.
     * @return copy with the modified cache
     */
    public IpSla setCache(boolean cache) {
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout,
                threshold, enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * @return IP address of a proxy server for an HTTP operation.
     * Note: The specification of the IP address of a proxy server is optional.
     */
    public String getProxy() {
        return proxy;
    }

    /**
     * Returns a copy of this object with the modified proxy
     *
     * @param proxy An IP address of a proxy server for an HTTP operation.
     *              Note: The specification of the IP address of a proxy server is optional.
     * @return copy with the modified proxy
     */
    public IpSla setProxy(String proxy){
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout,
                threshold, enhancedHistoryInterval,
                enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * The Filter Type is Not Available
     *
     * @param filterType The type of address to filter replies (source address).
     * @return This method throws an exception.
     */
    @Override
    public IpSla setFilterType(FilterType filterType) {
        // Always throws. Both public constructors pass FilterType.NA and every copy carries
        // filterType forward, so an instance built through this class keeps NA.
        throw new IllegalArgumentException("Filter Type for HttpIpSla cannot be set.");
    }

    /**
     * Returns a copy of this object with the modified hoursOfStatsKept
     *
     * @param hoursOfStatsKept The maximum number of hours in which statistical data can be kept.
     * @return copy with the modified hoursOfStatsKept
     */
    @Override
    public IpSla setHoursOfStatsKept(Integer hoursOfStatsKept) {
        // As with the other copies, only hoursOfStatsKept changes, and every other field is
        // carried over as is.
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * Returns a copy of this object with the modified distOfStatsKept
     *
     * @param distOfStatsKept The maximum number of statistics distributions that can be kept.
     * @return copy with the modified distOfStatsKept
     */
    @Override
    public IpSla setDistOfStatsKept(Integer distOfStatsKept) {
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * Returns a copy of this object with the modified statsDistInterval
     *
     * @param statsDistInterval The time interval of a statistics distribution.
     * @return copy with the modified statsDistInterval
     */
    @Override
    public IpSla setStatsDistInterval(Integer statsDistInterval) {
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);

    }

    /**
     * Returns a copy of this object with the modified livesKept
     *
     * @param livesKept The number of lifes of an operation in which data is kept.
     * @return copy with the modified livesKept
     */
    @Override
    public IpSla setLivesKept(Integer livesKept) {
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * Returns a copy of this object with the modified bucketsKept
     *
     * @param bucketsKept The maximum number of buckets in which data is kept.
     * @return copy with the modified bucketsKept
     */
    @Override
    public IpSla setBucketsKept(Integer bucketsKept) {
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * Returns a copy of this object with the modified frequency
     *
     * @param frequency wait time between iterations with the destination of an IPSLA operation.
     * @return copy with the modified frequency
     */
    @Override
    public IpSla setFrequency(Integer frequency) {
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * Returns a copy of this object with the modified timeout
     *
     * @param timeout The object waits this time for an IPSLA operation to be completed
     * @return copy with the modified timeout
     */
    @Override
    public IpSla setTimeout(Integer timeout) {
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * Returns a copy of this object with the modified threshold
     *
     * @param threshold The threshold of the operation.
     * @return copy with the modified threshold
     */
    @Override
    public IpSla setThreshold(Integer threshold) {
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * Returns a copy of this object with the modified enhancedHistory
     *
     * @param enhancedHistoryInterval The interval during which data is gathered.
     * @param enhancedHistoryBucket   The maximum number of buckets in which data is kept.
     * @return copy with the modified enhancedHistory
     */
    @Override
    public IpSla setEnhancedHistory(Integer enhancedHistoryInterval, Integer enhancedHistoryBucket) {
        // Both enhanced-history values are replaced together; there is no way to change just one
        // of them.
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * Returns a copy of this object with the modified tos
     *
     * @param tos Type of Service parameter in the IP header.
     * @return copy with the modified tos
     */
    @Override
    public IpSla setTos(Integer tos) {
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * Returns a copy of this object with the modified tag
     *
     * @param tag A description of the IPSLA.
     * @return copy with the modified tag
     */
    @Override
    public IpSla setTag(String tag) {
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * Returns a copy of this object with the modified owner
     *
     * @param owner The originator of the operation.
     * @return copy with the modified owner
     */
    @Override
    public IpSla setOwner(String owner) {
        return new HttpIpSla(id, sourceAddress, destAddress, filterType,
                hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold,
                enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner, get, sourcePort, nameServer, version, cache, proxy);
    }

    /**
     * destAddress is printed under the label "url", matching the name used by the public
     * constructors.
     */
    @Override
    public String toString() {
        return "HttpIpSla[" +
                "id=" + id + ',' +
                "type=" + type + ',' +
                "filterType=" + filterType + ',' +
                "hoursOfStatsKept=" + hoursOfStatsKept + ',' +
                "distOfStatsKept=" + distOfStatsKept + ',' +
                "statsDistInterval=" + statsDistInterval + ',' +
                "livesKept=" + livesKept + ',' +
                "bucketsKept=" + bucketsKept + ',' +
                "frequency=" + frequency + ',' +
                "timeout=" + timeout + ',' +
                "threshold=" + threshold + ',' +
                "enhancedHistoryInterval=" + enhancedHistoryInterval + ',' +
                "enhancedHistoryBucket=" + enhancedHistoryBucket + ',' +
                "tos=" + tos + ',' +
                "tag=" + tag + ',' +
                "owner=" + owner + ',' +
                "get=" + get + ',' +
                "url=" + destAddress + ',' +
                "sourceAddress=" + sourceAddress + ',' +
                "sourcePort=" + sourcePort + ',' +
                "nameServer=" + nameServer + ',' +
                "version=" + version + ',' +
                "cache=" + cache + ',' +
                "proxy=" + proxy +
                ']';
    }

    /**
     * The class is final, so the instanceof check cannot admit a subclass and equality stays
     * symmetric. The boolean fields are compared through Objects.equals after autoboxing, which
     * gives the same result as ==.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HttpIpSla)) return false;
        final HttpIpSla other = (HttpIpSla) o;
        return Objects.equals(id, other.id) &&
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
                Objects.equals(owner, other.owner) &&
                Objects.equals(get, other.get) &&
                Objects.equals(destAddress, other.destAddress) &&
                Objects.equals(sourceAddress, other.sourceAddress) &&
                Objects.equals(sourcePort, other.sourcePort) &&
                Objects.equals(nameServer, other.nameServer) &&
                Objects.equals(version, other.version) &&
                Objects.equals(cache, other.cache) &&
                Objects.equals(proxy, other.proxy);
    }

    /**
     * XOR of the same fields that equals compares, so equal instances always hash alike. The
     * boolean fields contribute Boolean.hashCode: 1231 for true and 1237 for false. As a result,
     * swapping the values of get and cache leaves the hash unchanged, which only adds a collision.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(id) ^ Objects.hashCode(type) ^ Objects.hashCode(filterType)
                ^ Objects.hashCode(hoursOfStatsKept) ^ Objects.hashCode(distOfStatsKept) ^ Objects.hashCode(statsDistInterval)
                ^ Objects.hashCode(livesKept) ^ Objects.hashCode(bucketsKept) ^ Objects.hashCode(frequency) ^ Objects.hashCode(timeout)
                ^ Objects.hashCode(threshold) ^ Objects.hashCode(enhancedHistoryInterval) ^ Objects.hashCode(enhancedHistoryBucket)
                ^ Objects.hashCode(tos) ^ Objects.hashCode(tag) ^ Objects.hashCode(owner)
                ^ Objects.hashCode(get) ^ Objects.hashCode(destAddress) ^ Objects.hashCode(sourceAddress)
                ^ Objects.hashCode(sourcePort) ^ Objects.hashCode(nameServer) ^  Objects.hashCode(version)
                ^ Objects.hashCode(cache) ^ Objects.hashCode(proxy);
    }

}
