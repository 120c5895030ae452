/*
 * Builds a one-field aggregation key holding the application group name that matches a flow
 * record's DSCP value. setServices must run first: it fills dscpToAppGroupName from the
 * application group service, and the extractor function looks up every record's DSCP in that map.
 * Records pass isSupported if they carry any TOS or traffic class element for their flow version,
 * and DSCP values with no group are keyed as "unknown".
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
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
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Aggregation by dscp_app_group
 */
public final class FlexDscpAppGroupKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    // Output
    // - LIVEACTION_DSCP_APPLICATION_GROUP
    //
    // Inputs InfoElements
    // - DST_TOS OR SRC_TOS
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP)
            .build();

    /**
     * Info elements of KEY_TEMPLATE by id, given to the DataRecordBuilder created in
     * getKeyExtractor.
     */
    private final static ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    // Require any of DST_TOS, SRC_TOS or DSCP_IPV6_TRAFFIC_CLASS
    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_IDS_LIST = CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.DST_TOS.getId(),
                                                                                                SnmpInfoElements.SRC_TOS.getId(),
                                                                                                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()});

    /**
     * Same three elements as the IPFIX list but taken from the V9 element set, used for every flow
     * version other than IPFIX.
     */
    private static final ImmutableList<InfoElementId> V9_REQUIRED_IDS_LIST = CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElementsV9.SRC_TOS.getId(),
                                                                                             SnmpInfoElementsV9.DST_TOS.getId(),
                                                                                             SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS.getId()});

    /**
     * Stays null until setServices runs; the extractor reads it on every call, so setServices must
     * run before any key is extracted.
     */
    private ImmutableMap<Byte, String> dscpToAppGroupName;

    @Override
    public FlexDscpAppGroupKeyMaker makeNew() {
        return new FlexDscpAppGroupKeyMaker();
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();

        boolean isSupported = false;
        if (flowVersion == FlowVersion.IPFIX) {
            isSupported = flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_IDS_LIST);
        } else {
            isSupported = flexDataRecord.hasAnyInfoElementIds(V9_REQUIRED_IDS_LIST);
        }

        return isSupported;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Empty because support is decided in isSupported, which needs only one of several
        // alternative ids.
        return CollectionUtils.<InfoElementId>emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Build the key generator
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return dataRecord -> {
            try {
                final byte tosByte = NetFlowEntryBusinessLogic.getTos(dataRecord);
                final int tosInt = tosByte & 0xFF;
                // Masking with 0xFF before shifting keeps the value in 0..255 and drops the two
                // ECN bits, so the result is 0..63: TOS 0xB8 masks to 184 and shifts to 46.
                final byte dscp = (byte) (tosInt >> 2);

                // The byte is boxed to a Byte key, so an entry stored under 46 is found for a TOS
                // of 0xB8 or 0xBB, since the low two bits are dropped.
                String applicationName = dscpToAppGroupName.get(dscp);
                if (applicationName == null) {
                    applicationName = "unknown";
                }

                // Added without an id because the template has a single field, so it goes into
                // that one slot.
                dataRecordBuilder.addFieldValue(applicationName);
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
                // Clearing throws away partial state so the next record starts from an empty
                // builder; null means no key for this record.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    public void setServices(KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupService) {
        // Rejects a null service before the map is built.
        ValidationUtils.checkNull(appGroupService);

        this.dscpToAppGroupName = FlexKeyMakerUtils.createDscpToAppGroupNameMap(appGroupService);
    }
}
