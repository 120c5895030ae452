/*
 * Builds a QoS audit report for a list of devices over a start/end time window, as a cancellable
 * task whose call() returns the filled AuditReportData. Each device with device info gets an entry
 * in the report. If the device also has a cached config model, the task queries its bandwidth and
 * class drops, then walks its classes, policies, mapping models, service policies and interfaces.
 * That walk feeds per-device audit rules and a few system rules shared by all devices. After the
 * device loop each violated rule becomes a WARN issue on its device or at system level, and
 * polling of a shared AtomicBoolean can end the run early with a separate cancelled report.
 */
package com.melritix.lanet.node.distribution.qos;

import com.melritix.commons.concurrent.progress.TaskProgressCancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ClassModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.audit.AuditIssue;
import com.melritix.lanet.commons.core.qos.audit.AuditIssueLevel;
import com.melritix.lanet.commons.core.qos.audit.AuditReportData;
import com.melritix.lanet.commons.core.qos.audit.AuditReportDeviceData;
import com.melritix.lanet.commons.core.qos.audit.AuditReportSystemLevelData;
import com.melritix.lanet.commons.core.qos.audit.InterfaceData;
import com.melritix.lanet.commons.core.qos.audit.PolicyData;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditReportDataRule;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditReportDeviceDataRule;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditRule;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditRuleResult;
import com.melritix.lanet.commons.core.qos.audit.rule.DeviceInfoRule;
import com.melritix.lanet.commons.core.qos.audit.rule.classlevel.NoMatchStatementsClassAudit;
import com.melritix.lanet.commons.core.qos.audit.rule.classlevel.PolicerAndPriorityQueueAudit;
import com.melritix.lanet.commons.core.qos.audit.rule.device.ClassDropsAuditRule;
import com.melritix.lanet.commons.core.qos.audit.rule.device.MlsSwitchAuditRule;
import com.melritix.lanet.commons.core.qos.audit.rule.interfacelevel.NbarMatchNbarEnableAuditRule;
import com.melritix.lanet.commons.core.qos.audit.rule.interfacelevel.PriorityQueuePercentageAuditRule;
import com.melritix.lanet.commons.core.qos.audit.rule.interfacelevel.TunnelQueueingShapingAuditRule;
import com.melritix.lanet.commons.core.qos.audit.rule.interfacelevel.VlanQueueingAuditRule;
import com.melritix.lanet.commons.core.qos.audit.rule.system.ClassMatchAudit;
import com.melritix.lanet.commons.core.qos.audit.rule.system.DistinctClassNamesAuditRule;
import com.melritix.lanet.commons.core.qos.audit.rule.system.NoMarkingSystemAudit;
import com.melritix.lanet.commons.core.qos.audit.rule.system.NoMatchStatementsSystemAudit;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosQueryAuditReportTask extends TaskProgressCancellable<AuditReportData> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Shared by every task instance, and SimpleDateFormat is not thread-safe, so call() formats
     * under a lock on it. The pattern is a 12-hour clock with AM/PM and no date, and its output is
     * used only in the start log line.
     */
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("hh:mm:ss a");

    /**
     * Feature labels that processActions puts into a policy's action set, one for each kind of
     * action found on a mapping model.
     */
    private static final String FEATURE_QUEUEING = "Queueing";
    private static final String FEATURE_POLICING = "Policing";
    private static final String FEATURE_MARKINGS = "Markings";
    private static final String FEATURE_COMPRESSION = "CompressionHeaderIp";
    private static final String FEATURE_DROP = "Drop";
    private static final String FEATURE_SHAPING = "Shaping";
    private static final String FEATURE_RANDOM_DETECT = "RandomDetect";
    /**
     * Direction labels for the two InterfaceData rows added for each selected interface.
     */
    private static final String INGRESS = "IN";
    private static final String EGRESS = "OUT";

    /**
     * Processed in list order; its size also sets the progress denominator and the count shown in
     * log lines.
     */
    private final List<DeviceSerial> deviceSerials;
    private final FlowStore snmpStore;
    /**
     * Epoch milliseconds, passed unchanged to the bandwidth and drops query for each device and
     * formatted for the start log line.
     */
    private final long startTime;
    private final long endTime;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ConfigModelCache configModelCache;
    private final SdfConfigManager configManager;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    /**
     * One report per task, filled in place during call() and returned on normal completion; a
     * cancelled run returns the separate object built by returnCancelled instead.
     */
    private final AuditReportData reportData = new AuditReportData();
    /**
     * Supplied by the caller and also set by cancel(), so either side can stop the run; call()
     * reads it only at the loop checks.
     */
    private final AtomicBoolean isCancelled;


    /**
     * The report name and every collaborator must pass the null checks below; the report name is
     * only checked, not stored.
     */
    public QosQueryAuditReportTask(FlowStore snmpStore,
                                   String reportName,
                                   List<DeviceSerial> deviceSerials,
                                   long startTime,
                                   long endTime,
                                   HistoricalDeviceInfoService historicalDeviceInfoService,
                                   ConfigModelCache configModelCache,
                                   SdfConfigManager configManager,
                                   SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                                   AtomicBoolean isCancelled) {
        super();

        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(reportName);
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(configModelCache);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);

        this.snmpStore = snmpStore;
        this.deviceSerials = deviceSerials;
        this.startTime = startTime;
        this.endTime = endTime;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.configModelCache = configModelCache;
        this.configManager = configManager;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.isCancelled = isCancelled;

        // Hands the device count to the base class's startTasks; progress reported later through
        // setProgress uses that count plus one extra final step.
        startTasks(this.deviceSerials.size());
    }

    /**
     * Runs the whole audit in the calling thread. Devices are handled one at a time, then the
     * collected rules are turned into issues, so no device or system issue exists until every
     * device has been visited.
     */
    @Override
    public AuditReportData call() throws Exception {
        String startText;
        String endText;
        // Both times are formatted under the lock so that concurrent tasks never use the shared
        // formatter at the same moment.
        synchronized (TIME_FORMATTER) {
            startText = TIME_FORMATTER.format(startTime);
            endText = TIME_FORMATTER.format(endTime);
        }
        LOGGER.info(String.format("*** QoS Audit Report Query Task of %d devices Started: %s to %s ***",
                deviceSerials.size(), startText, endText));

        // Wall-clock start, read only for the completion log line.
        long start = System.currentTimeMillis();

        // One system-level accumulator for the whole run, attached before any device is processed
        // so that counters and names from every device land in it.
        AuditReportSystemLevelData systemLevel = new AuditReportSystemLevelData();
        reportData.setSystemData(systemLevel);

        int numDevicesProcessed = 0;
        setProgress(0.0);
        // If the flag was set before the run began, the else branch returns a cancelled report
        // without touching any device.
        if (!isCancelled.get()) {

            // A map that contains a list of rules per device
            Map<DeviceSerial, List<AuditRule<?>>> deviceAuditRules = new HashMap<>();

            // System level rules (used below)
            List<AuditRule<?>> systemAuditRules = new ArrayList<>();
            // Created once, outside the device loop, so each of these three sees the mapping
            // models of every device and yields one system-wide result.
            ClassMatchAudit classMatchAudit = new ClassMatchAudit();
            NoMatchStatementsSystemAudit noMatchStatementsSystemAudit = new NoMatchStatementsSystemAudit();
            NoMarkingSystemAudit noMarkingSystemAudit = new NoMarkingSystemAudit();

            for (DeviceSerial deviceSerial : deviceSerials) {
                // Incremented before the cancel and live-device checks, so a skipped device still
                // advances the counter and the next progress update catches up.
                numDevicesProcessed++;
                if(isCancelled.get())
                {
                    LOGGER.info("cancelled: returning cancelled data object");
                    return returnCancelled();
                }

                DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
                DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);

                // No device info means no device entry, no rules and no progress update for this
                // iteration.
                if (deviceInfo == null) {
                    LOGGER.trace("{} is not a 'live' device on this node. Skipping for now!", deviceSerial);
                    continue;
                }

                long perfDeviceStartTime = System.currentTimeMillis();

                // Added to the report before the config-model check, so a device without a cached
                // model still appears, only without policies, interfaces or rules.
                AuditReportDeviceData deviceData = new AuditReportDeviceData(deviceSerial, deviceInfo, deviceSettings);
                reportData.addDeviceData(deviceSerial, deviceData);
                LOGGER.trace(() -> String.format("Evaluating %s, %s, %s", deviceSerial.getSerialString(), deviceInfo.getSystemName(), deviceInfo.getAddress()));
                // A null model skips every rule, count and interface row below for this device,
                // but the device still advances progress.
                ConfigModel configModel = configModelCache.getCachedValue(deviceSerial);
                if (configModel != null) {
                    deviceData.setHasConfigModel(true);
                    systemLevel.addNumDevicesAnalyzed();

                    // Query the bandwidth and drops, which are needed for the results
                    long dropsPerfStartTime = LOGGER.isTraceEnabled() ? System.currentTimeMillis() : 0;
                    QueryBandwidthAndClassDropsTask bandwidthAndDropsTask = new QueryBandwidthAndClassDropsTask(snmpStore,
                            snmpStoreSchemaVersionManager,
                            historicalDeviceInfoService,
                            configManager,
                            deviceSerial,
                            startTime,
                            endTime);
                    // Run synchronously before the rules, because the interface loop below reads
                    // the per-interface drops, policy names and bandwidth values this query holds.
                    bandwidthAndDropsTask.call();
                    LOGGER.trace("Evaluating bandwidth/class drops... completed in {} ms.", () -> System.currentTimeMillis() - dropsPerfStartTime);

                    // Run device specific rules that don't take input specific information and
                    // don't depend on each other
                    NoMatchStatementsClassAudit noMatchStatementsClassAudit = new NoMatchStatementsClassAudit(configModel);
                    // These rules are created fresh for each device, so their results describe
                    // this device only; they are evaluated in the loops below and read after all
                    // devices are done.
                    PolicerAndPriorityQueueAudit policerAndPriorityQueueAudit = new PolicerAndPriorityQueueAudit(configModel);
                    TunnelQueueingShapingAuditRule tunnelQueueingShapingRule = new TunnelQueueingShapingAuditRule(configModel);
                    NbarMatchNbarEnableAuditRule nbarMatchNbarEnableRule = new NbarMatchNbarEnableAuditRule(configModel);
                    VlanQueueingAuditRule vlanQueueingRule = new VlanQueueingAuditRule(configModel);
                    PriorityQueuePercentageAuditRule priorityQueuePercentageRule = new PriorityQueuePercentageAuditRule(configModel);
                    DeviceInfoRule<?> mlsSwitchRule = new MlsSwitchAuditRule(configModel);
                    // Evaluated at once with the device info; its result is read later together
                    // with the other device rules.
                    mlsSwitchRule.evaluate(deviceInfo, configModel);

                    // Evaluate Device Class rules... (e.g. No Match Statements, etc.)
                    long matchClassPerfStartTime = LOGGER.isTraceEnabled() ? System.currentTimeMillis() : 0;
                    // Every class model of the device goes through the per-device no-match rule
                    // before any policy is examined.
                    for (ClassModel classModel : configModel.getClassModels()) {
                        noMatchStatementsClassAudit.evaluate(configModel, classModel);
                    }
                    LOGGER.trace("Evaluating no match class rules... completed in {} ms.", () -> System.currentTimeMillis() - matchClassPerfStartTime);

                    // Iterate through all policies
                    // For each policy, iterate through all mapping models
                    long policiesPerfStartTime = LOGGER.isTraceEnabled() ? System.currentTimeMillis() : 0;
                    List<Policy> policies = configModel.getPolicies();
                    // Each policy adds one to the system policy count and its name to the system
                    // names, and gets one PolicyData row built from its mapping models.
                    for (Policy policy : policies) {
                        if (isCancelled.get()) {
                            LOGGER.info("cancelled: returning cancelled data object");
                            return returnCancelled();
                        }
                        systemLevel.addNumPolicies();
                        systemLevel.addPolicyName(policy.getName());

                        List<MappingModel> mappingModels = configModel.getMappingModelsForPolicy(policy.getName());
                        int numPriority = 0;
                        // numPriority counts PRIORITY queueings over all of this policy's mapping
                        // models, and numClasses is the number of mapping models. For example,
                        // three mappings of which two carry a priority queueing give numPriority 2
                        // and numClasses 3; nested child policies add to neither count.
                        int numClasses = mappingModels.size();
                        // A set, so an action found on several mappings, or on a child policy as
                        // well, is listed once.
                        Set<String> otherFeatureActions = new HashSet<>();
                        for (MappingModel mappingModel : mappingModels) {
                            if (isCancelled.get()) {
                                LOGGER.info("cancelled: returning cancelled data object");
                                return returnCancelled();
                            }
                            // All four rules see every mapping model of every policy; the last
                            // three are the system-wide instances that build up across devices.
                            policerAndPriorityQueueAudit.evaluate(configModel, mappingModel);
                            classMatchAudit.evaluate(deviceSerial, configModel, mappingModel);
                            noMatchStatementsSystemAudit.evaluate(configModel, mappingModel);
                            noMarkingSystemAudit.evaluate(configModel, mappingModel);

                            // Check for priority queue
                            for (Queueing queueing : mappingModel.getQueueings()) {

                                if (queueing.getType() == Queueing.Type.PRIORITY) {
                                    numPriority++;
                                }
                            }

                            // add other feature actions
                            otherFeatureActions.addAll(processActions(mappingModel));

                            /** Now deal with nestings - after adding actions for the the policy being examined, we examine the nestings
                             * of the current mapping model and add any other actions from then.
                             */
                            List<Nesting> nestings = configModel.getNestingsForMapping(mappingModel.getMapping());

                            // Nestings go one level deep: the child policies' mapping models add
                            // their actions, but the nestings of those children are not followed.
                            // A child policy named twice is processed twice, with no effect on the
                            // set.
                            if (nestings != null && nestings.size() > 0) {
                                List<String> nestedPolicies = new ArrayList<>(nestings.size());
                                // add the policy names of the nestings to the nestedPolicies list NOTE: we only store the name!
                                for (Nesting n : nestings) {
                                    nestedPolicies.add(n.getChildPolicyName());
                                }

                                for (String nestedPolicyName : nestedPolicies) {
                                    for (MappingModel nestedMappingModel : configModel.getMappingModelsForPolicy(nestedPolicyName)) {
                                        otherFeatureActions.addAll(processActions(nestedMappingModel));
                                    }
                                }
                            }

                        }


                        // Add the policy to the "to be applied" list of policies.
                        // The interfaces that are applied are added when the service policy is evaluated
                        PolicyData policyData = new PolicyData(policy.getName(),
                                new ArrayList<>(),
                                numPriority,
                                numClasses,
                                otherFeatureActions);
                        // Starts with an empty interface list, which the service-policy loop below
                        // fills by looking this entry up by policy name.
                        deviceData.addPolicyData(policyData);
                    }
                    LOGGER.trace("Evaluating config model policies... completed in {} ms.", () -> System.currentTimeMillis() - policiesPerfStartTime);

                    // Iterate through all classes
                    long classPerfStartTime = LOGGER.isTraceEnabled() ? System.currentTimeMillis() : 0;
                    // Class names from every device go into the system-level name list, whether or
                    // not any policy maps them.
                    for (com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz : configModel.getClasses()) {
                        if (isCancelled.get()) {
                            LOGGER.info("cancelled: returning cancelled data object");
                            return returnCancelled();
                        }
                        systemLevel.addClassName(clazz.getName());
                    }
                    LOGGER.trace("Evaluating config model classes... completed in {} ms.", () -> System.currentTimeMillis() - classPerfStartTime);

                    // QoS counts as on if the model has an MLS QoS setting, and is forced on when
                    // any interface service policy exists; only the second case adds to the system
                    // count of QoS-enabled devices.
                    deviceData.setQosOn(configModel.getMlsQos() != null);
                    List<ServicePolicy<InterfaceServicePort>> servicePolicies = configModel.getInterfaceServicePolicies();
                    if (servicePolicies.size() > 0) {
                        systemLevel.addNumDevicesQosEnabled();
                        deviceData.setQosOn(true);
                    }
                    // Iterate through all service policies
                    long servicePolicyPerfStartTime = LOGGER.isTraceEnabled() ? System.currentTimeMillis() : 0;
                    for (ServicePolicy<InterfaceServicePort> servicePolicy : servicePolicies) {
                        if (isCancelled.get()) {
                            LOGGER.info("cancelled: returning cancelled data object");
                            return returnCancelled();
                        }
                        // Run tests
                        tunnelQueueingShapingRule.evaluate(configModel, servicePolicy);
                        // The four interface-level rules see each service policy of the device in
                        // turn, so one rule instance can record violations from several
                        // interfaces.
                        nbarMatchNbarEnableRule.evaluate(configModel, servicePolicy);
                        vlanQueueingRule.evaluate(configModel, servicePolicy);
                        priorityQueuePercentageRule.evaluate(configModel, servicePolicy);

                        // Determine interface input/output
                        if (InterfaceDirection.INPUT == servicePolicy.getServicePort().getInterfaceDirection()) {
                            // Any direction other than INPUT is counted as outbound.
                            systemLevel.addNumInInterfaceWithPolicies();
                        } else {
                            systemLevel.addNumOutInterfaceWithPolicies();
                        }

                        // Update Policy Data with the interfaces that it is applied to
                        PolicyData policyData = deviceData.getPolicyData(servicePolicy.getPolicyName());
                        policyData.addInterfaceApplied(servicePolicy.getServicePort().getName(),
                                servicePolicy.getServicePort().getInterfaceDirection());

                        // Get all class Names that have mappings for this policy and add them to applied class names list
                        List<String> classes = configModel.getClassNamesWithMappingsForPolicy(servicePolicy.getPolicyName());
                        for (String appliedClassName : classes) {
                            systemLevel.addAppliedClassName(appliedClassName);
                        }
                    }
                    LOGGER.trace("Evaluating config model service policies... completed in {} ms.", () -> System.currentTimeMillis() - servicePolicyPerfStartTime);

                    // Add result of bandwidth and drops task to system level data
                    // Note: this uses the data set that was filled during the execution of that task
                    boolean deviceHasClassDrops = false;
                    // Only the config model's interfaces are considered, and for each one the
                    // results come from the drops query run earlier for this device.
                    for (Interface interfaceObject : configModel.getInterfaces()) {
                        if (isCancelled.get()) {
                            LOGGER.debug("cancelled: returning cancelled data object");
                            return returnCancelled();
                        }

                        String interfaceName = interfaceObject.getName();

                        // only keep track of the results for interfaces that have been "selected"
                        if (!deviceSettings.getSelectedInterfaceNames().contains(interfaceName)) {
                            continue;
                        }

                        // if either in or out has drops, device has drops
                        deviceHasClassDrops |= bandwidthAndDropsTask.hasInClassDrops(interfaceName)
                                | bandwidthAndDropsTask.hasOutClassDrops(interfaceName);

                        // The device flag above uses a non-short-circuit OR, so both drop checks
                        // run every time. The system count is kept per direction: an interface
                        // with drops both in and out adds two to the interface-with-drops count.
                        if (bandwidthAndDropsTask.hasInClassDrops(interfaceName)) {
                            systemLevel.addNumInterfaceWithDrops();
                        }

                        if (bandwidthAndDropsTask.hasOutClassDrops(interfaceName)) {
                            systemLevel.addNumInterfaceWithDrops();
                        }

                        // Two rows for each selected interface, one IN and one OUT, each carrying
                        // that direction's policy name, drop flag, bandwidth and working-hours
                        // bandwidth from the drops query.
                        deviceData.addInterfaceData(new InterfaceData(interfaceObject.getName(),
                                INGRESS,
                                interfaceObject.getDescription(),
                                bandwidthAndDropsTask.getInPolicyName(interfaceName),
                                bandwidthAndDropsTask.hasInClassDrops(interfaceName),
                                bandwidthAndDropsTask.getInputBandwidth(interfaceName),
                                bandwidthAndDropsTask.getWorkingHoursInputBandwidth(interfaceName)));

                        deviceData.addInterfaceData(new InterfaceData(interfaceObject.getName(),
                                EGRESS,
                                interfaceObject.getDescription(),
                                bandwidthAndDropsTask.getOutputPolicyName(interfaceName),
                                bandwidthAndDropsTask.hasOutClassDrops(interfaceName),
                                bandwidthAndDropsTask.getOutputBandwidth(interfaceName),
                                bandwidthAndDropsTask.getWorkingHoursOutputBandwidth(interfaceName)));
                    }

                    // Add device drops information
                    deviceData.setHasClassDrops(deviceHasClassDrops);
                    // A device counts once toward devices with drops, however many of its
                    // interfaces or directions had drops.
                    if (deviceHasClassDrops) {
                        systemLevel.addNumDevicesWithDrops();
                    }

                    // Add rules that were run on specific interfaces to the device level rules that will be run to generate report
                    List<AuditRule<?>> rules = deviceAuditRules.get(deviceSerial);
                    // Null the first time a serial is seen; if the same serial appears twice in
                    // the list, the second pass appends its rules to the list from the first pass.
                    if (rules == null) {
                        rules = new ArrayList<>();
                    }
                    rules.add(noMatchStatementsClassAudit);
                    rules.add(policerAndPriorityQueueAudit);
                    rules.add(vlanQueueingRule);
                    rules.add(tunnelQueueingShapingRule);
                    rules.add(priorityQueuePercentageRule);
                    rules.add(nbarMatchNbarEnableRule);
                    rules.add(mlsSwitchRule);

                    // Evaluated only now, after the interface loop and setHasClassDrops, so the
                    // device data it receives already holds this device's drop flag and interface
                    // rows.
                    AuditReportDeviceDataRule<?> classDropsRule = new ClassDropsAuditRule();
                    classDropsRule.evaluate(deviceData);
                    rules.add(classDropsRule);

                    deviceAuditRules.put(deviceSerial, rules);

                }

                // Divides by size plus one so that the final step after the loop can reach 1.0.
                // With 4 devices the loop reports 1/5 to 4/5, and the end of call() reports 5/5.
                setProgress((double) numDevicesProcessed / (deviceSerials.size() + 1));
                // Copied into a final local because the trace lambda cannot capture the changing
                // counter.
                final int numDevicesProcessedFinal = numDevicesProcessed;
                LOGGER.trace(() -> String.format("(%d/%d) processed %s in %d ms.",
                        numDevicesProcessedFinal,
                        deviceSerials.size(),
                        deviceSerial.getSerialString(),
                        System.currentTimeMillis() - perfDeviceStartTime));
            }

            // With an empty serial list no system rules are collected, so no system issues can be
            // raised.
            if (deviceSerials.size() > 0) {
                // Now that we have ran all tests and have gathered all report data, generate warnings for devices
                // Now process rules that act on the accumulated data set
                systemAuditRules.add(classMatchAudit);
                systemAuditRules.add(noMatchStatementsSystemAudit);
                systemAuditRules.add(noMarkingSystemAudit);

                // Distinct Class Names
                AuditReportDataRule<?> distinctClassRule = new DistinctClassNamesAuditRule();
                distinctClassRule.evaluate(reportData);
                systemAuditRules.add(distinctClassRule);
            }
            // Iterate through the devices that have an associated config model
            // and turn their violated rules into device level issues
            for (Map.Entry<DeviceSerial, List<AuditRule<?>>> entry : deviceAuditRules.entrySet()) {
                DeviceSerial deviceSerial = entry.getKey();
                AuditReportDeviceData deviceData = reportData.getDeviceData(deviceSerial);
                List<AuditRule<?>> rules = entry.getValue();
                for (AuditRule<?> rule : rules) {
                    AuditRuleResult<?> ruleResult = rule.getResult();
                    if (ruleResult.hasViolated()) {
                        systemLevel.addNumDeviceIssues();
                        deviceData.addIssue(new AuditIssue(AuditIssueLevel.WARN,
                                ruleResult.getViolationMessage()));
                    }
                }
            }

            // The shared rules give one result for the whole run, so each violated one becomes a
            // single system-level WARN issue.
            for (AuditRule<?> rule : systemAuditRules) {
                AuditRuleResult<?> ruleResult = rule.getResult();
                if (ruleResult.hasViolated()) {
                    systemLevel.addSystemIssue(new AuditIssue(AuditIssueLevel.WARN,
                            ruleResult.getViolationMessage()));
                }
            }
        } else {
            LOGGER.info("cancelled: returning cancelled data object");
            return returnCancelled();
        }

        // The extra final step: after the loop the counter equals the list size, so this makes it
        // size plus one and progress 1.0; with no devices it becomes 1/1.
        numDevicesProcessed++;
        setProgress((double) numDevicesProcessed / (deviceSerials.size() + 1));


        long end = System.currentTimeMillis();
        // Elapsed seconds with millisecond precision; 2345 ms logs as 2.345s.
        LOGGER.info(String.format("*** QoS Audit Report Query Task completed in %.3fs", (end - start) / 1000.));
        return reportData;
    }

    /**
     * Returns a new, empty report with the cancel flag set; data already gathered in reportData is
     * not carried over.
     */
    public AuditReportData returnCancelled()
    {
        AuditReportData data = new AuditReportData();
        data.setIsCancelled(true);
        return data;
    }

    /**
     * Collects the feature actions present in the given mapping model.
     */
    public Set<String> processActions(MappingModel mappingModel) {
        // Builds a new set on each call, so callers merge the results with addAll. A mapping with
        // a priority queueing and a policer, for example, gives Queueing and Policing.
        Set<String> otherFeatureActions = new HashSet<>();
        // A null or empty markings list both count as absent; each single-valued action below
        // counts as present whenever its getter returns non-null.
        if (mappingModel.getMarkings() != null && !mappingModel.getMarkings().isEmpty()) {
            otherFeatureActions.add(FEATURE_MARKINGS);
        }
        if (!mappingModel.getQueueings().isEmpty()) {
            otherFeatureActions.add(FEATURE_QUEUEING);
        }
        if (mappingModel.getPolicing() != null) {
            otherFeatureActions.add(FEATURE_POLICING);
        }
        if (mappingModel.getCompressionHeaderIp() != null) {
            otherFeatureActions.add(FEATURE_COMPRESSION);
        }
        if (mappingModel.getShaping() != null) {
            otherFeatureActions.add(FEATURE_SHAPING);
        }
        if (mappingModel.getDrop() != null) {
            otherFeatureActions.add(FEATURE_DROP);
        }
        if (mappingModel.getRandomDetect() != null) {
            otherFeatureActions.add(FEATURE_RANDOM_DETECT);
        }
        return otherFeatureActions;
    }

    /**
     * Only sets the shared flag; the running call() sees it at its next loop check and returns the
     * cancelled report, so a drops query already under way finishes first.
     */
    @Override
    public void cancel() {
        LOGGER.debug("canceling audit query");
        isCancelled.set(true);
    }
}
