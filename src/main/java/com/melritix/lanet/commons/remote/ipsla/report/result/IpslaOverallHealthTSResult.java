/*
 * Report result whose payload is a map from Long keys to IpslaHealthItem, on top of the dates and
 * advisories of IpslaReportResult; the map starts empty and setHealthMap replaces it whole.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.util.ValidationUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IpslaOverallHealthTSResult extends IpslaReportResult {

    private Map<Long, IpslaHealthItem> map = new HashMap<>();

    public IpslaOverallHealthTSResult(Date startDate, Date endDate) {
        super(startDate, endDate);
    }

    public Map<Long, IpslaHealthItem> getHealthMap() {
        return map;
    }

    public void setHealthMap(Map<Long, IpslaHealthItem> map) {
        ValidationUtils.checkNull(map);
        this.map = map;
    }
}
