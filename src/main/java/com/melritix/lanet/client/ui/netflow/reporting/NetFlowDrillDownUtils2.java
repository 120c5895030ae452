package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.report.DrillDownEngine;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.BasicSearchStringGenerator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterOperator;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTrees;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDirection;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Flex search based drilldown util class.
 */
public final class NetFlowDrillDownUtils2 {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String AND = " & ";

    private NetFlowDrillDownUtils2() {
        //Not allowed to be instantiated;
    }

    /**
     * A null direction field, a null value or UNKNOWN all map to both directions; a value other
     * than EGRESS or INGRESS yields null.
     */
    public static DataDirection getDataDirection(FFDirection ffDirection) {
        if (ffDirection == null) {
            return DataDirection.INBOUND_AND_OUTBOUND;
        }

        NFDataDirection nfDataDirection = ffDirection.getObjectValue();
        if (nfDataDirection == null || NFDataDirection.UNKNOWN.equals(nfDataDirection)) {
            return DataDirection.INBOUND_AND_OUTBOUND;
        } else if (NFDataDirection.EGRESS.equals(nfDataDirection)) {
            return DataDirection.OUTBOUND;
        } else if (NFDataDirection.INGRESS.equals(nfDataDirection)) {
            return DataDirection.INBOUND;
        }

        return null;
    }

    public static boolean isFlowDrilldownSupported(List<IpAddressRange> ipRanges) {
        //Supports single device and single subnet.
        return isSingleIpAddress(ipRanges) || isSingleSubnet(ipRanges);
    }

    /**
     * Generates a Pair containing the FlexFilterEntry and corresponding flex search string.
     *
     * @param ipRanges            list of IpAddressRange objects
     * @param flexFilterEvaluator a FlexFilterEvaluator
     * @param currentFlexSearch   a String of the current flex search string
     * @return a Pair containing the FlexFilterEntry and corresponding flex search string, otherwise it returns null
     */
    public static Pair<FlexFilterEntry, String> getFlexFilterPair(
            List<IpAddressRange> ipRanges, FlexFilterEvaluator flexFilterEvaluator, String currentFlexSearch) {
        // Only exactly one entry is handled; a null list, an empty list, several entries or a true
        // range all return null.
        if (isSingleValue(ipRanges)) {
            IpAddressRange range = ipRanges.get(0);
            IpAddress value = range.getValue();

            if (isSingleIpAddress(ipRanges)) {
                boolean isIpv4 = value.isIpv4Compatible();

                // An IPv4-compatible address is reduced to its IPv4 form so it matches the IPv4
                // combined element rather than the IPv6 one.
                IpAddress ip = (isIpv4 ? value.getIpv4Address() : value);

                InfoElement<?> ipInfoElement = (isIpv4
                        ? SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED
                        : SnmpInfoElements.APN_IPV6_ADDR_COMBINED);

                return getFlexFilterPair(ip, ipInfoElement.getId(), flexFilterEvaluator, currentFlexSearch);

            } else if (isSingleSubnet(ipRanges)) { //isSingleSubnet also checks isIpv4
                // isSingleSubnet already required an IPv4-compatible value, so getIpv4Address is
                // used here without a further check.
                Ipv4Subnet subnet = new Ipv4Subnet(value.getIpv4Address(), range.getMaskBits());
                return getFlexFilterPair(subnet, flexFilterEvaluator, currentFlexSearch);
            }
        }
        return null;
    }

    /**
     * Generates a Pair containing the FlexFilterEntry and corresponding flex search string.
     *
     * @param ipAddress       an IpAddress of the host
     * @param infoElementId   an InfoElementId that has the IP address value
     * @param flexFilterEvaluator a FlexFilterEvaluator containing the BaseFilter used to generate a flex search string
     * @return a Pair containing the FlexFilterEntry and corresponding flex search string, otherwise it returns null
     */
    public static Pair<FlexFilterEntry, String> getFlexFilterPair(
            IpAddress ipAddress, InfoElementId infoElementId, FlexFilterEvaluator flexFilterEvaluator) {
        // An empty string stands for "no previous search", so the result holds only the new host
        // term.
        return getFlexFilterPair(ipAddress, infoElementId, flexFilterEvaluator, "");
    }

    /**
     * Generates a Pair containing the FlexFilterEntry and corresponding flex search string.
     *
     * @param ipAddress       an IpAddress of the host
     * @param infoElementId   an InfoElementId that has the IP address value
     * @param flexFilterEvaluator a FlexFilterEvaluator containing the BaseFilter used to generate a flex search string
     * @param currentFlexSearch a String of the current flex search string
     * @return a Pair containing the FlexFilterEntry and corresponding flex search string, otherwise it returns null
     */
    public static Pair<FlexFilterEntry, String> getFlexFilterPair(
            IpAddress ipAddress, InfoElementId infoElementId, FlexFilterEvaluator flexFilterEvaluator, String currentFlexSearch) {

        // IPv6 addresses are written with zero runs compressed, e.g. 2001:db8::1, and this text
        // must match the stored search value.
        String value = ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
        FlowFlexSearchGenerator flexSearchGenerator = new FlowFlexSearchGenerator(AND);
        flexSearchGenerator.add(infoElementId, value);
        String flexSearchString = flexSearchGenerator.generate();

        return makeFlexFilterPair(flexSearchString, flexFilterEvaluator, currentFlexSearch);
    }

