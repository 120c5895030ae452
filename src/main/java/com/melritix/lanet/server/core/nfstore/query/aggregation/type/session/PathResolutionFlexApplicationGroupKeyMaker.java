/*
 * Puts a path-resolution prefix in front of the application-group key produced by
 * FlexApplicationGroupKeyMaker. isSupported also requires the interface index and output SNMP ids,
 * using IPFIX ids for IPFIX records and NetFlow v9 ids for all others. The extractor builds the
 * path part with PathResolutionFlexKeyMakerDataRecordBuilder, builds the inherited key, and joins
 * the two, path part first. KEY_TEMPLATE describes the joined key, so its path fields come before
 * the application group.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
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
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PathResolutionFlexApplicationGroupKeyMaker extends FlexApplicationGroupKeyMaker implements PathResolutionFlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The first four fields describe the path prefix and the last one the inherited
     * application-group key, which is the order ByteBufferUtils.join uses.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
            .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
            .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP)
            .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Ids needed by isSupported on IPFIX records, on top of what the superclass requires.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(
            SnmpInfoElements.INTERFACE_INDEX.getId(),
            SnmpInfoElements.OUTPUT_SNMP.getId()
    );

    /**
     * Maps each IPFIX id to its NetFlow v9 id once at class load, so isSupported can check v9
     * records without translating ids per record.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream()
            .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
            .collect(ImmutableCollectors.toImmutableSet());

    public PathResolutionFlexApplicationGroupKeyMaker() {
        // The superclass is set to key on the DSCP application group element.
        super(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP);
    }

    @Override
    public PathResolutionFlexApplicationGroupKeyMaker makeNew() {
        return new PathResolutionFlexApplicationGroupKeyMaker();
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return super.isSupported(flexDataRecord) &&
                flexDataRecord.hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? REQ_ID : REQ_ID_V9);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Required ids come from the path-resolution helper, not from REQ_ID.
        return PathResolutionFlexKeyMakerDataRecordBuilder.getRequiredIds();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Both the path builder and the inherited extractor are created once here and reused by
        // every call of the lambda.
        final DataRecordBuilder pathKeyBuilder = PathResolutionFlexKeyMakerDataRecordBuilder.makePathResolutionDataRecordBuilder();
        final KeyExtractor superKeyExtractor = super.getKeyExtractor();
        return (dataRecord) -> {
            try {
                // The path part is built before the inherited key, so a null inherited key throws
                // away an already built path buffer.
                ByteBuffer pathKey = PathResolutionFlexKeyMakerDataRecordBuilder.getPathResolutionOnlyByteBuffer(pathKeyBuilder, dataRecord);
                ByteBuffer superKey = superKeyExtractor.getKey(dataRecord);
                // A null inherited key means the superclass produced no key, and the joined key is
                // then null too.
                if (superKey == null) {
                    return null;
                }
                return ByteBufferUtils.join(pathKey, superKey);
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Only the path builder is cleared here, because it is the builder this class
                // owns.
                pathKeyBuilder.clear();
                return null;
            }
        };
    }
}
