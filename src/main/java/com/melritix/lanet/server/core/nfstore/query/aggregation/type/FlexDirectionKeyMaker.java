/*
 * Builds a one-field aggregation key holding a flow record's direction value, so records can be
 * grouped by direction. Each call to getKeyExtractor returns a lambda that owns its own
 * DataRecordBuilder. For each record, the lambda reads the direction, writes it into the builder
 * under the IPFIX key template and returns the built key record, or logs and returns null if
 * building fails. The key maker holds no per-instance state, so makeNew returns the same object,
 * every record is supported and no fields are required.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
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

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Just a trivial class to extract some data from the record and build our own key.
 */

@Immutable
public final class FlexDirectionKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The key is always laid out as an IPFIX template with a single direction field, whatever flow
     * version the source records use.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
            .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP =
            CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    public FlexDirectionKeyMaker() {
        // public default constructor
    }

    @Override
    public FlexDirectionKeyMaker makeNew() {
        // Immutable, so "this" is thread safe
        return this;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // There is one builder per extractor, reused for every record that extractor sees; on
        // failure clear() drops any partial value before the next call.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);

        return dataRecord -> {
            final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
            // IPFIX and NetFlow v9 records store direction under different element definitions, so
            // the one to read is picked from the record's template version; any version other than
            // IPFIX uses the v9 element.
            final InfoElement<UnsignedByte> directionInfoElement = (flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.DIRECTION : SnmpInfoElementsV9.DIRECTION;

            try {
                if (dataRecord.hasInfoElementId(directionInfoElement.getId())) {
                    // Whichever element was read, the value is written under the IPFIX direction
                    // id, because that is the only field in the key template.
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), dataRecord.readFieldValue(directionInfoElement));
                } else {
                    // Records without a direction field all get the byte -1 (all bits set), so
                    // they fall together into one key instead of being dropped.
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), new UnsignedByte((byte) -1));
                }
                return dataRecordBuilder.build();
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
            }
            return null;
        };
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }
}
