/*
 * Builds grouping keys for HTTP host aggregation by reducing each flex record to a one-field key
 * record that holds only its HTTP host string. The key template and its info-element map are built
 * once as static constants. getKeyExtractor hands out a lambda that extracts the host and fills a
 * builder created for that extractor. Instances carry no per-instance state, so makeNew returns
 * the same object.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.avc;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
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

import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Here's the FlexDataRecord Key Maker implementation for Host Aggregation
 */
@Immutable
public final class FlexHttpHostKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The key has a single field, LIVEACTION_HTTP_HOST, sized to its maximum length;
     * INFO_ELEMENT_MAP is derived from this template, so the two stay in step.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_HTTP_HOST)
            .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> INFO_ELEMENT_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    @Override
    public FlexHttpHostKeyMaker makeNew() {
        return this;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // The required id is AVC_HOST, not the LIVEACTION_HTTP_HOST field that the key template
        // holds.
        return CollectionUtils.toImmutableSet(new InfoElementId[]{SnmpInfoElements.AVC_HOST.getId()});
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        // Every record is accepted; a record without a host is dropped later, when the extractor
        // returns null.
        return true;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder is created per extractor and reused for every record that extractor handles.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, INFO_ELEMENT_MAP, true);
        return flexDataRecord -> {
            try {
                final String avcHost = DataRecordExtractors.HTTP_HOST_STRING.extract(flexDataRecord.getDataRecord());
                // A record with no host yields no key, and the method returns before anything is
                // added to the builder.
                if (avcHost == null) {
                    return null;
                }
                dataRecordBuilder.addFieldValue(avcHost);

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
                // Clearing discards any value added before the failure, so the next record starts
                // from an empty builder.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
