/*
 * Builds a fixed registry of flow information elements while the class initializes, then answers
 * lookups and translates between their IPFIX and NetFlow V9 forms. Each public constant is created
 * by standard or enterprise. Both call register, which records the element in IPFIX_ELEMENTS and
 * in the per-tag sets, and enterprise also reserves its field id in
 * ENTERPRISE_ELEMENTS_BY_FIELD_ID; any clash aborts class loading. The static block runs after
 * every constant is set. It derives a NetFlow V9 element for each IPFIX one whose type V9 can
 * carry and freezes the lookup and tag maps. The public getters read those maps and translate ids
 * with the 0x8000 enterprise-flag rule in getInfoElementId.
 */
package com.melritix.lanet.commons.core.tech.snmp.store;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.FieldDataType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixDataType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixDataTypes;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.NetflowDataType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.NetflowInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of the information elements the product reads and writes: standard IANA IPFIX elements,
 * vendor (enterprise-specific) elements and the LiveAction elements of the flow and SNMP stores.
 * <p>
 * Every constant is an IPFIX element. Its NetFlow V9 counterpart has the same field id for a
 * standard element, and {@code 0x8000 | fieldId} for an enterprise-specific one (the convention
 * exporters use for Cisco's enterprise 9 fields), so the field ids of all registered
 * enterprise-specific elements are unique. Elements whose value type NetFlow V9 cannot carry
 * (signed, floating point, boolean, date-time, list) have no NetFlow V9 counterpart.
 */
public final class SnmpInfoElements {

    /**
     * Tags group the elements for the naming tree and the report editor: FLOW marks flow record
     * fields (everything but the SNMP and system store fields), the *_FLOW tags the technology
     * that exports a field, KEY the identifiers and METRIC the counters and measurements.
     */
    public enum InfoElementTag {
        /**
         * These constants key TAGGED_ELEMENTS and TAGGED_MAPS. The static block builds one map for
         * every constant here, so a newly added tag gets an empty map until some element is
         * registered with it.
         */
        FLOW, BASIC_FLOW, MEDIANET_FLOW, AVC_FLOW, NSEL_FLOW, WIRELESS_FLOW, VELOCLOUD_FLOW, KEY, METRIC
    }

    /**
     * The enterprise numbers below are passed to enterprise() and key
     * ENTERPRISE_NUMBER_TO_NAME_MAP. None of them survives into a NetFlow V9 id, which keeps only
     * the field id plus the 0x8000 flag.
     */
    public static final int CISCO_ENTERPRISE_NUMBER = 9;
    /**
     * Used by the store elements, which here take field ids 1000 to 1533; their NetFlow V9 ids
     * therefore run from 33768 to 34301.
     */
    public static final int LIVEACTION_ENTERPRISE_NUMBER = 35874;
    /**
     * Its elements use field ids 22000 to 22152, so their NetFlow V9 ids run from 54768 to 54920.
     */
    public static final int GIGAMON_ENTERPRISE_NUMBER = 26866;
    /**
     * Its elements use field ids 23000 to 23045, giving NetFlow V9 ids 55768 to 55813.
     */
    public static final int CITRIX_ENTERPRISE_NUMBER = 5951;
    /**
     * Its elements use field ids 21000 to 21026, giving NetFlow V9 ids 53768 to 53794.
     */
    public static final int NTOP_ENTERPRISE_NUMBER = 35632;
    /**
     * Its elements use field ids 24000 to 24017, giving NetFlow V9 ids 56768 to 56785.
     */
    public static final int IXIA_ENTERPRISE_NUMBER = 3054;
    /**
     * Its elements use field ids 25000 to 25011, giving NetFlow V9 ids 57768 to 57779.
     */
    public static final int VELOCLOUD_ENTERPRISE_NUMBER = 44619;
    /**
     * Its elements use field ids 26000 to 26003, giving NetFlow V9 ids 58768 to 58771.
     */
    public static final int VIPTELA_ENTERPRISE_NUMBER = 41916;
    /**
     * Its elements use field ids 28000 to 28002, giving NetFlow V9 ids 60768 to 60770.
     */
    public static final int BARRACUDA_ENTERPRISE_NUMBER = 10704;
    /**
     * Its elements use field ids 27000 and 27001, giving NetFlow V9 ids 59768 and 59769.
     */
    public static final int PALO_ALTO_ENTERPRISE_NUMBER = 25461;
    /**
     * Its two elements use field ids 1 and 2. Field ids 1 and 2 are therefore reserved against
     * every other enterprise, and their NetFlow V9 ids are 32769 and 32770.
     */
    public static final int REVERSE_FLOW_ENTERPRISE_NUMBER = 29305;

    /**
     * This flag is ORed onto an enterprise field id to form its NetFlow V9 id: 20000 becomes
     * 0x8000 | 20000 = 52768. Every registered field id is below 0x8000, so the OR equals adding
     * 32768. getInfoElementId tests the same bit when translating back.
     */
    private static final int NETFLOW_ENTERPRISE_FLAG = 0x8000;
    /**
     * Strips the enterprise flag when an unregistered flagged V9 id is translated back, e.g. 37768
     * & 0x7fff = 5000. The round trip only restores field ids below 0x8000.
     */
    private static final int FIELD_ID_MASK = 0x7fff;

    /**
     * Filled while the constants below are initialized, so it must be declared before them.
     */
    private static final Map<InfoElementId, InfoElement<?>> IPFIX_ELEMENTS = new LinkedHashMap<>();
    /**
     * Keyed by bare field id, with no enterprise number, because the NetFlow V9 id drops the
     * enterprise number. enterprise() throws when a second element claims a field id already in
     * this map, whichever enterprise it belongs to.
     */
    private static final Map<Integer, InfoElement<?>> ENTERPRISE_ELEMENTS_BY_FIELD_ID = new LinkedHashMap<>();
    /**
     * Filled by register in declaration order. A set is created the first time its tag is used, so
     * a tag no element carries has no entry here, and the static block substitutes an empty set
     * for it.
     */
    private static final Map<InfoElementTag, Set<InfoElement<?>>> TAGGED_ELEMENTS = new EnumMap<>(InfoElementTag.class);

    /**
     * The private constructor blocks instantiation; every member is static.
     */
    private SnmpInfoElements() {
    }

    /**
     * Registers an element with no enterprise number. Its NetFlow V9 id equals fieldId, so 94
     * stays 94. Standard ids bypass ENTERPRISE_ELEMENTS_BY_FIELD_ID, which is why a standard 233
     * and an enterprise 233 can both exist.
     */
    private static <T> InfoElement<T> standard(int fieldId, String name, FieldDataType<T> dataType,
                                               InfoElementSemantics semantics, InfoElementTag... tags) {
        return register(new InfoElement<>(IpfixInfoElementId.create(fieldId), name, dataType, semantics), tags);
    }

    /**
     * Registers an enterprise-specific element, then reserves its field id across all enterprises.
     * register runs first, so a repeated (enterprise, field) pair fails with the duplicate-id
     * message. A clash between different enterprise numbers fails further down instead.
     */
    private static <T> InfoElement<T> enterprise(int enterpriseNumber, int fieldId, String name, FieldDataType<T> dataType,
                                                 InfoElementSemantics semantics, InfoElementTag... tags) {
        // The instance stored by register is the one returned, so the public constant and the map
        // entry are the same object.
        InfoElement<T> infoElement = register(new InfoElement<>(IpfixInfoElementId.create(enterpriseNumber, fieldId), name, dataType, semantics), tags);
        // The NetFlow V9 id keeps only the field id, so two enterprises may not share one.
        InfoElement<?> previous = ENTERPRISE_ELEMENTS_BY_FIELD_ID.put(fieldId, infoElement);
        // put has already replaced the earlier entry, but the exception thrown during static
        // initialization leaves the class unusable, so that state is never read.
        if (previous != null) {
            throw new IllegalStateException("enterprise field id " + fieldId + " used by " + previous.getName() + " and " + name);
        }
        return infoElement;
    }

    /**
     * Stores the element in IPFIX_ELEMENTS under its id, then in each given tag's set. It is only
     * reached while the constants initialize, and the JVM runs that on a single thread, so the
     * plain maps are complete before any lookup can run.
     */
    private static <T> InfoElement<T> register(InfoElement<T> infoElement, InfoElementTag... tags) {
        // put returns the previous value, so a non-null result means this exact id was registered
        // before. The throw then stops class loading.
        if (IPFIX_ELEMENTS.put(infoElement.getId(), infoElement) != null) {
            throw new IllegalStateException("duplicate info element id: " + infoElement.getId());
        }
        // With no tags the loop body never runs, and the element ends up in no tagged map.
        for (InfoElementTag tag : tags) {
            // computeIfAbsent creates each tag's LinkedHashSet on first use. The set keeps
            // declaration order and absorbs a tag passed twice in one call.
            TAGGED_ELEMENTS.computeIfAbsent(tag, t -> new LinkedHashSet<>()).add(infoElement);
        }
        return infoElement;
    }

    /**
     * First element registered under CISCO_ENTERPRISE_NUMBER. Its NetFlow V9 id is 0x8000 | 20000
     * = 52768, and no other enterprise may reuse field 20000.
     */
    public static final InfoElement<String> ACCESS_STRING = enterprise(CISCO_ENTERPRISE_NUMBER, 20000, "accessString", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1000 = 33768. It has no tags, so it appears only in the id lookups and
     * in no tagged map.
     */
    public static final InfoElement<String> ALERT_BLACKLISTED_IP = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1000, "alertBlacklistedIp", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33769. UNSIGNED32 maps to the V9 UNSIGNED32 type. Untagged.
     */
    public static final InfoElement<UnsignedInteger> ALERT_CATEGORY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1001, "alertCategory", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33770. Untagged, like the other alert fields around it.
     */
    public static final InfoElement<UnsignedInteger> ALERT_DEVICE_DOWN_PLACEHOLDER = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1002, "alertDeviceDownPlaceholder", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * getNetflowDataType does not map SIGNED32, so this element has no V9 form and getInfoElement
     * for NETFLOW_V9 throws. Field 1003 is still reserved.
     */
    public static final InfoElement<Integer> ALERT_DIRECTION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1003, "alertDirection", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1004 = 33772. Untagged.
     */
    public static final InfoElement<UnsignedInteger> ALERT_GROUP = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1004, "alertGroup", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33773. The STRING type is kept in the V9 form.
     */
    public static final InfoElement<String> ALERT_ID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1005, "alertId", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32 again, so the element exists only under its IPFIX id. getInfoElementOrNull for
     * NETFLOW_V9 returns null.
     */
    public static final InfoElement<Integer> ALERT_INTERFACE_DIRECTION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1006, "alertInterfaceDirection", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33775, STRING type, untagged.
     */
    public static final InfoElement<String> ALERT_IPSLA_ERROR_DESCRIPTION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1007, "alertIpslaErrorDescription", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1008 = 33776.
     */
    public static final InfoElement<String> ALERT_MSI_DEVICE_ADDRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1008, "alertMsiDeviceAddress", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33777. Untagged.
     */
    public static final InfoElement<String> ALERT_MSI_THRESHOLD_ID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1009, "alertMsiThresholdId", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33778. Untagged.
     */
    public static final InfoElement<String> ALERT_MSI_THRESHOLD_PARAMETERS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1010, "alertMsiThresholdParameters", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33779.
     */
    public static final InfoElement<String> ALERT_MSI_THRESHOLD_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1011, "alertMsiThresholdType", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33780. Untagged.
     */
    public static final InfoElement<String> ALERT_MSI_THRESHOLD_VALUE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1012, "alertMsiThresholdValue", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1013 = 33781.
     */
    public static final InfoElement<String> ALERT_MSI_THRESHOLD_VARIABLE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1013, "alertMsiThresholdVariable", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * BOOLEAN has no V9 type in getNetflowDataType, so only the IPFIX id 1014 form is registered.
     */
    public static final InfoElement<Boolean> ALERT_POSITIVE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1014, "alertPositive", IpfixDataTypes.BOOLEAN, InfoElementSemantics.DEFAULT);
    /**
     * FLOAT32 values have no V9 form, so NETFLOW_BY_IPFIX_ID holds no entry for this element.
     */
    public static final InfoElement<Float> ALERT_QOS_INTERFACE_DROP_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1015, "alertQosInterfaceDropRate", IpfixDataTypes.FLOAT32, InfoElementSemantics.QUANTITY);
    /**
     * FLOAT32 again, so IPFIX only. A V9 request throws IllegalArgumentException.
     */
    public static final InfoElement<Float> ALERT_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1016, "alertRate", IpfixDataTypes.FLOAT32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1017 = 33785.
     */
    public static final InfoElement<String> ALERT_ROUTING_CHANGE_DESCRIPTION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1017, "alertRoutingChangeDescription", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so there is no V9 counterpart. Field 1018 stays reserved in
     * ENTERPRISE_ELEMENTS_BY_FIELD_ID anyway.
     */
    public static final InfoElement<Integer> ALERT_ROUTING_EIGRP_PEER_STATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1018, "alertRoutingEigrpPeerState", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 33787, STRING type.
     */
    public static final InfoElement<String> ALERT_ROUTING_ERROR_MESSAGE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1019, "alertRoutingErrorMessage", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> ALERT_ROUTING_ISIS_OLD_ADJACENCY_STATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1020, "alertRoutingIsisOldAdjacencyState", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * SIGNED32, so IPFIX only. getInfoElementOrNull for NETFLOW_V9 yields null.
     */
    public static final InfoElement<Integer> ALERT_ROUTING_OSPF_OLD_NEIGHBOR_STATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1021, "alertRoutingOspfOldNeighborState", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> ALERT_ROUTING_PROTOCOL_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1022, "alertRoutingProtocolType", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so only the IPFIX id is registered.
     */
    public static final InfoElement<Integer> ALERT_SEVERITY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1023, "alertSeverity", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> ALERT_TECHNOLOGY_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1024, "alertTechnologyType", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1025 = 33793.
     */
    public static final InfoElement<String> ALERT_THRESHOLD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1025, "alertThreshold", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33794. Untagged.
     */
    public static final InfoElement<UnsignedInteger> ALERT_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1026, "alertType", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33795. This is one of the first store elements tagged FLOW and KEY.
     */
    public static final InfoElement<String> APN_INTERFACE_NAME_EGRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1027, "apnInterfaceNameEgress", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1028 = 33796.
     */
    public static final InfoElement<String> APN_INTERFACE_NAME_INGRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1028, "apnInterfaceNameIngress", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33797. Despite the IPv6 name, its type is STRING.
     */
    public static final InfoElement<String> APN_IPV6_ADDR_COMBINED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1029, "apnIpv6AddrCombined", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20001 = 52769.
     */
    public static final InfoElement<String> APPLICATION_BUSINESS_RELEVANCE = enterprise(CISCO_ENTERPRISE_NUMBER, 20001, "applicationBusinessRelevance", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * Standard element, so its NetFlow V9 id is also 94 and it bypasses the enterprise field-id
     * map.
     */
    public static final InfoElement<String> APPLICATION_DESCRIPTION = standard(94, "applicationDescription", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 95 is also its V9 id. OCTET_ARRAY maps straight across.
     */
    public static final InfoElement<ByteBuffer> APPLICATION_ID = standard(95, "applicationId", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 96 doubles as its NetFlow V9 id.
     */
    public static final InfoElement<String> APPLICATION_NAME = standard(96, "applicationName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20002 = 52770.
     */
    public static final InfoElement<String> APPLICATION_TRAFFIC_CLASS = enterprise(CISCO_ENTERPRISE_NUMBER, 20002, "applicationTrafficClass", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 231, which is also its V9 id. It is registered under the name initiatorOctets.
     */
    public static final InfoElement<UnsignedLong> ART_CLIENT_BYTES = standard(231, "initiatorOctets", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20003 = 52771.
     */
    public static final InfoElement<UnsignedLong> ART_CLIENT_BYTES_NETWORK = enterprise(CISCO_ENTERPRISE_NUMBER, 20003, "artClientBytesNetwork", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52772. Field 20004 is reserved across all enterprises.
     */
    public static final InfoElement<UnsignedInteger> ART_CLIENT_NETWORK_TIME_MAX = enterprise(CISCO_ENTERPRISE_NUMBER, 20004, "artClientNetworkTimeMax", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20005 = 52773.
     */
    public static final InfoElement<UnsignedInteger> ART_CLIENT_NETWORK_TIME_SUM = enterprise(CISCO_ENTERPRISE_NUMBER, 20005, "artClientNetworkTimeSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 298 is reused as its NetFlow V9 id.
     */
    public static final InfoElement<UnsignedLong> ART_CLIENT_PACKETS_IOSXE = standard(298, "initiatorPackets", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 278 doubles as the V9 id.
     */
    public static final InfoElement<UnsignedInteger> ART_COUNT_NEW_CONNECTIONS = standard(278, "connectionCountNew", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20006 = 52774.
     */
    public static final InfoElement<UnsignedInteger> ART_COUNT_NEW_CONNECTIONS_ASR = enterprise(CISCO_ENTERPRISE_NUMBER, 20006, "artCountNewConnectionsAsr", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52775.
     */
    public static final InfoElement<UnsignedInteger> ART_COUNT_RESPONSES = enterprise(CISCO_ENTERPRISE_NUMBER, 20007, "artCountResponses", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20008 = 52776.
     */
    public static final InfoElement<UnsignedInteger> ART_COUNT_RETRANSMISSIONS = enterprise(CISCO_ENTERPRISE_NUMBER, 20008, "artCountRetransmissions", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52777.
     */
    public static final InfoElement<UnsignedInteger> ART_COUNT_TRANSACTIONS = enterprise(CISCO_ENTERPRISE_NUMBER, 20009, "artCountTransactions", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20010 = 52778.
     */
    public static final InfoElement<UnsignedInteger> ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES = enterprise(CISCO_ENTERPRISE_NUMBER, 20010, "artLonglivedClientNetworkTimeNumsamples", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52779.
     */
    public static final InfoElement<UnsignedInteger> ART_LONGLIVED_CLIENT_NETWORK_TIME_SUM = enterprise(CISCO_ENTERPRISE_NUMBER, 20011, "artLonglivedClientNetworkTimeSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20012 = 52780.
     */
    public static final InfoElement<UnsignedInteger> ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES = enterprise(CISCO_ENTERPRISE_NUMBER, 20012, "artLonglivedNetworkTimeNumsamples", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52781.
     */
    public static final InfoElement<UnsignedInteger> ART_LONGLIVED_NETWORK_TIME_SUM = enterprise(CISCO_ENTERPRISE_NUMBER, 20013, "artLonglivedNetworkTimeSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20014 = 52782.
     */
    public static final InfoElement<UnsignedInteger> ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES = enterprise(CISCO_ENTERPRISE_NUMBER, 20014, "artLonglivedServerNetworkTimeNumsamples", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52783.
     */
    public static final InfoElement<UnsignedInteger> ART_LONGLIVED_SERVER_NETWORK_TIME_SUM = enterprise(CISCO_ENTERPRISE_NUMBER, 20015, "artLonglivedServerNetworkTimeSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20016 = 52784.
     */
    public static final InfoElement<UnsignedInteger> ART_NETWORK_TIME_MAX = enterprise(CISCO_ENTERPRISE_NUMBER, 20016, "artNetworkTimeMax", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52785.
     */
    public static final InfoElement<UnsignedInteger> ART_NETWORK_TIME_SUM = enterprise(CISCO_ENTERPRISE_NUMBER, 20017, "artNetworkTimeSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * Standard 232 keeps V9 id 232, while INGRESS_ACL_ID, enterprise field 232, gets 33000, so the
     * two do not collide.
     */
    public static final InfoElement<UnsignedLong> ART_SERVER_BYTES = standard(232, "responderOctets", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20018 = 52786.
     */
    public static final InfoElement<UnsignedLong> ART_SERVER_BYTES_NETWORK = enterprise(CISCO_ENTERPRISE_NUMBER, 20018, "artServerBytesNetwork", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52787.
     */
    public static final InfoElement<UnsignedInteger> ART_SERVER_NETWORK_TIME_MAX = enterprise(CISCO_ENTERPRISE_NUMBER, 20019, "artServerNetworkTimeMax", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20020 = 52788.
     */
    public static final InfoElement<UnsignedInteger> ART_SERVER_NETWORK_TIME_SUM = enterprise(CISCO_ENTERPRISE_NUMBER, 20020, "artServerNetworkTimeSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 299 is also its NetFlow V9 id.
     */
    public static final InfoElement<UnsignedLong> ART_SERVER_PACKETS_IOSXE = standard(299, "responderPackets", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20021 = 52789.
     */
    public static final InfoElement<UnsignedInteger> ART_SERVER_RESPONSE_TIME_MAX = enterprise(CISCO_ENTERPRISE_NUMBER, 20021, "artServerResponseTimeMax", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52790.
     */
    public static final InfoElement<UnsignedInteger> ART_SERVER_RESPONSE_TIME_SUM = enterprise(CISCO_ENTERPRISE_NUMBER, 20022, "artServerResponseTimeSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20023 = 52791.
     */
    public static final InfoElement<UnsignedInteger> ART_TOTAL_RESPONSE_TIME_SUM = enterprise(CISCO_ENTERPRISE_NUMBER, 20023, "artTotalResponseTimeSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52792.
     */
    public static final InfoElement<UnsignedInteger> ART_TOTAL_TRANSACTION_TIME_SUM = enterprise(CISCO_ENTERPRISE_NUMBER, 20024, "artTotalTransactionTimeSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * Field 12235 is below the 20000 block, so its NetFlow V9 id is 0x8000 | 12235 = 45003.
     */
    public static final InfoElement<ByteBuffer> AVC_HOST = enterprise(CISCO_ENTERPRISE_NUMBER, 12235, "avcHost", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 12236 = 45004. IPV4_ADDRESS maps to the V9 IPV4_ADDRESS type.
     */
    public static final InfoElement<Ipv4Address> AVC_IPV4_CLIENT_ADDRESS = enterprise(CISCO_ENTERPRISE_NUMBER, 12236, "avcIpv4ClientAddress", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 45005.
     */
    public static final InfoElement<Ipv4Address> AVC_IPV4_SERVER_ADDRESS = enterprise(CISCO_ENTERPRISE_NUMBER, 12237, "avcIpv4ServerAddress", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20025 = 52793.
     */
    public static final InfoElement<String> AVC_URI = enterprise(CISCO_ENTERPRISE_NUMBER, 20025, "avcUri", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 28000 = 60768. That id drops enterprise number 10704, so only
     * IPFIX_BY_NETFLOW_ID leads back to this element.
     */
    public static final InfoElement<UnsignedInteger> BARRACUDA_LOG_OP = enterprise(BARRACUDA_ENTERPRISE_NUMBER, 28000, "barracudaLogOp", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 60769.
     */
    public static final InfoElement<UnsignedInteger> BARRACUDA_TIMESTAMP = enterprise(BARRACUDA_ENTERPRISE_NUMBER, 28001, "barracudaTimestamp", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 28002 = 60770.
     */
    public static final InfoElement<UnsignedInteger> BARRACUDA_TRAFFIC_TYPE = enterprise(BARRACUDA_ENTERPRISE_NUMBER, 28002, "barracudaTrafficType", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20026 = 52794.
     */
    public static final InfoElement<UnsignedInteger> BFD_JITTER_PEAK = enterprise(CISCO_ENTERPRISE_NUMBER, 20026, "bfdJitterPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52795.
     */
    public static final InfoElement<UnsignedInteger> BFD_LOSS_PEAK = enterprise(CISCO_ENTERPRISE_NUMBER, 20027, "bfdLossPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20028 = 52796.
     */
    public static final InfoElement<UnsignedInteger> BFD_ROUND_TRIP_DELAY_PEAK = enterprise(CISCO_ENTERPRISE_NUMBER, 20028, "bfdRoundTripDelayPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 8232 = 41000.
     */
    public static final InfoElement<UnsignedInteger> C3PL_CLASS_CCE_ID = enterprise(CISCO_ENTERPRISE_NUMBER, 8232, "c3plClassCceId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 41001.
     */
    public static final InfoElement<String> C3PL_CLASS_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 8233, "c3plClassName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 8234 = 41002.
     */
    public static final InfoElement<UnsignedInteger> C3PL_CLASS_TYPE = enterprise(CISCO_ENTERPRISE_NUMBER, 8234, "c3plClassType", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 41003.
     */
    public static final InfoElement<UnsignedInteger> C3PL_POLICY_CCE_ID = enterprise(CISCO_ENTERPRISE_NUMBER, 8235, "c3plPolicyCceId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 8236 = 41004. OCTET_ARRAY type.
     */
    public static final InfoElement<ByteBuffer> C3PL_POLICY_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 8236, "c3plPolicyName", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 41005.
     */
    public static final InfoElement<UnsignedInteger> C3PL_POLICY_TYPE = enterprise(CISCO_ENTERPRISE_NUMBER, 8237, "c3plPolicyType", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * FLOAT32, so there is no V9 form. Untagged as well.
     */
    public static final InfoElement<Float> CB_QOS_CM_CLASS_DEFAULT_DROP_BIT_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1030, "cbQosCmClassDefaultDropBitRate", IpfixDataTypes.FLOAT32, InfoElementSemantics.QUANTITY);
    /**
     * FLOAT32, so this element exists only under its IPFIX id.
     */
    public static final InfoElement<Float> CB_QOS_CM_DROP_BIT_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1031, "cbQosCmDropBitRate", IpfixDataTypes.FLOAT32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1032 = 33800. Untagged.
     */
    public static final InfoElement<UnsignedInteger> CB_QOS_CM_DROP_BYTE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1032, "cbQosCmDropByte", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33801. UNSIGNED64 maps to the V9 UNSIGNED64 type.
     */
    public static final InfoElement<UnsignedLong> CB_QOS_CM_DROP_BYTE64 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1033, "cbQosCmDropByte64", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS has no V9 type, so IPFIX only.
     */
    public static final InfoElement<DateTime> CB_QOS_CM_DROP_BYTE_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1034, "cbQosCmDropBytePollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1035 = 33803.
     */
    public static final InfoElement<UnsignedLong> CB_QOS_CM_DROP_PACKETS64 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1035, "cbQosCmDropPackets64", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so IPFIX only. A V9 request throws.
     */
    public static final InfoElement<DateTime> CB_QOS_CM_DROP_PACKETS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1036, "cbQosCmDropPacketsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * FLOAT32, so IPFIX only.
     */
    public static final InfoElement<Float> CB_QOS_CM_POST_POLICY_BIT_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1037, "cbQosCmPostPolicyBitRate", IpfixDataTypes.FLOAT32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33806. Untagged.
     */
    public static final InfoElement<UnsignedInteger> CB_QOS_CM_POST_POLICY_BYTE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1038, "cbQosCmPostPolicyByte", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1039 = 33807.
     */
    public static final InfoElement<UnsignedLong> CB_QOS_CM_POST_POLICY_BYTE64 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1039, "cbQosCmPostPolicyByte64", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so there is no V9 counterpart.
     */
    public static final InfoElement<DateTime> CB_QOS_CM_POST_POLICY_BYTE_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1040, "cbQosCmPostPolicyBytePollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * FLOAT32, so there is no V9 counterpart.
     */
    public static final InfoElement<Float> CB_QOS_CM_PRE_POLICY_BIT_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1041, "cbQosCmPrePolicyBitRate", IpfixDataTypes.FLOAT32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33810.
     */
    public static final InfoElement<UnsignedInteger> CB_QOS_CM_PRE_POLICY_BYTE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1042, "cbQosCmPrePolicyByte", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1043 = 33811.
     */
    public static final InfoElement<UnsignedLong> CB_QOS_CM_PRE_POLICY_BYTE64 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1043, "cbQosCmPrePolicyByte64", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> CB_QOS_CM_PRE_POLICY_BYTE_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1044, "cbQosCmPrePolicyBytePollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 33813.
     */
    public static final InfoElement<UnsignedLong> CB_QOS_CM_PRE_POLICY_PACKETS64 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1045, "cbQosCmPrePolicyPackets64", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so IPFIX only. Field 1046 is still reserved.
     */
    public static final InfoElement<DateTime> CB_QOS_CM_PRE_POLICY_PACKETS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1046, "cbQosCmPrePolicyPacketsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1047 = 33815.
     */
    public static final InfoElement<UnsignedInteger> CB_QOS_MATCH_PRE_POLICY_BYTE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1047, "cbQosMatchPrePolicyByte", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33816.
     */
    public static final InfoElement<UnsignedLong> CB_QOS_MATCH_PRE_POLICY_BYTE64 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1048, "cbQosMatchPrePolicyByte64", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> CB_QOS_MATCH_PRE_POLICY_BYTE_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1049, "cbQosMatchPrePolicyBytePollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1050 = 33818. Untagged.
     */
    public static final InfoElement<UnsignedInteger> CCM_HISTORY_RUNNING_LAST_CHANGED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1050, "ccmHistoryRunningLastChanged", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33819.
     */
    public static final InfoElement<UnsignedInteger> CCM_HISTORY_RUNNING_LAST_SAVED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1051, "ccmHistoryRunningLastSaved", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33820.
     */
    public static final InfoElement<UnsignedInteger> CCM_HISTORY_STARTUP_LAST_CHANGED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1052, "ccmHistoryStartupLastChanged", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1053 = 33821.
     */
    public static final InfoElement<UnsignedInteger> CISCO_MEMORY_POOL_FREE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1053, "ciscoMemoryPoolFree", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33822.
     */
    public static final InfoElement<UnsignedInteger> CISCO_MEMORY_POOL_USED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1054, "ciscoMemoryPoolUsed", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 0x8000 | 20029 = 52797.
     */
    public static final InfoElement<UnsignedInteger> CLOUD_ONRAMP_VQOE_MIN = enterprise(CISCO_ENTERPRISE_NUMBER, 20029, "cloudOnrampVqoeMin", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1055 = 33823.
     */
    public static final InfoElement<UnsignedLong> CNPD_HC_IN_ALL_STATS_BYTES = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1055, "cnpdHcInAllStatsBytes", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * NetFlow V9 id 33824.
     */
    public static final InfoElement<UnsignedLong> CNPD_HC_OUT_ALL_STATS_BYTES = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1056, "cnpdHcOutAllStatsBytes", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * NetFlow V9 id 33825.
     */
    public static final InfoElement<UnsignedInteger> CNPD_IN_ALL_STATS_BYTES = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1057, "cnpdInAllStatsBytes", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * NetFlow V9 id 32768 + 1058 = 33826.
     */
    public static final InfoElement<UnsignedInteger> CNPD_OUT_ALL_STATS_BYTES = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1058, "cnpdOutAllStatsBytes", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * NetFlow V9 id 33827. Untagged.
     */
    public static final InfoElement<UnsignedInteger> CPM_CPU_TOTAL_1MIN_REV = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1059, "cpmCpuTotal1minRev", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 0x8000 | 20030 = 52798.
     */
    public static final InfoElement<UnsignedInteger> CTS_DST_GROUP_TAG = enterprise(CISCO_ENTERPRISE_NUMBER, 20030, "ctsDstGroupTag", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52799.
     */
    public static final InfoElement<UnsignedInteger> CTS_SRC_GROUP_TAG = enterprise(CISCO_ENTERPRISE_NUMBER, 20031, "ctsSrcGroupTag", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20032 = 52800.
     */
    public static final InfoElement<String> CTS_SRC_GROUP_TAG_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 20032, "ctsSrcGroupTagName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * DATE_TIME_MILLIS, so there is no V9 form.
     */
    public static final InfoElement<DateTime> DATE_TIME_MILLIS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1060, "dateTimeMillis", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * FLOAT32, so IPFIX only.
     */
    public static final InfoElement<Float> DERIVED_IF_IN_BIT_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1061, "derivedIfInBitRate", IpfixDataTypes.FLOAT32, InfoElementSemantics.QUANTITY);
    /**
     * FLOAT32, so IPFIX only.
     */
    public static final InfoElement<Float> DERIVED_IF_OUT_BIT_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1062, "derivedIfOutBitRate", IpfixDataTypes.FLOAT32, InfoElementSemantics.QUANTITY);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> DERIVED_RUNNING_LAST_CHANGED_DATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1063, "derivedRunningLastChangedDate", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * DATE_TIME_MILLIS, so only the IPFIX id is registered.
     */
    public static final InfoElement<DateTime> DERIVED_RUNNING_LAST_SAVED_DATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1064, "derivedRunningLastSavedDate", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> DERIVED_STARTUP_LAST_CHANGED_DATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1065, "derivedStartupLastChangedDate", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1066 = 33834. Tagged, unlike its untagged neighbours.
     */
    public static final InfoElement<Ipv4Address> DESTINATION_SITE_ID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1066, "destinationSiteId", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33835. Untagged.
     */
    public static final InfoElement<Ipv4Address> DEVICE_ADDRESS_IPV4 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1067, "deviceAddressIpv4", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1068 = 33836.
     */
    public static final InfoElement<UnsignedLong> DEVICE_MEMORY_POOL_FREE_64 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1068, "deviceMemoryPoolFree64", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33837.
     */
    public static final InfoElement<UnsignedLong> DEVICE_MEMORY_POOL_USED_64 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1069, "deviceMemoryPoolUsed64", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> DEVICE_MEMORY_POOL_USED_PCT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1070, "deviceMemoryPoolUsedPct", IpfixDataTypes.SIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> DEVICE_POLL_ERROR = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1071, "devicePollError", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1072 = 33840.
     */
    public static final InfoElement<String> DEVICE_POLL_ERROR_MSG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1072, "devicePollErrorMsg", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33841.
     */
    public static final InfoElement<String> DEVICE_SERIAL = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1073, "deviceSerial", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33842.
     */
    public static final InfoElement<String> DEVICE_SYSTEM_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1074, "deviceSystemName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 0x8000 | 20033 = 52801.
     */
    public static final InfoElement<UnsignedInteger> DIAL_NUMBER = enterprise(CISCO_ENTERPRISE_NUMBER, 20033, "dialNumber", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * Standard id 61 doubles as its NetFlow V9 id. OCTET maps to the V9 OCTET type.
     */
    public static final InfoElement<UnsignedByte> DIRECTION = standard(61, "flowDirection", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 195 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> DSCP_IPV6_TRAFFIC_CLASS = standard(195, "ipDiffServCodePoint", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 17 is also its V9 id.
     */
    public static final InfoElement<UnsignedInteger> DST_AS = standard(17, "bgpDestinationAsNumber", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 13 doubles as its NetFlow V9 id.
     */
    public static final InfoElement<UnsignedByte> DST_MASK = standard(13, "destinationIPv4PrefixLength", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 55 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> DST_TOS = standard(55, "postIpClassOfService", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 59. UNSIGNED16 maps straight across to V9.
     */
    public static final InfoElement<UnsignedShort> DST_VLAN = standard(59, "postVlanId", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Enterprise field 233 becomes V9 id 33001, while FW_EVENT, standard 233, keeps 233, so both
     * coexist.
     */
    public static final InfoElement<ByteBuffer> EGRESS_ACL_ID = enterprise(CISCO_ENTERPRISE_NUMBER, 233, "egressAclId", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1075 = 33843.
     */
    public static final InfoElement<UnsignedInteger> EIGRP_HOLD_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1075, "eigrpHoldTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33844.
     */
    public static final InfoElement<UnsignedInteger> EIGRP_PACKETS_ENQUEUED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1076, "eigrpPacketsEnqueued", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER);
    /**
     * NetFlow V9 id 33845.
     */
    public static final InfoElement<String> EIGRP_PEER_ADDRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1077, "eigrpPeerAddress", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> EIGRP_PEER_ADDRESS_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1078, "eigrpPeerAddressType", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so there is no V9 counterpart.
     */
    public static final InfoElement<Integer> EIGRP_PEER_INTERFACE_INDEX = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1079, "eigrpPeerInterfaceIndex", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1080 = 33848.
     */
    public static final InfoElement<UnsignedInteger> EIGRP_POLL_ERROR = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1080, "eigrpPollError", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 33849.
     */
    public static final InfoElement<String> EIGRP_POLL_ERROR_MSG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1081, "eigrpPollErrorMsg", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33850.
     */
    public static final InfoElement<UnsignedInteger> EIGRP_RETRANSMISSION_TIME_OUT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1082, "eigrpRetransmissionTimeOut", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1083 = 33851.
     */
    public static final InfoElement<UnsignedInteger> EIGRP_SMOOTH_ROUND_TRIP_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1083, "eigrpSmoothRoundTripTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33852.
     */
    public static final InfoElement<String> EIGRP_UP_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1084, "eigrpUpTime", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1085 = 33853. This store element is tagged.
     */
    public static final InfoElement<ByteBuffer> EXPORTER_ID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1085, "exporterId", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20034 = 52802.
     */
    public static final InfoElement<UnsignedShort> EXPORT_INTERFACE = enterprise(CISCO_ENTERPRISE_NUMBER, 20034, "exportInterface", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * Standard id 22 is reused as its V9 id.
     */
    public static final InfoElement<UnsignedInteger> FIRST_SWITCHED = standard(22, "flowStartSysUpTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DEFAULT, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW);
    /**
     * Standard id 151 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedInteger> FLOW_END_SECONDS = standard(151, "flowEndSeconds", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 148 is also its NetFlow V9 id.
     */
    public static final InfoElement<UnsignedLong> FLOW_ID = standard(148, "flowId", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 48 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedLong> FLOW_SAMPLER_ID = standard(48, "samplerId", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 49 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> FLOW_SAMPLER_MODE = standard(49, "samplerMode", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 50 is also its V9 id.
     */
    public static final InfoElement<UnsignedInteger> FLOW_SAMPLER_RANDOM_INTERVAL = standard(50, "samplerRandomInterval", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 150 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedInteger> FLOW_START_SECONDS = standard(150, "flowStartSeconds", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 89 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> FORWARDING_STATUS = standard(89, "forwardingStatus", IpfixDataTypes.OCTET, InfoElementSemantics.DEFAULT, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW);
    /**
     * NetFlow V9 id 0x8000 | 20035 = 52803.
     */
    public static final InfoElement<UnsignedInteger> FRACTION_LOST = enterprise(CISCO_ENTERPRISE_NUMBER, 20035, "fractionLost", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1086 = 33854.
     */
    public static final InfoElement<UnsignedInteger> FREE_DISK_SPACE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1086, "freeDiskSpace", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 0x8000 | 20036 = 52804.
     */
    public static final InfoElement<UnsignedInteger> FW_BLACKOUT_SECS = enterprise(CISCO_ENTERPRISE_NUMBER, 20036, "fwBlackoutSecs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52805.
     */
    public static final InfoElement<String> FW_CLASS_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 20037, "fwClassName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20038 = 52806.
     */
    public static final InfoElement<UnsignedInteger> FW_DST_VRF = enterprise(CISCO_ENTERPRISE_NUMBER, 20038, "fwDstVrf", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * Standard 233 keeps V9 id 233 and is unrelated to EGRESS_ACL_ID's enterprise 233.
     */
    public static final InfoElement<UnsignedByte> FW_EVENT = standard(233, "firewallEvent", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * Enterprise field 234 becomes V9 id 33002, which is distinct from ROUTING_VRF_INPUT, standard
     * 234.
     */
    public static final InfoElement<UnsignedShort> FW_EXT_EVENT = enterprise(CISCO_ENTERPRISE_NUMBER, 234, "fwExtEvent", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20039 = 52807.
     */
    public static final InfoElement<UnsignedInteger> FW_HALFOPEN_CNT = enterprise(CISCO_ENTERPRISE_NUMBER, 20039, "fwHalfopenCnt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52808.
     */
    public static final InfoElement<UnsignedInteger> FW_HALFOPEN_HIGH = enterprise(CISCO_ENTERPRISE_NUMBER, 20040, "fwHalfopenHigh", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20041 = 52809.
     */
    public static final InfoElement<UnsignedInteger> FW_HALFOPEN_RATE = enterprise(CISCO_ENTERPRISE_NUMBER, 20041, "fwHalfopenRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52810.
     */
    public static final InfoElement<UnsignedByte> FW_HSL_EVENT = enterprise(CISCO_ENTERPRISE_NUMBER, 20042, "fwHslEvent", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20043 = 52811.
     */
    public static final InfoElement<UnsignedInteger> FW_HSL_EXT_EVENT = enterprise(CISCO_ENTERPRISE_NUMBER, 20043, "fwHslExtEvent", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52812.
     */
    public static final InfoElement<String> FW_HSL_EXT_EVENT_DESC = enterprise(CISCO_ENTERPRISE_NUMBER, 20044, "fwHslExtEventDesc", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20045 = 52813.
     */
    public static final InfoElement<UnsignedLong> FW_MAX_SESSIONS = enterprise(CISCO_ENTERPRISE_NUMBER, 20045, "fwMaxSessions", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52814.
     */
    public static final InfoElement<UnsignedInteger> FW_SUMMARY_PKT_CNT = enterprise(CISCO_ENTERPRISE_NUMBER, 20046, "fwSummaryPktCnt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20047 = 52815.
     */
    public static final InfoElement<UnsignedInteger> FW_ZONEPAIR_ID = enterprise(CISCO_ENTERPRISE_NUMBER, 20047, "fwZonepairId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52816.
     */
    public static final InfoElement<String> FW_ZONEPAIR_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 20048, "fwZonepairName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22000 = 54768.
     */
    public static final InfoElement<String> GIGAMON_BASE_APPLICATION = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22000, "gigamonBaseApplication", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54769.
     */
    public static final InfoElement<String> GIGAMON_BASE_APPLICATION_END = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22001, "gigamonBaseApplicationEnd", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22002 = 54770.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_BASE_APPLICATION_ID = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22002, "gigamonBaseApplicationId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54771.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_BASE_APPLICATION_ID_END = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22003, "gigamonBaseApplicationIdEnd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22004 = 54772.
     */
    public static final InfoElement<UnsignedLong> GIGAMON_BASE_CREATE_TIME = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22004, "gigamonBaseCreateTime", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 54773.
     */
    public static final InfoElement<String> GIGAMON_BASE_DEV = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22005, "gigamonBaseDev", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22006 = 54774.
     */
    public static final InfoElement<String> GIGAMON_BASE_FAMILY = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22006, "gigamonBaseFamily", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54775.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_BASE_FAMILY_ID = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22007, "gigamonBaseFamilyId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22008 = 54776.
     */
    public static final InfoElement<UnsignedLong> GIGAMON_BASE_FLOW_ID = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22008, "gigamonBaseFlowId", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54777.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_BASE_JITTER = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22009, "gigamonBaseJitter", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 22010 = 54778.
     */
    public static final InfoElement<UnsignedByte> GIGAMON_BASE_SESSION_END = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22010, "gigamonBaseSessionEnd", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54779.
     */
    public static final InfoElement<UnsignedLong> GIGAMON_BASE_TIME = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22011, "gigamonBaseTime", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 22012 = 54780.
     */
    public static final InfoElement<UnsignedLong> GIGAMON_BASE_UTIME = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22012, "gigamonBaseUtime", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 54781.
     */
    public static final InfoElement<ByteBuffer> GIGAMON_CERTIFICATE_RAW = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22013, "gigamonCertificateRaw", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22014 = 54782.
     */
    public static final InfoElement<String> GIGAMON_COMMON_NAME = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22014, "gigamonCommonName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54783.
     */
    public static final InfoElement<String> GIGAMON_COMMON_NAME_RAW = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22015, "gigamonCommonNameRaw", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22016 = 54784.
     */
    public static final InfoElement<Ipv4Address> GIGAMON_HOST_ADDR_IPV4 = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22016, "gigamonHostAddrIpv4", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54785.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_HTTP2_CODE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22017, "gigamonHttp2Code", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22018 = 54786.
     */
    public static final InfoElement<String> GIGAMON_HTTP2_COOKIE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22018, "gigamonHttp2Cookie", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54787.
     */
    public static final InfoElement<String> GIGAMON_HTTP2_HOST = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22019, "gigamonHttp2Host", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22020 = 54788.
     */
    public static final InfoElement<String> GIGAMON_HTTP2_MIME_TYPE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22020, "gigamonHttp2MimeType", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54789.
     */
    public static final InfoElement<String> GIGAMON_HTTP2_REFERER = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22021, "gigamonHttp2Referer", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22022 = 54790.
     */
    public static final InfoElement<String> GIGAMON_HTTP2_SERVER_AGENT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22022, "gigamonHttp2ServerAgent", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54791.
     */
    public static final InfoElement<String> GIGAMON_HTTP2_URI_RAW = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22023, "gigamonHttp2UriRaw", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22024 = 54792.
     */
    public static final InfoElement<String> GIGAMON_HTTP2_USER_AGENT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22024, "gigamonHttp2UserAgent", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54793.
     */
    public static final InfoElement<String> GIGAMON_HTTP_AUDIO_CODEC = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22025, "gigamonHttpAudioCodec", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22026 = 54794.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_HTTP_AUDIO_DATARATE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22026, "gigamonHttpAudioDatarate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 54795.
     */
    public static final InfoElement<String> GIGAMON_HTTP_AUTH_USERNAME = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22027, "gigamonHttpAuthUsername", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22028 = 54796.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_HTTP_CODE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22028, "gigamonHttpCode", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54797.
     */
    public static final InfoElement<String> GIGAMON_HTTP_COOKIE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22029, "gigamonHttpCookie", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22030 = 54798.
     */
    public static final InfoElement<String> GIGAMON_HTTP_FILENAME = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22030, "gigamonHttpFilename", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54799.
     */
    public static final InfoElement<String> GIGAMON_HTTP_HOST = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22031, "gigamonHttpHost", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22032 = 54800.
     */
    public static final InfoElement<String> GIGAMON_HTTP_MIME_TYPE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22032, "gigamonHttpMimeType", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54801.
     */
    public static final InfoElement<String> GIGAMON_HTTP_MIME_TYPE_MAIN = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22033, "gigamonHttpMimeTypeMain", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22034 = 54802.
     */
    public static final InfoElement<String> GIGAMON_HTTP_MIME_TYPE_SUB = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22034, "gigamonHttpMimeTypeSub", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54803.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_HTTP_PROXY_CODE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22035, "gigamonHttpProxyCode", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22036 = 54804.
     */
    public static final InfoElement<String> GIGAMON_HTTP_PROXY_HEADER_NAME = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22036, "gigamonHttpProxyHeaderName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54805.
     */
    public static final InfoElement<String> GIGAMON_HTTP_PROXY_HOST = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22037, "gigamonHttpProxyHost", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22038 = 54806.
     */
    public static final InfoElement<String> GIGAMON_HTTP_PROXY_SERVER = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22038, "gigamonHttpProxyServer", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54807.
     */
    public static final InfoElement<String> GIGAMON_HTTP_PROXY_URI_FULL = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22039, "gigamonHttpProxyUriFull", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22040 = 54808.
     */
    public static final InfoElement<String> GIGAMON_HTTP_PROXY_USER_AGENT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22040, "gigamonHttpProxyUserAgent", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54809.
     */
    public static final InfoElement<String> GIGAMON_HTTP_REFERER = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22041, "gigamonHttpReferer", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22042 = 54810.
     */
    public static final InfoElement<String> GIGAMON_HTTP_REFERER_PATH = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22042, "gigamonHttpRefererPath", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54811.
     */
    public static final InfoElement<String> GIGAMON_HTTP_REFERER_SERVER = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22043, "gigamonHttpRefererServer", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22044 = 54812.
     */
    public static final InfoElement<UnsignedLong> GIGAMON_HTTP_RESPONESE_TS = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22044, "gigamonHttpResponeseTs", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54813.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_HTTP_RTT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22045, "gigamonHttpRtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 22046 = 54814.
     */
    public static final InfoElement<String> GIGAMON_HTTP_SERVER = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22046, "gigamonHttpServer", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54815.
     */
    public static final InfoElement<String> GIGAMON_HTTP_SERVER_AGENT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22047, "gigamonHttpServerAgent", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22048 = 54816.
     */
    public static final InfoElement<String> GIGAMON_HTTP_URI = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22048, "gigamonHttpUri", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54817.
     */
    public static final InfoElement<String> GIGAMON_HTTP_URI_DECODED = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22049, "gigamonHttpUriDecoded", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22050 = 54818.
     */
    public static final InfoElement<String> GIGAMON_HTTP_URI_FULL = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22050, "gigamonHttpUriFull", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54819.
     */
    public static final InfoElement<String> GIGAMON_HTTP_URI_GET_DECODED = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22051, "gigamonHttpUriGetDecoded", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22052 = 54820.
     */
    public static final InfoElement<String> GIGAMON_HTTP_URI_PATH = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22052, "gigamonHttpUriPath", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54821.
     */
    public static final InfoElement<String> GIGAMON_HTTP_URI_PATH_DECODED = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22053, "gigamonHttpUriPathDecoded", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22054 = 54822.
     */
    public static final InfoElement<String> GIGAMON_HTTP_URI_POST_DECODED = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22054, "gigamonHttpUriPostDecoded", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54823.
     */
    public static final InfoElement<String> GIGAMON_HTTP_URI_RAW = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22055, "gigamonHttpUriRaw", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22056 = 54824.
     */
    public static final InfoElement<String> GIGAMON_HTTP_URI_RAW_PATH = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22056, "gigamonHttpUriRawPath", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54825.
     */
    public static final InfoElement<String> GIGAMON_HTTP_URI_UNICODE_NORMALIZED = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22057, "gigamonHttpUriUnicodeNormalized", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22058 = 54826.
     */
    public static final InfoElement<String> GIGAMON_HTTP_USER_AGENT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22058, "gigamonHttpUserAgent", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54827.
     */
    public static final InfoElement<String> GIGAMON_HTTP_VIDEO_CODEC = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22059, "gigamonHttpVideoCodec", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22060 = 54828.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_HTTP_VIDEO_DATARATE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22060, "gigamonHttpVideoDatarate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 54829.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_HTTP_VIDEO_FRAMERATE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22061, "gigamonHttpVideoFramerate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 22062 = 54830.
     */
    public static final InfoElement<String> GIGAMON_HTTP_VIDEO_URL = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22062, "gigamonHttpVideoUrl", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54831.
     */
    public static final InfoElement<String> GIGAMON_ISSUER = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22063, "gigamonIssuer", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22064 = 54832.
     */
    public static final InfoElement<String> GIGAMON_MGCP_CALLEE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22064, "gigamonMgcpCallee", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54833.
     */
    public static final InfoElement<String> GIGAMON_MGCP_CALLER = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22065, "gigamonMgcpCaller", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22066 = 54834.
     */
    public static final InfoElement<UnsignedLong> GIGAMON_MGCP_CALL_DURATION = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22066, "gigamonMgcpCallDuration", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 54835.
     */
    public static final InfoElement<String> GIGAMON_MGCP_CALL_ID = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22067, "gigamonMgcpCallId", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22068 = 54836.
     */
    public static final InfoElement<String> GIGAMON_MGCP_CALL_WAY = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22068, "gigamonMgcpCallWay", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54837.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_MGCP_CODE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22069, "gigamonMgcpCode", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22070 = 54838.
     */
    public static final InfoElement<String> GIGAMON_MGCP_EVENT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22070, "gigamonMgcpEvent", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54839.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_MGCP_JITTER = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22071, "gigamonMgcpJitter", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 22072 = 54840.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_MGCP_LATENCY = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22072, "gigamonMgcpLatency", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 54841.
     */
    public static final InfoElement<Ipv4Address> GIGAMON_MGCP_MEDIA_ATTR_ADDR_IPV4 = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22073, "gigamonMgcpMediaAttrAddrIpv4", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22074 = 54842.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_MGCP_MEDIA_ATTR_TYPE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22074, "gigamonMgcpMediaAttrType", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54843.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_MGCP_MEDIA_FORMAT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22075, "gigamonMgcpMediaFormat", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22076 = 54844.
     */
    public static final InfoElement<String> GIGAMON_MGCP_MEDIA_PROTO = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22076, "gigamonMgcpMediaProto", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54845.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_MGCP_OCTETS_SENT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22077, "gigamonMgcpOctetsSent", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 22078 = 54846.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_MGCP_PACKETS_LOST = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22078, "gigamonMgcpPacketsLost", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 54847.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_MGCP_PACKETS_SENT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22079, "gigamonMgcpPacketsSent", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 22080 = 54848.
     */
    public static final InfoElement<String> GIGAMON_MGCP_PHONE_NUMBER = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22080, "gigamonMgcpPhoneNumber", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54849.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_OPCODE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22081, "gigamonOpcode", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22082 = 54850.
     */
    public static final InfoElement<String> GIGAMON_PARENT_COMMON_NAME = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22082, "gigamonParentCommonName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54851.
     */
    public static final InfoElement<String> GIGAMON_QUERY = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22083, "gigamonQuery", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22084 = 54852.
     */
    public static final InfoElement<String> GIGAMON_REPLY_CODE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22084, "gigamonReplyCode", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54853.
     */
    public static final InfoElement<String> GIGAMON_RETURN_MSG = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22085, "gigamonReturnMsg", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22086 = 54854.
     */
    public static final InfoElement<UnsignedByte> GIGAMON_RTP_CODEC_INDEX = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22086, "gigamonRtpCodecIndex", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54855.
     */
    public static final InfoElement<String> GIGAMON_RTP_CODEC_NAME = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22087, "gigamonRtpCodecName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22088 = 54856.
     */
    public static final InfoElement<UnsignedByte> GIGAMON_RTP_END_SESSION = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22088, "gigamonRtpEndSession", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54857.
     */
    public static final InfoElement<UnsignedByte> GIGAMON_RTP_LOST = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22089, "gigamonRtpLost", IpfixDataTypes.OCTET, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 22090 = 54858.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_RTP_MOS = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22090, "gigamonRtpMos", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 54859.
     */
    public static final InfoElement<UnsignedLong> GIGAMON_RTP_MOS_SATELLITE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22091, "gigamonRtpMosSatellite", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22092 = 54860.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_RTP_MOS_SESSION = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22092, "gigamonRtpMosSession", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54861.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_RTP_SSRC = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22093, "gigamonRtpSsrc", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22094 = 54862.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_RTSP_CODE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22094, "gigamonRtspCode", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54863.
     */
    public static final InfoElement<String> GIGAMON_RTSP_MEDIA_ATTR_ENCODING = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22095, "gigamonRtspMediaAttrEncoding", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22096 = 54864.
     */
    public static final InfoElement<String> GIGAMON_RTSP_MEDIA_TYPE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22096, "gigamonRtspMediaType", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54865.
     */
    public static final InfoElement<UnsignedShort> GIGAMON_RTSP_RTP_CLIENT_PORT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22097, "gigamonRtspRtpClientPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22098 = 54866.
     */
    public static final InfoElement<String> GIGAMON_RTSP_SERVER = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22098, "gigamonRtspServer", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54867.
     */
    public static final InfoElement<UnsignedLong> GIGAMON_RTSP_SESSION_DURATION = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22099, "gigamonRtspSessionDuration", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 22100 = 54868.
     */
    public static final InfoElement<String> GIGAMON_RTSP_URI = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22100, "gigamonRtspUri", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54869.
     */
    public static final InfoElement<String> GIGAMON_RTSP_URI_FULL = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22101, "gigamonRtspUriFull", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22102 = 54870.
     */
    public static final InfoElement<String> GIGAMON_RTSP_USER_AGENT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22102, "gigamonRtspUserAgent", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54871.
     */
    public static final InfoElement<String> GIGAMON_SIP_CALLEE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22103, "gigamonSipCallee", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22104 = 54872.
     */
    public static final InfoElement<Ipv4Address> GIGAMON_SIP_CALLEE_ADDR_IPV4 = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22104, "gigamonSipCalleeAddrIpv4", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54873. IPV6_ADDRESS maps to the V9 IPV6_ADDRESS type.
     */
    public static final InfoElement<Ipv6Address> GIGAMON_SIP_CALLEE_ADDR_IPV6 = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22105, "gigamonSipCalleeAddrIpv6", IpfixDataTypes.IPV6_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22106 = 54874.
     */
    public static final InfoElement<String> GIGAMON_SIP_CALLEE_NICKNAME = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22106, "gigamonSipCalleeNickname", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54875.
     */
    public static final InfoElement<String> GIGAMON_SIP_CALLER = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22107, "gigamonSipCaller", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22108 = 54876.
     */
    public static final InfoElement<Ipv4Address> GIGAMON_SIP_CALLER_ADDR_IPV4 = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22108, "gigamonSipCallerAddrIpv4", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54877.
     */
    public static final InfoElement<Ipv6Address> GIGAMON_SIP_CALLER_ADDR_IPV6 = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22109, "gigamonSipCallerAddrIpv6", IpfixDataTypes.IPV6_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22110 = 54878.
     */
    public static final InfoElement<String> GIGAMON_SIP_CALLER_DOMAIN = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22110, "gigamonSipCallerDomain", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54879.
     */
    public static final InfoElement<String> GIGAMON_SIP_CALLER_NICKNAME = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22111, "gigamonSipCallerNickname", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22112 = 54880.
     */
    public static final InfoElement<UnsignedLong> GIGAMON_SIP_CALL_DURATION = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22112, "gigamonSipCallDuration", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 54881.
     */
    public static final InfoElement<String> GIGAMON_SIP_CALL_ID = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22113, "gigamonSipCallId", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22114 = 54882.
     */
    public static final InfoElement<String> GIGAMON_SIP_CALL_INFO = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22114, "gigamonSipCallInfo", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54883.
     */
    public static final InfoElement<String> GIGAMON_SIP_CONFCALL_CALLEE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22115, "gigamonSipConfcallCallee", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22116 = 54884.
     */
    public static final InfoElement<String> GIGAMON_SIP_CONFCALL_CALLER = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22116, "gigamonSipConfcallCaller", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54885.
     */
    public static final InfoElement<Ipv4Address> GIGAMON_SIP_CONNECTION_INFO_ADDR_IPV4 = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22117, "gigamonSipConnectionInfoAddrIpv4", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22118 = 54886.
     */
    public static final InfoElement<String> GIGAMON_SIP_END_STATUS = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22118, "gigamonSipEndStatus", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54887.
     */
    public static final InfoElement<String> GIGAMON_SIP_FROM = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22119, "gigamonSipFrom", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22120 = 54888.
     */
    public static final InfoElement<UnsignedShort> GIGAMON_SIP_MEDIA_ATTR_PORT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22120, "gigamonSipMediaAttrPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54889.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_SIP_MEDIA_ATTR_TYPE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22121, "gigamonSipMediaAttrType", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22122 = 54890.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_SIP_MEDIA_FORMAT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22122, "gigamonSipMediaFormat", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54891.
     */
    public static final InfoElement<String> GIGAMON_SIP_MEDIA_TYPE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22123, "gigamonSipMediaType", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22124 = 54892.
     */
    public static final InfoElement<String> GIGAMON_SIP_REASON = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22124, "gigamonSipReason", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54893.
     */
    public static final InfoElement<String> GIGAMON_SIP_REPLY_CODE = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22125, "gigamonSipReplyCode", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22126 = 54894.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_SIP_SETUP_DELAY = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22126, "gigamonSipSetupDelay", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 54895.
     */
    public static final InfoElement<String> GIGAMON_SIP_TO = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22127, "gigamonSipTo", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22128 = 54896.
     */
    public static final InfoElement<String> GIGAMON_SIP_URI = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22128, "gigamonSipUri", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54897.
     */
    public static final InfoElement<String> GIGAMON_SIP_USER_ID = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22129, "gigamonSipUserId", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22130 = 54898.
     */
    public static final InfoElement<String> GIGAMON_SSL_VERSION = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22130, "gigamonSslVersion", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54899.
     */
    public static final InfoElement<UnsignedShort> GIGAMON_TCP_CLIENT_PORT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22131, "gigamonTcpClientPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22132 = 54900.
     */
    public static final InfoElement<UnsignedShort> GIGAMON_TCP_DST_PORT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22132, "gigamonTcpDstPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54901.
     */
    public static final InfoElement<UnsignedByte> GIGAMON_TCP_DUP_ACK = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22133, "gigamonTcpDupAck", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22134 = 54902.
     */
    public static final InfoElement<UnsignedByte> GIGAMON_TCP_FLAG_FIN = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22134, "gigamonTcpFlagFin", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54903.
     */
    public static final InfoElement<UnsignedByte> GIGAMON_TCP_FLAG_RESET = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22135, "gigamonTcpFlagReset", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22136 = 54904.
     */
    public static final InfoElement<UnsignedByte> GIGAMON_TCP_FLAG_SYN = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22136, "gigamonTcpFlagSyn", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54905.
     */
    public static final InfoElement<UnsignedByte> GIGAMON_TCP_FLAG_SYNACK = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22137, "gigamonTcpFlagSynack", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22138 = 54906.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_TCP_LOSS_COUNT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22138, "gigamonTcpLossCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 54907.
     */
    public static final InfoElement<UnsignedShort> GIGAMON_TCP_MSS = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22139, "gigamonTcpMss", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22140 = 54908.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_TCP_RETRANSMISSION_BYTES = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22140, "gigamonTcpRetransmissionBytes", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 54909.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_TCP_RTT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22141, "gigamonTcpRtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 22142 = 54910.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_TCP_RTT_APP = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22142, "gigamonTcpRttApp", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54911.
     */
    public static final InfoElement<UnsignedShort> GIGAMON_TCP_SERVER_PORT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22143, "gigamonTcpServerPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22144 = 54912.
     */
    public static final InfoElement<UnsignedShort> GIGAMON_TCP_SRC_PORT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22144, "gigamonTcpSrcPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54913.
     */
    public static final InfoElement<UnsignedShort> GIGAMON_TCP_WINDOW = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22145, "gigamonTcpWindow", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22146 = 54914.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_TRANSACTION_ID = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22146, "gigamonTransactionId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54915.
     */
    public static final InfoElement<UnsignedInteger> GIGAMON_TTL = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22147, "gigamonTtl", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22148 = 54916.
     */
    public static final InfoElement<UnsignedShort> GIGAMON_UDP_CLIENT_PORT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22148, "gigamonUdpClientPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54917.
     */
    public static final InfoElement<UnsignedShort> GIGAMON_UDP_DST_PORT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22149, "gigamonUdpDstPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 22150 = 54918.
     */
    public static final InfoElement<UnsignedShort> GIGAMON_UDP_SERVER_PORT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22150, "gigamonUdpServerPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 54919.
     */
    public static final InfoElement<UnsignedShort> GIGAMON_UDP_SRC_PORT = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22151, "gigamonUdpSrcPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * Last element of its enterprise block. NetFlow V9 id 0x8000 | 22152 = 54920.
     */
    public static final InfoElement<UnsignedShort> GIGAMON_UDP_WRONG_CRC = enterprise(GIGAMON_ENTERPRISE_NUMBER, 22152, "gigamonUdpWrongCrc", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * Standard id 176 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> ICMP_IPV4_TYPE = standard(176, "icmpTypeIPv4", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 32 doubles as its NetFlow V9 id.
     */
    public static final InfoElement<UnsignedShort> ICMP_TYPE = standard(32, "icmpTypeCodeIPv4", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * SIGNED32, so IPFIX only. Untagged.
     */
    public static final InfoElement<Integer> IF_ADMIN_STATUS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1087, "ifAdminStatus", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1088 = 33856.
     */
    public static final InfoElement<UnsignedLong> IF_HC_IN_MULTICAST_PKTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1088, "ifHcInMulticastPkts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * NetFlow V9 id 33857.
     */
    public static final InfoElement<UnsignedLong> IF_HC_IN_OCTETS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1089, "ifHcInOctets", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * NetFlow V9 id 33858.
     */
    public static final InfoElement<UnsignedLong> IF_HC_IN_UCAST_PKTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1090, "ifHcInUcastPkts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * NetFlow V9 id 32768 + 1091 = 33859.
     */
    public static final InfoElement<UnsignedLong> IF_HC_OUT_MULTICAST_PKTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1091, "ifHcOutMulticastPkts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * NetFlow V9 id 33860.
     */
    public static final InfoElement<UnsignedLong> IF_HC_OUT_OCTETS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1092, "ifHcOutOctets", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * NetFlow V9 id 33861.
     */
    public static final InfoElement<UnsignedLong> IF_HC_OUT_UCAST_PKTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1093, "ifHcOutUcastPkts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * NetFlow V9 id 32768 + 1094 = 33862.
     */
    public static final InfoElement<UnsignedInteger> IF_IN_DISCARDS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1094, "ifInDiscards", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> IF_IN_DISCARDS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1095, "ifInDiscardsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 33864.
     */
    public static final InfoElement<UnsignedInteger> IF_IN_ERRORS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1096, "ifInErrors", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so there is no V9 form.
     */
    public static final InfoElement<DateTime> IF_IN_ERRORS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1097, "ifInErrorsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> IF_IN_MULTICAST_PKTS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1098, "ifInMulticastPktsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1099 = 33867.
     */
    public static final InfoElement<UnsignedLong> IF_IN_NUCAST_PKTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1099, "ifInNucastPkts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> IF_IN_NUCAST_PKTS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1100, "ifInNucastPktsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 33869.
     */
    public static final InfoElement<UnsignedInteger> IF_IN_OCTETS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1101, "ifInOctets", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so there is no V9 counterpart.
     */
    public static final InfoElement<DateTime> IF_IN_OCTETS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1102, "ifInOctetsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1103 = 33871.
     */
    public static final InfoElement<UnsignedLong> IF_IN_UCAST_PKTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1103, "ifInUcastPkts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> IF_IN_UCAST_PKTS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1104, "ifInUcastPktsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> IF_OPER_STATUS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1105, "ifOperStatus", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 33874.
     */
    public static final InfoElement<UnsignedInteger> IF_OUT_DISCARDS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1106, "ifOutDiscards", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> IF_OUT_DISCARDS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1107, "ifOutDiscardsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1108 = 33876.
     */
    public static final InfoElement<UnsignedInteger> IF_OUT_ERRORS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1108, "ifOutErrors", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so there is no V9 form.
     */
    public static final InfoElement<DateTime> IF_OUT_ERRORS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1109, "ifOutErrorsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> IF_OUT_MULTICAST_PKTS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1110, "ifOutMulticastPktsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 33879.
     */
    public static final InfoElement<UnsignedLong> IF_OUT_NUCAST_PKTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1111, "ifOutNucastPkts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> IF_OUT_NUCAST_PKTS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1112, "ifOutNucastPktsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1113 = 33881.
     */
    public static final InfoElement<UnsignedInteger> IF_OUT_OCTETS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1113, "ifOutOctets", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> IF_OUT_OCTETS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1114, "ifOutOctetsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 33883.
     */
    public static final InfoElement<UnsignedLong> IF_OUT_UCAST_PKTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1115, "ifOutUcastPkts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER);
    /**
     * DATE_TIME_MILLIS, so there is no V9 counterpart.
     */
    public static final InfoElement<DateTime> IF_OUT_UCAST_PKTS_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1116, "ifOutUcastPktsPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 0x8000 | 20049 = 52817.
     */
    public static final InfoElement<String> INFO_STRING = enterprise(CISCO_ENTERPRISE_NUMBER, 20049, "infoString", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * Enterprise field 232 becomes V9 id 33000, which is distinct from ART_SERVER_BYTES, standard
     * 232.
     */
    public static final InfoElement<ByteBuffer> INGRESS_ACL_ID = enterprise(CISCO_ENTERPRISE_NUMBER, 232, "ingressAclId", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 4257 = 37025.
     */
    public static final InfoElement<UnsignedInteger> INTERARRIVAL_JITTER_MAX = enterprise(CISCO_ENTERPRISE_NUMBER, 4257, "interarrivalJitterMax", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 4255 = 37023.
     */
    public static final InfoElement<UnsignedInteger> INTERARRIVAL_JITTER_MEAN = enterprise(CISCO_ENTERPRISE_NUMBER, 4255, "interarrivalJitterMean", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 37024.
     */
    public static final InfoElement<UnsignedInteger> INTERARRIVAL_JITTER_MIN = enterprise(CISCO_ENTERPRISE_NUMBER, 4256, "interarrivalJitterMin", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 83 is also its V9 id.
     */
    public static final InfoElement<String> INTERFACE_DESCRIPTION = standard(83, "interfaceDescription", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1117 = 33885. Untagged.
     */
    public static final InfoElement<String> INTERFACE_DIRECTION_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1117, "interfaceDirectionName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * Standard id 10 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedInteger> INTERFACE_INDEX = standard(10, "ingressInterface", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> INTERFACE_LAN_PORT_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1118, "interfaceLanPortType", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * Standard id 82 is also its NetFlow V9 id.
     */
    public static final InfoElement<String> INTERFACE_NAME = standard(82, "interfaceName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1119 = 33887.
     */
    public static final InfoElement<UnsignedLong> INTERFACE_POLLING_DURATION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1119, "interfacePollingDuration", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33888.
     */
    public static final InfoElement<UnsignedInteger> INTERFACE_POLL_ERROR = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1120, "interfacePollError", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 33889.
     */
    public static final InfoElement<String> INTERFACE_POLL_ERROR_MSG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1121, "interfacePollErrorMsg", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> INTERFACE_POLL_START_STOP = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1122, "interfacePollStartStop", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * BOOLEAN, so IPFIX only.
     */
    public static final InfoElement<Boolean> INTERFACE_SELECTED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1123, "interfaceSelected", IpfixDataTypes.BOOLEAN, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1124 = 33892.
     */
    public static final InfoElement<UnsignedInteger> INTERFACE_SPEED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1124, "interfaceSpeed", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> INTERFACE_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1125, "interfaceType", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * Standard id 1 is also its V9 id. It cannot collide with the enterprise field 1 element,
     * whose V9 id is 32769.
     */
    public static final InfoElement<UnsignedLong> IN_BYTES = standard(1, "octetDeltaCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 80 doubles as its V9 id. MAC_ADDRESS maps straight across.
     */
    public static final InfoElement<MacAddress> IN_DST_MAC = standard(80, "destinationMacAddress", IpfixDataTypes.MAC_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 85 is also its V9 id.
     */
    public static final InfoElement<UnsignedLong> IN_PERMANENT_BYTES = standard(85, "octetTotalCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 2 stays 2 in V9, apart from enterprise field 2 at 32770.
     */
    public static final InfoElement<UnsignedLong> IN_PKTS = standard(2, "packetDeltaCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 56 doubles as its NetFlow V9 id.
     */
    public static final InfoElement<MacAddress> IN_SRC_MAC = standard(56, "sourceMacAddress", IpfixDataTypes.MAC_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1126 = 33894.
     */
    public static final InfoElement<UnsignedInteger> IPSLA_LATEST_VIDEO_IA_JITTER_OUT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1126, "ipslaLatestVideoIaJitterOut", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33895.
     */
    public static final InfoElement<UnsignedInteger> IPSLA_LATEST_VIDEO_IPDV_AVG_JITTER_SDJ = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1127, "ipslaLatestVideoIpdvAvgJitterSdj", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> IPSLA_LATEST_VIDEO_NTP_STATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1128, "ipslaLatestVideoNtpState", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 33897.
     */
    public static final InfoElement<UnsignedInteger> IPSLA_LATEST_VIDEO_NUM_OW_SD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1129, "ipslaLatestVideoNumOwSd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1130 = 33898.
     */
    public static final InfoElement<UnsignedInteger> IPSLA_LATEST_VIDEO_OW_AVG_SD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1130, "ipslaLatestVideoOwAvgSd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33899.
     */
    public static final InfoElement<UnsignedInteger> IPSLA_LATEST_VIDEO_PACKET_LATE_ARRIVAL = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1131, "ipslaLatestVideoPacketLateArrival", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33900.
     */
    public static final InfoElement<UnsignedInteger> IPSLA_LATEST_VIDEO_PACKET_LOSS_SD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1132, "ipslaLatestVideoPacketLossSd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33901.
     */
    public static final InfoElement<UnsignedInteger> IPSLA_LATEST_VIDEO_PACKET_OUT_SEQ = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1133, "ipslaLatestVideoPacketOutSeq", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> IPSLA_POLL_ERROR = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1134, "ipslaPollError", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1135 = 33903.
     */
    public static final InfoElement<String> IPSLA_POLL_ERROR_MSG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1135, "ipslaPollErrorMsg", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 0x8000 | 20050 = 52818.
     */
    public static final InfoElement<Ipv4Address> IPV4_BR_ADDR = enterprise(CISCO_ENTERPRISE_NUMBER, 20050, "ipv4BrAddr", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * Standard id 12 is also its V9 id.
     */
    public static final InfoElement<Ipv4Address> IPV4_DST_ADDR = standard(12, "destinationIPv4Address", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 45 doubles as its V9 id.
     */
    public static final InfoElement<Ipv4Address> IPV4_DST_PREFIX = standard(45, "destinationIPv4Prefix", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 15 is also its V9 id.
     */
    public static final InfoElement<Ipv4Address> IPV4_NEXT_HOP = standard(15, "ipNextHopIPv4Address", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 8 doubles as its NetFlow V9 id.
     */
    public static final InfoElement<Ipv4Address> IPV4_SRC_ADDR = standard(8, "sourceIPv4Address", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 28 is also its V9 id.
     */
    public static final InfoElement<Ipv6Address> IPV6_DST_ADDR = standard(28, "destinationIPv6Address", IpfixDataTypes.IPV6_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 30 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedByte> IPV6_DST_MASK = standard(30, "destinationIPv6PrefixLength", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 31 is also its V9 id.
     */
    public static final InfoElement<UnsignedInteger> IPV6_FLOW_LABEL = standard(31, "flowLabelIPv6", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 62 doubles as its V9 id.
     */
    public static final InfoElement<Ipv6Address> IPV6_NEXT_HOP = standard(62, "ipNextHopIPv6Address", IpfixDataTypes.IPV6_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 27 is also its V9 id.
     */
    public static final InfoElement<Ipv6Address> IPV6_SRC_ADDR = standard(27, "sourceIPv6Address", IpfixDataTypes.IPV6_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 29 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedByte> IPV6_SRC_MASK = standard(29, "sourceIPv6PrefixLength", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 60 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> IP_PROTOCOL_VERSION = standard(60, "ipVersion", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 192 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedByte> IP_TTL = standard(192, "ipTTL", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1136 = 33904.
     */
    public static final InfoElement<UnsignedInteger> ISIS_ADJ_HOLD_TIMER = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1136, "isisAdjHoldTimer", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> ISIS_ADJ_NEIGHBOR_SYSTEM_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1137, "isisAdjNeighborSystemType", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> ISIS_ADJ_STATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1138, "isisAdjState", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> ISIS_IP_ADDRESS_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1139, "isisIpAddressType", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1140 = 33908.
     */
    public static final InfoElement<UnsignedInteger> ISIS_IS_ADJ_LAST_UP_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1140, "isisIsAdjLastUpTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33909.
     */
    public static final InfoElement<Ipv4Address> ISIS_IS_ADJ_NEIGHBOR_SNPA_ADDRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1141, "isisIsAdjNeighborSnpaAddress", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> ISIS_IS_ADJ_USAGE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1142, "isisIsAdjUsage", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1143 = 33911.
     */
    public static final InfoElement<String> ISIS_IS_NEIGHBOR_SYSTEM_ID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1143, "isisIsNeighborSystemId", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33912.
     */
    public static final InfoElement<String> ISIS_NEIGHBOR_IP_ADDRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1144, "isisNeighborIpAddress", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33913.
     */
    public static final InfoElement<UnsignedInteger> ISIS_POLL_ERROR = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1145, "isisPollError", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1146 = 33914.
     */
    public static final InfoElement<String> ISIS_POLL_ERROR_MSG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1146, "isisPollErrorMsg", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 0x8000 | 24000 = 56768.
     */
    public static final InfoElement<UnsignedInteger> IXIA_APP_NAME_L7 = enterprise(IXIA_ENTERPRISE_NUMBER, 24000, "ixiaAppNameL7", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 56769.
     */
    public static final InfoElement<String> IXIA_BROWSER_NAME = enterprise(IXIA_ENTERPRISE_NUMBER, 24001, "ixiaBrowserName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 24002 = 56770.
     */
    public static final InfoElement<String> IXIA_DST_IP_CITY_NAME = enterprise(IXIA_ENTERPRISE_NUMBER, 24002, "ixiaDstIpCityName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 56771.
     */
    public static final InfoElement<String> IXIA_DST_IP_COUNTRY_CODE = enterprise(IXIA_ENTERPRISE_NUMBER, 24003, "ixiaDstIpCountryCode", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 24004 = 56772.
     */
    public static final InfoElement<String> IXIA_DST_IP_COUNTRY_NAME = enterprise(IXIA_ENTERPRISE_NUMBER, 24004, "ixiaDstIpCountryName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 56773.
     */
    public static final InfoElement<String> IXIA_DST_IP_REGION_CODE = enterprise(IXIA_ENTERPRISE_NUMBER, 24005, "ixiaDstIpRegionCode", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 24006 = 56774.
     */
    public static final InfoElement<String> IXIA_DST_IP_REGION_NAME = enterprise(IXIA_ENTERPRISE_NUMBER, 24006, "ixiaDstIpRegionName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 56775.
     */
    public static final InfoElement<String> IXIA_OS_DEVICE_NAME = enterprise(IXIA_ENTERPRISE_NUMBER, 24007, "ixiaOsDeviceName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 24008 = 56776.
     */
    public static final InfoElement<UnsignedLong> IXIA_REVERSE_OCTET_DELTA_COUNT = enterprise(IXIA_ENTERPRISE_NUMBER, 24008, "ixiaReverseOctetDeltaCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 56777.
     */
    public static final InfoElement<UnsignedLong> IXIA_REVERSE_PACKET_DELTA_COUNT = enterprise(IXIA_ENTERPRISE_NUMBER, 24009, "ixiaReversePacketDeltaCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 24010 = 56778.
     */
    public static final InfoElement<String> IXIA_SRC_IP_CITY_NAME = enterprise(IXIA_ENTERPRISE_NUMBER, 24010, "ixiaSrcIpCityName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 56779.
     */
    public static final InfoElement<String> IXIA_SRC_IP_COUNTRY_CODE = enterprise(IXIA_ENTERPRISE_NUMBER, 24011, "ixiaSrcIpCountryCode", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 24012 = 56780.
     */
    public static final InfoElement<String> IXIA_SRC_IP_COUNTRY_NAME = enterprise(IXIA_ENTERPRISE_NUMBER, 24012, "ixiaSrcIpCountryName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 56781.
     */
    public static final InfoElement<String> IXIA_SRC_IP_REGION_CODE = enterprise(IXIA_ENTERPRISE_NUMBER, 24013, "ixiaSrcIpRegionCode", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 24014 = 56782.
     */
    public static final InfoElement<String> IXIA_SRC_IP_REGION_NAME = enterprise(IXIA_ENTERPRISE_NUMBER, 24014, "ixiaSrcIpRegionName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1147 = 33915.
     */
    public static final InfoElement<UnsignedInteger> JVM_COMMITTED_RAM = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1147, "jvmCommittedRam", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33916.
     */
    public static final InfoElement<UnsignedInteger> JVM_CPU_USAGE_PCT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1148, "jvmCpuUsagePct", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33917.
     */
    public static final InfoElement<UnsignedInteger> JVM_RAM_USAGE_PCT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1149, "jvmRamUsagePct", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1150 = 33918.
     */
    public static final InfoElement<UnsignedInteger> JVM_USED_RAM = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1150, "jvmUsedRam", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * Standard id 11 is also its V9 id.
     */
    public static final InfoElement<UnsignedShort> L4_DST_PORT = standard(11, "destinationTransportPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20051 = 52819.
     */
    public static final InfoElement<UnsignedShort> L4_DST_PORT_MAX = enterprise(CISCO_ENTERPRISE_NUMBER, 20051, "l4DstPortMax", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52820.
     */
    public static final InfoElement<UnsignedShort> L4_DST_PORT_MIN = enterprise(CISCO_ENTERPRISE_NUMBER, 20052, "l4DstPortMin", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 7 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedShort> L4_SRC_PORT = standard(7, "sourceTransportPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20053 = 52821.
     */
    public static final InfoElement<UnsignedShort> L4_SRC_PORT_MAX = enterprise(CISCO_ENTERPRISE_NUMBER, 20053, "l4SrcPortMax", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52822.
     */
    public static final InfoElement<UnsignedShort> L4_SRC_PORT_MIN = enterprise(CISCO_ENTERPRISE_NUMBER, 20054, "l4SrcPortMin", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20055 = 52823.
     */
    public static final InfoElement<UnsignedInteger> LAST_APPLICATION_PACKET_RECEIVE_RATE = enterprise(CISCO_ENTERPRISE_NUMBER, 20055, "lastApplicationPacketReceiveRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52824.
     */
    public static final InfoElement<UnsignedInteger> LAST_FLOW_RATE = enterprise(CISCO_ENTERPRISE_NUMBER, 20056, "lastFlowRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20057 = 52825.
     */
    public static final InfoElement<UnsignedInteger> LAST_PACKET_DROP_RATE = enterprise(CISCO_ENTERPRISE_NUMBER, 20057, "lastPacketDropRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 21 is also its V9 id.
     */
    public static final InfoElement<UnsignedInteger> LAST_SWITCHED = standard(21, "flowEndSysUpTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DEFAULT, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.MEDIANET_FLOW);
    /**
     * Standard id 351 doubles as its NetFlow V9 id.
     */
    public static final InfoElement<UnsignedLong> LAYER2_SEGMENT_ID = standard(351, "layer2SegmentId", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20058 = 52826.
     */
    public static final InfoElement<String> LINK_GROUP_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 20058, "linkGroupName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1151 = 33919.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_ALERT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1151, "liveactionAlert", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33920.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_ALERTS_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1152, "liveactionAlertsType", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33921.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_ALERT_OTHER = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1153, "liveactionAlertOther", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1154 = 33922.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_ANYCONNECT_L4_BYTES_TOTAL = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1154, "liveactionAnyconnectL4BytesTotal", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * SIGNED64, so IPFIX only, even though it is tagged as a flow metric.
     */
    public static final InfoElement<Long> LIVEACTION_APPLICATION_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1155, "liveactionApplicationCount", IpfixDataTypes.SIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 33924.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_APPLICATION_CUSTOM = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1156, "liveactionApplicationCustom", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1157 = 33925.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_APPLICATION_IANA = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1157, "liveactionApplicationIana", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33926.
     */
    public static final InfoElement<String> LIVEACTION_APPLICATION_MATCH_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1158, "liveactionApplicationMatchName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33927.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_APPLICATION_NBAR = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1159, "liveactionApplicationNbar", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1160 = 33928.
     */
    public static final InfoElement<String> LIVEACTION_APPLICATION_SOURCE_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1160, "liveactionApplicationSourceType", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33929.
     */
    public static final InfoElement<String> LIVEACTION_APPLICATION_STATUS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1161, "liveactionApplicationStatus", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> LIVEACTION_APP_STATUS_REFERENCE_ID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1162, "liveactionAppStatusReferenceId", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW);
    /**
     * NetFlow V9 id 32768 + 1163 = 33931.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_APP_STATUS_SOURCE_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1163, "liveactionAppStatusSourceType", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DEFAULT, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW);
    /**
     * NetFlow V9 id 33932.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1164, "liveactionArtClientNetworkTimeAvg", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 33933.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_ART_NETWORK_TIME_AVG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1165, "liveactionArtNetworkTimeAvg", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1166 = 33934.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_ART_SERVER_NETWORK_TIME_AVG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1166, "liveactionArtServerNetworkTimeAvg", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 33935.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1167, "liveactionArtServerResponseTimeAvg", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 33936.
     */
    public static final InfoElement<String> LIVEACTION_AS_COMBINED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1168, "liveactionAsCombined", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1169 = 33937.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_AVC_CLASS_HIERARCHY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1169, "liveactionAvcClassHierarchy", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33938.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_AVC_MEDIANET_ALERTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1170, "liveactionAvcMedianetAlerts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33939.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_AVC_PERF_RATE_CALC = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1171, "liveactionAvcPerfRateCalc", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1172 = 33940.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_AVG_BIT_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1172, "liveactionAvgBitRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 33941.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_AVG_PACKET_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1173, "liveactionAvgPacketRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 33942.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_AVG_PERF_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1174, "liveactionAvgPerfRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1175 = 33943. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_AVG_UTILIZATION_PERC_IN = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1175, "liveactionAvgUtilizationPercIn", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33944. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_AVG_UTILIZATION_PERC_OUT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1176, "liveactionAvgUtilizationPercOut", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33945.
     */
    public static final InfoElement<Ipv4Address> LIVEACTION_BIDIR_ADDR_DST = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1177, "liveactionBidirAddrDst", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1178 = 33946.
     */
    public static final InfoElement<Ipv4Address> LIVEACTION_BIDIR_ADDR_SRC = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1178, "liveactionBidirAddrSrc", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33947.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_BIDIR_AS_DST = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1179, "liveactionBidirAsDst", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33948.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_BIDIR_AS_SRC = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1180, "liveactionBidirAsSrc", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1181 = 33949.
     */
    public static final InfoElement<Ipv4Address> LIVEACTION_BIDIR_IPV4_ADDR_DST = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1181, "liveactionBidirIpv4AddrDst", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33950.
     */
    public static final InfoElement<Ipv4Address> LIVEACTION_BIDIR_IPV4_ADDR_SRC = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1182, "liveactionBidirIpv4AddrSrc", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33951.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_BIT_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1183, "liveactionBitRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1184 = 33952. Untagged.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_CAPACITY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1184, "liveactionCapacity", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33953. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_CAPACITY_UTILIZATION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1185, "liveactionCapacityUtilization", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33954.
     */
    public static final InfoElement<String> LIVEACTION_CODEC = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1186, "liveactionCodec", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1187 = 33955. Untagged.
     */
    public static final InfoElement<String> LIVEACTION_COMMAND_CON = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1187, "liveactionCommandCon", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33956.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_CONGESTION_DROPS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1188, "liveactionCongestionDrops", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 33957.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_CONNECTION_LOST = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1189, "liveactionConnectionLost", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1190 = 33958.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_CONNECTION_REFUSED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1190, "liveactionConnectionRefused", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 33959.
     */
    public static final InfoElement<String> LIVEACTION_COUNTRY_COMBINED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1191, "liveactionCountryCombined", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33960. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_DATE_CHANGED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1192, "liveactionDateChanged", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1193 = 33961.
     */
    public static final InfoElement<String> LIVEACTION_DESCRIPTION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1193, "liveactionDescription", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33962.
     */
    public static final InfoElement<String> LIVEACTION_DESTINATION_SITE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1194, "liveactionDestinationSite", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33963.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_DESTINATION_SITE_IP_MAPPING_ENTITY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1195, "liveactionDestinationSiteIpMappingEntity", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1196 = 33964.
     */
    public static final InfoElement<String> LIVEACTION_DESTINATION_USER = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1196, "liveactionDestinationUser", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33965. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_DEVICE_CONFIGCHANGE_ALERTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1197, "liveactionDeviceConfigchangeAlerts", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33966. Untagged.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_DEVICE_CPUMEM_ALERTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1198, "liveactionDeviceCpumemAlerts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1199 = 33967. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_DEVICE_POLL_FAILURES = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1199, "liveactionDevicePollFailures", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 33968. OCTET maps straight across. Untagged.
     */
    public static final InfoElement<UnsignedByte> LIVEACTION_DEVICE_POLL_STATUS_ENUM = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1200, "liveactionDevicePollStatusEnum", IpfixDataTypes.OCTET, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 33969.
     */
    public static final InfoElement<String> LIVEACTION_DEVICE_SERIAL_STRING = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1201, "liveactionDeviceSerialString", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1202 = 33970.
     */
    public static final InfoElement<String> LIVEACTION_DEVICE_SITE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1202, "liveactionDeviceSite", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33971.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_DEVICE_SITE_MAPPED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1203, "liveactionDeviceSiteMapped", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33972. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_DEVICE_UPDOWN_ALERTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1204, "liveactionDeviceUpdownAlerts", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1205 = 33973.
     */
    public static final InfoElement<String> LIVEACTION_DEVICE_USER_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1205, "liveactionDeviceUserName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33974.
     */
    public static final InfoElement<String> LIVEACTION_DISSEMINATION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1206, "liveactionDissemination", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33975.
     */
    public static final InfoElement<String> LIVEACTION_DRILLDOWN = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1207, "liveactionDrilldown", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1208 = 33976.
     */
    public static final InfoElement<String> LIVEACTION_DSCP_APPLICATION_GROUP = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1208, "liveactionDscpApplicationGroup", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33977.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_DST_COUNTRY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1209, "liveactionDstCountry", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33978. OCTET_ARRAY type.
     */
    public static final InfoElement<ByteBuffer> LIVEACTION_DST_IP_ADDRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1210, "liveactionDstIpAddress", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1211 = 33979.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_DST_SUBNET = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1211, "liveactionDstSubnet", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33980.
     */
    public static final InfoElement<String> LIVEACTION_ENDPOINT_PROFILE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1212, "liveactionEndpointProfile", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33981.
     */
    public static final InfoElement<String> LIVEACTION_EXPORTER_SITE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1213, "liveactionExporterSite", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1214 = 33982.
     */
    public static final InfoElement<String> LIVEACTION_FILTER_MATCH_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1214, "liveactionFilterMatchName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33983. Untagged.
     */
    public static final InfoElement<UnsignedByte> LIVEACTION_FLOWSTOREMETA_SCHEMA_VERSION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1215, "liveactionFlowstoremetaSchemaVersion", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33984.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_FLOW_ALERTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1216, "liveactionFlowAlerts", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * SIGNED64, so IPFIX only.
     */
    public static final InfoElement<Long> LIVEACTION_FLOW_DURATION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1217, "liveactionFlowDuration", IpfixDataTypes.SIGNED64, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 33986.
     */
    public static final InfoElement<String> LIVEACTION_FLOW_DURATION_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1218, "liveactionFlowDurationName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1219 = 33987.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_FRACTION_LOST_INGRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1219, "liveactionFractionLostIngress", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33988.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_GROUP = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1220, "liveactionGroup", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33989.
     */
    public static final InfoElement<String> LIVEACTION_GROUP_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1221, "liveactionGroupName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1222 = 33990.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_HTTP_HIT_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1222, "liveactionHttpHitCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 33991.
     */
    public static final InfoElement<String> LIVEACTION_HTTP_HOST = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1223, "liveactionHttpHost", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 33992.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1224, "liveactionInterarrivalJitterMeanIngress", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1225 = 33993. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_ALERTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1225, "liveactionInterfaceAlerts", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33994. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_IN = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1226, "liveactionInterfaceAvgCapacityPercIn", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 33995. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_OUT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1227, "liveactionInterfaceAvgCapacityPercOut", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1228 = 33996.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_INTERFACE_BURSTABLE_RATE_95 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1228, "liveactionInterfaceBurstableRate95", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33997. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1229, "liveactionInterfaceBurstableRate95Perc", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 33998.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC2 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1230, "liveactionInterfaceBurstableRate95Perc2", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1231 = 33999.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC3 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1231, "liveactionInterfaceBurstableRate95Perc3", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34000.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC4 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1232, "liveactionInterfaceBurstableRate95Perc4", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34001.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC5 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1233, "liveactionInterfaceBurstableRate95Perc5", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1234 = 34002.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC6 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1234, "liveactionInterfaceBurstableRate95Perc6", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34003.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC_IN = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1235, "liveactionInterfaceBurstableRate95PercIn", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34004. STRING, untagged.
     */
    public static final InfoElement<String> LIVEACTION_INTERFACE_BURSTABLE_RATE_95_SEVERITY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1236, "liveactionInterfaceBurstableRate95Severity", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1237 = 34005.
     */
    public static final InfoElement<String> LIVEACTION_INTERFACE_BURSTABLE_RATE_95_SEVERITY2 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1237, "liveactionInterfaceBurstableRate95Severity2", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34006.
     */
    public static final InfoElement<String> LIVEACTION_INTERFACE_BURSTABLE_RATE_95_SEVERITY3 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1238, "liveactionInterfaceBurstableRate95Severity3", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34007.
     */
    public static final InfoElement<String> LIVEACTION_INTERFACE_BURSTABLE_RATE_95_SEVERITY4 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1239, "liveactionInterfaceBurstableRate95Severity4", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1240 = 34008.
     */
    public static final InfoElement<String> LIVEACTION_INTERFACE_BURSTABLE_RATE_95_SEVERITY5 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1240, "liveactionInterfaceBurstableRate95Severity5", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34009.
     */
    public static final InfoElement<String> LIVEACTION_INTERFACE_BURSTABLE_RATE_95_SEVERITY6 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1241, "liveactionInterfaceBurstableRate95Severity6", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34010.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_INTERFACE_BURSTABLE_RATE_99 = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1242, "liveactionInterfaceBurstableRate99", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1243 = 34011.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_BURSTABLE_RATE_99_PERC = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1243, "liveactionInterfaceBurstableRate99Perc", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34012.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_INTERFACE_BURSTABLE_RATE_AVG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1244, "liveactionInterfaceBurstableRateAvg", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34013.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_BURSTABLE_RATE_AVG_PERC = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1245, "liveactionInterfaceBurstableRateAvgPerc", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1246 = 34014.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_INTERFACE_BURSTABLE_RATE_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1246, "liveactionInterfaceBurstableRatePeak", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34015.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_BURSTABLE_RATE_PEAK_PERC = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1247, "liveactionInterfaceBurstableRatePeakPerc", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34016.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_INTERFACE_CAPACITY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1248, "liveactionInterfaceCapacity", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1249 = 34017. Tagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_COMBINED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1249, "liveactionInterfaceCombined", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34018. Untagged.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_INTERFACE_DOWN_ALERTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1250, "liveactionInterfaceDownAlerts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34019.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_INTERFACE_ERRORS_ALERTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1251, "liveactionInterfaceErrorsAlerts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1252 = 34020.
     */
    public static final InfoElement<String> LIVEACTION_INTERFACE_INPUT_CAPACITY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1252, "liveactionInterfaceInputCapacity", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34021. Tagged.
     */
    public static final InfoElement<String> LIVEACTION_INTERFACE_LABEL = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1253, "liveactionInterfaceLabel", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34022.
     */
    public static final InfoElement<String> LIVEACTION_INTERFACE_OUTPUT_CAPACITY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1254, "liveactionInterfaceOutputCapacity", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1255 = 34023.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_IN = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1255, "liveactionInterfacePeakCapacityPercIn", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34024.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_OUT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1256, "liveactionInterfacePeakCapacityPercOut", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34025.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_INTERFACE_UP_DOWN_ALERTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1257, "liveactionInterfaceUpDownAlerts", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1258 = 34026.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_IN_BIT_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1258, "liveactionInBitRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34027.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_IN_PACKET_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1259, "liveactionInPacketRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34028.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_IN_PACKET_RATE_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1260, "liveactionInPacketRatePeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1261 = 34029.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_IPSLA_ALERTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1261, "liveactionIpslaAlerts", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34030.
     */
    public static final InfoElement<Ipv4Address> LIVEACTION_IPV4_ADDR_COMBINED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1262, "liveactionIpv4AddrCombined", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34031.
     */
    public static final InfoElement<ByteBuffer> LIVEACTION_IP_ADDRESS_COMBINED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1263, "liveactionIpAddressCombined", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1264 = 34032.
     */
    public static final InfoElement<String> LIVEACTION_L4_PORT_COMBINED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1264, "liveactionL4PortCombined", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34033.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_LAN_ALERTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1265, "liveactionLanAlerts", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34034.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_LOW_WINDOW = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1266, "liveactionLowWindow", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1267 = 34035.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_MAPPING_FIELD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1267, "liveactionMappingField", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34036.
     */
    public static final InfoElement<UnsignedByte> LIVEACTION_MASK_COMBINED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1268, "liveactionMaskCombined", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34037.
     */
    public static final InfoElement<String> LIVEACTION_MODEL = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1269, "liveactionModel", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * FLOAT32, so IPFIX only, though it is tagged as a metric.
     */
    public static final InfoElement<Float> LIVEACTION_MOS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1270, "liveactionMos", IpfixDataTypes.FLOAT32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * SIGNED64, so there is no V9 form.
     */
    public static final InfoElement<Long> LIVEACTION_MOS_LONG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1271, "liveactionMosLong", IpfixDataTypes.SIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1272 = 34040.
     */
    public static final InfoElement<String> LIVEACTION_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1272, "liveactionName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34041.
     */
    public static final InfoElement<String> LIVEACTION_NEXT_HOP_SITE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1273, "liveactionNextHopSite", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34042. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_NODE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1274, "liveactionNode", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1275 = 34043.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_NO_KEY_ELEMENT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1275, "liveactionNoKeyElement", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34044.
     */
    public static final InfoElement<String> LIVEACTION_OS_VERSION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1276, "liveactionOsVersion", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34045.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_OUT_PACKET_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1277, "liveactionOutPacketRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1278 = 34046.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_OUT_PACKET_RATE_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1278, "liveactionOutPacketRatePeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34047.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PACKET_EXPECTED_COUNT_INGRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1279, "liveactionPacketExpectedCountIngress", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34048.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PACKET_LOSS_COUNT_INGRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1280, "liveactionPacketLossCountIngress", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1281 = 34049.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PACKET_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1281, "liveactionPacketRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34050.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PEAK_BIT_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1282, "liveactionPeakBitRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34051.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PEAK_BIT_RATE_KBPS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1283, "liveactionPeakBitRateKbps", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1284 = 34052.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PEAK_PACKET_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1284, "liveactionPeakPacketRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34053. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PERCENT_AVG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1285, "liveactionPercentAvg", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * FLOAT32, so IPFIX only.
     */
    public static final InfoElement<Float> LIVEACTION_PERCENT_CHANGED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1286, "liveactionPercentChanged", IpfixDataTypes.FLOAT32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1287 = 34055.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PERCENT_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1287, "liveactionPercentPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34056.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PERCENT_VALUE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1288, "liveactionPercentValue", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34057.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_BYTES_LOSS_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1289, "liveactionPfrv3BytesLossCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1290 = 34058.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_COMBINED_LOSS_AVERAGE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1290, "liveactionPfrv3CombinedLossAverage", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34059.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_COMBINED_LOSS_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1291, "liveactionPfrv3CombinedLossPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34060.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_CORRECTED_EVENT_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1292, "liveactionPfrv3CorrectedEventCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1293 = 34061.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_DELAY_AVERAGE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1293, "liveactionPfrv3DelayAverage", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34062.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_DELAY_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1294, "liveactionPfrv3DelayCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34063.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1295, "liveactionPfrv3DelayErrorRecordCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1296 = 34064.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_DELAY_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1296, "liveactionPfrv3DelayPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34065.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_DELAY_RECORD_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1297, "liveactionPfrv3DelayRecordCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34066.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1298, "liveactionPfrv3DelayWarningRecordCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1299 = 34067.
     */
    public static final InfoElement<String> LIVEACTION_PFRV3_DST_SITE_SEMANTIC = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1299, "liveactionPfrv3DstSiteSemantic", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34068.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_JITTER_AVERAGE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1300, "liveactionPfrv3JitterAverage", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34069.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_JITTER_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1301, "liveactionPfrv3JitterCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1302 = 34070.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1302, "liveactionPfrv3JitterErrorRecordCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34071.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_JITTER_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1303, "liveactionPfrv3JitterPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34072.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_JITTER_RECORD_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1304, "liveactionPfrv3JitterRecordCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1305 = 34073.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1305, "liveactionPfrv3JitterWarningRecordCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34074.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_LOSS_AVERAGE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1306, "liveactionPfrv3LossAverage", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34075.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1307, "liveactionPfrv3LossErrorRecordCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1308 = 34076.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_LOSS_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1308, "liveactionPfrv3LossPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34077.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_LOSS_RECORD_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1309, "liveactionPfrv3LossRecordCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34078.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1310, "liveactionPfrv3LossWarningRecordCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1311 = 34079.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_PKT_LOSS_AVERAGE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1311, "liveactionPfrv3PktLossAverage", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34080.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_PKT_LOSS_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1312, "liveactionPfrv3PktLossPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34081.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_PKT_LOSS_RECORD_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1313, "liveactionPfrv3PktLossRecordCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1314 = 34082.
     */
    public static final InfoElement<String> LIVEACTION_PFRV3_SP_SEMANTIC = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1314, "liveactionPfrv3SpSemantic", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34083.
     */
    public static final InfoElement<String> LIVEACTION_PFRV3_SRC_SITE_SEMANTIC = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1315, "liveactionPfrv3SrcSiteSemantic", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34084.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_UNCORRECTED_BW_EVENT_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1316, "liveactionPfrv3UncorrectedBwEventCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1317 = 34085.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_UNCORRECTED_PERF_EVENT_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1317, "liveactionPfrv3UncorrectedPerfEventCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34086.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PFRV3_UNREACH_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1318, "liveactionPfrv3UnreachCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34087.
     */
    public static final InfoElement<String> LIVEACTION_PORT_APPLICATION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1319, "liveactionPortApplication", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1320 = 34088.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PRE_POLICY_PACKET_RATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1320, "liveactionPrePolicyPacketRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34089.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_PRE_POLICY_PACKET_RATE_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1321, "liveactionPrePolicyPacketRatePeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34090. Untagged, like the rest of this run of fields.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_ALERTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1322, "liveactionQosAlerts", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1323 = 34091.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_BANDWIDTH = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1323, "liveactionQosBandwidth", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34092.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_BANDWIDTH_AVG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1324, "liveactionQosBandwidthAvg", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34093.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_BANDWIDTH_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1325, "liveactionQosBandwidthPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1326 = 34094.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_CLASS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1326, "liveactionQosClass", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34095.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_CPU = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1327, "liveactionQosCpu", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34096.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_CPU_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1328, "liveactionQosCpuPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1329 = 34097.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_QOS_DROPS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1329, "liveactionQosDrops", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER);
    /**
     * NetFlow V9 id 34098.
     */
    public static final InfoElement<String> LIVEACTION_QOS_IF_DESC = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1330, "liveactionQosIfDesc", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34099.
     */
    public static final InfoElement<String> LIVEACTION_QOS_IF_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1331, "liveactionQosIfName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1332 = 34100.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_IN_BANDWIDTH = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1332, "liveactionQosInBandwidth", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34101.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_IN_BANDWIDTH_AVG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1333, "liveactionQosInBandwidthAvg", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34102.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_IN_BANDWIDTH_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1334, "liveactionQosInBandwidthPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1335 = 34103.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_QOS_IN_DROPS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1335, "liveactionQosInDrops", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER);
    /**
     * NetFlow V9 id 34104.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_MEMORY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1336, "liveactionQosMemory", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34105.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_MEMORY_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1337, "liveactionQosMemoryPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1338 = 34106.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_OUT_BANDWIDTH = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1338, "liveactionQosOutBandwidth", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34107.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_OUT_BANDWIDTH_AVG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1339, "liveactionQosOutBandwidthAvg", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34108.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_OUT_BANDWIDTH_PEAK = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1340, "liveactionQosOutBandwidthPeak", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1341 = 34109.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_QOS_OUT_DROPS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1341, "liveactionQosOutDrops", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER);
    /**
     * NetFlow V9 id 34110.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_POSTPOLICY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1342, "liveactionQosPostpolicy", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34111.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_QOS_PREPOLICY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1343, "liveactionQosPrepolicy", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1344 = 34112. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_RECORD_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1344, "liveactionRecordCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER);
    /**
     * NetFlow V9 id 34113. Tagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_ROUTING_ALERTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1345, "liveactionRoutingAlerts", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34114.
     */
    public static final InfoElement<String> LIVEACTION_SERVICE_PROVIDER = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1346, "liveactionServiceProvider", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * SIGNED64, so IPFIX only.
     */
    public static final InfoElement<Long> LIVEACTION_SESSION_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1347, "liveactionSessionCount", IpfixDataTypes.SIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * SIGNED64, so there is no V9 form.
     */
    public static final InfoElement<Long> LIVEACTION_SESSION_END_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1348, "liveactionSessionEndTime", IpfixDataTypes.SIGNED64, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1349 = 34117.
     */
    public static final InfoElement<String> LIVEACTION_SESSION_ID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1349, "liveactionSessionId", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * SIGNED64, so IPFIX only.
     */
    public static final InfoElement<Long> LIVEACTION_SESSION_START_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1350, "liveactionSessionStartTime", IpfixDataTypes.SIGNED64, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34119.
     */
    public static final InfoElement<String> LIVEACTION_SITE_COMBINED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1351, "liveactionSiteCombined", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1352 = 34120.
     */
    public static final InfoElement<String> LIVEACTION_SOURCE_SITE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1352, "liveactionSourceSite", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34121.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_SOURCE_SITE_IP_MAPPING_ENTITY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1353, "liveactionSourceSiteIpMappingEntity", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34122.
     */
    public static final InfoElement<String> LIVEACTION_SOURCE_USER = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1354, "liveactionSourceUser", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1355 = 34123.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_SRC_COUNTRY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1355, "liveactionSrcCountry", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34124. OCTET_ARRAY type.
     */
    public static final InfoElement<ByteBuffer> LIVEACTION_SRC_IP_ADDRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1356, "liveactionSrcIpAddress", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34125.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_STATUS_MAPPED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1357, "liveactionStatusMapped", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DEFAULT, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW);
    /**
     * NetFlow V9 id 32768 + 1358 = 34126.
     */
    public static final InfoElement<String> LIVEACTION_TAGS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1358, "liveactionTags", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34127.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1359, "liveactionTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34128. Untagged.
     */
    public static final InfoElement<ByteBuffer> LIVEACTION_TIMESERIES_AGG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1360, "liveactionTimeseriesAgg", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1361 = 34129. Untagged.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_TIMESERIES_INTERVALTIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1361, "liveactionTimeseriesIntervaltime", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34130. Untagged.
     */
    public static final InfoElement<ByteBuffer> LIVEACTION_TIMESERIES_KEY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1362, "liveactionTimeseriesKey", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34131.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_TIMESTAMP = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1363, "liveactionTimestamp", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1364 = 34132.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_TOS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1364, "liveactionTos", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34133.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1365, "liveactionType", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * SIGNED8, so IPFIX only.
     */
    public static final InfoElement<Byte> LIVEACTION_USERID_ACCESS_EVENT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1366, "liveactionUseridAccessEvent", IpfixDataTypes.SIGNED8, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1367 = 34135.
     */
    public static final InfoElement<String> LIVEACTION_USERID_FILTER_ACCOUNT_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1367, "liveactionUseridFilterAccountName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34136.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_USERID_FILTER_END_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1368, "liveactionUseridFilterEndTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34137.
     */
    public static final InfoElement<String> LIVEACTION_USERID_FILTER_FULL_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1369, "liveactionUseridFilterFullName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1370 = 34138.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_USERID_FILTER_SID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1370, "liveactionUseridFilterSid", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34139.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_USERID_FILTER_START_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1371, "liveactionUseridFilterStartTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 34140.
     */
    public static final InfoElement<ByteBuffer> LIVEACTION_USERID_LOGON_ID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1372, "liveactionUseridLogonId", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1373 = 34141.
     */
    public static final InfoElement<String> LIVEACTION_USER_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1373, "liveactionUserName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34142.
     */
    public static final InfoElement<String> LIVEACTION_USER_NAME_COMBINED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1374, "liveactionUserNameCombined", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34143. Untagged.
     */
    public static final InfoElement<String> LIVEACTION_VALUE_DESCRIPTION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1375, "liveactionValueDescription", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1376 = 34144. Untagged.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_VALUE_INTEGER = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1376, "liveactionValueInteger", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34145. UNSIGNED16 type.
     */
    public static final InfoElement<UnsignedShort> LIVEACTION_VXLAN_GROUP_POLICY_ID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1377, "liveactionVxlanGroupPolicyId", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34146.
     */
    public static final InfoElement<String> LIVEACTION_VXLAN_VNI = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1378, "liveactionVxlanVni", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1379 = 34147.
     */
    public static final InfoElement<String> LIVEACTION_VXLAN_VN_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1379, "liveactionVxlanVnName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34148.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_VXX_ID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1380, "liveactionVxxId", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34149.
     */
    public static final InfoElement<UnsignedInteger> LIVEACTION_WAN = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1381, "liveactionWan", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1382 = 34150. Tagged WIRELESS_FLOW but not BASIC_FLOW.
     */
    public static final InfoElement<String> LIVEACTION_WIRELESS_USERNAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1382, "liveactionWirelessUsername", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.WIRELESS_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 34151.
     */
    public static final InfoElement<UnsignedLong> LIVEACTION_ZERO_WINDOW = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1383, "liveactionZeroWindow", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20059 = 52827.
     */
    public static final InfoElement<UnsignedInteger> LOSS_EVENT_COUNT = enterprise(CISCO_ENTERPRISE_NUMBER, 20059, "lossEventCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 26 is also its V9 id.
     */
    public static final InfoElement<UnsignedLong> MAX_PKT_LENGTH = standard(26, "maximumIpTotalLength", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20060 = 52828.
     */
    public static final InfoElement<UnsignedInteger> MEAN_MEDIA_BIT_RATE = enterprise(CISCO_ENTERPRISE_NUMBER, 20060, "meanMediaBitRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52829.
     */
    public static final InfoElement<UnsignedInteger> MEASURED_RATE = enterprise(CISCO_ENTERPRISE_NUMBER, 20061, "measuredRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20062 = 52830.
     */
    public static final InfoElement<Ipv4Address> MEDIA_ENDPOINT_IPV4 = enterprise(CISCO_ENTERPRISE_NUMBER, 20062, "mediaEndpointIpv4", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52831.
     */
    public static final InfoElement<Ipv6Address> MEDIA_ENDPOINT_IPV6 = enterprise(CISCO_ENTERPRISE_NUMBER, 20063, "mediaEndpointIpv6", IpfixDataTypes.IPV6_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20064 = 52832.
     */
    public static final InfoElement<UnsignedShort> MEDIA_ENDPOINT_PORT = enterprise(CISCO_ENTERPRISE_NUMBER, 20064, "mediaEndpointPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52833.
     */
    public static final InfoElement<UnsignedInteger> MEDIA_EVENT = enterprise(CISCO_ENTERPRISE_NUMBER, 20065, "mediaEvent", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20066 = 52834.
     */
    public static final InfoElement<UnsignedInteger> MEDIA_PACKET_RATE = enterprise(CISCO_ENTERPRISE_NUMBER, 20066, "mediaPacketRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 25 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedLong> MIN_PKT_LENGTH = standard(25, "minimumIpTotalLength", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1384 = 34152. Untagged.
     */
    public static final InfoElement<String> MISC_OID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1384, "miscOid", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> MISC_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1385, "miscPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * SIGNED64, so there is no V9 form.
     */
    public static final InfoElement<Long> MISC_VALUE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1386, "miscValue", IpfixDataTypes.SIGNED64, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED64, so IPFIX only.
     */
    public static final InfoElement<Long> MOS_COUNT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1387, "mosCount", IpfixDataTypes.SIGNED64, InfoElementSemantics.DELTA_COUNTER);
    /**
     * NetFlow V9 id 0x8000 | 20067 = 52835.
     */
    public static final InfoElement<UnsignedInteger> MOS_QUALITY = enterprise(CISCO_ENTERPRISE_NUMBER, 20067, "mosQuality", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 230 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> NAT_EVENT = standard(230, "natEvent", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> NBAR_ALL_STATS_BYTES_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1388, "nbarAllStatsBytesPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * DATE_TIME_MILLIS, so there is no V9 form.
     */
    public static final InfoElement<DateTime> NBAR_OUT_ALL_STATS_BYTES_POLL_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1389, "nbarOutAllStatsBytesPollTime", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1390 = 34158.
     */
    public static final InfoElement<UnsignedInteger> NBAR_POLL_ERROR = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1390, "nbarPollError", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 34159.
     */
    public static final InfoElement<String> NBAR_POLL_ERROR_MSG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1391, "nbarPollErrorMsg", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34160.
     */
    public static final InfoElement<UnsignedInteger> NBAR_POLL_START_STOP = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1392, "nbarPollStartStop", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 0x8000 | 20068 = 52836.
     */
    public static final InfoElement<UnsignedInteger> NETWORK_DELAY_AVG = enterprise(CISCO_ENTERPRISE_NUMBER, 20068, "networkDelayAvg", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 152 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedLong> NF_F_FLOW_CREATE_TIME_MSEC = standard(152, "flowStartMilliseconds", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DEFAULT, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW);
    /**
     * Standard id 153 is also its V9 id.
     */
    public static final InfoElement<UnsignedLong> NF_F_FLOW_END_TIME_MSEC = standard(153, "flowEndMilliseconds", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DEFAULT, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW);
    /**
     * NetFlow V9 id 32768 + 1393 = 34161.
     */
    public static final InfoElement<UnsignedInteger> NODE_ID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1393, "nodeId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> NODE_TIMESTAMP = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1394, "nodeTimestamp", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 34163.
     */
    public static final InfoElement<String> NODE_TO_SERVER_ENQUEUED_MESSAGE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1395, "nodeToServerEnqueuedMessage", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1396 = 34164.
     */
    public static final InfoElement<UnsignedInteger> NODE_TO_SERVER_RTT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1396, "nodeToServerRtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 0x8000 | 21000 = 53768.
     */
    public static final InfoElement<UnsignedInteger> NPROBE_APPL_LATENCY_SEC = enterprise(NTOP_ENTERPRISE_NUMBER, 21000, "nprobeApplLatencySec", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 53769.
     */
    public static final InfoElement<UnsignedInteger> NPROBE_APPL_LATENCY_USEC = enterprise(NTOP_ENTERPRISE_NUMBER, 21001, "nprobeApplLatencyUsec", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 21002 = 53770.
     */
    public static final InfoElement<UnsignedInteger> NPROBE_CLIENT_NW_DELAY_SEC = enterprise(NTOP_ENTERPRISE_NUMBER, 21002, "nprobeClientNwDelaySec", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 53771.
     */
    public static final InfoElement<UnsignedInteger> NPROBE_CLIENT_NW_DELAY_USEC = enterprise(NTOP_ENTERPRISE_NUMBER, 21003, "nprobeClientNwDelayUsec", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 21004 = 53772.
     */
    public static final InfoElement<UnsignedInteger> NPROBE_FRAGMENTS = enterprise(NTOP_ENTERPRISE_NUMBER, 21004, "nprobeFragments", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 53773.
     */
    public static final InfoElement<UnsignedShort> NPROBE_L4_SRC_PORT_MAP = enterprise(NTOP_ENTERPRISE_NUMBER, 21005, "nprobeL4SrcPortMap", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 21006 = 53774.
     */
    public static final InfoElement<UnsignedShort> NPROBE_L7_PROTO = enterprise(NTOP_ENTERPRISE_NUMBER, 21006, "nprobeL7Proto", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 53775.
     */
    public static final InfoElement<String> NPROBE_L7_PROTO_NAME = enterprise(NTOP_ENTERPRISE_NUMBER, 21007, "nprobeL7ProtoName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 21008 = 53776.
     */
    public static final InfoElement<UnsignedInteger> NPROBE_PROTOCOL_MAP = enterprise(NTOP_ENTERPRISE_NUMBER, 21008, "nprobeProtocolMap", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 53777.
     */
    public static final InfoElement<UnsignedInteger> NPROBE_SERVER_NW_DELAY_SEC = enterprise(NTOP_ENTERPRISE_NUMBER, 21009, "nprobeServerNwDelaySec", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 21010 = 53778.
     */
    public static final InfoElement<UnsignedInteger> NPROBE_SERVER_NW_DELAY_USEC = enterprise(NTOP_ENTERPRISE_NUMBER, 21010, "nprobeServerNwDelayUsec", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 23000 = 55768.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_APPLICATION_STARTUP_DURATION = enterprise(CITRIX_ENTERPRISE_NUMBER, 23000, "nsipfixApplicationStartupDuration", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55769.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_CLIENT_RTT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23001, "nsipfixClientRtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23002 = 55770.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_CONNECTION_CHAIN_HOP_COUNT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23002, "nsipfixConnectionChainHopCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55771.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_CURRENT_LICENSE_CONSUMED = enterprise(CITRIX_ENTERPRISE_NUMBER, 23003, "nsipfixCurrentLicenseConsumed", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 23004 = 55772.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_HTTP_REQUEST_FORWARDED_FB = enterprise(CITRIX_ENTERPRISE_NUMBER, 23004, "nsipfixHttpRequestForwardedFb", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 55773.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_HTTP_REQUEST_FORWARDED_LB = enterprise(CITRIX_ENTERPRISE_NUMBER, 23005, "nsipfixHttpRequestForwardedLb", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 23006 = 55774.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_HTTP_REQUEST_RECEIVED_FB = enterprise(CITRIX_ENTERPRISE_NUMBER, 23006, "nsipfixHttpRequestReceivedFb", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 55775.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_HTTP_REQUEST_RECEIVED_LB = enterprise(CITRIX_ENTERPRISE_NUMBER, 23007, "nsipfixHttpRequestReceivedLb", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 23008 = 55776.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_HTTP_RESPONSE_FORWARDED_FB = enterprise(CITRIX_ENTERPRISE_NUMBER, 23008, "nsipfixHttpResponseForwardedFb", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 55777.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_HTTP_RESPONSE_FORWARDED_LB = enterprise(CITRIX_ENTERPRISE_NUMBER, 23009, "nsipfixHttpResponseForwardedLb", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 23010 = 55778.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_HTTP_RESPONSE_RECEIVED_FB = enterprise(CITRIX_ENTERPRISE_NUMBER, 23010, "nsipfixHttpResponseReceivedFb", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 55779.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_HTTP_RESPONSE_RECEIVED_LB = enterprise(CITRIX_ENTERPRISE_NUMBER, 23011, "nsipfixHttpResponseReceivedLb", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 23012 = 55780.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_APPLICATION_TERMINATION_TIME = enterprise(CITRIX_ENTERPRISE_NUMBER, 23012, "nsipfixIcaApplicationTerminationTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55781.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_ICA_CHANNEL_ID1_BYTES = enterprise(CITRIX_ENTERPRISE_NUMBER, 23013, "nsipfixIcaChannelId1Bytes", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23014 = 55782.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_ICA_CHANNEL_ID2_BYTES = enterprise(CITRIX_ENTERPRISE_NUMBER, 23014, "nsipfixIcaChannelId2Bytes", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55783.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_ICA_CHANNEL_ID3_BYTES = enterprise(CITRIX_ENTERPRISE_NUMBER, 23015, "nsipfixIcaChannelId3Bytes", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23016 = 55784.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_ICA_CHANNEL_ID4_BYTES = enterprise(CITRIX_ENTERPRISE_NUMBER, 23016, "nsipfixIcaChannelId4Bytes", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55785.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_ICA_CHANNEL_ID5_BYTES = enterprise(CITRIX_ENTERPRISE_NUMBER, 23017, "nsipfixIcaChannelId5Bytes", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23018 = 55786.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_CLIENTSIDE_DELAY = enterprise(CITRIX_ENTERPRISE_NUMBER, 23018, "nsipfixIcaClientsideDelay", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55787.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_CLIENTSIDE_JITTER = enterprise(CITRIX_ENTERPRISE_NUMBER, 23019, "nsipfixIcaClientsideJitter", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23020 = 55788.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_ICA_CLIENTSIDE_PACKETS_RETRANSMIT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23020, "nsipfixIcaClientsidePacketsRetransmit", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55789.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_ICA_CLIENTSIDE_RTO_COUNT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23021, "nsipfixIcaClientsideRtoCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23022 = 55790.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_CLIENTSIDE_RTT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23022, "nsipfixIcaClientsideRtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55791.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_ICA_CLIENTSIDE_RX_BYTES = enterprise(CITRIX_ENTERPRISE_NUMBER, 23023, "nsipfixIcaClientsideRxBytes", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23024 = 55792.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_CLIENTSIDE_SRTT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23024, "nsipfixIcaClientsideSrtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55793.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_ICA_CLIENTSIDE_TX_BYTES = enterprise(CITRIX_ENTERPRISE_NUMBER, 23025, "nsipfixIcaClientsideTxBytes", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23026 = 55794.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_CLIENTSIDE_WINDOWSIZE = enterprise(CITRIX_ENTERPRISE_NUMBER, 23026, "nsipfixIcaClientsideWindowsize", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55795.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_HOST_DELAY = enterprise(CITRIX_ENTERPRISE_NUMBER, 23027, "nsipfixIcaHostDelay", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23028 = 55796.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_L7_CLIENT_LATENCY = enterprise(CITRIX_ENTERPRISE_NUMBER, 23028, "nsipfixIcaL7ClientLatency", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55797.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_L7_SERVER_LATENCY = enterprise(CITRIX_ENTERPRISE_NUMBER, 23029, "nsipfixIcaL7ServerLatency", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23030 = 55798.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_RTT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23030, "nsipfixIcaRtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55799.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_SERVERSIDE_DELAY = enterprise(CITRIX_ENTERPRISE_NUMBER, 23031, "nsipfixIcaServersideDelay", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23032 = 55800.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_SERVERSIDE_JITTER = enterprise(CITRIX_ENTERPRISE_NUMBER, 23032, "nsipfixIcaServersideJitter", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55801.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_ICA_SERVERSIDE_PACKETS_RETRANSMIT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23033, "nsipfixIcaServersidePacketsRetransmit", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23034 = 55802.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_ICA_SERVERSIDE_RTO_COUNT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23034, "nsipfixIcaServersideRtoCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55803.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_SERVERSIDE_RTT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23035, "nsipfixIcaServersideRtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23036 = 55804.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_SERVERSIDE_SRTT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23036, "nsipfixIcaServersideSrtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55805.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_SERVERSIDE_WINDOWSIZE = enterprise(CITRIX_ENTERPRISE_NUMBER, 23037, "nsipfixIcaServersideWindowsize", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23038 = 55806.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_ICA_SESSION_ACR_COUNT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23038, "nsipfixIcaSessionAcrCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55807.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_SESSION_RECONNECTS = enterprise(CITRIX_ENTERPRISE_NUMBER, 23039, "nsipfixIcaSessionReconnects", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 23040 = 55808.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_ICA_SESSION_RECONNECT_COUNT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23040, "nsipfixIcaSessionReconnectCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55809.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ICA_SESSION_SETUP_TIME = enterprise(CITRIX_ENTERPRISE_NUMBER, 23041, "nsipfixIcaSessionSetupTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23042 = 55810.
     */
    public static final InfoElement<UnsignedLong> NSIPFIX_MAX_LICENSE_COUNT = enterprise(CITRIX_ENTERPRISE_NUMBER, 23042, "nsipfixMaxLicenseCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 55811.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_ROUND_TRIP_TIME = enterprise(CITRIX_ENTERPRISE_NUMBER, 23043, "nsipfixRoundTripTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 23044 = 55812.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_SERVER_TTFB = enterprise(CITRIX_ENTERPRISE_NUMBER, 23044, "nsipfixServerTtfb", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 55813. This is the highest field id in its enterprise block.
     */
    public static final InfoElement<UnsignedInteger> NSIPFIX_SERVER_TTLB = enterprise(CITRIX_ENTERPRISE_NUMBER, 23045, "nsipfixServerTtlb", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1397 = 34165. Untagged.
     */
    public static final InfoElement<UnsignedInteger> NUMBER_OF_ACTIVE_DEVICES = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1397, "numberOfActiveDevices", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34166.
     */
    public static final InfoElement<UnsignedInteger> NUMBER_OF_CONFIGURABLE_DEVICES = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1398, "numberOfConfigurableDevices", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34167.
     */
    public static final InfoElement<UnsignedInteger> NUMBER_OF_DEVICES = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1399, "numberOfDevices", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1400 = 34168.
     */
    public static final InfoElement<UnsignedInteger> NUMBER_OF_DOWN_DEVICES = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1400, "numberOfDownDevices", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34169.
     */
    public static final InfoElement<UnsignedInteger> NUMBER_OF_NON_CONFIGURABLE_DEVICES = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1401, "numberOfNonConfigurableDevices", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 0x8000 | 20069 = 52837.
     */
    public static final InfoElement<String> NVZFLOW_DESTINATION_HOSTNAME = enterprise(CISCO_ENTERPRISE_NUMBER, 20069, "nvzflowDestinationHostname", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52838.
     */
    public static final InfoElement<String> NVZFLOW_DNS_SUFFIX = enterprise(CISCO_ENTERPRISE_NUMBER, 20070, "nvzflowDnsSuffix", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20071 = 52839.
     */
    public static final InfoElement<UnsignedInteger> NVZFLOW_L4_BYTE_COUNT_IN = enterprise(CISCO_ENTERPRISE_NUMBER, 20071, "nvzflowL4ByteCountIn", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52840.
     */
    public static final InfoElement<UnsignedInteger> NVZFLOW_L4_BYTE_COUNT_OUT = enterprise(CISCO_ENTERPRISE_NUMBER, 20072, "nvzflowL4ByteCountOut", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20073 = 52841.
     */
    public static final InfoElement<String> NVZFLOW_LOGGED_IN_USER = enterprise(CISCO_ENTERPRISE_NUMBER, 20073, "nvzflowLoggedInUser", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52842.
     */
    public static final InfoElement<String> NVZFLOW_OS_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 20074, "nvzflowOsName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20075 = 52843.
     */
    public static final InfoElement<String> NVZFLOW_OS_VERSION = enterprise(CISCO_ENTERPRISE_NUMBER, 20075, "nvzflowOsVersion", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52844.
     */
    public static final InfoElement<UnsignedLong> NVZFLOW_PARENT_PROCESS_ACCOUNT = enterprise(CISCO_ENTERPRISE_NUMBER, 20076, "nvzflowParentProcessAccount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20077 = 52845.
     */
    public static final InfoElement<String> NVZFLOW_PARENT_PROCESS_HASH = enterprise(CISCO_ENTERPRISE_NUMBER, 20077, "nvzflowParentProcessHash", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52846.
     */
    public static final InfoElement<String> NVZFLOW_PARENT_PROCESS_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 20078, "nvzflowParentProcessName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20079 = 52847.
     */
    public static final InfoElement<UnsignedLong> NVZFLOW_PROCESS_ACCOUNT = enterprise(CISCO_ENTERPRISE_NUMBER, 20079, "nvzflowProcessAccount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52848.
     */
    public static final InfoElement<String> NVZFLOW_PROCESS_HASH = enterprise(CISCO_ENTERPRISE_NUMBER, 20080, "nvzflowProcessHash", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20081 = 52849.
     */
    public static final InfoElement<String> NVZFLOW_PROCESS_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 20081, "nvzflowProcessName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52850.
     */
    public static final InfoElement<String> NVZFLOW_SYSTEM_MANUFACTURER = enterprise(CISCO_ENTERPRISE_NUMBER, 20082, "nvzflowSystemManufacturer", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20083 = 52851.
     */
    public static final InfoElement<UnsignedInteger> NVZFLOW_SYSTEM_TYPE = enterprise(CISCO_ENTERPRISE_NUMBER, 20083, "nvzflowSystemType", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52852. OCTET_ARRAY type.
     */
    public static final InfoElement<ByteBuffer> NVZFLOW_UDID = enterprise(CISCO_ENTERPRISE_NUMBER, 20084, "nvzflowUdid", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1402 = 34170. Tagged FLOW and KEY without BASIC_FLOW.
     */
    public static final InfoElement<String> OMNI_PEEK_CROSS_LAUNCH = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1402, "omniPeekCrossLaunch", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20085 = 52853.
     */
    public static final InfoElement<UnsignedInteger> ONE_WAY_DELAY = enterprise(CISCO_ENTERPRISE_NUMBER, 20085, "oneWayDelay", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 32768 + 1403 = 34171.
     */
    public static final InfoElement<String> OSPF_NEIGHBOR_IP_ADDRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1403, "ospfNeighborIpAddress", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34172.
     */
    public static final InfoElement<String> OSPF_NEIGHBOR_ROUTER_ID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1404, "ospfNeighborRouterId", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> OSPF_NEIGHBOR_STATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1405, "ospfNeighborState", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1406 = 34174.
     */
    public static final InfoElement<UnsignedInteger> OSPF_POLL_ERROR = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1406, "ospfPollError", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 34175.
     */
    public static final InfoElement<String> OSPF_POLL_ERROR_MSG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1407, "ospfPollErrorMsg", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34176.
     */
    public static final InfoElement<UnsignedInteger> OS_CPU_USAGE_PCT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1408, "osCpuUsagePct", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1409 = 34177.
     */
    public static final InfoElement<UnsignedInteger> OS_FREE_RAM = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1409, "osFreeRam", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34178.
     */
    public static final InfoElement<UnsignedInteger> OS_FREE_RAM_PCT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1410, "osFreeRamPct", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34179.
     */
    public static final InfoElement<UnsignedInteger> OS_RAM_USAGE_PCT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1411, "osRamUsagePct", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1412 = 34180.
     */
    public static final InfoElement<UnsignedInteger> OS_USED_RAM = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1412, "osUsedRam", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * Standard id 14 is also its V9 id.
     */
    public static final InfoElement<UnsignedInteger> OUTPUT_SNMP = standard(14, "egressInterface", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 23 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedLong> OUT_BYTES = standard(23, "postOctetDeltaCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 57 is also its V9 id.
     */
    public static final InfoElement<MacAddress> OUT_DST_MAC = standard(57, "postDestinationMacAddress", IpfixDataTypes.MAC_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 24 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedLong> OUT_PKTS = standard(24, "postPacketDeltaCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 81 is also its V9 id.
     */
    public static final InfoElement<MacAddress> OUT_SRC_MAC = standard(81, "postSourceMacAddress", IpfixDataTypes.MAC_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20086 = 52854.
     */
    public static final InfoElement<UnsignedInteger> OVERLAY_SESSION_ID_INPUT = enterprise(CISCO_ENTERPRISE_NUMBER, 20086, "overlaySessionIdInput", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52855.
     */
    public static final InfoElement<UnsignedInteger> OVERLAY_SESSION_ID_OUTPUT = enterprise(CISCO_ENTERPRISE_NUMBER, 20087, "overlaySessionIdOutput", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20088 = 52856.
     */
    public static final InfoElement<UnsignedInteger> PACKAGE_ID = enterprise(CISCO_ENTERPRISE_NUMBER, 20088, "packageId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52857.
     */
    public static final InfoElement<UnsignedInteger> PACKET_DROPS = enterprise(CISCO_ENTERPRISE_NUMBER, 20089, "packetDrops", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 4246 = 37014.
     */
    public static final InfoElement<UnsignedInteger> PACKET_EXPECTED_COUNT = enterprise(CISCO_ENTERPRISE_NUMBER, 4246, "packetExpectedCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20090 = 52858.
     */
    public static final InfoElement<UnsignedInteger> PACKET_LOSS = enterprise(CISCO_ENTERPRISE_NUMBER, 20090, "packetLoss", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 4251 = 37019.
     */
    public static final InfoElement<UnsignedInteger> PACKET_LOSS_COUNT = enterprise(CISCO_ENTERPRISE_NUMBER, 4251, "packetLossCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 27000 = 59768.
     */
    public static final InfoElement<String> PAN_APP_ID = enterprise(PALO_ALTO_ENTERPRISE_NUMBER, 27000, "panAppId", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 59769.
     */
    public static final InfoElement<UnsignedInteger> PAN_USER_ID = enterprise(PALO_ALTO_ENTERPRISE_NUMBER, 27001, "panUserId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20091 = 52859.
     */
    public static final InfoElement<UnsignedInteger> PEAK_POST_POLICY_BIT_RATE = enterprise(CISCO_ENTERPRISE_NUMBER, 20091, "peakPostPolicyBitRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52860.
     */
    public static final InfoElement<UnsignedInteger> PEAK_PRE_POLICY_BIT_RATE = enterprise(CISCO_ENTERPRISE_NUMBER, 20092, "peakPrePolicyBitRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20093 = 52861.
     */
    public static final InfoElement<Ipv4Address> PFR_DESTINATION_SITE_PREFIX = enterprise(CISCO_ENTERPRISE_NUMBER, 20093, "pfrDestinationSitePrefix", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52862.
     */
    public static final InfoElement<UnsignedByte> PFR_DESTINATION_SITE_PREFIX_MASK = enterprise(CISCO_ENTERPRISE_NUMBER, 20094, "pfrDestinationSitePrefixMask", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20095 = 52863.
     */
    public static final InfoElement<UnsignedInteger> PFR_EGRESS_BW = enterprise(CISCO_ENTERPRISE_NUMBER, 20095, "pfrEgressBw", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52864.
     */
    public static final InfoElement<UnsignedInteger> PFR_INGRESS_BW = enterprise(CISCO_ENTERPRISE_NUMBER, 20096, "pfrIngressBw", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20097 = 52865.
     */
    public static final InfoElement<UnsignedLong> PFR_MAX_EGRESS_BW = enterprise(CISCO_ENTERPRISE_NUMBER, 20097, "pfrMaxEgressBw", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52866.
     */
    public static final InfoElement<UnsignedLong> PFR_MAX_INGRESS_BW = enterprise(CISCO_ENTERPRISE_NUMBER, 20098, "pfrMaxIngressBw", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20099 = 52867.
     */
    public static final InfoElement<UnsignedInteger> PFR_PATH_LABEL = enterprise(CISCO_ENTERPRISE_NUMBER, 20099, "pfrPathLabel", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52868.
     */
    public static final InfoElement<UnsignedInteger> PFR_PRIORITY = enterprise(CISCO_ENTERPRISE_NUMBER, 20100, "pfrPriority", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20101 = 52869.
     */
    public static final InfoElement<UnsignedInteger> PFR_REASON_ID = enterprise(CISCO_ENTERPRISE_NUMBER, 20101, "pfrReasonId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52870. Tagged FLOW only, so it is absent from the KEY and METRIC maps.
     */
    public static final InfoElement<UnsignedShort> PFR_STATUS = enterprise(CISCO_ENTERPRISE_NUMBER, 20102, "pfrStatus", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.DEFAULT, InfoElementTag.FLOW);
    /**
     * NetFlow V9 id 0x8000 | 20103 = 52871.
     */
    public static final InfoElement<UnsignedInteger> PFR_THRESHOLD = enterprise(CISCO_ENTERPRISE_NUMBER, 20103, "pfrThreshold", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * SIGNED8, so IPFIX only, although it is tagged.
     */
    public static final InfoElement<Byte> POLICY_DIRECTION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1413, "policyDirection", IpfixDataTypes.SIGNED8, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20104 = 52872.
     */
    public static final InfoElement<UnsignedInteger> POLICY_QOS_CLASSIFICATION_HIERARCHY = enterprise(CISCO_ENTERPRISE_NUMBER, 20104, "policyQosClassificationHierarchy", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52873.
     */
    public static final InfoElement<UnsignedInteger> POLICY_QOS_QUEUE_INDEX = enterprise(CISCO_ENTERPRISE_NUMBER, 20105, "policyQosQueueIndex", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> POLICY_REMOVED = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1414, "policyRemoved", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1415 = 34183.
     */
    public static final InfoElement<UnsignedInteger> POLL_DEVICE_STAT_START = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1415, "pollDeviceStatStart", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> POLL_IPSLA_STAT_START = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1416, "pollIpslaStatStart", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * Standard id 98 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> POST_IP_DSCP = standard(98, "postIpDiffServCodePoint", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 4 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedByte> PROTOCOL = standard(4, "protocolIdentifier", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1417 = 34185.
     */
    public static final InfoElement<UnsignedInteger> QOS_CONFIG_INDEX = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1417, "qosConfigIndex", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34186.
     */
    public static final InfoElement<String> QOS_NAME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1418, "qosName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34187.
     */
    public static final InfoElement<UnsignedInteger> QOS_NAME_IN = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1419, "qosNameIn", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1420 = 34188.
     */
    public static final InfoElement<UnsignedInteger> QOS_NAME_OUT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1420, "qosNameOut", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34189.
     */
    public static final InfoElement<UnsignedInteger> QOS_OBJECTS_INDEX = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1421, "qosObjectsIndex", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> QOS_OBJECTS_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1422, "qosObjectsType", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1423 = 34191.
     */
    public static final InfoElement<UnsignedInteger> QOS_PARENT_PARENT_CONFIG_INDEX = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1423, "qosParentParentConfigIndex", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34192.
     */
    public static final InfoElement<UnsignedInteger> QOS_PARENT_PARENT_OBJECTS_INDEX = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1424, "qosParentParentObjectsIndex", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34193.
     */
    public static final InfoElement<UnsignedInteger> QOS_PARENT_POLICY_CONFIG_INDEX = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1425, "qosParentPolicyConfigIndex", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1426 = 34194.
     */
    public static final InfoElement<UnsignedInteger> QOS_PARENT_POLICY_OBJECTS_INDEX = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1426, "qosParentPolicyObjectsIndex", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34195.
     */
    public static final InfoElement<UnsignedInteger> QOS_POLL_ERROR = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1427, "qosPollError", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 34196.
     */
    public static final InfoElement<String> QOS_POLL_ERROR_MSG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1428, "qosPollErrorMsg", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> QOS_POLL_STAT_START = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1429, "qosPollStatStart", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1430 = 34198.
     */
    public static final InfoElement<UnsignedInteger> QOS_ROOT_POLICY_CONFIG_INDEX = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1430, "qosRootPolicyConfigIndex", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34199.
     */
    public static final InfoElement<UnsignedInteger> QOS_ROOT_POLICY_INDEX = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1431, "qosRootPolicyIndex", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34200.
     */
    public static final InfoElement<String> QOS_TUNNEL_DST_ADDR = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1432, "qosTunnelDstAddr", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 0x8000 | 20106 = 52874.
     */
    public static final InfoElement<UnsignedInteger> REASON_BW_COUNT = enterprise(CISCO_ENTERPRISE_NUMBER, 20106, "reasonBwCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52875.
     */
    public static final InfoElement<UnsignedInteger> REASON_PERFORMANCE_COUNT = enterprise(CISCO_ENTERPRISE_NUMBER, 20107, "reasonPerformanceCount", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> REPORT_SOURCE_DATA_LOCATION = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1433, "reportSourceDataLocation", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> REPORT_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1434, "reportType", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * Enterprise field 1 gets NetFlow V9 id 0x8000 | 1 = 32769. IPFIX_BY_NETFLOW_ID maps 32769
     * back to this element, not to the CISCO_ENTERPRISE_NUMBER fallback.
     */
    public static final InfoElement<UnsignedLong> REVERSE_OCTET_DELTA_COUNT = enterprise(REVERSE_FLOW_ENTERPRISE_NUMBER, 1, "reverseOctetDeltaCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 2 = 32770. It reserves field 2 for all enterprises.
     */
    public static final InfoElement<UnsignedLong> REVERSE_PACKET_DELTA_COUNT = enterprise(REVERSE_FLOW_ENTERPRISE_NUMBER, 2, "reversePacketDeltaCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20108 = 52876.
     */
    public static final InfoElement<UnsignedInteger> ROUND_TRIP_TIME = enterprise(CISCO_ENTERPRISE_NUMBER, 20108, "roundTripTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * Standard 234 keeps V9 id 234, which is distinct from FW_EXT_EVENT at 33002.
     */
    public static final InfoElement<UnsignedInteger> ROUTING_VRF_INPUT = standard(234, "ingressVRFID", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20109 = 52877.
     */
    public static final InfoElement<UnsignedInteger> ROUTING_VRF_SERVICE = enterprise(CISCO_ENTERPRISE_NUMBER, 20109, "routingVrfService", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52878.
     */
    public static final InfoElement<UnsignedInteger> RTP_INTER_ARRIVAL_JITTER_MEAN = enterprise(CISCO_ENTERPRISE_NUMBER, 20110, "rtpInterArrivalJitterMean", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 4254 = 37022.
     */
    public static final InfoElement<UnsignedInteger> RTP_SSRC = enterprise(CISCO_ENTERPRISE_NUMBER, 4254, "rtpSsrc", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.KEY);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> RTT_MON_CTRL_ADMIN_INDEX = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1435, "rttMonCtrlAdminIndex", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1436 = 34204.
     */
    public static final InfoElement<String> RTT_MON_CTRL_ADMIN_TAG = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1436, "rttMonCtrlAdminTag", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> RTT_MON_CTRL_ADMIN_TYPE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1437, "rttMonCtrlAdminType", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> RTT_MON_CTRL_OPER_NUM_RTTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1438, "rttMonCtrlOperNumRtts", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> RTT_MON_CTRL_OPER_STATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1439, "rttMonCtrlOperState", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1440 = 34208.
     */
    public static final InfoElement<String> RTT_MON_ECHO_ADMIN_TARGET_ADDRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1440, "rttMonEchoAdminTargetAddress", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34209.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_HTTP_STATS_COMPLETIONS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1441, "rttMonHttpStatsCompletions", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER);
    /**
     * NetFlow V9 id 34210.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_HTTP_STATS_DNS_QUERY_ERROR = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1442, "rttMonHttpStatsDnsQueryError", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1443 = 34211.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_HTTP_STATS_DNS_RTT_SUM = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1443, "rttMonHttpStatsDnsRttSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34212.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_HTTP_STATS_DNS_SERVER_TIMEOUT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1444, "rttMonHttpStatsDnsServerTimeout", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34213.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_HTTP_STATS_HTTP_ERROR = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1445, "rttMonHttpStatsHttpError", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1446 = 34214.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_HTTP_STATS_RTT_MAX = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1446, "rttMonHttpStatsRttMax", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34215.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_HTTP_STATS_RTT_MIN = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1447, "rttMonHttpStatsRttMin", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34216.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_HTTP_STATS_RTT_SUM = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1448, "rttMonHttpStatsRttSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1449 = 34217.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_HTTP_STATS_TCP_CONNECT_RTT_SUM = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1449, "rttMonHttpStatsTcpConnectRttSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34218.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_HTTP_STATS_TCP_CONNECT_TIMEOUT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1450, "rttMonHttpStatsTcpConnectTimeout", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34219.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_HTTP_STATS_TRANSACTION_RTT_SUM = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1451, "rttMonHttpStatsTransactionRttSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1452 = 34220.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_HTTP_STATS_TRANSACTION_TIMEOUT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1452, "rttMonHttpStatsTransactionTimeout", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34221.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_ICMP_JITTER_STATS_AVG_J = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1453, "rttMonIcmpJitterStatsAvgJ", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34222.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_ICMP_JITTER_STATS_AVG_JDS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1454, "rttMonIcmpJitterStatsAvgJds", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1455 = 34223.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_ICMP_JITTER_STATS_AVG_JSD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1455, "rttMonIcmpJitterStatsAvgJsd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34224.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_ICMP_JITTER_STATS_NUM_OWS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1456, "rttMonIcmpJitterStatsNumOws", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34225.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_ICMP_JITTER_STATS_OW_MAX_DS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1457, "rttMonIcmpJitterStatsOwMaxDs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1458 = 34226.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_ICMP_JITTER_STATS_OW_MAX_SD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1458, "rttMonIcmpJitterStatsOwMaxSd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34227.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_ICMP_JITTER_STATS_OW_MIN_DS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1459, "rttMonIcmpJitterStatsOwMinDs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34228.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_ICMP_JITTER_STATS_OW_MIN_SD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1460, "rttMonIcmpJitterStatsOwMinSd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1461 = 34229.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_ICMP_JITTER_STATS_OW_SUM_DSS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1461, "rttMonIcmpJitterStatsOwSumDss", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34230.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_ICMP_JITTER_STATS_OW_SUM_SDS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1462, "rttMonIcmpJitterStatsOwSumSds", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34231.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_ICMP_JITTER_STATS_PKT_LOSSES = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1463, "rttMonIcmpJitterStatsPktLosses", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER);
    /**
     * NetFlow V9 id 32768 + 1464 = 34232.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_ICMP_JITTER_STATS_RTT_SUMS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1464, "rttMonIcmpJitterStatsRttSums", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34233.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_JITTER_STATS_AVG_JITTER = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1465, "rttMonJitterStatsAvgJitter", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34234.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_JITTER_STATS_AVG_JITTER_DS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1466, "rttMonJitterStatsAvgJitterDs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1467 = 34235.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_JITTER_STATS_AVG_JITTER_SD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1467, "rttMonJitterStatsAvgJitterSd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> RTT_MON_JITTER_STATS_MAX_OF_MOS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1468, "rttMonJitterStatsMaxOfMos", IpfixDataTypes.SIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> RTT_MON_JITTER_STATS_MIN_OF_MOS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1469, "rttMonJitterStatsMinOfMos", IpfixDataTypes.SIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1470 = 34238.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_JITTER_STATS_NUM_OW = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1470, "rttMonJitterStatsNumOw", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34239.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_JITTER_STATS_OW_MAX_DS_NEW = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1471, "rttMonJitterStatsOwMaxDsNew", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34240.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_JITTER_STATS_OW_MAX_SD_NEW = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1472, "rttMonJitterStatsOwMaxSdNew", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1473 = 34241.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_JITTER_STATS_OW_MIN_DS_NEW = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1473, "rttMonJitterStatsOwMinDsNew", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34242.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_JITTER_STATS_OW_MIN_SD_NEW = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1474, "rttMonJitterStatsOwMinSdNew", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34243.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_JITTER_STATS_OW_SUM_DS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1475, "rttMonJitterStatsOwSumDs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1476 = 34244.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_JITTER_STATS_OW_SUM_SD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1476, "rttMonJitterStatsOwSumSd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34245.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_JITTER_STATS_PACKET_LOSS_DS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1477, "rttMonJitterStatsPacketLossDs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34246.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_JITTER_STATS_PACKET_LOSS_SD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1478, "rttMonJitterStatsPacketLossSd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1479 = 34247.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_JITTER_STATS_RTT_SUM = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1479, "rttMonJitterStatsRttSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34248.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_HTTP_DNS_RTT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1480, "rttMonLatestHttpDnsRtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34249.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_HTTP_RTT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1481, "rttMonLatestHttpRtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1482 = 34250.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_HTTP_TCP_CONNECT_RTT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1482, "rttMonLatestHttpTcpConnectRtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34251.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_HTTP_TRANSACTION_RTT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1483, "rttMonLatestHttpTransactionRtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34252.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_ICMP_JITTER_AVG_DSJ = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1484, "rttMonLatestIcmpJitterAvgDsj", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1485 = 34253.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_ICMP_JITTER_AVG_JITTER = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1485, "rttMonLatestIcmpJitterAvgJitter", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34254.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_ICMP_JITTER_AVG_SDJ = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1486, "rttMonLatestIcmpJitterAvgSdj", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34255.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_ICMP_JITTER_NUM_OW = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1487, "rttMonLatestIcmpJitterNumOw", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1488 = 34256.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_ICMP_JITTER_OW_SUM_DS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1488, "rttMonLatestIcmpJitterOwSumDs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34257.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_ICMP_JITTER_OW_SUM_SD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1489, "rttMonLatestIcmpJitterOwSumSd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34258.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_ICMP_JITTER_PKT_LOSS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1490, "rttMonLatestIcmpJitterPktLoss", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1491 = 34259.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_ICMP_JITTER_RTT_SUM = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1491, "rttMonLatestIcmpJitterRttSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34260.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_JITTER_AVG_JITTER = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1492, "rttMonLatestJitterAvgJitter", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34261.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_JITTER_AVG_JITTER_DS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1493, "rttMonLatestJitterAvgJitterDs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1494 = 34262.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_JITTER_AVG_JITTER_SD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1494, "rttMonLatestJitterAvgJitterSd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> RTT_MON_LATEST_JITTER_MOS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1495, "rttMonLatestJitterMos", IpfixDataTypes.SIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1496 = 34264.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_JITTER_NUM_OW = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1496, "rttMonLatestJitterNumOw", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34265.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_JITTER_OW_SUM_DS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1497, "rttMonLatestJitterOwSumDs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34266.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_JITTER_OW_SUM_SD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1498, "rttMonLatestJitterOwSumSd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1499 = 34267.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_JITTER_PACKET_LOSS_DS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1499, "rttMonLatestJitterPacketLossDs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34268.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_JITTER_PACKET_LOSS_SD = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1500, "rttMonLatestJitterPacketLossSd", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34269.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_JITTER_RTT_SUM = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1501, "rttMonLatestJitterRttSum", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> RTT_MON_LATEST_NTP_STATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1502, "rttMonLatestNtpState", IpfixDataTypes.SIGNED32, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1503 = 34271.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1503, "rttMonLatestRttOperCompletionTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> RTT_MON_LATEST_RTT_OPER_SENSE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1504, "rttMonLatestRttOperSense", IpfixDataTypes.SIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> RTT_MON_STATS_CAPTURE_COMPLETIONS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1505, "rttMonStatsCaptureCompletions", IpfixDataTypes.SIGNED32, InfoElementSemantics.DELTA_COUNTER);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MAX = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1506, "rttMonStatsCaptureCompletionsTimeMax", IpfixDataTypes.SIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MIN = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1507, "rttMonStatsCaptureCompletionsTimeMin", IpfixDataTypes.SIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 32768 + 1508 = 34276.
     */
    public static final InfoElement<UnsignedInteger> RTT_MON_STATS_CAPTURE_SUM_COMPLETION_TIME = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1508, "rttMonStatsCaptureSumCompletionTime", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * SIGNED32, so IPFIX only. It starts a run of seven signed fields.
     */
    public static final InfoElement<Integer> RTT_MON_STATS_COLLECT_BUSIES = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1509, "rttMonStatsCollectBusies", IpfixDataTypes.SIGNED32, InfoElementSemantics.DELTA_COUNTER);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> RTT_MON_STATS_COLLECT_DROPS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1510, "rttMonStatsCollectDrops", IpfixDataTypes.SIGNED32, InfoElementSemantics.DELTA_COUNTER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> RTT_MON_STATS_COLLECT_NO_CONNECTIONS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1511, "rttMonStatsCollectNoConnections", IpfixDataTypes.SIGNED32, InfoElementSemantics.DELTA_COUNTER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> RTT_MON_STATS_COLLECT_NUM_DISCONNECTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1512, "rttMonStatsCollectNumDisconnects", IpfixDataTypes.SIGNED32, InfoElementSemantics.DELTA_COUNTER);
    /**
     * SIGNED32, so there is no V9 form.
     */
    public static final InfoElement<Integer> RTT_MON_STATS_COLLECT_SEQUENCE_ERRORS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1513, "rttMonStatsCollectSequenceErrors", IpfixDataTypes.SIGNED32, InfoElementSemantics.DELTA_COUNTER);
    /**
     * SIGNED32, so IPFIX only.
     */
    public static final InfoElement<Integer> RTT_MON_STATS_COLLECT_TIMEOUTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1514, "rttMonStatsCollectTimeouts", IpfixDataTypes.SIGNED32, InfoElementSemantics.DELTA_COUNTER);
    /**
     * SIGNED32, so IPFIX only. Field 1515 is still reserved.
     */
    public static final InfoElement<Integer> RTT_MON_STATS_COLLECT_VERIFY_ERRORS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1515, "rttMonStatsCollectVerifyErrors", IpfixDataTypes.SIGNED32, InfoElementSemantics.DELTA_COUNTER);
    /**
     * Standard id 84 is also its V9 id.
     */
    public static final InfoElement<String> SAMPLER_NAME = standard(84, "samplerName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 34 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedInteger> SAMPLING_INTERVAL = standard(34, "samplingInterval", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * DATE_TIME_MILLIS, so IPFIX only.
     */
    public static final InfoElement<DateTime> SERVER_TIMESTAMP = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1516, "serverTimestamp", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 32768 + 1517 = 34285.
     */
    public static final InfoElement<String> SERVER_TO_NODE_ENQUEUED_MESSAGE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1517, "serverToNodeEnqueuedMessage", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34286.
     */
    public static final InfoElement<UnsignedInteger> SERVER_TO_NODE_RTT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1518, "serverToNodeRtt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY);
    /**
     * NetFlow V9 id 34287.
     */
    public static final InfoElement<UnsignedLong> SERVER_TO_NODE_SENT_BYTES = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1519, "serverToNodeSentBytes", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER);
    /**
     * NetFlow V9 id 0x8000 | 12241 = 45009.
     */
    public static final InfoElement<UnsignedShort> SERVER_TRANSPORT_PORT = enterprise(CISCO_ENTERPRISE_NUMBER, 12241, "serverTransportPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1520 = 34288. Tagged.
     */
    public static final InfoElement<Ipv4Address> SOURCE_SITE_ID = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1520, "sourceSiteId", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * Standard id 16 is also its V9 id.
     */
    public static final InfoElement<UnsignedInteger> SRC_AS = standard(16, "bgpSourceAsNumber", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 9 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedByte> SRC_MASK = standard(9, "sourceIPv4PrefixLength", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 5 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> SRC_TOS = standard(5, "ipClassOfService", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 58 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedShort> SRC_VLAN = standard(58, "vlanId", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20111 = 52879.
     */
    public static final InfoElement<String> SSL_COMMON_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 20111, "sslCommonName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 32768 + 1521 = 34289. Untagged.
     */
    public static final InfoElement<ByteBuffer> STP_BRIDGE_ADDRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1521, "stpBridgeAddress", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34290.
     */
    public static final InfoElement<String> STP_CURRENT_PORTS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1522, "stpCurrentPorts", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34291.
     */
    public static final InfoElement<ByteBuffer> STP_DESIGNATED_BRIDGE_ADDRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1523, "stpDesignatedBridgeAddress", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1524 = 34292.
     */
    public static final InfoElement<ByteBuffer> STP_DESIGNATED_PORT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1524, "stpDesignatedPort", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER);
    /**
     * BOOLEAN, so IPFIX only.
     */
    public static final InfoElement<Boolean> STP_POLLING_STATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1525, "stpPollingState", IpfixDataTypes.BOOLEAN, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 34294.
     */
    public static final InfoElement<UnsignedInteger> STP_PORT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1526, "stpPort", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1527 = 34295.
     */
    public static final InfoElement<UnsignedInteger> STP_PORT_PRIORITY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1527, "stpPortPriority", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34296. UNSIGNED16 type.
     */
    public static final InfoElement<UnsignedShort> STP_PORT_STATE = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1528, "stpPortState", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.DEFAULT);
    /**
     * NetFlow V9 id 34297.
     */
    public static final InfoElement<UnsignedInteger> STP_PRIORITY = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1529, "stpPriority", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 32768 + 1530 = 34298.
     */
    public static final InfoElement<ByteBuffer> STP_ROOT_BRIDGE_ADDRESS = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1530, "stpRootBridgeAddress", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 34299.
     */
    public static final InfoElement<UnsignedInteger> STP_ROOT_PORT = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1531, "stpRootPort", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * DATE_TIME_MILLIS, so there is no V9 form.
     */
    public static final InfoElement<DateTime> STP_TIME_STAMP = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1532, "stpTimeStamp", IpfixDataTypes.DATE_TIME_MILLIS, InfoElementSemantics.DEFAULT);
    /**
     * Highest store field id, 1533, so NetFlow V9 id 34301.
     */
    public static final InfoElement<UnsignedInteger> STP_VLAN_INDEX = enterprise(LIVEACTION_ENTERPRISE_NUMBER, 1533, "stpVlanIndex", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER);
    /**
     * NetFlow V9 id 0x8000 | 20112 = 52880.
     */
    public static final InfoElement<String> SUB_APPLICATION_DESCRIPTION = enterprise(CISCO_ENTERPRISE_NUMBER, 20112, "subApplicationDescription", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52881.
     */
    public static final InfoElement<String> SUB_APPLICATION_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 20113, "subApplicationName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20114 = 52882.
     */
    public static final InfoElement<UnsignedInteger> SUB_APPLICATION_TAG = enterprise(CISCO_ENTERPRISE_NUMBER, 20114, "subApplicationTag", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 6 doubles as its V9 id. It is the only element here with FLAGS semantics.
     */
    public static final InfoElement<UnsignedByte> TCP_FLAGS = standard(6, "tcpControlBits", IpfixDataTypes.OCTET, InfoElementSemantics.FLAGS, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW);
    /**
     * NetFlow V9 id 0x8000 | 20115 = 52883.
     */
    public static final InfoElement<UnsignedLong> TIME_ABS_MONITOR_START = enterprise(CISCO_ENTERPRISE_NUMBER, 20115, "timeAbsMonitorStart", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52884.
     */
    public static final InfoElement<UnsignedInteger> TLOC_LOCAL_COLOR = enterprise(CISCO_ENTERPRISE_NUMBER, 20116, "tlocLocalColor", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20117 = 52885.
     */
    public static final InfoElement<Ipv4Address> TLOC_LOCAL_SYSTEM_IP_ADDRESS = enterprise(CISCO_ENTERPRISE_NUMBER, 20117, "tlocLocalSystemIpAddress", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52886.
     */
    public static final InfoElement<UnsignedInteger> TLOC_REMOTE_COLOR = enterprise(CISCO_ENTERPRISE_NUMBER, 20118, "tlocRemoteColor", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20119 = 52887.
     */
    public static final InfoElement<Ipv4Address> TLOC_REMOTE_SYSTEM_IP_ADDRESS = enterprise(CISCO_ENTERPRISE_NUMBER, 20119, "tlocRemoteSystemIpAddress", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52888.
     */
    public static final InfoElement<UnsignedInteger> TLOC_TABLE_OVERLAY_SESSION_ID = enterprise(CISCO_ENTERPRISE_NUMBER, 20120, "tlocTableOverlaySessionId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20121 = 52889.
     */
    public static final InfoElement<UnsignedInteger> TLOC_TUNNEL_PROTOCOL = enterprise(CISCO_ENTERPRISE_NUMBER, 20121, "tlocTunnelProtocol", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * Standard id 40 is also its V9 id.
     */
    public static final InfoElement<UnsignedLong> TOTAL_BYTES_EXP = standard(40, "exportedOctetTotalCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 42 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedLong> TOTAL_FLOWS_EXP = standard(42, "exportedFlowRecordTotalCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.TOTAL_COUNTER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20122 = 52890.
     */
    public static final InfoElement<UnsignedInteger> TRANS_PKTS_LOST_RATE = enterprise(CISCO_ENTERPRISE_NUMBER, 20122, "transPktsLostRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 52891.
     */
    public static final InfoElement<UnsignedInteger> TRNS_CNT_BYTES_LOST_RATE = enterprise(CISCO_ENTERPRISE_NUMBER, 20123, "trnsCntBytesLostRate", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.METRIC);
    /**
     * Standard id 371 is also its V9 id.
     */
    public static final InfoElement<String> USER_NAME = standard(371, "userName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 25000 = 57768.
     */
    public static final InfoElement<UnsignedInteger> VELOCLOUD_AVG_LATENCY_RX_MS = enterprise(VELOCLOUD_ENTERPRISE_NUMBER, 25000, "velocloudAvgLatencyRxMs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.VELOCLOUD_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 57769.
     */
    public static final InfoElement<UnsignedInteger> VELOCLOUD_AVG_LATENCY_TX_MS = enterprise(VELOCLOUD_ENTERPRISE_NUMBER, 25001, "velocloudAvgLatencyTxMs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.VELOCLOUD_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 25002 = 57770.
     */
    public static final InfoElement<UnsignedInteger> VELOCLOUD_JITTER_RX_MS = enterprise(VELOCLOUD_ENTERPRISE_NUMBER, 25002, "velocloudJitterRxMs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.VELOCLOUD_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 57771.
     */
    public static final InfoElement<UnsignedInteger> VELOCLOUD_JITTER_TX_MS = enterprise(VELOCLOUD_ENTERPRISE_NUMBER, 25003, "velocloudJitterTxMs", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.VELOCLOUD_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 25004 = 57772.
     */
    public static final InfoElement<UnsignedInteger> VELOCLOUD_LINK_UUID = enterprise(VELOCLOUD_ENTERPRISE_NUMBER, 25004, "velocloudLinkUuid", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.VELOCLOUD_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 57773.
     */
    public static final InfoElement<UnsignedLong> VELOCLOUD_PACKETS_LOST_RX_DELTA_COUNT = enterprise(VELOCLOUD_ENTERPRISE_NUMBER, 25005, "velocloudPacketsLostRxDeltaCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.VELOCLOUD_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 25006 = 57774.
     */
    public static final InfoElement<UnsignedLong> VELOCLOUD_PACKETS_LOST_TX_DELTA_COUNT = enterprise(VELOCLOUD_ENTERPRISE_NUMBER, 25006, "velocloudPacketsLostTxDeltaCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.VELOCLOUD_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 57775.
     */
    public static final InfoElement<UnsignedLong> VELOCLOUD_REPLICATED_PACKETS_RX_DELTA_COUNT = enterprise(VELOCLOUD_ENTERPRISE_NUMBER, 25007, "velocloudReplicatedPacketsRxDeltaCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.VELOCLOUD_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 25008 = 57776.
     */
    public static final InfoElement<UnsignedLong> VELOCLOUD_REPLICATED_PACKETS_TX_DELTA_COUNT = enterprise(VELOCLOUD_ENTERPRISE_NUMBER, 25008, "velocloudReplicatedPacketsTxDeltaCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.VELOCLOUD_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 57777.
     */
    public static final InfoElement<UnsignedLong> VELOCLOUD_RETRANSMITTED_PACKETS_TX_DELTA_COUNT = enterprise(VELOCLOUD_ENTERPRISE_NUMBER, 25009, "velocloudRetransmittedPacketsTxDeltaCount", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.VELOCLOUD_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 25010 = 57778.
     */
    public static final InfoElement<UnsignedInteger> VELOCLOUD_RX_LOSS_PCT = enterprise(VELOCLOUD_ENTERPRISE_NUMBER, 25010, "velocloudRxLossPct", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.VELOCLOUD_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 57779.
     */
    public static final InfoElement<UnsignedInteger> VELOCLOUD_TX_LOSS_PCT = enterprise(VELOCLOUD_ENTERPRISE_NUMBER, 25011, "velocloudTxLossPct", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.QUANTITY, InfoElementTag.FLOW, InfoElementTag.VELOCLOUD_FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 20124 = 52892.
     */
    public static final InfoElement<UnsignedInteger> VENDOR2 = enterprise(CISCO_ENTERPRISE_NUMBER, 20124, "vendor2", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52893.
     */
    public static final InfoElement<ByteBuffer> VENDOR4 = enterprise(CISCO_ENTERPRISE_NUMBER, 20125, "vendor4", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20126 = 52894.
     */
    public static final InfoElement<UnsignedInteger> VENDOR7 = enterprise(CISCO_ENTERPRISE_NUMBER, 20126, "vendor7", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 26000 = 58768.
     */
    public static final InfoElement<String> VIPTELA_DPI_APPLICATION = enterprise(VIPTELA_ENTERPRISE_NUMBER, 26000, "viptelaDpiApplication", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 58769.
     */
    public static final InfoElement<String> VIPTELA_DPI_APPLICATION_FAMILY = enterprise(VIPTELA_ENTERPRISE_NUMBER, 26001, "viptelaDpiApplicationFamily", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 26002 = 58770.
     */
    public static final InfoElement<UnsignedInteger> VIPTELA_DPI_APP_ID = enterprise(VIPTELA_ENTERPRISE_NUMBER, 26002, "viptelaDpiAppId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 58771.
     */
    public static final InfoElement<UnsignedLong> VIPTELA_VPN_ID = enterprise(VIPTELA_ENTERPRISE_NUMBER, 26003, "viptelaVpnId", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20127 = 52895.
     */
    public static final InfoElement<UnsignedInteger> VOIP_SIGNALING_PROTOCOL = enterprise(CISCO_ENTERPRISE_NUMBER, 20127, "voipSignalingProtocol", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52896.
     */
    public static final InfoElement<UnsignedShort> VXLAN_SGT = enterprise(CISCO_ENTERPRISE_NUMBER, 20128, "vxlanSgt", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20129 = 52897.
     */
    public static final InfoElement<UnsignedInteger> WAAS_OPTIMIZATION_SEGMENT = enterprise(CISCO_ENTERPRISE_NUMBER, 20129, "waasOptimizationSegment", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 367 is also its V9 id.
     */
    public static final InfoElement<MacAddress> WIRELESS_AP_MAC_ADDRESS = standard(367, "wtpMacAddress", IpfixDataTypes.MAC_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.WIRELESS_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 366 doubles as its V9 id.
     */
    public static final InfoElement<Ipv4Address> WIRELESS_CLIENT_IP_ADDRESS = standard(366, "staIPv4Address", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.WIRELESS_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 365 is also its V9 id.
     */
    public static final InfoElement<MacAddress> WIRELESS_CLIENT_MAC_ADDRESS = standard(365, "staMacAddress", IpfixDataTypes.MAC_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.WIRELESS_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 147 doubles as its V9 id.
     */
    public static final InfoElement<String> WIRELESS_SSID = standard(147, "wlanSSID", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.WIRELESS_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20130 = 52898.
     */
    public static final InfoElement<UnsignedShort> WLAN_SSID_ID = enterprise(CISCO_ENTERPRISE_NUMBER, 20130, "wlanSsidId", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.WIRELESS_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52899.
     */
    public static final InfoElement<UnsignedInteger> ZIFTEN_ACCOUNT_ID = enterprise(CISCO_ENTERPRISE_NUMBER, 20131, "ziftenAccountId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20132 = 52900.
     */
    public static final InfoElement<String> ZIFTEN_COMMAND_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 20132, "ziftenCommandName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52901.
     */
    public static final InfoElement<String> ZIFTEN_HOST_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 20133, "ziftenHostName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20134 = 52902.
     */
    public static final InfoElement<UnsignedInteger> ZIFTEN_INBOUND = enterprise(CISCO_ENTERPRISE_NUMBER, 20134, "ziftenInbound", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52903.
     */
    public static final InfoElement<String> ZIFTEN_PLATFORM = enterprise(CISCO_ENTERPRISE_NUMBER, 20135, "ziftenPlatform", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * Standard id 18 is also its V9 id. Registration follows declaration order, so this element
     * and the ones after it come last when IPFIX_ELEMENTS is iterated.
     */
    public static final InfoElement<Ipv4Address> BGP_IPV4_NEXT_HOP = standard(18, "bgpNextHopIPv4Address", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 63 doubles as its V9 id.
     */
    public static final InfoElement<Ipv6Address> BGP_IPV6_NEXT_HOP = standard(63, "bgpNextHopIPv6Address", IpfixDataTypes.IPV6_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 12240 = 45008.
     */
    public static final InfoElement<UnsignedShort> CLIENT_TRANSPORT_PORT = enterprise(CISCO_ENTERPRISE_NUMBER, 12240, "clientTransportPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20136 = 52904.
     */
    public static final InfoElement<String> CTS_DST_GROUP_TAG_NAME = enterprise(CISCO_ENTERPRISE_NUMBER, 20136, "ctsDstGroupTagName", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * Standard id 39 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> ENGINE_ID = standard(39, "engineId", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 38 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedByte> ENGINE_TYPE = standard(38, "engineType", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 256 is also its V9 id.
     */
    public static final InfoElement<UnsignedShort> ETHERTYPE = standard(256, "ethernetType", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 36 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedShort> FLOW_ACTIVE_TIMEOUT = standard(36, "flowActiveTimeout", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 88 is also its V9 id.
     */
    public static final InfoElement<UnsignedShort> FRAGMENT_OFFSET = standard(88, "fragmentOffset", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20137 = 52905.
     */
    public static final InfoElement<UnsignedInteger> FW_CONFIGURED_VALUE = enterprise(CISCO_ENTERPRISE_NUMBER, 20137, "fwConfiguredValue", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52906.
     */
    public static final InfoElement<UnsignedInteger> FW_ERM_EXT_EVENT = enterprise(CISCO_ENTERPRISE_NUMBER, 20138, "fwErmExtEvent", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20139 = 52907.
     */
    public static final InfoElement<String> FW_ERM_EXT_EVENT_DESC = enterprise(CISCO_ENTERPRISE_NUMBER, 20139, "fwErmExtEventDesc", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52908.
     */
    public static final InfoElement<UnsignedInteger> FW_EVENT_LEVEL = enterprise(CISCO_ENTERPRISE_NUMBER, 20140, "fwEventLevel", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20141 = 52909.
     */
    public static final InfoElement<UnsignedInteger> FW_EVENT_LEVEL_ID = enterprise(CISCO_ENTERPRISE_NUMBER, 20141, "fwEventLevelId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 7234 = 40002.
     */
    public static final InfoElement<Ipv4Address> FW_XLATE_DST_ADDR_IPV4 = enterprise(CISCO_ENTERPRISE_NUMBER, 7234, "fwXlateDstAddrIpv4", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 7236 = 40004.
     */
    public static final InfoElement<UnsignedShort> FW_XLATE_DST_PORT = enterprise(CISCO_ENTERPRISE_NUMBER, 7236, "fwXlateDstPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 7233 = 40001.
     */
    public static final InfoElement<Ipv4Address> FW_XLATE_SRC_ADDR_IPV4 = enterprise(CISCO_ENTERPRISE_NUMBER, 7233, "fwXlateSrcAddrIpv4", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 7235 = 40003.
     */
    public static final InfoElement<UnsignedShort> FW_XLATE_SRC_PORT = enterprise(CISCO_ENTERPRISE_NUMBER, 7235, "fwXlateSrcPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 177 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> ICMP_IPV4_CODE = standard(177, "icmpCodeIPv4", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 179 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedByte> ICMP_IPV6_CODE = standard(179, "icmpCodeIPv6", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 178 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> ICMP_IPV6_TYPE = standard(178, "icmpTypeIPv6", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 54 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedInteger> IPV4_IDENT = standard(54, "fragmentIdentification", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 44 is also its V9 id.
     */
    public static final InfoElement<Ipv4Address> IPV4_SRC_PREFIX = standard(44, "sourceIPv4Prefix", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 24015 = 56783.
     */
    public static final InfoElement<UnsignedInteger> IXIA_APP_ID_L7 = enterprise(IXIA_ENTERPRISE_NUMBER, 24015, "ixiaAppIdL7", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 56784.
     */
    public static final InfoElement<UnsignedInteger> IXIA_BROWSER_ID = enterprise(IXIA_ENTERPRISE_NUMBER, 24016, "ixiaBrowserId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 24017 = 56785.
     */
    public static final InfoElement<UnsignedInteger> IXIA_OS_DEVICE_ID = enterprise(IXIA_ENTERPRISE_NUMBER, 24017, "ixiaOsDeviceId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20142 = 52910.
     */
    public static final InfoElement<UnsignedInteger> MEDIA_EVENT_STOP = enterprise(CISCO_ENTERPRISE_NUMBER, 20142, "mediaEventStop", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.MEDIANET_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 143 is also its V9 id.
     */
    public static final InfoElement<UnsignedInteger> METERING_PROCESS_ID = standard(143, "meteringProcessId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20143 = 52911.
     */
    public static final InfoElement<UnsignedInteger> MONITOR_EVENT_ERROR = enterprise(CISCO_ENTERPRISE_NUMBER, 20143, "monitorEventError", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * Standard id 70 doubles as its V9 id. OCTET_ARRAY type.
     */
    public static final InfoElement<ByteBuffer> MPLS_LABEL_1 = standard(70, "mplsTopLabelStackSection", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 79 is also its V9 id.
     */
    public static final InfoElement<ByteBuffer> MPLS_LABEL_10 = standard(79, "mplsLabelStackSection10", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 71 doubles as its V9 id.
     */
    public static final InfoElement<ByteBuffer> MPLS_LABEL_2 = standard(71, "mplsLabelStackSection2", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 72 is also its V9 id.
     */
    public static final InfoElement<ByteBuffer> MPLS_LABEL_3 = standard(72, "mplsLabelStackSection3", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 73 doubles as its V9 id.
     */
    public static final InfoElement<ByteBuffer> MPLS_LABEL_4 = standard(73, "mplsLabelStackSection4", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 74 is also its V9 id.
     */
    public static final InfoElement<ByteBuffer> MPLS_LABEL_5 = standard(74, "mplsLabelStackSection5", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 75 doubles as its V9 id.
     */
    public static final InfoElement<ByteBuffer> MPLS_LABEL_6 = standard(75, "mplsLabelStackSection6", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 76 is also its V9 id.
     */
    public static final InfoElement<ByteBuffer> MPLS_LABEL_7 = standard(76, "mplsLabelStackSection7", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 77 doubles as its V9 id.
     */
    public static final InfoElement<ByteBuffer> MPLS_LABEL_8 = standard(77, "mplsLabelStackSection8", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 78 is also its V9 id.
     */
    public static final InfoElement<ByteBuffer> MPLS_LABEL_9 = standard(78, "mplsLabelStackSection9", IpfixDataTypes.OCTET_ARRAY, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 47 doubles as its V9 id.
     */
    public static final InfoElement<Ipv4Address> MPLS_TOP_LABEL_IP_ADDR = standard(47, "mplsTopLabelIPv4Address", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 46 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> MPLS_TOP_LABEL_TYPE = standard(46, "mplsTopLabelType", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 33 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedByte> MUL_IGMP_TYPE = standard(33, "igmpType", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 283 is also its V9 id.
     */
    public static final InfoElement<UnsignedInteger> NAT_POOL_ID = standard(283, "natPoolId", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 21011 = 53779.
     */
    public static final InfoElement<String> NPROBE_DST_IP_CITY = enterprise(NTOP_ENTERPRISE_NUMBER, 21011, "nprobeDstIpCity", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 53780.
     */
    public static final InfoElement<UnsignedInteger> NPROBE_DST_IP_COUNTRY = enterprise(NTOP_ENTERPRISE_NUMBER, 21012, "nprobeDstIpCountry", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 21013 = 53781.
     */
    public static final InfoElement<UnsignedShort> NPROBE_FLOW_PROTO_PORT = enterprise(NTOP_ENTERPRISE_NUMBER, 21013, "nprobeFlowProtoPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 53782.
     */
    public static final InfoElement<UnsignedInteger> NPROBE_LONGEST_FLOW_PKT = enterprise(NTOP_ENTERPRISE_NUMBER, 21014, "nprobeLongestFlowPkt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 21015 = 53783.
     */
    public static final InfoElement<UnsignedLong> NPROBE_OOORDER_IN_PKTS = enterprise(NTOP_ENTERPRISE_NUMBER, 21015, "nprobeOoorderInPkts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 53784.
     */
    public static final InfoElement<UnsignedLong> NPROBE_OOORDER_OUT_PKTS = enterprise(NTOP_ENTERPRISE_NUMBER, 21016, "nprobeOoorderOutPkts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 21017 = 53785.
     */
    public static final InfoElement<UnsignedLong> NPROBE_RETRANSMITTED_IN_PKTS = enterprise(NTOP_ENTERPRISE_NUMBER, 21017, "nprobeRetransmittedInPkts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 53786.
     */
    public static final InfoElement<UnsignedLong> NPROBE_RETRANSMITTED_OUT_PKTS = enterprise(NTOP_ENTERPRISE_NUMBER, 21018, "nprobeRetransmittedOutPkts", IpfixDataTypes.UNSIGNED64, InfoElementSemantics.DELTA_COUNTER, InfoElementTag.FLOW, InfoElementTag.METRIC);
    /**
     * NetFlow V9 id 0x8000 | 21019 = 53787.
     */
    public static final InfoElement<UnsignedInteger> NPROBE_SHORTEST_FLOW_PKT = enterprise(NTOP_ENTERPRISE_NUMBER, 21019, "nprobeShortestFlowPkt", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 53788.
     */
    public static final InfoElement<String> NPROBE_SRC_IP_CITY = enterprise(NTOP_ENTERPRISE_NUMBER, 21020, "nprobeSrcIpCity", IpfixDataTypes.STRING, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 21021 = 53789.
     */
    public static final InfoElement<UnsignedInteger> NPROBE_SRC_IP_COUNTRY = enterprise(NTOP_ENTERPRISE_NUMBER, 21021, "nprobeSrcIpCountry", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 53790.
     */
    public static final InfoElement<Ipv4Address> NPROBE_UNTUNNELED_IPV4_DST_ADDR = enterprise(NTOP_ENTERPRISE_NUMBER, 21022, "nprobeUntunneledIpv4DstAddr", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 21023 = 53791.
     */
    public static final InfoElement<UnsignedShort> NPROBE_UNTUNNELED_IPV4_DST_PORT = enterprise(NTOP_ENTERPRISE_NUMBER, 21023, "nprobeUntunneledIpv4DstPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 53792.
     */
    public static final InfoElement<Ipv4Address> NPROBE_UNTUNNELED_IPV4_SRC_ADDR = enterprise(NTOP_ENTERPRISE_NUMBER, 21024, "nprobeUntunneledIpv4SrcAddr", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 21025 = 53793.
     */
    public static final InfoElement<UnsignedShort> NPROBE_UNTUNNELED_IPV4_SRC_PORT = enterprise(NTOP_ENTERPRISE_NUMBER, 21025, "nprobeUntunneledIpv4SrcPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 53794.
     */
    public static final InfoElement<UnsignedInteger> NPROBE_UNTUNNELED_PROTOCOL = enterprise(NTOP_ENTERPRISE_NUMBER, 21026, "nprobeUntunneledProtocol", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20144 = 52912.
     */
    public static final InfoElement<UnsignedInteger> PFR_BGP_COMMUNITY = enterprise(CISCO_ENTERPRISE_NUMBER, 20144, "pfrBgpCommunity", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 52913.
     */
    public static final InfoElement<UnsignedInteger> PFR_BGP_PREPEND = enterprise(CISCO_ENTERPRISE_NUMBER, 20145, "pfrBgpPrepend", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.KEY);
    /**
     * Standard id 35 is also its V9 id.
     */
    public static final InfoElement<UnsignedByte> SAMPLING_ALGORITHM = standard(35, "samplingAlgorithm", IpfixDataTypes.OCTET, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 183 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedShort> TCP_DST_PORT = standard(183, "tcpDestinationPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 182 is also its V9 id.
     */
    public static final InfoElement<UnsignedShort> TCP_SRC_PORT = standard(182, "tcpSourcePort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 181 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedShort> UDP_DST_PORT = standard(181, "udpDestinationPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 180 is also its V9 id.
     */
    public static final InfoElement<UnsignedShort> UDP_SRC_PORT = standard(180, "udpSourcePort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.KEY);
    /**
     * NetFlow V9 id 0x8000 | 20146 = 52914.
     */
    public static final InfoElement<UnsignedInteger> WAAS_CONNECTION_MODE = enterprise(CISCO_ENTERPRISE_NUMBER, 20146, "waasConnectionMode", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * Highest CISCO_ENTERPRISE_NUMBER field id, 20147, so NetFlow V9 id 52915.
     */
    public static final InfoElement<UnsignedInteger> WAAS_OPTIMIZATION_PASS_THROUGH_REASON = enterprise(CISCO_ENTERPRISE_NUMBER, 20147, "waasOptimizationPassThroughReason", IpfixDataTypes.UNSIGNED32, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.AVC_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 226 is also its V9 id.
     */
    public static final InfoElement<Ipv4Address> XLATE_DST_ADDR_IPV4 = standard(226, "postNATDestinationIPv4Address", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 228 doubles as its V9 id.
     */
    public static final InfoElement<UnsignedShort> XLATE_DST_PORT = standard(228, "postNAPTDestinationTransportPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * Standard id 225 is also its V9 id.
     */
    public static final InfoElement<Ipv4Address> XLATE_SRC_ADDR_IPV4 = standard(225, "postNATSourceIPv4Address", IpfixDataTypes.IPV4_ADDRESS, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);
    /**
     * Last constant registered, with standard id 227 as its V9 id. When the static block below
     * runs, the registry is complete.
     */
    public static final InfoElement<UnsignedShort> XLATE_SRC_PORT = standard(227, "postNAPTSourceTransportPort", IpfixDataTypes.UNSIGNED16, InfoElementSemantics.IDENTIFIER, InfoElementTag.FLOW, InfoElementTag.BASIC_FLOW, InfoElementTag.NSEL_FLOW, InfoElementTag.KEY);

    /**
     * Maps each enterprise number to a display name; there are eleven entries, one per
     * *_ENTERPRISE_NUMBER constant. It is assigned in the static block.
     */
    public static final ImmutableMap<Integer, String> ENTERPRISE_NUMBER_TO_NAME_MAP;

    /**
     * IPFIX elements and their NetFlow V9 counterparts, keyed by id.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> INFO_ELEMENT_MAP;
    /**
     * IPFIX id to its derived NetFlow V9 element. It holds only elements whose data type
     * getNetflowDataType maps, so signed, float, boolean and date-time elements are missing from
     * it.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> NETFLOW_BY_IPFIX_ID;
    /**
     * The reverse of NETFLOW_BY_IPFIX_ID. It lets a flagged V9 id of an enterprise other than
     * CISCO_ENTERPRISE_NUMBER, such as 32769, find its real IPFIX element.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> IPFIX_BY_NETFLOW_ID;
    /**
     * Initialized here because static initializers run in textual order, so this map already
     * exists when the static block below fills it.
     */
    private static final Map<InfoElementTag, ImmutableMap<InfoElementId, InfoElement<?>>> TAGGED_MAPS = new EnumMap<>(InfoElementTag.class);

    static {
        // Collects the enterprise names. freeze() turns the builder into the immutable map.
        ImmutableMapBuilder<Integer, String> enterpriseNames = new ImmutableMapBuilder<>();
        enterpriseNames.put(CISCO_ENTERPRISE_NUMBER, "Cisco");
        enterpriseNames.put(LIVEACTION_ENTERPRISE_NUMBER, "LiveAction");
        enterpriseNames.put(GIGAMON_ENTERPRISE_NUMBER, "Gigamon");
        enterpriseNames.put(CITRIX_ENTERPRISE_NUMBER, "Citrix NetScaler");
        enterpriseNames.put(NTOP_ENTERPRISE_NUMBER, "ntop nProbe");
        enterpriseNames.put(IXIA_ENTERPRISE_NUMBER, "Ixia");
        enterpriseNames.put(VELOCLOUD_ENTERPRISE_NUMBER, "VeloCloud");
        enterpriseNames.put(VIPTELA_ENTERPRISE_NUMBER, "Viptela");
        enterpriseNames.put(BARRACUDA_ENTERPRISE_NUMBER, "Barracuda");
        enterpriseNames.put(PALO_ALTO_ENTERPRISE_NUMBER, "Palo Alto Networks");
        enterpriseNames.put(REVERSE_FLOW_ENTERPRISE_NUMBER, "Reverse Information Element (RFC 5103)");
        ENTERPRISE_NUMBER_TO_NAME_MAP = enterpriseNames.freeze();

        // Seeded from IPFIX_ELEMENTS, so INFO_ELEMENT_MAP ends up holding every IPFIX element plus
        // the V9 forms added below.
        ImmutableMapBuilder<InfoElementId, InfoElement<?>> all = new ImmutableMapBuilder<>(IPFIX_ELEMENTS);
        ImmutableMapBuilder<InfoElementId, InfoElement<?>> netflowByIpfix = new ImmutableMapBuilder<>();
        ImmutableMapBuilder<InfoElementId, InfoElement<?>> ipfixByNetflow = new ImmutableMapBuilder<>();
        // Walks the IPFIX elements in declaration order. When toNetflow returns null, as it does
        // for ALERT_DIRECTION (SIGNED32), the element is left out of all three V9 maps.
        for (InfoElement<?> ipfix : IPFIX_ELEMENTS.values()) {
            // toNetflow uses the NETFLOW branch of getInfoElementId, which reads no map, so it
            // works before IPFIX_BY_NETFLOW_ID has been assigned.
            InfoElement<?> netflow = toNetflow(ipfix);
            if (netflow != null) {
                // For example, ACCESS_STRING adds V9 id 52768 next to its IPFIX id (9, 20000).
                all.put(netflow.getId(), netflow);
                netflowByIpfix.put(ipfix.getId(), netflow);
                // Records the pair in reverse, so 52768 translates back to ACCESS_STRING.
                ipfixByNetflow.put(netflow.getId(), ipfix);
            }
        }
        // Frozen here, after the loop, so the map never changes once the class is initialized.
        INFO_ELEMENT_MAP = all.freeze();
        NETFLOW_BY_IPFIX_ID = netflowByIpfix.freeze();
        IPFIX_BY_NETFLOW_ID = ipfixByNetflow.freeze();

        // Builds a map for every tag, used or not, so getInfoElementsTaggedMap never returns null
        // for a non-null tag.
        for (InfoElementTag tag : InfoElementTag.values()) {
            ImmutableMapBuilder<InfoElementId, InfoElement<?>> tagged = new ImmutableMapBuilder<>();
            // getOrDefault supplies an empty set for a tag no element carries. Only IPFIX elements
            // were tagged, so V9 forms never enter these maps.
            for (InfoElement<?> infoElement : TAGGED_ELEMENTS.getOrDefault(tag, new LinkedHashSet<>())) {
                tagged.put(infoElement.getId(), infoElement);
            }
            TAGGED_MAPS.put(tag, tagged.freeze());
        }
    }

    /**
     * Builds the NetFlow V9 form of an IPFIX element, or returns null when NetFlow V9 has no data
     * type for its values.
     */
    @SuppressWarnings("unchecked")
    private static <T> InfoElement<T> toNetflow(InfoElement<T> ipfix) {
        // Null means the IPFIX type has no V9 equivalent, e.g. FLOAT32.
        NetflowDataType netflowDataType = getNetflowDataType(ipfix.getFieldDataType());
        if (netflowDataType == null) {
            return null;
        }
        // An enterprise id gains the 0x8000 flag here, so (9, 20000) becomes 52768. A standard id
        // keeps its number.
        InfoElementId netflowId = getInfoElementId(FlowVersion.NETFLOW_V9, ipfix.getId());
        // Keeps the name and semantics and changes only the id and data type. The cast is
        // unchecked, so nothing verifies at runtime that the V9 type carries the same Java type T.
        return new InfoElement<>(netflowId, ipfix.getName(), (FieldDataType<T>) netflowDataType.getFieldDataType(), ipfix.getSemantics());
    }

    /**
     * Finds the IpfixDataType constant whose field data type equals the argument, then maps it by
     * constant. It scans the enum linearly and is reached only through toNetflow.
     */
    private static NetflowDataType getNetflowDataType(FieldDataType<?> ipfixDataType) {
        for (IpfixDataType type : IpfixDataType.values()) {
            // The first matching enum constant decides the result.
            if (type.getFieldDataType().equals(ipfixDataType)) {
                switch (type) {
                    case OCTET:
                        return NetflowDataType.OCTET;
                    case UNSIGNED16:
                        return NetflowDataType.UNSIGNED16;
                    case UNSIGNED32:
                        return NetflowDataType.UNSIGNED32;
                    case UNSIGNED64:
                        return NetflowDataType.UNSIGNED64;
                    case MAC_ADDRESS:
                        return NetflowDataType.MAC_ADDRESS;
                    case IPV4_ADDRESS:
                        return NetflowDataType.IPV4_ADDRESS;
                    case IPV6_ADDRESS:
                        return NetflowDataType.IPV6_ADDRESS;
                    case STRING:
                        return NetflowDataType.STRING;
                    case OCTET_ARRAY:
                        return NetflowDataType.OCTET_ARRAY;
                    // Every other IPFIX type, such as the signed, float, boolean and date-time
                    // types used above, has no V9 form.
                    default:
                        return null;
                }
            }
        }
        // Reached when no IpfixDataType has this field data type at all.
        return null;
    }

    /**
     * Returns the element with the given IPFIX or NetFlow V9 id, or null when none is registered.
     */
    @SuppressWarnings("unchecked")
    public static <T> InfoElement<T> getInfoElement(InfoElementId infoElementId) {
        // One lookup in INFO_ELEMENT_MAP, which holds both IPFIX and V9 ids; an unknown id gives
        // null. The cast is unchecked, so a wrong T shows up as a ClassCastException where a value
        // is used, not here.
        return (InfoElement<T>) INFO_ELEMENT_MAP.get(infoElementId);
    }

    /**
     * Returns the form of the element that records of the given flow version carry. The result is
     * raw, so callers may take it as the element type they read, e.g. after a cast.
     *
     * @throws IllegalArgumentException if the flow version cannot carry the element
     */
    @SuppressWarnings("rawtypes")
    public static InfoElement getInfoElement(FlowVersion flowVersion, InfoElement infoElement) {
        // Delegates and turns the null result into an exception. A null flowVersion or element
        // already throws IllegalArgumentException inside the delegate.
        InfoElement<?> result = getInfoElementOrNull(flowVersion, (InfoElement<?>) infoElement);
        // Null means either a NETFLOW_V9 request for an element V9 cannot carry, or an IPFIX
        // request for a V9 element with no registered source.
        if (result == null) {
            throw new IllegalArgumentException("info element " + infoElement + " is not available for " + flowVersion);
        }
        return result;
    }

    /**
     * Returns the registered element of the given flow version for an IPFIX or NetFlow V9 id.
     *
     * @throws IllegalArgumentException if no such element is registered
     */
    @SuppressWarnings("unchecked")
    public static <T> InfoElement<T> getInfoElement(FlowVersion flowVersion, InfoElementId infoElementId) {
        // The id is resolved first, so an id of either version works. An unknown id throws instead
        // of returning null.
        InfoElement<?> infoElement = getInfoElement(infoElementId);
        if (infoElement == null) {
            throw new IllegalArgumentException("unknown info element id: " + infoElementId);
        }
        // Then converts to the requested version. For example, (IPFIX, V9 id 52768) resolves the
        // V9 form and returns ACCESS_STRING.
        return getInfoElement(flowVersion, infoElement);
    }

    /**
     * Like {@link #getInfoElement(FlowVersion, InfoElement)}, but returns null when the flow
     * version cannot carry the element.
     */
    @SuppressWarnings("unchecked")
    public static <T> InfoElement<T> getInfoElementOrNull(FlowVersion flowVersion, InfoElement<?> infoElement) {
        // Both arguments are required; either null throws IllegalArgumentException.
        if (flowVersion == null) {
            throw new IllegalArgumentException("flowVersion is null");
        } else if (infoElement == null) {
            throw new IllegalArgumentException("infoElement is null");
        }
        // Compares the element's id family with the family the flow version uses.
        InfoElementType from = infoElement.getInfoElementType();
        InfoElementType to = flowVersion.getInfoElementType();
        // The same family needs no conversion. INTERNAL elements also pass through unchanged to
        // any version.
        if (from == to || from == InfoElementType.INTERNAL) {
            return (InfoElement<T>) infoElement;
        } else if (to == InfoElementType.NETFLOW) {
            // A registered V9 form comes from the map, so callers get the same instance each time.
            // An element not registered here is converted afresh by toNetflow, which can return
            // null.
            InfoElement<?> netflow = NETFLOW_BY_IPFIX_ID.get(infoElement.getId());
            return (InfoElement<T>) (netflow != null ? netflow : toNetflow(infoElement));
        } else {
            // Every remaining case looks up the element's id in IPFIX_BY_NETFLOW_ID, and the
            // result is null when no registered pair exists.
            InfoElement<?> ipfix = IPFIX_BY_NETFLOW_ID.get(infoElement.getId());
            return (InfoElement<T>) ipfix;
        }
    }

    /**
     * Translates an info element id to the id that records of the given flow version use.
     */
    public static InfoElementId getInfoElementId(FlowVersion flowVersion, InfoElementId infoElementId) {
        // Both arguments are required; either null throws IllegalArgumentException.
        if (flowVersion == null) {
            throw new IllegalArgumentException("flowVersion is null");
        } else if (infoElementId == null) {
            throw new IllegalArgumentException("infoElementId is null");
        }
        InfoElementType from = infoElementId.getInfoElementType();
        InfoElementType to = flowVersion.getInfoElementType();
        // Ids already in the target family, and INTERNAL ids, come back unchanged.
        if (from == to || from == InfoElementType.INTERNAL) {
            return infoElementId;
        } else if (to == InfoElementType.NETFLOW) {
            // Precondition: ids reaching this branch are IpfixInfoElementId instances, and the
            // cast throws ClassCastException otherwise.
            IpfixInfoElementId ipfixId = (IpfixInfoElementId) infoElementId;
            // Pure arithmetic, with no registry lookup. (9, 20000) gives 0x8000 | 20000 = 52768,
            // and standard 94 gives 94. The enterprise number itself is dropped.
            return NetflowInfoElementId.create(ipfixId.isEnterpriseSpecific() ? NETFLOW_ENTERPRISE_FLAG | ipfixId.getFieldId() : ipfixId.getFieldId());
        } else {
            // Registered V9 ids map back exactly, including other enterprises; 32769 gives
            // REVERSE_OCTET_DELTA_COUNT's id (29305, 1).
            InfoElement<?> ipfix = IPFIX_BY_NETFLOW_ID.get(infoElementId);
            if (ipfix != null) {
                return ipfix.getId();
            }
            // Otherwise the id is rebuilt from its bits. 37768 has the flag, so it becomes
            // (CISCO_ENTERPRISE_NUMBER, 37768 & 0x7fff = 5000); 300 lacks it and becomes standard
            // 300. The cast assumes a NetflowInfoElementId.
            int fieldId = ((NetflowInfoElementId) infoElementId).getFieldId();
            // Unregistered V9 fields with the enterprise flag are Cisco's.
            return (fieldId & NETFLOW_ENTERPRISE_FLAG) != 0
                    ? IpfixInfoElementId.create(CISCO_ENTERPRISE_NUMBER, fieldId & FIELD_ID_MASK)
                    : IpfixInfoElementId.create(fieldId);
        }
    }

    /**
     * Returns every registered element, IPFIX and NetFlow V9, keyed by id.
     */
    public static ImmutableMap<InfoElementId, InfoElement<?>> getInfoElementMap() {
        // Returns the same frozen instance on every call, holding IPFIX and V9 elements together.
        return INFO_ELEMENT_MAP;
    }

    /**
     * Returns the registered elements of the template's fields, keyed by id.
     */
    public static ImmutableMap<InfoElementId, InfoElement<?>> getInfoElementMap(Template template) {
        // Ids the registry lacks are skipped, so the result can be smaller than the template. An
        // unknown-only template gives an empty map.
        return getInfoElementMap(template.getInfoElementIds());
    }

    /**
     * Same as the Template overload, for a BareTemplate's ids.
     */
    public static ImmutableMap<InfoElementId, InfoElement<?>> getInfoElementMap(BareTemplate template) {
        return getInfoElementMap(template.getInfoElementIds());
    }

    /**
     * Keys are the template's own ids, so a V9 template gets V9 forms back. An empty collection
     * yields an empty map.
     */
    private static ImmutableMap<InfoElementId, InfoElement<?>> getInfoElementMap(Collection<InfoElementId> infoElementIds) {
        ImmutableMapBuilder<InfoElementId, InfoElement<?>> map = new ImmutableMapBuilder<>();
        for (InfoElementId infoElementId : infoElementIds) {
            InfoElement<?> infoElement = INFO_ELEMENT_MAP.get(infoElementId);
            if (infoElement != null) {
                map.put(infoElementId, infoElement);
            }
        }
        return map.freeze();
    }

    /**
     * Returns the IPFIX elements that carry the tag, keyed by id.
     */
    public static ImmutableMap<InfoElementId, InfoElement<?>> getInfoElementsTaggedMap(InfoElementTag infoElementTag) {
        // Returns the map the static block built for the tag. A null tag gives null, because
        // EnumMap.get(null) returns null.
        return TAGGED_MAPS.get(infoElementTag);
    }

    /**
     * Returns two id sets for a template filter: the ids as IPFIX ids and as NetFlow V9 ids, so
     * that a template of either version that holds all of them matches.
     */
    public static List<Collection<InfoElementId>> makeIpFixAndNetflow(Collection<InfoElementId> infoElementIds) {
        // LinkedHashSets keep the input order and merge ids that translate to the same target, so
        // an IPFIX id and its own V9 id in one input leave one entry in each set.
        Set<InfoElementId> ipfixIds = new LinkedHashSet<>();
        Set<InfoElementId> netflowIds = new LinkedHashSet<>();
        for (InfoElementId infoElementId : infoElementIds) {
            // Each input id is translated to both families whatever its own family; an id already
            // in the target family is kept as it is.
            ipfixIds.add(getInfoElementId(FlowVersion.IPFIX, infoElementId));
            // An unregistered flagged V9 id is read as CISCO_ENTERPRISE_NUMBER on the IPFIX side,
            // while here it passes through unchanged.
            netflowIds.add(getInfoElementId(FlowVersion.NETFLOW_V9, infoElementId));
        }
        // The list always holds the IPFIX set at index 0 and the V9 set at index 1. Empty input
        // gives two empty sets.
        List<Collection<InfoElementId>> sets = new ArrayList<>(2);
        sets.add(ipfixIds);
        sets.add(netflowIds);
        return sets;
    }
}
