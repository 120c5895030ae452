/*
 * Each test builds a model for one report family, renders it through its generator or page class
 * and checks fragments of the HTML. The families are QoS time series, NetFlow flex, LAN, QoS
 * audit, the NetFlow device page and the QoS report list. The fragments cover escaped titles and
 * cells, JSON inside script calls, blacklist styling and headings. The QoS and NetFlow tests also
 * render the printable page and check that a non-empty PDF was written into the JUnit temporary
 * directory. Collaborators are interface proxies that answer null, except one blacklist proxy that
 * answers true to isBlacklisted.
 */
package com.melritix.lanet.server.core.tech.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.client.ui.qos.audit.QosAuditHtmlReport;
import com.melritix.lanet.client.ui.reporting.model.netflow.device.NFDataCell;
import com.melritix.lanet.client.ui.reporting.model.netflow.device.NFDataRow;
import com.melritix.lanet.client.ui.reporting.model.netflow.device.NFDeviceHtmlReport;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.lan.reporting.LanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReportParams;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.qos.QosTimeSeriesReportTemplater;
import com.melritix.lanet.commons.core.qos.audit.AuditReportData;
import com.melritix.lanet.commons.core.qos.audit.QosAuditReportType;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.reporting.model.DeviceReportBean;
import com.melritix.lanet.reporting.model.WebReportBean;
import com.melritix.lanet.reporting.model.qos.DynamicHtmlPage;
import com.melritix.lanet.server.core.lan.reporting.LanReportTemplater;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Renders each family of report templates through the class that loads it, with the model that
 * class builds. A missing template or a misnamed model key makes the class return null, an empty
 * page or fewer pages.
 */
class ReportTemplatesTest {

    /**
     * JUnit injects a new temporary directory for each test, and the generators write their output
     * files there.
     */
    @TempDir
    Path dir;

    /** A configuration manager that knows no device, so reports name no device. */
    private static SdfConfigManager noDevices() {
        // Every call returns null, so any device lookup finds nothing. A method returning a
        // primitive would throw NullPointerException instead.
        return (SdfConfigManager) Proxy.newProxyInstance(SdfConfigManager.class.getClassLoader(),
                new Class<?>[] {SdfConfigManager.class}, (proxy, method, args) -> null);
    }

    @Test
    void aQosReportRendersAsHtmlAndAsAPrintablePdf() throws Exception {
        // Start and end are 3,600,000 ms apart, so the report covers one hour.
        Date end = new Date(1_700_003_600_000L);
        Date start = new Date(1_700_000_000_000L);
        // The ampersand in the title checks HTML escaping of the page title.
        QosReport report = new QosReport(QosReportType.CLASS, "Class & drops", start, end,
                new QosReportParams(new DeviceSerial(""), "Gi0/1", null, start, end));
        QosTimeSeriesReportTemplater templater = new QosTimeSeriesReportTemplater(null, report);
        // One row whose first cell has an ampersand. It is checked as a JSON escape in the HTML
        // page and as an HTML entity in the printable page.
        templater.setRows(Collections.singletonList(Arrays.asList("voice & video", "1 Mbps", "2 Mbps")));
        // The chart series JSON must appear unescaped as the argument of the first laChart call.
        // The second series JSON is an empty object.
        templater.setTimeSeriesJson("{\"voice\":{\"data\":[[1,2],[3,4]],\"label\":\"voice\"}}");
        templater.setTimeSeriesJson2("{}");
        File out = dir.toFile();

        // Renders the scheduled-job template into the temporary directory, with false for the last
        // flag. A null result would mean the template failed to render.
        String html = new QosReportGenerator().generateReport(QosReportScheduleJob.TEMPLATE, templater, out, false);

        assertNotNull(html);
        assertTrue(html.contains("<title>Class &amp; drops</title>"), html);
        // The table header must include a Peak column.
        assertTrue(html.contains("<th>Peak</th>"), html);
        assertTrue(html.contains("laRows('table1', [[\"voice \\u0026 video\""), html);
        assertTrue(html.contains("laChart('chart1', {\"voice\""), html);

        File pdf = new File(out, "report.pdf");
        // Renders the printable template and writes the PDF to report.pdf in the same directory,
        // with null as the second argument.
        String printable = new QosReportGenerator().generatePrintableReport(QosReportScheduleJob.PRINTABLE_TEMPLATE, null, templater, out, pdf, false);
        assertNotNull(printable);
        // In the printable page the cell is plain HTML, so the ampersand appears as &amp;.
        assertTrue(printable.contains("<td>voice &amp; video</td>"), printable);
        // A file with content shows the PDF step ran after the HTML render.
        assertTrue(pdf.length() > 0);
    }

