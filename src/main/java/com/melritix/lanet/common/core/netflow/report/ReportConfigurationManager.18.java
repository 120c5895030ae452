package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.KeyDefinition;
import com.melritix.lanet.common.core.netflow.report.field.KeyFieldDefinition;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexDatasetMaxRateAggregator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexIPsPortsApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexIPsPortsApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexNineTupleStringKeyMaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

/**
 * Manages the netflow report definitions, grouped by report group name, and offers lookup
 * and helper methods over them.
 */
public class ReportConfigurationManager {

    /**
     * The map is built once per manager instance. Callers only ever receive copies of its lists,
     * but the ReportDefinition objects themselves are shared.
     */
    private final ImmutableMap<String, List<ReportDefinition>> groupReportsMap = createGroupReportsMap();

    private static ImmutableList<ReportDefinition> createAnalysisReports() {
        ReportDefinition topAnalysisReport = new ReportDefinition(
                "Top Analysis",
                ReportGroup.ANALYSIS,
                ReportTypeDto.TOP_ANALYSIS,
                FlowTechnologyType.NETFLOW,
                new ArrayList<>(), null, false, false);
        // Top Analysis is defined with an empty sort list, no default sort, and no dataset or
        // aggregation settings.
        topAnalysisReport.setSystemQuery(false);

        // This single instance is shared by ipsPorts and nineTuple, so any change to it affects
        // both reports. Flow, byte and packet counts are summed. The rate fields have no SUM
        // method here and are left to the dataset aggregator.
        FlexAggregationAlgorithmDefinition bytesAggregationDefinition = FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_BYTES.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_PKTS.getId(), FlexAggregationAlgorithms.SUM)
                .addDatasetAggregator(new FlexDatasetMaxRateAggregator())
                .build();

        // This map is shared by both analysis reports. Each setDisplayNames call below adds
        // APPLICATION_NAME as "Application" on top of these entries.
        ImmutableMap<InfoElementId, String> bytesNameMapping = CollectionUtils.toImmutableMap(
                new ImmutablePair<>(SnmpInfoElements.INTERFACE_INDEX.getId(), "Interface"),
                new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Total Bytes"),
                new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Total Packets"),
                new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Flows"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Average Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(), "Average Packet Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(), "Peak Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId(), "Peak Packet Rate")
        );

