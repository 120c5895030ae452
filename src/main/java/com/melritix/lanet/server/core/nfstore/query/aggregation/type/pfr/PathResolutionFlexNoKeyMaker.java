/*
 * Builds a grouping key that holds only the exporter ID, so flow records are grouped per exporter
 * and no other field is looked at. The static block builds a one-field IPFIX key template and its
 * element map once for the class. Every record is accepted, and no input fields are required. Each
 * extractor has its own reusable record builder, and each call fills it with the record's exporter
 * ID.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Key maker for the case with no path-resolution key: the key is the exporter alone.
 */
public class PathResolutionFlexNoKeyMaker implements PathResolutionFlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Template KEY_TEMPLATE;
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP;

    public PathResolutionFlexNoKeyMaker() {
    }

    /**
     * Returns the same instance instead of a new one; the class has no instance fields.
     */
    public PathResolutionFlexNoKeyMaker makeNew() {
        return this;
    }

    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    /**
     * Accepts every record, because the only key value comes from the record's exporter and not
     * from its fields.
     */
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return true;
    }

    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    /**
     * The builder is made once per extractor and reused on every call, so one extractor should not
     * be shared across threads.
     */
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return (dataRecord) -> {
            try {
                dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clears any partly added value so the next call starts from an empty builder; the
                // failed record yields a null key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    static {
        KEY_TEMPLATE = (new Template.Builder(FlowVersion.IPFIX, 1)).addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).build();
        KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    }
}
