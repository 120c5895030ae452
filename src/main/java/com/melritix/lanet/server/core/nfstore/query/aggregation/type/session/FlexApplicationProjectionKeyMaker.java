/*
 * Builds grouping keys for flex flow records: each key is a record in a fixed IPFIX template
 * holding source and destination IPv4 address, source and destination L4 port, and a resolved
 * application name. The application name comes from an extractor field that starts as the
 * unknown-application extractor and is replaced by a combined extractor only when setServices is
 * called, so setServices must run first for real names to appear. getKeyExtractor returns a lambda
 * that fills and builds one captured builder on every call. getBufferKeyWithoutAppName builds the
 * same address and port fields into a four-field key, creating fresh builder and extractors on
 * each call. isSupported accepts a record when it carries either of two application identifier
 * elements, chosen by flow version.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link FlexKeyMaker} building keys from source/destination IPv4 address, L4 ports and application name.
 */
public final class FlexApplicationProjectionKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Five-field key layout returned by getKeyTemplate; each field is declared with its maximum
     * length, and the key extractor fills all five by element id.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT)
            .addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .build();

    /**
     * Element lookup derived from the five-field template; it is handed to both builders,
     * including the one for the four-field template without the application name.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_INFOELEMENT_MAP //
            = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Returned by getRequiredIds as an empty set; which records are handled is decided by
     * isSupported instead.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.emptyImmutableSet();

    /**
     * IPFIX element ids checked by isSupported; a record needs only one of the two to be
     * supported.
     */
    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
            SnmpInfoElements.APPLICATION_ID.getId(),
            SnmpInfoElements.PAN_APP_ID.getId());

    /**
     * Same two identifiers taken from the V9 element set, used for every flow version other than
     * IPFIX.
     */
    private static final ImmutableList<InfoElementId> V9_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
            SnmpInfoElementsV9.APPLICATION_ID.getId(),
            SnmpInfoElementsV9.PAN_APP_ID.getId());

    private static final Template KEY_TEMPLATE_WITHOUT_APPNAME = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT)
            .addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
            .build();

    /**
     * Fallback address passed to orElseValue in every address extractor chain here, so a key
     * always gets an address value.
     */
    private static final Ipv4Address MISSING_ADDRESS = new Ipv4Address(0);

    /**
     * Holds the unknown-application extractor until setServices swaps in the combined one; the key
     * lambda reads this field on each call, so a later setServices also affects lambdas already
     * handed out.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor //
            = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    @Override
    public FlexApplicationProjectionKeyMaker makeNew() {
        // The new instance starts with the default extractor; services are not carried over, so
        // setServices has to be called on it again.
        return new FlexApplicationProjectionKeyMaker();
    }

    public void setServices(final CustomApplicationResolver customApplicationResolver,
                            final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            final PortAssignmentsManager portAssignmentsManager,
                            final Map<ByteBuffer, String> combinedNbarIdIntToNameMap) {
        // Four of the five arguments go through ValidationUtils.checkNull before the extractor is
        // built; the Viptela resolver is passed on unchecked.
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(combinedNbarIdIntToNameMap);

        // The combined extractor replaces the default; the last argument is passed as null.
        combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
                customApplicationResolver,
                viptelaDpiApplicationResolver,
                dynamicCustomApplicationResolver,
                portAssignmentsManager,
                combinedNbarIdIntToNameMap,
                null
        );
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        // The flow version picks which list of ids is tested: IPFIX uses the IPFIX ids, any other
        // version the V9 ids.
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        if (flowVersion == FlowVersion.IPFIX) {
            return flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_ID_LIST);
        } else {
            return flexDataRecord.hasAnyInfoElementIds(V9_REQUIRED_ID_LIST);
        }

    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return REQ_ID;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder per getKeyExtractor call, captured by the returned lambda and reused for
        // every key it builds.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_INFOELEMENT_MAP, true);

        // Reads the source address, converts it to IPv4 and falls back to MISSING_ADDRESS; built
        // once and shared by all lambda calls.
        final Extractor<DataRecord, Ipv4Address> srcIpExtractor = DataRecordExtractors //
                .SOURCE_IP_ADDRESS
                .andThen(GeneralExtractors.IP_ADDRESS_TO_IPV4_ADDRESS)
                .orElseValue(MISSING_ADDRESS);

        final Extractor<DataRecord, Ipv4Address> dstIpExtractor = DataRecordExtractors //
                .DEST_IP_ADDRESS
                .andThen(GeneralExtractors.IP_ADDRESS_TO_IPV4_ADDRESS)
                .orElseValue(MISSING_ADDRESS);

        // For each record: addresses, then ports, then application name are added to the shared
        // builder, and build() produces the key.
        return dataRecord -> {
            try {
                Ipv4Address srcFfIpAddress = srcIpExtractor.extract(dataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_SRC_ADDR.getId(), srcFfIpAddress);
                IpAddress dstFfIpAddress = dstIpExtractor.extract(dataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_DST_ADDR.getId(), dstFfIpAddress);

                // L4 source and destination port
                UnsignedShort dstPortUnsigned = DataRecordExtractors.DEST_PORT.extract(dataRecord.getDataRecord());
                // An absent port becomes 0, so a record without ports still yields a complete key,
                // for example src 0 and dst 0.
                if (dstPortUnsigned == null) {
                    dstPortUnsigned = new UnsignedShort((short) 0);
                }
                UnsignedShort srcPortUnsigned = DataRecordExtractors.SOURCE_PORT.extract(dataRecord.getDataRecord());
                if (srcPortUnsigned == null) {
                    srcPortUnsigned = new UnsignedShort((short) 0);
                }
                dataRecordBuilder.addFieldValue(SnmpInfoElements.L4_SRC_PORT.getId(), srcPortUnsigned);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.L4_DST_PORT.getId(), dstPortUnsigned);

                // application
                dataRecordBuilder.addFieldValue(
                        SnmpInfoElements.APPLICATION_NAME.getId(),
                        combinedApplicationExtractor.extract(dataRecord).getName());

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    /**
     * Builds an address-and-port key without the application name; builder and extractors are
     * local, so nothing has to be cleared on failure, and null is returned when building fails.
     */
    public ImmutableByteBuffer getBufferKeyWithoutAppName(FlexDataRecord dataRecord) {
        try {
            // Pairs the four-field template with the element map of the five-field template; the
            // four fields filled below all appear in that map.
            final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE_WITHOUT_APPNAME, KEY_TEMPATE_INFOELEMENT_MAP);
            final Extractor<DataRecord, Ipv4Address> srcIpExtractor = DataRecordExtractors //
                    .SOURCE_IP_ADDRESS
                    .andThen(GeneralExtractors.IP_ADDRESS_TO_IPV4_ADDRESS)
                    .orElseValue(MISSING_ADDRESS);

            final Extractor<DataRecord, Ipv4Address> dstIpExtractor = DataRecordExtractors //
                    .DEST_IP_ADDRESS
                    .andThen(GeneralExtractors.IP_ADDRESS_TO_IPV4_ADDRESS)
                    .orElseValue(MISSING_ADDRESS);

            // Same address fallback as the key extractor: missing values become MISSING_ADDRESS.
            Ipv4Address srcFfIpAddress = srcIpExtractor.extract(dataRecord.getDataRecord());
            dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_SRC_ADDR.getId(), srcFfIpAddress);
            IpAddress dstFfIpAddress = dstIpExtractor.extract(dataRecord.getDataRecord());
            dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_DST_ADDR.getId(), dstFfIpAddress);

            // L4 source and destination port
            UnsignedShort dstPortUnsigned = DataRecordExtractors.DEST_PORT.extract(dataRecord.getDataRecord());
            // Missing ports default to 0 here as well, keeping this key aligned with the address
            // and port part of the full key.
            if (dstPortUnsigned == null) {
                dstPortUnsigned = new UnsignedShort((short) 0);
            }
            UnsignedShort srcPortUnsigned = DataRecordExtractors.SOURCE_PORT.extract(dataRecord.getDataRecord());
            if (srcPortUnsigned == null) {
                srcPortUnsigned = new UnsignedShort((short) 0);
            }
            dataRecordBuilder.addFieldValue(SnmpInfoElements.L4_SRC_PORT.getId(), srcPortUnsigned);
            dataRecordBuilder.addFieldValue(SnmpInfoElements.L4_DST_PORT.getId(), dstPortUnsigned);

            return dataRecordBuilder.build();
        } catch (InvalidDataException e) {
            LOGGER.error("unable to build dataRecord", e);
            return null;
        }
    }

}
