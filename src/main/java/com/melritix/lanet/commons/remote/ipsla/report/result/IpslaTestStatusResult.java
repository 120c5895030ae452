/*
 * Report result whose map from DeviceSerial to IpslaDeviceDto is fixed at construction, converted
 * with CollectionUtils.toImmutableMap. The shorter constructor uses
 * CollectionUtils.emptyImmutableMap instead.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDto;

import java.util.Date;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class IpslaTestStatusResult extends IpslaReportResult {

    /**
     * Package-private and final with no setter, so the map chosen by the constructor is what every
     * getResultMap call returns.
     */
    final ImmutableMap<DeviceSerial, IpslaDeviceDto> resultMap;

    public IpslaTestStatusResult(Date startDate, Date endDate) {
        super(startDate, endDate);
        this.resultMap = CollectionUtils.emptyImmutableMap();
    }

    public IpslaTestStatusResult(Date startDate, Date endDate, Map<DeviceSerial, IpslaDeviceDto> resultMap) {
        super(startDate, endDate);
        this.resultMap = CollectionUtils.toImmutableMap(resultMap);
    }

    public ImmutableMap<DeviceSerial, IpslaDeviceDto> getResultMap() {
        return resultMap;
    }

}
