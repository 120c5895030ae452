package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexMulticastTrafficKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Template KEY_TEMPLATE =
            new Template.Builder(FlowVersion.IPFIX, 1)
                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DEVICE_SITE)
                    .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
                    .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
                    .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP =
            CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST =
            CollectionUtils.toImmutableList(SnmpInfoElements.DST_TOS.getId(), SnmpInfoElements.SRC_TOS.getId(), SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());
    private static final ImmutableList<InfoElementId> V9_REQUIRED_ID_LIST =
            CollectionUtils.toImmutableList(SnmpInfoElementsV9.SRC_TOS.getId(), SnmpInfoElementsV9.DST_TOS.getId(), SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS.getId());

    private static final String MULTICAST_ADDRESS = "224.0.0.0";
    private static final Ipv4Subnet MULTICAST_SUBNET = new Ipv4Subnet(new Ipv4Address(MULTICAST_ADDRESS), 4);

    /**
     * Null until setServices is called; the key extractor dereferences it without a check.
     */
    private Extractor<DeviceSerial, String> siteNameExtractor;


    @Override
    public FlexMulticastTrafficKeyMaker makeNew() {
        // The fresh instance has no site lookup, so setServices has to be called on it too.
        return new FlexMulticastTrafficKeyMaker();
    }

    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        // Replaces any earlier lookup with one built from the given properties.
        siteNameExtractor = EntityPropertiesLookups.deviceToSiteNameOrDefault(userDefinedEntityProperties);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        if (flowVersion == FlowVersion.IPFIX) {
            return flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_ID_LIST);
        } else {
            return flexDataRecord.hasAnyInfoElementIds(V9_REQUIRED_ID_LIST);
        }
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Only the destination address is required here, while isSupported checks the ToS and DSCP
        // ids.
        return CollectionUtils.toImmutableSet(SnmpInfoElements.IPV4_DST_ADDR.getId());
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder per extractor, shared by every record passed to the lambda.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return flexDataRecord -> {

            try {
                final Ipv4Address dstAddress = DataRecordExtractors.DEST_IPV4_ADDRESS.extract(flexDataRecord.getDataRecord());
                // Records that are not multicast, or have no address, return before anything is
                // written to the builder, so this path needs no clearing.
                if (dstAddress == null || !MULTICAST_SUBNET.containsAddress(dstAddress)) {
                    return null;
                }

                final ExporterId exporterId = flexDataRecord.getExporterId();
                // The exporter id, turned into a device serial, picks the site, so the key carries
                // the site of the exporting device rather than of either flow endpoint.
                final String siteName = siteNameExtractor.extract(exporterId.toDeviceSerial());
                // Values are added without ids, in the template's field order: site, destination
                // address, DSCP.
                dataRecordBuilder.addFieldValue(siteName);

                dataRecordBuilder.addFieldValue(dstAddress);

                final byte dscp = DataRecordExtractors.DSCP_VALUE.extract(flexDataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(new UnsignedByte(dscp));

                return dataRecordBuilder.build();

            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);

                // Clearing drops the fields already added, so they do not leak into the next
                // record's key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
