/*
 * Builds a one-field aggregation key holding each flow record's full TOS byte. It has only static
 * state, so it returns itself from makeNew and requests no extra elements; isSupported accepts
 * records with any TOS or DSCP element for their flow version. The extractor from getKeyExtractor
 * reads TOS through NetFlowEntryBusinessLogic and returns null when none is present. Otherwise it
 * fills its reused builder and returns the built key, clearing the builder and returning null if
 * building fails.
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

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexTosKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * A match on any one of these ids is enough for isSupported; the V9 list serves all other
     * versions.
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
     * The key's single field is the TOS value itself, not a DSCP class.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TOS)
            .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * The same instance is returned because every field is static; each extractor still makes its
     * own builder.
     */
    @Override
    public FlexTosKeyMaker makeNew() {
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
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Created once per getKeyExtractor call and reused for every record that extractor
        // handles.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            try {
                Byte tosByte = NetFlowEntryBusinessLogic.getTos(dataRecord);
                // No field has been added before this check, so returning without clearing leaves
                // the builder empty.
                if (tosByte == null) {
                    return null;
                }

                // The whole byte is kept with no shift: TOS 0xB8 stays 0xB8 here, whereas the DSCP
                // key makers reduce it to 46.
                dataRecordBuilder.addFieldValue(new UnsignedByte(tosByte));
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
                // Discards any partial field so the next record starts with an empty builder.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
