/*
 * Builds aggregation keys that group flex flow records by application name, RTP SSRC and DSCP
 * value. KEY_TEMPLATE fixes the field order of the key, and the key extractor fills a
 * DataRecordBuilder in that same order for each record and returns the built buffer. The
 * application name comes from combinedApplicationExtractor. That extractor starts as the
 * unknown-application extractor, so names are resolved only after setServices has replaced it.
 * Each extractor returned by getKeyExtractor owns one builder and reuses it for every record.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.google.common.base.MoreObjects;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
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
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSsrcApplicationDscpKeyMaker implements FlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The lambda in getKeyExtractor calls addFieldValue in this field order: application name,
     * SSRC, DSCP. If a field is added here or the order changes, that lambda must change the same
     * way.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .addFieldWithMaxLength(SnmpInfoElements.RTP_SSRC)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .build();

    /**
     * Maps the template's ids to their info elements for the DataRecordBuilder, and is computed
     * once from KEY_TEMPLATE.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    /**
     * The NetFlow v9 form of the SSRC element, read from records whose template version is not
     * IPFIX.
     */
    private static final InfoElement<UnsignedInteger> RTP_SSRC_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.RTP_SSRC);


    /**
     * The default lets extraction run before setServices is called, but every record then gets the
     * unknown application's name.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    /**
     * The new instance starts with the default unknown-application extractor, because services set
     * on this instance are not carried over.
     */
    @Override
    public FlexSsrcApplicationDscpKeyMaker makeNew() {
        return new FlexSsrcApplicationDscpKeyMaker();
    }

    public void setServices(
            CustomApplicationResolver customApplicationResolver,
            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
            PortAssignmentsManager portAssignmentsManager,
            Map<ByteBuffer, String> combinedNbarIdIntToNameMap) {
        // Swaps in a combined extractor built from the given resolvers, the port manager and the
        // NBAR id-to-name map, with null passed as the final argument.
        combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
                customApplicationResolver,
                viptelaDpiApplicationResolver,
                dynamicCustomApplicationResolver,
                portAssignmentsManager,
                combinedNbarIdIntToNameMap,
                null);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    /**
     * Every record is accepted, and one without an SSRC still gets a key whose SSRC value is null.
     */
    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return true;
    }

    /**
     * Only the IPFIX SSRC id is declared, although records that are not IPFIX are read through
     * RTP_SSRC_V9.
     */
    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.toImmutableSet(SnmpInfoElements.RTP_SSRC.getId());
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // The lambda captures this builder, so every call on one extractor shares its state
        // between addFieldValue and build.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);
        return dataRecord -> {
            try {
                final String applicationName = combinedApplicationExtractor.extract(dataRecord).getName();
                dataRecordBuilder.addFieldValue(applicationName);

                // Only IPFIX records use the IPFIX element, and any other flow version falls back
                // to the v9 element.
                final InfoElement<UnsignedInteger> ssrcIE = dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ?
                        SnmpInfoElements.RTP_SSRC : RTP_SSRC_V9;
                UnsignedInteger ssrc = dataRecord.readFieldValueOrNull(ssrcIE);
                dataRecordBuilder.addFieldValue(ssrc);

                final Byte dscpValue = DataRecordExtractors.DSCP_VALUE.extract(dataRecord.getDataRecord());
                // A missing DSCP is stored as 0, so a record without DSCP and a record with DSCP 0
                // get the same key.
                dataRecordBuilder.addFieldValue(new UnsignedByte(MoreObjects.firstNonNull(dscpValue, (byte) 0)));

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
                // Clearing drops values added before the failure so the next record starts again
                // at the first field, and the null return means no key for this record.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
