/*
 * Static helpers that write the path part of an aggregation key: exporter id, input interface
 * index, output SNMP interface and direction, in PATH_KEY_TEMPLATE's order. Values are read with
 * IPFIX elements when the record's flow version is IPFIX and with the NetFlow v9 equivalents
 * otherwise. They are always written under IPFIX ids. addToPathResolutionAggregation fills a
 * caller's builder without building it, so key makers can append their own fields afterwards; the
 * ByteBuffer overloads finish with build(). A missing direction is replaced by a fixed byte, so
 * the direction field is always written.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * This helper class is thread-safe because it is immutable.
 */
@Immutable
public final class PathResolutionFlexKeyMakerDataRecordBuilder implements Serializable {

    private static final Template PATH_KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
            .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
            .addFieldWithMaxLength(SnmpInfoElements.DIRECTION).build();

    /**
     * Paired with PATH_KEY_TEMPLATE each time makePathResolutionDataRecordBuilder creates a
     * builder.
     */
    private static final Map<InfoElementId, InfoElement<?>> PATH_INFO_ELEMENT_MAP = SnmpInfoElements.getInfoElementMap(PATH_KEY_TEMPLATE);

    /**
     * Only the input and output interface ids are required. Direction has a fallback value, and
     * the exporter id comes from the record's getExporterId or a parameter rather than from a
     * field.
     */
    private static final Set<InfoElementId> REQUIRED_IDS = CollectionUtils.toImmutableSet(Arrays.asList(SnmpInfoElements.INTERFACE_INDEX.getId(),
            SnmpInfoElements.OUTPUT_SNMP.getId()));

    /**
     * NetFlow v9 counterparts of the path elements, resolved once and used whenever the record's
     * flow version is not IPFIX.
     */
    private static final InfoElement<UnsignedByte> DIRECTION_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DIRECTION);
    private static final InfoElement<UnsignedInteger> INTERFACE_INDEX_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);
    private static final InfoElement<UnsignedInteger> OUTPUT_SNMP_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);

    /**
     * All members are static, so no instance is ever created.
     */
    private PathResolutionFlexKeyMakerDataRecordBuilder(){}

    public static Set<InfoElementId> getRequiredIds() {
        return REQUIRED_IDS;
    }

    public static DataRecordBuilder makePathResolutionDataRecordBuilder() {
        // Each call allocates a new builder; reusing one through the builder-taking overload
        // avoids that cost per record.
        return new DataRecordBuilder(PATH_KEY_TEMPLATE, PATH_INFO_ELEMENT_MAP, true);
    }

    /**
     * @deprecated should take the dataRecordBuilder as input to not create constantly new DataRecordBuilders
     */
    @Deprecated
    public static ByteBuffer getPathResolutionOnlyByteBuffer(FlexDataRecord dataRecord, ExporterId exporterId) throws InvalidDataException {
        // Starts from a new builder and takes the exporter id from the parameter instead of from
        // the record.
        DataRecordBuilder dataRecordBuilder = makePathResolutionDataRecordBuilder();
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), exporterId.getData());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(),
                dataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.INTERFACE_INDEX : INTERFACE_INDEX_V9));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(),
                dataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.OUTPUT_SNMP : OUTPUT_SNMP_V9));
        UnsignedByte direction = dataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DIRECTION : DIRECTION_V9);
        if (direction != null) {
            dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), direction);
        } else {
            // (byte) -1 has all eight bits set, which is 255 as unsigned. It marks a missing
            // direction, so records without one still fill that field and all share the same
            // value.
            dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), new UnsignedByte((byte) -1));
        }
        return dataRecordBuilder.build();
    }

    /**
     * Make the path resolution aggregation byte buffer without reallocating the DataRecordBuilder
     * @param dataRecordBuilder dataRecordBuilder to use to build the bytebuffer (must be cleared before used)
     * @param dataRecord flex datarecord on which to extract iface and exporterid info
     */
    public static ByteBuffer getPathResolutionOnlyByteBuffer(final DataRecordBuilder dataRecordBuilder, FlexDataRecord dataRecord)
            throws InvalidDataException {
        // Only the four path fields are added, so the built buffer follows PATH_KEY_TEMPLATE's
        // layout exactly.
        addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
        return dataRecordBuilder.build();
    }

    /**
     * Helper method that extracts exporteid, interfacein, interfaceout and direction from the datarecord
     * @param dataRecordBuilder dataRecordBuilder to use to populate the fields onto (must be cleared before being used if previously used)
     * @param dataRecord flex datarecord on which to extract iface and exporterid info
     */
    public static void addToPathResolutionAggregation(DataRecordBuilder dataRecordBuilder, FlexDataRecord dataRecord) throws InvalidDataException {
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        // Here the exporter id is taken from the record itself, unlike in the deprecated overload.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
        // Interface values come back null when the record lacks them and are passed to the builder
        // unchanged.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(),
                dataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.INTERFACE_INDEX : INTERFACE_INDEX_V9));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(),
                dataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.OUTPUT_SNMP : OUTPUT_SNMP_V9));
        UnsignedByte direction = dataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DIRECTION : DIRECTION_V9);
        if (direction != null) {
            dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), direction);
        } else {
            // Same fallback as the deprecated overload: byte -1 (255 unsigned) when the record
            // carries no direction.
            dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), new UnsignedByte((byte) -1));
        }
    }
}
