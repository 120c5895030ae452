/*
 * Turns one IP SLA entity into an ordered, immutable list of typed, labeled properties, with a
 * separate list layout for each operation type. The public entry point reads the entity's type,
 * casts the entity to the matching subclass and hands it to one private builder. Each builder
 * reads the entity's getters and fills in a few values: a zero source port becomes null, and
 * missing advantage-factor and enhanced-history values get defaults. It wraps every value in an
 * IpSlaProperty tagged with a constant of the nested IpSlaPropertyType enum. Some properties are
 * linked: URL properties get child properties, and properties record, by enum name, which other
 * properties depend on them. The enum holds each property's label, help text, value class, unit
 * and category.
 */
package com.melritix.lanet.client.ui.ipsla.configure;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DhcpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DnsIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FtpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UdpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;

import java.util.Arrays;

import static com.melritix.lanet.client.ui.ipsla.configure.IpSlaProperties.IpSlaPropertyType.*;

/**
 * Every builder below starts its list with ID and PROTOCOL_TYPE, both built with a false third
 * argument, so those two entries lead each list. The flag on the other entries varies from builder
 * to builder.
 */
public class IpSlaProperties {

    /**
     * Passes a null group frequency, so each builder that takes one shows the operation's own
     * frequency and gives FREQUENCY a true flag.
     */
    public static ImmutableList<IpSlaProperty> makeIpSlaProperties(IpSla ipsla) {
        return makeIpSlaProperties(ipsla, null);
    }

    /**
     * Dispatches on the entity's type to exactly one builder and returns its list unchanged. When
     * groupFrequency is non-null, every builder except the UNKNOWN one shows it in place of the
     * entity's own frequency.
     */
    public static ImmutableList<IpSlaProperty> makeIpSlaProperties(IpSla ipsla, Integer groupFrequency) {
        ImmutableList<IpSlaProperty> properties;

        // A null entity gives an empty list rather than an exception, so callers can pass an
        // absent selection straight through.
        if (ipsla == null) {
            properties = CollectionUtils.emptyImmutableList();
        } else {
            // The type returned by the entity decides both the builder and the cast below. If an
            // entity reported a type that does not match its runtime class, the cast would throw
            // ClassCastException.
            IpSla.Type type = ipsla.getType();
            switch (type) {
                case DNS:
                    properties = makeDnsProperties((DnsIpSla) ipsla, groupFrequency);
                    break;
                case DHCP:
                    properties = makeDhcpProperties((DhcpIpSla) ipsla, groupFrequency);
                    break;
                case FTP:
                    properties = makeFtpProperties((FtpIpSla) ipsla, groupFrequency);
                    break;
                case HTTP:
                    properties = makeHttpProperties((HttpIpSla) ipsla, groupFrequency);
                    break;
                case JITTER:
                    properties = makeJitterProperties((JitterIpSla) ipsla, groupFrequency);
                    break;
                case VIDEO:
                    properties = makeVideoProperties((VideoIpSla) ipsla, groupFrequency);
                    break;
                case ECHO:
                    properties = makeEchoProperties((IcmpEchoIpSla) ipsla, groupFrequency);
                    break;
                case ICMP_JITTER:
                    properties = makeIcmpJitterProperties((IcmpJitterIpSla) ipsla, groupFrequency);
                    break;
                case UDP_ECHO:
                    properties = makeUdpEchoProperties((UdpEchoIpSla) ipsla, groupFrequency);
                    break;
                case PATH_ECHO:
                    properties = makePathEchoProperties((PathEchoIpSla) ipsla, groupFrequency);
                    break;
                case PATH_JITTER:
                    properties = makePathJitterProperties((PathJitterIpSla) ipsla, groupFrequency);
                    break;
                // The UNKNOWN builder takes no group frequency, so a group frequency passed in is
                // ignored for this type.
                case UNKNOWN:
                    properties = makeUnknownProperties((UnknownIpSla) ipsla);
                    break;
                // Any type constant not handled above falls through to an empty list, the same
                // result as a null entity.
                default:
                    properties = CollectionUtils.emptyImmutableList();
            }
        }

        return properties;
    }

    /**
     * Builds the DNS layout: addressing, name server, history and statistics settings, then
     * frequency, timeout and threshold.
     */
    private static ImmutableList<IpSlaProperty> makeDnsProperties(DnsIpSla dns, Integer groupFrequency) {
        Integer sourcePort = null;
        // A stored source port of 0 is shown as null, which matches the SOURCE_PORT help text
        // "Leave blank or enter 0 for no source port". For example, 0 becomes null, 5000 stays
        // 5000, and null stays null.
        if (dns.getSourcePort() != null) {
            sourcePort = dns.getSourcePort() == 0 ? null : dns.getSourcePort();
        }

        // FREQUENCY follows the same rule in every builder that receives groupFrequency. For
        // example, with groupFrequency 300 and an entity frequency of 60, the entry holds 300 with
        // a false flag; with groupFrequency null, it holds 60 with a true flag.
        return CollectionUtils.toImmutableList(Arrays.asList(
            new IpSlaProperty(ID, dns.getId(), false),
            new IpSlaProperty(PROTOCOL_TYPE, dns.getType(), false),
            new IpSlaProperty(OWNER, dns.getOwner(), true),
            new IpSlaProperty(TAG, dns.getTag(), true),
            new IpSlaProperty(DESTINATION_IP, dns.getDestAddress(), true),
            new IpSlaProperty(SOURCE_IP, dns.getSourceAddress(), true),
            new IpSlaProperty(SOURCE_PORT, sourcePort, true),
            new IpSlaProperty(NAME_SERVER_IP, dns.getNameServerAddress(), true),
            new IpSlaProperty(FILTER_TYPE, dns.getFilterType(), true),
            new IpSlaProperty(HOURS_OF_STATS, dns.getHoursOfStatsKept(), true),
            new IpSlaProperty(DIST_OF_STATS, dns.getDistOfStatsKept(), true),
            new IpSlaProperty(STAT_DIST_INTERVAL, dns.getStatsDistInterval(), true),
            new IpSlaProperty(LIVES, dns.getLivesKept(), true),
            new IpSlaProperty(BUCKETS, dns.getBucketsKept(), true),
            new IpSlaProperty(FREQUENCY, groupFrequency == null ? dns.getFrequency() : groupFrequency, groupFrequency == null),
            new IpSlaProperty(TIMEOUT, dns.getTimeout(), true),
            new IpSlaProperty(THRESHOLD, dns.getThreshold(), true)
        ));
    }

