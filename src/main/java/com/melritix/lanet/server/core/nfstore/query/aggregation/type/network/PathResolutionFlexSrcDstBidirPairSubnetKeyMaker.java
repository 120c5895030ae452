/*
 * Builds aggregation keys that group flow records by their pair of source and destination IPv4
 * subnets, along with the fields the shared path-resolution helper adds. The two subnets are put
 * in a fixed order, so traffic in both directions of a conversation lands on one key. The template
 * and the required-id sets are static and computed once. isSupported checks a record against the
 * id set for its flow version. getKeyExtractor returns a function that turns each record's
 * addresses into network addresses by their masks and writes them, ordered, into one reused
 * builder.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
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
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexSrcDstBidirPairSubnetKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
            .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
            .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.SRC_MASK)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.DST_MASK)
            .build();
    /**
     * Maps each id to its info element for the key template; every extractor's builder gets this
     * map together with the template.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    private static final ImmutableSet<InfoElementId> REQ_ID;
    private static final ImmutableSet<InfoElementId> REQ_ID_V9;

    static {
        // The required ids are every field of the key template except exporter id and direction,
        // which incoming records do not have to carry.
        ImmutableSetBuilder<InfoElementId> reqIdBuilder = new ImmutableSetBuilder<>();
        reqIdBuilder.addAll(KEY_TEMPLATE.getInfoElementIds());
        reqIdBuilder.remove(SnmpInfoElements.EXPORTER_ID.getId());
        reqIdBuilder.remove(SnmpInfoElements.DIRECTION.getId());
        REQ_ID = reqIdBuilder.freeze();
        // The same ids translated into their NetFlow v9 forms, so v9 records are checked against
        // v9 field ids.
        REQ_ID_V9 = REQ_ID.stream().map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id)).collect(ImmutableCollectors.toImmutableSet());
    }

    @Override
    public PathResolutionFlexSrcDstBidirPairSubnetKeyMaker makeNew() {
        // The instance holds only static state, so it returns itself rather than a copy; per-use
        // state lives in each extractor's builder.
        return this;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // IPFIX records are checked against REQ_ID; a record of any other flow version is checked
        // against the v9 set.
        return flexDataRecord.hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? REQ_ID : REQ_ID_V9);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Only the IPFIX ids are reported here, whatever version the records have.
        return REQ_ID;
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // One builder per extractor, reused for every record that extractor turns into a key.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP);

        return dataRecord -> {
            try {
                FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

                Ipv4Address srcAddress = NetFlowEntryBusinessLogic.getSrcIpAddress(dataRecord).getIpv4Address();
                // The mask is read with the info element for the record's own flow version, and
                // its value is used as the prefix length below.
                UnsignedByte srcMask = dataRecord.readFieldValue(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.SRC_MASK : SnmpInfoElementsV9.SRC_MASK);
                Ipv4Address srcSubnet = Ipv4Subnet.getSafeNetworkAddress(srcAddress, srcMask.shortValue());

                Ipv4Address dstAddress = NetFlowEntryBusinessLogic.getDstIpAddress(dataRecord).getIpv4Address();
                UnsignedByte dstMask = dataRecord.readFieldValue(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DST_MASK : SnmpInfoElementsV9.DST_MASK);
                Ipv4Address dstSubnet = Ipv4Subnet.getSafeNetworkAddress(dstAddress, dstMask.shortValue());

                int sourceValue = srcSubnet.getValue();
                int destinationValue = dstSubnet.getValue();

                // The shared helper fills the path-related fields from the record first; the four
                // subnet fields are added after it.
                PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
                // order the subnet pair so both directions of a conversation share the same key
                if (sourceValue < destinationValue
                        || (sourceValue == destinationValue && srcMask.shortValue() < dstMask.shortValue())) {
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_SRC_ADDR.getId(), srcSubnet);
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.SRC_MASK.getId(), srcMask);
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_DST_ADDR.getId(), dstSubnet);
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.DST_MASK.getId(), dstMask);
                } else {
                    // Swapped: the destination subnet and mask go into the source fields and the
                    // other way round, so the key records the ordered pair, not the flow's
                    // direction.
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_SRC_ADDR.getId(), dstSubnet);
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.SRC_MASK.getId(), dstMask);
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_DST_ADDR.getId(), srcSubnet);
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.DST_MASK.getId(), srcMask);
                }

                return dataRecordBuilder.build();

            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                LOGGER.error("invalid records sizes for the key", e);
                // Clearing drops any values already added for this record, so they do not carry
                // into the next key made with the same builder; null means this record yields no
                // key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
