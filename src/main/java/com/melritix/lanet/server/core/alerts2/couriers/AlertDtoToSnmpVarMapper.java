/*
 * Turns an alert into the parts of an SNMP trap: a list of variable bindings and the notification
 * OID to send it under. Fixed tables translate the alert's identifier type and internal state into
 * integers. Four extractors each build one binding under the alerts root OID, two of them using
 * the formatter manager for text. Each table and the extractor map is checked against its enum
 * when built, so a constant without an entry fails class loading or construction with a
 * RuntimeException.
 */
package com.melritix.lanet.server.core.alerts2.couriers;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.snmp.LiveActionMIBConstants;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayUtils;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

public final class AlertDtoToSnmpVarMapper {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Root and notification OIDs as dotted strings; child OIDs are formed by appending a dot and a
     * subidentifier.
     */
    private static final String LIVENX_ALERTING_BASE_OID_STRING = LiveActionMIBConstants.LIVENX_ALERTS_ROOT_OID.format();
    private static final String LIVENX_ALERTING_NOTIFICATION_OID_STRING = LiveActionMIBConstants.LIVENX_ALERTS_NOTIFICATION_OID.format();

    /**
     * These builders log through LOGGER, so they must stay declared after it; the message strings
     * below are compile-time constants and are available to them regardless.
     */
    private static final Map<AlertIdentifierType, Integer> TYPE_TO_INT_MAPPING = createIdentifierTypeToIntMap();
    private static final Map<AlertInternalState, Integer> STATE_TO_SUBIDENTIFER_MAP = createAlertStateToSubidentifierMap();

    private static final String MISSING_EXTRACTOR_ERROR = "Extractor map doesn't contain an extractor for all properties";
    private static final String MISSING_IDENTIFIER_TYPE_MAPPING_ERROR = "Identifier type to int map doesn't contain a mapping for all identifiers";
    private static final String MISSING_INTERNAL_STATE_MAPPING = "Missing mapping of an AlertInternalState to subidentifier";

    private final AlertDisplayFormatterManager alertDisplayFormatterManager;
    /**
     * The order of bindings in a trap follows this frozen map's iteration order.
     */
    private final Map<SnmpAlertProperty, Extractor<AlertDto<?>, VariableBinding>> dtoToSnmpVarBindExtractorMap;

    public AlertDtoToSnmpVarMapper(AlertDisplayFormatterManager alertDisplayFormatterManager) {
        ValidationUtils.checkNull(alertDisplayFormatterManager);
        this.alertDisplayFormatterManager = alertDisplayFormatterManager;
        // Built per instance because the EVENT_INFO and SOURCE_INFO extractors use this instance's
        // formatter manager.
        dtoToSnmpVarBindExtractorMap = createDtoToSmpVarBindMap();
    }

    /**
     * Produces one binding per extractor, four in all; an exception from any extractor propagates
     * and no partial list is returned.
     */
    public List<VariableBinding> mapAlertDtoToVarBinds(AlertDto<?> data) {
        ValidationUtils.checkNull(data);
        return dtoToSnmpVarBindExtractorMap.values()
                                           .stream()
                                           .map(extractor -> extractor.extract(data))
                                           .collect(Collectors.toList());
    }

    public OID getTrapOidForAlertDto(AlertDto<?> data) {
        ValidationUtils.checkNull(data);
        // Appends the state's subidentifier to the notification OID: ACTIVE, REOPENED and CLEARING
        // give the suffix .2, and both INACTIVE states give .3, so open and closed alerts are sent
        // under different trap OIDs.
        return new OID(LIVENX_ALERTING_NOTIFICATION_OID_STRING + "." + STATE_TO_SUBIDENTIFER_MAP.get(data.getState()));
    }

