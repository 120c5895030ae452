/*
 * Builds a "reportsSample" telemetry event that lists every scheduled report. Configs come from
 * the saved reports manager. Each one is resolved through the report factory, by category and id,
 * to a report resource and then to a ReportInfoResponse. That response is paired with the config's
 * own parameter map. The event also carries a count taken from the size of the same list.
 */
package com.melritix.lanet.server.telemetry.sampled;

import com.melritix.lanet.server.core.reporting.rest.ReportConfig;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.core.schedulereports.SavedReportsManager;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoResponse;
import com.melritix.lanet.server.telemetry.TelemetryEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ReportsSample implements Sampled {

    private SavedReportsManager savedReportsManager;
    private ReportFactory reportFactory;

    public ReportsSample(SavedReportsManager savedReportsManager, ReportFactory reportFactory) {
        this.savedReportsManager = savedReportsManager;
        this.reportFactory = reportFactory;
    }

    /**
     * The list is built once and used for both fields, so numScheduledReports always equals the
     * number of entries in scheduledReports.
     */
    @Override
    public TelemetryEvent<ReportsSampleData> takeSample() {
        ReportsSampleData reportsSampleData = new ReportsSampleData();
        List<ScheduledReportSampleData> scheduledReports = getScheduledReports();

        reportsSampleData.setScheduledReports(scheduledReports);
        reportsSampleData.setNumScheduledReports(scheduledReports.size());

        return new TelemetryEvent<>("reportsSample", reportsSampleData);
    }

    /**
     * Maps each config in the manager's set to one sample entry. The list follows the set's
     * iteration order, which this code does not fix.
     */
    private List<ScheduledReportSampleData> getScheduledReports() {
        final Set<ReportConfig> allScheduledReports = savedReportsManager.getAllScheduledReports();
        return allScheduledReports.stream()
                .map(report -> parseReportResource(report))
                .collect(Collectors.toList());
    }

    /**
     * The resource is fetched by the report's category and id. The static
     * ReportFactory.getResponse turns it into the info response, and the configured parameters are
     * attached unchanged.
     */
    private ScheduledReportSampleData parseReportResource(ReportConfig config) {
        ReportId reportId = config.getReportId();
        Map<String, Object> reportParams = config.getReportParams();

        ReportResource reportResource = reportFactory.getResource(reportId.getReportCategory(), reportId.getId());
        final ReportInfoResponse response = ReportFactory.getResponse(reportResource);
        return new ScheduledReportSampleData(response, reportParams);
    }

    /**
     * Event payload. The count's initial 0 is replaced on every takeSample call.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private class ReportsSampleData {
        private int numScheduledReports = 0;
        private List<ScheduledReportSampleData> scheduledReports;

        public void setNumScheduledReports(int numReports) {
            this.numScheduledReports = numReports;
        }

        public void setScheduledReports(List<ScheduledReportSampleData> scheduledReports) {
            this.scheduledReports = scheduledReports;
        }

        public int getNumScheduledReports() {
            return numScheduledReports;
        }

        public List<ScheduledReportSampleData> getScheduledReports() {
            return scheduledReports;
        }
    }

    /**
     * Pairs a report's descriptive info with the parameter values it was scheduled with.
     */
    private class ScheduledReportSampleData {
        private ReportInfoResponse reportInfo;
        private Map<String, Object> configuredReportParameters;

        public ScheduledReportSampleData(ReportInfoResponse reportInfo, Map<String, Object> configuredReportParameters) {
            this.reportInfo = reportInfo;
            setConfiguredReportParameters(configuredReportParameters);
        }

        public ReportInfoResponse getReportInfo() {
            return reportInfo;
        }

        public void setReportInfo(ReportInfoResponse reportInfo) {
            this.reportInfo = reportInfo;
        }

        public Map<String, Object> getConfiguredReportParameters() {
            return configuredReportParameters;
        }

        public void setConfiguredReportParameters(Map<String, Object> configuredReportParameters) {
            this.configuredReportParameters = configuredReportParameters;
        }
    }
}
