package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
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

import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX;
import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.NETFLOW_V9;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DIRECTION;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DST_TOS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.EXPORTER_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERFACE_INDEX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.IPV4_DST_ADDR;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.OUTPUT_SNMP;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.SRC_TOS;

public class PathResolutionFlexMulticastAddressKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key layout in field order; the extractor adds the destination address and DSCP without ids,
     * after the common path fields.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(IPFIX, 1).addFieldWithMaxLength(EXPORTER_ID)
            .addFieldWithMaxLength(INTERFACE_INDEX).addFieldWithMaxLength(OUTPUT_SNMP).addFieldWithMaxLength(DIRECTION)
            .addFieldWithMaxLength(IPV4_DST_ADDR).addFieldWithMaxLength(DSCP_IPV6_TRAFFIC_CLASS).build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    /**
     * Any one of these ids lets a record pass the first check in isSupported; the v9 set below
     * applies to every template that is not IPFIX.
     */
    private static final ImmutableSet<InfoElementId> DSCP_ID = CollectionUtils.toOrderedImmutableSet(DST_TOS.getId(), DSCP_IPV6_TRAFFIC_CLASS.getId(), SRC_TOS.getId());
    private static final ImmutableSet<InfoElementId> DSCP_ID_V9 = DSCP_ID.stream().map(id -> SnmpInfoElements.getInfoElementId(NETFLOW_V9, id)).collect(ImmutableCollectors.toOrderedImmutableSet());
    /**
     * Both ids must be present; getRequiredIds returns only this IPFIX set.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(INTERFACE_INDEX.getId(), OUTPUT_SNMP.getId());
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream().map(id -> SnmpInfoElements.getInfoElementId(NETFLOW_V9, id)).collect(ImmutableCollectors.toImmutableSet());
    private static final String MULTICAST_ADDRESS = "224.0.0.0";
    private static final Ipv4Subnet MULTICAST_SUBNET = new Ipv4Subnet(new Ipv4Address(MULTICAST_ADDRESS), 4);

    public PathResolutionFlexMulticastAddressKeyMaker() {
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        // The DSCP check short-circuits, so the interface ids are only checked for records that
        // have a DSCP or TOS field.
        if (flexDataRecord.hasAnyInfoElementIds(IPFIX.equals(flowVersion) ? DSCP_ID : DSCP_ID_V9)) {
            return flexDataRecord.hasInfoElementIds(IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
        }
        return false;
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
    public PathResolutionFlexMulticastAddressKeyMaker makeNew() {
        // The class has no instance fields, so a new instance behaves the same as this one.
        return new PathResolutionFlexMulticastAddressKeyMaker();
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // The builder is created once per extractor and reused by the lambda for every record.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return (dataRecord) -> {
            try {
                PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);

                Ipv4Address dstAddress = DataRecordExtractors.DEST_IPV4_ADDRESS.extract(dataRecord.getDataRecord());
                // A record without an IPv4 destination, such as an IPv6 flow, or with a unicast
                // destination gets no key; the builder is cleared first so the path fields already
                // added do not carry over to the next record.
                if (dstAddress == null || !MULTICAST_SUBNET.containsAddress(dstAddress)) {
                    dataRecordBuilder.clear();
                    return null;
                }
                dataRecordBuilder.addFieldValue(dstAddress);
                // DSCP comes from a shared extractor here, not from the TOS shift used by the
                // other DSCP key makers.
                byte dscp = DataRecordExtractors.DSCP_VALUE.extract(dataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(new UnsignedByte(dscp));

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing on failure keeps the reused builder empty for the next record; null
                // means no key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
