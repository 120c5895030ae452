/*
 * Event that carries a polled chart for one device serial and OID. Through QueryKeyDataEvent it
 * also exposes the query key it was built with. Serial, OID and chart are fixed at construction
 * and only read afterwards.
 */
package com.melritix.lanet.commons.remote.dto.misc;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.dto.DataEvent;
import com.melritix.lanet.commons.remote.dto.QueryKeyDataEvent;

public class MiscPollingChartDataEvent implements DataEvent, QueryKeyDataEvent {

    private final DeviceSerial serial;
    private final QueryKey key;
    private final String oid;
    private MiscMibPollingChartDto chartsDto;

    /**
     * The key is the only argument left unvalidated, so it may be null, and getQueryKey then
     * returns null. The OID must be both non-null and non-empty.
     */
    public MiscPollingChartDataEvent(DeviceSerial serial, String oid, QueryKey key, MiscMibPollingChartDto chartsDto) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(oid);
        ValidationUtils.checkEmptyString(oid);
        ValidationUtils.checkNull(chartsDto);

        this.serial = serial;
        this.oid = oid;
        this.key = key;
        this.chartsDto = chartsDto;
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public String getOid() {
        return oid;
    }

    public MiscMibPollingChartDto getChartsDto() {
        return chartsDto;
    }

    @Override
    public QueryKey getQueryKey() {
        return key;
    }
}
