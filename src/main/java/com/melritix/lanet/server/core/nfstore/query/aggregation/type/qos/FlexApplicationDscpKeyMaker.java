/*
 * Builds an aggregation key from a flow record made of the resolved application name and the DSCP
 * value taken from the record's TOS byte. Callers test a record with isSupported, then pass it to
 * the function returned by getKeyExtractor, which fills a DataRecordBuilder laid out by
 * KEY_TEMPLATE and returns the built key. The application name comes from
 * combinedApplicationExtractor, which stays the unknown-application extractor until setServices
 * replaces it, so setServices must run first for any other name to appear.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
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
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlexApplicationDscpKeyMaker implements FlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();

    // Inputs Infoelements
    // - DST_TOS OR SRC_TOS
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .build();

    /**
     * Info elements of KEY_TEMPLATE by id, given to each DataRecordBuilder so that fields can be
     * added by id.
     */
    private final static ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * A record qualifies if it carries any one of these three ids, not all of them;
     * V9_REQUIRED_ID_LIST lists the same three elements from the V9 element set.
     */
    private final static ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.DST_TOS.getId(),
                                                                                                        SnmpInfoElements.SRC_TOS.getId(),
                                                                                                        SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()});
    private final static ImmutableList<InfoElementId> V9_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElementsV9.SRC_TOS.getId(),
                                                                                                      SnmpInfoElementsV9.DST_TOS.getId(),
                                                                                                      SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS.getId()});

    /**
     * The extractor function reads this field each time it runs, not when it is created, so a
     * later setServices call also changes extractors already handed out.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor;

    public FlexApplicationDscpKeyMaker() {
        this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;
    }

    @Override
    public FlexApplicationDscpKeyMaker makeNew() {
        return new FlexApplicationDscpKeyMaker();
    }

    public void setServices(PortAssignmentsManager portAssignmentsManager, CustomApplicationResolver customApplicationResolver,
                            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver, NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap) {

        // The four services and the NBAR id-to-name map go to the factory, with the last argument
        // passed as null, and its result replaces the unknown-application default.
        this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(customApplicationResolver,
                viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap, null);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();

        boolean isSupported = false;
        // Only IPFIX records are checked against the IPFIX ids; every other flow version is
        // checked against the V9 ids.
        if (flowVersion == FlowVersion.IPFIX) {
            isSupported = flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_ID_LIST);
        } else {
            isSupported = flexDataRecord.hasAnyInfoElementIds(V9_REQUIRED_ID_LIST);
        }

        return isSupported;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Empty because support is decided in isSupported, which accepts any one of several
        // alternative ids rather than a fixed required set.
        return CollectionUtils.<InfoElementId>emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder is created per getKeyExtractor call, and every call of the returned function
        // shares it.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return flexDataRecord -> {
            try {
                final String applicationName = combinedApplicationExtractor.extract(flexDataRecord).getName();
                dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);

                final byte tosByte = NetFlowEntryBusinessLogic.getTos(flexDataRecord);
                // The 0xFF mask stops sign extension before the shift drops the two low ECN bits:
                // TOS 0xB8 is the byte -72, masks to 184, and 184 >> 2 gives DSCP 46, while -72 >>
                // 2 without the mask would give -18.
                final int tosInt = tosByte & 0xFF;
                final byte dscp = (byte) (tosInt >> 2);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte(dscp));

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing drops any field already added for this record, so it cannot leak into
                // the next key built with the shared builder; null means no key was produced for
                // this record.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