    /**
     * Builds the DHCP layout. Unlike DNS, it has no source port entry, and it adds circuit ID,
     * remote ID and subnet mask, each passed through unchanged from the entity.
     */
    private static ImmutableList<IpSlaProperty> makeDhcpProperties(DhcpIpSla dhcp, Integer groupFrequency) {
        return CollectionUtils.toImmutableList(Arrays.asList(
            new IpSlaProperty(ID, dhcp.getId(), false),
            new IpSlaProperty(PROTOCOL_TYPE, dhcp.getType(), false),
            new IpSlaProperty(OWNER, dhcp.getOwner(), true),
            new IpSlaProperty(TAG, dhcp.getTag(), true),
            new IpSlaProperty(DESTINATION_IP, dhcp.getDestAddress(), true),
            new IpSlaProperty(SOURCE_IP, dhcp.getSourceAddress(), true),
            new IpSlaProperty(CIRCUIT_ID, dhcp.getCircuitId(), true),
            new IpSlaProperty(REMOTE_ID, dhcp.getRemoteId(), true),
            new IpSlaProperty(SUBNET_MASK, dhcp.getSubnetMask(), true),
            new IpSlaProperty(FILTER_TYPE, dhcp.getFilterType(), true),
            new IpSlaProperty(HOURS_OF_STATS, dhcp.getHoursOfStatsKept(), true),
            new IpSlaProperty(DIST_OF_STATS, dhcp.getDistOfStatsKept(), true),
            new IpSlaProperty(STAT_DIST_INTERVAL, dhcp.getStatsDistInterval(), true),
            new IpSlaProperty(LIVES, dhcp.getLivesKept(), true),
            new IpSlaProperty(BUCKETS, dhcp.getBucketsKept(), true),
            new IpSlaProperty(FREQUENCY, groupFrequency == null ? dhcp.getFrequency() : groupFrequency, groupFrequency == null),
            new IpSlaProperty(TIMEOUT, dhcp.getTimeout(), true),
            new IpSlaProperty(THRESHOLD, dhcp.getThreshold(), true)
        ));
    }

    /**
     * Builds the FTP layout. The destination address is parsed into login parts that become
     * children of a single FTP_URL property, and that property's value is rebuilt from them.
     */
    private static ImmutableList<IpSlaProperty> makeFtpProperties(FtpIpSla ftp, Integer groupFrequency) {
        // The entity's destination address is parsed once here. The children below take their
        // starting values from this parsed form, not from the raw string.
        UrlString url = new UrlString(ftp.getDestAddress());
        // Created with only its type; its value is set further down, after the child values exist,
        // because it is assembled from them.
        IpSlaProperty urlProperty = new IpSlaProperty(FTP_URL);
        boolean useDefault = url.isUseDefaultLogin();
        // The use-default-login flag is shown as its own child property, and its value decides the
        // flag passed to the username and password entries.
        IpSlaProperty isUseDefault = new IpSlaProperty(IS_USE_DEFAUL, useDefault, true);
        // Username and password get the opposite flag of useDefault. When the default login is
        // used, both get false; otherwise both get true.
        IpSlaProperty username = new IpSlaProperty(USERNAME, url.getUsername(), !useDefault);
        IpSlaProperty password = new IpSlaProperty(PASSWORD, url.getPassword(), !useDefault);
        IpSlaProperty address = new IpSlaProperty(ADDRESS, url.getAddress(), true);

        // Children are added in this order: use-default, username, password, address.
        urlProperty.addChild(isUseDefault);
        urlProperty.addChild(username);
        urlProperty.addChild(password);
        urlProperty.addChild(address);
        // The use-default property names the URL, username and password as depending on it, since
        // changing it alters which login parts count and how the URL is rebuilt.
        isUseDefault.addDependingProperty(FTP_URL.getName());
        isUseDefault.addDependingProperty(USERNAME.getName());
        isUseDefault.addDependingProperty(PASSWORD.getName());
        // Each login part and the address name the parent URL as depending on them, because the
        // URL value is put together from them.
        username.addDependingProperty(FTP_URL.getName());
        password.addDependingProperty(FTP_URL.getName());
        address.addDependingProperty(FTP_URL.getName());

        if (useDefault) {
            urlProperty.setValue(new UrlString("ftp://" + address.getValue()));
        } else {
            urlProperty.setValue(new UrlString("ftp://" + username.getValue() + ":" + password.getValue() + "@" + address.getValue()));
        }

        // The composite URL property takes the place where other builders put DESTINATION_IP, so
        // no separate destination entry appears. IS_ACTIVE and TOS are FTP-specific additions to
        // the common set.
        return CollectionUtils.toImmutableList(Arrays.asList(
            new IpSlaProperty(ID, ftp.getId(), false),
            new IpSlaProperty(PROTOCOL_TYPE, ftp.getType(), false),
            new IpSlaProperty(OWNER, ftp.getOwner(), true),
            new IpSlaProperty(TAG, ftp.getTag(), true),
            urlProperty,
            new IpSlaProperty(SOURCE_IP, ftp.getSourceAddress(), true),
            new IpSlaProperty(IS_ACTIVE, ftp.isActive(), true),
            new IpSlaProperty(FILTER_TYPE, ftp.getFilterType(), true),
            new IpSlaProperty(HOURS_OF_STATS, ftp.getHoursOfStatsKept(), true),
            new IpSlaProperty(DIST_OF_STATS, ftp.getDistOfStatsKept(), true),
            new IpSlaProperty(STAT_DIST_INTERVAL, ftp.getStatsDistInterval(), true),
            new IpSlaProperty(LIVES, ftp.getLivesKept(), true),
            new IpSlaProperty(BUCKETS, ftp.getBucketsKept(), true),
            new IpSlaProperty(FREQUENCY, groupFrequency == null ? ftp.getFrequency() : groupFrequency, groupFrequency == null),
            new IpSlaProperty(TIMEOUT, ftp.getTimeout(), true),
            new IpSlaProperty(THRESHOLD, ftp.getThreshold(), true),
            new IpSlaProperty(TOS, ftp.getTos(), true)
        ));
    }

    /**
     * Builds the HTTP layout. The URL is a parent property with a single address child, and the
     * URL value is rebuilt from that child.
     */
    private static ImmutableList<IpSlaProperty> makeHttpProperties(HttpIpSla http, Integer groupFrequency) {
        // The raw destination address is parsed, and only its address part is kept for display.
        UrlString url = new UrlString(http.getDestAddress());

        IpSlaProperty urlProperty = new IpSlaProperty(HTTP_URL);
        IpSlaProperty address = new IpSlaProperty(ADDRESS, url.getAddress(), true);
        urlProperty.addChild(address);
        // The address names the URL as depending on it, so that an edit to the address is
        // reflected in the rebuilt URL.
        address.addDependingProperty(HTTP_URL.getName());
        urlProperty.setValue(new UrlString("http://" + address.getValue()));

        // Same zero-to-null rule for the source port as in the DNS builder.
        Integer sourcePort = null;
        if (http.getSourcePort() != null) {
            sourcePort = http.getSourcePort() == 0 ? null : http.getSourcePort();
        }
        // The get/raw choice comes before the URL. Cache, version and proxy follow, and there are
        // no lives, buckets or filter-type entries in this layout.
        return CollectionUtils.toImmutableList(Arrays.asList(
            new IpSlaProperty(ID, http.getId(), false),
            new IpSlaProperty(PROTOCOL_TYPE, http.getType(), false),
            new IpSlaProperty(OWNER, http.getOwner(), true),
            new IpSlaProperty(TAG, http.getTag(), true),
            new IpSlaProperty(IS_GET, http.isGet(), true),
            urlProperty,
            new IpSlaProperty(NAME_SERVER_IP, http.getNameServerAddress(), true),
            new IpSlaProperty(SOURCE_IP, http.getSourceAddress(), true),
            new IpSlaProperty(SOURCE_PORT, sourcePort, true),
            new IpSlaProperty(VERSION, http.getVersion(), true),
            new IpSlaProperty(IS_CACHE, http.isCache(), true),
            new IpSlaProperty(PROXY, http.getProxy(), true),
            new IpSlaProperty(HOURS_OF_STATS, http.getHoursOfStatsKept(), true),
            new IpSlaProperty(DIST_OF_STATS, http.getDistOfStatsKept(), true),
            new IpSlaProperty(STAT_DIST_INTERVAL, http.getStatsDistInterval(), true),
            new IpSlaProperty(FREQUENCY, groupFrequency == null ? http.getFrequency() : groupFrequency, groupFrequency == null),
            new IpSlaProperty(TIMEOUT, http.getTimeout(), true),
            new IpSlaProperty(THRESHOLD, http.getThreshold(), true),
            new IpSlaProperty(TOS, http.getTos(), true)
        ));
    }

