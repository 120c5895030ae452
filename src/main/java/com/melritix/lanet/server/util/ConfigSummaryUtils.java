/*
 * Reads an exported configuration, given either as an .lfg zip archive (optionally password
 * protected) or as an already extracted directory, and prints a plain-text summary of it to
 * standard output. main parses the command line, unzips the archive into a temporary directory
 * when the path ends in ".lfg", and passes the directory to generateSystemConfigSummary. That
 * method loads exportedConfig.xml into a prop node store and a Config, then builds four Sections:
 * system info, reports, alerts and custom applications, reading further XML files from the same
 * directory as needed. Each Section is a small tree of Value nodes (Section, SingleValue,
 * DescriptionWithValue, ListValues) that AsciiFormatter walks recursively to produce indented
 * text. The system info, alerts and applications builders record an exception as a line of output
 * instead of throwing, so the rest of the summary still prints.
 */
package com.melritix.lanet.server.util;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.propnode.store.XmlFilePropNodeStore;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersister;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;
import com.melritix.lanet.commons.core.alerts.AlertsManagerImpl;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.RouterConfig;
import com.melritix.lanet.commons.core.customapp.CustomApplicationXmlElement;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsXmlContainer;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceImpl;
import com.melritix.lanet.commons.core.topology.groups.GroupState;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.email.AppMailerImpl;
import com.melritix.lanet.commons.management.backup.ZipUnArchiver;
import com.melritix.lanet.commons.management.backup.ZipUnArchiverImpl;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.alerts.AlertsServerConfigManager;
import com.melritix.lanet.server.core.alerts2.persistence.AlertConfigurationXmlContainerImpl;
import com.melritix.lanet.server.core.alerts2.persistence.AlertIdentifierXmlElement;
import com.melritix.lanet.server.core.configmanager.Config;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeUtils;
import com.melritix.lanet.server.core.schedulereports.storage.FrequencyConfigStorageResource;
import com.melritix.lanet.server.core.schedulereports.storage.SavedReportGroupStorageResource;
import com.melritix.lanet.server.core.schedulereports.storage.SavedReportsPersistence;
import com.melritix.lanet.server.core.schedulereports.storage.SavedReportsStorageConfiguration;
import com.melritix.lanet.server.core.schedulereports.storage.ScheduleConfigStorageResource;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityPropertiesImpl;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportUserConfig;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowLongTermReportConfigServiceImpl;
import com.melritix.lanet.server.management.backup.WinZipAesUnArchiver;
import com.melritix.lanet.server.node.NodeManagerImpl;
import com.melritix.lanet.server.viptela.ViptelaConfigPersistence;
import com.melritix.lanet.server.viptela.ViptelaConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;

/**
 * Command Line Utility that is intended to parse a lfg file and print out a summary of relevant
 * configuration. Expected usage:
 * <p>
 * java -cp server.jar com.melritix.lanet.server.util.ConfigSummaryUtils /fully/qualified/path/lfgfile.lfg
 * <p>
 * OR
 * <p>
 * java -cp server.jar com.melritix.lanet.server.util.ConfigSummaryUtils -p password /fully/qualified/path/lfgfile.lfg
 * <p>
 * OR
 * <p>
 * java -cp server.jar com.melritix.lanet.server.util.ConfigSummaryUtils -v /path/to/vendor /fully/qualified/path/lfgfile.lfg
 */
@SuppressWarnings({"squid:S3252", "squid:S1124"})
public class ConfigSummaryUtils {

    // Entry point. The path to summarise must be the last argument; with "-p pw /data/a.lfg" it is
    // /data/a.lfg, and option values are read separately through the parsed CommandLine.
    public static void main(String[] args) throws PropNodeStoreException, IOException {
        Options options = new Options();

        // Both options take an argument: -p/--password for an encrypted archive and -v/--vendor
        // for the vendor configuration directory.
        List<Option> allOptions = Arrays.asList(
                new Option("p", "password", true, "The password for the LFG file"),
                new Option("v", "vendor", true, "The directory for netferret vendor configurations")
        );

        allOptions.forEach(options::addOption);

        CommandLineParser parser = new BasicParser();
        CommandLine parsed = null;
        try {
            // A parse failure, such as an option missing its argument or an unknown option, prints
            // the parser message and ends the process with exit status 2.
            parsed = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println("Unable to parse options: " + e.getMessage());
            System.exit(2);
        }

        // The last argument is used as the lfg file (or already extracted directory)
        String lfgFilePath = args[args.length - 1];

        // Null when -p is absent; unzipLfgToDirectory then treats the archive as unencrypted.
        String password = parsed.getOptionValue("password", null);
        // This is the same last argument as lfgFilePath. It is used directly as the directory when
        // the path does not end in ".lfg".
        String directory = args[args.length - 1];
        String workingDirectory = System.getProperty("user.dir");
        // Without -v the vendor directory defaults to device-discovery-config/vendor under the
        // process working directory, e.g. /opt/app/device-discovery-config/vendor when run from
        // /opt/app.
        String vendorConfigPath = parsed.getOptionValue("vendor", Paths.get(workingDirectory, "device-discovery-config", "vendor").toString());

        System.out.println("Running with parameters: ");
        System.out.println(" - Vendor Path: " + vendorConfigPath);
        System.out.println(" - LFG File Path: " + lfgFilePath);
        // The password itself is never echoed; only whether one was given.
        System.out.println(" - Password: " + (password == null ? "null" : "********"));
        System.out.println(" - Extracted Directory: " + directory);
        System.out.println("");

        String extractedDirectory;

        // The suffix test is case-sensitive, so a path ending in ".LFG" is taken as an extracted
        // directory rather than unzipped.
        if (lfgFilePath != null && lfgFilePath.endsWith(".lfg")) {
            System.out.println("LFG Detected, unzipping config...");
            // The extracted files stay in the temporary directory created next to the archive;
            // nothing in this class removes them.
            File extractedDirFile = unzipLfgToDirectory(new File(lfgFilePath), password);
            System.out.println("Unzipping completed");
            extractedDirectory = extractedDirFile.getAbsolutePath();
        } else {
            System.out.println("Using already extracted directory");
            extractedDirectory = directory;
        }

        System.out.println("Beginning parsing...");
        System.out.println("");

        // Any PropNodeStoreException or IOException from the summary propagates out of main
        // instead of reaching the exit call below.
        generateSystemConfigSummary(extractedDirectory, vendorConfigPath);

        // Exit status 0 is reached only after the whole summary has been printed.
        System.exit(0);
    }

