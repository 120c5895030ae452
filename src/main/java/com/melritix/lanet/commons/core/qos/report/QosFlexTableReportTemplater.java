/*
 * Builds plain string table rows for flex-based QoS reports: WAN site, site alerts, alert detail,
 * burstable rate and burstable rate comparison. build() picks a query engine call by report type
 * over the report's time range, wraps the entries in a FlexReportResult and passes it to
 * build(FlexReportResult). That method sorts the entries for the report type and turns each entry
 * into one row of display strings in the column order of the table configuration. getHeaders reads
 * the same configuration, so headers line up with the row cells. The chart, time-series and other
 * build overloads here return empty strings, empty lists or null, or do nothing.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.TopNReportData;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jfree.chart.JFreeChart;

public class QosFlexTableReportTemplater implements QosTemplater {

    private static final int NUM_USAGE_COLUMNS = 2;
    /**
     * Never cleared, so each build call appends its rows after those of earlier calls.
     */
    private List<List<String>> rows = new ArrayList<>();
    private QosReport report;
    private QosQueryEngine qosQueryEngine;
    private FlexFlowTemplateConfigurationManager configManager;
    private HistoricalDeviceInfoService historicalDeviceInfoService;

    public QosFlexTableReportTemplater(QosQueryEngine qosQueryEngine, HistoricalDeviceInfoService historicalDeviceInfoService, QosReport report) {
        ValidationUtils.checkNull(report);
        ValidationUtils.checkNull(qosQueryEngine);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        this.qosQueryEngine = qosQueryEngine;
        this.report = report;
        this.historicalDeviceInfoService = historicalDeviceInfoService;

        // Created per instance and used in build(FlexReportResult) to find the template field for
        // each display column.
        configManager = new FlexFlowTemplateConfigurationManager();
    }

    @Override
    public void build(TopNReportData data) {
        // NOT IMPLEMENTED...YET
    }

    @Override
    public void build(FlexReportResult result) {
        // A null entry list adds no rows, and so does an empty one.
        List<FlexDataEntry> entries = result.getResult();
        if (entries == null) {
            return;
        }

        FlexFlowOptionsManager optionsManager = result.getOptionsManager();

        QosReportType reportType = report.getReportType();
        // getHeaders builds the same table configuration from the same arguments, which keeps
        // header order and cell order the same.
        DashboardTableConfiguration configuration = ReportUtils2.getTableConfig(reportType, report.getQosReportParams(), false);

        // Sorts the result's own list in place; the two alert types share one comparator and the
        // two burstable types share another, and report types without a case keep the order the
        // query returned.
        switch (report.getReportType()) {
            case WAN_SITE:
                Collections.sort(entries, new SiteComparator());
                break;
            case SITE_ALERT:
                Collections.sort(entries, new AlertCountComparator());
                break;
            case SITE_ALERT_DETAIL:
                Collections.sort(entries, new AlertCountComparator());
                break;
            case BURSTABLE_RATE:
            case BURSTABLE_RATE_COMPARISON:
                Collections.sort(entries, new CapacityComparator());
                break;
        }

        for (FlexDataEntry entry : entries) {
            List<String> values = new ArrayList<>();

            // One cell per configured display field, in that order, so every row has as many cells
            // as getHeaders returns names.
            for (InfoElementId type : configuration.getDisplayFields()) {

                // The device serial column shows the historical system name instead of a formatted
                // serial, and an empty string when that device has no history.
                if (SnmpInfoElements.DEVICE_SERIAL.getId().equals(type)) {
                    values.add(StringEscapeUtils.escapeHtml(getDeviceName(entry.getDeviceSerial())));
                    continue;
                }

                // The "ALL" configuration is fetched again for every cell; its field for this id
                // supplies both the raw value and the formatter used to turn it into text.
                FlexFlowTemplateConfiguration flexFlowTemplateConfiguration = configManager.getFlexFlowTemplateConfiguration("ALL");
                FlexFlowTemplateField flexFlowTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(type);
                Object value = FlexEntryUtil.getValueAtLegacy(flexFlowTemplateField, entry, null);
                String displayString = flexFlowTemplateField.getViewComponents().getDisplayFormatter().getDisplayString(value, Locale.getDefault());

                // When the result carries an options manager and that field has a mapping, a
                // non-null mapped string replaces the formatted text and is added without HTML
                // escaping; a null mapping or a null mapped string falls through to the escaped
                // display string.
                if (optionsManager != null) {

                    FlexFlowOptionsMapper mapping = optionsManager.getMapping("ALL", flexFlowTemplateField.getInfoElementId());
                    if (mapping != null) {
                        String mappedString = mapping.getMappedString(displayString);

                        if (mappedString != null) {
                            values.add(mappedString);
                            continue;
                        }
                    }
                }

                values.add(StringEscapeUtils.escapeHtml(displayString));
            }

            rows.add(values);
        }
    }

    /**
     * Returns the historical system name, or an empty string when no record exists or the fetched
     * record is null.
     */
    private String getDeviceName(DeviceSerial deviceSerial) {
        if (historicalDeviceInfoService.hasHistoricalDeviceInfo(deviceSerial)) {
            HistoricalDeviceInfo2 deviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
            if (deviceInfo != null) {
                return deviceInfo.getDeviceSystemName();
            }
        }
        return "";
    }

    protected void buildArtifacts(List<QosChartDataEvent> result) {
        // NOT IMPLEMENTED...YET
    }

    protected void toJson() {
        // NOT IMPLEMENTED...YET
    }

    /**
     * Each header is the configured display name of a field, taken in display-field order; a field
     * with no entry in the name map gives a null header.
     */
    @Override
    public List<String> getHeaders() {
        QosReportType reportType = report.getReportType();
        DashboardTableConfiguration configuration = ReportUtils2.getTableConfig(reportType, report.getQosReportParams(), false);

        List<String> headerNames = new ArrayList<>();
        for (InfoElementId fieldType : configuration.getDisplayFields()) {
            headerNames.add(configuration.getDisplayNames().get(fieldType));
        }

        return headerNames;
    }

    @Override
    public QosReport getReport() {
        return report;
    }

    @Override
    public QosHistoricalChartDto build()
    {
        if (report == null) {
            return null;
        }

        // The report's dates are turned into epoch milliseconds for the query engine calls.
        long startDate = report.getStartDate().getTime();
        long endDate = report.getEndDate().getTime();

        switch (report.getReportType()) {

            case WAN_SITE:
                // Each query gets a fresh id from the engine.
                String id = qosQueryEngine.generateId();
                Pair<List<FlexDataEntry>, FlexFlowOptionsManager> reportDeviceData = this.qosQueryEngine.getReportDeviceData(QosReportType.WAN_SITE, id, null, startDate, endDate);

                List<FlexDataEntry> siteData = null;
                // A null pair leaves siteData null, so build(FlexReportResult) adds no rows. No
                // options manager is passed for this type, so no value mapping applies.
                if (reportDeviceData != null) {
                    siteData = reportDeviceData.getFirst();
                }
                build(new FlexReportResult(siteData));
                break;

            case SITE_ALERT:
                id = qosQueryEngine.generateId();
                Pair<List<FlexDataEntry>, FlexFlowOptionsManager> alertData = this.qosQueryEngine.getReportDeviceData(QosReportType.SITE_ALERT, id, null, startDate, endDate);
                // Alert reports pass the options manager from the query, so mapped labels can
                // replace formatted values.
                build(new FlexReportResult(alertData.getFirst(), alertData.getSecond()));
                break;

            case SITE_ALERT_DETAIL:
                id = qosQueryEngine.generateId();
                Pair<List<FlexDataEntry>, FlexFlowOptionsManager> alertDetailData = this.qosQueryEngine.getReportDeviceData(QosReportType.SITE_ALERT_DETAIL, id, null, startDate, endDate);
                build(new FlexReportResult(alertDetailData.getFirst(), alertDetailData.getSecond()));
                break;

            case BURSTABLE_RATE:
                id = qosQueryEngine.generateId();
                // Burstable rate queries are scoped by the report's flex search string and its
                // expanded direction.
                String flexSearchString = report.getQosReportParams().getFlexSearchString();
                String directionExpanded = report.getQosReportParams().getDirectionExpaneded();
                List<FlexDataEntry> burstableRateData = this.qosQueryEngine.getBurstableRateData(id, startDate, endDate, flexSearchString, null, directionExpanded, false,
                        null, null);
                build(new FlexReportResult(burstableRateData));
                break;

            // Two queries, each with its own date range and a single device and interface filter,
            // are concatenated into one list. The CapacityComparator sort then orders both
            // periods' rows together. The report params must be a ComparisonReportParams, and the
            // outer startDate and endDate are not used for this type.
            case BURSTABLE_RATE_COMPARISON:
                List<FlexDataEntry> burstableRateDataComp = new ArrayList<>();

                id = qosQueryEngine.generateId();
                ComparisonReportParams compReportParams = (ComparisonReportParams) report.getQosReportParams();
                long startDate1 = compReportParams.getStartDate().getTime();
                long endDate1 = compReportParams.getEndDate().getTime();
                DeviceSerial deviceSerial1 = compReportParams.getDeviceSerial();
                String interfaceName1 = compReportParams.getDeviceInterface();
                FlexFilterEntity flexFilterEntity1 = new FlexFilterEntity(deviceSerial1, interfaceName1);
                directionExpanded = report.getQosReportParams().getDirectionExpaneded();
                burstableRateDataComp.addAll(this.qosQueryEngine.getBurstableRateData(id, startDate1, endDate1, Collections.singleton(flexFilterEntity1), directionExpanded, false, null));

                id = qosQueryEngine.generateId();
                long startDate2 = compReportParams.getComparisonStartDate().getTime();
                long endDate2 = compReportParams.getComparisonEndDate().getTime();
                DeviceSerial deviceSerial2 = compReportParams.getComparisonDeviceSerial();
                String interfaceName2 = compReportParams.getComparisonDeviceInterface();
                FlexFilterEntity flexFilterEntity2 = new FlexFilterEntity(deviceSerial2, interfaceName2);
                directionExpanded = report.getQosReportParams().getDirectionExpaneded();
                burstableRateDataComp.addAll(this.qosQueryEngine.getBurstableRateData(id, startDate2, endDate2, Collections.singleton(flexFilterEntity2), directionExpanded, false, null));


                build(new FlexReportResult(burstableRateDataComp));
                break;

            // Any other report type throws, so only the five types above can be generated.
            default:
                throw new IllegalArgumentException("Invalid report type. Unable to generate report for type: " + report.getReportType());
        }

        // Each handled type returns null here; the output of this builder is the rows list, not a
        // chart DTO.
        return null;
    }

    @Override
    public void build(QosHistoricalChartDto result) {
        // NOT IMPLEMENTED...YET
    }

    @Override
    public List<List<String>> getRows() {
        return rows;
    }

    /**
     * Returns a new empty list on each call, so anything added to it is not kept.
     */
    @Override
    public List<List<String>> getRows2() {
        return new ArrayList<>();
    }

    /**
     * The JSON getters return empty strings rather than null.
     */
    @Override
    public String getTimeSeriesJson() {
        return "";
    }

    @Override
    public String getTimeSeriesJson2() {
        return "";
    }

    @Override
    public void build(QosSiteBwChartResolvedDto result) {

    }

    @Override
    public void buildArtifacts(QosHistoricalChartDto result, QosHistoricalChartDto comparisonResult, boolean isScheduled) {

    }

    /**
     * All four chart getters return null, so callers must handle a report without charts.
     */
    @Override
    public JFreeChart getChart() {
        return null;
    }

    @Override
    public JFreeChart getChart2() {
        return null;
    }

    @Override
    public JFreeChart getChartWithLegend() {
        return null;
    }

    @Override
    public JFreeChart getChart2Withlegend() {
        return null;
    }

}
