/*
 * Builds an aggregation key from the directional source and destination subnets of a flow record,
 * so traffic from A to B and traffic from B to A land in separate keys. The extractor lambda reads
 * each address and its mask, reduces the address to a subnet, and writes the subnet and mask for
 * both sides into a four-field IPFIX key record. It does this through one builder that is reused
 * across calls. Read or write failures are logged and yield null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSrcDstPairSubnetKeyMaker implements FlexKeyMaker
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Field order of the key is source subnet, source mask, destination subnet, destination mask,
     * all under IPFIX element ids.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.SRC_MASK)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.DST_MASK).build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    @Override
    public FlexSrcDstPairSubnetKeyMaker makeNew()
    {
        // The instance holds no state, so returning itself is enough for each new user.
        return this;
    }

    @Override
    public Template getKeyTemplate()
    {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord)
    {
        // No record is rejected here; missing fields surface as exceptions in the extractor.
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds()
    {
        return CollectionUtils.toImmutableSet(new InfoElementId[]{
                SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                SnmpInfoElements.IPV4_DST_ADDR.getId(),
                SnmpInfoElements.SRC_MASK.getId(),
                SnmpInfoElements.DST_MASK.getId()});
    }

    @Override
    public KeyExtractor getKeyExtractor()
    {
        // One builder is made per extractor and shared by every invocation of the lambda below.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord ->
        {
            try
            {
                final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
                final Ipv4Address srcAddress = NetFlowEntryBusinessLogic.getSrcIpAddress(dataRecord).getIpv4Address();
                // The mask element is chosen by the record's own flow version: IPFIX ids for
                // IPFIX, NetFlow v9 ids otherwise.
                final UnsignedByte srcMask = dataRecord.readFieldValue(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.SRC_MASK : SnmpInfoElementsV9.SRC_MASK);
                final Ipv4Address srcSubnet = Ipv4Subnet.getSafeNetworkAddress(srcAddress, srcMask.shortValue());

                final Ipv4Address dstAddress = NetFlowEntryBusinessLogic.getDstIpAddress(dataRecord).getIpv4Address();
                final UnsignedByte dstMask = dataRecord.readFieldValue(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DST_MASK : SnmpInfoElementsV9.DST_MASK);
                final Ipv4Address dstSubnet = Ipv4Subnet.getSafeNetworkAddress(dstAddress, dstMask.shortValue());

                // Sides are written as read, with no ordering, so the key keeps the flow's
                // direction.
                dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_SRC_ADDR.getId(), srcSubnet);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.SRC_MASK.getId(), srcMask);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_DST_ADDR.getId(), dstSubnet);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.DST_MASK.getId(), dstMask);


                return dataRecordBuilder.build();
            }
            catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e)
            {
                LOGGER.error("invalid records sizes for the key", e);
                // Resets the shared builder so a half-filled key is not carried into the next
                // call.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
