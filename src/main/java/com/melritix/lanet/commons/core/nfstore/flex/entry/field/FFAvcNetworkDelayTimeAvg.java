/*
 * Binds FFAvcTimeAvgExtractor to the data-record extractor for the average network delay as a
 * double. newInstance rebuilds with the same extractor, so copies keep it.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;

public class FFAvcNetworkDelayTimeAvg extends FFAvcTimeAvgExtractor {
    public FFAvcNetworkDelayTimeAvg(byte[] value) {
        super(DataRecordExtractors.AVC_ART_AVG_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE, value);
    }

    @Override
    public FFAvcNetworkDelayTimeAvg newInstance(byte[] value) {
        return new FFAvcNetworkDelayTimeAvg(value);
    }
}
