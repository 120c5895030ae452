/*
 * Builds a one-field aggregation key holding only the DSCP value of each flow record. It has no
 * instance state, so makeNew hands back the same object, and getRequiredIds asks for no extra
 * elements. isSupported accepts records carrying any TOS or DSCP element for their flow version.
 * The extractor from getKeyExtractor reads DSCP straight from the underlying record and builds a
 * key from it, returning null when no DSCP is found or building fails.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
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

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All fields are static and final, so one instance can be shared; each extractor still gets its
 * own builder.
 */
@Immutable
public final class FlexSiteToSiteDscpKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The key holds only the DSCP field.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Any one of these ids makes a record supported; non-IPFIX versions use the V9 list below.
     */
    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
            SnmpInfoElements.DST_TOS.getId(),
            SnmpInfoElements.SRC_TOS.getId(),
            SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());

    private static final ImmutableList<InfoElementId> V9_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
            SnmpInfoElementsV9.SRC_TOS.getId(),
            SnmpInfoElementsV9.DST_TOS.getId(),
            SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS.getId());

    /**
     * Returning this is enough because the object keeps no per-instance state.
     */
    @Override
    public FlexSiteToSiteDscpKeyMaker makeNew() {
        return this;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        if (flowVersion == FlowVersion.IPFIX) {
            return flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_ID_LIST);
        }
        return flexDataRecord.hasAnyInfoElementIds(V9_REQUIRED_ID_LIST);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // A new empty mutable set is made on each call, so a caller adding to it does not affect
        // later calls.
        return new HashSet<>();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Built once per extractor and reused for every record that extractor processes.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);
        return dataRecord -> {
            try {
                // DSCP is read from the wrapped record by a shared extractor, not shifted out of
                // the TOS byte as the other key makers here do.
                UnsignedByte dscp = DataRecordExtractors.DSCP_UNSIGNED_VALUE.extract(dataRecord.getDataRecord());

                // Nothing has been added to the builder yet, so it needs no clearing on this path.
                if (dscp == null) {
                    return null;
                }

                // Added without an id; the template has only one field for it to fill.
                dataRecordBuilder.addFieldValue(dscp);
                return dataRecordBuilder.build();
            } catch (final InvalidDataException e) {
                LOGGER.error("", e);
                // Clearing drops any partial value so the next record starts from an empty
                // builder.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
