/*
 * Turns each flow record into zero or more aggregation keys, each made of an exporter id and one
 * interface index, so traffic can be grouped per exporter interface. The extractor from
 * getMultiKeyExtractor first resolves a direction: either the configured one, or, when a single
 * direction is configured, the one the record's direction field reports. It then reads the input
 * index, the output index or both, and keeps only indexes that the exporter's
 * FastInterfaceFilterValidator accepts. getKeyMakers splits a combined inbound-and-outbound
 * configuration into one maker per direction. IPFIX records are read with IPFIX elements, and
 * records of every other flow version with the NetFlow v9 elements.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.MultiKeyFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.filter.FastInterfaceFilterValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MultiKeyFlexDirectionInterfaceKeyMaker implements MultiKeyFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Throttled so that records without any usable interface do not flood the log. It fires each
     * time an extractor call ends with an empty list.
     */
    private static final MsgLogger NO_KEY_GENERATED = Log4jMsgLoggers.createThrottled(
            LOGGER,
            Level.WARN,
            "No keys were generated, filling with empty key",
            1000L
    );
    /**
     * NetFlow v9 counterparts of the IPFIX elements, used by the readers below whenever a record's
     * template reports a flow version other than IPFIX.
     */
    private static final InfoElement<UnsignedByte> DIRECTION_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DIRECTION);
    private static final InfoElement<UnsignedInteger> INTERFACE_INDEX_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);
    private static final InfoElement<UnsignedInteger> OUTPUT_SNMP_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);
    /**
     * Every key has the same two fields: the exporter id, then the interface index stored in
     * LIVEACTION_INTERFACE_COMBINED whichever direction it came from. An inbound and an outbound
     * key for the same interface number on one exporter are therefore built from identical values.
     */
    private static final Template KEY_TEMPLATE =
            new Template.Builder(FlowVersion.IPFIX, 1)
                    .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED)
                    .build();
    /**
     * Element lookup for the key template, handed to the DataRecordBuilder that each extractor
     * creates.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    /**
     * INBOUND is the default for the no-argument constructor. Both constructors and the setter
     * reject null.
     */
    private DataDirection dataDirection = DataDirection.INBOUND;
    /**
     * Volatile and replaced as a whole by the setter, so an extractor already handed out sees a
     * new map on its next record. An empty map means no interface filtering at all; a non-empty
     * map means exporters missing from it produce no keys.
     */
    private volatile ImmutableMap<ExporterId, FastInterfaceFilterValidator> fastInterfaceFilterValidatorMap = CollectionUtils.emptyImmutableMap();

    public void setFastInterfaceFilterValidatorMap(final Map<ExporterId, FastInterfaceFilterValidator> fastInterfaceFilterValidatorMap) {
        ValidationUtils.checkNull(fastInterfaceFilterValidatorMap);
        this.fastInterfaceFilterValidatorMap = CollectionUtils.toImmutableMap(fastInterfaceFilterValidatorMap);
    }

    public MultiKeyFlexDirectionInterfaceKeyMaker() {
    }

    public MultiKeyFlexDirectionInterfaceKeyMaker(final DataDirection dataDirection, final Map<ExporterId, FastInterfaceFilterValidator> fastInterfaceFilterValidatorMap) {
        ValidationUtils.checkNull(dataDirection);
        ValidationUtils.checkNull(fastInterfaceFilterValidatorMap);
        this.dataDirection = dataDirection;
        this.fastInterfaceFilterValidatorMap = CollectionUtils.toImmutableMap(fastInterfaceFilterValidatorMap);
    }

    public void setDataDirection(final DataDirection dataDirection) {
        ValidationUtils.checkNull(dataDirection);
        this.dataDirection = dataDirection;
    }

    @Override
    public MultiKeyFlexDirectionInterfaceKeyMaker makeNew() {
        // Copies the current direction and validator map into a fresh instance, so later setter
        // calls on either object do not change the other's fields.
        return new MultiKeyFlexDirectionInterfaceKeyMaker(dataDirection, fastInterfaceFilterValidatorMap);
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        // Accepts every record; a record without the needed interface fields simply yields no keys
        // from the extractor.
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Reports only the IPFIX input and output interface ids, even for a single-direction
        // maker. The direction and exporter id fields are still read when present.
        return CollectionUtils.toImmutableSet(SnmpInfoElements.INTERFACE_INDEX.getId(), SnmpInfoElements.OUTPUT_SNMP.getId());
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    public MultiKeyExtractor getMultiKeyExtractor() {
        // One builder per extractor is reused for every key it builds, and a failed build clears
        // it. The lambda reads dataDirection and the validator map from this object on every call
        // rather than capturing them once.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);
        return dataRecord -> {
            List<ImmutableByteBuffer> keys = new ArrayList<>();
            FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
            // With INBOUND_AND_OUTBOUND configured, the record's direction field is ignored and
            // both indexes are read. Otherwise the record's own direction wins: a maker configured
            // OUTBOUND that reads a record marked ingress keys it by its input interface.
            DataDirection resolvedDataDirection = dataDirection != DataDirection.INBOUND_AND_OUTBOUND
                    ? getResolvedDataDirection(dataRecord, flowVersion)
                    : dataDirection;
            // A null from getResolvedDataDirection falls back to the configured direction, so
            // every record continues with some direction.
            if (resolvedDataDirection == null) {
                resolvedDataDirection = dataDirection;
            }
            // The list may hold null entries for interface fields that read as null; the loop
            // below skips them.
            List<UnsignedInteger> interfaceIndexes = getInterfaceIndexes(dataRecord, flowVersion, resolvedDataDirection);
            if (interfaceIndexes != null && !interfaceIndexes.isEmpty()) {
                ExporterId exporterId = null;
                boolean exporterIdFieldReadable = false;
                // The exporter id field inside the record takes precedence, and the record's
                // getExporterId() is used when that field is absent or unreadable. Whichever
                // source wins is the value the validator map is looked up by.
                if (dataRecord.hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId())) {
                    try {

                        ByteBuffer exporterIdByteBuffer = dataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID);
                        exporterId = new ExporterId(exporterIdByteBuffer);
                        exporterIdFieldReadable = true;
                    } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                        LOGGER.error("Unable to read the exporter id", e);
                    }
                }
                if (exporterId == null) {
                    exporterId = dataRecord.getExporterId();
                }
                for (UnsignedInteger interfaceIndex : interfaceIndexes) {
                    if (interfaceIndex != null) {
                        boolean interfaceIsValid = true;
                        // With no validators configured, every index passes. Once any exist, an
                        // exporter without its own validator contributes no keys, and an index
                        // passes only if acceptInterfaceIndex accepts its unsigned value.
                        if (!fastInterfaceFilterValidatorMap.isEmpty()) {
                            FastInterfaceFilterValidator fastInterfaceFilterValidator = fastInterfaceFilterValidatorMap.get(exporterId);
                            interfaceIsValid = fastInterfaceFilterValidator != null
                                    && fastInterfaceFilterValidator.acceptInterfaceIndex(interfaceIndex.getUnsignedValue());
                        }
                        if (interfaceIsValid) {
                            try {
                                // The exporter id field is read again for each key when its first
                                // read succeeded. If that read fails, only this key is dropped and
                                // the remaining indexes are still tried.
                                if (exporterIdFieldReadable) {
                                    dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID));
                                } else {
                                    // Fallback path: the raw data of the ExporterId is written
                                    // into the key in place of the field bytes.
                                    dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), exporterId.getData());
                                }
                                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(), interfaceIndex);
                                final ImmutableByteBuffer keyByteBuffer = dataRecordBuilder.build();
                                keys.add(keyByteBuffer);
                            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                                LOGGER.error("unable to build dataRecord, filling in with empty record", e);
                                // Clearing drops any fields already added for this key, so the
                                // next index starts from an empty builder. The failed index just
                                // contributes no key.
                                dataRecordBuilder.clear();
                            }
                        }
                    }
                }
            }
            // The result is an empty list, never null, when no index survived.
            if (keys.isEmpty()) {
                NO_KEY_GENERATED.log();
            }
            return keys;
        };
    }

    // Maps the record's direction field to a data direction; null when it cannot be read or is unrecognized
    private DataDirection getResolvedDataDirection(final FlexDataRecord dataRecord, final FlowVersion flowVersion) {
        try {
            // The direction element is chosen by flow version, as the interface indexes are. A
            // null read result keeps the configured direction.
            UnsignedByte direction = dataRecord.<UnsignedByte>readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DIRECTION : DIRECTION_V9);
            if (direction == null) {
                return dataDirection;
            }
            // Only the INGRESS, EGRESS and UNKNOWN byte values are matched. Any other byte, like a
            // caught InvalidDataException, reaches the final return null.
            if (NFDataDirection.INGRESS.getFlowDataValue() == direction.byteValue()) {
                return DataDirection.INBOUND;
            } else if (NFDataDirection.EGRESS.getFlowDataValue() == direction.byteValue()) {
                return DataDirection.OUTBOUND;
            } else if (NFDataDirection.UNKNOWN.getFlowDataValue() == direction.byteValue()) {
                return dataDirection;
            }
        } catch (InvalidDataException e) {
            LOGGER.warn("Unable to read the direction field", e);
        }
        return null;
    }

    private static List<UnsignedInteger> getInterfaceIndexes(final FlexDataRecord dataRecord, final FlowVersion flowVersion, final DataDirection dataDirection) {
        // Arrays.asList keeps null elements, so a missing index is still a list entry, and
        // INBOUND_AND_OUTBOUND yields two entries with the input first. Any other enum value is
        // logged and gives null, which the extractor treats as no keys.
        switch (dataDirection) {
            case INBOUND:
                return Arrays.asList(getInputInterfaceIndex(dataRecord, flowVersion));
            case OUTBOUND:
                return Arrays.asList(getOutputInterfaceIndex(dataRecord, flowVersion));
            case INBOUND_AND_OUTBOUND:
                return Arrays.asList(getInputInterfaceIndex(dataRecord, flowVersion),
                        getOutputInterfaceIndex(dataRecord, flowVersion));
            default:
                LOGGER.error("Unsupported data direction for getting interface: " + dataDirection);
                return null;
        }
    }

    private static UnsignedInteger getInputInterfaceIndex(FlexDataRecord dataRecord, FlowVersion flowVersion) {
        return getInterfaceIndex(dataRecord, flowVersion, SnmpInfoElements.INTERFACE_INDEX, INTERFACE_INDEX_V9);
    }

    private static UnsignedInteger getOutputInterfaceIndex(FlexDataRecord dataRecord, FlowVersion flowVersion) {
        return getInterfaceIndex(dataRecord, flowVersion, SnmpInfoElements.OUTPUT_SNMP, OUTPUT_SNMP_V9);
    }

    private static UnsignedInteger getInterfaceIndex(final FlexDataRecord dataRecord,
                                                     final FlowVersion flowVersion,
                                                     final InfoElement<UnsignedInteger> ipFixInfoElement,
                                                     final InfoElement<UnsignedInteger> v9InfoElement) {
        try {
            // The IPFIX element is used only for IPFIX records and the v9 element for all others.
            // An InvalidDataException is logged and turned into null, like an unreadable field in
            // the callers' eyes.
            return dataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? ipFixInfoElement : v9InfoElement);
        } catch (InvalidDataException e) {
            LOGGER.warn("Unable to read the interface index", e);
        }
        return null;
    }

    @Override
    public List<FlexKeyMaker> getKeyMakers() {
        // A combined configuration becomes an INBOUND and an OUTBOUND maker sharing the validator
        // map. A single-direction configuration yields one new maker with the same settings, and
        // any other value is logged and yields an empty list.
        switch (dataDirection) {
            case INBOUND:
                return Arrays.asList(new MultiKeyFlexDirectionInterfaceKeyMaker(dataDirection, fastInterfaceFilterValidatorMap));
            case OUTBOUND:
                return Arrays.asList(new MultiKeyFlexDirectionInterfaceKeyMaker(dataDirection, fastInterfaceFilterValidatorMap));
            case INBOUND_AND_OUTBOUND:
                return Arrays.asList(new MultiKeyFlexDirectionInterfaceKeyMaker(DataDirection.INBOUND, fastInterfaceFilterValidatorMap),
                        new MultiKeyFlexDirectionInterfaceKeyMaker(DataDirection.OUTBOUND, fastInterfaceFilterValidatorMap));
            default:
                LOGGER.error("Unsupported data direction for getting keymakers: " + dataDirection);
                return Collections.emptyList();
        }
    }
}
