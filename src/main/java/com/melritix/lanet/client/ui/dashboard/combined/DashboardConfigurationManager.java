/*
 * Builds a fixed catalogue of combined-dashboard widget configurations once, at construction, and
 * answers lookups into it. The constructor runs five loaders. Each wraps chart or table settings
 * in FlexComponentConfiguration objects and stores lists of them in subCategoryConfigs under a
 * pair of technology name and subcategory string. The two PFRv3 loaders and the flow loader also
 * index their entries by report type in flexComponentConfigurationByReportTypeDto. Many
 * configuration objects sit in more than one list. After construction, addDashboardComponentConfig
 * extends a key's list, getDashboardComponentConfigs returns a read-only snapshot of one list, and
 * getFlexComponentConfiguration resolves a report type.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.qos.QosClassBandwidthFilter;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections15.keyvalue.MultiKey;
import org.apache.commons.collections15.map.MultiKeyMap;
import org.jfree.chart.plot.PlotOrientation;

/**
 * Manages all combined dashboard component configurations
 */
public class DashboardConfigurationManager {
    /**
     * Sort value passed to all five alert (TCA) charts built in loadPfrv3Configurations: by site,
     * by site pair, by app group, by service provider, and All Alerts. Changing this one value
     * changes the ordering field of all of them together.
     */
    private static final TotalDataSortBy DEFAULT_REST_SORT_BY = TotalDataSortBy.FLOW;
    /**
     * The subcategory strings below form the second half of each subCategoryConfigs key, paired
     * with a TechnologyType name. A caller must pass the identical string to
     * getDashboardComponentConfigs to reach a list. NONE is the subcategory for both the QoS
     * tables and the home tables; only the technology name (QOS versus UNKNOWN) tells those two
     * lists apart.
     */
    public static String NONE = "NONE";
    /**
     * Paired with TechnologyType.FLOW, this key holds four tables in this order: top applications,
     * application performance, voice/video performance and HTTP host.
     */
    public static String APPLICATION = "APPLICATION";
    /**
     * Paired with TechnologyType.FLOW, this key holds two tables: the application group traffic
     * table and the application group performance table.
     */
    public static String APPLICATION_GROUP = "APPLICATION_GROUP";
    /**
     * Paired with PFRV3, this key holds all eleven alert and utilization charts. The narrower
     * PFRv3 subcategories further down reuse objects taken from this list.
     */
    public static String PFR = "PFR";
    /**
     * Paired with PFRV3, this key holds all nine threshold charts: peak loss, delay and jitter,
     * grouped by site, then by app group, then by service provider.
     */
    public static String PFR_PERFORMANCE = "PFR_PERFORMANCE";
    /**
     * Paired with PFRV3, this key holds the six stacked bandwidth and utilization charts, without
     * any alert chart.
     */
    public static String PFR_UTILIZATION = "PFR_UTILIZATION";
    /**
     * Paired with PFRV3, this key holds just two charts: All Alerts and Top 10 Alerts by Site
     * Pair.
     */
    public static String PFRV3_ALERTS = "PFRV3_ALERTS";
    /**
     * Paired with PFRV3, this key holds the three charts whose category field is the source site:
     * alerts by site, site utilization by app group, and site utilization by service provider.
     */
    public static String PFRV3_SITE = "PFRV3_SITE";
    /**
     * Paired with PFRV3, this key holds the three charts whose category field is the DSCP
     * application group: alerts by app group, and app group bandwidth by site and by service
     * provider.
     */
    public static String PFRV3_APPLICATION_GROUP = "PFRV3_APPLICATION_GROUP";
    /**
     * Paired with PFRV3, this key holds the three charts whose category field is the service
     * provider: alerts by service provider, and service provider bandwidth by app group and by
     * site.
     */
    public static String PFRV3_SERVICE_PROVIDER = "PFRV3_SERVICE_PROVIDER";
    /**
     * The three *_PERFORMANCE_AVG keys each hold the loss, delay and jitter threshold charts for
     * one dimension. These are the same objects that PFR_PERFORMANCE lists.
     */
    public static String PFRV3_SITE_PERFORMANCE_AVG = "PFRV3_SITE_PERFORMANCE_AVG";
    public static String PFRV3_APP_GROUP_PERFORMANCE_AVG = "PFRV3_APP_GROUP_PERFORMANCE_AVG";
    public static String PFRV3_SP_PERFORMANCE_AVG = "PFRV3_SP_PERFORMANCE_AVG";
    public static String PFRV3_SITE_PERFORMANCE_COUNT = "PFRV3_SITE_PERFORMANCE_COUNT";
    public static String PFRV3_APP_GROUP_PERFORMANCE_COUNT = "PFRV3_APP_GROUP_PERFORMANCE_COUNT";
    public static String PFRV3_SP_PERFORMANCE_COUNT = "PFRV3_SP_PERFORMANCE_COUNT";
    private static final String WAN_TAG = "wan";
    /**
     * Query string stored as the hard-coded flex search on every PFRv3 alert and performance
     * chart. The six utilization charts instead carry the literal "wan".
     */
    public static final String PFR_TAG = "tag=pfr";
    public static final String PFR_TAG_STRING = "pfr";

    //Titles of configurations for use in method calls
    public static String PFR_SITE_SERVICE_PROVIDER_UTILIZATION_TITLE = "Top 10 Site Service Provider Utilization";
    //QOS
    public static String QOS_TOP_INTER_BW = "Top 10 Interface Bandwidth";
    /**
     * Despite the QOS prefix, this title and QOS_TOP_INTER_BW name tables that
     * loadHomeConfigurations stores under (UNKNOWN, NONE), not under the QOS technology.
     */
    public static String QOS_TOP_INTER_DROP = "Top 10 Interface Drops";
    /**
     * The four class titles and QOS_TOP_APP_BW are the widget titles of the five tables that
     * loadQosConfigurations stores, in that order, under (QOS, NONE).
     */
    public static String QOS_TOP_CLASS_IN_BW = "Top 10 Class Input Bandwidth";
    public static String QOS_TOP_CLASS_OUT_BW = "Top 10 Class Output Bandwidth";
    //for qos class drop components, the drop rates will show bits per second (bps)
    public static String QOS_TOP_CLASS_IN_DROP = "Top 10 Class Input Drops By Bitrate";
    public static String QOS_TOP_CLASS_OUT_DROP = "Top 10 Class Output Drops By Bitrate";
    public static String QOS_TOP_APP_BW = "Top 10 Application Bandwidth";
    /**
     * Title of the WAN site table, which loadHomeConfigurations sorts by site name ascending.
     */
    public static String QOS_SITE = "Site WAN Interface Utilization";
    /**
     * Titles of the CPU and memory tables that loadHomeConfigurations places first and second in
     * the (UNKNOWN, NONE) list.
     */
    public static String QOS_TOP_CPU = "Top 10 CPU Usage";
    public static String QOS_TOP_MEMORY = "Top 10 Memory Usage";

    /**
     * Main catalogue. MultiKeyMap compares keys component by component, so a fresh MultiKey built
     * from the same technology name and subcategory string finds the stored list; that is how the
     * loaders read back lists they just stored. The same FlexComponentConfiguration object appears
     * under several keys, so changing one object is visible through every list that holds it.
     */
    private MultiKeyMap<String, List<FlexComponentConfiguration>> subCategoryConfigs = new MultiKeyMap();
    /**
     * Secondary index from report type to configuration. It is filled by the loops at the end of
     * the two PFRv3 loaders and the flow loader, after their lists are stored. The QoS and home
     * tables get no entry, and addDashboardComponentConfig never writes here. A second put for an
     * equal report type would replace the first.
     */
    private Map<ReportTypeDto, FlexComponentConfiguration> flexComponentConfigurationByReportTypeDto = new HashMap<>();

    /**
     * Runs every loader exactly once. Each loader writes only keys of its own and reads back only
     * lists it stored itself, so no loader depends on another having run first. pServices is used
     * only by the two PFRv3 loaders, which hand it to the chart-details constructors.
     */
    public DashboardConfigurationManager(final ClientServices pServices) {
        loadPfrv3Configurations(pServices);

        loadPfrv3PerformanceConfigurations(pServices);

        loadFlowConfigurations();

        loadQosConfigurations();

        loadHomeConfigurations();
    }

