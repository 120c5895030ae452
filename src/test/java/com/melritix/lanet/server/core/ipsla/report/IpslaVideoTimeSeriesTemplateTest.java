/*
 * Checks that a video IP SLA time-series result with one item holding a single latency point
 * builds exactly one report row. The template's history service and configuration manager are
 * proxies that answer every call with null, so the build has to succeed without any device history
 * or configuration data.
 */
package com.melritix.lanet.server.core.ipsla.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTimeSeriesPoint;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationTSReport;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesResult;

import java.lang.reflect.Proxy;
import java.util.Date;

import org.junit.jupiter.api.Test;

class IpslaVideoTimeSeriesTemplateTest {

    @Test
    void singleSampleReportBuilds() {
        // The same Date serves as the point's timestamp and as both constructor arguments of the
        // result.
        Date date = new Date();
        IpslaTimeSeriesItem item = new IpslaTimeSeriesItem(new DeviceSerial("ABC"), IpSla.Type.VIDEO, "7");
        // Only the series from getLatencySDTimeSeries gets a point, with value 1; the item's other
        // series stay as constructed.
        item.getLatencySDTimeSeries().add(new IpslaTimeSeriesPoint(date, 1f));
        IpslaTimeSeriesResult result = new IpslaTimeSeriesResult(date, date);
        result.addItem(item);
        // The report is built for the last-hour range.
        IpslaVideoTimeSeriesTemplate template = new IpslaVideoTimeSeriesTemplate(nullProxy(HistoricalDeviceInfoService.class),
                nullProxy(SdfConfigManager.class), new IpslaVideoOperationTSReport(ReportRange.LAST_HOUR));

        template.build(result);

        assertEquals(1, template.getRows().size());
    }

    /**
     * Returns a proxy whose every method returns null; a method with a primitive return type would
     * throw NullPointerException instead.
     */
    private static <T> T nullProxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
    }
}
