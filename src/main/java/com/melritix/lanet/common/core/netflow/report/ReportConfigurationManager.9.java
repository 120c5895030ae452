package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportLongTermSourceData;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.report.AvcReportingUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexAvcApplicationClientServerIpPortKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.FlexExporterIdKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.avc.FlexLiveActionServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexDirectionInterfaceKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SrcSiteKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSitePairApplicationServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexApplicationStringKeyMaker;
import java.util.Arrays;
import java.util.HashSet;

public class ReportConfigurationManager {

    /**
     * Shared by every AVC report built below, so changing it changes the sort options of all of
     * them. It is derived from the same common display element ids that each report passes as its
     * second concatenated-display argument. Those ids are copied into a HashSet before being
     * handed over, so duplicates among them collapse to one.
     */
    private static final ImmutableList<TotalDataSortBy> AVC_SORT_BY_LIST =
            AvcReportingUtils.getSortByOptions(new HashSet<>(AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS));

    /**
     * Builds the fixed set of AVC report definitions. Every report shares the AVC report group,
     * the AVC flow technology, the shared sort list, and a default sort on maximum network delay.
     * Each one then gets its own dataset key maker and display columns. The two trailing
     * constructor flags are true for all of them.
     */
    private static ImmutableList<ReportDefinition> createAvcReports() {
        ReportDefinition topAppPerByUsersReport = new ReportDefinition("Application Performance By User", ReportGroup.AVC,
                ReportTypeDto.TOP_APPS_BY_USERS_PERF,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        topAppPerByUsersReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        topAppPerByUsersReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        topAppPerByUsersReport.setChartAggregationTypes(ChartType.AGGREGATION);
        // The dataset is keyed by the source-IP key maker extended with the application name. This
        // matches the user-plus-application pairing in the display columns below.
        topAppPerByUsersReport.setDatasetDefinitions(new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        topAppPerByUsersReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        topAppPerByUsersReport.setUseDataDirection(false);
        topAppPerByUsersReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC reports do not use data direction.
        // The first list gives the report-specific key columns, joined in the order listed. The
        // second list adds the common columns shared by all AVC reports.
        topAppPerByUsersReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED.getId(),
                        SnmpInfoElements.APPLICATION_NAME.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        topAppPerByUsersReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));
        ReportDefinition topSitePerfReport = new ReportDefinition("Application Performance By Site", ReportGroup.AVC,
                ReportTypeDto.TOP_SITES_PERF,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        topSitePerfReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        topSitePerfReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        topSitePerfReport.setChartAggregationTypes(ChartType.AGGREGATION);
        // Both flags passed to the source-site key maker are false.
        topSitePerfReport.setDatasetDefinitions(new DatasetDefinition(new FlexPfrv3SrcSiteKeyMaker(false, false)));
        topSitePerfReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        topSitePerfReport.setUseDataDirection(false);
        topSitePerfReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC reports do not use data direction.
        topSitePerfReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        topSitePerfReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Site"));
        ReportDefinition avcPerfByDeviceReport = new ReportDefinition("Application Performance By Device", ReportGroup.AVC,
                ReportTypeDto.TOP_DEVICES_PERF,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        avcPerfByDeviceReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        avcPerfByDeviceReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        avcPerfByDeviceReport.setChartAggregationTypes(ChartType.AGGREGATION);
        avcPerfByDeviceReport.setDatasetDefinitions(new DatasetDefinition(new FlexExporterIdKeyMaker()));
        avcPerfByDeviceReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        avcPerfByDeviceReport.setUseDataDirection(false);
        avcPerfByDeviceReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC reports do not use data direction.
        // The device report concatenates the site with the device serial, and it sets no
        // display-name overrides.
        avcPerfByDeviceReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId(),
                        SnmpInfoElements.DEVICE_SERIAL.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        ReportDefinition serviceProviderPerfReport = new ReportDefinition("Application Performance By Service Provider", ReportGroup.AVC,
                ReportTypeDto.SERVICE_PROVIDER_PERF,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        serviceProviderPerfReport.setDatasetDefinitions(new DatasetDefinition(new FlexLiveActionServiceProviderKeyMaker()));
        // The full device-to-interface map is requested only here and in the site-to-site report.
        // These are also the only two that restrict their flow technology options to AVC.
        serviceProviderPerfReport.setGetAllDeviceToInterfaceMap(true);
        serviceProviderPerfReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        serviceProviderPerfReport.setFlowTechnologyTypeOptions(FlowTechnologyType.AVC);
        serviceProviderPerfReport.setChartAggregationTypes(ChartType.AGGREGATION);
        serviceProviderPerfReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        serviceProviderPerfReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        serviceProviderPerfReport.setUseDataDirection(false);
        serviceProviderPerfReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC reports do not use data direction.
        serviceProviderPerfReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        serviceProviderPerfReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(), "Service Provider"));
        ReportDefinition avcPerfByInterfaceReport = new ReportDefinition("Application Performance By Interface", ReportGroup.AVC,
                ReportTypeDto.PERF_BY_INTERFACE,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        avcPerfByInterfaceReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        avcPerfByInterfaceReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        avcPerfByInterfaceReport.setChartAggregationTypes(ChartType.AGGREGATION);
        // The interface key maker is given true, and the interface is displayed after the device
        // serial so that interfaces from different devices stay distinct.
        avcPerfByInterfaceReport.setDatasetDefinitions(new DatasetDefinition(new FlexDirectionInterfaceKeyMaker(true)));
        avcPerfByInterfaceReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        avcPerfByInterfaceReport.setUseDataDirection(false);
        avcPerfByInterfaceReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC reports do not use data direction.
        avcPerfByInterfaceReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                        SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        ReportDefinition applicationPerformanceReport = new ReportDefinition("Application Performance Over Time", ReportGroup.AVC,
                ReportTypeDto.APP_PERF,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        // Totals are turned off for the time-series report only. Every other report here charts a
        // single aggregation.
        applicationPerformanceReport.setShowTotals(false);
        applicationPerformanceReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        applicationPerformanceReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        // Only the over-time report is marked as a system query.
        applicationPerformanceReport.setSystemQuery(true);
        applicationPerformanceReport.setDatasetDefinitions(new DatasetDefinition(new FlexAvcApplicationClientServerIpPortKeyMaker()));
        applicationPerformanceReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        // Time-series rows are keyed by application, client, server and port, so the dataset count
        // is raised to 1000 rather than left at the default top-N.
        applicationPerformanceReport.setTopNDatasetCount(1000);
        applicationPerformanceReport.setUseDataDirection(false);
        applicationPerformanceReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC reports do not use data direction.
        applicationPerformanceReport.setChartAggregationTypes(ChartType.TIME_SERIES);
        applicationPerformanceReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                        SnmpInfoElements.APPLICATION_NAME.getId(),
                        SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS.getId(),
                        SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                        SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS.getId(),
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                        SnmpInfoElements.SERVER_TRANSPORT_PORT.getId()
                ),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        // The port-derived application element is hidden, so only the application name column
        // identifies the application in this report.
        applicationPerformanceReport.setHideInfoElementIds(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId());
        // The source and destination site columns are relabelled as client and server sites. This
        // matches the client and server addresses shown beside them.
        applicationPerformanceReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), "Client Site"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), "Server Site"));
        // Only this report and the top-applications report set the all-WAN-devices flag.
        applicationPerformanceReport.setAllWanDevices(true);
        ReportDefinition combinedApplicationAvc = new ReportDefinition("Top Applications Performance", ReportGroup.AVC,
                ReportTypeDto.AVC_NBAR_APPLICATION,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        combinedApplicationAvc.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        combinedApplicationAvc.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        combinedApplicationAvc.setChartAggregationTypes(ChartType.AGGREGATION);
        combinedApplicationAvc.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationStringKeyMaker()));
        // Only this report sets a preaggregation step. It uses the path-resolution variant of the
        // application-string key maker, while the dataset itself uses the plain one, so the two
        // key makers must stay compatible.
        combinedApplicationAvc.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexApplicationStringKeyMaker()));
        combinedApplicationAvc.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        combinedApplicationAvc.setUseDataDirection(false);
        combinedApplicationAvc.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC report do not use data direction.
        combinedApplicationAvc.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        combinedApplicationAvc.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));
        combinedApplicationAvc.setAllWanDevices(true);
        ReportDefinition siteToSiteApplicationPerformanceIssuesReport = new ReportDefinition("Site to Site Application Response Time", ReportGroup.AVC,
                ReportTypeDto.AVC_SITE_TO_SITE_PERFORMANCE_ISSUES,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        siteToSiteApplicationPerformanceIssuesReport.setDatasetDefinitions(new DatasetDefinition(new FlexSitePairApplicationServiceProviderKeyMaker()));
        // Long-term data for this report is drawn from the AVC_SITE_TO_SITE_ISSUES report type
        // under AVC rather than from this report's own type.
        siteToSiteApplicationPerformanceIssuesReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.AVC_SITE_TO_SITE_ISSUES, FlowTechnologyType.AVC));
        siteToSiteApplicationPerformanceIssuesReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        siteToSiteApplicationPerformanceIssuesReport.setChartAggregationTypes(ChartType.AGGREGATION);
        siteToSiteApplicationPerformanceIssuesReport.setGetAllDeviceToInterfaceMap(true);
        siteToSiteApplicationPerformanceIssuesReport.setFlowTechnologyTypeOptions(FlowTechnologyType.AVC);
        siteToSiteApplicationPerformanceIssuesReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        siteToSiteApplicationPerformanceIssuesReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        // This report sets its interval data type twice, first to AVC and then here. This call is
        // the later of the two, so reordering them changes which value is set last.
        siteToSiteApplicationPerformanceIssuesReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE_COMBINED);
        // This is the only report here that does not call setUseDataDirection(false), and the only
        // one whose default direction is OUTBOUND rather than INBOUND_AND_OUTBOUND. Treat it as a
        // deliberate exception when aligning it with the others.
        siteToSiteApplicationPerformanceIssuesReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        siteToSiteApplicationPerformanceIssuesReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                        SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(),
                        SnmpInfoElements.APPLICATION_NAME.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        // Beyond the key columns, this report also relabels three metric columns: average network
        // delay, average application delay and retransmissions.
        siteToSiteApplicationPerformanceIssuesReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
                new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(), "Network Delay Avg"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), "Application Delay Avg"),
                new ImmutablePair<>(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), "Retransmissions"));
        ReportDefinition applicationPerfAuditReport = new ReportDefinition("Application Performance Audit", ReportGroup.AVC,
                ReportTypeDto.APP_PREF_AUDIT,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        // Rows are keyed per site, application and DSCP, so the same application appears once for
        // each DSCP value seen at a site.
        applicationPerfAuditReport.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationDscpAuditKeyMaker()));
        applicationPerfAuditReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        applicationPerfAuditReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        // Unlike the other reports, the default direction here is set before data direction is
        // disabled.
        applicationPerfAuditReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC report do not use data direction.
        applicationPerfAuditReport.setUseDataDirection(false);
        applicationPerfAuditReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        applicationPerfAuditReport.setChartAggregationTypes(ChartType.AGGREGATION);
        applicationPerfAuditReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(),
                        SnmpInfoElements.APPLICATION_NAME.getId(),
                        SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        applicationPerfAuditReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));

        // Reports are returned in this order, which differs from the order they are built in. Any
        // caller iterating the list sees this sequence.
        return CollectionUtils.toImmutableList(
                combinedApplicationAvc,
                applicationPerformanceReport,
                siteToSiteApplicationPerformanceIssuesReport,
                applicationPerfAuditReport,
                topAppPerByUsersReport,
                avcPerfByDeviceReport,
                avcPerfByInterfaceReport,
                serviceProviderPerfReport,
                topSitePerfReport
        );
    }
}
