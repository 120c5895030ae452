/*
 * Builds one path-resolution aggregation key per record with an added source/destination AS pair.
 * The pair is ordered so that traffic between two autonomous systems lands in one key whichever
 * way it flows. Required ids are the key template's fields minus exporter id and direction, and
 * isSupported checks them in IPFIX or NetFlow v9 form according to the record's flow version. The
 * extractor first lets PathResolutionFlexKeyMakerDataRecordBuilder add its fields, then reads and
 * orders both AS numbers. Any read or build failure clears the reused builder and yields null for
 * that record.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexSrcDstBidirPairAsKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Exporter id and direction are part of the key but not required, because the static block
     * below removes them from REQ_ID.
     */
    private static final Template KEY_TEMPLATE =
            new Template.Builder(FlowVersion.IPFIX, 1)
                    .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                    .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                    .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                    .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                    .addFieldWithMaxLength(SnmpInfoElements.SRC_AS)
                    .addFieldWithMaxLength(SnmpInfoElements.DST_AS)
                    .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP =
            CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    private static final ImmutableSet<InfoElementId> REQ_ID;
    private static final ImmutableSet<InfoElementId> REQ_ID_V9;

    static {
        ImmutableSetBuilder<InfoElementId> reqIdBuilder = new ImmutableSetBuilder<>();
        // Derived from the template, so a field added to the key becomes required unless it is
        // removed here. With the current template the result is INTERFACE_INDEX, OUTPUT_SNMP,
        // SRC_AS and DST_AS.
        reqIdBuilder.addAll(KEY_TEMPLATE.getInfoElementIds());
        reqIdBuilder.remove(SnmpInfoElements.EXPORTER_ID.getId());
        reqIdBuilder.remove(SnmpInfoElements.DIRECTION.getId());
        REQ_ID = reqIdBuilder.freeze();
        // Each IPFIX id is mapped to its NetFlow v9 id, so isSupported can check v9 records
        // against the same set of fields.
        REQ_ID_V9 = REQ_ID.stream()
                .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
                .collect(ImmutableCollectors.toImmutableSet());
    }

    @Override
    public PathResolutionFlexSrcDstBidirPairAsKeyMaker makeNew() {
        // Returns this instance, not a copy; each getKeyExtractor call creates its own builder.
        return this;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return flexDataRecord.hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX
                ? REQ_ID
                : REQ_ID_V9
        );
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return REQ_ID;
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
            try {
                PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
                // Any non-IPFIX record is read with the v9 AS elements, matching the REQ_ID_V9
                // check in isSupported.
                UnsignedInteger srcAs = dataRecord.readFieldValue(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.SRC_AS : SnmpInfoElementsV9.SRC_AS);
                UnsignedInteger dstAs = dataRecord.readFieldValue(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DST_AS : SnmpInfoElementsV9.DST_AS);
                // order the AS pair so that both directions produce the same key
                UnsignedInteger firstAs = srcAs;
                UnsignedInteger secondAs = dstAs;
                int sourceValue = srcAs.getUnsignedValue();
                int destinationValue = dstAs.getUnsignedValue();
                // Worked example: src 65001 and dst 100 give first 100 and second 65001. The
                // reverse flow, src 100 and dst 65001, keeps that order, so both produce the same
                // key. Equal values give the same pair either way.
                if (sourceValue >= destinationValue) {
                    firstAs = dstAs;
                    secondAs = srcAs;
                }
                dataRecordBuilder.addFieldValue(SnmpInfoElements.SRC_AS.getId(), firstAs);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.DST_AS.getId(), secondAs);
                return dataRecordBuilder.build();
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                LOGGER.error("", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
