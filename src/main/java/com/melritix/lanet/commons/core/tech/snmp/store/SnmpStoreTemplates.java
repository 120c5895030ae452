/*
 * Holds the fixed set of IPFIX templates that describe each kind of SNMP polling record: device,
 * interface, NBAR, QoS, routing, spanning tree, IP SLA and miscellaneous OID values. Each constant
 * is built once, during class initialization, by chaining addField calls on a BareTemplate.Builder
 * for FlowVersion.IPFIX. Each call passes an element from SnmpInfoElements and a byte length, or
 * null where no fixed length is given. Builders created with a second true argument also pass true
 * as a third argument to their leading fields, and those marked fields always come first. No
 * methods are declared; callers only read the shared static instances.
 */
package com.melritix.lanet.commons.core.tech.snmp.store;

import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

/**
 * Final, with a private constructor, so it serves only as a namespace for the static template
 * constants below. The initializers run in declaration order when the class is first used. An
 * exception from any single build() call would make the whole class fail to initialize, leaving
 * every template in it unavailable.
 */
public final class SnmpStoreTemplates {

    /**
     * Private and empty so the class cannot be instantiated; all access goes through the static
     * fields.
     */
    private SnmpStoreTemplates() {
    }

    /**
     * Keyed on DEVICE_SERIAL, the only field passed true here, and the only keyed field in the
     * class given null instead of a length. The IPv4 address takes 4 bytes, the size of an IPv4
     * address, and DATE_TIME_MILLIS takes 8, enough for a millisecond count held in a Java long.
     * The serial and system name have no fixed length, so the fixed part is 12 bytes.
     */
    public static final BareTemplate HISTORICAL_DEVICE_IPV4_INFO_OPTIONS_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX, true)
            .addField(SnmpInfoElements.DEVICE_SERIAL, null, true)
            .addField(SnmpInfoElements.DATE_TIME_MILLIS, 8)
            .addField(SnmpInfoElements.DEVICE_SYSTEM_NAME, null)
            .addField(SnmpInfoElements.DEVICE_ADDRESS_IPV4, 4)
            .build();

    /**
     * Keyed on INTERFACE_INDEX, followed by interface attributes stamped with DATE_TIME_MILLIS.
     * The fixed fields sum to 4 + 8 + 1 + 4 + 4 + 4 = 25 bytes. INTERFACE_DESCRIPTION has no
     * length here, unlike INTERFACE_OPTIONS_TEMPLATE, which fixes it at 64 bytes;
     * INTERFACE_SELECTED is one byte, the same width it has in both interface stat templates.
     */
    public static final BareTemplate HISTORICAL_INTERFACE_INFO_OPTIONS_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX, true)
            .addField(SnmpInfoElements.INTERFACE_INDEX, 4, true)
            .addField(SnmpInfoElements.DATE_TIME_MILLIS, 8)
            .addField(SnmpInfoElements.INTERFACE_DESCRIPTION, null)
            .addField(SnmpInfoElements.INTERFACE_SELECTED, 1)
            .addField(SnmpInfoElements.INTERFACE_SPEED, 4)
            .addField(SnmpInfoElements.INTERFACE_TYPE, 4)
            .addField(SnmpInfoElements.INTERFACE_LAN_PORT_TYPE, 4)
            .build();

    /**
     * Built with a single 4-byte field, so each record carries one CPU figure and no device or
     * index field travels with it.
     */
    public static final BareTemplate DEVICE_CPU_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV, 4)
            .build();

    /**
     * Free and used pool sizes at 8 bytes each plus the used percentage at 4 give a 20-byte
     * record; the _64 suffix matches the 8-byte widths of the two pool counters.
     */
    public static final BareTemplate DEVICE_MEM_TEMPLATE_64 = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.DEVICE_MEMORY_POOL_FREE_64, 8)
            .addField(SnmpInfoElements.DEVICE_MEMORY_POOL_USED_64, 8)
            .addField(SnmpInfoElements.DEVICE_MEMORY_POOL_USED_PCT, 4)
            .build();

    /**
     * Pairs three 4-byte CCM history values with three 8-byte DERIVED date fields in the same
     * running-changed, running-saved, startup-changed order. The raw values fill the first 12
     * bytes and the dates the next 24, for 36 bytes in all, so both halves must stay in matching
     * order if a pair is added.
     */
    public static final BareTemplate DEVICE_CONFIG_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.CCM_HISTORY_RUNNING_LAST_CHANGED, 4)
            .addField(SnmpInfoElements.CCM_HISTORY_RUNNING_LAST_SAVED, 4)
            .addField(SnmpInfoElements.CCM_HISTORY_STARTUP_LAST_CHANGED, 4)
            .addField(SnmpInfoElements.DERIVED_RUNNING_LAST_CHANGED_DATE, 8)
            .addField(SnmpInfoElements.DERIVED_RUNNING_LAST_SAVED_DATE, 8)
            .addField(SnmpInfoElements.DERIVED_STARTUP_LAST_CHANGED_DATE, 8)
            .build();

    /**
     * Carries one 4-byte POLL_DEVICE_STAT_START value and nothing else. The interface, NBAR, QoS
     * and IP SLA start/stop templates repeat this one-field layout under their own element ids.
     */
    public static final BareTemplate DEVICE_POLL_START_STOP_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.POLL_DEVICE_STAT_START, 4)
            .build();

    /**
     * Error record: a 4-byte error value followed by a message with no fixed length. The same
     * two-field shape, code first and message second, is used by the interface, NBAR, QoS, OSPF,
     * EIGRP, ISIS and IP SLA poll error templates.
     */
    public static final BareTemplate DEVICE_POLL_ERROR_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.DEVICE_POLL_ERROR, 4)
            .addField(SnmpInfoElements.DEVICE_POLL_ERROR_MSG, null)
            .build();

    /**
     * A single field one byte wide, the narrowest record in the class, so every value written to
     * it must fit in 8 bits; more than 256 distinct values would need a wider length here.
     */
    public static final BareTemplate DEVICE_POLLING_STATUS_REPEATED_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.LIVEACTION_DEVICE_POLL_STATUS_ENUM, 1)
            .build();

    /**
     * 32-bit interface counters. After the 4-byte index, the 4-byte LAN port type and the 1-byte
     * INTERFACE_SELECTED come two 4-byte status fields and ten 4-byte counters, then ten 8-byte
     * poll times, one per counter in the same order. The status fields get no poll time, and the
     * fixed size is 9 + 8 + 40 + 80 = 137 bytes.
     */
    public static final BareTemplate INTERFACE32_STAT_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.INTERFACE_INDEX, 4)
            .addField(SnmpInfoElements.INTERFACE_LAN_PORT_TYPE, 4)
            .addField(SnmpInfoElements.INTERFACE_SELECTED, 1)
            .addField(SnmpInfoElements.IF_OPER_STATUS, 4)
            .addField(SnmpInfoElements.IF_ADMIN_STATUS, 4)
            .addField(SnmpInfoElements.IF_IN_OCTETS, 4)
            .addField(SnmpInfoElements.IF_OUT_OCTETS, 4)
            .addField(SnmpInfoElements.IF_IN_DISCARDS, 4)
            .addField(SnmpInfoElements.IF_OUT_DISCARDS, 4)
            .addField(SnmpInfoElements.IF_IN_UCAST_PKTS, 4)
            .addField(SnmpInfoElements.IF_OUT_UCAST_PKTS, 4)
            .addField(SnmpInfoElements.IF_IN_NUCAST_PKTS, 4)
            .addField(SnmpInfoElements.IF_OUT_NUCAST_PKTS, 4)
            .addField(SnmpInfoElements.IF_IN_ERRORS, 4)
            .addField(SnmpInfoElements.IF_OUT_ERRORS, 4)
            .addField(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_IN_DISCARDS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_OUT_DISCARDS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_IN_UCAST_PKTS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_OUT_UCAST_PKTS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_IN_NUCAST_PKTS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_OUT_NUCAST_PKTS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_IN_ERRORS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_OUT_ERRORS_POLL_TIME, 8)
            .build();

    /**
     * 64-bit variant of INTERFACE32_STAT_TEMPLATE. Octet and unicast counters move to their HC
     * elements at 8 bytes, and HC multicast counters at 8 bytes replace the non-unicast pair;
     * discards and errors stay at 4. The size is 9 + 8 + 16 + 8 + 32 + 8 + 80 = 161 bytes, and the
     * ten poll times again follow counter order, with multicast poll times in place of non-unicast
     * ones.
     */
    public static final BareTemplate INTERFACE64_STAT_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.INTERFACE_INDEX, 4)
            .addField(SnmpInfoElements.INTERFACE_LAN_PORT_TYPE, 4)
            .addField(SnmpInfoElements.INTERFACE_SELECTED, 1)
            .addField(SnmpInfoElements.IF_OPER_STATUS, 4)
            .addField(SnmpInfoElements.IF_ADMIN_STATUS, 4)
            .addField(SnmpInfoElements.IF_HC_IN_OCTETS, 8)
            .addField(SnmpInfoElements.IF_HC_OUT_OCTETS, 8)
            .addField(SnmpInfoElements.IF_IN_DISCARDS, 4)
            .addField(SnmpInfoElements.IF_OUT_DISCARDS, 4)
            .addField(SnmpInfoElements.IF_HC_IN_UCAST_PKTS, 8)
            .addField(SnmpInfoElements.IF_HC_OUT_UCAST_PKTS, 8)
            .addField(SnmpInfoElements.IF_HC_IN_MULTICAST_PKTS, 8)
            .addField(SnmpInfoElements.IF_HC_OUT_MULTICAST_PKTS, 8)
            .addField(SnmpInfoElements.IF_IN_ERRORS, 4)
            .addField(SnmpInfoElements.IF_OUT_ERRORS, 4)
            .addField(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_IN_DISCARDS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_OUT_DISCARDS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_IN_UCAST_PKTS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_OUT_UCAST_PKTS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_IN_MULTICAST_PKTS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_OUT_MULTICAST_PKTS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_IN_ERRORS_POLL_TIME, 8)
            .addField(SnmpInfoElements.IF_OUT_ERRORS_POLL_TIME, 8)
            .build();

    /**
     * Interface counterpart of the device start/stop record: one 4-byte INTERFACE_POLL_START_STOP
     * value and no interface index, so a record does not name an interface.
     */
    public static final BareTemplate INTERFACE_POLL_START_STOP_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.INTERFACE_POLL_START_STOP, 4)
            .build();

    /**
     * Interface poll error: a 4-byte code, then an unsized message, matching the device error
     * layout with interface element ids.
     */
    public static final BareTemplate INTERFACE_POLL_ERROR_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.INTERFACE_POLL_ERROR, 4)
            .addField(SnmpInfoElements.INTERFACE_POLL_ERROR_MSG, null)
            .build();

    /**
     * Keyed on INTERFACE_INDEX alone, mapping each index to a description fixed at 64 bytes, for a
     * 68-byte record. HISTORICAL_INTERFACE_INFO_OPTIONS_TEMPLATE uses the same key but leaves the
     * description unsized and adds timing and type fields.
     */
    public static final BareTemplate INTERFACE_OPTIONS_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX, true)
            .addField(SnmpInfoElements.INTERFACE_INDEX, 4, true)
            .addField(SnmpInfoElements.INTERFACE_DESCRIPTION, 64)
            .build();

    /**
     * NBAR start/stop record: one 4-byte field, the same shape as the device and interface
     * start/stop templates.
     */
    public static final BareTemplate NBAR_POLL_START_STOP_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.NBAR_POLL_START_STOP, 4)
            .build();

    /**
     * NBAR poll error: a 4-byte code, then an unsized message.
     */
    public static final BareTemplate NBAR_POLL_ERROR_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.NBAR_POLL_ERROR, 4)
            .addField(SnmpInfoElements.NBAR_POLL_ERROR_MSG, null)
            .build();

    /**
     * Per-interface, per-application byte counts in 32 bits. Each 4-byte counter is followed
     * directly by its 8-byte poll time, inbound pair first, giving 4 + 4 + 4 + 8 + 4 + 8 = 32
     * bytes. The inbound poll time is the element named NBAR_ALL_STATS_BYTES_POLL_TIME, which has
     * no IN in its name.
     */
    public static final BareTemplate NBAR32_STAT_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.INTERFACE_INDEX, 4)
            .addField(SnmpInfoElements.APPLICATION_ID, 4)
            .addField(SnmpInfoElements.CNPD_IN_ALL_STATS_BYTES, 4)
            .addField(SnmpInfoElements.NBAR_ALL_STATS_BYTES_POLL_TIME, 8)
            .addField(SnmpInfoElements.CNPD_OUT_ALL_STATS_BYTES, 4)
            .addField(SnmpInfoElements.NBAR_OUT_ALL_STATS_BYTES_POLL_TIME, 8)
            .build();

    /**
     * Same layout as NBAR32_STAT_TEMPLATE, with the two byte counters swapped for their HC
     * elements at 8 bytes, so the record grows from 32 to 40 bytes. Both templates use the same
     * poll time elements.
     */
    public static final BareTemplate NBAR64_STAT_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.INTERFACE_INDEX, 4)
            .addField(SnmpInfoElements.APPLICATION_ID, 4)
            .addField(SnmpInfoElements.CNPD_HC_IN_ALL_STATS_BYTES, 8)
            .addField(SnmpInfoElements.NBAR_ALL_STATS_BYTES_POLL_TIME, 8)
            .addField(SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES, 8)
            .addField(SnmpInfoElements.NBAR_OUT_ALL_STATS_BYTES_POLL_TIME, 8)
            .build();

    /**
     * Keyed on APPLICATION_ID at 4 bytes, the same element both NBAR stat templates carry, and
     * maps it to an unsized APPLICATION_NAME.
     */
    public static final BareTemplate NBAR_OPTIONS_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX, true)
            .addField(SnmpInfoElements.APPLICATION_ID, 4, true)
            .addField(SnmpInfoElements.APPLICATION_NAME, null)
            .build();

    /**
     * QoS start/stop record built from QOS_POLL_STAT_START: one 4-byte field.
     */
    public static final BareTemplate QOS_POLL_START_STOP_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.QOS_POLL_STAT_START, 4)
            .build();

    /**
     * QoS poll error: a 4-byte code followed by an unsized message.
     */
    public static final BareTemplate QOS_POLL_ERROR_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.QOS_POLL_ERROR, 4)
            .addField(SnmpInfoElements.QOS_POLL_ERROR_MSG, null)
            .build();

    /**
     * 32-bit class-map counters. The first ten fields form a 37-byte prefix: a 4-byte interface
     * index, a 1-byte POLICY_DIRECTION and eight 4-byte root, object, config and parent indexes.
     * QOS_CLASS64_DATA_TEMPLATE and both match statement templates share this prefix exactly. Four
     * 4-byte counters follow, then poll times for three of them; DROP_BIT_RATE has none, giving 37
     * + 16 + 24 = 77 bytes.
     */
    public static final BareTemplate QOS_CLASS32_DATA_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.INTERFACE_INDEX, 4)
            .addField(SnmpInfoElements.POLICY_DIRECTION, 1)
            .addField(SnmpInfoElements.QOS_ROOT_POLICY_INDEX, 4)
            .addField(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.QOS_OBJECTS_INDEX, 4)
            .addField(SnmpInfoElements.QOS_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE, 4)
            .addField(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE, 4)
            .addField(SnmpInfoElements.CB_QOS_CM_DROP_BYTE, 4)
            .addField(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE, 4)
            .addField(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE_POLL_TIME, 8)
            .addField(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE_POLL_TIME, 8)
            .addField(SnmpInfoElements.CB_QOS_CM_DROP_BYTE_POLL_TIME, 8)
            .build();

    /**
     * 64-bit class-map counters over the same 37-byte prefix. Byte counters move to their 64
     * elements at 8 bytes, pre-policy and drop packet counters are added at 8 bytes, and
     * DROP_BIT_RATE stays at 4 bytes with no poll time. Five 8-byte poll times follow, one for
     * each 64-bit counter in order, so the record is 37 + 40 + 4 + 40 = 121 bytes.
     */
    public static final BareTemplate QOS_CLASS64_DATA_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.INTERFACE_INDEX, 4)
            .addField(SnmpInfoElements.POLICY_DIRECTION, 1)
            .addField(SnmpInfoElements.QOS_ROOT_POLICY_INDEX, 4)
            .addField(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.QOS_OBJECTS_INDEX, 4)
            .addField(SnmpInfoElements.QOS_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64, 8)
            .addField(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_PACKETS64, 8)
            .addField(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE64, 8)
            .addField(SnmpInfoElements.CB_QOS_CM_DROP_BYTE64, 8)
            .addField(SnmpInfoElements.CB_QOS_CM_DROP_PACKETS64, 8)
            .addField(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE, 4)
            .addField(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE_POLL_TIME, 8)
            .addField(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_PACKETS_POLL_TIME, 8)
            .addField(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE_POLL_TIME, 8)
            .addField(SnmpInfoElements.CB_QOS_CM_DROP_BYTE_POLL_TIME, 8)
            .addField(SnmpInfoElements.CB_QOS_CM_DROP_PACKETS_POLL_TIME, 8)
            .build();

    /**
     * Match statement counters over the same 37-byte index prefix as the class templates: one
     * 4-byte pre-policy byte counter and its 8-byte poll time, 49 bytes in all.
     */
    public static final BareTemplate MATCH_STATEMENT_DATA_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.INTERFACE_INDEX, 4)
            .addField(SnmpInfoElements.POLICY_DIRECTION, 1)
            .addField(SnmpInfoElements.QOS_ROOT_POLICY_INDEX, 4)
            .addField(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.QOS_OBJECTS_INDEX, 4)
            .addField(SnmpInfoElements.QOS_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE, 4)
            .addField(SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE_POLL_TIME, 8)
            .build();

    /**
     * Identical to MATCH_STATEMENT_DATA_TEMPLATE except that the counter is the 8-byte BYTE64
     * element, making 53 bytes; both use the same poll time element.
     */
    public static final BareTemplate MATCH_STATEMENT64_DATA_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.INTERFACE_INDEX, 4)
            .addField(SnmpInfoElements.POLICY_DIRECTION, 1)
            .addField(SnmpInfoElements.QOS_ROOT_POLICY_INDEX, 4)
            .addField(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.QOS_OBJECTS_INDEX, 4)
            .addField(SnmpInfoElements.QOS_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX, 4)
            .addField(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE64, 8)
            .addField(SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE_POLL_TIME, 8)
            .build();

    /**
     * Three 4-byte fields. The first two are the same root policy and config index elements that
     * key QOS_CONFIG_INDEX_OPTIONS_TEMPLATE, in the same order.
     */
    public static final BareTemplate POLICY_REMOVED_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.QOS_ROOT_POLICY_INDEX, 4)
            .addField(SnmpInfoElements.QOS_CONFIG_INDEX, 4)
            .addField(SnmpInfoElements.POLICY_REMOVED, 4)
            .build();

    /**
     * Keyed on the pair of root policy index and config index, both passed true, so a row is
     * identified by both values together rather than either alone. Name and tunnel destination are
     * unsized, and QOS_OBJECTS_TYPE alone adds 4 bytes, for 12 fixed bytes per record.
     */
    public static final BareTemplate QOS_CONFIG_INDEX_OPTIONS_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX, true)
            .addField(SnmpInfoElements.QOS_ROOT_POLICY_INDEX, 4, true)
            .addField(SnmpInfoElements.QOS_CONFIG_INDEX, 4, true)
            .addField(SnmpInfoElements.QOS_NAME, null)
            .addField(SnmpInfoElements.QOS_TUNNEL_DST_ADDR, null)
            .addField(SnmpInfoElements.QOS_OBJECTS_TYPE, 4)
            .build();

    /**
     * Generic OID readings: an unsized MISC_OID followed by an 8-byte MISC_VALUE.
     * MISC_OID_DATA_TEMPLATE has these two fields plus a poll time.
     */
    public static final BareTemplate MISC_STAT_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.MISC_OID, null)
            .addField(SnmpInfoElements.MISC_VALUE, 8)
            .build();

    /**
     * OSPF poll error: a 4-byte code, then an unsized message.
     */
    public static final BareTemplate OSPF_ROUTING_POLL_ERROR_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.OSPF_POLL_ERROR, 4)
            .addField(SnmpInfoElements.OSPF_POLL_ERROR_MSG, null)
            .build();

    /**
     * OSPF neighbor rows. Neighbor address and router id are unsized, and only the 4-byte state
     * has a fixed length; no interface or area field is carried.
     */
    public static final BareTemplate OSPF_ROUTING_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS, null)
            .addField(SnmpInfoElements.OSPF_NEIGHBOR_ROUTER_ID, null)
            .addField(SnmpInfoElements.OSPF_NEIGHBOR_STATE, 4)
            .build();

    /**
     * EIGRP poll error: a 4-byte code, then an unsized message.
     */
    public static final BareTemplate EIGRP_ROUTING_POLL_ERROR_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.EIGRP_POLL_ERROR, 4)
            .addField(SnmpInfoElements.EIGRP_POLL_ERROR_MSG, null)
            .build();

    /**
     * EIGRP peer rows. An address type precedes the unsized peer address, and EIGRP_UP_TIME is
     * also unsized. The address type, interface index, hold, round-trip, retransmission and queue
     * fields are 4 bytes each: six fixed fields giving 24 bytes.
     */
    public static final BareTemplate EIGRP_ROUTING_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.EIGRP_PEER_ADDRESS_TYPE, 4)
            .addField(SnmpInfoElements.EIGRP_PEER_ADDRESS, null)
            .addField(SnmpInfoElements.EIGRP_PEER_INTERFACE_INDEX, 4)
            .addField(SnmpInfoElements.EIGRP_HOLD_TIME, 4)
            .addField(SnmpInfoElements.EIGRP_UP_TIME, null)
            .addField(SnmpInfoElements.EIGRP_SMOOTH_ROUND_TRIP_TIME, 4)
            .addField(SnmpInfoElements.EIGRP_RETRANSMISSION_TIME_OUT, 4)
            .addField(SnmpInfoElements.EIGRP_PACKETS_ENQUEUED, 4)
            .build();

    /**
     * ISIS poll error: a 4-byte code, then an unsized message.
     */
    public static final BareTemplate ISIS_ROUTING_POLL_ERROR_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.ISIS_POLL_ERROR, 4)
            .addField(SnmpInfoElements.ISIS_POLL_ERROR_MSG, null)
            .build();

    /**
     * ISIS adjacency rows. Six 4-byte fields (type, state, hold timer, last-up time, usage and IP
     * address type) give 24 fixed bytes, plus three unsized ones for system id, SNPA address and
     * neighbor IP. ISIS_IP_ADDRESS_TYPE comes after the address it goes with, the reverse of the
     * EIGRP template's order.
     */
    public static final BareTemplate ISIS_ROUTING_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.ISIS_ADJ_NEIGHBOR_SYSTEM_TYPE, 4)
            .addField(SnmpInfoElements.ISIS_ADJ_STATE, 4)
            .addField(SnmpInfoElements.ISIS_ADJ_HOLD_TIMER, 4)
            .addField(SnmpInfoElements.ISIS_IS_ADJ_LAST_UP_TIME, 4)
            .addField(SnmpInfoElements.ISIS_IS_NEIGHBOR_SYSTEM_ID, null)
            .addField(SnmpInfoElements.ISIS_IS_ADJ_USAGE, 4)
            .addField(SnmpInfoElements.ISIS_IS_ADJ_NEIGHBOR_SNPA_ADDRESS, null)
            .addField(SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS, null)
            .addField(SnmpInfoElements.ISIS_IP_ADDRESS_TYPE, 4)
            .build();

    /**
     * Two fields, an 8-byte time stamp then a 1-byte polling state: 9 bytes per record.
     */
    public static final BareTemplate STP_POLLING_STATE_DATA_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.STP_TIME_STAMP, 8)
            .addField(SnmpInfoElements.STP_POLLING_STATE, 1)
            .build();

    /**
     * The same two elements as STP_POLLING_STATE_DATA_TEMPLATE in reverse order, keyed on the
     * 1-byte polling state; a one-byte key allows at most 256 distinct rows.
     */
    public static final BareTemplate STP_POLLING_STATE_OPTIONS_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX, true)
            .addField(SnmpInfoElements.STP_POLLING_STATE, 1, true)
            .addField(SnmpInfoElements.STP_TIME_STAMP, 8)
            .build();

    /**
     * Per-VLAN bridge data keyed on STP_VLAN_INDEX. STP_BRIDGE_ADDRESS is 6 bytes, the length of a
     * MAC address, while STP_ROOT_BRIDGE_ADDRESS is 8, matching the 802.1D bridge identifier;
     * STP_CURRENT_PORTS is unsized. The fixed fields total 4 + 8 + 6 + 4 + 8 + 4 = 34 bytes.
     */
    public static final BareTemplate STP_VLAN_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX, true)
            .addField(SnmpInfoElements.STP_VLAN_INDEX, 4, true)
            .addField(SnmpInfoElements.STP_TIME_STAMP, 8)
            .addField(SnmpInfoElements.STP_BRIDGE_ADDRESS, 6)
            .addField(SnmpInfoElements.STP_PRIORITY, 4)
            .addField(SnmpInfoElements.STP_ROOT_BRIDGE_ADDRESS, 8)
            .addField(SnmpInfoElements.STP_ROOT_PORT, 4)
            .addField(SnmpInfoElements.STP_CURRENT_PORTS, null)
            .build();

    /**
     * Keyed on the pair of VLAN index and STP port and mapping them to an INTERFACE_INDEX, the
     * element that keys the interface templates. Fixed size is 4 + 4 + 8 + 4 = 20 bytes.
     */
    public static final BareTemplate STP_PORT_MAPPING_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX, true)
            .addField(SnmpInfoElements.STP_VLAN_INDEX, 4, true)
            .addField(SnmpInfoElements.STP_PORT, 4, true)
            .addField(SnmpInfoElements.STP_TIME_STAMP, 8)
            .addField(SnmpInfoElements.INTERFACE_INDEX, 4)
            .build();

    /**
     * Per-port spanning tree state under the same VLAN and port key as STP_PORT_MAPPING_TEMPLATE.
     * Port state and designated port are 2 bytes each, and the designated bridge address is 8
     * bytes like the root bridge field of STP_VLAN_TEMPLATE, for 4 + 4 + 8 + 4 + 2 + 8 + 2 = 32
     * bytes.
     */
    public static final BareTemplate STP_PORT_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX, true)
            .addField(SnmpInfoElements.STP_VLAN_INDEX, 4, true)
            .addField(SnmpInfoElements.STP_PORT, 4, true)
            .addField(SnmpInfoElements.STP_TIME_STAMP, 8)
            .addField(SnmpInfoElements.STP_PORT_PRIORITY, 4)
            .addField(SnmpInfoElements.STP_PORT_STATE, 2)
            .addField(SnmpInfoElements.STP_DESIGNATED_BRIDGE_ADDRESS, 8)
            .addField(SnmpInfoElements.STP_DESIGNATED_PORT, 2)
            .build();

    /**
     * IP SLA start/stop record from POLL_IPSLA_STAT_START: one 4-byte field.
     */
    public static final BareTemplate IPSLA_POLL_START_STOP_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.POLL_IPSLA_STAT_START, 4)
            .build();

    /**
     * Keyed on both RTT_MON_CTRL_ADMIN_INDEX and RTT_MON_CTRL_ADMIN_TYPE, and maps the pair to an
     * unsized tag. Every IP SLA statistics template below carries both of these elements; the IP
     * SLA error template does not.
     */
    public static final BareTemplate IPSLA_TAG_OPTIONS_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX, true)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX, 4, true)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE, 4, true)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TAG, null)
            .build();

    /**
     * Seven 4-byte collect counters after the 4-byte index and type, 36 bytes. The same seven
     * fields, in the same order, reappear in the CAPTURE, AVG_JITTER, AVG_ICMP_JITTER and AVG_HTTP
     * templates.
     */
    public static final BareTemplate IPSLA_AVG_STATS_COLLECT_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_NUM_DISCONNECTS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_TIMEOUTS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_BUSIES, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_NO_CONNECTIONS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_DROPS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_SEQUENCE_ERRORS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_VERIFY_ERRORS, 4)
            .build();

    /**
     * Four capture fields (completions, completion-time sum, minimum and maximum) precede the
     * seven collect fields, all 4 bytes. With index and type the record is 13 × 4 = 52 bytes.
     */
    public static final BareTemplate IPSLA_AVG_STATS_CAPTURE_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_SUM_COMPLETION_TIME, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MIN, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MAX, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_NUM_DISCONNECTS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_TIMEOUTS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_BUSIES, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_NO_CONNECTIONS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_DROPS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_SEQUENCE_ERRORS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_VERIFY_ERRORS, 4)
            .build();

    /**
     * Latest jitter snapshot: index, unsized target address and type, then fourteen 4-byte
     * measurements. They end with OPER_STATE, OPER_SENSE and OPER_NUM_RTTS, the same three-field
     * tail used by the latest HTTP, video and RTT templates. Sixteen fixed fields give 64 bytes.
     */
    public static final BareTemplate IPSLA_LATEST_JITTER_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX, 4)
            .addField(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS, null)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_JITTER_NUM_OW, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_JITTER_RTT_SUM, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_JITTER_OW_SUM_SD, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_JITTER_OW_SUM_DS, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_JITTER_MOS, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_JITTER_AVG_JITTER, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_JITTER_AVG_JITTER_SD, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_JITTER_AVG_JITTER_DS, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_SD, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_DS, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_NTP_STATE, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS, 4)
            .build();

    /**
     * Averaged jitter statistics with no target address. Index and type come first, then fifteen
     * 4-byte jitter fields including the NEW minimum and maximum one-way values, then the four
     * capture and seven collect fields: 28 × 4 = 112 bytes. Capture precedes collect here, as in
     * CAPTURE and AVG_HTTP, but not in AVG_ICMP_JITTER.
     */
    public static final BareTemplate IPSLA_AVG_JITTER_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_NUM_OW, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_RTT_SUM, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_SUM_SD, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_SUM_DS, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_MIN_SD_NEW, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_MIN_DS_NEW, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_MAX_SD_NEW, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_MAX_DS_NEW, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_PACKET_LOSS_SD, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_PACKET_LOSS_DS, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_AVG_JITTER, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_AVG_JITTER_SD, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_AVG_JITTER_DS, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_MIN_OF_MOS, 4)
            .addField(SnmpInfoElements.RTT_MON_JITTER_STATS_MAX_OF_MOS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_SUM_COMPLETION_TIME, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MIN, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MAX, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_NUM_DISCONNECTS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_TIMEOUTS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_BUSIES, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_NO_CONNECTIONS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_DROPS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_SEQUENCE_ERRORS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_VERIFY_ERRORS, 4)
            .build();

    /**
     * Latest ICMP jitter snapshot. Operation state and RTT count come right after index and type,
     * and the unsized target address sits seventh, unlike the other latest templates, where it is
     * second. Fourteen fixed 4-byte fields give 56 bytes.
     */
    public static final BareTemplate IPSLA_LATEST_ICMP_JITTER_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId(), 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE, 4)
            .addField(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS, null)
            .addField(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_RTT_SUM, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_PKT_LOSS, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_OW_SUM_SD, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_OW_SUM_DS, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_NUM_OW, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_AVG_JITTER, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_AVG_SDJ, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_AVG_DSJ, 4)
            .build();

    /**
     * Averaged ICMP jitter. After index and type come the seven collect fields, then the four
     * capture fields, then twelve ICMP jitter fields: 25 × 4 = 100 bytes. This
     * collect-before-capture order differs from AVG_JITTER and AVG_HTTP, so the shared fields sit
     * at different positions in these templates.
     */
    public static final BareTemplate IPSLA_AVG_ICMP_JITTER_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_NUM_DISCONNECTS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_TIMEOUTS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_BUSIES, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_NO_CONNECTIONS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_DROPS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_SEQUENCE_ERRORS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_VERIFY_ERRORS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_SUM_COMPLETION_TIME, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MIN, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MAX, 4)
            .addField(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_RTT_SUMS, 4)
            .addField(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_PKT_LOSSES, 4)
            .addField(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_SUM_SDS, 4)
            .addField(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_MIN_SD, 4)
            .addField(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_MAX_SD, 4)
            .addField(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_SUM_DSS, 4)
            .addField(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_MIN_DS, 4)
            .addField(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_MAX_DS, 4)
            .addField(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_NUM_OWS, 4)
            .addField(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_AVG_J, 4)
            .addField(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_AVG_JSD, 4)
            .addField(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_AVG_JDS, 4)
            .build();

    /**
     * Latest HTTP snapshot: index, unsized target, type, completion time and four HTTP round-trip
     * elements, then the shared state, sense and RTT-count tail. That is ten 4-byte fields, or 40
     * fixed bytes.
     */
    public static final BareTemplate IPSLA_LATEST_HTTP_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX, 4)
            .addField(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS, null)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_HTTP_RTT, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_HTTP_DNS_RTT, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_HTTP_TCP_CONNECT_RTT, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_HTTP_TRANSACTION_RTT, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS, 4)
            .build();

    /**
     * Averaged HTTP statistics. Twelve 4-byte HTTP fields come first: completions, RTT sum,
     * minimum and maximum, three per-phase RTT sums, three timeouts and two error counts. The
     * capture and collect fields follow, for 25 × 4 = 100 bytes.
     */
    public static final BareTemplate IPSLA_AVG_HTTP_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE, 4)
            .addField(SnmpInfoElements.RTT_MON_HTTP_STATS_COMPLETIONS, 4)
            .addField(SnmpInfoElements.RTT_MON_HTTP_STATS_RTT_SUM, 4)
            .addField(SnmpInfoElements.RTT_MON_HTTP_STATS_RTT_MIN, 4)
            .addField(SnmpInfoElements.RTT_MON_HTTP_STATS_RTT_MAX, 4)
            .addField(SnmpInfoElements.RTT_MON_HTTP_STATS_DNS_RTT_SUM, 4)
            .addField(SnmpInfoElements.RTT_MON_HTTP_STATS_TCP_CONNECT_RTT_SUM, 4)
            .addField(SnmpInfoElements.RTT_MON_HTTP_STATS_TRANSACTION_RTT_SUM, 4)
            .addField(SnmpInfoElements.RTT_MON_HTTP_STATS_DNS_SERVER_TIMEOUT, 4)
            .addField(SnmpInfoElements.RTT_MON_HTTP_STATS_TCP_CONNECT_TIMEOUT, 4)
            .addField(SnmpInfoElements.RTT_MON_HTTP_STATS_TRANSACTION_TIMEOUT, 4)
            .addField(SnmpInfoElements.RTT_MON_HTTP_STATS_DNS_QUERY_ERROR, 4)
            .addField(SnmpInfoElements.RTT_MON_HTTP_STATS_HTTP_ERROR, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_SUM_COMPLETION_TIME, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MIN, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MAX, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_NUM_DISCONNECTS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_TIMEOUTS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_BUSIES, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_NO_CONNECTIONS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_DROPS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_SEQUENCE_ERRORS, 4)
            .addField(SnmpInfoElements.RTT_MON_STATS_COLLECT_VERIFY_ERRORS, 4)
            .build();

    /**
     * Latest video snapshot. Eight IPSLA_LATEST_VIDEO fields sit between the type and the shared
     * state tail; with index and type that makes thirteen 4-byte fields, 52 fixed bytes plus the
     * target address.
     */
    public static final BareTemplate IPSLA_LATEST_VIDEO_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX, 4)
            .addField(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS, null)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE, 4)
            .addField(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_LOSS_SD, 4)
            .addField(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_OUT_SEQ, 4)
            .addField(SnmpInfoElements.IPSLA_LATEST_VIDEO_NUM_OW_SD, 4)
            .addField(SnmpInfoElements.IPSLA_LATEST_VIDEO_IA_JITTER_OUT, 4)
            .addField(SnmpInfoElements.IPSLA_LATEST_VIDEO_NTP_STATE, 4)
            .addField(SnmpInfoElements.IPSLA_LATEST_VIDEO_IPDV_AVG_JITTER_SDJ, 4)
            .addField(SnmpInfoElements.IPSLA_LATEST_VIDEO_OW_AVG_SD, 4)
            .addField(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_LATE_ARRIVAL, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS, 4)
            .build();

    /**
     * Smallest latest template: index, target, type, completion time and the shared three-field
     * tail, 6 × 4 = 24 fixed bytes. Its fields are a subset of IPSLA_LATEST_HTTP_TEMPLATE's, in
     * the same relative order.
     */
    public static final BareTemplate IPSLA_LATEST_RTT_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX, 4)
            .addField(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS, null)
            .addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE, 4)
            .addField(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE, 4)
            .addField(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS, 4)
            .build();

    /**
     * IP SLA poll error: a 4-byte code, then an unsized message, with no admin index or type
     * field.
     */
    public static final BareTemplate IPSLA_POLL_ERROR_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.IPSLA_POLL_ERROR, 4)
            .addField(SnmpInfoElements.IPSLA_POLL_ERROR_MSG, null)
            .build();

    /**
     * MISC_STAT_TEMPLATE's two fields plus an 8-byte MISC_POLL_TIME, so each record is 16 fixed
     * bytes plus the OID instead of 8.
     */
    public static final BareTemplate MISC_OID_DATA_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX)
            .addField(SnmpInfoElements.MISC_OID, null)
            .addField(SnmpInfoElements.MISC_VALUE, 8)
            .addField(SnmpInfoElements.MISC_POLL_TIME, 8)
            .build();
}
