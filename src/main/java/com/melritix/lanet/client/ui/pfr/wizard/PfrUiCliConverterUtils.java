/*
 * Turns the PFR wizard's configuration object into one IWAN domain entity per device, keyed by
 * device serial, and turns stored hub class sequences back into the wizard's class policies.
 * convertPfrConfigObjects reads the NetFlow export ports once and passes them into three builders:
 * one for the hub master controller, one for each hub border router and one for each branch
 * router. Each builder fills only the role parts that belong to its device and passes null for the
 * others. The reverse helpers sort classes by sequence number, map policy types back to templates
 * and divide jitter by the same factor used on the way out.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.configure.FlowConfigController;
import com.melritix.lanet.client.ui.replicableproperties.performancegroup.BuiltInPerformanceGroupPolicyTemplates;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainBREntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCBranchEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubClassSequence;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubCustomPolicyThresholds;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubMatchDscpStatements;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubMatchDscpStatements.Type;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.node.NodeId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PfrUiCliConverterUtils {
    /**
     * Jitter thresholds are multiplied by this on the way to the entity and integer-divided by it
     * on the way back. A UI value of 5 is stored as 5000 and reads back as 5, while a stored 2500
     * reads back as 2.
     */
    private static final int JITTER_CONVERSION_FACTOR = 1000;

    /**
     * convert the model set by the wizard (PFRConfigurationObject) to the entity model sets for the server.
     */
    public static Map<DeviceSerial, IwanDomainEntity> convertPfrConfigObjects(PfrConfigurationObject configObject, ClientServices services) {
        // Keyed by serial, so a device that appears in more than one role keeps only the last
        // entity put. Hub border routers replace the hub controller's entry for the same serial,
        // and branch routers replace both.
        Map<DeviceSerial, IwanDomainEntity> devicesToIwanEntities = new HashMap<>();
        //
        // get valid export ports
        //
        Map<NodeId, Integer> exportPorts = FlowConfigController.getNetflowExportPorts(services.getRemotePropertiesService());

        //
        // get the MC-HUB device and related objects
        //
        DeviceInfo hubMCDeviceInfo = configObject.getHubMasterController();
        // The hub controller is built first through the private overload, which receives the port
        // map read just above and so does not fetch it again.
        IwanDomainEntity mcHubDomainEntity = createHubMcDomainEntity(configObject, services, exportPorts);
        devicesToIwanEntities.put(hubMCDeviceInfo.getSerial(), mcHubDomainEntity);

        //
        // create the HUB-BR for each of the HUB BR's
        //
        Map<DeviceInfo, HubBorderRouterSettings> hubBRSettingsMap = configObject.getHubBorderRouterSettings();
        // Adds one entity per entry in the hub border router settings map, and passes each router
        // its own settings along with the shared configuration.
        for (Map.Entry<DeviceInfo, HubBorderRouterSettings> e : hubBRSettingsMap.entrySet()) {
            DeviceInfo hubBRDeviceInfo = e.getKey();
            HubBorderRouterSettings hubBRSettings = e.getValue();
            IwanDomainEntity hubBRDomainEntity = createHubBRDomainEntity(hubBRDeviceInfo, hubBRSettings, configObject, services, exportPorts);
            devicesToIwanEntities.put(hubBRDeviceInfo.getSerial(), hubBRDomainEntity);
        }

        //
        // for each selected BRANCH-BR: set up BRANCH-MC-BR for that device
        //
        List<DeviceInfo> branchRouters = configObject.getBranchRouters();
        // A single loopback number applies to every branch router. Each branch builder turns it
        // into the interface name "Loopback" followed by that number.
        int branchRoutersInterface = configObject.getBranchRoutersInterface();
        for (DeviceInfo branchRouter : branchRouters) {
            IwanDomainEntity branchMCBRDomainEntity = createBranchMCBRDomainEntity(branchRouter, configObject, branchRoutersInterface, services, exportPorts);
            devicesToIwanEntities.put(branchRouter.getSerial(), branchMCBRDomainEntity);
        }
        return devicesToIwanEntities;
    }

    /**
     * Builds one entity that holds both a branch MC part and a BR part for the router, with no hub
     * MC part. Both parts share the same source interface, collector address and port, and
     * password.
     */
    private static IwanDomainEntity createBranchMCBRDomainEntity(DeviceInfo branchRouter,
                                                                 PfrConfigurationObject configObject, int branchRoutersInterface, ClientServices services,
                                                                 Map<NodeId, Integer> exportPorts) {
        Ipv4Address branchCollectorIp = null;
        Integer branchCollectorPort = null;
        // Collector IP and port stay null unless PFR NetFlow is enabled on the hub master
        // controller. The same flag controls the collector for hubs, hub border routers and
        // branches alike.
        if (configObject.isHubMasterControllerEnablePfrNetflow()) {
            NodeId nodeId = getNodeId(branchRouter.getSerial(), services);
            branchCollectorIp = branchRouter.getClientIp();
            // Uses the router's client IP as the collector address. If the export-port map has no
            // entry for the router's node id, the port falls back to 2055.
            branchCollectorPort = exportPorts.getOrDefault(nodeId, Integer.valueOf(2055));
        }

        // For example, a branch interface number of 0 gives "Loopback0".
        String branchSourceInterface = "Loopback" + branchRoutersInterface;
        // Checks whether the device reports an interface with this exact name; the boolean result
        // is not used here.
        isValidInterfaceForDevice(services, branchRouter.getSerial(), branchSourceInterface);

        // Branches point at the hub controller through the IPv4 address of its source interface.
        // Hub border routers instead receive that same address as a string.
        Ipv4Address hubLocation = configObject.getHubMasterControllerSourceInterface().getIpAddress().getIpv4Address();
        String domainName = configObject.getDomain();
        String vrf = configObject.getVrf();
        String password = configObject.getHubMasterControllerPassword();

        //
        // now create our domain entity. the MCHUB is not included in the branch config
        //
        IwanDomainMCHubEntity mcHubEntity = null;
        // Unlike a hub border router, the BR part gets the literal "local" as its master location
        // and null interface/path pairs.
        IwanDomainBREntity brEntity = new IwanDomainBREntity(branchSourceInterface, branchCollectorIp, branchCollectorPort, password, "local", null);
        IwanDomainMCBranchEntity mcBranchEntity = new IwanDomainMCBranchEntity(branchSourceInterface, branchCollectorIp, branchCollectorPort, password, hubLocation);
        IwanDomainEntity domainEntity = new IwanDomainEntity(domainName, vrf, mcHubEntity, mcBranchEntity, brEntity);
        return domainEntity;
    }

    /**
     * Builds an entity with only a BR part for one hub border router. Its source interface and WAN
     * tunnel come from that router's settings, and the rest comes from the shared hub controller
     * settings.
     */
    private static IwanDomainEntity createHubBRDomainEntity(DeviceInfo hubBRDeviceInfo, HubBorderRouterSettings hubBRSettings,
                                                            PfrConfigurationObject configObject, ClientServices services,
                                                            Map<NodeId, Integer> exportPorts) {
        String brSourceInterface = hubBRSettings.getSourceInterface();

        Ipv4Address brCollectorIp = null;
        Integer brCollectorPort = null;
        if (configObject.isHubMasterControllerEnablePfrNetflow()) {
            NodeId nodeId = getNodeId(hubBRDeviceInfo.getSerial(), services);
            brCollectorIp = hubBRDeviceInfo.getClientIp();
            brCollectorPort = exportPorts.getOrDefault(nodeId, Integer.valueOf(2055));
        }

        // The master location is the hub controller's source interface address in string form, as
        // passed to the BR part.
        String masterLocation = configObject.getHubMasterControllerSourceInterface().getIpAddressString();
        Set<ImmutablePair<String, String>> interfacePathPairs = new HashSet<>();
        // Holds exactly one pair: the router's WAN tunnel name first and its service provider
        // second.
        interfacePathPairs.add(ImmutablePair.makePair(hubBRSettings.getWanTunnel(), hubBRSettings.getServiceProvider()));

        String domainName = configObject.getDomain();
        String vrf = configObject.getVrf();
        String password = configObject.getHubMasterControllerPassword();

        //
        // now create our domain entity. the MCHUB is not included in the hub-br config
        //
        IwanDomainMCHubEntity mcHubEntity = null;
        IwanDomainBREntity brEntity = new IwanDomainBREntity(brSourceInterface, brCollectorIp, brCollectorPort, password, masterLocation, interfacePathPairs);
        IwanDomainMCBranchEntity mcBranchEntity = null;
        IwanDomainEntity domainEntity = new IwanDomainEntity(domainName, vrf, mcHubEntity, mcBranchEntity, brEntity);
        return domainEntity;
    }

    /**
     * create the MC-HUB device config for this device.
     */
    public static IwanDomainEntity createHubMcDomainEntity(String sourceInterface, Ipv4Address collectorIp, Integer collectorPort, boolean isLoadBalance, String hubMCPassword,
                                                           List<ClassPolicy> classPolicies, String domainName, String vrf) {
        // convert the classPolicies to IWAN classes
        Set<IwanDomainMCHubClassSequence> classesSet = new HashSet<>();
        // Counter shared across all classes, so sequence numbers follow the order of the input
        // list.
        int currentClassIndex = 0;
        for (ClassPolicy classPolicy : classPolicies) {
            String className = classPolicy.getName();
            // The counter is incremented before multiplying, so the first three classes get
            // sequences 10, 20 and 30.
            Integer classSequence = Integer.valueOf(10 * (++currentClassIndex));

            List<String> pathPreferences = classPolicy.getPathPreferences();
            // The first path preference becomes the primary, and the rest, in order, become
            // fallbacks. For example, ["A","B","C"] gives primary "A" and fallbacks ["B","C"]. An
            // empty list gives a null primary and no fallbacks.
            String pathPreference = pathPreferences.isEmpty() ? null : pathPreferences.get(0);
            List<String> pathPreferenceFallbacks = new ArrayList<>();
            if (pathPreferences.size() > 1) {
                pathPreferenceFallbacks.addAll(pathPreferences.subList(1, pathPreferences.size()));
            }

            // A LinkedHashSet keeps match statements in the order the class lists them.
            Set<IwanDomainMCHubMatchDscpStatements> matchesSet = new LinkedHashSet<>();
            for (PolicyMatch policyMatch : classPolicy.getMatches()) {
                // Converts the match's DSCP number into the matching DSCPType through its value
                // lookup.
                DSCPType dscpValue = DSCPType.getTypeByValue(policyMatch.getDscpValue().getValue());
                // A DEFAULT template, and any template without its own case, becomes CUSTOM. Only
                // CUSTOM matches carry threshold objects.
                Type policyType = convertPolicyTemplateToType(policyMatch.getTemplate());
                Set<IwanDomainMCHubCustomPolicyThresholds> customThresholds = new HashSet<>();
                // Each of loss, delay and jitter adds a threshold only when its enabled flag is
                // set. A custom match with none enabled keeps an empty threshold set.
                if (policyType == Type.CUSTOM) {
                    // collect the custom thresholds
                    PolicyMatch.PolicyValues policyValues = policyMatch.getPolicyValues();
                    if (policyValues.isLossEnabled()) {
                        Integer priorityNumber = policyValues.getLossPriority();
                        Integer thresholdValue = policyValues.getLossThresh();
                        IwanDomainMCHubCustomPolicyThresholds threshold =
                                new IwanDomainMCHubCustomPolicyThresholds(priorityNumber, IwanDomainMCHubCustomPolicyThresholds.Type.LOSS_THRESHOLD, thresholdValue);
                        customThresholds.add(threshold);
                    }
                    if (policyValues.isDelayEnabled()) {
                        Integer priorityNumber = policyValues.getDelayPriority();
                        Integer thresholdValue = policyValues.getDelayThresh();
                        IwanDomainMCHubCustomPolicyThresholds threshold =
                                new IwanDomainMCHubCustomPolicyThresholds(priorityNumber, IwanDomainMCHubCustomPolicyThresholds.Type.ONE_WAY_DELAY_THRESHOLD, thresholdValue);
                        customThresholds.add(threshold);
                    }
                    if (policyValues.isJitterEnabled()) {
                        Integer priorityNumber = policyValues.getJitterPriority();
                        // The jitter value is scaled up here. convertEntityClassToUiClass divides
                        // by the same factor when reading it back.
                        Integer thresholdValue = policyValues.getJitterThresh() * JITTER_CONVERSION_FACTOR;
                        IwanDomainMCHubCustomPolicyThresholds threshold =
                                new IwanDomainMCHubCustomPolicyThresholds(priorityNumber, IwanDomainMCHubCustomPolicyThresholds.Type.JITTER_THRESHOLD, thresholdValue);
                        customThresholds.add(threshold);
                    }
                }

                // Non-custom matches still receive a threshold set, but it is empty.
                IwanDomainMCHubMatchDscpStatements matchStatement = new IwanDomainMCHubMatchDscpStatements(dscpValue, policyType, customThresholds);
                matchesSet.add(matchStatement);
            }

            IwanDomainMCHubClassSequence sequence = new IwanDomainMCHubClassSequence(className, classSequence, pathPreference, pathPreferenceFallbacks, matchesSet);
            classesSet.add(sequence);
        }

        //
        // now create our domain entity. the branch MC and the BR are not included in the hub-mc config
        //
        IwanDomainMCHubEntity mcHubEntity = new IwanDomainMCHubEntity(sourceInterface, collectorIp, collectorPort, hubMCPassword, isLoadBalance, classesSet);
        // This entity carries only the hub controller part; the branch MC and BR parts are left
        // null.
        IwanDomainMCBranchEntity mcBranchEntity = null;
        IwanDomainBREntity brEntity = null;
        IwanDomainEntity domainEntity = new IwanDomainEntity(domainName, vrf, mcHubEntity, mcBranchEntity, brEntity);
        return domainEntity;
    }

    /**
     * Gathers the hub controller's settings from the configuration object and passes them to the
     * public overload, which performs the class conversion.
     */
    private static IwanDomainEntity createHubMcDomainEntity(PfrConfigurationObject configObject, ClientServices services,
                                                            Map<NodeId, Integer> exportPorts) {
        DeviceInfo hubMasterController = configObject.getHubMasterController();
        String interfaceName = configObject.getHubMasterControllerSourceInterface().getInterfaceName();
        boolean hubMasterControllerEnablePfrNetflow = configObject.isHubMasterControllerEnablePfrNetflow();
        boolean hubMasterControllerEnableLoadBalance = configObject.isHubMasterControllerEnableLoadBalance();
        String hubMasterControllerPassword = configObject.getHubMasterControllerPassword();
        List<ClassPolicy> classPolicies = configObject.getClassPolicies();
        String domain = configObject.getDomain();
        String vrf = configObject.getVrf();

        Ipv4Address collectorIp = null;
        Integer collectorPort = null;
        // As with the other roles, the collector stays null when PFR NetFlow is disabled.
        if (hubMasterControllerEnablePfrNetflow) {
            NodeId nodeId = getNodeId(hubMasterController.getSerial(), services);
            collectorIp = hubMasterController.getClientIp();
            // A null map makes this method fetch the export ports itself, so callers without a
            // preloaded map can pass null. convertPfrConfigObjects passes the map it already read.
            if (exportPorts == null) {
                Map<NodeId, Integer> ports = FlowConfigController.getNetflowExportPorts(services.getRemotePropertiesService());
                collectorPort = ports.getOrDefault(nodeId, Integer.valueOf(2055));
            }
            else {
                collectorPort = exportPorts.getOrDefault(nodeId, Integer.valueOf(2055));
            }
        }

        // The interface name, not its address, becomes the hub controller's source interface.
        return createHubMcDomainEntity(interfaceName, collectorIp, collectorPort, hubMasterControllerEnableLoadBalance, hubMasterControllerPassword, classPolicies, domain, vrf);

    }

    /**
     * The result starts as CUSTOM, so DEFAULT and any template not listed both map to CUSTOM. A
     * null template throws NullPointerException when the switch runs.
     */
    private static Type convertPolicyTemplateToType(BuiltInPerformanceGroupPolicyTemplates template) {
        Type policyType = Type.CUSTOM;
        switch (template) {
            case BEST_EFFORT:
                policyType = Type.BEST_EFFORT;
                break;
            case BULK_DATA:
                policyType = Type.BULK_DATA;
                break;
            case DEFAULT:
                policyType = Type.CUSTOM;
                break;
            case LOW_LATENCY_DATA:
                policyType = Type.LOW_LATENCY_DATA;
                break;
            case REAL_TIME_VIDEO:
                policyType = Type.REAL_TIME_VIDEO;
                break;
            case SCAVENGER:
                policyType = Type.SCAVENGER;
                break;
            case VOICE:
                policyType = Type.VOICE;
                break;
            default:
                break;
        }
        return policyType;
    }


    /**
     * Inverse of convertPolicyTemplateToType. CUSTOM and any type not listed map to DEFAULT, so
     * DEFAULT and CUSTOM map onto each other in both directions.
     */
    private static BuiltInPerformanceGroupPolicyTemplates convertTypeToPolicyTemplate(Type type) {
        BuiltInPerformanceGroupPolicyTemplates template = BuiltInPerformanceGroupPolicyTemplates.DEFAULT;
        switch (type) {
            case BEST_EFFORT:
                template = BuiltInPerformanceGroupPolicyTemplates.BEST_EFFORT;
                break;
            case BULK_DATA:
                template = BuiltInPerformanceGroupPolicyTemplates.BULK_DATA;
                break;
            case CUSTOM:
                template = BuiltInPerformanceGroupPolicyTemplates.DEFAULT;
                break;
            case LOW_LATENCY_DATA:
                template = BuiltInPerformanceGroupPolicyTemplates.LOW_LATENCY_DATA;
                break;
            case REAL_TIME_VIDEO:
                template = BuiltInPerformanceGroupPolicyTemplates.REAL_TIME_VIDEO;
                break;
            case SCAVENGER:
                template = BuiltInPerformanceGroupPolicyTemplates.SCAVENGER;
                break;
            case VOICE:
                template = BuiltInPerformanceGroupPolicyTemplates.VOICE;
                break;
            default:
                break;
        }
        return template;
    }

    /**
     * Returns true only when an interface with exactly this name, compared case-sensitively, is
     * found on the router. It returns false when no name matches or when any step of the lookup
     * chain yields null.
     */
    private static boolean isValidInterfaceForDevice(ClientServices services, DeviceSerial deviceSerial, String interfaceName) {
        boolean interfaceFound = false;
        try {
            // A missing router, interface configuration or interface map throws here and is caught
            // below, leaving the result false.
            InterfaceInfoMap interfaceInfoMap = services.getHierarchyMonitorModel().getRouter(deviceSerial).getInterfaceConfiguration().getInterfaceInfoMap();
            Collection<? extends InterfaceInfo> interfaceValues = interfaceInfoMap.values();
            for (InterfaceInfo interfaceInfo : interfaceValues) {
                //
                // ok, found the interface
                //
                if (interfaceInfo.getInterfaceName().equals(interfaceName)) {
                    interfaceFound = true;
                    break;
                }
            }
        }
        catch (NullPointerException npe) {
            // missing router or interface data: treat the interface as not found
        }
        return interfaceFound;
    }

    /**
     * Return the node id for a specific device
     */
    private static NodeId getNodeId(DeviceSerial serial, ClientServices services) {
        // The node id is the key into the NetFlow export-port map that the builders above use.
        return services.getSdfConfigManager().getNodeIdForDevice(serial);
    }

    /**
     * Returns a list of class policies for the UI based on the classes in the domain entity
     */
    public static List<ClassPolicy> convertEntityClassesToUiClasses(Collection<IwanDomainMCHubClassSequence> classesSet) {
        // Reverses the sequence numbering done in createHubMcDomainEntity, so a class set read
        // from a HashSet comes back in its original list order.
        List<ClassPolicy> classPolicies = new ArrayList<>();
        List<IwanDomainMCHubClassSequence> orderedClasses = new ArrayList<>();
        orderedClasses.addAll(classesSet);
        //
        // ensure order based on sequence number
        //
        orderedClasses.sort(new Comparator<IwanDomainMCHubClassSequence>() {
            @Override
            public int compare(IwanDomainMCHubClassSequence o1, IwanDomainMCHubClassSequence o2) {
                // Sorts in ascending order of sequence number. Sequences 30, 10 and 20 come back
                // in the order 10, 20, 30.
                return o1.getSequence().compareTo(o2.getSequence());
            }
        });
        // Each class is converted on its own by convertEntityClassToUiClass.
        for (IwanDomainMCHubClassSequence iwanDomainMCHubClassSequence : orderedClasses) {
            ClassPolicy convertEntityClassToUiClass = convertEntityClassToUiClass(iwanDomainMCHubClassSequence);
            classPolicies.add(convertEntityClassToUiClass);
        }
        return classPolicies;
    }

    /**
     * Converts a single IwanClassSequence to the UI's classPolicy object
     */
    public static ClassPolicy convertEntityClassToUiClass(IwanDomainMCHubClassSequence classSequence) {
        ValidationUtils.checkNull(classSequence);
        List<PolicyMatch> policyMatches = new ArrayList<>();
        Set<IwanDomainMCHubMatchDscpStatements> matchesSet = classSequence.getMatchesSet();
        for (IwanDomainMCHubMatchDscpStatements iwanDomainMCHubMatchDscpStatements : matchesSet) {
            DSCPType dscpValue = iwanDomainMCHubMatchDscpStatements.getDscpValue();
            // Rebuilds the UI Dscp from the DSCPType's numeric value, which reverses the lookup
            // done when building the entity.
            Dscp dscp = new Dscp(dscpValue.value());
            Type policyType = iwanDomainMCHubMatchDscpStatements.getPolicyType();
            BuiltInPerformanceGroupPolicyTemplates template = convertTypeToPolicyTemplate(policyType);
            PolicyMatch policyMatch = new PolicyMatch(dscp, template);
            // The values start from the template's own settings. For a DEFAULT template, the
            // stored thresholds then overwrite the metrics they cover.
            PolicyMatch.PolicyValues policyValues = new PolicyMatch.PolicyValues(template);
            // Thresholds are read only for DEFAULT, which is what CUSTOM maps back to. This
            // mirrors the forward direction, where only CUSTOM matches get thresholds.
            if (template == BuiltInPerformanceGroupPolicyTemplates.DEFAULT) {
                Set<IwanDomainMCHubCustomPolicyThresholds> customThresholdsSet = iwanDomainMCHubMatchDscpStatements.getCustomThresholdsSet();
                for (IwanDomainMCHubCustomPolicyThresholds iwanDomainMCHubCustomPolicyThresholds : customThresholdsSet) {
                    IwanDomainMCHubCustomPolicyThresholds.Type thresholdType = iwanDomainMCHubCustomPolicyThresholds.getThresholdType();
                    Integer priority = iwanDomainMCHubCustomPolicyThresholds.getPriorityNumber();
                    Integer thresholdValue = iwanDomainMCHubCustomPolicyThresholds.getThresholdValue();
                    switch (thresholdType) {
                        case JITTER_THRESHOLD:
                            policyValues.setJitterEnabled(true);
                            policyValues.setJitterPriority(priority);
                            // Integer division drops any remainder. A stored value of 7999 gives
                            // 7.
                            policyValues.setJitterThresh(thresholdValue / JITTER_CONVERSION_FACTOR);
                            break;
                        case LOSS_THRESHOLD:
                            policyValues.setLossEnabled(true);
                            policyValues.setLossPriority(priority);
                            policyValues.setLossThresh(thresholdValue);
                            break;
                        case ONE_WAY_DELAY_THRESHOLD:
                            policyValues.setDelayEnabled(true);
                            policyValues.setDelayPriority(priority);
                            policyValues.setDelayThresh(thresholdValue);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Values are attached to every match, including built-in templates that have no
            // thresholds.
            policyMatch.setPolicyValues(policyValues);
            policyMatches.add(policyMatch);
        }

        // Rebuilds the single path-preference list: the primary first, followed by the fallbacks
        // in their stored order.
        ClassPolicy classPolicy = new ClassPolicy(classSequence.getName(), policyMatches);
        List<String> pathPreferences = new ArrayList<>();
        String pathPreference = classSequence.getPathPreference();
        // A null or empty primary is skipped, so the list starts with the first fallback. This is
        // how an empty list from the forward conversion comes back.
        if (pathPreference != null && !pathPreference.isEmpty()) {
            pathPreferences.add(pathPreference);
        }
        // Null or empty fallbacks add nothing, so a class with neither primary nor fallbacks ends
        // up with an empty list.
        List<String> pathPreferenceFallbacks = classSequence.getPathPreferenceFallbacks();
        if (pathPreferenceFallbacks != null && !pathPreferenceFallbacks.isEmpty()) {
            pathPreferences.addAll(pathPreferenceFallbacks);
        }
        classPolicy.setPathPreferences(pathPreferences);
        return classPolicy;
    }

    /**
     * Read the service providers from the path preferences vs looking them up in the network.
     */
    public static List<String> getServiceProvidersFromPathPreferences(IwanDomainMCHubEntity masterControllerHub) {
        // Gathers every path name that any class of the hub controller uses, whether as a primary
        // or as a fallback.
        List<String> pathPreferences = new ArrayList<>();
        // The HashSet removes duplicates across classes. If two classes both name "A", "A" appears
        // once.
        Set<String> pathPreferencesFoundInMc = new HashSet<>();
        for (IwanDomainMCHubClassSequence iwanDomainMCHubClassSequence : masterControllerHub.getClassesSet()) {
            String pathPreference = iwanDomainMCHubClassSequence.getPathPreference();
            if (pathPreference != null && !pathPreference.isEmpty()) {
                pathPreferencesFoundInMc.add(pathPreference);
            }
            List<String> pathPreferenceFallbacks = iwanDomainMCHubClassSequence.getPathPreferenceFallbacks();
            if (pathPreferenceFallbacks != null && !pathPreferenceFallbacks.isEmpty()) {
                pathPreferencesFoundInMc.addAll(pathPreferenceFallbacks);
            }
        }
        // The list follows the HashSet's iteration order, not the class sequence or the order of
        // the preferences.
        pathPreferences.addAll(pathPreferencesFoundInMc);
        return pathPreferences;
    }
}
