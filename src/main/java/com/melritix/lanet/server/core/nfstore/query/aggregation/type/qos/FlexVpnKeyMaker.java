/*
 * Builds one-field aggregation keys that hold a flow record's VPN id. isSupported picks the IPFIX
 * or NetFlow v9 id of that field from the record's template version. getKeyTemplate and the
 * returned KeyExtractor always use the IPFIX-based key template. Each getKeyExtractor call creates
 * one DataRecordBuilder, which its lambda reuses for every record it keys. The class holds no
 * per-instance state, so makeNew hands back the same object.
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

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Exports the VPN id as key; no ids are required in the Aggregator.
 */
@Immutable
public final class FlexVpnKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The key is always laid out as IPFIX with the single VPN id field, whatever version the
     * incoming records use.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.VIPTELA_VPN_ID).build();

    /**
     * Id-to-element lookup for the key template, handed to each DataRecordBuilder the extractor
     * creates.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(
        SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
        SnmpInfoElements.VIPTELA_VPN_ID.getId());

    private static final ImmutableList<InfoElementId> V9_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
        SnmpInfoElementsV9.VIPTELA_VPN_ID.getId());

    @Override
    public FlexVpnKeyMaker makeNew() {
        return this;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    /**
     * Any version other than IPFIX is checked against the v9 id, so a record passes only when it
     * carries the VPN id under its own version's numbering.
     */
    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        if (flowVersion == FlowVersion.IPFIX) {
            return flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_ID_LIST);
        }
        return flexDataRecord.hasAnyInfoElementIds(V9_REQUIRED_ID_LIST);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Created per extractor, not per record: every call of the returned lambda adds into this
        // same builder.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            try {
                final UnsignedLong vpn = DataRecordExtractors.VIPTELA_VPN_ID.extract(dataRecord.getDataRecord());
                // A record without a VPN id yields no key. Nothing has been added to the builder
                // yet at this point.
                if (vpn == null) {
                    return null;
                }
                dataRecordBuilder.addFieldValue(vpn);
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                // The builder is shared with later records, so it is cleared before the failure
                // returns null.
                dataRecordBuilder.clear();
                LOGGER.error("", e);
                return null;
            }
        };
    }
}