    // Builds and prints the whole summary for an extracted directory. The directory must contain
    // exportedConfig.xml, which every section except the applications one reads through the same
    // store.
    public static void generateSystemConfigSummary(String directory, String vendorConfigPath) throws PropNodeStoreException, IOException {
        ValidationUtils.checkNull(directory);
        ValidationUtils.checkNull(vendorConfigPath);

        // The vendor map is initialised from vendorConfigPath before the config XML is read.
        DynamicVendorMap stupidVendorMap = new DynamicVendorMap();
        stupidVendorMap.initVendorMap(new File(vendorConfigPath));

        File xmlFile = new File(directory, "exportedConfig.xml");

        // The store's root element name is "config"; the two boolean flags are passed as false.
        XmlFilePropNodeStore xmlFilePropNodeStore = new XmlFilePropNodeStore(xmlFile, "config", false, false);

        // Parse the server config
        Config serverConfig = xmlFilePropNodeStore.perform(root -> {
            // readConfig fills this name map, but it is local to the lambda and discarded; only
            // the returned Config is kept.
            Map<NodeId, String> nodeNameMap = new HashMap<>();
            // A random NodeId is generated on every run and passed as the id argument to
            // readConfig.
            return ConfigPropNodeUtils.readConfig(root, new NodeId(UUID.randomUUID()), nodeNameMap);
        });

        // Sections are built in this order and printed in the same order; each builder reads from
        // the shared store and, where given, the Config parsed above.
        Section generalSystemInfoSection = createGeneralSystemInfoSection(directory, xmlFilePropNodeStore, serverConfig);
        Section reportsSection = createReportsSection(directory, xmlFilePropNodeStore, serverConfig);
        Section alertsSection = createAlertsSection(directory, xmlFilePropNodeStore);
        Section applicationsSection = createApplicationsSection(directory);

        // The formatter is bound through the ResultsFormatter interface, so another output format
        // only needs a different method reference here.
        ResultsFormatter formatter = AsciiFormatter::generateAsciiSummary;

        String formattedResults = formatter.formatResults(Arrays.asList(generalSystemInfoSection, reportsSection, alertsSection, applicationsSection));

        System.out.println(formattedResults);
    }

    // Returns the extraction directory; throws IOException if unzipping fails.
    public static File unzipLfgToDirectory(File lfgFile, String password) throws IOException {
        // The archive is unzipped into a fresh temporary directory, and that directory is what the
        // summary later reads from.
        ValidationUtils.checkNull(lfgFile);

        // makeTempDir gets the archive's parent folder and its name without extension, so for
        // /data/backup.lfg the inputs are /data and "backup".
        File tempDir = FileUtils.makeTempDir(lfgFile.getParentFile(), FilenameUtils.getBaseName(lfgFile.getName()));
        ZipUnArchiver unarchiver;

        // A password made only of whitespace counts as no password, so the plain zip unarchiver is
        // used.
        if (password != null && !password.trim().isEmpty()) {
            unarchiver = new WinZipAesUnArchiver(lfgFile, tempDir, new ArrayList<>(), password);
        } else {
            unarchiver = new ZipUnArchiverImpl(lfgFile, tempDir, new ArrayList<>());
        }

        // Any exception from unzip, checked or not, is wrapped in an IOException naming the
        // archive and carrying the original cause.
        try {
            unarchiver.unzip();
        } catch (Exception e) {
            // Extraction failed, report it to the caller with the cause
            throw new IOException("Unable to unzip " + lfgFile.getAbsolutePath() + ": " + e.getMessage(), e);
        } finally {
            // Close runs whether unzip succeeded or threw, and before the error reaches the
            // caller.
            unarchiver.close();
        }

        // Reached only when unzip completed without throwing.
        return tempDir;
    }

