/*
 * Event gathering the QoS charts for one device serial and interface name, keyed by chart type,
 * with a top-N count and a query key. Charts are added one at a time after construction through
 * addChart.
 */
package com.melritix.lanet.commons.remote.dto.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.dto.DataEvent;
import com.melritix.lanet.commons.remote.dto.QueryKeyDataEvent;

import java.util.HashMap;
import java.util.Map;

public class QosChartDataEvent implements DataEvent, QueryKeyDataEvent {
    /**
     * Holds at most one chart per chart type, because adding a second chart of the same type
     * replaces the first. getChartMap returns this same HashMap, so callers can change it.
     */
    private final Map<QosChartType, QosChartDto> chartMap = new HashMap<>();

    private final DeviceSerial serial;
    private final String interfaceName;
    private final QueryKey key;
    /**
     * topN and key are not validated, so key may be null and topN may be zero or negative.
     */
    private final int topN;

    public QosChartDataEvent(DeviceSerial serial, String interfaceName, QueryKey key, int topN) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);

        this.serial = serial;
        this.interfaceName = interfaceName;
        this.topN = topN;
        this.key = key;
    }

    public void addChart(QosChartDto chart) {
        // The chart's type becomes the map key, so a null chart fails as soon as getChartType is
        // called on it.
        chartMap.put(chart.getChartType(), chart);
    }

    public Map<QosChartType, QosChartDto> getChartMap() { return chartMap; }
    public DeviceSerial getSerial() {
        return serial;
    }
    public String getInterfaceName() {
        return interfaceName;
    }
    public int getTopN() {
        return topN;
    }

    @Override
    public QueryKey getQueryKey() {
        return key;
    }
}