    /**
     * Builds the UDP jitter layout, which has the most entries. It links precision and clock
     * settings and fills in defaults for advantage factor and enhanced history.
     */
    private static ImmutableList<IpSlaProperty> makeJitterProperties(JitterIpSla jitter, Integer groupFrequency) {
        // Micro-precision names clock unit, clock rate and high probing as depending on it,
        // because these are tied to the precision setting.
        IpSlaProperty isMicroProperty = new IpSlaProperty(IS_MICRO, jitter.isMicroPrecision(), true);
        IpSlaProperty clockUnitProperty = new IpSlaProperty(CLOCK_UNIT, jitter.getClockUnit(), true);
        isMicroProperty.addDependingProperty(CLOCK_UNIT.getName());
        isMicroProperty.addDependingProperty(CLOCK_RATE.getName());
        isMicroProperty.addDependingProperty(IS_HIGH_PROBING.getName());
        // Clock rate depends on both micro-precision and clock unit, because the CLOCK_RATE help
        // text gives different ranges for absolute and percent units.
        clockUnitProperty.addDependingProperty(CLOCK_RATE.getName());
        // A missing advantage factor is shown as 0, the low end of the 0 - 20 range in its help
        // text.
        Integer af = jitter.getAdvantageFactor();
        if (af == null){
            af = 0;
        }

        // Enhanced history counts as enabled only when both the bucket and the interval are
        // stored. For example, interval 60 with a null bucket gives false, and the bucket entry
        // then falls back to 1.
        boolean enhancedHistory = jitter.getEnhancedHistoryBucket() != null && jitter.getEnhancedHistoryInterval() != null;
        IpSlaProperty enhancedHistProperty = new IpSlaProperty(ENHANCED_HIST, enhancedHistory, true);
        // The enabled flag names interval and bucket as depending on it, so both settings follow
        // whether enhanced history is on.
        enhancedHistProperty.addDependingProperty(ENHANCED_HIST_INTERVAL.getName());
        enhancedHistProperty.addDependingProperty(ENHANCED_HIST_BUCKET.getName());

        // Read once and used for two things: the FREQUENCY fallback and the default
        // enhanced-history interval. The interval default always uses the entity's own frequency,
        // never groupFrequency.
        Integer frequency = jitter.getFrequency();
        Integer ehInterval = jitter.getEnhancedHistoryInterval();
        // When no interval is stored, the frequency is unboxed here, so the entity must then have
        // a non-null frequency or a NullPointerException is thrown. For example, frequency 60 with
        // no interval gives an interval of 60.
        if (ehInterval == null) {
            ehInterval = frequency.intValue();
        }
        Integer ehBucket = jitter.getEnhancedHistoryBucket();
        // A missing bucket count is shown as 1 in this builder. The ICMP echo and ICMP jitter
        // builders use 100 instead.
        if (ehBucket == null) {
            ehBucket = 1;
        }

        // Same zero-to-null rule for the source port as in the DNS builder.
        Integer sourcePort = null;
        if (jitter.getSourcePort() != null) {
            sourcePort = jitter.getSourcePort() == 0 ? null : jitter.getSourcePort();
        }

        // The prebuilt micro-precision, clock-unit and enhanced-history properties are placed in
        // their slots, so the dependencies registered above travel with the list. JITTER_SIZE is
        // used here rather than SIZE, giving this layout its own byte range.
        return CollectionUtils.toImmutableList(Arrays.asList(
            new IpSlaProperty(ID, jitter.getId(), false),
            new IpSlaProperty(PROTOCOL_TYPE, jitter.getType(), false),
            new IpSlaProperty(OWNER, jitter.getOwner(), true),
            new IpSlaProperty(TAG, jitter.getTag(), true),
            new IpSlaProperty(DESTINATION_IP, jitter.getDestAddress(), true),
            new IpSlaProperty(DESTINATION_PORT, jitter.getDestPort(), true),
            new IpSlaProperty(SOURCE_IP, jitter.getSourceAddress(), true),
            new IpSlaProperty(SOURCE_PORT, sourcePort, true),
            new IpSlaProperty(IS_CONTROL, jitter.isControl(), true),
            new IpSlaProperty(CODEC_TYPE, jitter.getCodecType(), true),
            new IpSlaProperty(PACKETS, jitter.getPackets(), true),
            new IpSlaProperty(INTERVAL, jitter.getInterval(), true),
            new IpSlaProperty(JITTER_SIZE, jitter.getSize(), true),
            new IpSlaProperty(ADVANTAGE_FACTOR, af, true),
            isMicroProperty,
            clockUnitProperty,
            new IpSlaProperty(CLOCK_RATE, jitter.getClockRate(), true),
            new IpSlaProperty(IS_HIGH_PROBING, jitter.isHighProbing(), true),
            new IpSlaProperty(VERIFY_DATA, jitter.isVerifyData(), true),
            new IpSlaProperty(HOURS_OF_STATS, jitter.getHoursOfStatsKept(), true),
            new IpSlaProperty(DIST_OF_STATS, jitter.getDistOfStatsKept(), true),
            new IpSlaProperty(STAT_DIST_INTERVAL, jitter.getStatsDistInterval(), true),
            new IpSlaProperty(FREQUENCY, groupFrequency == null ? frequency : groupFrequency, groupFrequency == null),
            new IpSlaProperty(TIMEOUT, jitter.getTimeout(), true),
            new IpSlaProperty(THRESHOLD, jitter.getThreshold(), true),
            new IpSlaProperty(VRF, jitter.getVrf(), true),
            enhancedHistProperty,
            new IpSlaProperty(ENHANCED_HIST_INTERVAL, ehInterval, true),
            new IpSlaProperty(ENHANCED_HIST_BUCKET, ehBucket, true),
            new IpSlaProperty(TOS, jitter.getTos(), true)
        ));
    }