    // Builds the "System Info" section: Viptela setup, node count, per-node and total device
    // counts by vendor, selected interface count, and site and WAN statistics from
    // EntityProperties.xml. Values are appended as they are computed, so after a failure the lines
    // added before it remain, followed by one error line.
    private static Section createGeneralSystemInfoSection(String directory, PropNodeStore xmlFilePropNodeStore, Config serverConfig) {
        ValidationUtils.checkNull(xmlFilePropNodeStore);
        ValidationUtils.checkNull(serverConfig);

        Section section = new Section("System Info");
        ListValues topLevelValues = section.getTopLevelValues();

        // Any failure is reported as a value so the rest of the summary is still printed
        try {
            // NODES
            NodeManagerImpl.Config nodeConfig = xmlFilePropNodeStore.perform(NodeManagerImpl::readConfig);

            // Viptela
            ViptelaConfigPersistence viptelaConfigPersistence = new ViptelaConfigPersistence(xmlFilePropNodeStore);
            // Viptela counts as configured only when a configuration was read and its hostname is
            // neither null nor empty.
            ViptelaConfiguration viptelaConfiguration = viptelaConfigPersistence.readConfigs();

            if (viptelaConfiguration != null && !StringUtils.isNullOrEmptyString(viptelaConfiguration.getHostname())) {
                topLevelValues.addValue(new SingleValue("Viptela IS Configured"));
            } else {
                topLevelValues.addValue(new SingleValue("Viptela is NOT Configured"));
            }

            // Node count comes from the node config list, independent of how many devices
            // reference each node.
            topLevelValues.addValue(new DescriptionWithValue(("Node Count"), nodeConfig.getNodeConfigs().size()));

            // Devices
            Map<DeviceSerial, RouterConfig> routerMap = serverConfig.getRouterMap();

            // The per-node breakdown is emitted only when at least one node is configured; with
            // none, the section goes straight to the device totals.
            if (nodeConfig.getNodeConfigs().size() > 0) {
                Section nodesSection = new Section("Nodes");
                ListValues nodesValues = new ListValues();
                nodesSection.addChild(nodesValues);

                topLevelValues.addValue(nodesSection);

                // Collectors.toMap throws IllegalStateException if two node configs share a
                // NodeId; the catch below then turns that into the error line.
                Map<NodeId, String> nodeIdToNameMap = nodeConfig.getNodeConfigs().stream().collect(Collectors.toMap(NodeManagerImpl.NodeConfig::getNodeId, NodeManagerImpl.NodeConfig::getName));

                Map<NodeId, Set<DeviceSerial>> nodeIdToSerials = new HashMap<>();

                for (Map.Entry<DeviceSerial, RouterConfig> entry : routerMap.entrySet()) {
                    // Groups device serials by the node that owns each router; a node with no
                    // devices gets no entry and reads as 0 through getOrDefault below.
                    Set<DeviceSerial> deviceSerials = nodeIdToSerials.computeIfAbsent(entry.getValue().getNodeId(), nodeId -> new HashSet<>());
                    deviceSerials.add(entry.getKey());
                }

                // Order nodes with "local" first, then by name ignoring case
                Comparator<Map.Entry<NodeId, String>> normalComparator = Comparator.comparing(Map.Entry::getValue, String.CASE_INSENSITIVE_ORDER);
                // A node whose name equals "local" in any letter case sorts before others; any
                // positive return value orders entry2 first, and other pairs compare by name
                // ignoring case, e.g. local, alpha, Beta.
                Comparator<Map.Entry<NodeId, String>> nodeOrderComparator = (entry1, entry2) -> {
                    if (entry1.getValue().toLowerCase().equals("local")) {
                        return -1;
                    } else if (entry2.getValue().toLowerCase().equals("local")) {
                        return 2;
                    } else {
                        return normalComparator.compare(entry1, entry2);
                    }
                };

                List<Map.Entry<NodeId, String>> sortedNodes = nodeIdToNameMap.entrySet().stream().sorted(nodeOrderComparator).collect(Collectors.toList());

                for (Map.Entry<NodeId, String> nodeIdStringEntry : sortedNodes) {
                    // Each node is labelled by name plus its UUID, e.g. "local (1b4e...)", so
                    // nodes with the same name stay distinguishable.
                    String nodeDescription = nodeIdStringEntry.getValue() + " (" + nodeIdStringEntry.getKey().getUuid().toString() + ")";
                    int devicesForNode = nodeIdToSerials.getOrDefault(nodeIdStringEntry.getKey(), Collections.emptySet()).size();

                    Section singleNodeSection = new Section(nodeDescription);
                    nodesValues.addValue(singleNodeSection);

                    ListValues deviceCountsForNode = new ListValues();
                    singleNodeSection.addChild(deviceCountsForNode);

                    deviceCountsForNode.addValue(new DescriptionWithValue("Total Count", devicesForNode));

                    // Routers are filtered to this node and grouped by vendor name; groupingBy
                    // yields a HashMap, so the vendor lines for a node carry no fixed order.
                    Map<String, List<RouterConfig>> vendorsToRouters = routerMap
                            .values()
                            .stream()
                            .filter(routerConfig -> routerConfig.getNodeId().equals(nodeIdStringEntry.getKey()))
                            .collect(Collectors.groupingBy(config -> config.getDeviceInfo().getVendorProduct().getVendor().getVendorName()));

                    for (Map.Entry<String, List<RouterConfig>> stringListEntry : vendorsToRouters.entrySet()) {
                        String vendorName = stringListEntry.getKey();
                        int deviceCountForVendor = stringListEntry.getValue().size();

                        deviceCountsForNode.addValue(new DescriptionWithValue(vendorName, deviceCountForVendor));
                    }
                }
            }

            // The total counts every router in the config, including routers whose node id matches
            // no configured node.
            topLevelValues.addValue(new DescriptionWithValue("Total Devices", routerMap.size()));

            Section totalDeviceBreakdownSection = new Section("Total Device Breakdown");
            topLevelValues.addValue(totalDeviceBreakdownSection);

            ListValues totalDeviceBreakdownValues = new ListValues();
            totalDeviceBreakdownSection.addChild(totalDeviceBreakdownValues);

            // Same vendor grouping as the per-node breakdown but across all routers, so each
            // vendor's count here is the sum of its per-node counts for nodes that exist in the
            // node config.
            Map<String, List<RouterConfig>> vendorsToRouters = routerMap.values()
                    .stream()
                    .collect(Collectors.groupingBy(config -> config.getDeviceInfo().getVendorProduct().getVendor().getVendorName()));

            for (Map.Entry<String, List<RouterConfig>> stringListEntry : vendorsToRouters.entrySet()) {
                totalDeviceBreakdownValues.addValue(new DescriptionWithValue(stringListEntry.getKey(), stringListEntry.getValue().size()));
            }

            // The vendor name must equal "Viptela" exactly, letter case included.
            long viptelaDevicesCount = routerMap.values().stream().filter(config -> "Viptela".equals(config.getDeviceInfo().getVendorProduct().getVendor().getVendorName())).count();

            topLevelValues.addValue(new DescriptionWithValue("Viptela Devices", viptelaDevicesCount));

            // Sums the selected interface names of every device, e.g. devices with 3 and 5
            // selected interfaces give 8.
            long totalSelectedInterfacesCount = routerMap.values().stream()
                    .map(RouterConfig::getDeviceSettings)
                    .map(DeviceSettings::getSelectedInterfaceNames)
                    .map(Collection::size)
                    .mapToInt(Integer::intValue)
                    .sum();

            topLevelValues.addValue(new DescriptionWithValue("Total Selected Interfaces", totalSelectedInterfacesCount));

            // Sites
            GroupService groupService = new GroupServiceImpl();
            // Group definitions from the config are loaded into a GroupService so the entity
            // properties reader below has group state to work with.
            Collection<Group2> groups = xmlFilePropNodeStore.perform(ConfigPropNodeUtils::getGroupConfig);

            groupService.setState(new GroupState(groups));

            File udepFile = new File(directory, "EntityProperties.xml");

            // EntityProperties.xml is read from the extracted directory together with the group
            // service; the two other constructor arguments are null.
            ReplicateUserDefinedEntityPropertiesImpl userDefinedEntityProperties = new ReplicateUserDefinedEntityPropertiesImpl(null, groupService, null, udepFile);

            // WAN interfaces are the entity ids carrying the WAN tag.
            Set<EntityId> wanInterfaces = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());

            topLevelValues.addValue(new DescriptionWithValue("WAN Interfaces", wanInterfaces.size()));

            Set<EntityTag> allSites = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE);

