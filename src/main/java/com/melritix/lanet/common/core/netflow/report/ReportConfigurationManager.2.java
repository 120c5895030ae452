package com.melritix.lanet.common.core.netflow.report;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.core.netflow.report.validator.FlexibleReportFlowValidator;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerTransferImpl;
import java.util.List;

public class ReportConfigurationManager {
    /**
     * Required field ids a PFRv3 TCA flow is checked for.
     */
    private static final ReportFlowValidator PFR_V3_TCA_FLOW_VALIDATOR = FlexibleReportFlowValidator.createBuilder("pfrV3TcaTemplateFlowValidator")
            .addRequiredFields(SnmpInfoElements.VENDOR4.getId(), SnmpInfoElements.IPV4_BR_ADDR.getId(), SnmpInfoElements.TIME_ABS_MONITOR_START.getId())
            .build();

    private static final ReportFlowValidator PFR_V3_INGRESS_FLOW_VALIDATOR = FlexibleReportFlowValidator.createBuilder("pfrV3IngressTemplateFlowValidator")
            .addRequiredFields(SnmpInfoElements.SOURCE_SITE_ID.getId(), SnmpInfoElements.ONE_WAY_DELAY.getId(), SnmpInfoElements.IN_BYTES.getId())
            .build();

    private static final FlexKeyMakerTransferImpl SRC_IP_FLEX_KEY_MAKER = new FlexKeyMakerTransferImpl(
            new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR).build(),
            new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED).build(),
            new ImmutablePair<>(SnmpInfoElements.IPV4_SRC_ADDR.getId(), SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId()),
            false
    );

    /**
     * Same shape as the source maker: both map their address field onto the one combined field id.
     */
    private static final FlexKeyMakerTransferImpl DST_IP_FLEX_KEY_MAKER = new FlexKeyMakerTransferImpl(
            new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR).build(),
            new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED).build(),
            new ImmutablePair<>(SnmpInfoElements.IPV4_DST_ADDR.getId(), SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId()),
            false
    );

    /**
     * Built per instance from the static factory, so every manager holds its own copy of the map.
     */
    private final ImmutableMap<String, List<ReportDefinition>> groupReportsMap = createGroupReportsMap();

    private static ImmutableMap<String, List<ReportDefinition>> createGroupReportsMap() {
        ImmutableMapBuilder<String, List<ReportDefinition>> groupReportsMap = new ImmutableMapBuilder<>();

        // Built once and kept in a local because the DEV group at the end reuses this same list
        // instead of creating it again.
        ImmutableList<ReportDefinition> applicationsReports = createApplicationsReports();
        // Kept in a local for the same reason: DEV receives these PFR reports too.
        ImmutableList<ReportDefinition> pfrReports = createPfrReports();

        // Keys are the enum constant names, so lookups must use ReportGroup.name() strings, not
        // the enum itself.
        groupReportsMap.put(ReportGroup.APPLICATIONS.name(), applicationsReports);
        groupReportsMap.put(ReportGroup.PFR.name(), pfrReports);
        groupReportsMap.put(ReportGroup.ADDRESS.name(), createAddressReports());
        groupReportsMap.put(ReportGroup.QOS.name(), createQosReports());
        groupReportsMap.put(ReportGroup.NETWORK.name(), createNetworkReports());
        groupReportsMap.put(ReportGroup.MEDIANET.name(), createMedianetReports());
        groupReportsMap.put(ReportGroup.AVC.name(), createAvcReports());
        groupReportsMap.put(ReportGroup.NSEL.name(), createNselReports());
        groupReportsMap.put(ReportGroup.WAN.name(), createWanReports());
        groupReportsMap.put(ReportGroup.WIRELESS.name(), createWirelessReports());
        groupReportsMap.put(ReportGroup.ANYCONNECT.name(), createAnyConnectReports());
        groupReportsMap.put(ReportGroup.LIVEAGENT.name(), createLiveAgentReports());
        groupReportsMap.put(ReportGroup.MISC.name(), createMiscReports());
        groupReportsMap.put(ReportGroup.NETWORK_USERS.name(), createNetworkUsersReports());
        groupReportsMap.put(ReportGroup.ANALYSIS.name(), createAnalysisReports());
        // DEV's list draws on the application and PFR lists made above, so those must be created
        // before this line.
        groupReportsMap.put(ReportGroup.DEV.name(), createDevReports(applicationsReports, pfrReports));

        // Not a ReportGroup constant: reports with no group are stored under the literal key
        // "NONE".
        groupReportsMap.put("NONE", createNoGroupReports());

        return groupReportsMap.freeze();
    }

}
