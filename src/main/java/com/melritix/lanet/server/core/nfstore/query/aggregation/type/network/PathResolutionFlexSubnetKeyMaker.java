/*
 * Builds aggregation keys that group flow records by subnet for path resolution. The constructor's
 * three flags pick one of three static key templates and the address and mask elements written
 * into it, while isDst alone picks whether the source or destination address and mask are read
 * from each record. isSupported checks that a record has the needed fields, using NetFlow v9 ids
 * for any non-IPFIX record. getKeyExtractor returns a function that fills one reused builder per
 * record and returns the built key, or logs and returns null when the record's data is invalid.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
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

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DIRECTION;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DST_MASK;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.EXPORTER_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERFACE_INDEX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.IPV4_DST_ADDR;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.IPV4_SRC_ADDR;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_MASK_COMBINED;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.OUTPUT_SNMP;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.SRC_MASK;

public class PathResolutionFlexSubnetKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each key template starts with the same four fields (exporter, input interface, output
     * interface and direction) and differs only in the last two, the address and mask elements the
     * subnet is stored under.
     */
    private static final Template SRC_KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(EXPORTER_ID)
            .addFieldWithMaxLength(INTERFACE_INDEX)
            .addFieldWithMaxLength(OUTPUT_SNMP)
            .addFieldWithMaxLength(DIRECTION)
            .addFieldWithMaxLength(IPV4_SRC_ADDR)
            .addFieldWithMaxLength(SRC_MASK)
            .build();

    private static final Template DST_KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(EXPORTER_ID)
            .addFieldWithMaxLength(INTERFACE_INDEX)
            .addFieldWithMaxLength(OUTPUT_SNMP)
            .addFieldWithMaxLength(DIRECTION)
            .addFieldWithMaxLength(IPV4_DST_ADDR)
            .addFieldWithMaxLength(DST_MASK)
            .build();

    /**
     * Used whenever isCombinedSubnet is set, regardless of isDstTemplate.
     */
    private static final Template COMBINED_KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(EXPORTER_ID)
            .addFieldWithMaxLength(INTERFACE_INDEX)
            .addFieldWithMaxLength(OUTPUT_SNMP)
            .addFieldWithMaxLength(DIRECTION)
            .addFieldWithMaxLength(LIVEACTION_IPV4_ADDR_COMBINED)
            .addFieldWithMaxLength(LIVEACTION_MASK_COMBINED)
            .build();

    /**
     * Required ids are kept in IPFIX numbering, and the V9 sets below map each id through
     * SnmpInfoElements so isSupported can check NetFlow v9 records. Neither set includes the
     * exporter id or direction.
     */
    private static final ImmutableSet<InfoElementId> DST_REQUIRED_IDS = CollectionUtils.toImmutableSet(INTERFACE_INDEX.getId(), OUTPUT_SNMP.getId(), IPV4_DST_ADDR.getId(), DST_MASK.getId());

    private static final ImmutableSet<InfoElementId> DST_REQUIRED_IDS_V9 = DST_REQUIRED_IDS.stream()
            .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
            .collect(ImmutableCollectors.toImmutableSet());

    private static final ImmutableSet<InfoElementId> REQUIRED_IDS = CollectionUtils.toImmutableSet(INTERFACE_INDEX.getId(), OUTPUT_SNMP.getId(), IPV4_SRC_ADDR.getId(), SRC_MASK.getId());

    private static final ImmutableSet<InfoElementId> REQUIRED_IDS_V9 = REQUIRED_IDS.stream()
            .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
            .collect(ImmutableCollectors.toImmutableSet());

    /**
     * Chooses which address and mask are read from the incoming record.
     */
    private final boolean isDst;
    /**
     * Chooses which template and fields the subnet is written to, and is ignored when
     * isCombinedSubnet is true.
     */
    private final boolean isDstTemplate;
    private final boolean isCombinedSubnet;

    private final Template keyTemplate;
    private final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;

    private final InfoElement<Ipv4Address> writableIpInfoElement;
    private final InfoElement<UnsignedByte> writableMaskInfoElement;

    /**
     * Defaults to writing into the destination template.
     */
    public PathResolutionFlexSubnetKeyMaker(boolean isDst) {
        this(isDst, true);
    }

    /**
     * Defaults to a non-combined key.
     */
    public PathResolutionFlexSubnetKeyMaker(boolean isDst, boolean isDstTemplate) {
        this(isDst, isDstTemplate, false);
    }

    public PathResolutionFlexSubnetKeyMaker(boolean isDst, boolean isDstTemplate, boolean isCombinedSubnet) {
        this.isDst = isDst;
        this.isDstTemplate = isDstTemplate;
        this.isCombinedSubnet = isCombinedSubnet;

        // The read side and the write side are independent. For example, isDst=true,
        // isDstTemplate=false and isCombinedSubnet=false reads the destination address and mask
        // but writes them as IPV4_SRC_ADDR and SRC_MASK in SRC_KEY_TEMPLATE.
        if (this.isDstTemplate && !this.isCombinedSubnet) {
            this.writableIpInfoElement = IPV4_DST_ADDR;
            this.writableMaskInfoElement = DST_MASK;
        } else if (this.isCombinedSubnet) {
            this.writableIpInfoElement = LIVEACTION_IPV4_ADDR_COMBINED;
            this.writableMaskInfoElement = LIVEACTION_MASK_COMBINED;
        } else {
            this.writableIpInfoElement = IPV4_SRC_ADDR;
            this.writableMaskInfoElement = SRC_MASK;
        }

        if (this.isDstTemplate && !this.isCombinedSubnet) {
            this.keyTemplate = DST_KEY_TEMPLATE;
        } else if (this.isCombinedSubnet) {
            this.keyTemplate = COMBINED_KEY_TEMPLATE;
        } else {
            this.keyTemplate = SRC_KEY_TEMPLATE;
        }
        // Id-to-element map for the chosen template, handed to every DataRecordBuilder this
        // instance creates.
        this.keyTemplateMap = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(this.keyTemplate));
    }

    @Override
    public PathResolutionFlexSubnetKeyMaker makeNew() {
        // Passes the same three flags, so the copy picks the same template and fields; the
        // templates themselves are shared statics.
        return new PathResolutionFlexSubnetKeyMaker(this.isDst, this.isDstTemplate, this.isCombinedSubnet);
    }

    @Override
    public Template getKeyTemplate() {
        return keyTemplate;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        if (isDst) {
            // Any flow version other than IPFIX is checked against the NetFlow v9 ids.
            return flexDataRecord.hasInfoElementIds((flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX) ? DST_REQUIRED_IDS : DST_REQUIRED_IDS_V9);
        } else {
            return flexDataRecord.hasInfoElementIds((flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX) ? REQUIRED_IDS : REQUIRED_IDS_V9);
        }
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        if (isDst) {
            return DST_REQUIRED_IDS;
        } else {
            return REQUIRED_IDS;
        }
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // One builder is created per extractor, and every record passed to the returned function
        // reuses it, so the function carries state across calls.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, keyTemplateMap, true);

        return dataRecord -> {
            try {
                // The path-resolution helper fills the builder from the record first, and this
                // method then sets only the subnet address and mask fields.
                PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);


                final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

                Ipv4Address subnet = null;
                UnsignedByte mask = null;
                if (isDst) {
                    Ipv4Address address = NetFlowEntryBusinessLogic.getDstIpAddress(dataRecord).getIpv4Address();
                    // The mask element is picked by flow version, again treating every non-IPFIX
                    // version as v9, and its value is passed as a short to
                    // Ipv4Subnet.getSafeNetworkAddress together with the address to get the
                    // subnet.
                    mask = dataRecord.readFieldValue((flowVersion == FlowVersion.IPFIX) ? DST_MASK : SnmpInfoElementsV9.DST_MASK);
                    subnet = Ipv4Subnet.getSafeNetworkAddress(address, mask.shortValue());
                } else {
                    Ipv4Address address = NetFlowEntryBusinessLogic.getSrcIpAddress(dataRecord).getIpv4Address();
                    mask = dataRecord.readFieldValue((flowVersion == FlowVersion.IPFIX) ? SRC_MASK : SnmpInfoElementsV9.SRC_MASK);
                    subnet = Ipv4Subnet.getSafeNetworkAddress(address, mask.shortValue());
                }

                // The mask is written as read from the record, next to the computed subnet, into
                // the fields chosen in the constructor.
                dataRecordBuilder.addFieldValue(writableIpInfoElement.getId(), subnet);
                dataRecordBuilder.addFieldValue(writableMaskInfoElement.getId(), mask);

                return dataRecordBuilder.build();
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                LOGGER.error("invalid records sizes for the key", e);
                // Clearing drops any fields already added for this record so they do not carry
                // into the next key built by the same builder; null tells the caller no key was
                // produced.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
