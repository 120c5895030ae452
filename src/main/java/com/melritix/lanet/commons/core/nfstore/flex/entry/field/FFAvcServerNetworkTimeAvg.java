/*
 * Binds FFAvcTimeAvgExtractor to the data-record extractor for the average server network delay as
 * a double. newInstance rebuilds with the same extractor, so copies keep it.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;

public class FFAvcServerNetworkTimeAvg extends FFAvcTimeAvgExtractor {
    public FFAvcServerNetworkTimeAvg(byte[] value) {
        super(DataRecordExtractors.AVC_ART_AVG_SERVER_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE, value);
    }

    @Override
    public FFAvcServerNetworkTimeAvg newInstance(byte[] value) {
        return new FFAvcServerNetworkTimeAvg(value);
    }
}
