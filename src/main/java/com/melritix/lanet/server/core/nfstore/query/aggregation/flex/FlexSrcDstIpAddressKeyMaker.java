/*
 * Builds a one-field aggregation key from either the source or the destination IP address of a
 * flow record. isSrc selects the extractor and the ids checked in isSupported. isCombined selects
 * only the field the address is stored under: the combined IP element, or the matching source or
 * destination element. The constructor picks one of three shared static templates and derives the
 * element map from it. Each getKeyExtractor call makes one builder that the returned lambda
 * reuses.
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
 * Make {@link FlexDataRecord} key for aggregation of 1 IP address
 */
public final class FlexSrcDstIpAddressKeyMaker implements FlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final Template SRC_KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS)
        .build();

    private static final Template DST_KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS)
        .build();

    private static final Template COMBINED_KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED)
        .build();

    /**
     * Chooses the source or destination address extractor and support check.
     */
    private final boolean isSrc;
    /**
     * When true, the address is written to the combined IP element whatever isSrc is.
     */
    private final boolean isCombined;

    private final InfoElementId ipAddressInfoElementId;
    private final Template keyTemplate;
    private final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;

    /**
     * For example, isSrc false with isCombined true gives the combined template and id, while
     * extraction and the support check still use the destination address.
     */
    public FlexSrcDstIpAddressKeyMaker(boolean isSrc, boolean isCombined) {
        this.isSrc = isSrc;
        this.isCombined = isCombined;

        if (this.isCombined) {
            this.ipAddressInfoElementId = SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED.getId();
            this.keyTemplate = COMBINED_KEY_TEMPLATE;
        } else {
            this.ipAddressInfoElementId = isSrc ? SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId() : SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId();
            this.keyTemplate = isSrc ? SRC_KEY_TEMPLATE : DST_KEY_TEMPLATE;
        }

        // Derived from whichever template was chosen above, so the builder knows that single
        // field.
        this.keyTemplateMap = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(this.keyTemplate));
    }

    @Override
    public Template getKeyTemplate() {
        return keyTemplate;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // No ids are strictly required; support depends only on isSupported.
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // isCombined plays no part in support; only the source or destination side is checked.
        return isSrc ?
            flexDataRecord.hasAnyInfoElementIds(FlexKeyMakerUtils.SUPPORTED_SRC_IP_COMBINED_IDS) :
            flexDataRecord.hasAnyInfoElementIds(FlexKeyMakerUtils.SUPPORTED_DST_IP_COMBINED_IDS);
    }

    @Override
    public FlexKeyMaker makeNew() {
        return new FlexSrcDstIpAddressKeyMaker(isSrc, isCombined);
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Shared across every record handled by this extractor.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, keyTemplateMap, true);
        final Extractor<DataRecord, IpAddress> ipAddressExtractor = isSrc ? DataRecordExtractors.SOURCE_IP_ADDRESS : DataRecordExtractors.DEST_IP_ADDRESS;

        return dataRecord -> {
            try {
                final IpAddress ipAddress = ipAddressExtractor.extract(dataRecord.getDataRecord());

                // A record without the chosen address yields no key, and the builder is left
                // untouched.
                if (ipAddress == null) {
                    return null;
                }

                // The field is named by id rather than by position, matching the one field in the
                // chosen template.
                dataRecordBuilder.addFieldValue(ipAddressInfoElementId, ipAddress.getByteBuffer());
                return dataRecordBuilder.build();
            } catch (final InvalidDataException ide) {
                LOGGER.error("unable to build dataRecord", ide);
                // Clears any partial value so it is not carried into the next key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