        ReportDefinition ipsPorts = new ReportDefinition(
                "IPs and Ports",
                ReportGroup.ANALYSIS,
                ReportTypeDto.IPS_AND_PORTS,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        // The dataset key maker does not do path resolution, while the preaggregation step below
        // uses the path-resolution variant.
        ipsPorts.setDatasetDefinitions(new DatasetDefinition(new FlexIPsPortsApplicationStringKeyMaker()));
        ipsPorts.setAllowsSeparatedInboundOutbound(true);
        ipsPorts.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexIPsPortsApplicationStringKeyMaker()));
        ipsPorts.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        ipsPorts.setAggregationDefinition(bytesAggregationDefinition);
        ipsPorts.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        ipsPorts.setDefaultDataDirection(DataDirection.OUTBOUND);
        // Only ipsPorts sets this flag.
        ipsPorts.setAllWanDevices(true);

        ipsPorts.setDisplayInfoElementIds(
                SnmpInfoElements.LIVEACTION_SOURCE_USER.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_USER.getId(),
                SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(),
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.L4_SRC_PORT.getId(),
                SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.L4_DST_PORT.getId(),
                SnmpInfoElements.PROTOCOL.getId(),
                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.OUT_PKTS.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId()
        );
        ipsPorts.setHideInfoElementIds(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId(),
                SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId());
        ipsPorts.setDisplayNames(bytesNameMapping, new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));

        ReportDefinition nineTuple = new ReportDefinition(
                "All Unique Flows",
                ReportGroup.ANALYSIS,
                ReportTypeDto.NINE_TUPLE,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        // Unlike ipsPorts, this report uses the path-resolution key maker for both the dataset and
        // the preaggregation.
        nineTuple.setDatasetDefinitions(new DatasetDefinition(new PathResolutionFlexNineTupleStringKeyMaker()));
        // Both analysis reports allow separate inbound and outbound results. fiveTupleReport never
        // sets this flag.
        nineTuple.setAllowsSeparatedInboundOutbound(true);
        nineTuple.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexNineTupleStringKeyMaker()));
        nineTuple.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        nineTuple.setAggregationDefinition(bytesAggregationDefinition);
        nineTuple.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        nineTuple.setDefaultDataDirection(DataDirection.OUTBOUND);

        // The peak rates are not displayed, even though the name mapping gives them labels.
        nineTuple.setDisplayInfoElementIds(
                SnmpInfoElements.EXPORTER_ID.getId(),
                SnmpInfoElements.PROTOCOL.getId(),
                SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(),
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.L4_SRC_PORT.getId(),
                SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.L4_DST_PORT.getId(),
                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.INTERFACE_INDEX.getId(),
                SnmpInfoElements.OUTPUT_SNMP.getId(),
                SnmpInfoElements.DIRECTION.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.OUT_PKTS.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()
        );
        // Besides the fields hidden by ipsPorts, APPLICATION_ID is also hidden here.
        nineTuple.setHideInfoElementIds(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId(),
                SnmpInfoElements.APPLICATION_ID.getId(),
                SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId());
        nineTuple.setDisplayNames(bytesNameMapping, new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));

        // Order matters only for lookups by type, where the first match wins.
        return CollectionUtils.toImmutableList(Arrays.asList(topAnalysisReport, ipsPorts, nineTuple));
    }

    private static ImmutableList<ReportDefinition> createNoGroupReports() {

        ImmutableMap<InfoElementId, String> bytesNameMapping = CollectionUtils.toImmutableMap(
                new ImmutablePair<>(SnmpInfoElements.INTERFACE_INDEX.getId(), "Interface"),
                new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Total Bytes"),
                new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Total Packets"),
                new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Flows"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Average Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(), "Average Packet Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(), "Peak Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId(), "Peak Packet Rate")
        );


        // A null group marks this as a report without a group.
        ReportDefinition fiveTupleReport = new ReportDefinition(
                "IPs and Application",
                null,
                ReportTypeDto.FIVE_TUPLE,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);

        fiveTupleReport.setDatasetDefinitions(new DatasetDefinition(new FlexIPsPortsApplicationStringKeyMaker(true)));
        fiveTupleReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexIPsPortsApplicationStringKeyMaker(true)));
        // This report has its own IPFIX template instead of FAST_BYTES_AGGREGATION_TEMPLATE. It
        // holds bytes, packets, flows and the two peak rates, but not the average rates.
        fiveTupleReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.OUT_BYTES)
                .addFieldWithMaxLength(SnmpInfoElements.OUT_PKTS)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .build());
        // The aggregation is built fresh with the same methods as the analysis reports, so this
        // report does not share their instance.
        fiveTupleReport.setAggregationDefinition(FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_BYTES.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_PKTS.getId(), FlexAggregationAlgorithms.SUM)
                .addDatasetAggregator(new FlexDatasetMaxRateAggregator())
                .build());
        fiveTupleReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        fiveTupleReport.setDefaultDataDirection(DataDirection.OUTBOUND);

        new ArrayList<>();
        fiveTupleReport.setDisplayInfoElementIds(
                SnmpInfoElements.PROTOCOL.getId(),
                SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(),
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.OUT_PKTS.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId()
        );
        fiveTupleReport.setHideInfoElementIds(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId(),
                SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId());
        fiveTupleReport.setDisplayNames(bytesNameMapping, new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));

        return CollectionUtils.toImmutableList(
                fiveTupleReport
        );
    }

    public List<ReportDefinition> getReportsWithNoGroup() {
        // Reports without a group are looked up under the literal key "NONE". If the map holds no
        // such key, the result is an empty list.
        return getReports("NONE");
    }

    /**
     * A new flattened list is built on each call, ordered by the map's iteration order.
     */
    public List<ReportDefinition> getAllReportsForTesting() {
        return groupReportsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Returns the defined reports which belong to the specified report group.
     *
     * @param reportGroup must not be null
     * @return a copy of the reports of that group, empty if the group has none
     */
    public List<ReportDefinition> getReports(ReportGroup reportGroup) {
        ValidationUtils.checkNull(reportGroup);
        // Groups are keyed by the enum constant's name(), so renaming a ReportGroup constant
        // changes which map entry it reads.
        return getReports(reportGroup.name());
    }

    private List<ReportDefinition> getReports(String groupName) {
        ValidationUtils.checkNull(groupName);
        List<ReportDefinition> reportsInGroup = groupReportsMap.get(groupName);
        if (reportsInGroup == null) {
            return Collections.emptyList();
        }
        // A copy is returned so callers can change their list without altering the shared
        // definitions map. The empty case above returns Collections.emptyList(), which rejects add
        // and remove, so callers must not assume the result is always modifiable.
        return new ArrayList<>(reportsInGroup);
    }

    /**
     * Returns the definition of the specified report type within the specified group.
     * Returns null if the definition was not found; the caller decides whether a null should throw or not.
     *
     * @param reportGroup must not be null
     * @param reportType must not be null
     * @return the report definition. Null if none found
     */
    public ReportDefinition getReport(ReportGroup reportGroup, ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportGroup);
        ValidationUtils.checkNull(reportType);

        List<ReportDefinition> reports = getReports(reportGroup);
        // Returns null instead of throwing when the group lacks the type. If a group holds the
        // same type twice, the first in list order is returned.
        return getReportOrNull(reports, reportType);
    }

    private static ReportDefinition getReportOrNull(List<ReportDefinition> reportDefinitions, ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportDefinitions);
        ValidationUtils.checkNull(reportType);

        return reportDefinitions.stream()
                .filter(report -> report.getReportType() == reportType)
                .findFirst()
                .orElse(null);
    }

    /**
     * Unlike getReportOrNull, an absent type makes get() throw NoSuchElementException.
     */
    private static ReportDefinition getReportOrThrow(List<ReportDefinition> reportDefinitions, ReportTypeDto reportType) throws NoSuchElementException {
        ValidationUtils.checkNull(reportDefinitions);
        ValidationUtils.checkNull(reportType);

        return reportDefinitions.stream()
                .filter(report -> report.getReportType() == reportType)
                .findFirst().get();
    }

    /**
     * Every group is searched, and the first definition whose type matches wins. If several groups
     * define the same type, the result depends on the map's iteration order. Returns null when no
     * group defines the type.
     */
    public ReportDefinition getReportDefinition(ReportTypeDto reportType) {
        // TV and all app variant are considered as the same report
        if (reportType == ReportTypeDto.TRAFFIC_VOLUME) {
            // TRAFFIC_VOLUME has no definition of its own and is served by the TRAFFIC_VOLUME_PAIR
            // definition.
            reportType = ReportTypeDto.TRAFFIC_VOLUME_PAIR;
        } else if (reportType == ReportTypeDto.APPLICATION
                || reportType == ReportTypeDto.SRC_APPLICATION
                || reportType == ReportTypeDto.NBAR_APPLICATION
                || reportType == ReportTypeDto.DST_APPLICATION
                || reportType == ReportTypeDto.SRC_OR_DST_APPLICATION) {
            // All of the application variants resolve to the single COMBINED_APPLICATION
            // definition, so changing that definition changes every one of them.
            reportType = ReportTypeDto.COMBINED_APPLICATION;
        }
        for (List<ReportDefinition> reportDefList : groupReportsMap.values()) {
            for (ReportDefinition reportDefinition : reportDefList) {
                if (reportDefinition.getReportType() == reportType) {
                    return reportDefinition;
                }
            }
        }
        return null;
    }

    /**
     * Indicates whether the specified group should be hidden or not given a specific installed license.
     *
     * @param reportGroup must not be null
     * @param licensePropertiesService might be null, in which case true will always be returned for report groups requiring specific licenses
     * @return true if the group should be hidden, false otherwise
     */
    public static boolean shouldHideReportGroup(ReportGroup reportGroup, LicensePropertiesService licensePropertiesService) {
        // Only DEV can ever be hidden, and every other group returns false. A null service hides
        // DEV instead of failing.
        return reportGroup.equals(ReportGroup.DEV) && (licensePropertiesService == null || !licensePropertiesService.getLicenseFeatures().isDeveloperEdition());
    }

    /**
     * The varargs form is wrapped as a list, so it is subject to the same ordering and sizing as
     * the list form.
     */
    private static KeyDefinition makeStandardPreaggregationKeyDefinition(KeyFieldDefinition<?>... keyFieldDefinitions) {
        return makeStandardPreaggregationKeyDefinition(Arrays.asList(keyFieldDefinitions));
    }

    /**
     * The standard preaggregation fields always come first and the given fields are appended after
     * them, so the key's field order is fixed. The builder is sized to the exact total. A null
     * list is rejected.
     */
    private static KeyDefinition makeStandardPreaggregationKeyDefinition(List<KeyFieldDefinition<?>> keyFieldDefinitions) {
        ValidationUtils.checkNull(keyFieldDefinitions);
        ImmutableListBuilder<KeyFieldDefinition<?>> fields = new ImmutableListBuilder<>(PREAGGREGATION_STANDARD_KEY_FIELD_DEFINITIONS.size() + keyFieldDefinitions.size());
        fields.addAll(PREAGGREGATION_STANDARD_KEY_FIELD_DEFINITIONS);
        fields.addAll(keyFieldDefinitions);
        return new KeyDefinition(fields.freeze());
    }
}
