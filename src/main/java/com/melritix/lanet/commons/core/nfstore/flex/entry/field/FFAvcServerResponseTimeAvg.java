/*
 * Ties the shared time-average logic of FFAvcTimeAvgExtractor to one fixed record extractor, so
 * its value comes from the attached flow record rather than from the bytes.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;

public class FFAvcServerResponseTimeAvg extends FFAvcTimeAvgExtractor {

    public FFAvcServerResponseTimeAvg(byte[] value) {
        super(DataRecordExtractors.AVC_ART_AVG_APP_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE, value);
    }

    @Override
    public FFAvcServerResponseTimeAvg newInstance(byte[] value) {
        return new FFAvcServerResponseTimeAvg(value);
    }

}
