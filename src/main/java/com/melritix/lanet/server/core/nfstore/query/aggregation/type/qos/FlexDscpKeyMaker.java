/*
 * Builds a one-field aggregation key holding a flow record's DSCP value. isSupported checks the
 * record against ToS and DSCP element ids chosen by its flow version. getKeyExtractor returns a
 * function that reads the DSCP through NetFlowEntryBusinessLogic.getDscp and packs it into a
 * record shaped by KEY_TEMPLATE. The template and id lists are static, so every instance behaves
 * alike.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public final class FlexDscpKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key layout: a single IPFIX field, the DSCP/IPv6 traffic class element, sized to its maximum
     * length.
     */
    private static final Template KEY_TEMPLATE =
            new Template.Builder(FlowVersion.IPFIX, 1)
                    .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
                    .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP =
            CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * The V9 list below holds the same three elements taken from the V9 element set, so each
     * record is checked with ids of its own flow version.
     */
    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST =
            CollectionUtils.toImmutableList(SnmpInfoElements.DST_TOS.getId(), SnmpInfoElements.SRC_TOS.getId(), SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());

    private static final ImmutableList<InfoElementId> V9_REQUIRED_ID_LIST =
            CollectionUtils.toImmutableList(SnmpInfoElementsV9.SRC_TOS.getId(), SnmpInfoElementsV9.DST_TOS.getId(), SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS.getId());

    @Override
    public FlexDscpKeyMaker makeNew() {
        // Returning the same instance works because every field is static; each getKeyExtractor
        // call still makes its own builder.
        return this;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // Any version other than IPFIX, V9 included, is checked against the V9 ids.
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        if (flowVersion == FlowVersion.IPFIX) {
            return flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_ID_LIST);
        } else {
            return flexDataRecord.hasAnyInfoElementIds(V9_REQUIRED_ID_LIST);
        }
    }

    /**
     * Three single-element sets in the order source ToS, destination ToS, DSCP, all taken from the
     * IPFIX element set; a new list is built on each call.
     */
    public List<Collection<InfoElementId>> getKeyElementIds() {
        List<Collection<InfoElementId>> keyElementIds = new ArrayList<>();
        keyElementIds.add(new HashSet<>(Arrays.asList(SnmpInfoElements.SRC_TOS.getId())));
        keyElementIds.add(new HashSet<>(Arrays.asList(SnmpInfoElements.DST_TOS.getId())));
        keyElementIds.add(new HashSet<>(Arrays.asList(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId())));
        return keyElementIds;
    }


    @Override
    public Set<InfoElementId> getRequiredIds() {
        return new HashSet<>();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // The builder is made once per extractor and reused by every call of the returned lambda,
        // so it carries state from record to record.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);

        return dataRecord -> {

            try {

                final Byte dscp = NetFlowEntryBusinessLogic.getDscp(dataRecord);

                // A record with no DSCP gets null instead of a key, and nothing is added to the
                // builder.
                if (dscp == null) {
                    return null;
                }

                dataRecordBuilder.addFieldValue(new UnsignedByte(dscp.byteValue()));
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
                // Clearing drops any field already added, so it does not carry into the next
                // record's key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
