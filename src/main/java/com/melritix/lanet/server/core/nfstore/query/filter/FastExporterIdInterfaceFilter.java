/*
 * Decides whether a flow record passes a filter built from a set of exporters and a map of
 * per-exporter interface validators. accept resolves the record's exporter id and accepts it
 * outright when it is in the exporter set. Otherwise it hands the record to filterValues with the
 * validator registered for that exporter. filterValues reads the direction, input and output
 * interface fields using IPFIX or NetFlow v9 info elements, chosen from the record template's flow
 * version, and applies the rule set by the validator's direction. Both collections are copied at
 * construction and only read afterwards.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FastExporterIdInterfaceFilter implements Filter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * NetFlow v9 info elements for direction, input interface and output interface, looked up once
     * and passed to filterValues for any record whose template is not IPFIX.
     */
    private static InfoElement<UnsignedByte> V9_DIRECTION = SnmpInfoElements
                    .getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DIRECTION);

    private static InfoElement<UnsignedInteger> V9_INTERFACE_INDEX = SnmpInfoElements
                    .getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);

    private static InfoElement<UnsignedInteger> V9_OUTPUT_SNMP = SnmpInfoElements
                    .getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);

    /**
     * Validators keyed by exporter; an exporter with no entry here that is also not in the set
     * below never passes.
     */
    private final Map<ExporterId, FastInterfaceFilterValidator> fastInterfaceFilterValidatorMap = new HashMap<>();
    /**
     * Exporters whose records are accepted with no interface check.
     */
    private final Set<ExporterId> fastExporterIdFilterSet = new HashSet<>();

    /**
     * Both arguments are copied into this instance's own collections, so later changes to the
     * caller's map or set do not change the filter; a null argument throws from putAll or addAll.
     */
    public FastExporterIdInterfaceFilter(
                    Map<ExporterId, FastInterfaceFilterValidator> fastInterfaceFilterValidatorMap,
                    Set<ExporterId> exporterIdFilterSet) {

        this.fastInterfaceFilterValidatorMap.putAll(fastInterfaceFilterValidatorMap);
        this.fastExporterIdFilterSet.addAll(exporterIdFilterSet);
    }

    /**
     * Empty because nothing in this filter uses country data.
     */
    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
    }

    /**
     * Always true: any combination of sets and maps, including two empty ones, is accepted as a
     * configuration.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {

        // Fallback exporter id, kept when the record has no exporter id field or the field can't
        // be read.
        ExporterId exporterId = flexDataRecord.getExporterId();

        try {
            // An exporter id carried as a field in the record takes precedence over the one from
            // getExporterId.
            ByteBuffer exporterIdByteBufferRead = flexDataRecord
                            .readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);
            if (exporterIdByteBufferRead != null) {
                exporterId = new ExporterId(exporterIdByteBufferRead);
            }
        } catch (InvalidDataException e) {
            // A read failure is only logged; the fallback id from getExporterId stays in use.
            LOGGER.error("unable to read expoterId: " + e);
        }

        // With exporters but no validators configured, exporter membership is the whole decision.
        if (!fastExporterIdFilterSet.isEmpty() && fastInterfaceFilterValidatorMap.isEmpty()) {
            return fastExporterIdFilterSet.contains(exporterId);
        }

        // A listed exporter passes before any interface check, even when a validator is also
        // registered for it.
        if (!fastExporterIdFilterSet.isEmpty() && fastExporterIdFilterSet.contains(exporterId)) {
            return true;
        }

        // Reached when the exporter is not listed; it then needs a validator, and with both
        // collections empty every record falls through to false.
        if (!fastInterfaceFilterValidatorMap.isEmpty()) {
            FastInterfaceFilterValidator interfaceFilterForDevice = fastInterfaceFilterValidatorMap.get(exporterId);
            if (interfaceFilterForDevice != null) {

                FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
                // Only IPFIX uses the generic elements; every other flow version, including a null
                // one, uses the v9 elements.
                if (FlowVersion.IPFIX.equals(flowVersion)) {
                    return filterValues(interfaceFilterForDevice, flexDataRecord, SnmpInfoElements.DIRECTION,
                                    SnmpInfoElements.INTERFACE_INDEX, SnmpInfoElements.OUTPUT_SNMP);
                } else {
                    return filterValues(interfaceFilterForDevice, flexDataRecord, V9_DIRECTION, V9_INTERFACE_INDEX,
                                    V9_OUTPUT_SNMP);
                }
            }
        }
        return false;
    }

    /**
     * Returns whether the record's interface fields satisfy the validator. The validator's
     * direction picks one of three rules: UNKNOWN keeps the record if any checked interface
     * matches, EGRESS tests the output interface, and any other direction tests the input
     * interface. A direction field value of -1 passes the direction checks in every rule.
     */
    private boolean filterValues(FastInterfaceFilterValidator interfaceFilterForDevice, FlexDataRecord dataRecord,
                    InfoElement<UnsignedByte> directionInfoElement,
                    InfoElement<UnsignedInteger> inputInterfaceInfoElement,
                    InfoElement<UnsignedInteger> outputInterfaceInfoElement) {
        try {
            if (NFDataDirection.UNKNOWN.equals(interfaceFilterForDevice.getNFDataDirection())) {
                // matched only ever changes from false to true, so each extra interface check can
                // widen acceptance but never narrow it.
                boolean matched = false;
                if (dataRecord.hasInfoElementId(directionInfoElement.getId())) {
                    UnsignedByte direction = dataRecord.readFieldValue(directionInfoElement);
                    // Compared as a signed byte against -1 and against the flow data values of
                    // EGRESS and INGRESS.
                    byte directionByteValue = direction.byteValue();
                    /*
                     * depending on the direction field of the record:
                     *
                     * 1) direction is not significant (-1) ==> keep if any interface matches
                     *
                     * 2) EGRESS ==> filter on the output interface
                     *
                     * 3) INGRESS ==> filter on the input interface, or on the output interface when the filter
                     * contains the local or null interface
                     *
                     * any other value ==> no match
                     */
                    if (-1 == directionByteValue) {
                        // case 1: direction is not significant, check both interfaces
                        if (dataRecord.hasInfoElementId(outputInterfaceInfoElement.getId())) {
                            // If readFieldValueOrNull returns null, intValue throws and the catch
                            // at the end rejects the record.
                            UnsignedInteger interfaceIndex =
                                            dataRecord.readFieldValueOrNull(outputInterfaceInfoElement);
                            if (interfaceFilterForDevice.acceptInterfaceIndex(interfaceIndex.intValue())) {
                                matched = true;
                            }
                        }
                        if (dataRecord.hasInfoElementId(inputInterfaceInfoElement.getId())) {

                            UnsignedInteger interfaceIndex =
                                            dataRecord.readFieldValueOrNull(inputInterfaceInfoElement);
                            if (interfaceFilterForDevice.acceptInterfaceIndex(interfaceIndex.intValue())) {
                                matched = true;
                            }

                            if (interfaceFilterForDevice.containsLocalOrNull()) {
                                if (dataRecord.hasInfoElementId(outputInterfaceInfoElement.getId())) {
                                    interfaceIndex = dataRecord.readFieldValueOrNull(outputInterfaceInfoElement);
                                    if (interfaceFilterForDevice.acceptInterfaceIndex(interfaceIndex.intValue())) {
                                        matched = true;
                                    }
                                }
                            }
                        }
                    } else if (-1 != directionByteValue
                                    && NFDataDirection.EGRESS.getFlowDataValue() == directionByteValue) {
                        // case 2: direction is EGRESS, check the output interface
                        if (dataRecord.hasInfoElementId(outputInterfaceInfoElement.getId())) {
                            UnsignedInteger interfaceIndex =
                                            dataRecord.readFieldValueOrNull(outputInterfaceInfoElement);
                            if (interfaceFilterForDevice.acceptInterfaceIndex(interfaceIndex.intValue())) {
                                matched = true;
                            }
                        }

                    } else if (-1 != directionByteValue
                                    && NFDataDirection.INGRESS.getFlowDataValue() == directionByteValue) {
                        // case 3: direction is INGRESS, check the input interface
                        if (dataRecord.hasInfoElementId(inputInterfaceInfoElement.getId())) {
                            UnsignedInteger interfaceIndex =
                                            dataRecord.readFieldValueOrNull(inputInterfaceInfoElement);
                            if (interfaceFilterForDevice.acceptInterfaceIndex(interfaceIndex.intValue())) {
                                matched = true;
                            }

                            // With 0 or Integer.MAX_VALUE in the filter, the output interface is
                            // tested too; for example, a filter of {0} keeps an INGRESS record
                            // with input 5 and output 0.
                            if (interfaceFilterForDevice.containsLocalOrNull()) {
                                if (dataRecord.hasInfoElementId(outputInterfaceInfoElement.getId())) {
                                    interfaceIndex = dataRecord.readFieldValueOrNull(outputInterfaceInfoElement);
                                    if (interfaceFilterForDevice.acceptInterfaceIndex(interfaceIndex.intValue())) {
                                        matched = true;
                                    }
                                }
                            }
                        }
                    }

                    // any other direction value does not match

                    return matched;
                } else {
                    // no direction field: keep if any interface matches
                    if (dataRecord.hasInfoElementId(inputInterfaceInfoElement.getId())) {
                        UnsignedInteger interfaceIndex =
                                        dataRecord.readFieldValueOrNull(inputInterfaceInfoElement);
                        if (interfaceFilterForDevice.acceptInterfaceIndex(interfaceIndex.intValue())) {
                            matched = true;
                        }
                    }

                    if (dataRecord.hasInfoElementId(outputInterfaceInfoElement.getId())) {
                        UnsignedInteger interfaceIndex =
                                        dataRecord.readFieldValueOrNull(outputInterfaceInfoElement);
                        if (interfaceFilterForDevice.acceptInterfaceIndex(interfaceIndex.intValue())) {
                            matched = true;
                        }

                        if (interfaceFilterForDevice.containsLocalOrNull()) {
                            if (interfaceFilterForDevice.acceptInterfaceIndex(interfaceIndex.intValue())) {
                                matched = true;
                            }
                        }
                    }

                    return matched;
                }
            } else if (NFDataDirection.EGRESS.equals(interfaceFilterForDevice.getNFDataDirection())) {
                // first check the direction if it exists
                if (dataRecord.hasInfoElementId(directionInfoElement.getId())) {
                    UnsignedByte direction = dataRecord.readFieldValue(directionInfoElement);
                    byte directionByteValue = direction.byteValue();
                    // A direction field other than -1 or EGRESS rejects the record; without a
                    // direction field this check is skipped.
                    if (-1 != directionByteValue && NFDataDirection.EGRESS.getFlowDataValue() != directionByteValue) {
                        return false;
                    }
                }

                // then check the output interface if it exists
                if (dataRecord.hasInfoElementId(outputInterfaceInfoElement.getId())) {
                    // A record lacking the output interface field still passes; for example, an
                    // EGRESS filter on {3} returns true for output 3 or for no output field, and
                    // false for output 4.
                    UnsignedInteger interfaceIndex =
                                    dataRecord.readFieldValueOrNull(outputInterfaceInfoElement);
                    if (!interfaceFilterForDevice.acceptInterfaceIndex(interfaceIndex.intValue())) {
                        return false;
                    }
                }

                return true;
            } else {
                // first check the direction if it exists
                if (dataRecord.hasInfoElementId(directionInfoElement.getId())) {
                    // This branch covers INGRESS and every validator direction other than UNKNOWN
                    // and EGRESS, including null.
                    UnsignedByte direction = dataRecord.readFieldValue(directionInfoElement);
                    byte directionByteValue = direction.byteValue();
                    if (-1 != directionByteValue && NFDataDirection.INGRESS.getFlowDataValue() != directionByteValue) {
                        return false;
                    }
                }

                // An output match on a filter containing 0 or Integer.MAX_VALUE returns true
                // before the input check, so it wins over an input mismatch: a filter of {0} keeps
                // a record with input 7 and output 0.
                if (interfaceFilterForDevice.containsLocalOrNull()) {
                    if (dataRecord.hasInfoElementId(outputInterfaceInfoElement.getId())) {
                        // a local or null interface may also be matched on the output interface
                        UnsignedInteger outputInterfaceIndex =
                                        dataRecord.readFieldValueOrNull(outputInterfaceInfoElement);
                        if (interfaceFilterForDevice.acceptInterfaceIndex(outputInterfaceIndex.intValue())) {
                            return true;
                        }
                    }
                }

                // then check the input interface if it exists
                if (dataRecord.hasInfoElementId(inputInterfaceInfoElement.getId())) {
                    // Only a present, non-matching input interface rejects; a missing input field
                    // falls through to the final true.
                    UnsignedInteger interfaceIndex =
                                    dataRecord.readFieldValueOrNull(inputInterfaceInfoElement);
                    if (!interfaceFilterForDevice.acceptInterfaceIndex(interfaceIndex.intValue())) {
                        return false;
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("", e);
            return false;
        }
        // Reached only from the last branch once no check there has rejected the record.
        return true;
    }

    /**
     * Returns the validators through CollectionUtils.toImmutableMap rather than the internal map.
     */
    public Map<ExporterId, FastInterfaceFilterValidator> getFastInterfaceFilterValidatorMap() {
        return CollectionUtils.toImmutableMap(fastInterfaceFilterValidatorMap);
    }

    /**
     * Returns the exporters through CollectionUtils.toImmutableSet rather than the internal set.
     */
    public Set<ExporterId> getFastExporterIdFilterSet() {
        return CollectionUtils.toImmutableSet(fastExporterIdFilterSet);
    }

}
