/*
 * Builds a two-field aggregation key from a flow record's source and destination IP addresses.
 * With unique sorting enabled, the lower address is always written first, so both directions of a
 * conversation collapse into one key. Each call to getKeyExtractor creates one builder, and the
 * returned lambda reuses it for every record it processes. makeNew copies only the sorting flag.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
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

/**
 * Make {@link FlexDataRecord} key for aggregation of 2 IP addresses
 */
public class FlexSrcAndDstIpAddressKeyMaker implements FlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The field order, source then destination, is the order in which the extractor adds values
     * positionally.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS)
        .build();

    /**
     * Element lookup for the key template, which the builder needs to encode values.
     */
    private final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    private final boolean useUniqueSorting;

    public FlexSrcAndDstIpAddressKeyMaker(boolean useUniqueSorting) {
        this.useUniqueSorting = useUniqueSorting;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // No ids are strictly required; whether a record can be used is decided by isSupported.
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // Needs at least one source-side id and at least one destination-side id.
        return flexDataRecord.hasAnyInfoElementIds(FlexKeyMakerUtils.SUPPORTED_SRC_IP_COMBINED_IDS) &&
            flexDataRecord.hasAnyInfoElementIds(FlexKeyMakerUtils.SUPPORTED_DST_IP_COMBINED_IDS);
    }

    @Override
    public FlexKeyMaker makeNew() {
        return new FlexSrcAndDstIpAddressKeyMaker(useUniqueSorting);
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Created once per extractor and shared by all its invocations.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, keyTemplateMap, true);
        final Extractor<DataRecord, IpAddress> srcIpAddressExtractor = DataRecordExtractors.SOURCE_IP_ADDRESS;
        final Extractor<DataRecord, IpAddress> dstIpAddressExtractor = DataRecordExtractors.DEST_IP_ADDRESS;

        return dataRecord -> {
            try {
                final IpAddress srcIpAddress = srcIpAddressExtractor.extract(dataRecord.getDataRecord());
                final IpAddress dstIpAddress = dstIpAddressExtractor.extract(dataRecord.getDataRecord());

                // If either address is missing, no key is produced and nothing has been added to
                // the builder yet.
                if (srcIpAddress == null || dstIpAddress == null) {
                    return null;
                }

                IpAddress firstIpAddress = srcIpAddress;
                IpAddress secondIpAddress = dstIpAddress;

                if (useUniqueSorting && dstIpAddress.compareTo(srcIpAddress) < 0) {
                    firstIpAddress = dstIpAddress;
                    secondIpAddress = srcIpAddress;
                }

                // Values fill the template fields by position, so the first field may hold the
                // destination address when sorting has swapped them.
                dataRecordBuilder.addFieldValue(firstIpAddress.getByteBuffer());
                dataRecordBuilder.addFieldValue(secondIpAddress.getByteBuffer());

                return dataRecordBuilder.build();
            } catch (final InvalidDataException ide) {
                LOGGER.error("unable to build dataRecord", ide);
                // Clears values added before the failure so they do not leak into the next
                // record's key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
