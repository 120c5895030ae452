/*
 * Builds aggregation keys for flex flow records from exporter, interface pair, direction, source
 * and destination site with their matched IP range, next hop, VXX id, application name and DSCP.
 * The extractor returned by getKeyExtractor fills one reusable DataRecordBuilder shaped by
 * KEY_TEMPLATE for each record. When an AVC server address is present, that address decides
 * whether the interfaces and site addresses are used as recorded or swapped; otherwise a shared
 * path-resolution helper fills the path fields. setServices must run before extraction so that the
 * application extractor and the site key maker have their resolvers.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteAddressLookup;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Field order here fixes the layout of every key, and each field is reserved at its maximum
     * length; the extractor fills the fields by id, so each id written below must appear in this
     * template.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
            .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
            .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE_IP_MAPPING_ENTITY)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE_IP_MAPPING_ENTITY)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_NEXT_HOP)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VXX_ID)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .build();

    /**
     * Id-to-element lookup for the key fields, handed to every DataRecordBuilder created for this
     * template.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * A record missing either the input interface index or the output interface cannot be keyed,
     * so isSupported rejects it.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(SnmpInfoElements.INTERFACE_INDEX.getId(),
            SnmpInfoElements.OUTPUT_SNMP.getId());
    /**
     * The same two ids translated into NetFlow v9 numbering, because v9 records carry different
     * ids for the same fields.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream()
            .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
            .collect(ImmutableCollectors.toImmutableSet());

    /**
     * Written as the IP-mapping entity when a site lookup matched no address range.
     */
    private static final String UNKNOWN = "unknown";

    /**
     * Resolves source and destination sites from record addresses; it gets its entity properties
     * and site resolver only through setServices.
     */
    private final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);

    /**
     * Until setServices replaces it, application names come from this default extractor.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    @Override
    public PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker makeNew() {
        return new PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker();
    }

    /**
     * Null-checks every service except applicationProjectionFilter, which goes unchecked straight
     * into the extractor factory; then builds the combined application extractor and configures
     * the site key maker.
     */
    public void setServices(PortAssignmentsManager portAssignmentsManager,
            CustomApplicationResolver customApplicationResolver,
            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
            Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
            ApplicationProjectionFilter applicationProjectionFilter,
            UserDefinedEntityProperties userDefinedEntityProperties,
            SiteResolver siteResolver) {
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(viptelaDpiApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);
        ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(siteResolver);

        combinedApplicationExtractor = FlexDataRecordApplicationExtractors
                .extractCombinedApplication(customApplicationResolver, viptelaDpiApplicationResolver,
                        dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap,
                        applicationProjectionFilter);

        siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        // Any flow version other than IPFIX is checked against the NetFlow v9 ids.
        return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Always reports the IPFIX ids, whatever flow version a record uses.
        return REQ_ID;
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // Created once and reused by every call of the returned lambda, so a failed call clears it
        // to drop the fields already added for that record.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return dataRecord -> {
            try {
                FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
                // Three states: null when the record has no AVC server address, true when the
                // server is the flow source, false when it is not.
                Boolean isRegularAvcPath = null;
                Ipv4Address avcServerAddress = dataRecord
                        .readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ?
                                SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS :
                                SnmpInfoElementsV9.AVC_IPV4_SERVER_ADDRESS);
                if (avcServerAddress != null) {
                    Ipv4Address srcAddress = dataRecord
                            .readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ?
                                    SnmpInfoElements.IPV4_SRC_ADDR :
                                    SnmpInfoElementsV9.IPV4_SRC_ADDR);
                    isRegularAvcPath = avcServerAddress.equals(srcAddress);
                }

                if (isRegularAvcPath == null) {
                    // Without an AVC server address the path fields are filled by the shared
                    // path-resolution helper instead of the two branches below.
                    PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
                } else if (isRegularAvcPath) {
                    // Server is the source: input and output interfaces are copied as recorded,
                    // reading the id that matches the record's flow version.
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), dataRecord
                            .readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ?
                                    SnmpInfoElements.INTERFACE_INDEX :
                                    SnmpInfoElementsV9.INTERFACE_INDEX));
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(), dataRecord
                            .readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ?
                                    SnmpInfoElements.OUTPUT_SNMP :
                                    SnmpInfoElementsV9.OUTPUT_SNMP));
                    // Direction is forced to ingress rather than read from the record.
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(),
                            new UnsignedByte(NFDataDirection.INGRESS.getFlowDataValue()));
                } else {
                    // the server is not the source: input and output interfaces are swapped
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), dataRecord
                            .readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ?
                                    SnmpInfoElements.OUTPUT_SNMP :
                                    SnmpInfoElementsV9.OUTPUT_SNMP));
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(), dataRecord
                            .readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ?
                                    SnmpInfoElements.INTERFACE_INDEX :
                                    SnmpInfoElementsV9.INTERFACE_INDEX));
                    // Direction is ingress here too; the orientation is carried by the swapped
                    // interfaces.
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(),
                            new UnsignedByte(NFDataDirection.INGRESS.getFlowDataValue()));
                }

                SiteAddressLookup sourceSite;
                SiteAddressLookup destSite;
                // When the server is not the source, site lookup takes the AVC server address as
                // the source and the AVC client address as the destination instead of the record's
                // own addresses, matching the swapped interfaces.
                if (isRegularAvcPath != null && !isRegularAvcPath) {
                    Ipv4Address avcClientAddress = dataRecord
                            .readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ?
                                    SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS :
                                    SnmpInfoElementsV9.AVC_IPV4_CLIENT_ADDRESS);
                    // The lambdas ignore the record they receive and return the captured AVC
                    // address.
                    sourceSite = siteAddressPairKeyMaker.extractSourceSiteAddressLookup(dataRecord, r -> avcServerAddress);
                    destSite = siteAddressPairKeyMaker.extractDestSiteAddressLookup(dataRecord, r -> avcClientAddress);
                } else {
                    // No AVC data, or the server is already the source: sites come from the
                    // record's own source and destination addresses.
                    sourceSite = siteAddressPairKeyMaker.extractSourceSiteAddressLookup(dataRecord);
                    destSite = siteAddressPairKeyMaker.extractDestSiteAddressLookup(dataRecord);
                }

                IpAddressRange srcIpRangeEntityIdMatch = sourceSite.getAddressRange();
                IpAddressRange dstIpRangeEntityIdMatch = destSite.getAddressRange();
                // A lookup with no matched range yields "unknown"; a matched range is stored in
                // its formatted text form.
                String srcIpRangeEntityIdMatchName = (srcIpRangeEntityIdMatch != null ? srcIpRangeEntityIdMatch.format() : UNKNOWN);
                String dstIpRangeEntityIdMatchName = (dstIpRangeEntityIdMatch != null ? dstIpRangeEntityIdMatch.format() : UNKNOWN);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite.getSiteName());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE_IP_MAPPING_ENTITY.getId(), srcIpRangeEntityIdMatchName);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destSite.getSiteName());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE_IP_MAPPING_ENTITY.getId(), dstIpRangeEntityIdMatchName);

                // Next hop, VXX id and DSCP are read from the wrapped data record, while the
                // application extractor below takes the flex record itself.
                Ipv4Address nextHopIp = DataRecordExtractors.NEXT_HOP_IPV4_ADDRESS_OR_INVALID_VALUE.extract(dataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_NEXT_HOP.getId(), nextHopIp);

                UnsignedLong vxxId = DataRecordExtractors.COMBINED_VXX_ID_OR_INVALID_VALUE.extract(dataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_VXX_ID.getId(), vxxId);

                // The application name depends on the extractor installed by setServices.
                String applicationName = combinedApplicationExtractor.extract(dataRecord).getName();
                dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);

                UnsignedByte dscpValue = DataRecordExtractors.DSCP_OR_INVALID_VALUE.extract(dataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), dscpValue);

                // Every key field has been written by this point, whichever path branch was taken
                // above.
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                // A record that cannot be keyed is logged and returned as null, and the cleared
                // builder is ready for the next record.
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