    /**
     * Builds the video layout: addressing, traffic profile, statistics, frequency, duration, VRF
     * and enhanced history.
     */
    private static ImmutableList<IpSlaProperty> makeVideoProperties(VideoIpSla video, Integer groupFrequency) {
        Integer sourcePort = null;
        if (video.getSourcePort() != null) {
            sourcePort = video.getSourcePort() == 0 ? null : video.getSourcePort();
        }

        // Same both-values-present rule for enabling enhanced history as in the jitter builder.
        boolean enhancedHistory = video.getEnhancedHistoryBucket() != null && video.getEnhancedHistoryInterval() != null;
        IpSlaProperty enhancedHistProperty = new IpSlaProperty(ENHANCED_HIST, enhancedHistory, true);
        enhancedHistProperty.addDependingProperty(ENHANCED_HIST_INTERVAL.getName());
        enhancedHistProperty.addDependingProperty(ENHANCED_HIST_BUCKET.getName());

        Integer frequency = video.getFrequency();
        Integer ehInterval = video.getEnhancedHistoryInterval();
        // Unlike the jitter, UDP echo and path echo builders, this one checks frequency for null
        // first. With neither interval nor frequency stored, the interval entry stays null instead
        // of throwing.
        if (ehInterval == null && frequency != null) {
            ehInterval = frequency;
        }
        Integer ehBucket = video.getEnhancedHistoryBucket();
        // A missing bucket count falls back to 1, as in the jitter builder.
        if (ehBucket == null) {
            ehBucket = 1;
        }

        // DURATION and TRAFFIC_PROFILE appear only in this layout. It has no filter type, lives or
        // buckets.
        return CollectionUtils.toImmutableList(Arrays.asList(
            new IpSlaProperty(ID, video.getId(), false),
            new IpSlaProperty(PROTOCOL_TYPE, video.getType(), false),
            new IpSlaProperty(OWNER, video.getOwner(), true),
            new IpSlaProperty(TAG, video.getTag(), true),
            new IpSlaProperty(DESTINATION_IP, video.getDestAddress(), true),
            new IpSlaProperty(DESTINATION_PORT, video.getDestPort(), true),
            new IpSlaProperty(SOURCE_IP, video.getSourceAddress(), true),
            new IpSlaProperty(SOURCE_PORT, sourcePort, true),
            new IpSlaProperty(TRAFFIC_PROFILE, video.getTrafficProfile(), true),
            new IpSlaProperty(HOURS_OF_STATS, video.getHoursOfStatsKept(), true),
            new IpSlaProperty(DIST_OF_STATS, video.getDistOfStatsKept(), true),
            new IpSlaProperty(STAT_DIST_INTERVAL, video.getStatsDistInterval(), true),
            new IpSlaProperty(FREQUENCY, groupFrequency == null ? frequency : groupFrequency, groupFrequency == null),
            new IpSlaProperty(TIMEOUT, video.getTimeout(), true),
            new IpSlaProperty(THRESHOLD, video.getThreshold(), true),
            new IpSlaProperty(DURATION, video.getDuration(), true),
            new IpSlaProperty(VRF, video.getVrf(), true),
            enhancedHistProperty,
            new IpSlaProperty(ENHANCED_HIST_INTERVAL, ehInterval, true),
            new IpSlaProperty(ENHANCED_HIST_BUCKET, ehBucket, true)
        ));
    }

    /**
     * Builds the UDP echo layout. Its enhanced-history defaults and source-port handling are the
     * same as in the jitter builder, and it adds data pattern and UDP_ECHO_SIZE.
     */
    private static ImmutableList<IpSlaProperty> makeUdpEchoProperties(UdpEchoIpSla udpEcho, Integer groupFrequency) {
        boolean enhancedHistory = udpEcho.getEnhancedHistoryBucket() != null && udpEcho.getEnhancedHistoryInterval() != null;
        IpSlaProperty enhancedHistProperty = new IpSlaProperty(ENHANCED_HIST, enhancedHistory, true);
        enhancedHistProperty.addDependingProperty(ENHANCED_HIST_INTERVAL.getName());
        enhancedHistProperty.addDependingProperty(ENHANCED_HIST_BUCKET.getName());

        Integer frequency = udpEcho.getFrequency();
        Integer ehInterval = udpEcho.getEnhancedHistoryInterval();
        // As in the jitter builder, a missing interval is filled from the unboxed frequency, so a
        // null frequency here throws.
        if (ehInterval == null) {
            ehInterval = frequency.intValue();
        }
        Integer ehBucket = udpEcho.getEnhancedHistoryBucket();
        if (ehBucket == null) {
            ehBucket = 1;
        }

        Integer sourcePort = null;
        if (udpEcho.getSourcePort() != null) {
            sourcePort = udpEcho.getSourcePort() == 0 ? null : udpEcho.getSourcePort();
        }

        // UDP_ECHO_SIZE is used instead of SIZE, so the 4 - 1,500 byte help text applies. Verify
        // data and data pattern sit next to each other in this list.
        return CollectionUtils.toImmutableList(Arrays.asList(
            new IpSlaProperty(ID, udpEcho.getId(), false),
            new IpSlaProperty(PROTOCOL_TYPE, udpEcho.getType(), false),
            new IpSlaProperty(OWNER, udpEcho.getOwner(), true),
            new IpSlaProperty(TAG, udpEcho.getTag(), true),
            new IpSlaProperty(DESTINATION_IP, udpEcho.getDestAddress(), true),
            new IpSlaProperty(DESTINATION_PORT, udpEcho.getDestPort(), true),
            new IpSlaProperty(SOURCE_IP, udpEcho.getSourceAddress(), true),
            new IpSlaProperty(SOURCE_PORT, sourcePort, true),
            new IpSlaProperty(UDP_ECHO_SIZE, udpEcho.getSize(), true),
            new IpSlaProperty(FILTER_TYPE, udpEcho.getFilterType(), true),
            new IpSlaProperty(VERIFY_DATA, udpEcho.isVerifyData(), true),
            new IpSlaProperty(DATA_PATTERN, udpEcho.getDataPattern(), true),
            new IpSlaProperty(IS_CONTROL, udpEcho.isControl(), true),
            new IpSlaProperty(HOURS_OF_STATS, udpEcho.getHoursOfStatsKept(), true),
            new IpSlaProperty(DIST_OF_STATS, udpEcho.getDistOfStatsKept(), true),
            new IpSlaProperty(STAT_DIST_INTERVAL, udpEcho.getStatsDistInterval(), true),
            new IpSlaProperty(LIVES, udpEcho.getLivesKept(), true),
            new IpSlaProperty(BUCKETS, udpEcho.getBucketsKept(), true),
            new IpSlaProperty(FREQUENCY, groupFrequency == null ? frequency : groupFrequency, groupFrequency == null),
            new IpSlaProperty(TIMEOUT, udpEcho.getTimeout(), true),
            new IpSlaProperty(THRESHOLD, udpEcho.getThreshold(), true),
            new IpSlaProperty(VRF, udpEcho.getVrf(), true),
            enhancedHistProperty,
            new IpSlaProperty(ENHANCED_HIST_INTERVAL, ehInterval, true),
            new IpSlaProperty(ENHANCED_HIST_BUCKET, ehBucket, true),
            new IpSlaProperty(TOS, udpEcho.getTos(), true)
        ));
    }