    private Map<SnmpAlertProperty, Extractor<AlertDto<?>, VariableBinding>> createDtoToSmpVarBindMap() {
        final ImmutableMapBuilder<SnmpAlertProperty, Extractor<AlertDto<?>, VariableBinding>> dtoToSnmpVarMapBuilder = new ImmutableMapBuilder<>();
        // ALERT_UUID: the alert id as text, under the root plus .2.
        dtoToSnmpVarMapBuilder.put(SnmpAlertProperty.ALERT_UUID, Extractor.forFunction(dto -> new VariableBinding(createVarBindOID(SnmpAlertProperty.ALERT_UUID), new OctetString(dto.getId().toString()))));
        // ALERT_TYPE: the identifier type's number as an Integer32; for example, DEVICE_CPU gives
        // 4 under the root plus .3.
        dtoToSnmpVarMapBuilder.put(SnmpAlertProperty.ALERT_TYPE, Extractor.forFunction(dto -> new VariableBinding(createVarBindOID(SnmpAlertProperty.ALERT_TYPE), new Integer32(TYPE_TO_INT_MAPPING.get(dto.getType())))));
        // EVENT_INFO: detail text built by AlertDisplayUtils from the alert and the formatter
        // manager, under the root plus .4.
        dtoToSnmpVarMapBuilder.put(SnmpAlertProperty.EVENT_INFO, Extractor.forFunction(dto -> new VariableBinding(createVarBindOID(SnmpAlertProperty.EVENT_INFO), new OctetString(AlertDisplayUtils.generateAlertDetailWithAlertFields(dto, alertDisplayFormatterManager)))));
        // SOURCE_INFO: the escaped label=value list, under the root plus .5.
        dtoToSnmpVarMapBuilder.put(SnmpAlertProperty.SOURCE_INFO, Extractor.forFunction(dto -> new VariableBinding(createVarBindOID(SnmpAlertProperty.SOURCE_INFO), new OctetString(createAlertSourcesString(dto)))));

        final Map<SnmpAlertProperty, Extractor<AlertDto<?>, VariableBinding>> extractorMap = dtoToSnmpVarMapBuilder.freeze();
        // Adding an SnmpAlertProperty constant without an extractor above makes the constructor
        // throw, so no mapper can be created.
        if (SnmpAlertProperty.values().length != extractorMap.size()) {
            LOGGER.error(MISSING_EXTRACTOR_ERROR);
            throw new RuntimeException(MISSING_EXTRACTOR_ERROR);
        }
        return extractorMap;
    }

    private String createAlertSourcesString(AlertDto<?> alertDto) {
        ValidationUtils.checkNull(alertDto);
        // Only the source fields of this description are used.
        final AlertDisplayFormatter.AlertDescription alertDescription = alertDisplayFormatterManager.createAlertDescription(alertDto);

        // Each pair is Java-escaped (quotes, backslashes, control characters) and then
        // CSV-escaped, which wraps a pair containing a comma, quote or newline in double quotes
        // and doubles the quotes inside; for example, the pair a=b,c becomes "a=b,c" before the
        // comma join.
        return alertDescription.getSourceFields()
                               .stream()
                               .map((AlertDisplaySourceField sourceField) -> sourceField.getLabel() + "=" + sourceField.getDisplayValue())
                               //With SNMP trap OIDs if a label/value pair has '=' or ',' in it, we need to escape it to distinguish it from the whole pair separator.
                               .map(StringEscapeUtils::escapeJava)
                               .map(StringEscapeUtils::escapeCsv)
                               .collect(Collectors.joining(","));
    }

    /**
     * For ALERT_TYPE, whose subidentifier is 3, the result is the root string followed by .3.
     */
    private static OID createVarBindOID(SnmpAlertProperty property) {
        ValidationUtils.checkAllNull(property);
        return new OID(LIVENX_ALERTING_BASE_OID_STRING + "." + property.getSubidentifier());
    }

