/*
 * Builds a four-field audit key of source site, destination site, application name and DSCP for
 * each flow record. The site names come from an embedded FlexSiteAddressPairKeyMaker and the
 * application name from a combined extractor, both wired in by setServices. Before that call, the
 * application extractor yields the unknown application. isSupported checks records by flow version
 * against ToS and DSCP element ids, and getRequiredIds asks for both IPv4 endpoint addresses.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSiteAddressPairApplicationDscpAuditKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Template KEY_TEMPLATE =
            new Template.Builder(FlowVersion.IPFIX, 1)
                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
                    .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
                    .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
                    .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP =
            CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST =
            CollectionUtils.toImmutableList(
                    SnmpInfoElements.DST_TOS.getId(),
                    SnmpInfoElements.SRC_TOS.getId(),
                    SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());
    private static final ImmutableList<InfoElementId> V9_REQUIRED_ID_LIST =
            CollectionUtils.toImmutableList(
                    SnmpInfoElementsV9.SRC_TOS.getId(),
                    SnmpInfoElementsV9.DST_TOS.getId(),
                    SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS.getId());
    /**
     * Used only for its source and destination site name lookups; its services come from
     * setServices, which forwards them.
     */
    private final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);
    /**
     * Starts as the unknown-application extractor, so keys built before setServices carry that
     * name instead of a null. Being transient, it is skipped by Java serialization.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    @Override
    public FlexSiteAddressPairApplicationDscpAuditKeyMaker makeNew() {
        // The new instance starts without services: its application extractor is the unknown
        // default and its site key maker is unconfigured, so setServices must be called on it as
        // well.
        return new FlexSiteAddressPairApplicationDscpAuditKeyMaker();
    }

    public void setServices(PortAssignmentsManager portAssignmentsManager,
                            CustomApplicationResolver customApplicationResolver,
                            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                            UserDefinedEntityProperties userDefinedEntityProperties,
                            SiteResolver siteResolver) {
        // All seven arguments are checked before either field is touched.
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(viptelaDpiApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);
        ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(siteResolver);

        // The combined extractor is built from the custom, DPI and dynamic resolvers, the port
        // assignments and the id-to-name map, with its last argument passed as null.
        this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
                customApplicationResolver,
                viptelaDpiApplicationResolver,
                dynamicCustomApplicationResolver,
                portAssignmentsManager,
                combinedNbarIdIntToNameMap,
                null);
        // The same properties and site resolver also configure the embedded site pair key maker.
        this.siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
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
        // Both IPv4 addresses are required, while the ToS and DSCP elements are only checked
        // through isSupported.
        return CollectionUtils.toImmutableSet(
                SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                SnmpInfoElements.IPV4_DST_ADDR.getId());
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder per extractor, reused across records; fields are set by element id rather
        // than by position.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return (flexDataRecord) -> {
            try {
                String sourceSite = siteAddressPairKeyMaker.extractSourceSiteName(flexDataRecord);
                String destinationSite = siteAddressPairKeyMaker.extractDestSiteName(flexDataRecord);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destinationSite);

                // Only the derived application's name enters the key, so distinct applications
                // that share a name fall into one group.
                String applicationName = combinedApplicationExtractor.extract(flexDataRecord).getName();
                dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);

                // DSCP is the upper six bits of the ToS byte
                byte tosByte = NetFlowEntryBusinessLogic.getTos(flexDataRecord);
                // Masking with 0xFF undoes sign extension. ToS 0xB8 is the byte -72, which masks
                // to 184 and shifts to 46. Shifting -72 directly would give -18, stored as 238.
                int tosInt = tosByte & 0xFF;
                // The shift drops the two low ToS bits, so the result is at most 255 >> 2 = 63 and
                // always fits the byte cast.
                byte dscp = (byte) (tosInt >> 2);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte(dscp));

                return dataRecordBuilder.build();

            } catch (InvalidDataException e) {
                // The error is logged and the builder cleared, so site or application values
                // already added do not carry into the next key.
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
