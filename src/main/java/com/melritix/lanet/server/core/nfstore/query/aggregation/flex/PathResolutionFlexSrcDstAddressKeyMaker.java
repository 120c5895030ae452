/*
 * Builds path-resolution aggregation keys that carry one IP address, source or destination, after
 * the fields added by PathResolutionFlexKeyMakerDataRecordBuilder. The constructor fixes, per
 * instance, which address is read (isSrc) and which key element stores it. It uses the combined
 * element when isCombined is set, otherwise the source or destination element, and builds the
 * five-field key template from that choice. isSupported checks only the chosen side's address ids
 * plus both interface ids for the record's flow version. Each extractor reuses one builder and
 * clears it whenever a key cannot be finished.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DIRECTION;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.EXPORTER_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERFACE_INDEX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.OUTPUT_SNMP;
import static com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils.SUPPORTED_DST_IP_COMBINED_IDS;
import static com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils.SUPPORTED_SRC_IP_COMBINED_IDS;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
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

public class PathResolutionFlexSrcDstAddressKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Selects the source address (true) or the destination address (false) for both the support
     * check and extraction, even when isCombined is set.
     */
    private final boolean isSrc;
    /**
     * When true, the address is stored under the combined element, so source and destination
     * instances write to the same field id.
     */
    private final boolean isCombined;
    /**
     * Id of the element chosen in the constructor; the extractor places the address in the key
     * under this id.
     */
    private final InfoElementId ipAddressInfoElementId;
    private final Template keyTemplate;
    private final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;

    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(INTERFACE_INDEX.getId(), OUTPUT_SNMP.getId());
    /**
     * Required interface ids translated to NetFlow v9, used for any record that is not IPFIX.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream()
            .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
            .collect(ImmutableCollectors.toImmutableSet());

    public PathResolutionFlexSrcDstAddressKeyMaker(final boolean isSrc, final boolean isCombined) {
        this.isSrc = isSrc;
        this.isCombined = isCombined;
        final InfoElement<ByteBuffer> infoElement;
        // Example: with isSrc false and isCombined true, the key field is
        // LIVEACTION_IP_ADDRESS_COMBINED, but the value written is the destination address.
        if (this.isCombined) {
            infoElement = LIVEACTION_IP_ADDRESS_COMBINED;
        } else {
            infoElement = isSrc ? LIVEACTION_SRC_IP_ADDRESS : LIVEACTION_DST_IP_ADDRESS;
        }
        ipAddressInfoElementId = infoElement.getId();
        // Four fixed fields followed by the chosen address element, so the key layout is built per
        // instance rather than held statically.
        keyTemplate = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(EXPORTER_ID)
                .addFieldWithMaxLength(INTERFACE_INDEX)
                .addFieldWithMaxLength(OUTPUT_SNMP)
                .addFieldWithMaxLength(DIRECTION)
                .addFieldWithMaxLength(infoElement)
                .build();
        // Element lookup built from this instance's template and passed to each extractor's
        // builder.
        keyTemplateMap = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(keyTemplate));
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        // Only the configured side is checked, so a record lacking the other address is still
        // supported.
        return (isSrc ? flexDataRecord.hasAnyInfoElementIds(SUPPORTED_SRC_IP_COMBINED_IDS) : flexDataRecord.hasAnyInfoElementIds(SUPPORTED_DST_IP_COMBINED_IDS)) &&
                flexDataRecord.hasInfoElementIds(
                        (flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX) ? REQ_ID : REQ_ID_V9);
    }

    @Override
    public Template getKeyTemplate() {
        return keyTemplate;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return PathResolutionFlexKeyMakerDataRecordBuilder.getRequiredIds();
    }

    /**
     * Copies both flags; the constructor rebuilds the template and map for the copy.
     */
    @Override
    public PathResolutionFlexKeyMaker makeNew() {
        return new PathResolutionFlexSrcDstAddressKeyMaker(isSrc, isCombined);
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // A fresh builder per call, reused by the returned extractor across records.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, keyTemplateMap, true);
        final Extractor<DataRecord, IpAddress> ipAddressExtractor = isSrc ? DataRecordExtractors.SOURCE_IP_ADDRESS : DataRecordExtractors.DEST_IP_ADDRESS;

        return dataRecord -> {
            try {
                // The helper's fields go in first; the clear calls below drop them when no key is
                // built.
                PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);

                final IpAddress ipAddress = ipAddressExtractor.extract(dataRecord.getDataRecord());

                // With no address on the chosen side no key is built, and null is returned.
                if (ipAddress == null) {
                    dataRecordBuilder.clear();
                    return null;
                }

                // Written by explicit id, so the address lands in whichever address element the
                // constructor chose.
                dataRecordBuilder.addFieldValue(ipAddressInfoElementId, ipAddress.getByteBuffer());

                return dataRecordBuilder.build();
            } catch (final InvalidDataException ide) {
                // The failure is logged and the builder cleared, and the record yields null.
                LOGGER.error("unable to build dataRecord", ide);
                dataRecordBuilder.clear();
            }
            return null;
        };
    }
}
