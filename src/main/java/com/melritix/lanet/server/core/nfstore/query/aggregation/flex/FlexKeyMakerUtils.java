/*
 * Helpers shared by the flex key makers in this package. They decode a stored key buffer back into
 * a record, find a record's exporter id, and choose the interface-index element that matches a
 * traffic direction, using IPFIX elements for IPFIX templates and the NetFlow v9 variants for any
 * other flow version. They can also wrap an extractor with a configured value overrider, and build
 * a lookup from DSCP byte to application group name. All members are static and keep no state
 * between calls.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.dns.DnsUtils;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FieldValueOverrideConfig;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;

import java.util.Map;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexKeyMakerUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The NetFlow v9 forms of the output interface, input interface and direction elements, used
     * whenever a template's flow version is not IPFIX.
     */
    public static final InfoElement<UnsignedInteger> V9_OUT_IF = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);
    public static final InfoElement<UnsignedInteger> V9_IN_IF = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);
    public static final InfoElement<UnsignedByte> V9_DIRECTION = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DIRECTION);

    /**
     * Sets of source-side and destination-side IP element ids from DnsUtils, which key makers test
     * a record against in isSupported.
     */
    public static final ImmutableSet<InfoElementId> SUPPORTED_SRC_IP_COMBINED_IDS = DnsUtils.SUPPORTED_SRC_IP_COMBINED_IDS;
    public static final ImmutableSet<InfoElementId> SUPPORTED_DST_IP_COMBINED_IDS = DnsUtils.SUPPORTED_DST_IP_COMBINED_IDS;


    /**
     * Interprets the key buffer with the given template and band path and wraps the result as a
     * flex record. On InvalidDataException it logs the error and returns null, so callers must
     * handle a null key record.
     */
    public static FlexDataRecord getFlexDataRecordKey(Template template, final BandPath<String, ExporterId> bandPath, ImmutableByteBuffer keyByteBuffer) {
        final DataRecord keyDataRecord;
        try {
            keyDataRecord = DataRecord.interpret(template, keyByteBuffer, bandPath, 0L);
            return new FlexDataRecordImpl(keyDataRecord);
        } catch (InvalidDataException e) {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Prefers the exporter id stored as a field in the record. It falls back to the record's own
     * exporter id when that field is absent or cannot be read, and the read error is swallowed.
     */
    public static ExporterId readOrGetExporterId(FlexDataRecord dataRecord) {
        ExporterId exporterId = null;
        try {
            ByteBuffer exporterField = dataRecord.readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);
            if (exporterField != null) {
                exporterId = new ExporterId(exporterField);
            }
        } catch (InvalidDataException ignore) {
        }

        if (exporterId == null) {
            exporterId = dataRecord.getExporterId();
        }
        return exporterId;
    }

    /**
     * Returns the input-index element for INGRESS and the output-index element for EGRESS. For any
     * other match type it reads the record's direction field and maps that value to ingress or
     * egress. For example, an IPFIX record with no requested direction whose direction value maps
     * to EGRESS gets OUTPUT_SNMP. A missing direction field, a direction that is neither ingress
     * nor egress, or an unreadable field gives null.
     */
    public static InfoElement<UnsignedInteger> resolveIfIndexInfoElementForDirectionOrNull(FlexDataRecord dr, NFDataDirectionMatchType dataDirection) {
        final FlowVersion fv = dr.getTemplate().getFlowVersion();

        InfoElement<UnsignedInteger> ifindexElement = null;
        if (NFDataDirectionMatchType.INGRESS.equals(dataDirection)) {
            ifindexElement = FlowVersion.IPFIX.equals(fv) ? SnmpInfoElements.INTERFACE_INDEX : V9_IN_IF;
        } else {
            if (NFDataDirectionMatchType.EGRESS.equals(dataDirection)) {
                ifindexElement = FlowVersion.IPFIX.equals(fv) ? SnmpInfoElements.OUTPUT_SNMP : V9_OUT_IF;
            } else {
                try {
                    // Any flow version other than IPFIX reads the v9 direction element here.
                    final boolean isIpfix = FlowVersion.IPFIX.equals(fv);
                    UnsignedByte direction = dr.readFieldValueOrNull(isIpfix ? SnmpInfoElements.DIRECTION : V9_DIRECTION);

                    if (direction != null) {
                        NFDataDirection thisDirection = NFDataDirection.getEnumFromFlowValue(direction.getUnsignedValue());

                        boolean isIngress = NFDataDirection.INGRESS.equals(thisDirection);
                        boolean isEgress = NFDataDirection.EGRESS.equals(thisDirection);
                        if (isIngress) {
                            ifindexElement = isIpfix ? SnmpInfoElements.INTERFACE_INDEX : V9_IN_IF;
                        } else if (isEgress) {
                            ifindexElement = isIpfix ? SnmpInfoElements.OUTPUT_SNMP : V9_OUT_IF;
                        }
                    } else {
                        ifindexElement = null;
                    }
                } catch (InvalidDataException ignore) {
                }
            }
        }

        return ifindexElement;
    }

    /**
     * Chains the overrider for this element after the extractor, so the override receives the
     * value the extractor produced. With no config, or no overrider for the element, the original
     * extractor is returned as is. Both infoElement and extractor are passed to
     * ValidationUtils.checkAllNull first.
     */
    public static <K, T> Extractor<K, T> appendOverrider(final InfoElement<T> infoElement, final Extractor<K, T> extractor, final FieldValueOverrideConfig valueOverrideConfig) {
        ValidationUtils.checkAllNull(infoElement, extractor);
        if (valueOverrideConfig != null) {
            final UnaryOperator<T> overrider = valueOverrideConfig.getOverrider(infoElement);

            if (overrider != null) {
                return extractor.andThen(Extractor.forFunction(overrider::apply));
            }
        }
        return extractor;
    }

    /**
     * Maps each application definition whose value is an UnsignedByte to the name of its
     * application group. Definitions holding any other value type are skipped, and a null property
     * map gives an empty map.
     */
    public static ImmutableMap<Byte, String> createDscpToAppGroupNameMap(final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties) {
        ValidationUtils.checkNull(appGroupProperties);
        final Map<ApplicationGroupKey, ApplicationGroupDefinition> allProperties = appGroupProperties.getAllProperties();

        if (allProperties == null) {
            return CollectionUtils.emptyImmutableMap();
        }

        final ImmutableMapBuilder<Byte, String> map = new ImmutableMapBuilder<>();
        for (Map.Entry<ApplicationGroupKey, ApplicationGroupDefinition> property : allProperties.entrySet()) {
            for (ApplicationDefinition<?> appDscp : property.getValue().getDefinitions()) {
                final Object value = appDscp.getValue();

                if (value instanceof UnsignedByte) {
                    final UnsignedByte recordValue = (UnsignedByte) value;
                    // The key is the value's byteValue form, so callers must look up with that
                    // same byte representation.
                    map.put(recordValue.byteValue(), property.getKey().getApplicationGroupName());
                }
            }
        }
        return map.freeze();
    }
}
