/*
 * Formats alert data into display strings and builds source fields for alert formatters. Device
 * lookups go through SdfConfigManager.getDeviceInfo, which may yield null, so the name, host-name
 * and address helpers return null or a supplied fallback instead of a value. The IP-or-hostname
 * fallback feeds generateLinkInfo, which offers a packet inspection link only when that chain
 * yields a host. The number, percent, time and status helpers apply fixed patterns, and
 * generateAlertDetailWithAlertFields flattens a formatter manager's description into one escaped
 * line. The class holds no state beyond constants and one shared formatter, and its private
 * constructor blocks instances.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.omni.OmniHelperUtils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.PacketInspectionSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.SiteSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.TextSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.DeviceEventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratedFiveTuple;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;

public class AlertDisplayUtils {

    /**
     * Used by the one-argument toStringOrDefault when the value is null.
     */
    private static final String DEFAULT_NO_VALUE_STR = "Unknown";
    /**
     * Returned by the two-argument getDeviceIpAddressOrDefault when the device has no known IPv4
     * address, so that overload never yields null.
     */
    private static final String NO_ASSOCIATED_IP_ADDRESS = "<This device does not have an associated IP address>";
    public static final String Region_Source_Field_Label = "Region";
    public static final String INTERFACE_DESCRIPTION_FIELD_LABEL = "Interface Description";
    public static final String Direction_Source_Field_Label = "Direction";
    /**
     * Shared by the float and double millisecond formatters, so 3.5 renders as "3.50 ms".
     */
    private static final String MILLISECONDS_DISPLAY_FORMAT = "%.2f ms";
    public static final String TAGS_STRING = "Tag(s)";

    private AlertDisplayUtils() {
    }

    /**
     * Locale and zone are read once when the class loads, so later changes to the JVM defaults do
     * not reach it. The zone is required because the FULL style prints a time zone name, which an
     * Instant alone cannot supply.
     */
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.FULL)
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault());

    /**
     * Null becomes "Unknown"; any other value uses its own toString.
     */
    static String toStringOrDefault(Object value) {
        return toStringOrDefault(value, DEFAULT_NO_VALUE_STR);
    }

    static String toStringOrDefault(Object value, String defaultStr) {
        return value != null ? value.toString() : defaultStr;
    }

    /**
     * Returns the device's system name, or null when either argument is null or the config manager
     * has no DeviceInfo for the serial.
     */
    public static String getDeviceName(SdfConfigManager configManager, DeviceSerial deviceSerial) {
        if (configManager == null || deviceSerial == null) {
            return null;
        }

        final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        if (deviceInfo != null) {
            return deviceInfo.getSystemName();
        } else {
            return null;
        }
    }

    /**
     * Does the same lookup as getDeviceName but yields the host name; getDeviceIpAddressOrHostname
     * uses it as its fallback.
     */
    public static String getDeviceHostName(SdfConfigManager configManager, DeviceSerial deviceSerial) {
        if (configManager == null || deviceSerial == null) {
            return null;
        }

        final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        if (deviceInfo != null) {
            return deviceInfo.getHostName();
        } else {
            return null;
        }
    }

    /**
     * Prefers the configured system name and falls back to the raw serial string. The serial is
     * dereferenced for the fallback even when a name is found, so it must be non-null.
     */
    static String getDeviceNameOrDeviceSerical(SdfConfigManager configManager, DeviceSerial deviceSerial) {
        ValidationUtils.checkAllNull(configManager, deviceSerial);
        final String deviceName = getDeviceName(configManager, deviceSerial);
        final String defaultName = deviceSerial.getSerialString();
        return deviceName != null ? deviceName : defaultName;
    }

    public static String formatInstant(Instant instant) {
        ValidationUtils.checkNull(instant);
        // Puts the localized full date-time first and the ISO-8601 UTC form from Instant.toString
        // in parentheses, so readers see both local and UTC time.
        return FORMATTER.format(instant) + " (" + instant.toString() + ")";
    }

    public static String formatUserStatus(AlertUserStatus userStatus) {
        ValidationUtils.checkNull(userStatus);
        switch (userStatus) {
            case ACTIVE:
                return "Active";
            case ACKNOWLEDGED:
                return "Acknowledged";
            case IGNORED:
                return "Ignored";
            case RESOLVED:
                return "Resolved";
            case UNKNOWN:
                return "Unknown";
            // Any enum constant not listed above renders as "N/A".
            default:
                return "N/A";
        }
    }

    public static String formatSeverity(DefaultAlertLabel severity) {
        ValidationUtils.checkNull(severity);
        return severity.getDisplayValue();
    }

    public static String formatDscp(Dscp dscp) {
        if (dscp == null) {
            return "N/A";
        }

        // A DSCP with no standard mapping prints its raw value as plain decimal digits; a standard
        // one prints its display name.
        if (dscp.getStandardDscp() == null) {
            return Integer.toString(dscp.getValue());
        }

        return dscp.getDisplayName();
    }

    /**
     * The float overload puts a space before the percent sign and the double overload does not:
     * 12.5f gives "12.50 %" and 12.5 gives "12.50%".
     */
    static String formatPercent(float percent) {
        return String.format("%.2f %%", percent);
    }

    static String formatPercent(double percent) {
        return String.format("%.2f%%", percent);
    }

    /**
     * Rounds to a whole number, so 42.6 becomes "43%".
     */
    static String formatPercentToInt(double percent) {
        return String.format("%.0f%%", percent);
    }

    static String formatLocalNodeName(String nodename){
        // Only the exact, case-sensitive name "Local" is renamed. The argument must be non-null
        // because equals is called on it.
        if (nodename.equals("Local")) {
            nodename = "Local/Server";
        }
        return nodename;
    }

    public static NodeId getNodeId(String nodeName, NodeManager nodeManager) {
        ValidationUtils.checkAllNull(nodeName, nodeManager);
        // Scans every known node and takes the first whose name equals nodeName exactly; the
        // method returns null when no node matches.
        final NodeInfo nodeInfo = nodeManager.getNodeInfos().stream()
                .filter(nodeInfo1 -> nodeInfo1.getName().equals(nodeName))
                .findFirst()
                .orElse(null);
        return nodeInfo != null ? nodeInfo.getNodeId() : null;
    }

    static String formatMilliSecondFromFloat(float milliSecond) {
        return String.format(MILLISECONDS_DISPLAY_FORMAT, milliSecond);
    }

    static String formatMilliSecondFromDouble(double milliSecond) {
        return String.format(MILLISECONDS_DISPLAY_FORMAT, milliSecond);
    }

    public static String getServiceProvider(DeviceSerial deviceSerial,
                                            String interfaceName,
                                            UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkAllNull(deviceSerial, interfaceName, userDefinedEntityProperties);
        // The service provider is looked up by the device serial and interface name, wrapped
        // together as one interface entity.
        final InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
        return InterfaceHelperUtils.getServiceProviderForInterfaceEntityId(interfaceEntityId, userDefinedEntityProperties);
    }

    public static String getSourceSite(Ipv4Address ip, DeviceSerial deviceSerial, SiteResolver resolver) {
        ValidationUtils.checkNull(ip);
        ValidationUtils.checkNull(resolver);
        // deviceSerial is not checked here and goes to the resolver as given, while the
        // destination lookup below uses the address alone.
        return resolver.resolveSourceSiteName(ip, deviceSerial);
    }

    public static String getDestinationSite(Ipv4Address ip, SiteResolver resolver) {
        ValidationUtils.checkNull(ip);
        ValidationUtils.checkNull(resolver);
        return resolver.resolveDestSiteName(ip);
    }

    public static String getTags(DeviceSerial deviceSerial, String interfaceName, UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkAllNull(deviceSerial, interfaceName, userDefinedEntityProperties);
        String tagNames = null;
        final EntityId interfaceId = new InterfaceEntityId(deviceSerial, interfaceName);
        // Only STR-type tags on the interface entity are read.
        final Set<EntityTag> tags = userDefinedEntityProperties.getTagsForEntityId(interfaceId, EntityTag.EntityTagType.STR);
        // With no tags the method returns null rather than an empty string. Otherwise the names
        // are joined with ", " in the set's iteration order, so tags a and b give "a, b".
        if (tags.size() > 0) {
            tagNames = tags.stream().map(EntityTag::getName).collect(Collectors.joining(", "));
        }
        return tagNames;
    }

    public static boolean isOmniTaggedDevice(DeviceSerial deviceSerial, UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkAllNull(deviceSerial, userDefinedEntityProperties);
        return OmniHelperUtils.isOmniTaggedDevice(deviceSerial, userDefinedEntityProperties);
    }

    static String formatBitrate(Float rate) {
        // java.util.Formatter prints a null argument as "null", so a null rate gives "null Kbps";
        // 1.5 gives "1.50 Kbps".
        return String.format("%.2f Kbps", rate);
    }

    public static String generateAlertDetailWithAlertFields(AlertDto<?> alertDto,
                                                            final AlertDisplayFormatterManager alertDisplayFormatterManager) {
        ValidationUtils.checkAllNull(alertDto, alertDisplayFormatterManager);

        final AlertDisplayFormatter.AlertDescription alertDescription =
                alertDisplayFormatterManager.createAlertDescription(alertDto);

        // Each field becomes "label=value". escapeJava then turns quotes, backslashes and control
        // characters such as newlines into escape sequences, and escapeCsv wraps the result in
        // double quotes when it holds a comma or quote. For example, label Site with value "a, b"
        // yields Site=a, b wrapped in double quotes, and the fields are then joined with ", ".
        return alertDescription.getFields().stream()
                .map(field -> field.getLabel() + "=" + field.getValue())
                .map(StringEscapeUtils::escapeJava)
                .map(StringEscapeUtils::escapeCsv)
                .collect(Collectors.joining(", "));
    }

    public static String getDeviceIpAddressOrDefault(SdfConfigManager sdfConfigManager, DeviceSerial deviceSerial) {
        // Falls back to a fixed placeholder sentence rather than null.
        return getDeviceIpAddressOrDefault(sdfConfigManager, deviceSerial, () -> NO_ASSOCIATED_IP_ADDRESS);
    }

    public static String getDeviceIpAddressOrDefault(SdfConfigManager sdfConfigManager,
                                                     DeviceSerial deviceSerial,
                                                     Supplier<String> defaultIp) {
        ValidationUtils.checkAllNull(sdfConfigManager, deviceSerial);
        final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
        // A missing DeviceInfo and a missing address both take the fallback. The supplier runs
        // only in that case, so the host-name lookup in getDeviceIpAddressOrHostname happens only
        // when no address exists.
        final Ipv4Address ipv4Address = deviceInfo != null ? deviceInfo.getAddress() : null;
        return ipv4Address != null ? ipv4Address.format() : defaultIp.get();
    }

    public static String getDeviceIpAddressOrHostname(SdfConfigManager sdfConfigManager, DeviceSerial deviceSerial) {
        // The host-name fallback can itself be null, which is why generateLinkInfo checks the
        // result.
        return getDeviceIpAddressOrDefault(sdfConfigManager, deviceSerial, () -> getDeviceHostName(sdfConfigManager, deviceSerial));
    }

    public static AlertDisplaySourceField getSiteSourceFieldFromSiteName(String siteName) {
        // A null site name becomes a plain text field showing "Unspecified" under the "Site" label
        // instead of a site field.
        if (siteName == null) {
            return new TextSourceField("Unspecified", "Site");
        } else {
            return new SiteSourceField(siteName);
        }
    }

    public static AlertDisplaySourceField getInterfaceDescriptionSourceFieldFromInterfaceDescription(String interfaceDescription) {
        // Null and empty descriptions both display as "N/A" under the same label.
        if (interfaceDescription == null || interfaceDescription.isEmpty()) {
            return new TextSourceField("N/A", INTERFACE_DESCRIPTION_FIELD_LABEL);
        } else {
            return new TextSourceField(interfaceDescription, INTERFACE_DESCRIPTION_FIELD_LABEL);
        }
    }

    // Offers a packet inspection link for Omni-tagged devices that have an IP address or host name.
    public static List<AlertDisplaySourceField> generateLinkInfo(DeviceEventPayload payload,
                                                          Instant end,
                                                          SdfConfigManager sdfConfigManager,
                                                          UserDefinedEntityProperties udep,
                                                          EventGeneratedFiveTuple fiveTuple,
                                                          boolean biDir) {
        ValidationUtils.checkAllNull(payload, sdfConfigManager, udep);
        final DeviceSerial deviceSerial = payload.getDeviceSerial();
        // Non-Omni devices, and Omni devices with neither address nor host name, get an empty
        // list, so callers can pass the result straight into a description. end, fiveTuple and
        // biDir are handed to the link field without checks.
        if (isOmniTaggedDevice(deviceSerial, udep)) {
            final String host = getDeviceIpAddressOrHostname(sdfConfigManager, deviceSerial);
            if (host != null) {
                final PacketInspectionSourceField piSourceField = new PacketInspectionSourceField(host, end, fiveTuple, biDir);
                return Collections.singletonList(piSourceField);
            }
        }
        return Collections.emptyList();
    }
}
