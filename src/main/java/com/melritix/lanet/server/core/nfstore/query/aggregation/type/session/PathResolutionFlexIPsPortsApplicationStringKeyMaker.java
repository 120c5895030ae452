/*
 * Builds session keys that put the flow's path (exporter, interfaces, direction) in front of the
 * parent key of IP addresses, protocol, optional L4 ports, DSCP and application name. The
 * isNoPorts flag is fixed at construction. It goes to the parent, selects which reported template
 * matches the joined key, and is copied by makeNew. getKeyExtractor joins the bytes from the
 * shared path helper with the parent extractor's output. isSupported needs the parent's checks to
 * pass and the input and output interface ids to be present.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexIPsPortsApplicationStringKeyMaker extends FlexIPsPortsApplicationStringKeyMaker implements PathResolutionFlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The joined layout with ports: the path fields first, then the same tuple fields the parent
     * contributes. The order must match the join order in getKeyExtractor.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
            .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
            .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS)
            .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
            .addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT)
            .addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .build();

    /**
     * The same layout as KEY_TEMPLATE minus the two L4 port fields, reported when ports are
     * excluded from the key.
     */
    private static final Template NO_PORTS_KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
            .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
            .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS)
            .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .build();

    /**
     * Interface ids checked for IPFIX records. REQ_ID_V9 holds their NetFlow v9 translations,
     * which are used for any other version.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(SnmpInfoElements.INTERFACE_INDEX.getId(), SnmpInfoElements.OUTPUT_SNMP.getId());
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID
            .stream()
            .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
            .collect(ImmutableCollectors.toImmutableSet());

    /**
     * Kept so that makeNew builds a copy with the same port mode as this instance.
     */
    private final boolean isNoPorts;
    private final Template keyTemplate;

    public PathResolutionFlexIPsPortsApplicationStringKeyMaker() {
        // The default mode includes ports.
        this(false);
    }

    /**
     * The same flag goes to the parent and picks the reported template. For example, true gives
     * the parent's portless key together with NO_PORTS_KEY_TEMPLATE, so the reported template
     * matches the key bytes.
     */
    public PathResolutionFlexIPsPortsApplicationStringKeyMaker(final boolean isNoPorts) {
        super(isNoPorts);
        this.isNoPorts = isNoPorts;
        if(isNoPorts) {
            this.keyTemplate = NO_PORTS_KEY_TEMPLATE;
        } else {
            this.keyTemplate = KEY_TEMPLATE;
        }
    }

    @Override
    public PathResolutionFlexIPsPortsApplicationStringKeyMaker makeNew() {
        return new PathResolutionFlexIPsPortsApplicationStringKeyMaker(isNoPorts);
    }

    @Override
    public Template getKeyTemplate() {
        return keyTemplate;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        if(super.isSupported(flexDataRecord)) {
            // Reached only when the parent accepts the record. The flow version then selects the
            // IPFIX or v9 form of the interface ids.
            return flexDataRecord.hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? REQ_ID : REQ_ID_V9);
        }
        return false;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return PathResolutionFlexKeyMakerDataRecordBuilder.getRequiredIds();
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // The builder and the parent extractor are created once and reused by every call of the
        // returned function.
        final DataRecordBuilder pathKeyBuilder = PathResolutionFlexKeyMakerDataRecordBuilder.makePathResolutionDataRecordBuilder();
        final FlexKeyMaker.KeyExtractor superKeyExtractor = super.getKeyExtractor();
        return dataRecord -> {
            try {
                // The path part is built first. If the parent yields no key, this part is thrown
                // away and null is returned.
                final ByteBuffer pathKey = PathResolutionFlexKeyMakerDataRecordBuilder.getPathResolutionOnlyByteBuffer(pathKeyBuilder, dataRecord);
                final ByteBuffer superKey = superKeyExtractor.getKey(dataRecord);
                if(superKey == null) {
                    return null;
                }
                // The path bytes come before the parent key, which matches the field order of both
                // templates.
                return ByteBufferUtils.join(pathKey, superKey);
            } catch (final InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing resets only the path builder, although exceptions from the parent's
                // extractor are caught here too.
                pathKeyBuilder.clear();
            }
            return null;
        };
    }
}
