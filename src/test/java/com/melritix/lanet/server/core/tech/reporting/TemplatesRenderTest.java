package com.melritix.lanet.server.core.tech.reporting;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.lang.LongRange;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.license.LicenseExpiryMailer;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.email.Address;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.commons.email.MessageContent;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaOverallHealthResult;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.node.web.views.NodeLoginPage;
import com.melritix.lanet.server.core.ipsla.report.IpslaOverallHealthReportTemplate;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each template family rendered once through the class that loads it: a missing template or a
 * misnamed model key fails the render.
 */
class TemplatesRenderTest {

    /**
     * END is exactly 86,400,000 ms (one day) after START, so every report period here spans a
     * single day.
     */
    private static final Date START = new Date(1704067200000L);
    private static final Date END = new Date(1704153600000L);

    /**
     * A fresh directory for each test, so the report output of one test never satisfies another
     * test's file check.
     */
    @TempDir
    File dir;

    /** An interface whose methods answer null or false, except the ones the caller gives. */
    private static <T> T stub(Class<T> type, MessageContent[] sent) {
        // The proxy answers every call on the interface, so the stub needs no per-method code
        // beyond the sendMail capture.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("sendMail")) {
                // Index 1 is taken as the message content, and it is stored in the caller's
                // one-element array so the test can read it after the call returns.
                sent[0] = (MessageContent) args[1];
            }
            // Methods returning primitive boolean get false because a proxy handler returning null
            // for a primitive return type throws NullPointerException, while object-returning
            // methods can take null.
            return method.getReturnType() == boolean.class ? false : null;
        }));
    }

    @Test
    void ipslaReportRendersLayoutBodyAndScript() {
        // The angle brackets in the title make the check on the heading prove that the template
        // HTML-escapes it.
        IpslaReport report = new IpslaReport(IpslaReportType.OVERALL_HEALTH, "Health <daily>", START, END);
        report.setReportRange(ReportRange.CUSTOM);
        IpslaOverallHealthReportTemplate template = new IpslaOverallHealthReportTemplate(
                stub(HistoricalDeviceInfoService.class, null), stub(SdfConfigManager.class, null), report);
        IpslaOverallHealthResult result = new IpslaOverallHealthResult(START, END);
        // The single value "17" is what the script check below looks for as the first cell of the
        // first row.
        result.addItem(new IpslaAggregateItem(new DeviceSerial("S1"), IpSla.Type.JITTER, "17"));
        template.build(result);

        // The generator writes index.html into this directory, which the last assertion checks.
        File outputDir = new File(dir, "ipsla/2024_01_02/Health");
        String html = new IpslaReportGenerator().generateReport(IpslaReportScheduleJob.TEMPLATE, template, outputDir, true, null);

        assertNotNull(html);
        assertTrue(html.contains("<h1>Health &lt;daily&gt;</h1>"));
        assertTrue(html.contains("<th>Avg MOS</th>"));
        // The body table is also emitted as a JavaScript array, so this check covers the script
        // part of the template as well as the HTML.
        assertTrue(html.contains("var tableData = [[\"17\","));
        assertTrue(new File(outputDir, "index.html").isFile());
    }

    @Test
    void genericTablePrintableReportListsEveryRow() throws Exception {
        // Every method answers a constant, so the printable report's content depends only on these
        // values.
        GenericTableReportTemplater templater = new GenericTableReportTemplater() {
            public TechnologyType getTechnologyType() { return TechnologyType.LAYER2; }
            public String getReportName() { return "Spanning Tree State"; }
            public String getCustomReportName() { return "STP"; }
            public LongRange getReportPeriod() { return new LongRange(START.getTime(), END.getTime()); }
            public Map<String, String> getReportCriteria() { return Collections.singletonMap("VLAN", "10"); }
            public List<String> getTableHeaders() { return List.of("Device", "Port"); }
            public List<List<String>> getTableData() { return List.of(List.of("r1", "Gi0/1")); }
        };

        String html = GenericTableHtmlReportGenerator.generatePrintableReport(templater, new File(dir, "STP"), false);

        // Each report-criteria entry is rendered as a header cell with its value cell, here VLAN
        // with 10.
        assertTrue(html.contains(">VLAN</th><td>10</td>"));
        // The row is matched as one contiguous string, so the template must not emit whitespace
        // between the cells.
        assertTrue(html.contains("<tr><td>r1</td><td>Gi0/1</td></tr>"));
    }

    @Test
    void licenceExpiryMailHasBothBodies() {
        MessageContent[] sent = new MessageContent[1];
        // One day is passed so the plain body must use the singular wording checked below.
        new LicenseExpiryMailer(stub(AppMailer.class, sent)).sendMail(1, List.of(new Address("ops@example.com")));

        assertNotNull(sent[0]);
        assertTrue(sent[0].getPlainBody().contains("Your LiveNX license will expire in 1 day."));
        // The HTML body refers to the logo by Content-ID, so the image has to travel as an inline
        // part of the same message.
        assertTrue(sent[0].getHtmlBody().contains("<img src=\"cid:logo\""));
    }

    @Test
    void nodeLoginPageShowsTheFormAndMessage() {
        // The FreeMarker configuration is built for NodeLoginPage's class with the "templates"
        // location, and the page renders with it together with the message to show.
        String page = new NodeLoginPage(FreeMarkerUtils.createConfig(NodeLoginPage.class, "templates"),
                "Your session has expired! Please Login again.").generatePage();

        assertTrue(page.contains("action=\"/auth/session\""));
        assertTrue(page.contains("Your session has expired!"));
    }
}
