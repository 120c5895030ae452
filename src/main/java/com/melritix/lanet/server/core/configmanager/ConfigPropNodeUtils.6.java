package com.melritix.lanet.server.core.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.report.WeeklyReportType;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.reporting.CollationGroup;
import com.melritix.lanet.commons.core.tech.reporting.ScheduledReportCollationType;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;
import com.melritix.lanet.server.core.settings.ServerToNodeSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that read and write settings in a PropNode config tree. A null root is rejected
 * with IllegalArgumentException (ValidationUtils for the multiplier). Any other failure is
 * rethrown wrapped in PropNodeStoreException.
 */
public final class ConfigPropNodeUtils {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * This parses stored algorithm names and renders the MAX default, so the default passes
     * through the same conversion as stored values.
     */
    public static final Stringer<FlexAggregationAlgorithms> FLEX_AGGREGATION_ALGORITHMS_STRINGER = new EnumStringer(FlexAggregationAlgorithms.class);

    /**
     * Each child names one info element and its aggregation algorithm; MAX is used when no
     * algorithm is stored.
     */
    private static FlexAggregationAlgorithmDefinition getFlexAggregationDefinition(final PropNode propNode) {
        FlexAggregationAlgorithmDefinition.Builder flexAggDefBuilder = FlexAggregationAlgorithmDefinition.builder();
        for (PropNode childNode : propNode.getChildren()) {
            // This sits outside the try, so a failure here propagates instead of only skipping
            // this child.
            InfoElementId infoElementId = getInfoElementId(childNode);
            try {
                FlexAggregationAlgorithms algo = FLEX_AGGREGATION_ALGORITHMS_STRINGER.fromString(
                    childNode.getString("flexAggregationAlgorithm", FLEX_AGGREGATION_ALGORITHMS_STRINGER.toString(FlexAggregationAlgorithms.MAX)));
                flexAggDefBuilder.addOrUpdateAggregationMethod(infoElementId, algo);
            }
            catch (NoSuchObjectException | ConversionException e) {
                // An unparseable algorithm only skips this info element; the others still go into
                // the definition.
                LOGGER.error("", e);
            }
        }
        return flexAggDefBuilder.build();
    }

    /**
     * The template is built as IPFIX with id 1, one max-length field per child, taken from
     * SnmpInfoElements.
     */
    private static Template getTemplate(final PropNode propNode) {
        Map<Integer, InfoElementId> ids = new HashMap<Integer, InfoElementId>();
        for (PropNode childNode : propNode.getChildren()) {
            int order = childNode.getInt("order", 0);
            InfoElementId infoElementId = getInfoElementId(childNode);
            // A later child with the same order value replaces an earlier one, so only one field
            // survives per order. For example, children with orders 3, 1 and 1 give two fields:
            // the last order-1 child, then the order-3 child.
            ids.put(new Integer(order), infoElementId);
        }

        List<Integer> order = new ArrayList<Integer>(ids.keySet());
        // Sorting puts fields in ascending order value whatever order the children are stored in;
        // a child without an order sorts as 0.
        Collections.sort(order);

        Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, 1);
        for (Integer index : order) {
            InfoElementId infoElementId = ids.get(index);
            InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(infoElementId);
            builder.addFieldWithMaxLength(infoElement);
        }

