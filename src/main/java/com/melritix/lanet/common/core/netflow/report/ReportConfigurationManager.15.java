package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportLongTermSourceData;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerPairImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerSingleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexSiteToSiteDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringKeyMaker;
import java.util.Arrays;

public class ReportConfigurationManager {

    /**
     * Builds the seven LiveAgent reports. All seven share group LIVEAGENT, technology NETFLOW, the
     * default sort list with bit rate as the total sort, fast-byte intervals, the shared byte
     * aggregation template and algorithm, and outbound as the default direction. Every call
     * constructs new ReportDefinition objects, so callers never share the mutable report
     * instances.
     */
    private static ImmutableList<ReportDefinition> createLiveAgentReports() {
        // The first four reports differ only in report type and single key field, and each takes
        // its title from the report type's display name. The last three pass a fixed title string
        // instead.
        ReportDefinition liveagentUserAccountIdReport =
                new ReportDefinition(ReportTypeDto.LIVEAGENT_USER_ACCOUNT_ID.getDisplayName(),
                        ReportGroup.LIVEAGENT, ReportTypeDto.LIVEAGENT_USER_ACCOUNT_ID, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                        true, true);
        liveagentUserAccountIdReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_ACCOUNT_ID)
                .build())));
        // The preaggregation key is exporter, interface index, output SNMP and direction, followed
        // by this report's own key field. That last field matches the dataset key above, so change
        // both together, along with the display id list below. The id passed after the template is
        // the DIRECTION field's id, and DIRECTION is also one of the fields added here.
        liveagentUserAccountIdReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                        .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                        .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_ACCOUNT_ID)
                        .build(), SnmpInfoElements.DIRECTION.getId())
        ));
        liveagentUserAccountIdReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        liveagentUserAccountIdReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        liveagentUserAccountIdReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        liveagentUserAccountIdReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        liveagentUserAccountIdReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.ZIFTEN_ACCOUNT_ID.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        liveagentUserAccountIdReport.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition liveagentProcessCommandReport =
                new ReportDefinition(ReportTypeDto.LIVEAGENT_PROCESS_COMMAND.getDisplayName(),
                        ReportGroup.LIVEAGENT, ReportTypeDto.LIVEAGENT_PROCESS_COMMAND, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                        true, true);
        liveagentProcessCommandReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_COMMAND_NAME)
                .build())));
        liveagentProcessCommandReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                        .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                        .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_COMMAND_NAME)
                        .build(), SnmpInfoElements.DIRECTION.getId())
        ));
        liveagentProcessCommandReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        liveagentProcessCommandReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        liveagentProcessCommandReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        liveagentProcessCommandReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        liveagentProcessCommandReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.ZIFTEN_COMMAND_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        liveagentProcessCommandReport.setDisplayNames(BYTES_NAME_MAPPING);
        
        ReportDefinition liveagentHostnameReport =
                new ReportDefinition(ReportTypeDto.LIVEAGENT_HOSTNAME.getDisplayName(),
                        ReportGroup.LIVEAGENT, ReportTypeDto.LIVEAGENT_HOSTNAME, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                        true, true);
        liveagentHostnameReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_HOST_NAME)
                .build())));
        liveagentHostnameReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                        .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                        .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_HOST_NAME)
                        .build(), SnmpInfoElements.DIRECTION.getId())
        ));
        liveagentHostnameReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        liveagentHostnameReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        liveagentHostnameReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        liveagentHostnameReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        liveagentHostnameReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.ZIFTEN_HOST_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        liveagentHostnameReport.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition liveagentOsPlatformReport =
                new ReportDefinition(ReportTypeDto.LIVEAGENT_OS_PLATFORM.getDisplayName(),
                        ReportGroup.LIVEAGENT, ReportTypeDto.LIVEAGENT_OS_PLATFORM, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                        true, true);
        liveagentOsPlatformReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_PLATFORM)
                .build())));
        liveagentOsPlatformReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                        .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                        .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_PLATFORM)
                        .build(), SnmpInfoElements.DIRECTION.getId())
        ));
        liveagentOsPlatformReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        liveagentOsPlatformReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        liveagentOsPlatformReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        liveagentOsPlatformReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        liveagentOsPlatformReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.ZIFTEN_PLATFORM.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        liveagentOsPlatformReport.setDisplayNames(BYTES_NAME_MAPPING);
        
        final ReportDefinition topConversationsByLiveAgentUserReport = new ReportDefinition(
                "Top Conversations By LiveAgent User",
                ReportGroup.LIVEAGENT,
                ReportTypeDto.TOP_CONVERSATIONS_BY_LIVEAGENT_USER,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true
        );
        // This key has three fields, so it uses the flexible key maker rather than the single one
        // used by the first four reports. Each distinct combination of user name, source IPv4
        // address and destination IPv4 address is a separate key.
        topConversationsByLiveAgentUserReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerFlexibleImpl(
                new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.USER_NAME)
                        .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
                        .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
                        .build()))
        );
        // The four single-field reports above never call this. All three user-keyed reports set it
        // to true.
        topConversationsByLiveAgentUserReport.setAllowsSeparatedInboundOutbound(true);
        topConversationsByLiveAgentUserReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                        .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                        .addFieldWithMaxLength(SnmpInfoElements.USER_NAME)
                        .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
                        .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
                        .build(), SnmpInfoElements.DIRECTION.getId())
        ));
        topConversationsByLiveAgentUserReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        topConversationsByLiveAgentUserReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        topConversationsByLiveAgentUserReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        topConversationsByLiveAgentUserReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        // Only USER_NAME is listed as the concatenated display id. The two addresses in the key
        // are shown through DEFAULT_ADDRESS_DISPLAY_FIELDS rather than the byte display fields the
        // other six reports use.
        topConversationsByLiveAgentUserReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.USER_NAME.getId()),
                DEFAULT_ADDRESS_DISPLAY_FIELDS);
        topConversationsByLiveAgentUserReport.setDisplayNames(BYTES_NAME_MAPPING);


        final ReportDefinition topApplicationByLiveAgentUser = new ReportDefinition(
                "Top Applications By LiveAgent User",
                ReportGroup.LIVEAGENT,
                ReportTypeDto.TOP_APPLICATION_BY_LIVEAGENT_USER,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true
        );
        // The key pairs the user-name template with the application key maker. APPLICATION_NAME is
        // not added to the template here. It appears only in the display id list and display names
        // below, next to USER_NAME.
        topApplicationByLiveAgentUser.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerPairImpl(
                new FlexKeyMakerFlexibleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1)
                                .addFieldWithMaxLength(SnmpInfoElements.USER_NAME)
                                .build()),
                new FlexApplicationStringKeyMaker()))
        );
        topApplicationByLiveAgentUser.setAllowsSeparatedInboundOutbound(true);
        // This report sets no preaggregation definition. Its long-term data is drawn from the
        // BASIC_SITE_TO_SITE_APPLICATION report on NETFLOW instead, and the DSCP report below uses
        // the same source.
        topApplicationByLiveAgentUser.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(
                ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW));
        topApplicationByLiveAgentUser.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        topApplicationByLiveAgentUser.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        topApplicationByLiveAgentUser.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        topApplicationByLiveAgentUser.setDefaultDataDirection(DataDirection.OUTBOUND);
        // The ids run user name then application name, the same order as the two halves of the
        // pair key above.
        topApplicationByLiveAgentUser.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.USER_NAME.getId(),
                        SnmpInfoElements.APPLICATION_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // Besides the shared byte column names, the application name id is labelled "Application".
        topApplicationByLiveAgentUser.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));

        final ReportDefinition topDscpByLiveAgentUserReport = new ReportDefinition(
                "Top DSCP By LiveAgent User",
                ReportGroup.LIVEAGENT,
                ReportTypeDto.TOP_DSCP_BY_LIVEAGENT_USER,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true
        );
        // This uses the same pairing as the application report, with the DSCP key maker in place
        // of the application one. DSCP_IPV6_TRAFFIC_CLASS is not a field of the template here
        // either.
        topDscpByLiveAgentUserReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerPairImpl(
                new FlexKeyMakerFlexibleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1)
                                .addFieldWithMaxLength(SnmpInfoElements.USER_NAME)
                                .build()),
                new FlexSiteToSiteDscpKeyMaker()))
        );
        topDscpByLiveAgentUserReport.setAllowsSeparatedInboundOutbound(true);
        topDscpByLiveAgentUserReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        topDscpByLiveAgentUserReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        // Like the application report, this one has no preaggregation definition, so its long-term
        // data comes from the BASIC_SITE_TO_SITE_APPLICATION report on NETFLOW.
        topDscpByLiveAgentUserReport.setLongTermSourceDataReportTypes( new ReportLongTermSourceData(
                ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW));
        topDscpByLiveAgentUserReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        topDscpByLiveAgentUserReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        topDscpByLiveAgentUserReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.USER_NAME.getId(),
                        SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // Besides the shared byte column names, the DSCP id is labelled "DSCP".
        topDscpByLiveAgentUserReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), "DSCP"));

        // The list holds the reports in the order they are built here.
        return CollectionUtils.toImmutableList(
                liveagentUserAccountIdReport,
                liveagentProcessCommandReport,
                liveagentHostnameReport,
                liveagentOsPlatformReport,
                topConversationsByLiveAgentUserReport,
                topApplicationByLiveAgentUser,
                topDscpByLiveAgentUserReport
        );
    }


}