    @Test
    void aNetFlowReportRendersAsHtmlAndAsAPrintablePdf() throws Exception {
        Date end = new Date(1_700_003_600_000L);
        // Serial ALL, with a window that ends at end and starts 3,600,000 ms earlier.
        NetFlowReportParameters params = new NetFlowReportParameters(new DeviceSerial("ALL"), new Date(end.getTime() - 3_600_000L), end);
        params.setDisplayFilter(NFDisplayFilter.newInstance("All traffic"));
        params.setSavedReportName("Top talkers");
        params.setSortBy(TotalDataSortBy.BYTE);
        // The anonymous subclass fixes the headers at Source and Bytes, so the table has two known
        // columns while the five collaborators are null.
        NFFlexReportTemplaterImpl templater = new NFFlexReportTemplaterImpl(null, null, null, null, null,
                new ReportConfigurationManager().getReportDefinition(ReportTypeDto.TOP_ANALYSIS), params, false) {
            @Override
            public List<String> getHeaders() {
                return Arrays.asList("Source", "Bytes");
            }
        };
        templater.setRows(Collections.singletonList(Arrays.asList("10.1.1.1", "1 KB")));
        templater.setTimeSeriesJson("{\"a\":{\"data\":[[1,2],[3,4]]}}");
        File out = dir.toFile();
        // Every address is on the blacklist.
        IpAddressProperties blacklist = (IpAddressProperties) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IpAddressProperties.class}, (p, m, a) -> m.getName().equals("isBlacklisted") ? Boolean.TRUE : null);

        // Renders HTML with the no-device configuration manager and the blacklist proxy, with
        // false for the flag.
        String html = new NFFlexReportGenerator().generateReport(noDevices(), NFReportScheduleJob.TEMPLATE, templater, out, false, blacklist);

        assertNotNull(html);
        assertTrue(html.contains("<h1>Top talkers</h1>"), html);
        // Because isBlacklisted answers true, the source cell gets the blacklist class and red
        // colour, while the bytes cell stays plain.
        assertTrue(html.contains("<td class=\"blacklist\" style=\"color: red\">10.1.1.1</td>"), html);
        assertTrue(html.contains("<td>1 KB</td>"), html);
        assertTrue(html.contains("laChart('chart1', {\"a\""), html);

        File pdf = new File(out, "report.pdf");
        // Printable render with the same templater and blacklist, with true and null for the last
        // two arguments.
        String printable = new NFFlexReportGenerator().generatePrintableReport(noDevices(), NFReportScheduleJob.PRINT_TEMPLATE,
                templater, out, pdf, false, blacklist, true, null);
        assertNotNull(printable);
        assertTrue(printable.contains("<td>1 KB</td>"), printable);
        assertTrue(pdf.length() > 0);
    }

    @Test
    void aLanReportRendersAsHtml() throws Exception {
        // A LAN bandwidth report with default params, covering the last hour, and start and end
        // 3,600,000 ms apart.
        LanReport report = new LanReport(LanReportType.BANDWIDTH);
        report.setName("Access bandwidth");
        report.setReportParams(new LanReportParams());
        report.setReportRange(ReportRange.LAST_HOUR);
        report.setStartDate(new Date(1_700_000_000_000L));
        report.setEndDate(new Date(1_700_003_600_000L));
        // Both services answer null to every call, so the templater has no device or report data
        // to add.
        LanReportTemplater templater = new LanReportTemplater(
                (HistoricalDeviceInfoService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HistoricalDeviceInfoService.class}, (p, m, a) -> null),
                (LanReportService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LanReportService.class}, (p, m, a) -> null),
                report);

        // Renders the LAN scheduled-job template with the no-device configuration manager.
        String html = new LanReportGenerator().generateReport(noDevices(), LanReportScheduleJob.TEMPLATE, templater, dir.toFile(), false);

        assertNotNull(html);
        assertTrue(html.contains("<h1>" + report.getName() + "</h1>"), html);
        // With no device known, the device cell reads All devices (N/A).
        assertTrue(html.contains("<td>All devices (N/A)</td>"), html);
    }

    @Test
    void everyQosAuditPageRenders() {
        AuditReportData data = new AuditReportData();
        // Both report dates are set to the same instant, and the rest of the audit data stays at
        // its defaults.
        data.setReportDate(1_700_000_000_000L);
        data.setPerformanceReportDate(1_700_000_000_000L);

        // Generates pages for every audit report type and the internal report from the same data.
        // Each must yield 4 pages.
        Map<QosAuditReportType, String> pages = new QosAuditHtmlReport().generateReport(EnumSet.allOf(QosAuditReportType.class), data);
        Map<QosAuditReportType, String> internal = new QosAuditHtmlReport().generateInternalReport(data);

        assertEquals(4, pages.size());
        assertEquals(4, internal.size());
        // The policies page must carry the report title constant.
        assertTrue(pages.get(QosAuditReportType.POLICIES).contains(QosAuditHtmlReport.REPORT_TITLE));
    }

    @Test
    void theNetFlowDeviceReportListsItsRows() {
        // A device report bean for serial s1 with a name, an address and a label.
        NFDeviceHtmlReport report = new NFDeviceHtmlReport(new DeviceReportBean(new DeviceSerial("s1"), "edge-1", "10.0.0.1", "WAN edge"));
        report.setTableHeader(Collections.singletonList("Source"));
        // One row with one cell whose second argument is true, and it is rendered with the
        // blacklist class and red colour.
        report.setNetflowTopologyData(Collections.singletonList(new NFDataRow(Collections.singletonList(new NFDataCell("10.9.9.9", true)))));

        String html = report.generate();

        assertTrue(html.contains("<td class=\"blacklist\" style=\"color: red\">10.9.9.9</td>"), html);
    }

    @Test
    void theQosReportListPageLinksEachReport() {
        // A page with a single report bean. Each bean becomes a relative link named after the
        // report.
        String html = new DynamicHtmlPage("QoS Reports", "QoS Reports",
                Collections.singletonList(new WebReportBean("Daily", new Date()))).generatePage();

        // The link target is the report name followed by a slash, and the link text is the name
        // alone.
        assertTrue(html.contains("<a href=\"Daily/\">Daily</a>"), html);
    }
}
