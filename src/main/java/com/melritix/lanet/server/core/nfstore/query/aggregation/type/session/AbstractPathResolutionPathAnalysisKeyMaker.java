/*
 * Builds the common part of a path-analysis key: a sixteen-field IPFIX template and a method that
 * fills those same sixteen fields, in the same order, from one flex record.
 * addBaseFieldsToDataRecordBuilder reads addresses, interfaces, direction, protocol, sites,
 * application and overlay identifiers, and puts a fallback value in any field the record does not
 * carry. When the record has an AVC server address that differs from its source address, the
 * method re-orients the key so the server becomes the source. It also swaps the interface indexes
 * and resolves sites from the swapped addresses. setServices must run before records are
 * processed: it replaces the placeholder application extractor and gives the site key maker its
 * resolvers. Until then, application names come from UNKNOWN_APPLICATION.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.NFConstants;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.FlexDataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Objects;

public abstract class AbstractPathResolutionPathAnalysisKeyMaker
        implements PathResolutionFlexKeyMaker {
    /**
     * Zero byte used as the stored value when a record has no protocol or DSCP.
     */
    private static final UnsignedByte INVALID_UNSIGNED_BYTE = new UnsignedByte((byte) 0);
    /**
     * Address built from the integer 0, written in place of a source or destination that cannot be
     * read as IPv4.
     */
    private static final Ipv4Address MISSING_ADDRESS = new Ipv4Address(0);

    /**
     * Reads the source address and converts it to IPv4; if the chain yields no value the result is
     * MISSING_ADDRESS, so extract never hands back null to the key builder.
     */
    private static final Extractor<DataRecord, Ipv4Address> srcIpExtractor =
            DataRecordExtractors.SOURCE_IP_ADDRESS
                    .andThen(GeneralExtractors.IP_ADDRESS_TO_IPV4_ADDRESS)
                    .orElseValue(MISSING_ADDRESS);

    private static final Extractor<DataRecord, Ipv4Address> dstIpExtractor =
            DataRecordExtractors.DEST_IP_ADDRESS
                    .andThen(GeneralExtractors.IP_ADDRESS_TO_IPV4_ADDRESS)
                    .orElseValue(MISSING_ADDRESS);

    private static final Extractor<DataRecord, UnsignedByte> dscpExtractor =
            DataRecordExtractors.DSCP_UNSIGNED_BYTE
                    .orElseValue(INVALID_UNSIGNED_BYTE);

    /**
     * The VXX, group policy, SGT and flow id extractors below each substitute an NFConstants
     * invalid value for an absent field, keeping every key slot filled.
     */
    private static final Extractor<DataRecord, UnsignedLong> vxxExtractor =
            DataRecordExtractors.COMBINED_VXX_ID
                    .orElseValue(NFConstants.INVALID_UNSIGNED_LONG);

    private static final Extractor<DataRecord, UnsignedShort> groupPolicyExtractor =
            DataRecordExtractors.extractInfoElement(SnmpInfoElements.LIVEACTION_VXLAN_GROUP_POLICY_ID)
                    .orElseValue(NFConstants.INVALID_UNSIGNED_SHORT);

    private static final Extractor<DataRecord, UnsignedShort> sgtExtractor =
            DataRecordExtractors.extractInfoElement(SnmpInfoElements.VXLAN_SGT)
                    .orElseValue(NFConstants.INVALID_UNSIGNED_SHORT);

    private static final Extractor<DataRecord, UnsignedLong> flowIdExtractor =
            DataRecordExtractors.extractInfoElement(SnmpInfoElements.FLOW_ID)
                    .orElseValue(NFConstants.INVALID_UNSIGNED_LONG);

    /**
     * Interface extractors read the flex record rather than its inner DataRecord and fall back to
     * the invalid unsigned integer.
     */
    private static final Extractor<FlexDataRecord, UnsignedInteger> egressInterfaceExtractor =
            FlexDataRecordExtractors.OUTPUT_SNMP
                    .orElseValue(NFConstants.INVALID_UNSIGNED_INTEGER);

    private static final Extractor<FlexDataRecord, UnsignedInteger> ingressInterfaceExtractor =
            FlexDataRecordExtractors.INTERFACE_INDEX
                    .orElseValue(NFConstants.INVALID_UNSIGNED_INTEGER);

    /**
     * Shared with subclasses; setServices must hand it its site resolvers before site names can be
     * resolved.
     */
    protected final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker =
            new FlexSiteAddressPairKeyMaker(false);

    /**
     * Starts as the UNKNOWN_APPLICATION extractor and is replaced in setServices, so keys built
     * before that call carry that placeholder's application name.
     */
    protected transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor =
            FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;


    /**
     * Returns a fresh builder on each call, so callers can add their own fields without affecting
     * other keys; the field order here must match the order in which
     * addBaseFieldsToDataRecordBuilder adds values.
     */
    protected Template.Builder getBaseTemplateBuilder() {
        return new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
                .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
                .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
                .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
                .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VXX_ID)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VXLAN_GROUP_POLICY_ID)
                .addFieldWithMaxLength(SnmpInfoElements.VXLAN_SGT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VXLAN_VNI)
                .addFieldWithMaxLength(SnmpInfoElements.FLOW_ID);
    }

    /**
     * Adds one value per template field, fixing direction, interfaces, addresses and sites
     * according to whether the record has an AVC server address and whether it equals the source;
     * throws InvalidDataException if the builder rejects a value.
     */
    protected void addBaseFieldsToDataRecordBuilder(
            final DataRecordBuilder dataRecordBuilder, final FlexDataRecord flexDataRecord)
            throws InvalidDataException {
        // IPFIX and NetFlow v9 records number the AVC server and direction elements differently,
        // so the version picks which element id to read.
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        // Three states: null when there is no AVC server address, true when the server is the
        // source, false when the server is on the other side.
        Boolean isRegularAvcPath = null;

        DataRecord dataRecord = flexDataRecord.getDataRecord();
        // A null result means the record has no AVC server field, which leaves isRegularAvcPath
        // null and the record handled as plain flow data.
        Ipv4Address avcServerAddress = (Ipv4Address)
                flexDataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX
                        ? SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS
                        : SnmpInfoElementsV9.AVC_IPV4_SERVER_ADDRESS);
        IpAddress srcIpAddress = srcIpExtractor.extract(dataRecord);
        IpAddress dstIpAddress = dstIpExtractor.extract(dataRecord);
        // When the AVC server is not the source, the addresses are reported from the server side
        if (avcServerAddress != null) {
            isRegularAvcPath = avcServerAddress.equals(srcIpAddress);
            if (!isRegularAvcPath) {
                dstIpAddress = srcIpAddress;
                srcIpAddress = avcServerAddress;
            }
        }

        UnsignedInteger egressInterface = egressInterfaceExtractor.extract(flexDataRecord);
        UnsignedInteger ingressInterface = ingressInterfaceExtractor.extract(flexDataRecord);

        dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), flexDataRecord.getExporterId().getData());
        // Without an AVC server the exported interfaces are kept, and direction is taken from the
        // record; a missing direction is stored as byte -1, which reads as 255 unsigned.
        if (isRegularAvcPath == null) {
            dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), ingressInterface);
            dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(), egressInterface);
            UnsignedByte direction = flexDataRecord.readFieldValueOrNull(
                    flowVersion == FlowVersion.IPFIX
                            ? SnmpInfoElements.DIRECTION : SnmpInfoElementsV9.DIRECTION);
            dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(),
                    Objects.requireNonNullElseGet(direction, () -> new UnsignedByte((byte) -1)));
        } else if (isRegularAvcPath) {
            dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), ingressInterface);
            dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(), egressInterface);
            dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(),
                    new UnsignedByte(NFDataDirection.INGRESS.getFlowDataValue()));
        } else {
            // Swaps ingress/egress
            dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), egressInterface);
            // Direction is also forced to INGRESS here, so every AVC key, swapped or not, shares
            // one direction value.
            dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(), ingressInterface);
            dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(),
                    new UnsignedByte(NFDataDirection.INGRESS.getFlowDataValue()));
        }

        // Protocol is read without a built-in fallback, so a missing value is replaced by the zero
        // byte on the next line.
        UnsignedByte protocolUnsignedByte = DataRecordExtractors.PROTOCOL_VALUE.extract(dataRecord);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.PROTOCOL.getId(),
                Objects.requireNonNullElse(protocolUnsignedByte, INVALID_UNSIGNED_BYTE));

        String sourceSite;
        String destSite;
        // Only the swapped case needs explicit addresses; otherwise the site key maker reads the
        // addresses from the record itself.
        if (isRegularAvcPath != null && !isRegularAvcPath) {
            // Effectively final copies are required because the lambdas below capture them, and
            // the originals were reassigned during the swap.
            IpAddress srcIpAddressFinal = srcIpAddress;
            IpAddress dstIpAddressFinal = dstIpAddress;

            // Resolve sites from the swapped addresses
            sourceSite = siteAddressPairKeyMaker.extractSourceSiteName(flexDataRecord,
                    dataRecord1 -> srcIpAddressFinal);
            destSite = siteAddressPairKeyMaker.extractDestSiteName(flexDataRecord,
                    dataRecord1 -> dstIpAddressFinal);
        } else {
            sourceSite = siteAddressPairKeyMaker.extractSourceSiteName(flexDataRecord);
            destSite = siteAddressPairKeyMaker.extractDestSiteName(flexDataRecord);
        }
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destSite);

        // These are the possibly swapped addresses, matching the sites resolved above.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_SRC_ADDR.getId(), srcIpAddress);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_DST_ADDR.getId(), dstIpAddress);
        // Uses whichever extractor setServices last installed, or the placeholder if it was never
        // called.
        String applicationName = combinedApplicationExtractor.extract(flexDataRecord).getName();
        dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), dscpExtractor.extract(dataRecord));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_VXX_ID.getId(), vxxExtractor.extract(dataRecord));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_VXLAN_GROUP_POLICY_ID.getId(), groupPolicyExtractor.extract(dataRecord));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.VXLAN_SGT.getId(), sgtExtractor.extract(dataRecord));
        // VNI is stored as text, with an empty string when the record has none, unlike the other
        // overlay fields, which use invalid numeric constants.
        Integer vni = DataRecordExtractors.VN_ID.extract(dataRecord);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_VXLAN_VNI.getId(), vni != null ? vni.toString() : "");
        UnsignedLong flowId = flowIdExtractor.extract(dataRecord);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.FLOW_ID.getId(), flowId);
    }

    /**
     * Validates the services, except the projection filter, then builds the combined application
     * extractor and wires the site resolvers into the site key maker; a null check failure leaves
     * the placeholder extractor in place.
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

        // The projection filter is passed through as given and may be null here.
        combinedApplicationExtractor =
                FlexDataRecordApplicationExtractors.extractCombinedApplication(
                        customApplicationResolver,
                        viptelaDpiApplicationResolver,
                        dynamicCustomApplicationResolver,
                        portAssignmentsManager,
                        combinedNbarIdIntToNameMap,
                        applicationProjectionFilter);

        siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
    }
}
