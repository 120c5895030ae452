/*
 * Produces one-field aggregation keys whose value comes from DataRecordExtractors.COMBINED_VXX_ID
 * and is stored in the LIVEACTION_VXX_ID field of an IPFIX key template. isSupported gates records
 * by template version: IPFIX records qualify through any of four ids, and other versions only
 * through the v9 VPN id. Each getKeyExtractor call creates one builder, which its lambda reuses
 * across records. makeNew returns this instance, since the class has no instance fields.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexVxxKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VXX_ID).build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(
        SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * A record needs just one of these to qualify; for example, an IPFIX record carrying only
     * ROUTING_VRF_INPUT passes.
     */
    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
        SnmpInfoElements.VIPTELA_VPN_ID.getId(),
        SnmpInfoElements.ROUTING_VRF_SERVICE.getId(),
        SnmpInfoElements.ROUTING_VRF_INPUT.getId(),
        SnmpInfoElements.LAYER2_SEGMENT_ID.getId());

    /**
     * Only the VPN id is accepted for non-IPFIX records, so a v9 record carrying only VRF or
     * segment ids is rejected.
     */
    private static final ImmutableList<InfoElementId> V9_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
        SnmpInfoElementsV9.VIPTELA_VPN_ID.getId());

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    /**
     * Returns no ids; the presence checks for this key maker are made in isSupported.
     */
    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        if (flowVersion == FlowVersion.IPFIX) {
            return flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_ID_LIST);
        }
        return flexDataRecord.hasAnyInfoElementIds(V9_REQUIRED_ID_LIST);
    }

    @Override
    public FlexKeyMaker makeNew() {
        return this;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder per extractor, shared by every record the returned lambda processes.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            try {
                final UnsignedLong vxx = DataRecordExtractors.COMBINED_VXX_ID.extract(dataRecord.getDataRecord());
                // No value means no key for this record, and the builder is still untouched at
                // this point.
                if (vxx == null) {
                    return null;
                }
                dataRecordBuilder.addFieldValue(vxx);
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                // The builder is cleared before returning null because the same builder goes on to
                // serve the next record.
                dataRecordBuilder.clear();
                LOGGER.error("", e);
                return null;
            }
        };
    }
}
