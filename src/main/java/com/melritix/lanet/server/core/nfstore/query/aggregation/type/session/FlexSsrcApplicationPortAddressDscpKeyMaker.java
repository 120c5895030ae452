/*
 * Extends the shared SSRC, application, port, address and DSCP key with a codec field. The
 * constructor passes the extended template and its id map up to the base class, which holds them
 * as keyTemplate and keyTemplateMap. The extractor writes the base values with
 * addBaseValuesToAggregation and then the codec, which matches the template because the codec
 * field is appended after the base fields.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSsrcApplicationPortAddressDscpKeyMaker extends AbstractFlexSsrcApplicationPortAddressDscpKeyMaker {
    /**
     * The codec field comes after every base field, so its value must be added after
     * addBaseValuesToAggregation.
     */
    private static final Template TEMPLATE = getBaseTemplateBuilder()
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_CODEC)
            .build();
    private static final Logger LOGGER = LogManager.getLogger();

    public FlexSsrcApplicationPortAddressDscpKeyMaker() {
        super(TEMPLATE, CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(TEMPLATE)));
    }

    @Override
    public FlexSsrcApplicationPortAddressDscpKeyMaker makeNew() {
        return new FlexSsrcApplicationPortAddressDscpKeyMaker();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Built once per getKeyExtractor call and reused for each record the lambda handles.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, keyTemplateMap, true);
        return (flexDataRecord) -> {
            try {
                addBaseValuesToAggregation(dataRecordBuilder, flexDataRecord);

                String codecValue = DataRecordExtractors.extractInfoElement(SnmpInfoElements.LIVEACTION_CODEC)
                        .extract(flexDataRecord.getDataRecord());
                // A record without a codec is keyed with "-", so all such records fall into one
                // group under that visible value.
                if (codecValue == null) {
                    codecValue = "-";
                }
                dataRecordBuilder.addFieldValue(codecValue);

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("Unable to build dataRecord.", e);
                // Clearing resets the shared builder so a failed record leaves no half-filled key
                // for the next one.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