    /**
     * Generates a Pair containing the FlexFilterEntry and corresponding flex search string.
     *
     * @param subnet an Ipv4Subnet of the subnet
     * @param flexFilterEvaluator a FlexFilterEvaluator containing the BaseFilter used to generate a flex search string
     * @return a Pair containing the FlexFilterEntry and corresponding flex search string, otherwise it returns null
     */
    public static Pair<FlexFilterEntry, String> getFlexFilterPair(Ipv4Subnet subnet, FlexFilterEvaluator flexFilterEvaluator) {
        // An empty string stands for "no previous search", so the result holds only the new subnet
        // terms.
        return getFlexFilterPair(subnet, flexFilterEvaluator, "");
    }

    /**
     * Generates a Pair containing the FlexFilterEntry and corresponding flex search string.
     *
     * @param subnet an Ipv4Subnet of the subnet
     * @param flexFilterEvaluator a FlexFilterEvaluator containing the BaseFilter used to generate a flex search string
     * @param currentFlexSearch a String of the current flex search string
     * @return a Pair containing the FlexFilterEntry and corresponding flex search string, otherwise it returns null
     */
    public static Pair<FlexFilterEntry, String> getFlexFilterPair(Ipv4Subnet subnet, FlexFilterEvaluator flexFilterEvaluator, String currentFlexSearch) {
        Ipv4Address networkAddress = subnet.getNetworkAddress();
        // The search uses the address returned by getSafeNetworkAddress for this mask bit count,
        // not the raw network address.
        final Ipv4Address safeNetworkAddress = Ipv4Subnet.getSafeNetworkAddress(
                subnet.getNetworkAddress(), subnet.getSubnetMaskBitCount());
        Ipv4Address subnetMask = subnet.getSubnetMask();

        // Either part missing returns null instead of a partial filter.
        if (networkAddress != null && subnetMask != null) {
            String addrValue = safeNetworkAddress.format();
            String maskValue = "" + subnet.getSubnetMaskBitCount();

            FlowFlexSearchGenerator flexSearchGenerator = new FlowFlexSearchGenerator(AND);
            flexSearchGenerator.add(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED, addrValue);
            flexSearchGenerator.add(SnmpInfoElements.LIVEACTION_MASK_COMBINED, maskValue);
            String flexSearchString = flexSearchGenerator.generate();

            return makeFlexFilterPair(flexSearchString, flexFilterEvaluator, currentFlexSearch);
        }

        return null;
    }

    /**
     * Generates a Pair containing the FlexFilterEntry and corresponding flex search string.
     *
     * @param interfaceId              an InterfaceId of the interface
     * @param prevFlexString           value of the previous FlexSearch string
     * @param historicalDevInfoService HistoricalDeviceInfoService for the system name
     * @param flexFilterEvaluator a FlexFilterEvaluator containing the BaseFilter used to generate a flex search string
     * @return a Pair containing the FlexFilterEntry and corresponding flex search string, otherwise it returns null
     */
    public static Pair<FlexFilterEntry, String> getFlexFilterPair(
            InterfaceId interfaceId, String prevFlexString,
            HistoricalDeviceInfoService historicalDevInfoService,
            FlexFilterEvaluator flexFilterEvaluator) {

        // With no historical system name for the device serial, no filter is built and null is
        // returned.
        String systemName = historicalDevInfoService.getHistoricalDeviceSystemName(interfaceId.getDeviceSerial());
        if (systemName != null) {
            String interfaceName = interfaceId.getInterfaceName();

            // Generate and append flex search string
            FlowFlexSearchGenerator flexSearchGenerator = new FlowFlexSearchGenerator(AND);
            // Both terms are joined with " & ", so the filter matches only the named interface on
            // that named device.
            flexSearchGenerator.add(SnmpInfoElements.DEVICE_SYSTEM_NAME, systemName);
            flexSearchGenerator.add(SnmpInfoElements.INTERFACE_NAME, interfaceName);
            String flexSearchString = flexSearchGenerator.generate();

            return makeFlexFilterPair(flexSearchString, flexFilterEvaluator, prevFlexString);
        }

        return null;
    }