        return builder.build();
    }

    private static InfoElementId getInfoElementId(final PropNode propNode) {
        int fieldId = propNode.getInt("fieldId", 0);

        // An enterpriseNumber builds an enterprise-specific id; without one the id is standard. A
        // missing fieldId becomes 0.
        if (propNode.hasInt("enterpriseNumber")) {
            int enterpriseNumber = propNode.getInt("enterpriseNumber", 0);
            return IpfixInfoElementId.create(enterpriseNumber, fieldId);
        }
        else {
            return IpfixInfoElementId.create(fieldId);
        }
    }

    public static void setIpslaThresholdSettings(final PropNode root, final IpslaThresholdSettings ipslaThresholdSettings) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        try {
            // Passing null removes the stored settings, so a later read returns the defaults.
            if (ipslaThresholdSettings == null) {
                /* eliminate the IPSLA threshold settings node. */
                if (root.hasChild("ipslaThresholdSettings")) {
                    root.removeChild("ipslaThresholdSettings");
                }
            }
            else {
                // The node is replaced as a whole, so no value from an earlier save survives.
                PropNode configNode = root.addOrReplaceChild("ipslaThresholdSettings");

                configNode.putFloat("videoLoss", ipslaThresholdSettings.getVideoLoss());
                configNode.putFloat("videoJitter", ipslaThresholdSettings.getVideoJitter());
                configNode.putFloat("videoLatency", ipslaThresholdSettings.getVideoLatency());
                configNode.putFloat("dataAppRtt", ipslaThresholdSettings.getDataAppRtt());
                configNode.putFloat("voiceMos", ipslaThresholdSettings.getVoiceMos());
            }
        }
        catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    public static void setReportSchedule(final PropNode root, final ReportSchedule reportSchedule) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        try {
            // Passing null removes the schedule, so getReportSchedule later returns an empty
            // ReportSchedule.
            if (reportSchedule == null) {
                /* eliminate the Report Schedule */
                if (root.hasChild("ReportSchedule")) {
                    root.removeChild("ReportSchedule");
                }
            }
            else {
                // Replacing the node means the export starts from an empty ReportSchedule node
                // each time.
                PropNode reportScheduleNode = root.addOrReplaceChild("ReportSchedule");
                reportScheduleNode = reportSchedule.export(reportScheduleNode);
            }
        }
        catch (Exception caught) {
            throw new PropNodeStoreException(caught);
        }
    }

    public static boolean isUseDeviceNames(PropNode root) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            // getOrAddChild is used so a missing Preferences node yields the default false instead
            // of an error.
            PropNode propertiesNode = root.getOrAddChild("Preferences");
            boolean isUseDeviceNames = propertiesNode.getBoolean("UseDeviceNames", false);
            return isUseDeviceNames;

        }
        catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    public static void setUseDeviceNames(PropNode root, boolean useDeviceNames) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            PropNode propertiesNode = root.getOrAddChild("Preferences");
            propertiesNode.putBoolean("UseDeviceNames", useDeviceNames);

        }
        catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    public static Integer getInvalidIfSpeedMultiplier(PropNode root) throws PropNodeStoreException {
        ValidationUtils.checkNull(root);
        try {
            PropNode preferencesNode = root.getOrAddChild("Preferences");
            // A missing key takes the server-to-node default before the range check, so the
            // default is also turned into null if it is below 1.
            Integer invalidIfSpeedMultiplier = preferencesNode.getInt("invalidIfSpeedMultiplier", ServerToNodeSettings.getDefaultSettings().getInvalidIfSpeedMultiplier());
            // this value MUST be >= 1 (other values are invalid). Treat all non-positive values as "disabled"
            return invalidIfSpeedMultiplier < 1 ? null : invalidIfSpeedMultiplier;
        }
        catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    public static void setInvalidIfSpeedMultiplier(final PropNode root, final Integer invalidIfSpeedMultiplier) throws PropNodeStoreException {
        ValidationUtils.checkNull(root);
        try {
            PropNode preferencesNode = root.getOrAddChild("Preferences");
            // value of -1 indicates "disabled" (otherwise, it MUST be >= 1)
            if (invalidIfSpeedMultiplier == null) {
                // -1 is read back as null by getInvalidIfSpeedMultiplier. Non-null values are
                // stored as given, so 0 or a negative value also reads back as null.
                preferencesNode.putInt("invalidIfSpeedMultiplier", -1);
            }
            else {
                preferencesNode.putInt("invalidIfSpeedMultiplier", invalidIfSpeedMultiplier.intValue());
            }
        }
        catch (Exception caught) {
            throw new PropNodeStoreException(caught);
        }
    }

    public static IpslaThresholdSettings getIpslaThresholdSettings(final PropNode root) throws PropNodeStoreException {
        IpslaThresholdSettings settings = new IpslaThresholdSettings();

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        try {
            // Without the node, the settings come from the IpslaThresholdSettings constructor.
            // When the node is present, every key is read with no default given.
            if (!root.hasChild("ipslaThresholdSettings")) {
                return settings;
            }
            PropNode settingsNode = root.getChild("ipslaThresholdSettings");
            settings.setVideoLoss(settingsNode.getFloat("videoLoss"));
            settings.setVideoJitter(settingsNode.getFloat("videoJitter"));
            settings.setVideoLatency(settingsNode.getFloat("videoLatency"));
            settings.setDataAppRtt(settingsNode.getFloat("dataAppRtt"));
            settings.setVoiceMos(settingsNode.getFloat("voiceMos"));

            return settings;
        }
        catch (Exception caught) {
            throw new PropNodeStoreException(caught);
        }
    }

    /**
     * Scheduled reports are resolved by name against reports, and each keeps the order of its
     * child nodes.
     */
    public static ReportSchedule getReportSchedule(final PropNode root, final Collection<CustomReport> reports) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            if (!root.hasChild("ReportSchedule")) {
                return new ReportSchedule();
            }
            PropNode reportScheduleNode = root.getChild("ReportSchedule");
            // Without Settings the whole schedule is treated as absent, even if report lists exist
            // under it.
            if (!reportScheduleNode.hasChild("Settings")) {
                return new ReportSchedule();
            }
            PropNode settingsNode = reportScheduleNode.getChild("Settings");

            Date scheduledTime;
            // Times are stored as epoch milliseconds; a missing key falls back to a DateTimeUtils
            // default.
            if (settingsNode.hasLong("scheduledTime")) {
                scheduledTime = new Date(settingsNode.getLong("scheduledTime"));
            }
            else {
                scheduledTime = DateTimeUtils.getDate(0, 30, 0, 0);
            }
            Date startTime;
            if (settingsNode.hasLong("startTime")) {
                startTime = new Date(settingsNode.getLong("startTime"));
            }
            else {
                startTime = DateTimeUtils.getDate(0, 0, 0, 0);
            }
            Date endTime;
            if (settingsNode.hasLong("endTime")) {
                endTime = new Date(settingsNode.getLong("endTime"));
            }
            else {
                endTime = DateTimeUtils.getDate(11, 59, 59, 1);
            }

            boolean isEmailEnabled = settingsNode.getBoolean("isEmailEnabled", false);
            int maxRows = settingsNode.getInt("maxRows", 200);
            boolean useAttachments = settingsNode.getBoolean("useAttachments", false);
            boolean useCollate = settingsNode.getBoolean("useCollate", false);

            // The collation type is stored as its int value and defaults to ALL.
            int collationTypeValue = settingsNode.getInt("collateBy", ScheduledReportCollationType.ALL.getValue());
            ScheduledReportCollationType collationType = ScheduledReportCollationType.getEnumFromValue(collationTypeValue);

            Date weeklyScheduledTime;
            if (settingsNode.hasLong("weeklyScheduledTime")) {
                weeklyScheduledTime = new Date(settingsNode.getLong("weeklyScheduledTime"));
            }
            else {
                weeklyScheduledTime = DateTimeUtils.getDate(2, 0, 0, 0);
            }

            Date monthlyScheduledTime;
            if (settingsNode.hasLong("monthlyScheduledTime")) {
                monthlyScheduledTime = new Date(settingsNode.getLong("monthlyScheduledTime"));
            }
            else {
                monthlyScheduledTime = DateTimeUtils.getDate(2, 0, 0, 0);
            }
            String type = settingsNode.getString("weeklyReportType", WeeklyReportType.MON_THRU_FRI.name());
            // An empty stored type falls back to MON_THRU_FRI, the same as a missing key.
            if (type.isEmpty()) {
                type = WeeklyReportType.MON_THRU_FRI.name();
            }
            WeeklyReportType weeklyReportType = WeeklyReportType.getWeeklyReportTypeFromName(type);

            List<CustomReport> hourlyScheduledReports = new ArrayList<CustomReport>();
            if (reportScheduleNode.hasChild("HourlyReports")) {
                PropNode hourlyReportsNode = reportScheduleNode.getChild("HourlyReports");

                for (PropNode scheduledReportNode : hourlyReportsNode.getChildren()) {
                    // Every list node with children needs a non-null reports collection; otherwise
                    // the failure surfaces as PropNodeStoreException.
                    for (CustomReport report : reports) {
                        // Only the first report with a matching name is considered. If scheduling
                        // is not allowed for it, later reports with the same name are not tried.
                        // Names with no matching report are dropped without error.
                        if (scheduledReportNode.getName().equals(report.getName())) {
                            if (ReportScheduleUtils.isCustomReportSchedulingAllowed(report)) {
                                hourlyScheduledReports.add(report);
                            }
                            break;
                        }
                    }
                }
            }
            List<CustomReport> dailyScheduledReports = new ArrayList<CustomReport>();
            if (reportScheduleNode.hasChild("DailyReports")) {
                PropNode dailyReportsNode = reportScheduleNode.getChild("DailyReports");

                for (PropNode scheduledReportNode : dailyReportsNode.getChildren()) {
                    for (CustomReport report : reports) {
                        if (scheduledReportNode.getName().equals(report.getName())) {
                            if (ReportScheduleUtils.isCustomReportSchedulingAllowed(report)) {
                                dailyScheduledReports.add(report);
                            }
                            break;
                        }
                    }
                }
            }
            List<CustomReport> weeklyScheduledReports = new ArrayList<CustomReport>();
            if (reportScheduleNode.hasChild("WeeklyReports")) {
                PropNode weeklyReportsNode = reportScheduleNode.getChild("WeeklyReports");

                for (PropNode scheduledReportNode : weeklyReportsNode.getChildren()) {
                    for (CustomReport report : reports) {
                        if (scheduledReportNode.getName().equals(report.getName())) {
                            if (ReportScheduleUtils.isCustomReportSchedulingAllowed(report)) {
                                weeklyScheduledReports.add(report);
                            }
                            break;
                        }
                    }
                }
            }
            List<CustomReport> monthlyScheduledReports = new ArrayList<CustomReport>();
            if (reportScheduleNode.hasChild("MonthlyReports")) {
                PropNode monthlyReportsNode = reportScheduleNode.getChild("MonthlyReports");
                for (PropNode scheduledReportNode : monthlyReportsNode.getChildren()) {
                    for (CustomReport report : reports) {
                        if (scheduledReportNode.getName().equals(report.getName())) {
                            if (ReportScheduleUtils.isCustomReportSchedulingAllowed(report)) {
                                monthlyScheduledReports.add(report);
                            }
                            break;
                        }
                    }
                }
            }

            List<CollationGroup> collationReportGroups = new ArrayList<CollationGroup>();
            if (reportScheduleNode.hasChild("CollationReports")) {
                PropNode collationReportsNode = reportScheduleNode.getChild("CollationReports");

                for (PropNode collationReportGroupNode : collationReportsNode.getChildren()) {
                    List<CustomReport> collationReports = new ArrayList<CustomReport>();

                    for (PropNode collationReport : collationReportGroupNode.getChildren()) {
                        for (CustomReport report : reports) {
                            if (collationReport.getName().equals(report.getName())) {
                                if (ReportScheduleUtils.isCustomReportSchedulingAllowed(report)) {
                                    collationReports.add(report);
                                }
                                break;
                            }
                        }
                    }
                    // A group is kept even when none of its reports match or are allowed, so its
                    // name is not lost.
                    collationReportGroups.add(new CollationGroup(collationReportGroupNode.getName(), collationReports));
                }
            }

            // Reports under "Reports" are added to the daily reports when the "isDaily" flag is set
            boolean isDailyReportsScheduled = settingsNode.getBoolean("isDaily", false);
            // This must run after the daily list is built so the duplicate check sees reports
            // already scheduled under DailyReports; any extras are appended after them.
            if (isDailyReportsScheduled) {
                if (reportScheduleNode.hasChild("Reports")) {
                    PropNode reportsNode = reportScheduleNode.getChild("Reports");

                    for (PropNode scheduledReportNode : reportsNode.getChildren()) {
                        for (CustomReport report : reports) {
                            if (scheduledReportNode.getName().equals(report.getName())) {
                                // This loop has no break, so every report with a matching name is
                                // considered; hasReport keeps one already in the daily list from
                                // being added twice.
                                if (!ReportScheduleUtils.hasReport(dailyScheduledReports, report)) {
                                    if (ReportScheduleUtils.isCustomReportSchedulingAllowed(report)) {
                                        dailyScheduledReports.add(report);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            List<String> emailAddresses = new ArrayList<String>();
            if (reportScheduleNode.hasChild("EmailAddresses")) {
                PropNode addressesNode = reportScheduleNode.getChild("EmailAddresses");
                for (PropNode addressNode : addressesNode.getChildren()) {
                    // Each address is stored as a child node name, not as a value.
                    emailAddresses.add(addressNode.getName());
                }
            }
            return new ReportSchedule(hourlyScheduledReports, dailyScheduledReports, weeklyScheduledReports, monthlyScheduledReports,
                    scheduledTime, startTime, endTime, isEmailEnabled, emailAddresses, maxRows, useAttachments, useCollate,
                    collationType, weeklyReportType, weeklyScheduledTime, monthlyScheduledTime, collationReportGroups);
        }
        catch (Exception caught) {
            throw new PropNodeStoreException(caught);
        }
    }

    /**
     * Returns one id per child of "nodes", in child order.
     */
    public static List<NodeId> getNodes(final PropNode root, final NodeId defaultNodeId) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        List<NodeId> nodes = new ArrayList<>();
        try {
            // The default id is used only when the "nodes" child is absent; a present but empty
            // child yields an empty list.
            if (!root.hasChild("nodes")) {
                nodes.add(defaultNodeId);
            }
            else {
                PropNode configNode = root.getChild("nodes");

                for (PropNode node : configNode.getChildren()) {
                    String strNodeId = node.getName();
                    node.getString("name");
                    // A child name that is not a UUID makes the whole call fail with
                    // PropNodeStoreException.
                    nodes.add(new NodeId(UUID.fromString(strNodeId)));
                }
            }
        }
        catch (Exception caught) {
            throw new PropNodeStoreException(caught);
        }
        return nodes;
    }

    /**
     * @param root the config to read from
     * @param allNodesFlowStoreConfig flow store config copied into nodes that use the all-nodes config
     * @param allNodesSnmpStoreConfig snmp store config copied into nodes that use the all-nodes config
     * @param allNodesAlertStoreConfig alert store config copied into nodes that use the all-nodes config
     * @param allNodesLongTermFlowStoreConfig long term flow store config copied into nodes that use the all-nodes config
     * @param nodeNameMap node names by node id; the node's UUID is used when a name is missing
     */
    private static Map<NodeId, NodeConfig> getNodeConfigs(final PropNode root, final SampleBaseConfig allNodesFlowStoreConfig,
            final SampleBaseConfig allNodesSnmpStoreConfig, final SampleBaseConfig allNodesAlertStoreConfig,
            final SampleBaseConfig allNodesLongTermFlowStoreConfig, final Map<NodeId, String> nodeNameMap) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            if (!root.hasChild("nodeSamplebaseConfigs")) {
                // An absent section yields an empty immutable map; a present one yields a mutable
                // HashMap, even when it has no children.
                return CollectionUtils.emptyImmutableMap();
            }
            else {
                PropNode configNode = root.getChild("nodeSamplebaseConfigs");
                Map<NodeId, NodeConfig> nodeConfigs = new HashMap<>();
                for (PropNode child : configNode.getChildren()) {
                    String nodeUuid = child.getName();
                    // Child names must be UUID strings; one bad name fails the whole call with
                    // PropNodeStoreException rather than skipping that node.
                    NodeId nodeId = new NodeId(UUID.fromString(nodeUuid));
                    NodeConfig config = readNodeConfig(child);
                    if (config.isUseAllNodesConfig()) {
                        String nodeName = nodeNameMap.get(nodeId);
                        if (nodeName == null) {
                            nodeName = nodeUuid;
                        }
                        // Each setter's result is assigned back to config, so all four store
                        // configs are replaced from the all-nodes configs. A node missing from
                        // nodeNameMap uses its UUID string as its name.
                        config = config.setFlowStoreSampleBaseConfig(copyFromAllNodesConfig(config.getFlowStoreSampleBaseConfig(), allNodesFlowStoreConfig, nodeName));
                        config = config.setSnmpStoreSampleBaseConfig(copyFromAllNodesConfig(config.getSnmpStoreSampleBaseConfig(), allNodesSnmpStoreConfig, nodeName));
                        config = config.setAlertStoreSampleBaseConfig(copyFromAllNodesConfig(config.getAlertStoreSampleBaseConfig(), allNodesAlertStoreConfig, nodeName));
                        config = config.setLongTermFlowStoreConfig(copyFromAllNodesConfig(config.getLongTermFlowStoreConfig(), allNodesLongTermFlowStoreConfig, nodeName));
                    }
                    nodeConfigs.put(nodeId, config);
                }
                return nodeConfigs;
            }
        }
        catch (Exception caught) {
            throw new PropNodeStoreException(caught);
        }

    }

}