    /**
     * Builds the ICMP echo layout. Unlike the UDP-based builders, it uses fixed enhanced-history
     * defaults rather than values derived from frequency.
     */
    private static ImmutableList<IpSlaProperty> makeEchoProperties(IcmpEchoIpSla icmpEcho, Integer groupFrequency) {
        boolean enhancedHistory = icmpEcho.getEnhancedHistoryBucket() != null && icmpEcho.getEnhancedHistoryInterval() != null;
        IpSlaProperty enhancedHistProperty = new IpSlaProperty(ENHANCED_HIST, enhancedHistory, true);
        enhancedHistProperty.addDependingProperty(ENHANCED_HIST_INTERVAL.getName());
        enhancedHistProperty.addDependingProperty(ENHANCED_HIST_BUCKET.getName());

        // Here frequency feeds only the FREQUENCY entry; it is never used to fill the interval.
        Integer frequency = icmpEcho.getFrequency();
        Integer ehInterval = icmpEcho.getEnhancedHistoryInterval();
        // A missing interval becomes 900, which matches the default stated in the
        // ENHANCED_HIST_INTERVAL help text.
        if (ehInterval == null) {
            ehInterval = 900;
        }
        Integer ehBucket = icmpEcho.getEnhancedHistoryBucket();
        // A missing bucket count becomes 100, which matches the default stated in the
        // ENHANCED_HIST_BUCKET help text.
        if (ehBucket == null) {
            ehBucket = 100;
        }

        // SOURCE_INTER appears only in this layout. There is no source port, and SIZE carries the
        // generic 0 - 16,384 byte range.
        return CollectionUtils.toImmutableList(Arrays.asList(
            new IpSlaProperty(ID, icmpEcho.getId(), false),
            new IpSlaProperty(PROTOCOL_TYPE, icmpEcho.getType(), false),
            new IpSlaProperty(OWNER, icmpEcho.getOwner(), true),
            new IpSlaProperty(TAG, icmpEcho.getTag(), true),
            new IpSlaProperty(DESTINATION_IP, icmpEcho.getDestAddress(), true),
            new IpSlaProperty(SOURCE_IP, icmpEcho.getSourceAddress(), true),
            new IpSlaProperty(SOURCE_INTER, icmpEcho.getSourceInterfaceName(), true),
            new IpSlaProperty(SIZE, icmpEcho.getSize(), true),
            new IpSlaProperty(FILTER_TYPE, icmpEcho.getFilterType(), true),
            new IpSlaProperty(VERIFY_DATA, icmpEcho.isVerifyData(), true),
            new IpSlaProperty(HOURS_OF_STATS, icmpEcho.getHoursOfStatsKept(), true),
            new IpSlaProperty(DIST_OF_STATS, icmpEcho.getDistOfStatsKept(), true),
            new IpSlaProperty(STAT_DIST_INTERVAL, icmpEcho.getStatsDistInterval(), true),
            new IpSlaProperty(LIVES, icmpEcho.getLivesKept(), true),
            new IpSlaProperty(BUCKETS, icmpEcho.getBucketsKept(), true),
            new IpSlaProperty(FREQUENCY, groupFrequency == null ? frequency : groupFrequency, groupFrequency == null),
            new IpSlaProperty(TIMEOUT, icmpEcho.getTimeout(), true),
            new IpSlaProperty(THRESHOLD, icmpEcho.getThreshold(), true),
            new IpSlaProperty(VRF, icmpEcho.getVrf(), true),
            enhancedHistProperty,
            new IpSlaProperty(ENHANCED_HIST_INTERVAL, ehInterval, true),
            new IpSlaProperty(ENHANCED_HIST_BUCKET, ehBucket, true),
            new IpSlaProperty(TOS, icmpEcho.getTos(), true)
        ));
    }

    /**
     * Builds the ICMP jitter layout. Its enhanced-history defaults are the same as ICMP echo's,
     * and it uses ICMP-specific packet, interval and threshold constants.
     */
    private static ImmutableList<IpSlaProperty> makeIcmpJitterProperties(IcmpJitterIpSla icmpJitter, Integer groupFrequency) {
        // The entity is passed to ValidationUtils.checkNull before any getter is read.
        ValidationUtils.checkNull(icmpJitter);
        boolean enhancedHistory = icmpJitter.getEnhancedHistoryBucket() != null && icmpJitter.getEnhancedHistoryInterval() != null;
        IpSlaProperty enhancedHistProperty = new IpSlaProperty(ENHANCED_HIST, enhancedHistory, true);
        enhancedHistProperty.addDependingProperty(ENHANCED_HIST_INTERVAL.getName());
        enhancedHistProperty.addDependingProperty(ENHANCED_HIST_BUCKET.getName());

        Integer frequency = icmpJitter.getFrequency();
        Integer ehInterval = icmpJitter.getEnhancedHistoryInterval();
        // Same fixed defaults as the ICMP echo builder: interval 900, bucket 100.
        if (ehInterval == null) {
            ehInterval = 900;
        }
        Integer ehBucket = icmpJitter.getEnhancedHistoryBucket();
        if (ehBucket == null) {
            ehBucket = 100;
        }

        // Built from an array instead of Arrays.asList, but it produces the same kind of immutable
        // list. The ICMP_JITTER_* constants carry their own ranges, for example an interval of 4 -
        // 1,000 ms and a threshold of 1 - 60,000 ms.
        return CollectionUtils.toImmutableList(new IpSlaProperty[]{
            new IpSlaProperty(ID, icmpJitter.getId(), false),
            new IpSlaProperty(PROTOCOL_TYPE, icmpJitter.getType(), false),
            new IpSlaProperty(OWNER, icmpJitter.getOwner(), true),
            new IpSlaProperty(TAG, icmpJitter.getTag(), true),
            new IpSlaProperty(DESTINATION_IP, icmpJitter.getDestAddress(), true),
            new IpSlaProperty(SOURCE_IP, icmpJitter.getSourceAddress(), true),
            new IpSlaProperty(ICMP_JITTER_PACKETS, icmpJitter.getPackets(), true),
            new IpSlaProperty(ICMP_JITTER_INTERVAL, icmpJitter.getInterval(), true),
            new IpSlaProperty(HOURS_OF_STATS, icmpJitter.getHoursOfStatsKept(), true),
            new IpSlaProperty(DIST_OF_STATS, icmpJitter.getDistOfStatsKept(), true),
            new IpSlaProperty(STAT_DIST_INTERVAL, icmpJitter.getStatsDistInterval(), true),
            new IpSlaProperty(FREQUENCY, groupFrequency == null ? frequency : groupFrequency, groupFrequency == null),
            new IpSlaProperty(TIMEOUT, icmpJitter.getTimeout(), true),
            new IpSlaProperty(ICMP_JITTER_THRESHOLD, icmpJitter.getThreshold(), true),
            new IpSlaProperty(VRF, icmpJitter.getVrf(), true),
            enhancedHistProperty,
            new IpSlaProperty(ENHANCED_HIST_INTERVAL, ehInterval, true),
            new IpSlaProperty(ENHANCED_HIST_BUCKET, ehBucket, true),
            new IpSlaProperty(TOS, icmpJitter.getTos(), true)
        });
    }

