/*
 * Accepts flow records whose SSID, taken by an extractor built from a flow-options devices query
 * result, equals a configured SSID.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsDevicesQueryResult;

import java.util.Objects;

public class SsidFilter implements Filter {
    private final String ssid;
    private final Extractor<DataRecord, String> extractor;

    public SsidFilter(String ssid, FlowOptionsDevicesQueryResult optionsDevicesQueryResult) {
        ValidationUtils.checkNull(ssid);
        ValidationUtils.checkNull(optionsDevicesQueryResult);

        // Only the configured value is trimmed; e.g. " lab " becomes "lab", which matches an
        // extracted "lab" but not " lab".
        this.ssid = ssid.trim();
        // Built once here and reused for every record.
        this.extractor = DataRecordExtractors.extractWirelessSsidOrMappedSsid(optionsDevicesQueryResult);
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        ValidationUtils.checkNull(flexDataRecord);

        // A null extracted value never matches, since the stored SSID is non-null.
        final String ssid = extractor.extract(flexDataRecord.getDataRecord());
        return Objects.equals(this.ssid, ssid);
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
