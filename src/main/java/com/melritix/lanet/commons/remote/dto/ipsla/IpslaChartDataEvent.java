/*
 * Event carrying a device serial, a query key and the chart data for that device. Through
 * getQueryKey it serves both as a DataEvent and as a QueryKeyDataEvent.
 */
package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.dto.DataEvent;
import com.melritix.lanet.commons.remote.dto.QueryKeyDataEvent;

public class IpslaChartDataEvent implements DataEvent, QueryKeyDataEvent {

    private final DeviceSerial serial;
    private final QueryKey key;
    private IpslaChartsDto chartsDto;

    public IpslaChartDataEvent(DeviceSerial serial, QueryKey key, IpslaChartsDto chartsDto) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(chartsDto);
        this.serial = serial;
        // Unlike serial and chartsDto, the key is not checked, so getQueryKey may return null.
        this.key = key;
        this.chartsDto = chartsDto;
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public IpslaChartsDto getChartsDto() {
        return chartsDto;
    }

    @Override
    public QueryKey getQueryKey() {
        return key;
    }
}