    /**
     * Builds the path echo layout, including the loose-source-route list and the per-path
     * statistics counts.
     */
    private static ImmutableList<IpSlaProperty> makePathEchoProperties(PathEchoIpSla pathEcho, Integer groupFrequency) {
        // The route list is copied into an array of exactly its size, in iteration order, because
        // PATH_LIST declares String[] as its value class. An empty route gives a zero-length
        // array.
        String[] path = new String[pathEcho.getLsrPath().size()];
        int i = 0;
        for (String ip : pathEcho.getLsrPath()) {
            path[i] = ip;
            i++;
        }

        // Enhanced history is worked out the same way as in the jitter builder, but the three
        // resulting properties are not put into the list returned below.
        boolean enhancedHistory = pathEcho.getEnhancedHistoryBucket() != null && pathEcho.getEnhancedHistoryInterval() != null;
        IpSlaProperty enhancedHistProperty = new IpSlaProperty(ENHANCED_HIST, enhancedHistory, true);
        enhancedHistProperty.addDependingProperty(ENHANCED_HIST_INTERVAL.getName());
        enhancedHistProperty.addDependingProperty(ENHANCED_HIST_BUCKET.getName());

        Integer frequency = pathEcho.getFrequency();
        Integer ehInterval = pathEcho.getEnhancedHistoryInterval();
        // When no interval is stored, the frequency is unboxed here, so a null frequency throws at
        // this point even though the interval is not shown.
        if (ehInterval == null) {
            ehInterval = frequency.intValue();
        }
        Integer ehBucket = pathEcho.getEnhancedHistoryBucket();
        if (ehBucket == null) {
            ehBucket = 1;
        }

        // HOPS_KEPT, PATHS_KEPT and SAMPLES_KEPT appear only here. PATH_LIST holds the copied
        // route array.
        return CollectionUtils.toImmutableList(Arrays.asList(
            new IpSlaProperty(ID, pathEcho.getId(), false),
            new IpSlaProperty(PROTOCOL_TYPE, pathEcho.getType(), false),
            new IpSlaProperty(OWNER, pathEcho.getOwner(), true),
            new IpSlaProperty(TAG, pathEcho.getTag(), true),
            new IpSlaProperty(DESTINATION_IP, pathEcho.getDestAddress(), true),
            new IpSlaProperty(SOURCE_IP, pathEcho.getSourceAddress(), true),
            new IpSlaProperty(PATH_LIST, path, true),
            new IpSlaProperty(SIZE, pathEcho.getSize(), true),
            new IpSlaProperty(FILTER_TYPE, pathEcho.getFilterType(), true),
            new IpSlaProperty(HOURS_OF_STATS, pathEcho.getHoursOfStatsKept(), true),
            new IpSlaProperty(DIST_OF_STATS, pathEcho.getDistOfStatsKept(), true),
            new IpSlaProperty(STAT_DIST_INTERVAL, pathEcho.getStatsDistInterval(), true),
            new IpSlaProperty(HOPS_KEPT, pathEcho.getHopsOfStatsKept(), true),
            new IpSlaProperty(PATHS_KEPT, pathEcho.getPathsOfStatsKept(), true),
            new IpSlaProperty(SAMPLES_KEPT, pathEcho.getSamplesOfHistoryKept(), true),
            new IpSlaProperty(VERIFY_DATA, pathEcho.isVerifyData(), true),
            new IpSlaProperty(LIVES, pathEcho.getLivesKept(), true),
            new IpSlaProperty(BUCKETS, pathEcho.getBucketsKept(), true),
            new IpSlaProperty(FREQUENCY, groupFrequency == null ? frequency : groupFrequency, groupFrequency == null),
            new IpSlaProperty(TIMEOUT, pathEcho.getTimeout(), true),
            new IpSlaProperty(THRESHOLD, pathEcho.getThreshold(), true),
            new IpSlaProperty(VRF, pathEcho.getVrf(), true),
            new IpSlaProperty(TOS, pathEcho.getTos(), true)
        ));
    }

    /**
     * Builds the path jitter layout. It has the route list, packet and interval settings, and a
     * target-only flag, but no enhanced history or history statistics.
     */
    private static ImmutableList<IpSlaProperty> makePathJitterProperties(PathJitterIpSla pathJitter, Integer groupFrequency) {
        // The route is copied into a String[] the same way as in the path echo builder.
        String[] path = new String[pathJitter.getLsrPath().size()];
        int i = 0;
        for (String ip : pathJitter.getLsrPath()) {
            path[i] = ip;
            i++;
        }

        // PATH_JITTER_PACKETS and PATH_JITTER_INTERVAL are used, which carry the smaller 1 - 100
        // packet and 1 - 1,000 ms ranges. SIZE keeps the generic byte range.
        return CollectionUtils.toImmutableList(Arrays.asList(
            new IpSlaProperty(ID, pathJitter.getId(), false),
            new IpSlaProperty(PROTOCOL_TYPE, pathJitter.getType(), false),
            new IpSlaProperty(OWNER, pathJitter.getOwner(), true),
            new IpSlaProperty(TAG, pathJitter.getTag(), true),
            new IpSlaProperty(DESTINATION_IP, pathJitter.getDestAddress(), true),
            new IpSlaProperty(SOURCE_IP, pathJitter.getSourceAddress(), true),
            new IpSlaProperty(PATH_LIST, path, true),
            new IpSlaProperty(SIZE, pathJitter.getSize(), true),
            new IpSlaProperty(PATH_JITTER_PACKETS, pathJitter.getNumOfPackets(), true),
            new IpSlaProperty(PATH_JITTER_INTERVAL, pathJitter.getInterval(), true),
            new IpSlaProperty(VERIFY_DATA, pathJitter.isVerifyData(), true),
            new IpSlaProperty(TARGET_ONLY, pathJitter.isTargetOnly(), true),
            new IpSlaProperty(FREQUENCY, groupFrequency == null ? pathJitter.getFrequency() : groupFrequency, groupFrequency == null),
            new IpSlaProperty(TIMEOUT, pathJitter.getTimeout(), true),
            new IpSlaProperty(THRESHOLD, pathJitter.getThreshold(), true),
            new IpSlaProperty(VRF, pathJitter.getVrf(), true),
            new IpSlaProperty(TOS, pathJitter.getTos(), true)
        ));
    }

    /**
     * Builds the layout for an unrecognised operation. Every entry, including FREQUENCY, gets a
     * false flag, and the raw text is shown under UNKNOWN_TYPE_TEXT.
     */
    private static ImmutableList<IpSlaProperty> makeUnknownProperties(UnknownIpSla unknown) {
        // The entity's own frequency is always shown here, because this builder has no
        // group-frequency parameter.
        return CollectionUtils.toImmutableList(Arrays.asList(
            new IpSlaProperty(ID, unknown.getId(), false),
            new IpSlaProperty(PROTOCOL_TYPE, unknown.getType(), false),
            new IpSlaProperty(OWNER, unknown.getOwner(), false),
            new IpSlaProperty(TAG, unknown.getTag(), false),
            new IpSlaProperty(UNKNOWN_TYPE_TEXT, unknown.getText(), false),
            new IpSlaProperty(FILTER_TYPE, unknown.getFilterType(), false),
            new IpSlaProperty(HOURS_OF_STATS, unknown.getHoursOfStatsKept(), false),
            new IpSlaProperty(DIST_OF_STATS, unknown.getDistOfStatsKept(), false),
            new IpSlaProperty(STAT_DIST_INTERVAL, unknown.getStatsDistInterval(), false),
            new IpSlaProperty(FREQUENCY, unknown.getFrequency(), false),
            new IpSlaProperty(TIMEOUT, unknown.getTimeout(), false),
            new IpSlaProperty(THRESHOLD, unknown.getThreshold(), false),
            new IpSlaProperty(TOS, unknown.getTos(), false)
        ));
    }

