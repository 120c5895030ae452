/*
 * Builds a one-field aggregation key holding the id of the exporter that sent a flow record, so
 * records can be grouped per exporter. Each extractor from getKeyExtractor keeps its own
 * DataRecordBuilder, copies the record's exporter id data into it and returns the built key. If
 * the value cannot be built, it logs the error and returns null. With no instance state, makeNew
 * returns this instance, every record is supported and no template fields are required.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Just a trivial class to extract some data from the record and build our own key.
 */

@Immutable
public final class FlexExporterIdKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP =
            CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    public FlexExporterIdKeyMaker() {
        // public default constructor
    }

    @Override
    public FlexExporterIdKeyMaker makeNew() {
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
        // The lambda captures this builder and reuses it across records; clearing it on error
        // keeps a half-built value from leaking into the next key.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);

        return dataRecord -> {
            try {
                // The exporter id comes from the record object itself rather than from a template
                // field, which is why getRequiredIds can stay empty.
                dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
                return dataRecordBuilder.build();
            } catch (final InvalidDataException e) {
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
