/*
 * Builds six-field aggregation keys. Some fields are filled by
 * PathResolutionFlexKeyMakerDataRecordBuilder, the application name comes from a combined
 * application extractor, and the DSCP value is taken from the record's ToS. isSupported accepts a
 * record only if it carries at least one ToS/DSCP element and both interface index elements, using
 * v9 ids for non-IPFIX templates. makeNew returns a fresh instance whose application extractor
 * stays UNKNOWN_APPLICATION until setServices replaces it. The key extractor reads that field for
 * each record, so a later setServices call affects the keys that follow.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexApplicationDscpAuditKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Six fields in this order; the lambda adds the application name and DSCP by id rather than by
     * position.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
        .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
        .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
        .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS).build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(
        SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Any one of these three ids satisfies isSupported. The set is ordered, so the v9 set derived
     * from it keeps the same order.
     */
    private static final ImmutableSet<InfoElementId> DSCP_ID = CollectionUtils.toOrderedImmutableSet(
        SnmpInfoElements.DST_TOS.getId(),
        SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
        SnmpInfoElements.SRC_TOS.getId());

    /**
     * Each IPFIX id is translated to its NetFlow v9 counterpart, so the right set can be chosen
     * from the template version alone.
     */
    private static final ImmutableSet<InfoElementId> DSCP_ID_V9 = DSCP_ID.stream().map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
        .collect(ImmutableCollectors.toOrderedImmutableSet());

    /**
     * Both interface ids must be present; getRequiredIds also reports this IPFIX set.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(
        SnmpInfoElements.INTERFACE_INDEX.getId(),
        SnmpInfoElements.OUTPUT_SNMP.getId());

    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream().map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
        .collect(ImmutableCollectors.toImmutableSet());

    /**
     * Defaults to UNKNOWN_APPLICATION until setServices replaces it. Being transient, it is
     * skipped by Java serialization.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    /**
     * Returns a new object, so services set on this instance do not carry over; the new one starts
     * with the default extractor.
     */
    @Override
    public PathResolutionFlexApplicationDscpAuditKeyMaker makeNew() {
        return new PathResolutionFlexApplicationDscpAuditKeyMaker();
    }

    /**
     * Replaces the application extractor with a combined one built from these resolvers and the
     * NBAR id-to-name map.
     */
    public void setServices(final PortAssignmentsManager portAssignmentsManager,
                            final CustomApplicationResolver customApplicationResolver,
                            final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            final Map<ByteBuffer, String> combinedNbarIdIntToNameMap) {
        this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(customApplicationResolver, viptelaDpiApplicationResolver,
            dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap, null);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        // The DSCP/ToS check runs first, so for a record with no such element the interface ids
        // are never examined. Any version other than IPFIX uses the v9 sets.
        if (flexDataRecord.hasAnyInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? DSCP_ID : DSCP_ID_V9)) {
            return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9) ? true : false;
        }
        return false;
    }

    /**
     * Reports the IPFIX interface ids for every record version, while isSupported uses REQ_ID_V9
     * for non-IPFIX records.
     */
    @Override
    public Set<InfoElementId> getRequiredIds() {
        return REQ_ID;
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // One builder per extractor, reused by every call of the lambda.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            try {
                // The helper fills its path-resolution fields first; the application name and DSCP
                // are then added by id.
                PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
                // Read from the field on every call, so the extractor used is whichever one
                // setServices last installed.
                final String applicationName = combinedApplicationExtractor.extract(dataRecord).getName();
                dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);
                final byte tosByte = NetFlowEntryBusinessLogic.getTos(dataRecord);
                // Masking turns the signed byte into 0..255. Without it, a ToS of 0xB8 (byte -72)
                // would shift to -18 instead of 46.
                final int tosInt = tosByte & 0x0ff;
                // DSCP is the upper six bits of the ToS byte
                final byte dscp = (byte)(tosInt >> 2);
                // The two low ECN bits are dropped, so the result lies in 0..63 and the byte cast
                // never wraps.
                dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte(dscp));
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clears fields the helper or earlier steps added, so the shared builder starts
                // empty for the next record.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