    /**
     * Category labels used by the enum constants below: ID, PROTOCOL_TYPE, TAG, OWNER and STATUS
     * use the general one, and every other constant uses the test one.
     */
    private static String GENERAL_CAT = "General Properties";
    private static String PROTOCOL_CAT = "Test Properties";

    /**
     * One constant per property kind. Several constants share a display name, such as the three
     * "Number of Packets" constants, the three "Interval" constants, the three "Number of Bytes"
     * constants and the two "Threshold" constants. Each builder uses at most one constant from
     * each group, so names stay unique within a single list.
     */
    public static enum IpSlaPropertyType implements Labeled {
        // General or common
        ID("Entry ID", "Operation number used for the identification of the IP SLAs operation you want to configure.", String.class, "", GENERAL_CAT),
        PROTOCOL_TYPE("Protocol Type", "Type of operation to perform.", IpSla.Type.class, "", GENERAL_CAT),
        TAG("Tag", "User-specified identifier.", String.class, "", GENERAL_CAT),
        OWNER("Owner", "Name of the SNMP owner. \n0 to 255 ASCII characters.", String.class, "", GENERAL_CAT),
        STATUS("Status", "The schedule status of this test.", Boolean.class, "", GENERAL_CAT),
        //Unknown Properties
        UNKNOWN_TYPE_TEXT("Text", "Unknown type text.", String.class, "", PROTOCOL_CAT),

        DESTINATION_IP("Destination Address", "Destination IP address or hostname.", String.class, "", PROTOCOL_CAT),
        SOURCE_IP("Source Address", "Source IP address or hostname.", String.class, "", PROTOCOL_CAT),
        SOURCE_INTER("Source Interface", "Source interface name. ", String.class, "", PROTOCOL_CAT),

        // DNS Properties
        NAME_SERVER_IP("Name Server Address", "Destination IP address of a Domain Name System (DNS) Server.", String.class, "", PROTOCOL_CAT),

        // DHCP Properties
        CIRCUIT_ID("Circuit ID", "Circuit ID.\nHEX", String.class, "", PROTOCOL_CAT),
        REMOTE_ID("Remote ID", "Remote ID.\nHEX", String.class, "", PROTOCOL_CAT),
        SUBNET_MASK("Subnet Mask", "Subnet mask IP address. \nThe default subnet mask is 255.255.255.0.", String.class, "", PROTOCOL_CAT),

        // HTTP Properties
        HTTP_URL("HTTP URL", "URL of destination HTTP server.", UrlString.class, "", PROTOCOL_CAT),

        // FTP Properties
        FTP_URL("FTP URL", "URL location information for the file to be retrieved.", UrlString.class, "", PROTOCOL_CAT),
        /**
         * Value class Boolean; in the FTP builder its value decides whether the login parts go
         * into the rebuilt URL.
         */
        IS_USE_DEFAUL("Use default login", "Use default username and password.", Boolean.class, "", PROTOCOL_CAT),
        USERNAME("Username", "Username.\nDefault: anonymous", String.class, "", PROTOCOL_CAT),
        PASSWORD("Password", "Password.\nDefault: test", String.class, "", PROTOCOL_CAT),
        ADDRESS("Address", "Address or file name.", String.class, "", PROTOCOL_CAT),
        IS_ACTIVE("Active", "FTP transfer mode as either passive or active. \nThe default is passive transfer mode.", Boolean.class, "", PROTOCOL_CAT),

        // HTTP Properties
        IS_GET("Get", "HTTP get or raw operation.", Boolean.class, "", PROTOCOL_CAT),
        IS_CACHE("Cache", "Enables or disables download of a cached HTTP page.", Boolean.class, "", PROTOCOL_CAT),
        VERSION("Version", "Version number.", String.class, "", PROTOCOL_CAT),
        PROXY("Proxy", "Proxy information of URL.", String.class, "", PROTOCOL_CAT),

        // UDP Properties
        DESTINATION_PORT("Destination Port", "Destination port number. \n1 - 65,535. \nFor Jitter codec options recommended port range is an Even Port range between 16384-32767 or 49152-65535.", Integer.class, "", PROTOCOL_CAT),
        /**
         * The help text's "enter 0" case corresponds to the zero-to-null mapping done by the DNS,
         * HTTP, jitter, video and UDP echo builders.
         */
        SOURCE_PORT("Source Port", "Optional source port number. \n1 - 65,535. Leave blank or enter 0 for no source port.", Integer.class, "", PROTOCOL_CAT),
        IS_CONTROL("Control", "Enables or disables the sending of IP SLAs control messages to the IP SLAs Responder.", Boolean.class, "", PROTOCOL_CAT),

        // Jitter Properties
        CODEC_TYPE("Codec", "Enables the generation of estimated voice-quality scores in the form of Calculated Planning Impairment Factor (ICPIF) and Mean Opinion Score (MOS) values.", JitterIpSla.CodecType.class, "", PROTOCOL_CAT),
        /**
         * Shares its display name with PATH_JITTER_PACKETS and ICMP_JITTER_PACKETS; only the range
         * and default in the help text differ.
         */
        PACKETS("Number of Packets", "The number of packets to be transmitted per operation. \n1 - 60,000 packets. The default is 1000.", Integer.class, "packets", PROTOCOL_CAT),
        PATH_JITTER_PACKETS("Number of Packets", "The number of packets to be transmitted per operation. \n1 - 100 packets. The default is 10.", Integer.class, "packets", PROTOCOL_CAT),
        ICMP_JITTER_PACKETS("Number of Packets", "The number of packets to be transmitted per operation. \n1 - 60,000 packets. The default is 10.", Integer.class, "packets", PROTOCOL_CAT),
        INTERVAL("Interval", "The interval (delay) between packets that should be used for the operation, in milliseconds (ms).\n1 - 60,000 milliseconds. The default is 20.", Integer.class, "milliseconds", PROTOCOL_CAT),
        PATH_JITTER_INTERVAL("Interval", "The interval (delay) between packets that should be used for the operation, in milliseconds (ms).\n1 - 1,000 milliseconds. The default is 20.", Integer.class, "milliseconds", PROTOCOL_CAT),
        ICMP_JITTER_INTERVAL("Interval", "The interval (delay) between packets that should be used for the operation, in milliseconds (ms).\n4 - 1,000 milliseconds. The default is 20.", Integer.class, "milliseconds", PROTOCOL_CAT),
        SIZE("Number of Bytes", "Size (in bytes) of the protocol data in the payload of the request packet of the operation. \n0 - 16,384 bytes.", Integer.class, "bytes", PROTOCOL_CAT),
        JITTER_SIZE("Number of Bytes", "The number of bytes in each packet transmitted.\n16 - 1,500 bytes.\n16 - 65,024 bytes for older version.\nMinimum 64 bytes if using micro-precision.", Integer.class, "bytes", PROTOCOL_CAT),
        UDP_ECHO_SIZE("Number of Bytes", "Size (in bytes) of the protocol data in the payload of the request packet of the operation. \n4 - 1,500 bytes.", Integer.class, "bytes", PROTOCOL_CAT),
        ADVANTAGE_FACTOR("Advantage Factor", "Advantage factor.\n0 - 20.", Integer.class, "", PROTOCOL_CAT),
        IS_MICRO("Micro-precision", "Sets the precision of IP SLAs operation measurements to 1 microsecond.", Boolean.class, "", PROTOCOL_CAT),
        CLOCK_TOLERANCE("Clock Tolerance", "Set the acceptable Network-Time Protocol (NTP) clock synchronization tolerance for a one-way operation measurement.", Object.class, "", PROTOCOL_CAT),
        CLOCK_RATE("Clock Rate", "Clock tolerance rate. \n  Absolute: 0 - 100,000 microseconds\n  Percent: 0 - 100%\nThe default is 0%.", Integer.class, "", PROTOCOL_CAT),
        CLOCK_UNIT("Clock Unit", "Clock tolerance unit.", JitterIpSla.ClockRateUnit.class, "", PROTOCOL_CAT),
        IS_HIGH_PROBING("High Probing", "High probing", Boolean.class, "", PROTOCOL_CAT),
        VERIFY_DATA("Verify Data", "Check each reply packet for data corruption.", Boolean.class, "", PROTOCOL_CAT),

