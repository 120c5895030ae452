/*
 * Builds Medianet path-analysis keys: the shared SSRC, application, port, address and DSCP base
 * fields, then a normalized timestamp, then an exporter id. The base class keeps the template and
 * id map passed by the constructor. The extractor adds the values in that order into one reused
 * builder and returns the built buffer, or null after clearing the builder if the data is invalid.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.rest.flow.AbstractFlowPathAnalysisReport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowPathAnalysisMedianetKeyMaker extends AbstractFlexSsrcApplicationPortAddressDscpKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The field order is base fields, timestamp, then exporter id, and the lambda must add values
     * in that same order.
     */
    private static final Template TEMPLATE = getBaseTemplateBuilder()
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TIMESTAMP)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .build();

    public FlowPathAnalysisMedianetKeyMaker() {
        super(TEMPLATE, CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(TEMPLATE)));
    }

    @Override
    public FlowPathAnalysisMedianetKeyMaker makeNew() {
        return new FlowPathAnalysisMedianetKeyMaker();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Created once per getKeyExtractor call and shared by every call of the returned lambda.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(super.keyTemplate, super.keyTemplateMap, true);
        return flexDataRecord -> {
            try {
                addBaseValuesToAggregation(dataRecordBuilder, flexDataRecord);

                dataRecordBuilder.addFieldValue(AbstractFlowPathAnalysisReport.extractNormalizedTime(flexDataRecord.getDataRecord()));

                // An exporter id carried in a record field is used first, and the record's own
                // exporter id is used only when that field gives null.
                ExporterId exporterId = DataRecordExtractors.EXPORTER_ID_FROM_FIELD.extract(flexDataRecord.getDataRecord());
                if (exporterId == null) {
                    exporterId = flexDataRecord.getDataRecord().getExporterId();
                }
                // The key stores the raw data of the exporter id, not the ExporterId object.
                dataRecordBuilder.addFieldValue(exporterId.getData());

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
