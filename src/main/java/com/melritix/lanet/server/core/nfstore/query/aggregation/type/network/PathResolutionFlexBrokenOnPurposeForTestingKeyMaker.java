/*
 * Builds one path-resolution aggregation key per record from the fields
 * PathResolutionFlexKeyMakerDataRecordBuilder adds, plus a DSCP/traffic-class field that is always
 * zero. It also carries a setter that throws NullPointerException on every call. The key template
 * lists exporter id, input and output interface, direction and DSCP. getKeyExtractor fills one
 * reused builder per extractor and returns null for a record whose key cannot be built.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexBrokenOnPurposeForTestingKeyMaker implements PathResolutionFlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final Template KEY_TEMPLATE =
            new Template.Builder(FlowVersion.IPFIX, 1)
                    .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                    .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                    .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                    .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                    .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
                    .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_INFOELEMENT_MAP =
            CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    /**
     * The required ids are the IPFIX input and output interface ids. isSupported does not check
     * them and accepts every record.
     */
    private static final Set<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(SnmpInfoElements.INTERFACE_INDEX.getId(), SnmpInfoElements.OUTPUT_SNMP.getId());
    private static final Set<InfoElementId> REQ_ID_V9 = REQ_ID.stream()
            .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
            .collect(ImmutableCollectors.toImmutableSet());

    @Override
    public PathResolutionFlexBrokenOnPurposeForTestingKeyMaker makeNew() {
        // Returns this same instance rather than a new one; each getKeyExtractor call still gets
        // its own builder.
        return this;
    }

    public void setServicesThrowsNullPointer(UserDefinedEntityProperties userDefinedEntityProperties){
        String nullString = null;
        // Dereferencing a null local means every call ends in NullPointerException, and the
        // argument is never looked at.
        nullString.toString();
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return REQ_ID;
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_INFOELEMENT_MAP);
        return dataRecord -> {
            try {
                PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
                // The DSCP/traffic-class value is always zero, so records that differ only in that
                // field share a key.
                dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte((byte) 0));
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
