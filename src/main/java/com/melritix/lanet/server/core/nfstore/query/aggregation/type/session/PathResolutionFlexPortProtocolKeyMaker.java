/*
 * Builds grouping keys for flow records by putting path-resolution bytes in front of the
 * port/protocol key made by the parent key maker. isSupported narrows the parent's check to
 * records that also carry both the input interface index and the output SNMP interface, using the
 * NetFlow v9 form of those IDs for non-IPFIX records. getKeyExtractor returns a closure that holds
 * one path-resolution record builder and the parent's extractor, and joins their two outputs for
 * each record.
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

public class PathResolutionFlexPortProtocolKeyMaker extends FlexPortProtocolKeyMaker implements PathResolutionFlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Key layout reported by getKeyTemplate: exporter, both interfaces, direction, protocol and
     * the combined L4 port, each at its maximum field length.
     */
    private static final Template KEY_TEMPLATE =
            new Template.Builder(FlowVersion.IPFIX, 1)
                    .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                    .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                    .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                    .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                    .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED)
                    .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(
            SnmpInfoElements.INTERFACE_INDEX.getId(),
            SnmpInfoElements.OUTPUT_SNMP.getId()
    );
    /**
     * The same two required IDs translated to their NetFlow v9 equivalents, so v9 templates are
     * matched by their own element numbering.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream().map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id)).collect(ImmutableCollectors.toImmutableSet());

    @Override
    public PathResolutionFlexPortProtocolKeyMaker makeNew() {
        // Returns this instance rather than a new one; the fields declared here are all static,
        // and the mutable builder is created inside each getKeyExtractor call.
        return this;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        if (super.isSupported(flexDataRecord)) {
            // Parent support is checked first, and only then does the record's flow version pick
            // the ID set: an IPFIX record must hold both REQ_ID entries, any other version both
            // REQ_ID_V9 entries.
            return flexDataRecord.hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? REQ_ID : REQ_ID_V9);
        } else {
            return false;
        }
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Reports the path-resolution builder's required IDs rather than REQ_ID, so this set can
        // differ from what isSupported tests.
        return PathResolutionFlexKeyMakerDataRecordBuilder.getRequiredIds();
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // Created once per extractor and reused for every record passed to the returned closure,
        // which is why it is cleared when a record fails.
        final DataRecordBuilder pathKeyBuilder = PathResolutionFlexKeyMakerDataRecordBuilder.makePathResolutionDataRecordBuilder();
        final FlexKeyMaker.KeyExtractor superKeyExtractor = super.getKeyExtractor();
        return (dataRecord) -> {
            try {
                final ByteBuffer pathKey = PathResolutionFlexKeyMakerDataRecordBuilder.getPathResolutionOnlyByteBuffer(pathKeyBuilder, dataRecord);
                final ByteBuffer superKey = superKeyExtractor.getKey(dataRecord);
                // A null parent key means the record yields no key at all, and the path bytes
                // already built are dropped rather than returned alone; otherwise the path bytes
                // come first, followed by the parent key.
                return superKey == null ?
                        null :
                        ByteBufferUtils.join(pathKey, superKey);
            } catch (final InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing discards fields added before the failure so the next record does not
                // inherit them.
                pathKeyBuilder.clear();
                return null;
            }
        };
    }

}