    /**
     * Builds nine threshold bar charts: loss, jitter and delay, each by site, by app group (DSCP)
     * and by service provider. Each is wrapped in a widget and stored under the three
     * *_PERFORMANCE_AVG keys and under PFR_PERFORMANCE, then indexed by report type. The method
     * also builds nine stacked hundred-percent count charts over the same metric and dimension
     * combinations.
     */
    private void loadPfrv3PerformanceConfigurations(final ClientServices pServices) {
        final List<DashboardChartStyleThresholdBarDetails.SeriesDataWrapper> unreachableThresholdSeriesWrappers = Arrays.asList(
                new DashboardChartStyleThresholdBarDetails.SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT, Color.RED));
        // Threshold series pair each metric's error record count with red and its warning record
        // count with orange, error first. One list per metric is shared by that metric's site, app
        // group and service provider charts, so editing a list changes all three charts.
        final List<DashboardChartStyleThresholdBarDetails.SeriesDataWrapper> lossThresholdSeriesWrappers = Arrays.asList(
                new DashboardChartStyleThresholdBarDetails.SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT, Color.RED),
                new DashboardChartStyleThresholdBarDetails.SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT, Color.ORANGE));
        final List<DashboardChartStyleThresholdBarDetails.SeriesDataWrapper> delayThresholdSeriesWrappers = Arrays.asList(
                new DashboardChartStyleThresholdBarDetails.SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT, Color.RED),
                new DashboardChartStyleThresholdBarDetails.SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT, Color.ORANGE));
        final List<DashboardChartStyleThresholdBarDetails.SeriesDataWrapper> jitterThresholdSeriesWrappers = Arrays.asList(
                new DashboardChartStyleThresholdBarDetails.SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT, Color.RED),
                new DashboardChartStyleThresholdBarDetails.SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT, Color.ORANGE));

        // Each pivot pair links the AVG pivot and the PEAK pivot to the sort field of the matching
        // statistic; for jitter, AVG maps to PFR_JITTER_AVG and PEAK to PFR_JITTER_PEAK. Like the
        // threshold lists, each pivot list object is shared by three charts.
        final List<Pfrv3DashboardPivotPair> jitterPivotPair = Arrays
                .asList(new Pfrv3DashboardPivotPair(Pfrv3DashboardPivotPair.PfrWidgetPivots.AVG, TotalDataSortBy.PFR_JITTER_AVG),
                        new Pfrv3DashboardPivotPair(Pfrv3DashboardPivotPair.PfrWidgetPivots.PEAK, TotalDataSortBy.PFR_JITTER_PEAK));
        final List<Pfrv3DashboardPivotPair> lossPivotPair = Arrays
                .asList(new Pfrv3DashboardPivotPair(Pfrv3DashboardPivotPair.PfrWidgetPivots.AVG, TotalDataSortBy.PFR_LOSS_AVG),
                        new Pfrv3DashboardPivotPair(Pfrv3DashboardPivotPair.PfrWidgetPivots.PEAK, TotalDataSortBy.PFR_LOSS_PEAK));
        final List<Pfrv3DashboardPivotPair> delayPivotPair = Arrays
                .asList(new Pfrv3DashboardPivotPair(Pfrv3DashboardPivotPair.PfrWidgetPivots.AVG, TotalDataSortBy.PFR_DELAY_AVG),
                        new Pfrv3DashboardPivotPair(Pfrv3DashboardPivotPair.PfrWidgetPivots.PEAK, TotalDataSortBy.PFR_DELAY_PEAK));

        final Map<InfoElementId, String> flowTechDisplayNames = new HashMap<>();

        //Loss
        final DashboardChartStyleThresholdBarDetails lossBySiteDetails = new DashboardChartStyleThresholdBarDetails(
                "Peak Loss by Site", TotalDataSortBy.PFR_PKT_LOSS_PEAK, TotalDataSortBy.PFR_LOSS_PEAK, pServices);
        // Loss charts are the only ones here whose details constructor takes two sort values,
        // PFR_PKT_LOSS_PEAK and then PFR_LOSS_PEAK. The jitter and delay charts pass only their
        // peak sort. The pivots attached next let the widget switch between the average and peak
        // loss sort fields.
        lossBySiteDetails.setPivots(lossPivotPair);
        // Every threshold chart in this method hides its title and leaves the Y label empty. The
        // visible name comes from the FlexComponentConfiguration title given further down.
        lossBySiteDetails.setShouldDisplayTitle(false);
        lossBySiteDetails.setXAxisLabel("Loss %");
        lossBySiteDetails.setYAxisLabel("");
        // In JFreeChart, HORIZONTAL orientation draws the bars sideways, with categories along the
        // vertical axis and values along the horizontal one. The unit text is set as the X axis
        // label on every chart in this method.
        lossBySiteDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        // Attaches the shared red/orange loss series, error first and warning second.
        lossBySiteDetails.setThresholdDataWrapper(lossThresholdSeriesWrappers);
        // For site charts the category field is the PFRv3 source site. The app group charts use
        // the DSCP application group field, and the service provider charts use the PFRv3 SP
        // field; apart from the category and the drilldown report, the three variants of each
        // metric are configured alike.
        lossBySiteDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId()));
        final DashboardChartConfiguration lossBySiteConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_LOSS_BY_SITE, lossBySiteDetails);
        // The drilldown targets the performance-by-site report for PFR flow data in both
        // directions. It is sorted by PFR_PKT_LOSS_PEAK, the first sort value given to the
        // details, not by the pivot's PFR_LOSS_PEAK.
        lossBySiteConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_SITE);
        lossBySiteConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        lossBySiteConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        lossBySiteConfig.setDrilldownSortBy(TotalDataSortBy.PFR_PKT_LOSS_PEAK);
        // Every chart in this method receives the fixed "tag=pfr" search through PFR_TAG, so
        // changing that constant changes all eighteen charts.
        lossBySiteConfig.setHardCodedFlexSearch(PFR_TAG);

        //Jitter
        final DashboardChartStyleThresholdBarDetails jitterBySiteDetails = new DashboardChartStyleThresholdBarDetails(
                "Peak Jitter by Site", TotalDataSortBy.PFR_JITTER_PEAK, pServices);
        // Built the same way as loss by site, but with the single-sort constructor, the jitter
        // pivots, the jitter thresholds, a millisecond axis label and a peak jitter drilldown
        // sort.
        jitterBySiteDetails.setPivots(jitterPivotPair);
        jitterBySiteDetails.setShouldDisplayTitle(false);
        jitterBySiteDetails.setXAxisLabel("Jitter (ms)");
        jitterBySiteDetails.setYAxisLabel("");
        jitterBySiteDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        jitterBySiteDetails.setThresholdDataWrapper(jitterThresholdSeriesWrappers);
        jitterBySiteDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId()));
        final DashboardChartConfiguration jitterBySiteConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_JITTER_BY_SITE, jitterBySiteDetails);
        // Jitter and delay site charts drill into the same performance-by-site report as the loss
        // chart; only the drilldown sort differs.
        jitterBySiteConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_SITE);
        jitterBySiteConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        jitterBySiteConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        jitterBySiteConfig.setDrilldownSortBy(TotalDataSortBy.PFR_JITTER_PEAK);
        jitterBySiteConfig.setHardCodedFlexSearch(PFR_TAG);

        //Delay
        final DashboardChartStyleThresholdBarDetails delayBySiteDetails = new DashboardChartStyleThresholdBarDetails(
                "Peak Delay by Site", TotalDataSortBy.PFR_DELAY_PEAK, pServices);
        // Built the same way as jitter by site, with the delay pivots, the delay thresholds and a
        // PFR_DELAY_PEAK drilldown sort.
        delayBySiteDetails.setPivots(delayPivotPair);
        delayBySiteDetails.setShouldDisplayTitle(false);
        delayBySiteDetails.setXAxisLabel("Delay (ms)");
        delayBySiteDetails.setYAxisLabel("");
        delayBySiteDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        delayBySiteDetails.setThresholdDataWrapper(delayThresholdSeriesWrappers);
        delayBySiteDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId()));
        final DashboardChartConfiguration delayBySiteConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_DELAY_BY_SITE, delayBySiteDetails);
        delayBySiteConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_SITE);
        delayBySiteConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        delayBySiteConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        delayBySiteConfig.setDrilldownSortBy(TotalDataSortBy.PFR_DELAY_PEAK);
        delayBySiteConfig.setHardCodedFlexSearch(PFR_TAG);

        //Loss
        final DashboardChartStyleThresholdBarDetails lossByAppGroupDetails = new DashboardChartStyleThresholdBarDetails(
                "Peak Loss by App Group (DSCP)", TotalDataSortBy.PFR_PKT_LOSS_PEAK, TotalDataSortBy.PFR_LOSS_PEAK, pServices);
        // The app group variant of loss. It has the same two-sort constructor, pivots and
        // thresholds as the site chart, but its category field is the DSCP application group.
        lossByAppGroupDetails.setPivots(lossPivotPair);
        lossByAppGroupDetails.setShouldDisplayTitle(false);
        lossByAppGroupDetails.setXAxisLabel("Loss %");
        lossByAppGroupDetails.setYAxisLabel("");
        lossByAppGroupDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        lossByAppGroupDetails.setThresholdDataWrapper(lossThresholdSeriesWrappers);
        lossByAppGroupDetails
                .setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()));
        final DashboardChartConfiguration lossByAppGroupConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_LOSS_BY_APP_GROUP, lossByAppGroupDetails);
        // App group charts drill into the performance-by-app-group report with the same
        // technology, direction and search as the site charts.
        lossByAppGroupConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_APP_GROUP);
        lossByAppGroupConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        lossByAppGroupConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        lossByAppGroupConfig.setDrilldownSortBy(TotalDataSortBy.PFR_PKT_LOSS_PEAK);
        lossByAppGroupConfig.setHardCodedFlexSearch(PFR_TAG);

        //Jitter
        final DashboardChartStyleThresholdBarDetails jitterByAppGroupDetails = new DashboardChartStyleThresholdBarDetails(
                "Peak Jitter by App Group (DSCP)", TotalDataSortBy.PFR_JITTER_PEAK, pServices);
        // The jitter and delay app group charts repeat their site counterparts except for the
        // category field and the drilldown report.
        jitterByAppGroupDetails.setPivots(jitterPivotPair);
        jitterByAppGroupDetails.setShouldDisplayTitle(false);
        jitterByAppGroupDetails.setXAxisLabel("Jitter (ms)");
        jitterByAppGroupDetails.setYAxisLabel("");
        jitterByAppGroupDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        jitterByAppGroupDetails.setThresholdDataWrapper(jitterThresholdSeriesWrappers);
        jitterByAppGroupDetails
                .setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()));
        final DashboardChartConfiguration jitterByAppGroupConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_JITTER_BY_APP_GROUP, jitterByAppGroupDetails);
        jitterByAppGroupConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_APP_GROUP);
        jitterByAppGroupConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        jitterByAppGroupConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        jitterByAppGroupConfig.setDrilldownSortBy(TotalDataSortBy.PFR_JITTER_PEAK);
        jitterByAppGroupConfig.setHardCodedFlexSearch(PFR_TAG);

        //Delay
        final DashboardChartStyleThresholdBarDetails delayByAppGroupDetails = new DashboardChartStyleThresholdBarDetails(
                "Peak Delay by App Group (DSCP)", TotalDataSortBy.PFR_DELAY_PEAK, pServices);
        delayByAppGroupDetails.setPivots(delayPivotPair);
        delayByAppGroupDetails.setShouldDisplayTitle(false);
        delayByAppGroupDetails.setXAxisLabel("Delay (ms)");
        delayByAppGroupDetails.setYAxisLabel("");
        delayByAppGroupDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        delayByAppGroupDetails.setThresholdDataWrapper(delayThresholdSeriesWrappers);
        delayByAppGroupDetails
                .setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()));
        final DashboardChartConfiguration delayByAppGroupConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_DELAY_BY_APP_GROUP, delayByAppGroupDetails);
        delayByAppGroupConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_APP_GROUP);
        delayByAppGroupConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        delayByAppGroupConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        delayByAppGroupConfig.setDrilldownSortBy(TotalDataSortBy.PFR_DELAY_PEAK);
        delayByAppGroupConfig.setHardCodedFlexSearch(PFR_TAG);

        //Loss
        final DashboardChartStyleThresholdBarDetails lossBySpDetails = new DashboardChartStyleThresholdBarDetails(
                "Peak Loss by Service Provider", TotalDataSortBy.PFR_PKT_LOSS_PEAK, TotalDataSortBy.PFR_LOSS_PEAK, pServices);
        // The service provider variant of loss. Its category field is the PFRv3 SP field, and the
        // rest matches the site chart.
        lossBySpDetails.setPivots(lossPivotPair);
        lossBySpDetails.setShouldDisplayTitle(false);
        lossBySpDetails.setXAxisLabel("Loss %");
        lossBySpDetails.setYAxisLabel("");
        lossBySpDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        lossBySpDetails.setThresholdDataWrapper(lossThresholdSeriesWrappers);
        lossBySpDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId()));
        final DashboardChartConfiguration lossBySpConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_LOSS_BY_SP, lossBySpDetails);
        // Service provider charts drill into the performance-by-SP report, again for PFR data in
        // both directions.
        lossBySpConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_SP);
        lossBySpConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        lossBySpConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        lossBySpConfig.setDrilldownSortBy(TotalDataSortBy.PFR_PKT_LOSS_PEAK);
        lossBySpConfig.setHardCodedFlexSearch(PFR_TAG);

        //Jitter
        final DashboardChartStyleThresholdBarDetails jitterBySpDetails = new DashboardChartStyleThresholdBarDetails(
                "Peak Jitter by Service Provider", TotalDataSortBy.PFR_JITTER_PEAK, pServices);
        // The jitter and delay service provider charts follow the same pattern with the SP
        // category field.
        jitterBySpDetails.setPivots(jitterPivotPair);
        jitterBySpDetails.setShouldDisplayTitle(false);
        jitterBySpDetails.setXAxisLabel("Jitter (ms)");
        jitterBySpDetails.setYAxisLabel("");
        jitterBySpDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        jitterBySpDetails.setThresholdDataWrapper(jitterThresholdSeriesWrappers);
        jitterBySpDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId()));
        final DashboardChartConfiguration jitterBySpConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_JITTER_BY_SP, jitterBySpDetails);
        jitterBySpConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_SP);
        jitterBySpConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        jitterBySpConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        jitterBySpConfig.setDrilldownSortBy(TotalDataSortBy.PFR_JITTER_PEAK);
        jitterBySpConfig.setHardCodedFlexSearch(PFR_TAG);

        //Delay
        final DashboardChartStyleThresholdBarDetails delayBySpDetails = new DashboardChartStyleThresholdBarDetails(
                "Peak Delay by Service Provider", TotalDataSortBy.PFR_DELAY_PEAK, pServices);
        delayBySpDetails.setPivots(delayPivotPair);
        delayBySpDetails.setShouldDisplayTitle(false);
        delayBySpDetails.setXAxisLabel("Delay (ms)");
        delayBySpDetails.setYAxisLabel("");
        delayBySpDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        delayBySpDetails.setThresholdDataWrapper(delayThresholdSeriesWrappers);
        delayBySpDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId()));
        final DashboardChartConfiguration delayBySpConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_DELAY_BY_SP, delayBySpDetails);
        delayBySpConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_SP);
        delayBySpConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        delayBySpConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        delayBySpConfig.setDrilldownSortBy(TotalDataSortBy.PFR_DELAY_PEAK);
        delayBySpConfig.setHardCodedFlexSearch(PFR_TAG);

        // Wraps each chart with its widget title. These titles differ from the details titles, for
        // example "Loss % by Site" versus "Peak Loss by Site"; the details titles are turned off
        // through setShouldDisplayTitle(false).
        final FlexComponentConfiguration lossBySiteConfiguration = new FlexComponentConfiguration("Loss % by Site",
                lossBySiteConfig);
        final FlexComponentConfiguration jitterBySiteConfiguration = new FlexComponentConfiguration("Jitter by Site",
                jitterBySiteConfig);
        final FlexComponentConfiguration delayBySiteConfiguration = new FlexComponentConfiguration("Delay by Site",
                delayBySiteConfig);
        final FlexComponentConfiguration lossByAppGroupConfiguration = new FlexComponentConfiguration(
                "Loss % by App Group (DSCP)", lossByAppGroupConfig);
        final FlexComponentConfiguration jitterByAppGroupConfiguration = new FlexComponentConfiguration(
                "Jitter by App Group (DSCP)", jitterByAppGroupConfig);
        final FlexComponentConfiguration delayByAppGroupConfiguration = new FlexComponentConfiguration(
                "Delay by App Group (DSCP)", delayByAppGroupConfig);
        final FlexComponentConfiguration lossBySpConfiguration = new FlexComponentConfiguration(
                "Loss % by Service Provider", lossBySpConfig);
        final FlexComponentConfiguration jitterBySpConfiguration = new FlexComponentConfiguration(
                "Jitter by Service Provider", jitterBySpConfig);
        final FlexComponentConfiguration delayBySpConfiguration = new FlexComponentConfiguration(
                "Delay by Service Provider", delayBySpConfig);

        // Each AVG key lists its dimension's charts in the order loss, delay, jitter, not the
        // loss, jitter, delay order in which they were built. getDashboardComponentConfigs returns
        // lists in stored order.
        subCategoryConfigs.put(new MultiKey(TechnologyType.PFRV3.name(), PFRV3_SITE_PERFORMANCE_AVG),
                Arrays.asList(lossBySiteConfiguration, delayBySiteConfiguration, jitterBySiteConfiguration));
        subCategoryConfigs.put(new MultiKey(TechnologyType.PFRV3.name(), PFRV3_APP_GROUP_PERFORMANCE_AVG),
                Arrays.asList(lossByAppGroupConfiguration, delayByAppGroupConfiguration, jitterByAppGroupConfiguration));
        subCategoryConfigs.put(new MultiKey(TechnologyType.PFRV3.name(), PFRV3_SP_PERFORMANCE_AVG),
                Arrays.asList(lossBySpConfiguration, delayBySpConfiguration, jitterBySpConfiguration));

        // Count series put warning (orange) before error (red), the reverse of the threshold
        // lists. Each list is shared by the three count charts of its metric.
        final List<SeriesDataWrapper> alertLossCountDataSeriesWrapper = Arrays.asList(
                new SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT.getId(),
                        Color.ORANGE),
                new SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT.getId(), Color.RED));
        final List<SeriesDataWrapper> alertDelayCountDataSeriesWrapper = Arrays.asList(
                new SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT.getId(),
                        Color.ORANGE),
                new SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT.getId(), Color.RED));
        final List<SeriesDataWrapper> alertJitterCountDataSeriesWrapper = Arrays.asList(
                new SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT.getId(),
                        Color.ORANGE),
                new SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT.getId(), Color.RED));

        // Display names label the metric's error and warning counts and give TOTAL_FLOWS_EXP the
        // label "Normal". TOTAL_FLOWS_EXP is also the green denominator series handed to each
        // count chart.
        final Map<InfoElementId, String> alertLossCountDisplayNames = new HashMap<>();
        alertLossCountDisplayNames.put(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT.getId(), "Error");
        alertLossCountDisplayNames.put(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT.getId(), "Warning");
        alertLossCountDisplayNames.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Normal");

        // Delay and jitter name maps follow the same three-entry pattern with their own error and
        // warning fields.
        final Map<InfoElementId, String> alertDelayCountDisplayNames = new HashMap<>();
        alertDelayCountDisplayNames.put(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT.getId(), "Error");
        alertDelayCountDisplayNames.put(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT.getId(), "Warning");
        alertDelayCountDisplayNames.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Normal");

        final Map<InfoElementId, String> alertJitterCountDisplayNames = new HashMap<>();
        alertJitterCountDisplayNames.put(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT.getId(), "Error");
        alertJitterCountDisplayNames.put(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT.getId(),
                "Warning");
        alertJitterCountDisplayNames.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Normal");

        // Each count chart sorts by its metric's error count. These three sort values and the
        // single denominator wrapper object are reused across all nine count charts.
        final TotalDataSortBy lossCount = TotalDataSortBy.PFR_LOSS_ERROR_COUNT;
        final TotalDataSortBy delayCount = TotalDataSortBy.PFR_DELAY_ERROR_COUNT;
        final TotalDataSortBy jitterCount = TotalDataSortBy.PFR_JITTER_ERROR_COUNT;
        final SeriesDataWrapper denominatorId = new SeriesDataWrapper(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                Color.GREEN);

        // Count charts use the stacked hundred-percent details class. Its constructor takes a
        // title, the services, a sort value and the denominator series, and the X label reads
        // "Performance (%)".
        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails lossCountBySiteDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails(
                "Loss Performance by Site", pServices, lossCount, denominatorId);
        lossCountBySiteDetails.setShouldDisplayTitle(false);
        lossCountBySiteDetails.setXAxisLabel("Performance (%)");
        lossCountBySiteDetails.setYAxisLabel("");
        lossCountBySiteDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        // Attaches the shared loss series with warning first and error second, then names them
        // through the shared display map.
        lossCountBySiteDetails.setSeriesDataWrapper(alertLossCountDataSeriesWrapper);
        lossCountBySiteDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId()));
        lossCountBySiteDetails.setDisplayNames(alertLossCountDisplayNames);

        final DashboardChartConfiguration lossCountBySiteConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_LOSS_COUNT_BY_SITE, lossCountBySiteDetails);
        // Count drilldowns target the same reports as the threshold charts but sort by the
        // metric's average, here PFR_LOSS_AVG, instead of a peak value.
        lossCountBySiteConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_SITE);
        lossCountBySiteConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        lossCountBySiteConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        lossCountBySiteConfig.setDrilldownSortBy(TotalDataSortBy.PFR_LOSS_AVG);
        lossCountBySiteConfig.setHardCodedFlexSearch(PFR_TAG);

        // The delay and jitter site count charts repeat the loss recipe with their own sort value,
        // series list and name map.
        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails delayCountBySiteDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails(
                "Delay Performance by Site", pServices, delayCount, denominatorId);
        delayCountBySiteDetails.setShouldDisplayTitle(false);
        delayCountBySiteDetails.setXAxisLabel("Performance (%)");
        delayCountBySiteDetails.setYAxisLabel("");
        delayCountBySiteDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        delayCountBySiteDetails.setSeriesDataWrapper(alertDelayCountDataSeriesWrapper);
        delayCountBySiteDetails
                .setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId()));
        delayCountBySiteDetails.setDisplayNames(alertDelayCountDisplayNames);

        final DashboardChartConfiguration delayCountBySiteConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_DELAY_COUNT_BY_SITE, delayCountBySiteDetails);
        delayCountBySiteConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_SITE);
        delayCountBySiteConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        delayCountBySiteConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        delayCountBySiteConfig.setDrilldownSortBy(TotalDataSortBy.PFR_DELAY_AVG);
        delayCountBySiteConfig.setHardCodedFlexSearch(PFR_TAG);

        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails jitterCountBySiteDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails(
                "Jitter Performance by Site", pServices, jitterCount, denominatorId);
        jitterCountBySiteDetails.setShouldDisplayTitle(false);
        jitterCountBySiteDetails.setXAxisLabel("Performance (%)");
        jitterCountBySiteDetails.setYAxisLabel("");
        jitterCountBySiteDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        jitterCountBySiteDetails.setSeriesDataWrapper(alertJitterCountDataSeriesWrapper);
        jitterCountBySiteDetails
                .setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId()));
        jitterCountBySiteDetails.setDisplayNames(alertJitterCountDisplayNames);

        final DashboardChartConfiguration jitterCountBySiteConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_JITTER_COUNT_BY_SITE, jitterCountBySiteDetails);
        jitterCountBySiteConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_SITE);
        jitterCountBySiteConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        jitterCountBySiteConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        jitterCountBySiteConfig.setDrilldownSortBy(TotalDataSortBy.PFR_JITTER_AVG);
        jitterCountBySiteConfig.setHardCodedFlexSearch(PFR_TAG);

        // The app group count charts switch the category field to the DSCP application group and
        // drill into the performance-by-app-group report.
        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails lossCountByAppGroupDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails(
                "Loss Performance by App Group (DSCP)", pServices, lossCount, denominatorId);
        lossCountByAppGroupDetails.setShouldDisplayTitle(false);
        lossCountByAppGroupDetails.setXAxisLabel("Performance (%)");
        lossCountByAppGroupDetails.setYAxisLabel("");
        lossCountByAppGroupDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        lossCountByAppGroupDetails.setSeriesDataWrapper(alertLossCountDataSeriesWrapper);
        lossCountByAppGroupDetails.setDisplayNames(alertLossCountDisplayNames);
        lossCountByAppGroupDetails
                .setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()));

        final DashboardChartConfiguration lossCountByAppGroupConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_LOSS_COUNT_BY_APP_GROUP, lossCountByAppGroupDetails);
        lossCountByAppGroupConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_APP_GROUP);
        lossCountByAppGroupConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        lossCountByAppGroupConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        lossCountByAppGroupConfig.setDrilldownSortBy(TotalDataSortBy.PFR_LOSS_AVG);
        lossCountByAppGroupConfig.setHardCodedFlexSearch(PFR_TAG);

        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails delayCountByAppGroupDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails(
                "Delay Performance by App Group (DSCP)", pServices, delayCount, denominatorId);
        delayCountByAppGroupDetails.setShouldDisplayTitle(false);
        delayCountByAppGroupDetails.setXAxisLabel("Performance (%)");
        delayCountByAppGroupDetails.setYAxisLabel("");
        delayCountByAppGroupDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        delayCountByAppGroupDetails.setSeriesDataWrapper(alertDelayCountDataSeriesWrapper);
        delayCountByAppGroupDetails
                .setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()));
        delayCountByAppGroupDetails.setDisplayNames(alertDelayCountDisplayNames);

        final DashboardChartConfiguration delayCountByAppGroupConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_DELAY_COUNT_BY_APP_GROUP, delayCountByAppGroupDetails);
        delayCountByAppGroupConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_APP_GROUP);
        delayCountByAppGroupConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        delayCountByAppGroupConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        delayCountByAppGroupConfig.setDrilldownSortBy(TotalDataSortBy.PFR_DELAY_AVG);
        delayCountByAppGroupConfig.setHardCodedFlexSearch(PFR_TAG);

        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails jitterCountByAppGroupDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails(
                "Jitter Performance by App Group (DSCP)", pServices, jitterCount, denominatorId);
        jitterCountByAppGroupDetails.setShouldDisplayTitle(false);
        jitterCountByAppGroupDetails.setXAxisLabel("Performance (%)");
        jitterCountByAppGroupDetails.setYAxisLabel("");
        jitterCountByAppGroupDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        jitterCountByAppGroupDetails.setSeriesDataWrapper(alertJitterCountDataSeriesWrapper);
        jitterCountByAppGroupDetails
                .setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()));
        jitterCountByAppGroupDetails.setDisplayNames(alertJitterCountDisplayNames);

        final DashboardChartConfiguration jitterCountByAppGroupConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_JITTER_COUNT_BY_APP_GROUP, jitterCountByAppGroupDetails);
        jitterCountByAppGroupConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_APP_GROUP);
        jitterCountByAppGroupConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        jitterCountByAppGroupConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        jitterCountByAppGroupConfig.setDrilldownSortBy(TotalDataSortBy.PFR_JITTER_AVG);
        jitterCountByAppGroupConfig.setHardCodedFlexSearch(PFR_TAG);

        // The service provider count charts use the PFRv3 SP category field and drill into the
        // performance-by-SP report.
        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails lossCountBySpDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails(
                "Loss Performance by Service Provider", pServices, lossCount, denominatorId);
        lossCountBySpDetails.setShouldDisplayTitle(false);
        lossCountBySpDetails.setXAxisLabel("Performance (%)");
        lossCountBySpDetails.setYAxisLabel("");
        lossCountBySpDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        lossCountBySpDetails.setSeriesDataWrapper(alertLossCountDataSeriesWrapper);
        lossCountBySpDetails.setDisplayNames(alertLossCountDisplayNames);
        lossCountBySpDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId()));

        final DashboardChartConfiguration lossCountBySpConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_LOSS_COUNT_BY_SP, lossCountBySpDetails);
        lossCountBySpConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_SP);
        lossCountBySpConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        lossCountBySpConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        lossCountBySpConfig.setDrilldownSortBy(TotalDataSortBy.PFR_LOSS_AVG);
        lossCountBySpConfig.setHardCodedFlexSearch(PFR_TAG);

        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails delayCountBySpDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails(
                "Delay Performance by Service Provider", pServices, delayCount, denominatorId);
        delayCountBySpDetails.setShouldDisplayTitle(false);
        delayCountBySpDetails.setXAxisLabel("Performance (%)");
        delayCountBySpDetails.setYAxisLabel("");
        delayCountBySpDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        delayCountBySpDetails.setSeriesDataWrapper(alertDelayCountDataSeriesWrapper);
        delayCountBySpDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId()));
        delayCountBySpDetails.setDisplayNames(alertDelayCountDisplayNames);

        final DashboardChartConfiguration delayCountBySpConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_DELAY_COUNT_BY_SP, delayCountBySpDetails);
        delayCountBySpConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_SP);
        delayCountBySpConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        delayCountBySpConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        delayCountBySpConfig.setDrilldownSortBy(TotalDataSortBy.PFR_DELAY_AVG);
        delayCountBySpConfig.setHardCodedFlexSearch(PFR_TAG);

        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails jitterCountBySpDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarHundredPercentDetails(
                "Jitter Performance by Service Provider", pServices, jitterCount, denominatorId);
        jitterCountBySpDetails.setShouldDisplayTitle(false);
        jitterCountBySpDetails.setXAxisLabel("Performance (%)");
        jitterCountBySpDetails.setYAxisLabel("");
        jitterCountBySpDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        jitterCountBySpDetails.setSeriesDataWrapper(alertJitterCountDataSeriesWrapper);
        jitterCountBySpDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId()));
        jitterCountBySpDetails.setDisplayNames(alertJitterCountDisplayNames);

        final DashboardChartConfiguration jitterCountBySpConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_JITTER_COUNT_BY_SP, jitterCountBySpDetails);
        jitterCountBySpConfig.setDrilldownReportType(ReportTypeDto.PFR_PERFORMANCE_BY_SP);
        jitterCountBySpConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        jitterCountBySpConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        jitterCountBySpConfig.setDrilldownSortBy(TotalDataSortBy.PFR_JITTER_AVG);
        jitterCountBySpConfig.setHardCodedFlexSearch(PFR_TAG);

        // PFR_PERFORMANCE repeats all nine threshold charts: the site group first, then app group,
        // then service provider, each group in loss, delay, jitter order.
        subCategoryConfigs.put(new MultiKey(TechnologyType.PFRV3.name(), PFR_PERFORMANCE), Arrays
                .asList(lossBySiteConfiguration, delayBySiteConfiguration, jitterBySiteConfiguration,
                        lossByAppGroupConfiguration, delayByAppGroupConfiguration, jitterByAppGroupConfiguration,
                        lossBySpConfiguration, delayBySpConfiguration, jitterBySpConfiguration));

        // The index is built only after the list is stored, because the loop reads the list back
        // from subCategoryConfigs. getChartConfiguration is used because every entry here wraps a
        // chart. The three AVG lists need no pass of their own, since every chart they hold is in
        // this list.
        for (final FlexComponentConfiguration flexComponentConfiguration : subCategoryConfigs
                .get(new MultiKey(TechnologyType.PFRV3.name(), PFR_PERFORMANCE))) {
            final ReportTypeDto reportTypeDto = flexComponentConfiguration.getChartConfiguration().getReportTypeDto();
            flexComponentConfigurationByReportTypeDto.put(reportTypeDto, flexComponentConfiguration);
        }
    }

    /**
     * Builds five alert (TCA) charts and six stacked bandwidth and utilization charts. It stores
     * all eleven under PFR, indexes them by report type, and then files subsets under five
     * narrower PFRv3 subcategories.
     */
    private void loadPfrv3Configurations(final ClientServices pServices) {

        final Map<InfoElementId, String> flowTechDisplayNames = new HashMap<>();
        // tcacolors is read and then incremented once per series. Loss, delay, jitter and
        // unreachable therefore receive alert color indexes 0, 1, 2 and 3. Inserting or reordering
        // a series shifts the color of every series after it.
        int tcacolors = 0;
        final List<SeriesDataWrapper> tcaAlertCountsSeriesWrappers = Arrays.asList(
                new SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(), LiveActionColorUtils.getColorForAlerts(tcacolors++)),
                new SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(), LiveActionColorUtils.getColorForAlerts(tcacolors++)),
                new SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(), LiveActionColorUtils.getColorForAlerts(tcacolors++)),
                new SeriesDataWrapper(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(), LiveActionColorUtils.getColorForAlerts(tcacolors++)));

        //TCA
        final Map<InfoElementId, String> tcaDisplayNames = new HashMap<>();
        // Labels for the four alert count fields. This map and the series list above are shared by
        // all five alert charts.
        tcaDisplayNames.put(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(), "Loss");
        tcaDisplayNames.put(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(), "Delay");
        tcaDisplayNames.put(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(), "Jitter");
        tcaDisplayNames.put(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(), "Unreachable");

        // Each alert chart receives the four alert-count series and sorts by DEFAULT_REST_SORT_BY.
        // The by-site chart's category field is the PFRv3 source site.
        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails tcaBySiteChrtDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails(
                "Top 10 Alerts by Site", pServices, DEFAULT_REST_SORT_BY);
        tcaBySiteChrtDetails.setShouldDisplayTitle(false);
        tcaBySiteChrtDetails.setXAxisLabel("Alerts");
        tcaBySiteChrtDetails.setYAxisLabel("");
        tcaBySiteChrtDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        tcaBySiteChrtDetails.setSeriesDataWrapper(tcaAlertCountsSeriesWrappers);
        tcaBySiteChrtDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId()));
        tcaBySiteChrtDetails.setDisplayNames(tcaDisplayNames);

        final DashboardChartConfiguration tcaBySiteChartConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_TCA_BY_SITE, tcaBySiteChrtDetails);
        // Alert charts drill into the same report type they display, for PFR flow data in both
        // directions, using the pfr tag search.
        tcaBySiteChartConfig.setDrilldownReportType(ReportTypeDto.PFR_TCA_BY_SITE);
        tcaBySiteChartConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        tcaBySiteChartConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        tcaBySiteChartConfig.setHardCodedFlexSearch(PFR_TAG);

        //Site Pair
        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails tcaBySitePairChrtDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails(
                "Top 10 Alerts by Site Pair", pServices, DEFAULT_REST_SORT_BY);
        tcaBySitePairChrtDetails.setShouldDisplayTitle(false);
        tcaBySitePairChrtDetails.setXAxisLabel("Alerts");
        tcaBySitePairChrtDetails.setYAxisLabel("");
        // The site pair chart is the only one here with two category fields, source site then
        // destination site, and it sets the joining word "to" for combining them.
        tcaBySitePairChrtDetails.setJoiningWord("to");
        tcaBySitePairChrtDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        tcaBySitePairChrtDetails.setSeriesDataWrapper(tcaAlertCountsSeriesWrappers);
        tcaBySitePairChrtDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC.getId()));
        tcaBySitePairChrtDetails.setDisplayNames(tcaDisplayNames);

        final DashboardChartConfiguration tcaBySitePairChartConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_TCA_BY_SITE_PAIR, tcaBySitePairChrtDetails);
        tcaBySitePairChartConfig.setDrilldownReportType(ReportTypeDto.PFR_TCA_BY_SITE_PAIR);
        tcaBySitePairChartConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        tcaBySitePairChartConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        tcaBySitePairChartConfig.setHardCodedFlexSearch(PFR_TAG);

        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails topTcaByDscpDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails(
                "Top 10 Alerts by App Group (DSCP)", pServices, DEFAULT_REST_SORT_BY);
        // The app group alert chart differs from the site one only in title, category field and
        // report type.
        topTcaByDscpDetails.setShouldDisplayTitle(false);
        topTcaByDscpDetails.setXAxisLabel("Alerts");
        topTcaByDscpDetails.setYAxisLabel("");
        topTcaByDscpDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        topTcaByDscpDetails.setSeriesDataWrapper(tcaAlertCountsSeriesWrappers);
        topTcaByDscpDetails
                .setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()));
        topTcaByDscpDetails.setDisplayNames(tcaDisplayNames);

        final DashboardChartConfiguration tcaByDscpChartConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_TCA_BY_APP_GROUP, topTcaByDscpDetails);
        tcaByDscpChartConfig.setDrilldownReportType(ReportTypeDto.PFR_TCA_BY_APP_GROUP);
        tcaByDscpChartConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        tcaByDscpChartConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        tcaByDscpChartConfig.setHardCodedFlexSearch(PFR_TAG);

        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails topTcaBySpDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails(
                "Top 10 Alerts by Service Provider", pServices, DEFAULT_REST_SORT_BY);
        // The service provider alert chart uses the PFRv3 SP category field and the service
        // provider TCA report.
        topTcaBySpDetails.setShouldDisplayTitle(false);
        topTcaBySpDetails.setXAxisLabel("Alerts");
        topTcaBySpDetails.setYAxisLabel("");
        topTcaBySpDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        topTcaBySpDetails.setSeriesDataWrapper(tcaAlertCountsSeriesWrappers);
        topTcaBySpDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId()));
        topTcaBySpDetails.setDisplayNames(tcaDisplayNames);

        final DashboardChartConfiguration tcaBySpChartConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_TCA_BY_SERVICE_PROVIDER, topTcaBySpDetails);
        tcaBySpChartConfig.setDrilldownReportType(ReportTypeDto.PFR_TCA_BY_SERVICE_PROVIDER);
        tcaBySpChartConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        tcaBySpChartConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        tcaBySpChartConfig.setHardCodedFlexSearch(PFR_TAG);

        //All TCAs
        final DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails tcaAllDetails = new DashboardChartStyleOneOrLessKeysMultiAggStackedBarDetails(
                "All Alerts", pServices, DEFAULT_REST_SORT_BY, false);
        // All Alerts uses the four-argument constructor with false and sets no category fields,
        // unlike the per-dimension alert charts.
        tcaAllDetails.setShouldDisplayTitle(false);
        tcaAllDetails.setXAxisLabel("Alerts");
        tcaAllDetails.setYAxisLabel("");
        tcaAllDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        tcaAllDetails.setSeriesDataWrapper(tcaAlertCountsSeriesWrappers);
        tcaAllDetails.setDisplayNames(tcaDisplayNames);

        final DashboardChartConfiguration tcaAllChartConfig = new DashboardChartConfiguration(
                ReportTypeDto.PFR_TCA_ALL, tcaAllDetails);
        // Like the other alert charts, All Alerts drills into its own report type, PFR_TCA_ALL.
        tcaAllChartConfig.setDrilldownReportType(ReportTypeDto.PFR_TCA_ALL);
        tcaAllChartConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.PFR);
        tcaAllChartConfig.setDrilldownDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        tcaAllChartConfig.setHardCodedFlexSearch(PFR_TAG);

        //Utilization
        final DashboardChartStyleStackedBarDetails dscpBySpDetails = new DashboardChartStyleStackedBarDetails(
                "App Group (DSCP) Bandwidth by Service Provider", TotalDataSortBy.BIT_RATE, pServices);
        // Utilization charts take both a category field and a series field. Here the category is
        // the app group and the series field is the service provider, and the chart sorts by
        // BIT_RATE.
        dscpBySpDetails.setShouldDisplayTitle(false);
        dscpBySpDetails.setXAxisLabel("Bit Rate");
        dscpBySpDetails.setYAxisLabel("");
        dscpBySpDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        dscpBySpDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()));
        dscpBySpDetails.setSeriesDataWrapper(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId()));

        final DashboardChartConfiguration dscpBySpChartConfig = new DashboardChartConfiguration(
                ReportTypeDto.APP_GROUP_BY_SP, dscpBySpDetails);
        // Utilization drilldowns keep the chart's own report type, use OUTBOUND data only, set no
        // flow technology type, and search with the literal "wan" instead of PFR_TAG.
        dscpBySpChartConfig.setDrilldownReportType(ReportTypeDto.APP_GROUP_BY_SP);
        dscpBySpChartConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        dscpBySpChartConfig.setHardCodedFlexSearch("wan");

        final DashboardChartStyleStackedBarDetails dscpBySiteDetails = new DashboardChartStyleStackedBarDetails(
                "App Group (DSCP) Bandwidth by Site", TotalDataSortBy.BIT_RATE, pServices);
        // Same settings as the chart above, except the series field is the PFRv3 source site.
        dscpBySiteDetails.setShouldDisplayTitle(false);
        dscpBySiteDetails.setXAxisLabel("Bit Rate");
        dscpBySiteDetails.setYAxisLabel("");
        dscpBySiteDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        dscpBySiteDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()));
        dscpBySiteDetails.setSeriesDataWrapper(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId()));

        final DashboardChartConfiguration dscpBySiteChartConfig = new DashboardChartConfiguration(
                ReportTypeDto.APP_GROUP_BY_SITE, dscpBySiteDetails);
        dscpBySiteChartConfig.setDrilldownReportType(ReportTypeDto.APP_GROUP_BY_SITE);
        dscpBySiteChartConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        dscpBySiteChartConfig.setHardCodedFlexSearch("wan");

        // The two site utilization charts sort by CAPACITY_UTILIZATION and label the axis "%
        // Capacity Utilized"; the other four utilization charts sort by BIT_RATE and show "Bit
        // Rate".
        final DashboardChartStyleStackedBarDetails siteByDscpDetails = new DashboardChartStyleStackedBarDetails(
                "Site Utilization by App Group (DSCP)", TotalDataSortBy.CAPACITY_UTILIZATION, pServices);
        siteByDscpDetails.setShouldDisplayTitle(false);
        siteByDscpDetails.setXAxisLabel("% Capacity Utilized");
        siteByDscpDetails.setYAxisLabel("");
        siteByDscpDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        siteByDscpDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId()));
        siteByDscpDetails.setSeriesDataWrapper(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()));

        final DashboardChartConfiguration siteByDscpChartConfig = new DashboardChartConfiguration(
                ReportTypeDto.SITE_UTILIZATION_BY_APP_GROUP, siteByDscpDetails);
        siteByDscpChartConfig.setDrilldownReportType(ReportTypeDto.SITE_UTILIZATION_BY_APP_GROUP);
        siteByDscpChartConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        siteByDscpChartConfig.setHardCodedFlexSearch("wan");

        // Site utilization by service provider swaps the series field to the SP field; its
        // category stays the source site.
        final DashboardChartStyleStackedBarDetails siteBySpDetails = new DashboardChartStyleStackedBarDetails(
                "Site Utilization by Service Provider", TotalDataSortBy.CAPACITY_UTILIZATION, pServices);
        siteBySpDetails.setShouldDisplayTitle(false);
        siteBySpDetails.setXAxisLabel("% Capacity Utilized");
        siteBySpDetails.setYAxisLabel("");
        siteBySpDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        siteBySpDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId()));
        siteBySpDetails.setSeriesDataWrapper(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId()));

        final DashboardChartConfiguration siteBySpChartConfig = new DashboardChartConfiguration(
                ReportTypeDto.SITE_UTILIZATION_BY_SP, siteBySpDetails);
        siteBySpChartConfig.setDrilldownReportType(ReportTypeDto.SITE_UTILIZATION_BY_SP);
        siteBySpChartConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        siteBySpChartConfig.setHardCodedFlexSearch("wan");

        // The two service provider charts use the SP field as category, with the app group or the
        // source site as the series field.
        final DashboardChartStyleStackedBarDetails spByDscpDetails = new DashboardChartStyleStackedBarDetails(
                "Service Provider Bandwidth by App Group (DSCP)", TotalDataSortBy.BIT_RATE, pServices);
        spByDscpDetails.setShouldDisplayTitle(false);
        spByDscpDetails.setXAxisLabel("Bit Rate");
        spByDscpDetails.setYAxisLabel("");
        spByDscpDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        spByDscpDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId()));
        spByDscpDetails.setSeriesDataWrapper(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()));

        final DashboardChartConfiguration spByDscpChartConfig = new DashboardChartConfiguration(
                ReportTypeDto.SP_UTILIZATION_BY_APP_GROUP, spByDscpDetails);
        spByDscpChartConfig.setDrilldownReportType(ReportTypeDto.SP_UTILIZATION_BY_APP_GROUP);
        spByDscpChartConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        spByDscpChartConfig.setHardCodedFlexSearch("wan");

        final DashboardChartStyleStackedBarDetails spBySiteDetails = new DashboardChartStyleStackedBarDetails(
                "Service Provider Bandwidth by Site", TotalDataSortBy.BIT_RATE, pServices);
        spBySiteDetails.setShouldDisplayTitle(false);
        spBySiteDetails.setXAxisLabel("Bit Rate");
        spBySiteDetails.setYAxisLabel("");
        spBySiteDetails.setPlotOrientation(PlotOrientation.HORIZONTAL);
        spBySiteDetails.setCategoryInfoIds(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId()));
        spBySiteDetails.setSeriesDataWrapper(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId()));

        final DashboardChartConfiguration spBySiteChartConfig = new DashboardChartConfiguration(
                ReportTypeDto.SP_UTILIZATION_BY_SITE, spBySiteDetails);
        spBySiteChartConfig.setDrilldownReportType(ReportTypeDto.SP_UTILIZATION_BY_SITE);
        spBySiteChartConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        spBySiteChartConfig.setHardCodedFlexSearch("wan");

        // Wraps each chart with its widget title. The utilization titles gain a "Top" prefix,
        // while the alert titles match their chart titles.
        final FlexComponentConfiguration tcaBySiteConfig = new FlexComponentConfiguration("Top 10 Alerts by Site",
                tcaBySiteChartConfig);
        final FlexComponentConfiguration tcaByDscpConfig = new FlexComponentConfiguration("Top 10 Alerts by App Group (DSCP)",
                tcaByDscpChartConfig);
        final FlexComponentConfiguration tcaByServiceProviderConfig = new FlexComponentConfiguration(
                "Top 10 Alerts by Service Provider", tcaBySpChartConfig);
        final FlexComponentConfiguration tcaAllConfig = new FlexComponentConfiguration("All Alerts",
                tcaAllChartConfig);
        final FlexComponentConfiguration tcaBySitePairConfig = new FlexComponentConfiguration("Top 10 Alerts by Site Pair",
                tcaBySitePairChartConfig);
        final FlexComponentConfiguration dscpBySiteConfig = new FlexComponentConfiguration(
                "Top App Group (DSCP) Bandwidth by Site", dscpBySiteChartConfig);
        final FlexComponentConfiguration dscpBySpConfig = new FlexComponentConfiguration(
                "Top App Group (DSCP) Bandwidth by Service Provider", dscpBySpChartConfig);
        final FlexComponentConfiguration siteByDscpConfig = new FlexComponentConfiguration(
                "Top Site Utilization by App Group (DSCP)", siteByDscpChartConfig);
        final FlexComponentConfiguration siteBySpConfig = new FlexComponentConfiguration(
                "Top Site Utilization by Service Provider", siteBySpChartConfig);
        final FlexComponentConfiguration spByDscpConfig = new FlexComponentConfiguration(
                "Top Service Provider Bandwidth by App Group (DSCP)", spByDscpChartConfig);
        final FlexComponentConfiguration spBySiteConfig = new FlexComponentConfiguration(
                "Top Service Provider Bandwidth by Site", spBySiteChartConfig);

        // The PFR list holds all eleven charts in the order alerts by site, app group and service
        // provider, All Alerts, site pair, then the six utilization charts. The subset keys below
        // reuse these same objects.
        subCategoryConfigs.put(new MultiKey(TechnologyType.PFRV3.name(), PFR), Arrays.asList(tcaBySiteConfig,
                tcaByDscpConfig, tcaByServiceProviderConfig, tcaAllConfig, tcaBySitePairConfig, dscpBySiteConfig,
                dscpBySpConfig, siteByDscpConfig, siteBySpConfig, spByDscpConfig, spBySiteConfig));

        // Only this list is indexed by report type. Each subset list stored below contains only
        // charts from it, so no extra indexing pass is needed.
        for (final FlexComponentConfiguration flexComponentConfiguration : subCategoryConfigs
                .get(new MultiKey(TechnologyType.PFRV3.name(), PFR))) {
            flexComponentConfigurationByReportTypeDto.put(
                    flexComponentConfiguration.getChartConfiguration().getReportTypeDto(), flexComponentConfiguration);
        }

        // PFR_UTILIZATION takes the six utilization charts in the same order they have in the PFR
        // list.
        subCategoryConfigs.put(new MultiKey(TechnologyType.PFRV3.name(), PFR_UTILIZATION),
                Arrays.asList(dscpBySiteConfig, dscpBySpConfig, siteByDscpConfig, siteBySpConfig, spByDscpConfig,
                        spBySiteConfig));

        subCategoryConfigs.put(new MultiKey(TechnologyType.PFRV3.name(), PFRV3_ALERTS),
                Arrays.asList(tcaAllConfig, tcaBySitePairConfig));

        // The per-dimension keys each pair one alert chart with the two utilization charts that
        // share its category field.
        subCategoryConfigs.put(new MultiKey(TechnologyType.PFRV3.name(), PFRV3_SITE),
                Arrays.asList(tcaBySiteConfig, siteByDscpConfig, siteBySpConfig));

        subCategoryConfigs.put(new MultiKey(TechnologyType.PFRV3.name(), PFRV3_APPLICATION_GROUP),
                Arrays.asList(tcaByDscpConfig, dscpBySiteConfig, dscpBySpConfig));

        subCategoryConfigs.put(new MultiKey(TechnologyType.PFRV3.name(), PFRV3_SERVICE_PROVIDER),
                Arrays.asList(tcaByServiceProviderConfig, spByDscpConfig, spBySiteConfig));
    }

    /**
     * Builds twelve flow tables: six NetFlow traffic tables, four application tables and two
     * application group tables. It stores them under the FLOW technology and indexes every one by
     * its table report type.
     */
    private void loadFlowConfigurations() {

        // Column labels shared by every flow table except source country, which receives an
        // extended copy. Each label is keyed by the info element id of the field it names.
        final HashMap<InfoElementId, String> flowNameMap = new HashMap<>();
        flowNameMap.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Flows");
        flowNameMap.put(SnmpInfoElements.OUT_BYTES.getId(), "Bytes");
        flowNameMap.put(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), "DSCP");
        flowNameMap.put(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), "Avg Application Delay");
        flowNameMap.put(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(), "Avg Network Delay");
        flowNameMap.put(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), "Retransmissions");
        flowNameMap.put(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), "Jitter");
        flowNameMap.put(SnmpInfoElements.LOSS_EVENT_COUNT.getId(), "Loss Events");
        flowNameMap.put(SnmpInfoElements.LIVEACTION_QOS_IF_DESC.getId(), "Interface");


        //Dscp
        final DashboardTableConfiguration dscpTableConfig = new DashboardTableConfiguration(ReportTypeDto.DSCP, true);
        // Traffic tables show the key field followed by bytes and flows. Their nested fields
        // replace the key with DEVICE_SERIAL, and bytes and flows are offered as sort options.
        dscpTableConfig.setDisplayFields(Arrays.asList(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        dscpTableConfig.setNestedDisplayFields(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        dscpTableConfig.addSortOptionsList(
                Arrays.asList(SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        // The DSCP table drills down on outbound data, filtered by the DSCP field, into the same
        // DSCP report.
        dscpTableConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        dscpTableConfig.setDrilldownFilterFields(Arrays.asList(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()));
        dscpTableConfig.setDrilldownReportType(ReportTypeDto.DSCP);
        dscpTableConfig.setDisplayNames(flowNameMap);

        //Src Address
        final DashboardTableConfiguration topSrcAddrConfig = new DashboardTableConfiguration(ReportTypeDto.SRC_ADDRESS,
                true);
        topSrcAddrConfig.setDisplayFields(Arrays.asList(SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topSrcAddrConfig.setNestedDisplayFields(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topSrcAddrConfig.addSortOptionsList(
                Arrays.asList(SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        // Source address and source country drill down on INBOUND data, while destination address,
        // destination country and the other flow tables use OUTBOUND.
        topSrcAddrConfig.setDrilldownDataDirection(DataDirection.INBOUND);
        // The drilldown filter field is the table's key field, so the drilldown is narrowed to the
        // row's source address.
        topSrcAddrConfig.setDrilldownFilterFields(Arrays.asList(SnmpInfoElements.IPV4_SRC_ADDR.getId()));
        topSrcAddrConfig.setDrilldownReportType(ReportTypeDto.SRC_ADDRESS);
        topSrcAddrConfig.setDisplayNames(flowNameMap);

        //Dst Address
        final DashboardTableConfiguration topDstAddrConfig = new DashboardTableConfiguration(ReportTypeDto.DST_ADDRESS,
                true);
        topDstAddrConfig.setDisplayFields(Arrays.asList(SnmpInfoElements.IPV4_DST_ADDR.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topDstAddrConfig.setNestedDisplayFields(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topDstAddrConfig.addSortOptionsList(
                Arrays.asList(SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topDstAddrConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        topDstAddrConfig.setDrilldownFilterFields(Arrays.asList(SnmpInfoElements.IPV4_DST_ADDR.getId()));
        topDstAddrConfig.setDrilldownReportType(ReportTypeDto.DST_ADDRESS);
        topDstAddrConfig.setDisplayNames(flowNameMap);

        //Src Country
        final DashboardTableConfiguration topSrcCountriesConfig = new DashboardTableConfiguration(
                ReportTypeDto.SRC_COUNTRY, true);
        topSrcCountriesConfig.setDisplayFields(Arrays.asList(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topSrcCountriesConfig.setNestedDisplayFields(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topSrcCountriesConfig.addSortOptionsList(
                Arrays.asList(SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topSrcCountriesConfig.setDrilldownDataDirection(DataDirection.INBOUND);
        topSrcCountriesConfig.setDrilldownFilterFields(Arrays.asList(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId()));
        topSrcCountriesConfig.setDrilldownReportType(ReportTypeDto.SRC_COUNTRY);
        // flowNameMap is copied before the "Src Country" label is added, so the shared map used by
        // the other tables does not gain that entry. The destination country table keeps the plain
        // shared map.
        final HashMap<InfoElementId, String> topSrcMap = new HashMap<>(flowNameMap);
        topSrcMap.put(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(), "Src Country");
        topSrcCountriesConfig.setDisplayNames(topSrcMap);

        //Dst Country
        final DashboardTableConfiguration topDstCountriesConfig = new DashboardTableConfiguration(
                ReportTypeDto.DST_COUNTRY, true);
        topDstCountriesConfig.setDisplayFields(Arrays.asList(SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topDstCountriesConfig.setNestedDisplayFields(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topDstCountriesConfig.addSortOptionsList(
                Arrays.asList(SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topDstCountriesConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        topDstCountriesConfig.setDrilldownFilterFields(Arrays.asList(SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId()));
        topDstCountriesConfig.setDrilldownReportType(ReportTypeDto.DST_COUNTRY);
        topDstCountriesConfig.setDisplayNames(flowNameMap);

        //Interfaces
        final DashboardTableConfiguration topInterfacesConfig = new DashboardTableConfiguration(
                ReportTypeDto.BANDWIDTH_UTILIZATION, false);
        // The interfaces table is built with false and has no nested fields, unlike the other flow
        // tables here. It shows interface, device, bytes and flows.
        topInterfacesConfig.setDisplayFields(Arrays.asList(SnmpInfoElements.OUTPUT_SNMP.getId(),
                SnmpInfoElements.DEVICE_SERIAL.getId(), SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topInterfacesConfig.addSortOptionsList(
                Arrays.asList(SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topInterfacesConfig.setDisplayNames(flowNameMap);
        topInterfacesConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        topInterfacesConfig.setDrilldownFilterFields(Arrays.asList(SnmpInfoElements.OUTPUT_SNMP.getId()));
        // The table is registered under BANDWIDTH_UTILIZATION but drills down to
        // INTERFACE_BANDWIDTH, filtered by the output interface field.
        topInterfacesConfig.setDrilldownReportType(ReportTypeDto.INTERFACE_BANDWIDTH);

        // Widget titles. The NetFlow list below keeps these six in the order source address,
        // destination address, source country, destination country, DSCP and interfaces.
        final FlexComponentConfiguration srcAddrCompConfig = new FlexComponentConfiguration("Top 10 Source Addresses",
                topSrcAddrConfig);
        final FlexComponentConfiguration dstAddrCompConfig = new FlexComponentConfiguration(
                "Top 10 Destination Addresses", topDstAddrConfig);
        final FlexComponentConfiguration srcCountryCompConfig = new FlexComponentConfiguration(
                "Top 10 Source Countries", topSrcCountriesConfig);
        final FlexComponentConfiguration dstCountryCompConfig = new FlexComponentConfiguration(
                "Top 10 Destination Countries", topDstCountriesConfig);
        final FlexComponentConfiguration dscpCompConfig = new FlexComponentConfiguration("Top 10 DSCP", dscpTableConfig);
        final FlexComponentConfiguration interfacesCompConfig = new FlexComponentConfiguration(
                "Top 10 Interfaces (Outbound)", topInterfacesConfig);

        // The subcategory for this key is FlowTechnologyType.NETFLOW.getDisplayName(), not one of
        // this class's constants. Callers must pass that display name to get these six tables.
        subCategoryConfigs.put(new MultiKey(TechnologyType.FLOW.name(), FlowTechnologyType.NETFLOW.getDisplayName()),
                Arrays.asList(srcAddrCompConfig, dstAddrCompConfig, srcCountryCompConfig, dstCountryCompConfig,
                        dscpCompConfig, interfacesCompConfig));

        //All Applications
        final DashboardTableConfiguration topAppsConfig = new DashboardTableConfiguration(
                ReportTypeDto.COMBINED_APPLICATION, true);
        // The top applications table follows the traffic-table pattern with APPLICATION_NAME as
        // its key and COMBINED_APPLICATION as its own report and drilldown report.
        topAppsConfig.setDisplayFields(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topAppsConfig.setNestedDisplayFields(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topAppsConfig.addSortOptionsList(
                Arrays.asList(SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topAppsConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        topAppsConfig.setDrilldownFilterFields(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId()));
        topAppsConfig.setDrilldownReportType(ReportTypeDto.COMBINED_APPLICATION);
        topAppsConfig.setDisplayNames(flowNameMap);

        //Application Groups
        final DashboardTableConfiguration topAppGroupsConfig = new DashboardTableConfiguration(
                ReportTypeDto.APPLICATION_GROUP, true);
        // The application group table uses the DSCP application group field as key and as
        // drilldown filter.
        topAppGroupsConfig.setDisplayFields(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topAppGroupsConfig.setNestedDisplayFields(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topAppGroupsConfig.addSortOptionsList(
                Arrays.asList(SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topAppGroupsConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        topAppGroupsConfig.setDrilldownFilterFields(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()));
        topAppGroupsConfig.setDrilldownReportType(ReportTypeDto.APPLICATION_GROUP);
        topAppGroupsConfig.setDisplayNames(flowNameMap);

        //Medianet SSRC Jitter
        final DashboardTableConfiguration topMedianetSsrcConfig = new DashboardTableConfiguration(
                ReportTypeDto.PERFMON_SSRC_JITTER, true);
        // The voice/video table shows application, RTP SSRC, mean jitter and loss events. Its
        // nested rows use LIVEACTION_MAPPING_FIELD in the position where the main rows show
        // RTP_SSRC.
        topMedianetSsrcConfig.setDisplayFields(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.RTP_SSRC.getId(), SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(),
                SnmpInfoElements.LOSS_EVENT_COUNT.getId()));
        topMedianetSsrcConfig.setNestedDisplayFields(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.LIVEACTION_MAPPING_FIELD.getId(), SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(),
                SnmpInfoElements.LOSS_EVENT_COUNT.getId()));
        topMedianetSsrcConfig.addSortOptionsList(Arrays.asList(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(),
                SnmpInfoElements.LOSS_EVENT_COUNT.getId()));
        topMedianetSsrcConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        // The drilldown filters on both application and SSRC and opens PERFMON_SSRC_JITTER_LOSS
        // under MEDIANET, a report type different from the table's own PERFMON_SSRC_JITTER.
        topMedianetSsrcConfig.setDrilldownFilterFields(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId(), SnmpInfoElements.RTP_SSRC.getId()));
        topMedianetSsrcConfig.setDrilldownReportType(ReportTypeDto.PERFMON_SSRC_JITTER_LOSS);
        topMedianetSsrcConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.MEDIANET);
        topMedianetSsrcConfig.setDisplayNames(flowNameMap);
        // Starts sorted by mean jitter; loss event count is the other sort option.
        topMedianetSsrcConfig.setDefaultSortOptions(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId());

        //AVC Issues
        final DashboardTableConfiguration topApplicationIssuesConfig = new DashboardTableConfiguration(
                ReportTypeDto.AVC_ISSUES, true);
        // Application performance columns are network delay, server response time, retransmissions
        // and flows. The two averages are the only sort options, and server response time is the
        // default.
        topApplicationIssuesConfig.setDisplayFields(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
                SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
                SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topApplicationIssuesConfig.setNestedDisplayFields(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
                SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
                SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topApplicationIssuesConfig.addSortOptionsList(
                Arrays.asList(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
                        SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId()));
        topApplicationIssuesConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        topApplicationIssuesConfig.setDrilldownFilterFields(Collections.singletonList(SnmpInfoElements.APPLICATION_NAME.getId()));
        // Drills into the AVC NBAR application report filtered by application name.
        topApplicationIssuesConfig.setDrilldownReportType(ReportTypeDto.AVC_NBAR_APPLICATION);
        topApplicationIssuesConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.AVC);
        topApplicationIssuesConfig.setDisplayNames(flowNameMap);
        topApplicationIssuesConfig
                .setDefaultSortOptions(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId());

        //AVC Issues by Application Group
        final DashboardTableConfiguration topApplicationGroupIssuesConfig = new DashboardTableConfiguration(
                ReportTypeDto.AVC_GROUP_ISSUES, true);
        topApplicationGroupIssuesConfig.setDisplayFields(Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
                SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
                SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
                SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topApplicationGroupIssuesConfig.setNestedDisplayFields(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
                SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
                SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        topApplicationGroupIssuesConfig.addSortOptionsList(
                Arrays.asList(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
                        SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId()));
        topApplicationGroupIssuesConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        topApplicationGroupIssuesConfig.setDrilldownFilterFields(Collections.singletonList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()));
        // The group performance table drills into the same AVC NBAR application report as the
        // application table, but its filter is the DSCP application group field.
        topApplicationGroupIssuesConfig.setDrilldownReportType(ReportTypeDto.AVC_NBAR_APPLICATION);
        topApplicationGroupIssuesConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.AVC);
        topApplicationGroupIssuesConfig.setDisplayNames(flowNameMap);
        topApplicationGroupIssuesConfig
                .setDefaultSortOptions(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId());

        //AVC HTTP Host
        final DashboardTableConfiguration topHttpHostConfig = new DashboardTableConfiguration(ReportTypeDto.AVC_HOST,
                true);
        // The HTTP host table shows host, hit count and bytes, offers hit count and bytes as
        // sorts, and starts on hit count.
        topHttpHostConfig.setDisplayFields(Arrays.asList(SnmpInfoElements.LIVEACTION_HTTP_HOST.getId(),
                SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT.getId(), SnmpInfoElements.OUT_BYTES.getId()));
        topHttpHostConfig.setNestedDisplayFields(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT.getId(), SnmpInfoElements.OUT_BYTES.getId()));
        topHttpHostConfig.addSortOptionsList(
                Arrays.asList(SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT.getId(), SnmpInfoElements.OUT_BYTES.getId()));
        topHttpHostConfig.setDrilldownDataDirection(DataDirection.OUTBOUND);
        topHttpHostConfig.setDrilldownFilterFields(Arrays.asList(SnmpInfoElements.LIVEACTION_HTTP_HOST.getId()));
        topHttpHostConfig.setDrilldownReportType(ReportTypeDto.AVC_HOST);
        topHttpHostConfig.setDrilldownFlowTechnologyType(FlowTechnologyType.AVC);
        topHttpHostConfig.setDisplayNames(flowNameMap);
        topHttpHostConfig.setDefaultSortOptions(SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT.getId());

        // Widget titles for the application and application group tables; the two lists below keep
        // these in their stored order.
        final FlexComponentConfiguration topAppGroupsCompConfig = new FlexComponentConfiguration(
                "Top 10 Application Groups", topAppGroupsConfig);

        final FlexComponentConfiguration topAppsCompConfig = new FlexComponentConfiguration("Top 10 Applications",
                topAppsConfig);

        final FlexComponentConfiguration mediaSsrcCompConfig = new FlexComponentConfiguration(
                "Top 10 Voice/Video Performance", topMedianetSsrcConfig);

        final FlexComponentConfiguration topApplicationIssuesCompConfig = new FlexComponentConfiguration(
                "Top 10 Application Performance", topApplicationIssuesConfig);

        final FlexComponentConfiguration topApplicationGroupIssuesCompConfig = new FlexComponentConfiguration(
                "Top 10 Application Group Performance", topApplicationGroupIssuesConfig);

        final FlexComponentConfiguration topHttpHostCompConfig = new FlexComponentConfiguration("Top 10 HTTP Host",
                topHttpHostConfig);


        // The application group list puts the traffic table before the performance table. The
        // application list ends with voice/video and HTTP host.
        subCategoryConfigs.put(new MultiKey(TechnologyType.FLOW.name(), APPLICATION_GROUP),
                Arrays.asList(topAppGroupsCompConfig, topApplicationGroupIssuesCompConfig));

        subCategoryConfigs.put(new MultiKey(TechnologyType.FLOW.name(), APPLICATION),
                Arrays.asList(topAppsCompConfig, topApplicationIssuesCompConfig, mediaSsrcCompConfig, topHttpHostCompConfig));

        // Three passes index every flow table by its table report type. getTableConfiguration is
        // used because each entry here wraps a table, not a chart, and each list is read back from
        // subCategoryConfigs after being stored.
        for (final FlexComponentConfiguration flexComponentConfiguration : subCategoryConfigs
                .get(new MultiKey(TechnologyType.FLOW.name(), FlowTechnologyType.NETFLOW.getDisplayName()))) {
            flexComponentConfigurationByReportTypeDto.put(
                    flexComponentConfiguration.getTableConfiguration().getReportTypeDto(), flexComponentConfiguration);
        }

        for (final FlexComponentConfiguration flexComponentConfiguration : subCategoryConfigs
                .get(new MultiKey(TechnologyType.FLOW.name(), APPLICATION))) {
            flexComponentConfigurationByReportTypeDto.put(
                    flexComponentConfiguration.getTableConfiguration().getReportTypeDto(), flexComponentConfiguration);
        }

        for (final FlexComponentConfiguration flexComponentConfiguration : subCategoryConfigs
                .get(new MultiKey(TechnologyType.FLOW.name(), APPLICATION_GROUP))) {
            flexComponentConfigurationByReportTypeDto.put(
                    flexComponentConfiguration.getTableConfiguration().getReportTypeDto(), flexComponentConfiguration);
        }
    }

    /**
     * Builds five QoS tables that have no report type and stores them as one list under (QOS,
     * NONE). They are not indexed, so getFlexComponentConfiguration cannot reach them.
     */
    private void loadQosConfigurations() {

        // Both the OUTPUT_SNMP field and the INTERFACE_NAME field are labelled "Interface". This
        // one map is shared by all five QoS tables.
        final HashMap<InfoElementId, String> qosNameMap = new HashMap<>();
        qosNameMap.put(SnmpInfoElements.OUTPUT_SNMP.getId(), "Interface");
        qosNameMap.put(SnmpInfoElements.INTERFACE_NAME.getId(), "Interface");

        //Class In
        final DashboardTableConfiguration topClassInBandwidth = new DashboardTableConfiguration(false);
        // Class bandwidth tables show class, interface, device and the in or out bandwidth field.
        // They offer pre-policy and post-policy values as sorts and start on pre-policy.
        topClassInBandwidth.setDisplayFields(Arrays.asList(SnmpInfoElements.LIVEACTION_QOS_CLASS.getId(),
                SnmpInfoElements.OUTPUT_SNMP.getId(), SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.LIVEACTION_QOS_IN_BANDWIDTH.getId()));
        topClassInBandwidth.addSortOptionsList(Arrays.asList(SnmpInfoElements.LIVEACTION_QOS_PREPOLICY.getId(),
                SnmpInfoElements.LIVEACTION_QOS_POSTPOLICY.getId()));
        topClassInBandwidth.setDefaultSortOptions(SnmpInfoElements.LIVEACTION_QOS_PREPOLICY.getId());
        // Each class table receives its own QosClassBandwidthFilter instance rather than sharing
        // one.
        topClassInBandwidth.setFilter(new QosClassBandwidthFilter());
        topClassInBandwidth.setDisplayNames(qosNameMap);

        //Class Out
        final DashboardTableConfiguration topClassOutBandwidth = new DashboardTableConfiguration(false);
        // The output variant matches the input table except that it shows
        // LIVEACTION_QOS_OUT_BANDWIDTH.
        topClassOutBandwidth.setDisplayFields(Arrays.asList(SnmpInfoElements.LIVEACTION_QOS_CLASS.getId(),
                SnmpInfoElements.OUTPUT_SNMP.getId(), SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH.getId()));
        topClassOutBandwidth.addSortOptionsList(Arrays.asList(SnmpInfoElements.LIVEACTION_QOS_PREPOLICY.getId(),
                SnmpInfoElements.LIVEACTION_QOS_POSTPOLICY.getId()));
        topClassOutBandwidth.setDefaultSortOptions(SnmpInfoElements.LIVEACTION_QOS_PREPOLICY.getId());
        topClassOutBandwidth.setFilter(new QosClassBandwidthFilter());
        topClassOutBandwidth.setDisplayNames(qosNameMap);

        //Class In Drops
        final DashboardTableConfiguration topClassInDrops = new DashboardTableConfiguration(false);
        // The input drops table shows the same columns as the input bandwidth table, sets no sort
        // options list, and sorts by LIVEACTION_QOS_IN_BANDWIDTH by default.
        topClassInDrops.setDisplayFields(Arrays.asList(SnmpInfoElements.LIVEACTION_QOS_CLASS.getId(),
                SnmpInfoElements.OUTPUT_SNMP.getId(), SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.LIVEACTION_QOS_IN_BANDWIDTH.getId()));
        topClassInDrops.setDefaultSortOptions(SnmpInfoElements.LIVEACTION_QOS_IN_BANDWIDTH.getId());
        topClassInDrops.setFilter(new QosClassBandwidthFilter());
        topClassInDrops.setDisplayNames(qosNameMap);

        //Class Out Drops
        final DashboardTableConfiguration topClassOutDrops = new DashboardTableConfiguration(false);
        // The output drops table mirrors the input drops table, using the out bandwidth field for
        // both its column and its default sort.
        topClassOutDrops.setDisplayFields(Arrays.asList(SnmpInfoElements.LIVEACTION_QOS_CLASS.getId(),
                SnmpInfoElements.OUTPUT_SNMP.getId(), SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH.getId()));
        topClassOutDrops.setDefaultSortOptions(SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH.getId());
        topClassOutDrops.setFilter(new QosClassBandwidthFilter());
        topClassOutDrops.setDisplayNames(qosNameMap);

        //App Out
        final DashboardTableConfiguration topNbarBandwidth = new DashboardTableConfiguration(false);
        // The application table keys on APPLICATION_ID, sorts by output bandwidth and, unlike the
        // four class tables, has no filter.
        topNbarBandwidth.setDisplayFields(Arrays.asList(SnmpInfoElements.APPLICATION_ID.getId(),
                SnmpInfoElements.OUTPUT_SNMP.getId(), SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH.getId()));
        topNbarBandwidth.setDefaultSortOptions(SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH.getId());
        topNbarBandwidth.setDisplayNames(qosNameMap);

        //Name configs

        final FlexComponentConfiguration classBandConfig = new FlexComponentConfiguration(QOS_TOP_CLASS_IN_BW,
                topClassInBandwidth);

        // Titles come from the public constants, so a caller can compare a widget's title against
        // them.
        final FlexComponentConfiguration classOutBandConfig = new FlexComponentConfiguration(QOS_TOP_CLASS_OUT_BW,
                topClassOutBandwidth);

        final FlexComponentConfiguration classInDropsConfig = new FlexComponentConfiguration(QOS_TOP_CLASS_IN_DROP,
                topClassInDrops);

        final FlexComponentConfiguration classOutDropsConfig = new FlexComponentConfiguration(QOS_TOP_CLASS_OUT_DROP,
                topClassOutDrops);

        final FlexComponentConfiguration appBandwidthConfig = new FlexComponentConfiguration(QOS_TOP_APP_BW,
                topNbarBandwidth);

        //All qos configs are added to one subcategory
        subCategoryConfigs.put(new MultiKey(TechnologyType.QOS.name(), NONE), Arrays.asList(classBandConfig,
                classOutBandConfig, classInDropsConfig, classOutDropsConfig, appBandwidthConfig));
    }

    /**
     * Builds the home tables (CPU, memory, interface bandwidth, interface drops and WAN sites) and
     * stores them as one list under (UNKNOWN, NONE). None of them is indexed by report type.
     */
    private void loadHomeConfigurations() {
        /*
         * ----Top CPU Usage ----
         *   CPU
         *   Avg
         *   Peak
         */
        final HashMap<InfoElementId, String> qosNameMap = new HashMap<>();
        // A separate copy of the QoS interface labels, used by the two interface tables and the
        // WAN site table. The CPU and memory tables get their own Avg/Peak maps.
        qosNameMap.put(SnmpInfoElements.OUTPUT_SNMP.getId(), "Interface");
        qosNameMap.put(SnmpInfoElements.INTERFACE_NAME.getId(), "Interface");
        final DashboardTableConfiguration topCpuUsage = new DashboardTableConfiguration(false);
        // The CPU table shows the device with average and peak CPU, sorts by average and has no
        // sort options list.
        topCpuUsage.setDisplayFields(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.LIVEACTION_QOS_CPU.getId(), SnmpInfoElements.LIVEACTION_QOS_CPU_PEAK.getId()));
        topCpuUsage.setDefaultSortOptions(SnmpInfoElements.LIVEACTION_QOS_CPU.getId());
        Map<InfoElementId, String> nameMap = new HashMap<>();
        nameMap.put(SnmpInfoElements.LIVEACTION_QOS_CPU.getId(), "Avg");
        nameMap.put(SnmpInfoElements.LIVEACTION_QOS_CPU_PEAK.getId(), "Peak");
        topCpuUsage.setDisplayNames(nameMap);

        /*
         * ----Top Memory Usage ----
         *   memory
         *   Avg
         *   Peak
         */
        final DashboardTableConfiguration topMemoryUsage = new DashboardTableConfiguration(false);
        // The memory table follows the CPU table's layout with the memory average and peak fields.
        topMemoryUsage.setDisplayFields(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.LIVEACTION_QOS_MEMORY.getId(), SnmpInfoElements.LIVEACTION_QOS_MEMORY_PEAK.getId()));
        topMemoryUsage.setDefaultSortOptions(SnmpInfoElements.LIVEACTION_QOS_MEMORY.getId());
        // A new map is created rather than clearing the CPU one, so the CPU table's Avg/Peak
        // labels stay intact whether or not setDisplayNames keeps a reference to the map it
        // receives.
        nameMap = new HashMap<>();
        nameMap.put(SnmpInfoElements.LIVEACTION_QOS_MEMORY.getId(), "Avg");
        nameMap.put(SnmpInfoElements.LIVEACTION_QOS_MEMORY_PEAK.getId(), "Peak");
        topMemoryUsage.setDisplayNames(nameMap);

        /*
         * ----Interfaces Properties---- Input Bandwidth Utilization Output
         * Bandwidth Utilization
         */

        // Interface Bandwidth
        final DashboardTableConfiguration topInterfaceBandwidth = new DashboardTableConfiguration(false);
        // Interface tables show interface, device and description followed by the inbound and
        // outbound values. Both values are offered as sorts, and the outbound one is the default.
        topInterfaceBandwidth.setDisplayFields(Arrays.asList(SnmpInfoElements.OUTPUT_SNMP.getId(),
                SnmpInfoElements.DEVICE_SERIAL.getId(), SnmpInfoElements.LIVEACTION_QOS_IF_DESC.getId(),
                SnmpInfoElements.LIVEACTION_QOS_IN_BANDWIDTH.getId(), SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH.getId()));
        topInterfaceBandwidth.addSortOptionsList(Arrays.asList(SnmpInfoElements.LIVEACTION_QOS_IN_BANDWIDTH.getId(),
                SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH.getId()));
        topInterfaceBandwidth.setDefaultSortOptions(SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH.getId());
        topInterfaceBandwidth.setDisplayNames(qosNameMap);

        //InterfaceDrops
        final DashboardTableConfiguration topInterfaceDrops = new DashboardTableConfiguration(false);
        // The drops table has the same layout as the bandwidth table, with the in and out drop
        // fields in place of bandwidth.
        topInterfaceDrops.setDisplayFields(Arrays.asList(SnmpInfoElements.OUTPUT_SNMP.getId(),
                SnmpInfoElements.DEVICE_SERIAL.getId(), SnmpInfoElements.LIVEACTION_QOS_IF_DESC.getId(),
                SnmpInfoElements.LIVEACTION_QOS_IN_DROPS.getId(), SnmpInfoElements.LIVEACTION_QOS_OUT_DROPS.getId()));
        topInterfaceDrops.addSortOptionsList(Arrays.asList(SnmpInfoElements.LIVEACTION_QOS_IN_DROPS.getId(),
                SnmpInfoElements.LIVEACTION_QOS_OUT_DROPS.getId()));
        topInterfaceDrops.setDefaultSortOptions(SnmpInfoElements.LIVEACTION_QOS_OUT_DROPS.getId());
        topInterfaceDrops.setDisplayNames(qosNameMap);

        /*
         *         ----All Wan Interfaces----
         * Utilization
         */

        final DashboardTableConfiguration allWanSite = new DashboardTableConfiguration(false);
        // The WAN site table shows site, interface label, input and output capacity, average and
        // peak percentage use in each direction, and CPU and memory average and peak. It sets no
        // sort options list.
        allWanSite.setDisplayFields(Arrays.asList(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_LABEL.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_INPUT_CAPACITY.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_OUTPUT_CAPACITY.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_IN.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_IN.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_OUT.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_OUT.getId(),
                SnmpInfoElements.LIVEACTION_QOS_CPU.getId(), SnmpInfoElements.LIVEACTION_QOS_CPU_PEAK.getId(),
                SnmpInfoElements.LIVEACTION_QOS_MEMORY.getId(), SnmpInfoElements.LIVEACTION_QOS_MEMORY_PEAK.getId()));

        // Sorts by site name in ascending order; this is the only table in the class that calls
        // setSortAscending.
        allWanSite.setDefaultSortOptions(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId());
        allWanSite.setSortAscending(true);
        allWanSite.setDisplayNames(qosNameMap);

        // Widget titles; the list stored after them keeps CPU, memory, interface bandwidth,
        // interface drops, WAN sites in that order.
        final FlexComponentConfiguration topCpuConfig = new FlexComponentConfiguration(QOS_TOP_CPU, topCpuUsage);
        final FlexComponentConfiguration topMemoryConfig = new FlexComponentConfiguration(QOS_TOP_MEMORY, topMemoryUsage);
        final FlexComponentConfiguration interfaceBandConfig = new FlexComponentConfiguration(QOS_TOP_INTER_BW,
                topInterfaceBandwidth);
        final FlexComponentConfiguration interfaceDropsConfig = new FlexComponentConfiguration(QOS_TOP_INTER_DROP,
                topInterfaceDrops);
        final FlexComponentConfiguration wanSiteConfig = new FlexComponentConfiguration(QOS_SITE, allWanSite);

        //All home configs are added to one subcategory
        subCategoryConfigs.put(new MultiKey(TechnologyType.UNKNOWN.name(), NONE),
                Arrays.asList(topCpuConfig, topMemoryConfig, interfaceBandConfig, interfaceDropsConfig,
                        wanSiteConfig));
    }

    /**
     * Adds a configuration to the given technology / subcategory, creating the list if there is none yet.
     */
    public void addDashboardComponentConfig(final TechnologyType pTechnology, final String pSubCategory,
            final FlexComponentConfiguration pConfig) {
        // pSubCategory goes through ValidationUtils.checkNull. pTechnology is dereferenced for its
        // name, so a null technology ends in a NullPointerException, and pConfig is stored without
        // any check.
        ValidationUtils.checkNull(pSubCategory);

        // Uses the same key shape as the loaders, technology name then subcategory, so an added
        // entry is found by getDashboardComponentConfigs with the same arguments.
        final MultiKey<String> key = new MultiKey(pTechnology.name(), pSubCategory);
        List<FlexComponentConfiguration> configs = subCategoryConfigs.get(key);
        // For a key with no list yet, a growable ArrayList is created and stored before the
        // append, so a later call for the same key finds that list. The report-type index is not
        // updated.
        if (configs == null) {
            configs = new ArrayList<>();
            subCategoryConfigs.put(key, configs);
        }
        configs.add(pConfig);
    }

    /**
     * @return List of configurations for this subcategory / technology
     */
    public List<FlexComponentConfiguration> getDashboardComponentConfigs(final TechnologyType pTechnology,
            final String pSubCategory) {
        // Same argument handling as addDashboardComponentConfig: the subcategory is checked, and a
        // null technology fails on name().
        ValidationUtils.checkNull(pSubCategory);

        final List<FlexComponentConfiguration> configs = subCategoryConfigs
                .get(new MultiKey(pTechnology.name(), pSubCategory));
        // Returns a read-only copy. Callers cannot change the stored list, and configurations
        // added later do not appear in a list already returned. The configuration objects
        // themselves are shared, not copied.
        if (configs != null) {
            return Collections.unmodifiableList(new ArrayList<>(configs));
        }
        // An unknown key yields an immutable empty list rather than null.
        return Collections.emptyList();
    }


    /**
     * Looks the report type up in the index filled by the PFRv3 and flow loaders. It returns null
     * for any report type not in that index, including configurations added through
     * addDashboardComponentConfig.
     */
    public FlexComponentConfiguration getFlexComponentConfiguration(final ReportTypeDto reportTypeDto) {
        return flexComponentConfigurationByReportTypeDto.get(reportTypeDto);
    }
}