    /**
     * Create a Pair containing an FlexFilterEntry and the corresponding flex search string
     *
     * @param flexSearchString    a String of the flex search string
     * @param flexFilterEvaluator a FlexFilterEvaluator containing the BaseFilter used to generate a flex search string
     * @param prevFlexSearchString a String of the previous flex search string
     * @return Pair containing the FlexFilterEntry and corresponding flex search string, or null if it could not be created
     */
    private static Pair<FlexFilterEntry, String> makeFlexFilterPair(String flexSearchString,
            FlexFilterEvaluator flexFilterEvaluator, String prevFlexSearchString) {
        // Merges the new drill-down terms with the previous search and regenerates a single search
        // string from the merged filter.
        FlexFilterEntry prevBaseFilter = null;
        FlexFilterEntry baseFilter2 = null;
        try {
            // A previous string that fails to parse is only logged; the new filter is still built
            // and merged with a null previous entry.
            prevBaseFilter = flexFilterEvaluator.evaluateFlexSearchString(prevFlexSearchString);
        } catch (Exception e) {
            LOGGER.error("unable to parse search string: " + prevFlexSearchString, e);
        }
        try {
            // Any exception while parsing the new string, merging or regenerating is logged and
            // the method returns null.
            baseFilter2 = flexFilterEvaluator.evaluateFlexSearchString(flexSearchString);
            FlexFilterEntry merged = DrillDownEngine.mergeFlexFilterEntriesManual(baseFilter2, prevBaseFilter);

            BasicSearchStringGenerator bssg = new BasicSearchStringGenerator();
            // The returned string is rebuilt from the merged filter, so its text can differ from
            // both input strings.
            String mergedSearchString = bssg.generateSearchString(merged);

            return ImmutablePair.makePair(merged, mergedSearchString);
        } catch (Exception e) {
            LOGGER.error("unable to parse search string: " + flexSearchString, e);
        }
        return null;
    }

    private static boolean isSingleValue(List<IpAddressRange> ipRanges) {
        return ipRanges != null && ipRanges.size() == 1;
    }

    private static boolean isSingleIpAddress(List<IpAddressRange> ipRanges) {
        // A single host needs neither mask nor range and may be IPv6; only the subnet case
        // requires IPv4.
        return isSingleValue(ipRanges) && !ipRanges.get(0).hasMask() && !ipRanges.get(0).isRange();
    }

    private static boolean isSingleSubnet(List<IpAddressRange> ipRanges) {
        return isSingleValue(ipRanges) && ipRanges.get(0).hasMask() && !ipRanges.get(0).isRange()
                && ipRanges.get(0).getValue().isIpv4Compatible();
    }

    /**
     * Builds "path=value" terms from info elements and joins them with a fixed separator.
     */
    private static class FlowFlexSearchGenerator {

        private final String joiner;

        /**
         * Insertion order fixes the term order in the output; adding a second value for the same
         * flex path overwrites the first but keeps its original position.
         */
        private final LinkedHashMap<String, String> flexKeyToValue = new LinkedHashMap<>();

        public FlowFlexSearchGenerator(String joiner) {
            ValidationUtils.checkNull(joiner);
            this.joiner = joiner;
        }

        public void add(InfoElement<?> infoElement, String value) {
            ValidationUtils.checkNull(infoElement);
            ValidationUtils.checkNull(value);
            // Two elements that resolve to the same preferred path collapse into one term.
            String flexKey = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(infoElement);
            // An element with no flex path throws at once instead of producing an empty or partial
            // term.
            if (flexKey == null) {
                throw new IllegalArgumentException("Unable to generate flex search key for InfoElement " + infoElement);
            }
            flexKeyToValue.put(flexKey, value);
        }

        public void add(InfoElementId infoElementId, String value) {
            ValidationUtils.checkNull(infoElementId);
            ValidationUtils.checkNull(value);
            String flexKey = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(infoElementId);
            if (flexKey == null) {
                throw new IllegalArgumentException(
                        "Unable to generate flex search key for InfoElementId " + infoElementId);
            }
            flexKeyToValue.put(flexKey, value);
        }

        public String generate() {
            // With no terms the result is the empty string, not a bare separator.
            if (flexKeyToValue.isEmpty()) {
                return "";
            }
            List<String> entries = new ArrayList<>();
            for (Map.Entry<String, String> entry : flexKeyToValue.entrySet()) {
                String path = entry.getKey();
                String escapedValue = createEscapedString(entry.getValue());
                // For example, two terms give "a=1 & b=x y" before quoting and "a=1 & b=\"x y\""
                // after it.
                String flexSearchString = path + FlexFilterOperator.EQUALS.getOperatorString() + escapedValue;
                entries.add(flexSearchString);
            }
            String combinedFlexSearchString = String.join(joiner, entries);
            return combinedFlexSearchString;
        }

        private static String createEscapedString(String value) {
            ValidationUtils.checkNull(value);
            // Values containing a space are enclosed in quotes.
            return value.trim().contains(" ") ? "\"" + value + "\"" : value;
        }
    }
}
