/*
 * Builds path-analysis keys from the nine-tuple string key base plus a normalized timestamp. The
 * constructor hands the base class the full template, its id map, and a second template built
 * without the path fields, and both templates end with the timestamp field. getInternalBufferKey
 * fills the base values into the builder it is given, then adds the timestamp. getSrcDstPorts
 * reads the transport ports with no check on protocol.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.rest.flow.AbstractFlowPathAnalysisReport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowPathAnalysisBasicKeyMaker extends AbstractPathResolutionFlexNineTupleStringKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The timestamp is the last key field, and its value is added after the base values in
     * getInternalBufferKey.
     */
    private static final Template TEMPLATE = getBaseTemplateBuilder()
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TIMESTAMP)
            .build();

    public FlowPathAnalysisBasicKeyMaker() {
        super(
                TEMPLATE,
                CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(TEMPLATE)),
                getBaseTemplateBuilderWithoutPath().addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TIMESTAMP).build());
    }

    @Override
    public PathResolutionFlexKeyMaker makeNew() {
        return new FlowPathAnalysisBasicKeyMaker();
    }

    @Override
    protected ByteBuffer getInternalBufferKey(FlexDataRecord flexDataRecord, DataRecordBuilder dataRecordBuilder) {
        try {
            addBaseValuesToAggregation(dataRecordBuilder, flexDataRecord);

            // The time is normalized by AbstractFlowPathAnalysisReport.extractNormalizedTime
            // before it goes into the key.
            dataRecordBuilder.addFieldValue(AbstractFlowPathAnalysisReport.extractNormalizedTime(flexDataRecord.getDataRecord()));

            return dataRecordBuilder.build();
        } catch (InvalidDataException e) {
            LOGGER.error("unable to build dataRecord", e);
            dataRecordBuilder.clear();
            return null;
        }
    }

    @Override
    Pair<UnsignedShort, UnsignedShort> getSrcDstPorts(DataRecord dataRecord, @SuppressWarnings("UnusedParameters") int protocol) {
        final UnsignedShort srcTransportPort = SRC_PORT_EXTRACTOR.extract(dataRecord);
        final UnsignedShort dstTransportPort = DST_PORT_EXTRACTOR.extract(dataRecord);
        return new ImmutablePair<>(srcTransportPort, dstTransportPort);
    }
}
