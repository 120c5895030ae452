/*
 * Builds a single-subnet aggregation key from either the source or the destination side of a flow
 * record. The constructor fixes two independent choices. isDst decides which side is read, while
 * isDstTemplate and isCombinedSubnet decide which pair of IPFIX elements, and so which two-field
 * template, the subnet and mask are written into. getKeyExtractor returns a lambda that reads the
 * chosen address and mask, reduces the address to its subnet and builds the key through one
 * builder reused across calls. When a field cannot be read or written, the lambda logs the error
 * and returns null.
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSubnetKeyMaker implements FlexKeyMaker
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * There are three fixed two-field layouts: source, destination, and combined address with
     * mask; the constructor picks one per instance.
     */
    private static final Template SRC_KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.SRC_MASK)
            .build();
    private static final Template DST_KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.DST_MASK)
            .build();
    private static final Template COMBINED_KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_MASK_COMBINED)
            .build();

    /**
     * Selects the side read from the input record; it is also the only input to getRequiredIds.
     */
    private final boolean isDst;
    /**
     * Requests the destination layout; it is ignored when isCombinedSubnet is set.
     */
    private final boolean isDstTemplate;
    private final boolean isCombinedSubnet;
    private final Template keyTemplate;
    private final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;
    /**
     * Element ids the extractor writes the subnet and mask under, matching the chosen keyTemplate.
     */
    private final InfoElement<Ipv4Address> writableIpInfoElement;
    private final InfoElement<UnsignedByte> writableMaskInfoElement;

    public FlexSubnetKeyMaker(final boolean isDst)
    {
        // Defaults to the destination layout, so new FlexSubnetKeyMaker(false) reads the source
        // subnet but stores it in the destination address and mask fields.
        this(isDst, true);
    }

    public FlexSubnetKeyMaker(final boolean isDst, final boolean isDstTemplate)
    {
        this(isDst, isDstTemplate, false);
    }

    public FlexSubnetKeyMaker(final boolean isDst, final boolean isDstTemplate, final boolean isCombinedSubnet)
    {
        this.isDst = isDst;
        this.isDstTemplate = isDstTemplate;
        this.isCombinedSubnet = isCombinedSubnet;

        // The combined flag wins over the destination flag. (true, true, true) and (false, false,
        // true) both use the combined layout, (x, true, false) uses the destination layout and (x,
        // false, false) the source layout.
        if (isDstTemplate && !isCombinedSubnet)
        {
            this.writableIpInfoElement = SnmpInfoElements.IPV4_DST_ADDR;
            this.writableMaskInfoElement = SnmpInfoElements.DST_MASK;
            this.keyTemplate = DST_KEY_TEMPLATE;
        }
        else if (isCombinedSubnet)
        {
            this.writableIpInfoElement = SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED;
            this.writableMaskInfoElement = SnmpInfoElements.LIVEACTION_MASK_COMBINED;
            this.keyTemplate = COMBINED_KEY_TEMPLATE;
        }
        else
        {
            this.writableIpInfoElement = SnmpInfoElements.IPV4_SRC_ADDR;
            this.writableMaskInfoElement = SnmpInfoElements.SRC_MASK;
            this.keyTemplate = SRC_KEY_TEMPLATE;
        }
        // Derived from whichever template was picked, so the builder and the template always
        // describe the same two fields.
        this.keyTemplateMap = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(this.keyTemplate));
    }

    @Override
    public FlexSubnetKeyMaker makeNew()
    {
        // This instance carries configuration, so a copy with the same three flags is made rather
        // than sharing this object.
        return new FlexSubnetKeyMaker(this.isDst, this.isDstTemplate, this.isCombinedSubnet);
    }

    @Override
    public Template getKeyTemplate()
    {
        return keyTemplate;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord)
    {
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds()
    {
        // Depends only on the side read, not on the output layout; a new mutable set is returned
        // on every call.
        if (isDst)
        {
            return new HashSet<>(Arrays.asList(SnmpInfoElements.IPV4_DST_ADDR.getId(), SnmpInfoElements.DST_MASK.getId()));
        }
        return new HashSet<>(Arrays.asList(SnmpInfoElements.IPV4_SRC_ADDR.getId(), SnmpInfoElements.SRC_MASK.getId()));
    }

    @Override
    public KeyExtractor getKeyExtractor()
    {
        // One builder is made per extractor and shared by all calls of the returned lambda.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(this.keyTemplate, this.keyTemplateMap, true);
        return dataRecord ->
        {
            try
            {
                Ipv4Address subnet = null;
                UnsignedByte mask = null;
                final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
                if (this.isDst)
                {
                    final Ipv4Address address = NetFlowEntryBusinessLogic.getDstIpAddress(dataRecord).getIpv4Address();
                    // IPFIX records use the IPFIX mask ids and others the NetFlow v9 ids, while
                    // the key is always written with the IPFIX ids chosen in the constructor.
                    mask = dataRecord.readFieldValue(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DST_MASK : SnmpInfoElementsV9.DST_MASK);
                    subnet = Ipv4Subnet.getSafeNetworkAddress(address, mask.shortValue());
                }
                else
                {
                    final Ipv4Address address = NetFlowEntryBusinessLogic.getSrcIpAddress(dataRecord).getIpv4Address();
                    mask = dataRecord.readFieldValue(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.SRC_MASK : SnmpInfoElementsV9.SRC_MASK);
                    subnet = Ipv4Subnet.getSafeNetworkAddress(address, mask.shortValue());
                }
                // Written under the elements chosen in the constructor, which may belong to the
                // other side than the one read.
                dataRecordBuilder.addFieldValue(writableIpInfoElement.getId(), subnet);
                dataRecordBuilder.addFieldValue(writableMaskInfoElement.getId(), mask);
                return dataRecordBuilder.build();
            }
            catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e)
            {
                LOGGER.error("invalid records sizes for the key", e);
                // Clears the values already added for this record so they do not remain in the
                // shared builder for the next one.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
