/*
 * Extends the base AVC client/server IP and port key with the exporter id and a normalized
 * timestamp, so identical flows from different exporters or time slots stay separate. The
 * extractor fills the base fields first, then the exporter id, then the time value, following the
 * template's field order. Each getKeyExtractor call creates one builder, which the returned lambda
 * reuses.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.rest.flow.AbstractFlowPathAnalysisReport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowPathAnalysisAvcKeyMaker extends AbstractFlexAvcApplicationClientServerIpPortKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The two extra fields follow the base fields, so their values must be added after
     * addBaseValuesToAggregation.
     */
    private static final Template TEMPLATE = getBaseTemplateBuilder()
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TIMESTAMP)
            .build();

    public FlowPathAnalysisAvcKeyMaker() {
        super(TEMPLATE, CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(TEMPLATE)));
    }

    @Override
    public FlowPathAnalysisAvcKeyMaker makeNew() {
        return new FlowPathAnalysisAvcKeyMaker();
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // Built from the template and map passed to the superclass, and shared by every invocation
        // of the returned lambda.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(super.keyTemplate, super.keyTemplateMap, true);

        return flexDataRecord -> {
            final DataRecord dataRecord = flexDataRecord.getDataRecord();

            try {
                // Adds the base values first so they fill the leading template fields.
                addBaseValuesToAggregation(dataRecordBuilder, flexDataRecord);
                // Takes the exporter id from the record's field, falling back to the record's own
                // exporter id when the field gives null.
                ExporterId exporterId = DataRecordExtractors.EXPORTER_ID_FROM_FIELD.extract(dataRecord);
                if (exporterId == null) {
                    exporterId = dataRecord.getExporterId();
                }
                dataRecordBuilder.addFieldValue(exporterId.getData());
                // The time value comes from AbstractFlowPathAnalysisReport.extractNormalizedTime
                // and fills the last template field.
                dataRecordBuilder.addFieldValue(AbstractFlowPathAnalysisReport.extractNormalizedTime(dataRecord));

                return dataRecordBuilder.build();
            } catch (final InvalidDataException e) {
                LOGGER.error("Unable to build data record.", e);
                // Drops any values added before the failure so they do not corrupt the next key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