        HOPS_KEPT("Hops of Stats Kept", "Number of hops for which statistics are maintained per path.\n1 - 30. The default is 16.", Integer.class, "hops", PROTOCOL_CAT),
        PATHS_KEPT("Paths of Stats Kept", "Number of paths for which statistics are maintained per hour.\n1 - 128. The default is 5.", Integer.class, "paths", PROTOCOL_CAT),
        SAMPLES_KEPT("Samples of History Kept", "Number of entries kept in the history table per bucket.\n1 - 30. The default is 16.", Integer.class, "samples", PROTOCOL_CAT),
        TARGET_ONLY("Target Only", "Target only.", Boolean.class, "", PROTOCOL_CAT),
        /**
         * Declared as String[] to match the arrays the path builders copy the route into.
         */
        PATH_LIST("Path List", "Loose source routing. A list of hostnames or IPs along the path to the destination address. Disabled by default.", String[].class, "", PROTOCOL_CAT),

        // Common properties
        FILTER_TYPE("Filter type", "The type of information kept in the history table.", IpSla.FilterType.class, "", PROTOCOL_CAT),
        HOURS_OF_STATS("Hours of Stats Kept", "Number of hours that statistics are maintained. \n0 - 25 hours.  The default is 2.", Integer.class, "hours", PROTOCOL_CAT),
        DIST_OF_STATS("Dist of Stats Kept", "Number of statistics distributions kept per hop. \n1 - 20. The default is 1 distribution.", Integer.class, "distributions", PROTOCOL_CAT),
        STAT_DIST_INTERVAL("Stats Dist Interval", "Number of milliseconds (ms) used for each statistics distribution kept. \n1 - 100 milliseconds. The default is 20.", Integer.class, "milliseconds", PROTOCOL_CAT),
        LIVES("Lives of History Kept", "Number of lives maintained in the history table for the operation. If you specify 0 lives, history is not collected for the operation.\n0 -2 lives", Integer.class, "lives", PROTOCOL_CAT),
        BUCKETS("Buckets Kept", "Number of history buckets kept during the lifetime of the operation. \n1 - 60 buckets. The default is 15.", Integer.class, "buckets", PROTOCOL_CAT),
        /**
         * Shown value is either the operation's own frequency or the group frequency given to the
         * dispatcher.
         */
        FREQUENCY("Frequency", "Number of seconds between the IP SLAs operations. \n1 - 604,800 seconds. The default is 900 for VO, and 60 for other types.", Integer.class, "seconds", PROTOCOL_CAT),
        TIMEOUT("Timeout", "Number of milliseconds (ms) the operation waits to receive a response from its request packet. \n0 - 604,800,000 milliseconds", Integer.class, "milliseconds", PROTOCOL_CAT),
        THRESHOLD("Threshold", "Number of milliseconds required for a rising threshold to be declared. \n0 - 2,147,483,647 milliseconds. The default is 5000.", Integer.class, "milliseconds", PROTOCOL_CAT),
        ICMP_JITTER_THRESHOLD("Threshold", "Number of milliseconds required for a rising threshold to be declared. \n1 - 60,000 milliseconds. The default is 5000.", Integer.class, "milliseconds", PROTOCOL_CAT),

        // Video Properties
        DURATION("Duration", "Duration for which synthetic traffic is to be generated.\nThe default is 20 seconds.", Integer.class, "seconds", PROTOCOL_CAT),
        TRAFFIC_PROFILE("Traffic profile", "Traffic profile", String.class, "", PROTOCOL_CAT),

        VRF("VRF", "vrf", String.class, "", PROTOCOL_CAT),
        ENHANCED_HIST("Enhanced History", "To enable enhanced history gathering.", Boolean.class, "", PROTOCOL_CAT),
        /**
         * The stated default of 900 is what the ICMP echo and ICMP jitter builders use; the
         * UDP-based builders fill a missing interval from frequency instead.
         */
        ENHANCED_HIST_INTERVAL("Enhanced History Interval", "Number of seconds that enhanced history should be gathered in each bucket. \n1 - 3,600 seconds. The default is 900 seconds(15 minutes).", Integer.class, "seconds", PROTOCOL_CAT),
        /**
         * The stated default of 100 is what the ICMP builders use; the jitter, video, UDP echo and
         * path echo builders fall back to 1.
         */
        ENHANCED_HIST_BUCKET("Enhanced History Bucket", "Number of history buckets that should be retained in system memory. \n1 - 100 buckets. The default is 100.", Integer.class, "buckets", PROTOCOL_CAT),
        TOS("Tos", "Service type byte in the IPv4 header. \n0 - 255. The default is 0.", Integer.class, "", PROTOCOL_CAT),
        DATA_PATTERN("Data Pattern", "Hexadecimal string to use for monitoring the specified operation.", String.class, "", PROTOCOL_CAT);

        /**
         * Display name; the builders also use it as the key in addDependingProperty calls.
         */
        private String name;
        private String description;
        /**
         * Intended value class of the property; raw Class, so no generic type check ties it to the
         * values passed by the builders.
         */
        private Class clazz;
        /**
         * Unit label for the value; an empty string when the value has no unit, as for Boolean,
         * String and enum-typed properties.
         */
        private String unit;
        private String category;

        /**
         * Stores the five arguments as given; no argument is checked or transformed.
         */
        private IpSlaPropertyType(String name, String description, Class clazz, String unit, String category) {
            this.name = name;
            this.description = description;
            this.clazz = clazz;
            this.unit = unit;
            this.category = category;
        }

        /**
         * Dependency registration in the builders goes through this name, so renaming a constant's
         * display text also changes the key that other properties depend on.
         */
        public String getName() {
            return name;
        }

        /**
         * Required by Labeled; returns the same text as getName.
         */
        @Override
        public String getDisplayName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Returns the raw class given at construction, for example UrlString for the URL
         * properties and String[] for PATH_LIST.
         */
        public Class getClassType() {
            return clazz;
        }

        /**
         * Empty string rather than null for unitless properties, so callers can join it without a
         * null check.
         */
        public String getUnit() {
            return unit;
        }

        /**
         * One of the two category labels defined just above the enum.
         */
        public String getCategory() {
            return category;
        }
    }
}
