/*
 * Builds SDA path-analysis keys from the base path-analysis fields plus layer-4 source and
 * destination ports, for records that carry a flow id. isSupported and getRequiredIds both rest on
 * FLOW_ID, so records without it get no key from this maker. The extractor writes the base fields
 * with addBaseFieldsToDataRecordBuilder, adds the two ports and builds the buffer. On invalid data
 * it logs the error, clears the builder and returns null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathAnalysisSdaKeyMaker extends AbstractPathResolutionPathAnalysisKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These are instance fields, not static ones, so each instance, including each one made by
     * makeNew, builds its own template and map from the base builder.
     */
    private final Template KEY_TEMPLATE = super.getBaseTemplateBuilder()
            .addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT)
            .addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
            .build();

    /**
     * Derived from this instance's KEY_TEMPLATE, so it must be declared after KEY_TEMPLATE,
     * because instance fields are initialized in declaration order.
     */
    private final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // Only the IPFIX FLOW_ID id is tested, and a record that lacks it is rejected.
        return flexDataRecord.hasInfoElementId(SnmpInfoElements.FLOW_ID.getId());
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return Collections.singleton(SnmpInfoElements.FLOW_ID.getId());
    }

    @Override
    public PathResolutionFlexKeyMaker makeNew() {
        return new PathAnalysisSdaKeyMaker();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // The lambda captures this builder, so one extractor keeps its builder state across
        // records.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return flexDataRecord -> {
            try {
                final DataRecord dataRecord = flexDataRecord.getDataRecord();

                // The base fields are written first because they come before the two port fields
                // in KEY_TEMPLATE.
                addBaseFieldsToDataRecordBuilder(dataRecordBuilder, flexDataRecord);

                // Unlike the other key makers shown here, each port value is passed together with
                // its field id.
                dataRecordBuilder.addFieldValue(SnmpInfoElements.L4_SRC_PORT.getId(), DataRecordExtractors.SOURCE_PORT.extract(dataRecord));
                dataRecordBuilder.addFieldValue(SnmpInfoElements.L4_DST_PORT.getId(), DataRecordExtractors.DEST_PORT.extract(dataRecord));

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
