/*
 * Builds aggregation keys by placing the path bytes (exporter, interfaces, direction) in front of
 * the key from FlexApplicationStringWithGroupKeyMaker. getKeyExtractor builds the path part with
 * the shared path helper's own builder and joins it to the parent extractor's output. KEY_TEMPLATE
 * describes that joined layout for getKeyTemplate, although the bytes themselves come from the two
 * separate builders. isSupported requires both the parent's checks and the input and output
 * interface ids.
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

public class PathResolutionFlexApplicationStringWithGroupKeyMaker extends FlexApplicationStringWithGroupKeyMaker implements PathResolutionFlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The layout reported for the joined key: the path fields, then the application name and DSCP
     * application group. It must stay in step with the byte order produced in getKeyExtractor.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
            .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
            .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP)
            .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * The IPFIX ids of the input interface index and output interface. REQ_ID_V9 holds the same
     * ids translated for NetFlow v9 and is used for every non-IPFIX version.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(SnmpInfoElements.INTERFACE_INDEX.getId(), SnmpInfoElements.OUTPUT_SNMP.getId());
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID
            .stream()
            .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
            .collect(ImmutableCollectors.toImmutableSet());

    @Override
    public PathResolutionFlexApplicationStringWithGroupKeyMaker makeNew() {
        return new PathResolutionFlexApplicationStringWithGroupKeyMaker();
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        // The parent's check runs first, and because && short-circuits, the interface-id check
        // runs only if the parent accepts the record.
        return super.isSupported(flexDataRecord) && flexDataRecord.hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? REQ_ID : REQ_ID_V9);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return PathResolutionFlexKeyMakerDataRecordBuilder.getRequiredIds();
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // Both the path builder and the parent extractor are obtained once per getKeyExtractor
        // call, so every key the returned function builds reuses them.
        final DataRecordBuilder pathKeyBuilder = PathResolutionFlexKeyMakerDataRecordBuilder.makePathResolutionDataRecordBuilder();
        final FlexKeyMaker.KeyExtractor superKeyExtractor = super.getKeyExtractor();
        return dataRecord -> {
            try {
                // The path bytes are built before the parent key. When the parent then returns
                // null, those bytes are discarded and no key is produced.
                final ByteBuffer pathKey = PathResolutionFlexKeyMakerDataRecordBuilder.getPathResolutionOnlyByteBuffer(pathKeyBuilder, dataRecord);
                final ByteBuffer superKey = superKeyExtractor.getKey(dataRecord);
                if(superKey == null) {
                    return null;
                }
                // The path bytes come first, then the parent's key, which matches KEY_TEMPLATE's
                // order of path fields followed by the application name and group.
                return ByteBufferUtils.join(pathKey, superKey);
            } catch (final InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Only the path builder is cleared here; exceptions from the parent extractor also
                // land here.
                pathKeyBuilder.clear();
            }
            return null;
        };
    }
}
