/*
 * Builds aggregation keys from flow records out of the exporter, input and output interface,
 * direction and DSCP value, with no filter label. isSupported admits records that carry a DSCP or
 * TOS field plus both interface ids. The extractor from getKeyExtractor derives DSCP from the TOS
 * byte and builds a key record laid out by KEY_TEMPLATE.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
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

import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX;
import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.NETFLOW_V9;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DIRECTION;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DST_TOS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.EXPORTER_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERFACE_INDEX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.OUTPUT_SNMP;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.SRC_TOS;

public class PathResolutionFlexDscpKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key layout in field order; KEY_TEMPLATE_MAP is derived from it for the builder.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(IPFIX, 1).addFieldWithMaxLength(EXPORTER_ID)
            .addFieldWithMaxLength(INTERFACE_INDEX)
            .addFieldWithMaxLength(OUTPUT_SNMP)
            .addFieldWithMaxLength(DIRECTION)
            .addFieldWithMaxLength(DSCP_IPV6_TRAFFIC_CLASS)
            .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    /**
     * Any one of these ids is enough to pass the first check in isSupported.
     */
    private static final ImmutableSet<InfoElementId> DSCP_ID = CollectionUtils.toOrderedImmutableSet(DST_TOS.getId(), DSCP_IPV6_TRAFFIC_CLASS.getId(), SRC_TOS.getId());
    /**
     * The v9 ids are used for every record whose template is not IPFIX.
     */
    private static final ImmutableSet<InfoElementId> DSCP_ID_V9 = DSCP_ID.stream().map(id -> SnmpInfoElements.getInfoElementId(NETFLOW_V9, id)).collect(ImmutableCollectors.toOrderedImmutableSet());
    /**
     * Both of these must be present; getRequiredIds reports only these IPFIX ids.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(INTERFACE_INDEX.getId(), OUTPUT_SNMP.getId());
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream().map(id -> SnmpInfoElements.getInfoElementId(NETFLOW_V9, id)).collect(ImmutableCollectors.toImmutableSet());

    public PathResolutionFlexDscpKeyMaker() {
    }

    @Override
    public PathResolutionFlexDscpKeyMaker makeNew() {
        // Returns this same instance rather than a new one, so every caller of makeNew shares it;
        // the class has no instance fields.
        return this;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        // The DSCP check runs first; a record with no DSCP or TOS id is rejected without looking
        // at the interface ids.
        if (flexDataRecord.hasAnyInfoElementIds(IPFIX.equals(flowVersion) ? DSCP_ID : DSCP_ID_V9)) {
            return flexDataRecord.hasInfoElementIds(IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
        }
        return false;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return REQ_ID;
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // Each call makes a new builder, which the returned lambda captures and reuses for every
        // record it handles.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return (dataRecord) -> {
            try {
                PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);

                // DSCP is the upper six bits of the TOS byte.
                byte tosByte = NetFlowEntryBusinessLogic.getTos(dataRecord);
                // Example: TOS 0xE0 is byte -32; masking gives 224 and 224 >> 2 = 56, whereas
                // shifting the signed -32 would give -8, stored as 248.
                int tosInt = tosByte & 0xFF;
                byte dscp = (byte) (tosInt >> 2);
                dataRecordBuilder.addFieldValue(DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte(dscp));

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing drops partly added fields so the next record starts empty; null tells
                // the caller this record yields no key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
