/*
 * Report result mapping each DeviceSerial to a list of IpslaInfoPair entries. Unlike its sibling
 * results, the map field stays null until setTestInfoMap is called, and that setter does no null
 * check.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class IpslaTestInfoResult extends IpslaReportResult {

    private Map<DeviceSerial, List<IpslaInfoPair>> testInfoMap;

    public IpslaTestInfoResult(Date startDate, Date endDate) {
        super(startDate, endDate);
    }

    public Map<DeviceSerial, List<IpslaInfoPair>> getTestInfoMap() {
        return testInfoMap;
    }

    public void setTestInfoMap(Map<DeviceSerial, List<IpslaInfoPair>> testInfoMap) {
        this.testInfoMap = testInfoMap;
    }
}
