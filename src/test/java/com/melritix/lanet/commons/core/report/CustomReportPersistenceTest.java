/*
 * Round-trips custom report definitions through the configuration tree and its XML form. Reports
 * are written into a property-node root with setCustomReports, the tree is serialized and parsed
 * back, and getCustomReports rebuilds the reports from the parsed tree. Results are looked up by
 * name, so the tests do not depend on the order of the returned collection.
 */
package com.melritix.lanet.commons.core.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.XmlPropNodeSerializer;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaOverallHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSystemHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Saves custom report definitions into the configuration tree the way the server stores its
 * configuration, writes that tree as XML, reads it back and rebuilds the reports from it.
 */
class CustomReportPersistenceTest {

    /**
     * Writes the tree to an in-memory XML buffer and parses it again. The reports are therefore
     * rebuilt only from what survives serialization, not from the original nodes.
     */
    private static PropNode throughXml(PropNode root) throws Exception {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        new XmlPropNodeSerializer(true).write(xml, root);
        return new XmlPropNodeSerializer(true).read(new ByteArrayInputStream(xml.toByteArray()));
    }

    /**
     * Indexes reports by name; if two reports share a name, the last one seen wins.
     */
    private static Map<String, CustomReport> byName(Collection<CustomReport> reports) {
        Map<String, CustomReport> map = new HashMap<>();
        for (CustomReport report : reports) {
            map.put(report.getName(), report);
        }
        return map;
    }

    @Test
    void savedReportsReadBackWithTheirRangesDatesAndSettings() throws Exception {
        UUID systemTest = UUID.randomUUID();
        // A system health report given explicit start and end dates one hour apart, in place of a
        // predefined range.
        IpslaSystemHealthReport health = new IpslaSystemHealthReport(systemTest, new Date(1_700_000_000_000L), new Date(1_700_003_600_000L));
        health.setName("Voice health");
        IpslaThresholdSettings thresholds = new IpslaThresholdSettings();
        thresholds.setVoiceMos(3.9f);
        thresholds.setVideoLoss(1.5f);
        health.setThresholdSettings(thresholds);
        // Created from a predefined range only and left with whatever name it gets by default.
        IpslaOverallHealthReport overall = new IpslaOverallHealthReport(ReportRange.LAST_DAY);

        PropNode root = new PropNodeImpl("config");
        // Both report kinds are saved together under one root, so the reader must tell them apart.
        ConfigPropNodeUtils.setCustomReports(root, Arrays.asList(health, overall));
        Map<String, CustomReport> read = byName(ConfigPropNodeUtils.getCustomReports(throughXml(root)));

        assertEquals(2, read.size());
        IpslaSystemHealthReport readHealth = (IpslaSystemHealthReport) read.get("Voice health");
        // The explicit dates make the report read back with the CUSTOM range.
        assertEquals(ReportRange.CUSTOM, readHealth.getReportRange());
        assertEquals(health.getStartDate(), readHealth.getStartDate());
        assertEquals(health.getEndDate(), readHealth.getEndDate());
        assertEquals(systemTest, readHealth.getSystemTestId());
        // Threshold settings compare by equality, so the voice MOS and video loss values set above
        // must both survive the trip.
        assertEquals(thresholds, readHealth.getThresholdSettings());
        // Looked up by the name the overall report had before saving, which also shows that the
        // name survives.
        assertTrue(read.get(overall.getName()) instanceof IpslaOverallHealthReport);
        assertEquals(ReportRange.LAST_DAY, read.get(overall.getName()).getReportRange());
    }

    @Test
    void aSavedFlowReportWhoseTypeNoLongerExistsIsSkippedAndTheRestStillLoad() throws Exception {
        PropNode root = new PropNodeImpl("config");
        ConfigPropNodeUtils.setCustomReports(root, Collections.singletonList(new IpslaOverallHealthReport(ReportRange.LAST_HOUR)));
        // Adds a FLOW node under the reports node whose report type names no known type. It sits
        // next to the valid saved report.
        root.getChild("reports").getOrAddChild("FLOW").getOrAddChild("Retired report").putString("reportType", "NO_SUCH_REPORT_TYPE");

        // The tree goes through XML first, so the unknown type is met while rebuilding from parsed
        // data.
        Collection<CustomReport> read = ConfigPropNodeUtils.getCustomReports(throughXml(root));

        // Only the overall health report comes back: the unknown entry is skipped and does not
        // fail the whole load.
        assertEquals(1, read.size());
        assertTrue(read.iterator().next() instanceof IpslaOverallHealthReport);
    }
}
