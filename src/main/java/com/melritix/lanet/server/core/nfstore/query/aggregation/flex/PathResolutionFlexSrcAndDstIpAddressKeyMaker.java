/*
 * Builds path-resolution aggregation keys that pair a flow's source and destination IP addresses
 * with the fields added by PathResolutionFlexKeyMakerDataRecordBuilder. isSupported screens a
 * record for a source address, a destination address and both interface ids, using IPFIX or
 * NetFlow v9 ids according to the record's flow version. getKeyExtractor returns a function that
 * reuses one DataRecordBuilder. For each record the shared helper adds its fields first, then the
 * two addresses are appended, and the builder is cleared whenever a key cannot be finished. With
 * useUniqueSorting set, the lower address is written first, so both directions of a conversation
 * give the same key.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DIRECTION;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.EXPORTER_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERFACE_INDEX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.OUTPUT_SNMP;
import static com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils.SUPPORTED_DST_IP_COMBINED_IDS;
import static com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils.SUPPORTED_SRC_IP_COMBINED_IDS;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexSrcAndDstIpAddressKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Six IPFIX key fields, with the two address fields last; they receive the values appended at
     * the end of each extraction.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(EXPORTER_ID)
            .addFieldWithMaxLength(INTERFACE_INDEX)
            .addFieldWithMaxLength(OUTPUT_SNMP)
            .addFieldWithMaxLength(DIRECTION)
            .addFieldWithMaxLength(LIVEACTION_SRC_IP_ADDRESS)
            .addFieldWithMaxLength(LIVEACTION_DST_IP_ADDRESS)
            .build();

    /**
     * Element lookup for KEY_TEMPLATE, handed to the builder that each extractor creates.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(INTERFACE_INDEX.getId(), OUTPUT_SNMP.getId());
    /**
     * The same two interface ids translated to their NetFlow v9 equivalents, which isSupported
     * uses for any record that is not IPFIX.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream()
            .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
            .collect(ImmutableCollectors.toImmutableSet());

    /**
     * When true, the address pair is ordered before it is written; makeNew carries the flag into
     * each copy.
     */
    private final boolean useUniqueSorting;

    public PathResolutionFlexSrcAndDstIpAddressKeyMaker(boolean useUniqueSorting) {
        this.useUniqueSorting = useUniqueSorting;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    /**
     * Reports the same required ids as the shared helper that fills the leading key fields.
     */
    @Override
    public Set<InfoElementId> getRequiredIds() {
        return PathResolutionFlexKeyMakerDataRecordBuilder.getRequiredIds();
    }

    /**
     * True only if the record has at least one supported source id, at least one supported
     * destination id, and the full required interface set for its flow version.
     */
    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        return flexDataRecord.hasAnyInfoElementIds(SUPPORTED_SRC_IP_COMBINED_IDS) &&
                flexDataRecord.hasAnyInfoElementIds(SUPPORTED_DST_IP_COMBINED_IDS) &&
                flexDataRecord.hasInfoElementIds(
                        (flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX) ? REQ_ID : REQ_ID_V9);
    }

    @Override
    public PathResolutionFlexKeyMaker makeNew() {
        return new PathResolutionFlexSrcAndDstIpAddressKeyMaker(useUniqueSorting);
    }

    /**
     * Each call makes a fresh builder, and the returned extractor reuses it for every record it is
     * given.
     */
    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        final Extractor<DataRecord, IpAddress> srcIpAddressExtractor = DataRecordExtractors.SOURCE_IP_ADDRESS;
        final Extractor<DataRecord, IpAddress> dstIpAddressExtractor = DataRecordExtractors.DEST_IP_ADDRESS;

        return dataRecord -> {
            try {
                // The helper's fields go in before the addresses, which is why the builder is
                // cleared on the early return and in the catch; otherwise they would stay in the
                // builder for the next record.
                PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);

                final IpAddress srcIpAddress = srcIpAddressExtractor.extract(dataRecord.getDataRecord());
                final IpAddress dstIpAddress = dstIpAddressExtractor.extract(dataRecord.getDataRecord());

                // A key needs both addresses, so a record missing either one yields null.
                if (srcIpAddress == null || dstIpAddress == null) {
                    dataRecordBuilder.clear();
                    return null;
                }
                IpAddress firstIpAddress = srcIpAddress;
                IpAddress secondIpAddress = dstIpAddress;

                // don't try the sorting unless the definition allows you too
                if (useUniqueSorting && dstIpAddress.compareTo(srcIpAddress) < 0) {
                    firstIpAddress = dstIpAddress;
                    secondIpAddress = srcIpAddress;
                }

                // Values are added without an element id, in the same order as the source and
                // destination fields in KEY_TEMPLATE.
                dataRecordBuilder.addFieldValue(firstIpAddress.getByteBuffer());
                dataRecordBuilder.addFieldValue(secondIpAddress.getByteBuffer());

                return dataRecordBuilder.build();
            } catch (final InvalidDataException ide) {
                // A build failure is logged and the builder is cleared, and the record yields
                // null.
                LOGGER.error("unable to build dataRecord", ide);
                dataRecordBuilder.clear();
            }
            return null;
        };
    }
}
