/*
 * Builds grouping keys for HTTP host aggregation per path, where each key combines exporter, input
 * and output interface, direction and the HTTP host. Static setup derives the ids a record must
 * carry in both IPFIX and NetFlow v9 numbering, and isSupported checks the set that matches the
 * record's flow version. The extractor lambda from getKeyExtractor reads the host first and lets
 * PathResolutionFlexKeyMakerDataRecordBuilder add the path fields. It then adds the host into a
 * builder it reuses across records.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.avc;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexHttpHostKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The field order in this template fixes the layout of every key record: exporter id,
     * interface index, output SNMP, direction, then HTTP host.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements
            .EXPORTER_ID)
                    .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                    .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                    .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_HTTP_HOST)
                    .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    private static final ImmutableSet<InfoElementId> REQ_ID;
    private static final ImmutableSet<InfoElementId> REQ_ID_V9;

    static {
        // Starts from all five key template ids, removes exporter id, direction and the HTTP host
        // field, then adds AVC_HOST. That leaves three ids: INTERFACE_INDEX, OUTPUT_SNMP and
        // AVC_HOST, and the removed fields are not demanded of a record.
        final ImmutableSetBuilder<InfoElementId> reqIdBuilder = new ImmutableSetBuilder<>();
        reqIdBuilder.addAll(KEY_TEMPLATE.getInfoElementIds());
        reqIdBuilder.remove(SnmpInfoElements.EXPORTER_ID.getId());
        reqIdBuilder.remove(SnmpInfoElements.DIRECTION.getId());
        reqIdBuilder.remove(SnmpInfoElements.LIVEACTION_HTTP_HOST.getId());
        reqIdBuilder.add(SnmpInfoElements.AVC_HOST.getId());
        REQ_ID = reqIdBuilder.freeze();
        // Each IPFIX id is mapped to its NetFlow v9 counterpart so isSupported can check v9
        // records against ids in their own numbering.
        REQ_ID_V9 = REQ_ID.stream()
                .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
                .collect(ImmutableCollectors.toImmutableSet());
    }

    @Override
    public PathResolutionFlexHttpHostKeyMaker makeNew() {
        // There is no per-instance state, so one instance serves as every new one.
        return this;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return REQ_ID;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        // IPFIX records are checked against REQ_ID, and a record of any other flow version is
        // checked against REQ_ID_V9.
        return flexDataRecord.hasInfoElementIds((flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX) ? REQ_ID : REQ_ID_V9);
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            try {
                // First extract our Group By key
                final String httpHostName = DataRecordExtractors.HTTP_HOST_STRING.extract(dataRecord.getDataRecord());
                // Returning before the path fields are added leaves the reused builder untouched
                // when a record has no host.
                if (httpHostName == null) {
                    return null;
                }
                PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
                // The host is added by explicit id, after the path fields.
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_HTTP_HOST.getId(), httpHostName);
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
                // Clears whatever the helper or the host step already added, so the next record's
                // key is not mixed with this one.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