            topLevelValues.addValue(new DescriptionWithValue("Sites (UDEP)", allSites.size()));

            int sitesWithIpMappings = 0;
            int sitesWithMembers = 0;
            int totalIpRangeMatches = 0;

            // For each site tag, a site with 2 IP ranges and no members adds 1 to
            // sitesWithIpMappings, 2 to totalIpRangeMatches and 0 to sitesWithMembers.
            for (EntityTag site : allSites) {
                Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTag(site);

                sitesWithMembers += (entityIds.isEmpty()) ? 0 : 1;

                Set<IpAddressRange> ipRangesForSite = userDefinedEntityProperties.getIpRangesForSite(site);

                sitesWithIpMappings += (ipRangesForSite.isEmpty()) ? 0 : 1;

                totalIpRangeMatches += ipRangesForSite.size();
            }

            topLevelValues.addValue((new DescriptionWithValue("Sites (with members) (UDEP)", sitesWithMembers)));
            topLevelValues.addValue(new DescriptionWithValue("Sites (with IP Mappings) (UDEP)", sitesWithIpMappings));

            topLevelValues.addValue((new DescriptionWithValue("Total IP Ranges (UDEP)", totalIpRangeMatches)));
        } catch (Exception e) {
            // The error line is labelled with a fixed description and the exception message as its
            // value.
            topLevelValues.addValue(new DescriptionWithValue("Unable to finish parsing system info", e.getMessage()));
        }

        return section;
    }

    // Builds the "Report Info" section in three parts: long term reports, legacy scheduled report
    // counts from the Config, and new saved reports per user. Unlike the other builders it has no
    // catch, so an exception here propagates out of generateSystemConfigSummary.
    private static Section createReportsSection(String directory, PropNodeStore xmlFilePropNodeStore, Config serverConfig) {
        ValidationUtils.checkNull(directory);
        ValidationUtils.checkNull(xmlFilePropNodeStore);
        ValidationUtils.checkNull(serverConfig);

        Section section = new Section("Report Info");
        ListValues topLevelValues = section.getTopLevelValues();

        // Long Term Reports
        List<LongTermReportUserConfig> longTermReportUserConfigs = ServerFlowLongTermReportConfigServiceImpl.loadLongTermReportUserConfigs(xmlFilePropNodeStore);

        // Three outcomes: nothing configured, configured but none enabled, or a nested section
        // listing the enabled ones.
        if (longTermReportUserConfigs.isEmpty()) {
            topLevelValues.addValue(new SingleValue("No long term reports configured!"));
        } else {
            List<LongTermReportUserConfig> enabledLongTermReports = longTermReportUserConfigs.stream()
                    .filter(LongTermReportUserConfig::isEnabled)
                    .collect(Collectors.toList());

            if (enabledLongTermReports.isEmpty()) {
                topLevelValues.addValue(new SingleValue("No enabled long term reports"));
            } else {
                ListValues enabledLongTermReportsValues = new ListValues();

                Section descriptionWithValue = new Section("Enabled long term reports");
                descriptionWithValue.addChild(enabledLongTermReportsValues);

                enabledLongTermReports.stream()
                        .map(LongTermReportUserConfig::getReportType)
                        .map(reportType -> reportType + " => " + reportType.getDisplayName())
                        .map(SingleValue::new)
                        .forEach(enabledLongTermReportsValues::addValue);

                topLevelValues.addValue(descriptionWithValue);
            }
        }

        // An empty SingleValue prints as a blank line, separating the report groups in the output.
        topLevelValues.addValue(new SingleValue(""));

        // Legacy Reports
        ReportSchedule reportSchedule = serverConfig.getReportSchedule();

        // Legacy counts are the sizes of the four schedule lists held by the Config's
        // ReportSchedule.
        topLevelValues.addValue(new DescriptionWithValue("Legacy Monthly Reports", reportSchedule.getMonthlyReports().size()));
        topLevelValues.addValue(new DescriptionWithValue("Legacy Weekly Reports", reportSchedule.getWeeklyReports().size()));
        topLevelValues.addValue(new DescriptionWithValue("Legacy Daily Reports", reportSchedule.getDailyReports().size()));
        topLevelValues.addValue(new DescriptionWithValue("Legacy Hourly Reports", reportSchedule.getHourlyReports().size()));

        topLevelValues.addValue(new SingleValue(""));

        // New Saved Reports
        SavedReportsPersistence newSavedReportsPersistence = new SavedReportsPersistence();
        // Saved reports are read from the extracted directory and keyed by username; each user
        // gets their own subsection.
        Map<String, SavedReportsStorageConfiguration> savedReports = newSavedReportsPersistence.readFile(new File(directory));

        if (savedReports.isEmpty()) {
            topLevelValues.addValue(new SingleValue("No new saved reports"));
        } else {
            Section newSavedReportsSection = new Section("New Saved Reports");
            ListValues newSavedReportValues = new ListValues();
            newSavedReportsSection.addChild(newSavedReportValues);

            // For each user's saved reports
            for (Map.Entry<String, SavedReportsStorageConfiguration> savedReportsForUser : savedReports.entrySet()) {
                String username = savedReportsForUser.getKey();
                SavedReportsStorageConfiguration savedReportsConfig = savedReportsForUser.getValue();

                ListValues reportsForUserValues = new ListValues();

                Section reportsForUserSection = new Section(username);
                reportsForUserSection.addChild(reportsForUserValues);

                List<SavedReportGroupStorageResource> allSavedResources = savedReportsConfig.getAllScheduleGroupResources();

                // A group counts as scheduled only when it has a schedule config whose frequency
                // list is non-null and non-empty.
                List<SavedReportGroupStorageResource> scheduledGroups = allSavedResources.stream()
                        .filter(resource -> resource.getScheduleConfig() != null &&
                                resource.getScheduleConfig().getFrequency() != null && !resource.getScheduleConfig().getFrequency().isEmpty())
                        .collect(Collectors.toList());

                reportsForUserValues.addValue(new DescriptionWithValue("Total Saved", allSavedResources.size()));
                reportsForUserValues.addValue(new DescriptionWithValue("Total Scheduled", scheduledGroups.size()));

                // The breakdown appears only for users with at least one scheduled group.
                if (!scheduledGroups.isEmpty()) {
                    // Determine total reports scheduled for each type
                    ListValues reportsPerFrequency = new ListValues();
                    Section scheduledBreakdownSection = new Section("Scheduled Breakdown");
                    scheduledBreakdownSection.addChild(reportsPerFrequency);

                    int monthlyCount = 0;
                    int weeklyCount = 0;
                    int dailyCount = 0;
                    int hourlyCount = 0;

                    // Each scheduled report group could have multiple different frequency types/configs
                    for (SavedReportGroupStorageResource scheduledGroup : scheduledGroups) {
                        ScheduleConfigStorageResource scheduleConfig = scheduledGroup.getScheduleConfig();

                        List<FrequencyConfigStorageResource> frequencies = scheduleConfig.getFrequency();

                        for (FrequencyConfigStorageResource frequency : frequencies) {
                            try {
                                // The lookup goes by display name; if it throws, or returns null
                                // so the switch throws NullPointerException, that frequency is
                                // skipped by the catch below.
                                ReportScheduleType frequencyType = ReportScheduleType.getReportScheduleTypeFromDisplayName(frequency.getType());

                                switch (frequencyType) {
                                    case HOURLY:
                                        hourlyCount++;
                                        break;
                                    case DAILY:
                                        dailyCount++;
                                        break;
                                    case WEEKLY:
                                        weeklyCount++;
                                        break;
                                    case MONTHLY:
                                        monthlyCount++;
                                        break;
                                    // Unknown can't do anything
                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                // Do nothing since we couldn't determine a type we have nothing to increment
                            }
                        }
                    }

                    // All four counters are printed even when zero, so every breakdown has the
                    // same four lines.
                    reportsPerFrequency.addValue(new DescriptionWithValue("Monthly", monthlyCount));
                    reportsPerFrequency.addValue(new DescriptionWithValue("Weekly", weeklyCount));
                    reportsPerFrequency.addValue(new DescriptionWithValue("Daily", dailyCount));
                    reportsPerFrequency.addValue(new DescriptionWithValue("Hourly", hourlyCount));

                    reportsForUserValues.addValue(scheduledBreakdownSection);
                }

                newSavedReportValues.addValue(reportsForUserSection);
            }

            topLevelValues.addValue(newSavedReportsSection);
        }

        return section;
    }

    // Builds the "Alert Info" section from legacy trigger configs in the store and from
    // alertIdentifiers.xml in the extracted directory. The 2.0 alerts have their own try, so a
    // failure there keeps the legacy lines; the outer catch covers failures in loading the legacy
    // config.
    private static Section createAlertsSection(String directory, PropNodeStore xmlFilePropNodeStore) {
        Section section = new Section("Alert Info");
        ListValues topLevelValues = section.getTopLevelValues();

        try {
            // The alerts config manager is constructed over the same store, with a mailer over
            // that store and the flag true, and loadConfig reads the configuration.
            AlertsServerConfigManager alertsServerConfigManager = new AlertsServerConfigManager(xmlFilePropNodeStore, new AppMailerImpl(xmlFilePropNodeStore), true);
            AlertsManagerImpl.Config alertsConfig = alertsServerConfigManager.loadConfig();

            Map<TriggerId, TriggerConfig> staticTriggerConfigMap = alertsConfig.getStaticTriggerConfigMap();

            List<TriggerConfig> enabledTriggers = staticTriggerConfigMap.values().stream()
                    .filter(TriggerConfig::isEnabled)
                    .collect(Collectors.toList());

            // Maps every Triggers constant's id to its name; toMap throws on a duplicate id, which
            // the outer catch reports.
            Map<TriggerId, String> triggerIdToNameMap = Stream.of(Triggers.values()).collect(Collectors.toMap(Triggers::getId, Triggers::getName));

            // Java Alerts
            if (enabledTriggers.isEmpty()) {
                topLevelValues.addValue(new SingleValue("No enabled legacy/java alerts"));
            } else {
                Section enabledLegacyAlertsSection = new Section("Enabled Legacy/Java Alerts");
                ListValues enabledLegacyAlertsValues = new ListValues();
                enabledLegacyAlertsSection.addChild(enabledLegacyAlertsValues);

                enabledTriggers.stream()
                        .map(triggerConfig -> triggerIdToNameMap.getOrDefault(triggerConfig.getId(), triggerConfig.toString()))
                        .map(SingleValue::new)
                        .forEach(enabledLegacyAlertsValues::addValue);

                topLevelValues.addValue(enabledLegacyAlertsSection);
            }

            topLevelValues.addValue(new SingleValue(""));

            // Alerts 2.0
            try {
                ConfigFilePersister<AlertConfigurationXmlContainerImpl> alertPersistence = ConfigFilePersisterFactory.makeXmlFilePersister(AlertConfigurationXmlContainerImpl.class);

                // Reads alertIdentifiers.xml from the extracted directory; a missing or unreadable
                // file ends in the inner catch.
                AlertConfigurationXmlContainerImpl alertConfigurationXmlContainer = alertPersistence.readFile(new File(directory), "alertIdentifiers.xml");

                List<AlertIdentifierXmlElement> enabledIdentifiers = alertConfigurationXmlContainer.getAlertIdentifierElementList().stream()
                        .filter(AlertIdentifierXmlElement::getEnabled)
                        .collect(Collectors.toList());

                if (enabledIdentifiers.isEmpty()) {
                    topLevelValues.addValue(new SingleValue("No enabled 2.0 alerts"));
                } else {
                    ListValues enabledNewAlertsValues = new ListValues();
                    Section enabledNewAlertsSection = new Section("Enabled 2.0 Alerts");
                    enabledNewAlertsSection.addChild(enabledNewAlertsValues);

                    // Only distinct identifier types are listed, so three enabled alerts of the
                    // same type produce one line.
                    enabledIdentifiers.stream()
                            .map(AlertIdentifierXmlElement::getAlertIdentifierType)
                            .distinct()
                            .map(Object::toString)
                            .map(SingleValue::new)
                            .forEach(enabledNewAlertsValues::addValue);

                    topLevelValues.addValue(enabledNewAlertsSection);
                }

            } catch (Exception e) {
                // The failure is recorded after the legacy lines, which remain in the section.
                topLevelValues.addValue(new DescriptionWithValue("Unable to parse 2.0 alerts!", e.getMessage()));
            }
        } catch (Exception e) {
            topLevelValues.addValue(new DescriptionWithValue("Unable to complete parsing section", e.getMessage()));
        }

        return section;
    }

    // Builds the "Application Info" section from CustomApplications.xml in the extracted
    // directory: application count, total IP and port ranges, and per-application averages.
    private static Section createApplicationsSection(String directory) {
        ValidationUtils.checkNull(directory);

        Section section = new Section("Application Info");
        ListValues topLevelValues = section.getTopLevelValues();

        try {
            ConfigFilePersister<CustomApplicationsXmlContainer> customApplicationsXmlContainerGenericPersistence = ConfigFilePersisterFactory.makeXmlFilePersister(CustomApplicationsXmlContainer.class);
            CustomApplicationsXmlContainer customApplicationsXmlContainer = customApplicationsXmlContainerGenericPersistence.readFile(new File(directory), "CustomApplications.xml");

            List<CustomApplicationXmlElement> customApplicationsList = customApplicationsXmlContainer.getCustomApplicationsList();

            if (customApplicationsList.isEmpty()) {
                topLevelValues.addValue(new SingleValue("No Custom Applications"));
            } else {
                topLevelValues.addValue(new DescriptionWithValue("Custom Applications", customApplicationsList.size()));

                int totalIpRanges = 0;
                int totalPortRanges = 0;

                // Applications with a null IP range list or null port map contribute nothing to
                // the matching total.
                for (CustomApplicationXmlElement customApplicationXmlElement : customApplicationsList) {
                    if (customApplicationXmlElement.getIpRanges() != null) {
                        totalIpRanges += customApplicationXmlElement.getIpRanges().size();
                    }

                    if (customApplicationXmlElement.getPortMap() != null) {
                        totalPortRanges += customApplicationXmlElement.getPortMap().getPortRanges().size();
                    }
                }

                topLevelValues.addValue(new DescriptionWithValue("Total IP Ranges", totalIpRanges));
                topLevelValues.addValue(new DescriptionWithValue("Total Port Ranges", totalPortRanges));

                if (totalIpRanges > 0) {
                    // The average uses integer division, e.g. 7 IP ranges over 3 applications
                    // prints 2; it is shown only when the total is above zero, and the list is
                    // non-empty here so the divisor is never zero.
                    topLevelValues.addValue(new DescriptionWithValue("Average IP Ranges", totalIpRanges / customApplicationsList.size()));
                }

                if (totalPortRanges > 0) {
                    topLevelValues.addValue(new DescriptionWithValue("Average Port Ranges", totalPortRanges / customApplicationsList.size()));
                }
            }

        } catch (Exception e) {
            // Any failure, including a missing file, prints this fixed message without the
            // exception details.
            topLevelValues.addValue(new SingleValue("Unable to parse custom applications!"));
        }

        return section;
    }

    // Tag set by each Value subclass in its constructor; AsciiFormatter selects how to print by
    // instanceof checks, not by this tag.
    enum ValueTypes {
        SECTION, SINGLE, DESCRIPTION_WITH_VALUE, VALUE_LIST
    }

    // Base of the summary tree; every node carries a non-null type tag fixed at construction.
    abstract static class Value {
        private final ValueTypes type;

        protected Value(ValueTypes type) {
            ValidationUtils.checkNull(type);

            this.type = type;
        }

        public ValueTypes getType() {
            return type;
        }
    }

    // A titled node whose children live in one ListValues. addChild and getTopLevelValues act on
    // the same list, so builders use either to add entries.
    private static class Section extends Value {
        private final Value title;
        private final ListValues topLevelValues = new ListValues();

        private Section(String title) {
            super(ValueTypes.SECTION);

            ValidationUtils.checkNull(title);

            // The title is wrapped as a SingleValue so the formatter prints it like any other
            // value.
            this.title = new SingleValue(title);
        }

        public Value getTitle() {
            return title;
        }

        public ListValues getTopLevelValues() {
            return topLevelValues;
        }

        public void addChild(Value value) {
            ValidationUtils.checkNull(value);

            topLevelValues.addValue(value);
        }
    }

    // A leaf holding one non-null string, printed as is with no indentation of its own.
    private static class SingleValue extends Value {
        private final String stringValue;

        private SingleValue(String stringValue) {
            super(ValueTypes.SINGLE);

            ValidationUtils.checkNull(stringValue);

            this.stringValue = stringValue;
        }

        public String getStringValue() {
            return stringValue;
        }
    }

    // A "label: value" pair; the value may be any Value, though the numeric and string
    // constructors wrap it in a SingleValue.
    private static class DescriptionWithValue extends Value {
        private final String description;
        private final Value value;

        private DescriptionWithValue(String description, Value value) {
            super(ValueTypes.DESCRIPTION_WITH_VALUE);

            ValidationUtils.checkNull(description);
            ValidationUtils.checkNull(value);

            this.description = description;
            this.value = value;
        }

        private DescriptionWithValue(String description, long value) {
            // Numbers become strings before wrapping, e.g. 5 is stored as SingleValue "5"; int
            // counts widen to long and reach this constructor.
            this(description, String.valueOf(value));
        }

        private DescriptionWithValue(String description, String value) {
            this(description, new SingleValue(value));
        }

        public String getDescription() {
            return description;
        }

        public Value getValue() {
            return value;
        }
    }

    // Ordered list of child values, kept in insertion order; entries are added only through
    // addValue, which rejects null.
    private static class ListValues extends Value {
        private final List<Value> values = new ArrayList<>();

        public ListValues() {
            super(ValueTypes.VALUE_LIST);
        }

        public List<Value> getValues() {
            return CollectionUtils.toImmutableList(values);
        }

        public void addValue(Value value) {
            ValidationUtils.checkNull(value);

            values.add(value);
        }
    }

    // Turns the finished sections into output text; generateSystemConfigSummary binds
    // AsciiFormatter::generateAsciiSummary to it.
    interface ResultsFormatter {
        String formatResults(List<Section> sections);
    }

    // Renders the Value tree as indented text. Indentation is added only by list nodes, at two
    // spaces per depth level before " - ", and each nested node is formatted at depth plus one.
    private static class AsciiFormatter {
        private static final String LINE_SEPARATOR = System.lineSeparator();

        public static String generateAsciiSummary(List<Section> sections) {
            ValidationUtils.checkNull(sections);

            StringBuilder stringBuilder = new StringBuilder();

            // Each section prints as a dashed rule, its title, another rule, then each top-level
            // value on its own line at depth 0, followed by a blank line.
            for (Section section : sections) {
                stringBuilder.append("------------------------------").append(LINE_SEPARATOR);
                stringBuilder.append(formatValue(section.getTitle(), 0)).append(LINE_SEPARATOR);
                stringBuilder.append("------------------------------").append(LINE_SEPARATOR);

                ListValues topLevelValues = section.getTopLevelValues();

                List<Value> values = topLevelValues.getValues();

                for (Value value : values) {
                    stringBuilder.append(formatValue(value, 0)).append(LINE_SEPARATOR);
                }

                stringBuilder.append(LINE_SEPARATOR);
            }

            return stringBuilder.toString();

        }

        /**
         * Dispatches on the runtime class; a Value subclass not handled here prints a fallback
         * "N/A" line containing its toString.
         */
        private static String formatValue(Value value, int depth) {
            if (value instanceof Section) {
                return formatSection((Section) value, depth);
            } else if (value instanceof SingleValue) {
                return formatSingleValue((SingleValue) value);
            } else if (value instanceof DescriptionWithValue) {
                return formatDwvValue((DescriptionWithValue) value, depth);
            } else if (value instanceof ListValues) {
                return formatListValue((ListValues) value, depth);
            } else {
                return "N/A - Problem with utility for formatting value " + value.toString();
            }
        }

        private static String formatSection(Section value, int depth) {
            ValidationUtils.checkNull(value);

            // The title comes first on its own line; children follow at depth plus one with no
            // separator between them, which reads correctly for the usual single ListValues child.
            StringBuilder stringBuilder = new StringBuilder(formatValue(value.getTitle(), depth)).append(LINE_SEPARATOR);

            for (Value topLevelValue : value.getTopLevelValues().getValues()) {
                stringBuilder.append(formatValue(topLevelValue, depth + 1));
            }

            return stringBuilder.toString();
        }

        private static String formatSingleValue(SingleValue value) {
            ValidationUtils.checkNull(value);

            return value.getStringValue();
        }

        private static String formatDwvValue(DescriptionWithValue value, int depth) {
            ValidationUtils.checkNull(value);

            // The label is followed by ": " and the value on the same line, e.g.
            // DescriptionWithValue("Node Count", 3) prints "Node Count: 3".
            return value.getDescription() + ": " + formatValue(value.getValue(), depth + 1);
        }

        private static String formatListValue(ListValues value, int depth) {
            ValidationUtils.checkNull(value);

            // Depth 1 gives two spaces, so items print as "   - local (uuid)"; the node's own list
            // at depth 3 gives six, e.g. "       - Total Count: 2".
            String spaceIndentation = String.join("", Collections.nCopies(depth * 2, " "));

            // Items are joined by line separators with none after the last, so the caller adds the
            // trailing one.
            return String.join(LINE_SEPARATOR,
                    value.getValues().stream().map(innerValue ->
                            spaceIndentation + " - " + formatValue(innerValue, depth + 1))
                            .collect(Collectors.toList()));
        }
    }
}
