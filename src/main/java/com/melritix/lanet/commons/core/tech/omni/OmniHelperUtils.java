/*
 * Static helpers for Omni crosslaunch. They detect devices carrying an Omni product tag and build
 * an OmniPeek filter from addresses, ports and protocol. They also derive a one-hour window around
 * a timestamp and assemble the OmniPeek web URL from host, window and filter. buildFilter and
 * createCrosslaunchTimeRange produce the inputs that buildOmniPeekUrl combines. The extract
 * methods instead read a crosslaunch value already stored as a ghost value on a flex record,
 * falling back to a default.
 */
package com.melritix.lanet.commons.core.tech.omni;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OmniHelperUtils {

    /**
     * Half-width of the crosslaunch window: 30 minutes, or 1,800,000 ms.
     */
    private static final long CROSSLAUNCH_TIMERANGE_DELTA_MILLIS = Duration.ofMinutes(30).toMillis();

    public static boolean isOmniTaggedDevice(
            final DeviceSerial deviceSerial,
            final UserDefinedEntityProperties userDefinedEntityProperties) {

        ValidationUtils.checkAllNull(deviceSerial, userDefinedEntityProperties);

        final EntityId deviceId = new DeviceEntityId(deviceSerial);
        // Only string-typed tags are fetched, and a null result counts as not tagged.
        final Set<EntityTag> tags = userDefinedEntityProperties.getTagsForEntityId(deviceId, EntityTag.EntityTagType.STR);
        return tags != null && tags.stream().anyMatch(tag -> isOmniTag(tag.getName()));
    }

    public static boolean isTaggedOmni(
            final DeviceSerial deviceSerial,
            final Extractor<DeviceSerial, Set<String>> deviceToTagsLookup) {

        ValidationUtils.checkAllNull(deviceSerial, deviceToTagsLookup);

        // Same test as isOmniTaggedDevice, but the tags come from a caller-supplied lookup instead
        // of entity properties.
        final Set<String> tags = deviceToTagsLookup.extract(deviceSerial);
        return tags != null && tags.stream().anyMatch(OmniHelperUtils::isOmniTag);
    }

    private static boolean isOmniTag(final String tag) {
        // Matching is case-insensitive because the set holds lower-case tags, so 'LIVEWIRE'
        // matches 'livewire'. The set also holds the Omnipliance tag alongside the product tags.
        return tag != null && OmniProductConstants.OMNI_PRODUCT_TAGS_LOWER_CASE_SET.contains(tag.toLowerCase());
    }

    /**
     * Builds an OmniPeek crosslaunch filter by joining the non-empty address, port and protocol
     * parts, each wrapped in parentheses, with '&'.
     */
    public static String buildFilter(
            final IpAddress address1,
            final IpAddress address2,
            final Integer port1,
            final Integer port2,
            final StandardIpProtocol protocol,
            final boolean biDir) {

        final String addrFilter = buildAddrFilter(address1, address2, biDir);
        final String portFilter = buildPortFilter(port1, port2, biDir);
        final String protocolFilter = buildProtocolFilter(protocol);

        // Example: addresses A and B, port1 80, TCP and biDir false give (addr(type:ip, addr1:A,
        // addr2:B, dir:1to2))&(port(port1:80, dir:1to2))&(pspec(tcp)). With all inputs null the
        // result is empty.
        return Stream.of(
                wrapNonEmptyStringInParenthesis(addrFilter), // addr(...
                wrapNonEmptyStringInParenthesis(portFilter), // port(...
                wrapNonEmptyStringInParenthesis(protocolFilter)) // pspec(...
                .filter(string -> !StringUtils.isNullOrEmptyString(string)) // ignore null or empty strings
                .collect(Collectors.joining("&"));
    }

    private static String wrapNonEmptyStringInParenthesis(final String s) {
        return s != null && !s.isEmpty() ? "(" + s + ")" : "";
    }

    private static String buildAddrFilter(
            final IpAddress addr1,
            final IpAddress addr2,
            final boolean biDir) {

        StringBuilder filter = new StringBuilder();

        // Once addr1 is present, the one-way direction is 1to2 whether or not addr2 is given.
        if (addr1 != null) {
            filter.append("type:ip");
            filter.append(", addr1:");
            filter.append(addr1.format());
            if (addr2 != null) {
                filter.append(", addr2:");
                filter.append(addr2.format());
            }
            if (!biDir) {
                filter.append(", dir:1to2");
            }
            filter.insert(0, "addr(");
            filter.append(')');
        } else if (addr2 != null) {
            filter.append("type:ip");
            filter.append(", addr1:");
            filter.append(addr2.format());
            if (!biDir) {
                filter.append(", dir:2to1");
            }
            filter.insert(0, "addr(");
            filter.append(')');
        }
        // Both addresses null yields an empty string, which buildFilter then omits.
        return filter.toString();
    }

    private static String buildPortFilter(
            final Integer port1,
            final Integer port2,
            final boolean biDir) {

        StringBuilder filter = new StringBuilder();

        if (port1 != null) {
            filter.append("port1:");
            filter.append(port1);
            if (port2 != null) {
                filter.append(", port2:");
                filter.append(port2);
            }
            if (!biDir) {
                filter.append(", dir:1to2");
            }
            filter.insert(0, "port(");
            filter.append(')');
        } else if (port2 != null) {
            filter.append("port1:");
            filter.append(port2);
            if (!biDir) {
                filter.append(", dir:2to1");
            }
            filter.insert(0, "port(");
            filter.append(')');
        }
        return filter.toString();
    }

    private static String buildProtocolFilter(
            final StandardIpProtocol protocol) {
        // Only TCP and UDP produce a part, named by the lower-cased enum name, such as pspec(udp).
        // Null or any other protocol adds no protocol part.
        if (protocol == null || (!StandardIpProtocol.TCP.equals(protocol) && !StandardIpProtocol.UDP.equals(protocol))) {
            return "";
        } else {
            return "pspec(" + protocol.name().toLowerCase() + ")";
        }
    }


    /**
     * Creates a TimeRange based on a timestamp using fixed criteria. Ranges samples
     * from 30 minutes earlier to 30 minutes later than the provided timestamp.
     */
    public static TimeRange createCrosslaunchTimeRange(
            final long timestamp) {
        // Example: timestamp 10,000,000 gives the range 8,200,000 to 11,800,000.
        return new TimeRange(
                timestamp - CROSSLAUNCH_TIMERANGE_DELTA_MILLIS,
                timestamp + CROSSLAUNCH_TIMERANGE_DELTA_MILLIS);
    }


    /**
     * Note: the supplied filter, if not empty, is URL-encoded and appended to the URL.
     */
    public static String buildOmniPeekUrl(
            final String ipOrHostnameString,
            final TimeRange timeRange,
            final String filter) {

        ValidationUtils.checkEmptyString(ipOrHostnameString);
        ValidationUtils.checkNull(timeRange);

        // Times are rendered with a literal Z suffix, matching the ZoneOffset.UTC conversion
        // below.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

        // The name parameter carries the URL-encoded OmniPeek Web label, and start and end come
        // from the range's millis.
        String omniUrlFormatted = String.format("https://%s%s?name=%s&startTime=%s&endTime=%s",
                ipOrHostnameString,
                OmniConstants.OMNI_PEEK_WEB_PATH,
                StringUtils.urlEncode(OmniConstants.OMNI_PEEK_WEB),
                dateTimeFormatter.format(DateTimeUtils.convertMillisToDate(timeRange.getStartMillis(), ZoneOffset.UTC)),
                dateTimeFormatter.format(DateTimeUtils.convertMillisToDate(timeRange.getEndMillis(), ZoneOffset.UTC)));

        // A null or empty filter leaves the URL without a filter parameter.
        if (filter != null && !filter.isEmpty()) {
            omniUrlFormatted = omniUrlFormatted.concat(String.format("&filter=%s", StringUtils.urlEncode(filter)));
        }

        return omniUrlFormatted;
    }

    public static String extractOmniCrosslaunch(final FlexDataEntry flexDataEntry) {
        ValidationUtils.checkNull(flexDataEntry);
        // Returns '-' when no crosslaunch value is stored on the record.
        return extractOmniCrosslaunchOrDefault(flexDataEntry, "-");
    }

    public static String extractOmniCrosslaunchOrDefault(final FlexDataEntry flexDataEntry, final String defaultOmniCrosslaunch) {
        ValidationUtils.checkNull(flexDataEntry);
        ValidationUtils.checkEmptyString(defaultOmniCrosslaunch);

        final String omniCrosslaunch = flexDataEntry.getFlexDataRecord().readGhostValue(SnmpInfoElements.OMNI_PEEK_CROSS_LAUNCH);
        // A stored ghost value is returned as is; only a null read falls back to the default.
        return omniCrosslaunch != null ? omniCrosslaunch : defaultOmniCrosslaunch;
    }
}