    /**
     * The numbers 1 to 37 are the ALERT_TYPE values carried in traps, so changing an entry changes
     * what receivers get for that alert type.
     */
    private static Map<AlertIdentifierType, Integer> createIdentifierTypeToIntMap() {
        final ImmutableMapBuilder<AlertIdentifierType, Integer> mapBuilder = new ImmutableMapBuilder<>();
        mapBuilder.put(AlertIdentifierType.TEST_ALERT, 1);
        mapBuilder.put(AlertIdentifierType.BGP_PEER_CHANGE, 2);
        mapBuilder.put(AlertIdentifierType.INTERFACE_UTILIZATION, 3);
        mapBuilder.put(AlertIdentifierType.DEVICE_CPU, 4);
        mapBuilder.put(AlertIdentifierType.SDWAN_PATH_CHANGE, 5);
        mapBuilder.put(AlertIdentifierType.DEVICE_DOWN, 6);
        mapBuilder.put(AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT, 7);
        mapBuilder.put(AlertIdentifierType.MEDIA_JITTER_MIN, 8);
        mapBuilder.put(AlertIdentifierType.NODE_DISCONNECT, 9);
        mapBuilder.put(AlertIdentifierType.VOICE_VIDEO, 10);
        mapBuilder.put(AlertIdentifierType.VOICE_DSCP, 11);
        mapBuilder.put(AlertIdentifierType.PFRV3_THRESHOLD, 12);
        mapBuilder.put(AlertIdentifierType.DEVICE_MEM, 13);
        mapBuilder.put(AlertIdentifierType.CRIT_TRAFFIC_RESPONSE_TIME, 14);
        mapBuilder.put(AlertIdentifierType.MEDIA_JITTER_MAX, 15);
        mapBuilder.put(AlertIdentifierType.INTERFACE_DOWN, 16);
        mapBuilder.put(AlertIdentifierType.QOS_INTERFACE_DROP, 17);
        mapBuilder.put(AlertIdentifierType.CUSTOM_OID, 18);
        mapBuilder.put(AlertIdentifierType.QOS_CLASS_DROP, 19);
        mapBuilder.put(AlertIdentifierType.QOS_CLASS_DEFAULT, 20);
        mapBuilder.put(AlertIdentifierType.DISK_UTILIZATION, 21);
        mapBuilder.put(AlertIdentifierType.DEVICE_FLOW_STOP, 22);
        mapBuilder.put(AlertIdentifierType.NODE_CPU_UTILIZATION, 23);
        mapBuilder.put(AlertIdentifierType.NODE_MEMORY_UTILIZATION, 24);
        mapBuilder.put(AlertIdentifierType.VIPTELA_BFD_SLA_CLASS, 25);
        mapBuilder.put(AlertIdentifierType.NETWORK_AVC_DELAY, 26);
        mapBuilder.put(AlertIdentifierType.INTERFACE_ERROR, 27);
        mapBuilder.put(AlertIdentifierType.SDWAN_ALARM, 28);
        mapBuilder.put(AlertIdentifierType.IPSLA_TEST, 29);
        mapBuilder.put(AlertIdentifierType.ROUTING_ADJACENCY, 30);
        mapBuilder.put(AlertIdentifierType.ROUTING_POLL_ERROR, 31);
        mapBuilder.put(AlertIdentifierType.IPSLA_VOICE_JITTER_TEST, 32);
        mapBuilder.put(AlertIdentifierType.SPANNING_TREE_TOPOLOGY, 33);
        mapBuilder.put(AlertIdentifierType.SITE_SNMP_REACHABILITY, 34);
        mapBuilder.put(AlertIdentifierType.NETWORK_AVC_APP_DELAY, 35);
        mapBuilder.put(AlertIdentifierType.INTERFACE_LOW_UTILIZATION, 36);
        mapBuilder.put(AlertIdentifierType.MEDIA_JITTER_AVERAGE, 37);

        // Fails class initialization when an AlertIdentifierType has no entry and reports both
        // counts; for example, 38 constants against 37 entries yields size=38 and Map Size=37.
        if (AlertIdentifierType.values().length != mapBuilder.size()) {
            LOGGER.error(MISSING_IDENTIFIER_TYPE_MAPPING_ERROR);
            throw new RuntimeException(MISSING_IDENTIFIER_TYPE_MAPPING_ERROR + " AlertIdentifierType size=" + AlertIdentifierType.values().length + " Map Size=" + mapBuilder.size());
        }
        return mapBuilder.freeze();
    }

    /**
     * Folds the five states onto two notification subidentifiers: 2 for the three open states and
     * 3 for the two inactive ones.
     */
    private static Map<AlertInternalState, Integer> createAlertStateToSubidentifierMap() {
        final ImmutableMapBuilder<AlertInternalState, Integer> mapBuilder = new ImmutableMapBuilder<>();
        mapBuilder.put(AlertInternalState.ACTIVE, 2);
        mapBuilder.put(AlertInternalState.REOPENED, 2);
        mapBuilder.put(AlertInternalState.CLEARING, 2);
        mapBuilder.put(AlertInternalState.INACTIVE_CLEARED, 3);
        mapBuilder.put(AlertInternalState.INACTIVE_USER_RESOLVED, 3);

        // A new AlertInternalState without an entry likewise makes class initialization fail.
        if (mapBuilder.size() != AlertInternalState.values().length) {
            LOGGER.error(MISSING_INTERNAL_STATE_MAPPING);
            throw new RuntimeException(MISSING_INTERNAL_STATE_MAPPING);
        }
        return mapBuilder.freeze();
    }

    /**
     * Each subidentifier is the last arc of that property's binding OID under the alerts root; the
     * values run from 2 to 5.
     */
    private enum SnmpAlertProperty {
        ALERT_UUID(2),
        ALERT_TYPE(3),
        EVENT_INFO(4),
        SOURCE_INFO(5),
        ;

        private final int subidentifier;

        SnmpAlertProperty(int subidentifier) {
            this.subidentifier = subidentifier;
        }

        public int getSubidentifier() {
            return subidentifier;
        }
    }
}
