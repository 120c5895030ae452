/*
 * Builds and reconciles the flow-monitoring objects a device configuration needs for three
 * template kinds (NORMAL, PERFMON and AVC), and separately manages interface-level traditional
 * NetFlow export. apply first collects the names every requested template would produce to decide
 * whether the clean config is a green field, then runs applyFnfInternal2 once per kind. That
 * method builds the desired exporter, record and monitor (plus ACL, class, policy and mappings for
 * QoS kinds) through the get* builders, merges them with the clean config and submits ChangeOps to
 * the shared ConfigChanger. Existing objects are recognised only by name, through the
 * SUPPORTED_*_NAMES_MAP tables. The clean model shows what existed before the run; the changer's
 * working model shows what earlier steps of the same run already changed.
 */
package com.melritix.lanet.commons.core.netflow.fnf.templates;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.acl.ParseAclUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.AclModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ClassModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNameMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowCache;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FnfRecordField;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RtpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.netflow.fnf.FlexibleNetflowUtils;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.netflow.configure.FlowExportConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no instance state: every member is static, so the class works as a namespace of builders
 * and reconcilers that all share the name constants and the single ChangeOpFactory below.
 */
public class FnfTemplate implements Serializable {

    public static final boolean CHECK_FOR_SERVER_IPADDRESS = false;

    /**
     * The three template kinds. usesQos is true for PERFMON and AVC; it switches on the ACL,
     * class, policy and service-policy handling in applyFnfInternal2, the QoS half of both
     * hasExistingFnfTemplateSettings overloads, and the policy-based branch of
     * interfaceHasFnfTemplateSetting.
     */
    public enum TemplateType implements Labeled {
        NORMAL("FNF", false), PERFMON("Medianet", true), AVC("AVC", true);

        private String displayName;
        private boolean usesQos;

        TemplateType(String displayName, boolean usesQos) {
            this.displayName = displayName;
            this.usesQos = usesQos;
        }

        @Override public String getDisplayName() {
            return displayName;
        }

        public boolean usesQos() {
            return usesQos;
        }
    }

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String LA_PRE = "LIVEACTION";
    private static final String PERFMON_APPEND = "MEDIANET";
    private static final String AVC_APPEND = "AVC";

    private static final String RECORD_TYPE = "FLOWRECORD";
    private static final String EXPORTER_TYPE = "FLOWEXPORTER";
    private static final String MONITOR_TYPE = "FLOWMONITOR";
    private static final String ACL_TYPE = "ACL";
    private static final String CLASS_TYPE = "CLASS";
    private static final String POLICY_TYPE = "POLICY";

    private static final String DSH = "-";
    private static final String INGRESS = "INGRESS";
    private static final String EGRESS = "EGRESS";

    /**
     * Record names follow one scheme: NORMAL uses the base name on ordinary config types and the
     * -INGRESS or -EGRESS name on directional or input-only types (chosen in getFrc), while
     * PERFMON and AVC each have one fixed name. The monitor names below mirror this scheme
     * exactly, so a record and its monitor always carry the same suffix.
     */
    private static final String RECORDNAME_BASE = "LIVEACTION-FLOWRECORD";
    private static final String RECORDNAME_INGRESS = RECORDNAME_BASE + "-" + INGRESS;
    private static final String RECORDNAME_EGRESS = RECORDNAME_BASE + "-" + EGRESS;
    private static final String RECORDNAME_PERF = RECORDNAME_BASE + DSH + PERFMON_APPEND;
    private static final String RECORDNAME_AVC = RECORDNAME_BASE + "-" + AVC_APPEND;

    /**
     * Recognition table for records: isValidTemplateForType and hasExistingFnfTemplateSettings
     * treat a record as belonging to a kind only when its name is in that kind's list. All three
     * NORMAL names are listed so configs built for any config type are recognised.
     */
    public static final Map<TemplateType, List<String>> SUPPORTED_RECORD_NAMES_MAP = CollectionUtils.toImmutableMap(new HashMap<TemplateType, List<String>>() {{
        put(TemplateType.NORMAL, Arrays.asList(RECORDNAME_BASE, RECORDNAME_INGRESS, RECORDNAME_EGRESS));
        put(TemplateType.PERFMON, Arrays.asList(RECORDNAME_PERF));
        put(TemplateType.AVC, Arrays.asList(RECORDNAME_AVC));
    }});

    /**
     * The exporter name depends only on the unified-perfmon flag, never on the template kind, so
     * all three kinds share one exporter object on the device. That sharing is why
     * applyFnfInternal2 checks the other two kinds before it removes the exporter.
     */
    private static final String EXPORTERNAME_BASE = "LIVEACTION-FLOWEXPORTER";
    private static final String EXPORTERNAME_IPFIX = EXPORTERNAME_BASE + "-" + "IPFIX";

    /**
     * Every kind lists both exporter names, so an exporter with either name is recognised under
     * any kind, and isValidTemplateObject accepts it on the first kind it tries.
     */
    public static final Map<TemplateType, List<String>> SUPPORTED_EXPORTER_NAMES_MAP = CollectionUtils.toImmutableMap(new HashMap<TemplateType, List<String>>() {{
        put(TemplateType.NORMAL, Arrays.asList(EXPORTERNAME_BASE, EXPORTERNAME_IPFIX));
        put(TemplateType.PERFMON, Arrays.asList(EXPORTERNAME_BASE, EXPORTERNAME_IPFIX));
        put(TemplateType.AVC, Arrays.asList(EXPORTERNAME_BASE, EXPORTERNAME_IPFIX));
    }});

    private static final String MONITORNAME_BASE = "LIVEACTION-FLOWMONITOR";
    private static final String MONITORNAME_INGRESS = MONITORNAME_BASE + "-" + INGRESS;
    private static final String MONITORNAME_EGRESS = MONITORNAME_BASE + "-" + EGRESS;
    private static final String MONITORNAME_PERF = MONITORNAME_BASE + DSH + PERFMON_APPEND;
    private static final String MONITORNAME_AVC = MONITORNAME_BASE + "-" + AVC_APPEND;

    /**
     * Recognition table for monitors, used by isValidTemplateForType,
     * interfaceHasFnfTemplateSetting and the model-based hasExistingFnfTemplateSettings; NORMAL
     * again lists the base name plus both directional names.
     */
    public static final Map<TemplateType, List<String>> SUPPORTED_MONITOR_NAMES_MAP = CollectionUtils.toImmutableMap(new HashMap<TemplateType, List<String>>() {{
        put(TemplateType.NORMAL, Arrays.asList(MONITORNAME_BASE, MONITORNAME_INGRESS, MONITORNAME_EGRESS));
        put(TemplateType.PERFMON, Arrays.asList(MONITORNAME_PERF));
        put(TemplateType.AVC, Arrays.asList(MONITORNAME_AVC));
    }});

    /**
     * POLICYNAME_UNIFIED is shared by PERFMON and AVC when unified perfmon is in use; otherwise
     * each kind has its own policy. The AVC policy name is a fixed literal that does not follow
     * the prefix scheme, so it must be matched exactly as written.
     */
    private static final String POLICYNAME_BASE = "LIVEACTION-POLICY";
    private static final String POLICYNAME_PERF = POLICYNAME_BASE + DSH + PERFMON_APPEND;
    private static final String POLICYNAME_AVC = "mace_global";
    private static final String POLICYNAME_UNIFIED = POLICYNAME_BASE + "-UNIFIED";

    /**
     * NORMAL has an empty list here and in the class and ACL tables, so no policy, class or ACL is
     * ever recognised as a NORMAL template object. Both PERFMON and AVC list the unified name, so
     * a unified policy is recognised under either kind.
     */
    public static final Map<TemplateType, List<String>> SUPPORTED_POLICY_NAMES_MAP = CollectionUtils.toImmutableMap(new HashMap<TemplateType, List<String>>() {{
        put(TemplateType.NORMAL, Arrays.asList());
        put(TemplateType.PERFMON, Arrays.asList(POLICYNAME_PERF, POLICYNAME_UNIFIED));
        put(TemplateType.AVC, Arrays.asList(POLICYNAME_AVC, POLICYNAME_UNIFIED));
    }});

    /**
     * Class names, one per QoS kind; getClassModel always builds a class with exactly these names.
     */
    private static final String CLASSNAME_BASE = "LIVEACTION-CLASS";
    private static final String CLASSNAME_PERF = CLASSNAME_BASE + DSH + PERFMON_APPEND;
    private static final String CLASSNAME_AVC = CLASSNAME_BASE + "-" + AVC_APPEND;

    public static final Map<TemplateType, List<String>> SUPPORTED_CLASS_NAMES_MAP = CollectionUtils.toImmutableMap(new HashMap<TemplateType, List<String>>() {{
        put(TemplateType.NORMAL, Arrays.asList());
        put(TemplateType.PERFMON, Arrays.asList(CLASSNAME_PERF));
        put(TemplateType.AVC, Arrays.asList(CLASSNAME_AVC));
    }});

    /**
     * ACL names, one per QoS kind; an ACL is built and recognised only where usesAcls holds
     * (PERFMON without NBAR, or AVC).
     */
    private static final String ACLNAME_BASE = "LIVEACTION-ACL";
    private static final String ACLNAME_PERF = ACLNAME_BASE + DSH + PERFMON_APPEND;
    private static final String ACLNAME_AVC = ACLNAME_BASE + "-" + AVC_APPEND;

    public static final Map<TemplateType, List<String>> SUPPORTED_ACL_NAMES_MAP = CollectionUtils.toImmutableMap(new HashMap<TemplateType, List<String>>() {{
        put(TemplateType.NORMAL, Arrays.asList());
        put(TemplateType.PERFMON, Arrays.asList(ACLNAME_PERF));
        put(TemplateType.AVC, Arrays.asList(ACLNAME_AVC));
    }});

    /**
     * Set as the description on every generated record, exporter, monitor, class and policy; ACLs
     * get no description.
     */
    private static final String DESCRIPTION = "DO NOT MODIFY. USED BY LIVEACTION.";
    /**
     * Applied by getFe to every generated exporter as its template data timeout.
     */
    public static final Integer DEFAULT_FNF_TEMPLATE_DATA_TIMEOUT = 600;
    /**
     * Single factory instance that creates every ChangeOp submitted in this class.
     */
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

    /**
     * Returns true when the object matches the name list of any kind, tried in enum order. For
     * example, a Policy named POLICYNAME_UNIFIED fails NORMAL (empty list) and passes PERFMON.
     * Objects whose type none of the tables cover return false. The custom-settings checks below
     * rely on this to decide what counts as user-made configuration.
     */
    public static boolean isValidTemplateObject(Object fnfObject) {
        for (TemplateType type : TemplateType.values()) {
            if (isValidTemplateForType(type, fnfObject)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches on the runtime type by attempting casts in a fixed order (record, exporter,
     * monitor, ACL, class, policy); a ClassCastException falls through to the next cast, and an
     * object of any other type ends with false. ACLs are matched by getId while everything else is
     * matched by getName. Example: a FlowMonitor named MONITORNAME_INGRESS is valid for NORMAL but
     * not for PERFMON, whose monitor list holds only MONITORNAME_PERF.
     */
    public static boolean isValidTemplateForType(TemplateType type, Object fnfObject) {
        try {
            return SUPPORTED_RECORD_NAMES_MAP.get(type).contains(((FlowRecordConfig) fnfObject).getName());
        } catch (ClassCastException cce) {
            try {
                return SUPPORTED_EXPORTER_NAMES_MAP.get(type).contains(((FlowExporter) fnfObject).getName());
            } catch (ClassCastException cce1) {
                try {
                    return SUPPORTED_MONITOR_NAMES_MAP.get(type).contains(((FlowMonitor) fnfObject).getName());
                } catch (ClassCastException cce2) {
                    try {
                        return SUPPORTED_ACL_NAMES_MAP.get(type).contains(((Acl) fnfObject).getId());
                    } catch (ClassCastException cce3) {
                        try {
                            return SUPPORTED_CLASS_NAMES_MAP.get(type).contains(((com.melritix.lanet.commons.core.deviceconfig.model.entity.Class) fnfObject).getName());
                        } catch (ClassCastException cce4) {
                            try {
                                return SUPPORTED_POLICY_NAMES_MAP.get(type).contains(((Policy) fnfObject).getName());
                            } catch (ClassCastException cce5) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unified perfmon is used only on capable devices, and then only on a green-field config or
     * one that already shows unified artifacts (the unified policy or the IPFIX exporter).
     * Example: a capable device whose config has the old base exporter and no unified policy gets
     * false, so existing non-unified setups stay as they are. applyFnfInternal2 computes the same
     * rule from the green-field flag that apply passes in.
     */
    public static boolean isShouldUseUnifiedPerfmon(boolean isUnifiedPerfmonCapable, ConfigModel cleanConfigModel) {
        boolean isGreenField = isGreenField(cleanConfigModel, FnfConfigType.STANDARD);
        boolean isUnifiedPerfmonPreviouslyApplied = cleanConfigModel.getPolicyNames().contains(POLICYNAME_UNIFIED)
                || cleanConfigModel.getFlowExporterNames().contains(EXPORTERNAME_IPFIX);
        return isUnifiedPerfmonCapable && (isGreenField || isUnifiedPerfmonPreviouslyApplied);
    }

    /**
     * Decides green field by generating the template objects of all three kinds and comparing only
     * their names with the clean config. Address, port, interface and VRF values do not affect any
     * generated name, so the arbitrary values below cannot change the outcome. The config type
     * passed in only selects between the base and -INGRESS record and monitor names for NORMAL.
     */
    private static boolean isGreenField(ConfigModel cleanConfigModel, FnfConfigType fnfConfigType) {
        // placeholder values, only the names of the generated template objects matter here
        Set<String> names = new HashSet<>();
        int netflowPort = 2055;
        boolean isNbarCapable = true;
        Ipv4Address serverAddress = new Ipv4Address("1.1.1.1");
        Map<TemplateType, List<String>> templateToInterfaces = new HashMap<>();
        templateToInterfaces.put(TemplateType.NORMAL, new ArrayList<>());
        templateToInterfaces.put(TemplateType.AVC, new ArrayList<>());
        templateToInterfaces.put(TemplateType.PERFMON, new ArrayList<>());
        String sourceInterface = "fakeInterface";
        String vrf = null;
        // Records and monitors are built for INPUT with the unified flag false, so only the
        // non-unified record and monitor names, and only the base or -INGRESS NORMAL names, enter
        // the set. The exporter is built twice, so both exporter names are always included.
        for (Map.Entry<TemplateType, List<String>> entry : templateToInterfaces.entrySet()) {
            TemplateType templateType = entry.getKey();

            FlowExporter fe = getFe(templateType, isNbarCapable, netflowPort, serverAddress, sourceInterface, vrf, false);
            FlowExporter feIpfix = getFe(templateType, isNbarCapable, netflowPort, serverAddress, sourceInterface, vrf, true);
            FlowRecordConfig frc = getFrc(templateType, isNbarCapable, fnfConfigType, InterfaceDirection.INPUT, false, false);
            FlowMonitor fm = getFm(templateType, isNbarCapable, fnfConfigType, InterfaceDirection.INPUT, fe, false, false);
            names.add(fe.getName());
            names.add(feIpfix.getName());
            names.add(frc.getName());
            names.add(fm.getName());
        }
        // Green field means no exporter, monitor or record in the clean config shares a name with
        // the generated set. ACLs, classes and policies are not checked, so leftover QoS objects
        // alone do not stop a config from counting as green field.
        boolean isGreenField = !CollectionUtils.setIntersects(cleanConfigModel.getFlowExporterNames(), names)
                && !CollectionUtils.setIntersects(cleanConfigModel.getFlowMonitorNames(), names)
                && !CollectionUtils.setIntersects(cleanConfigModel.getFlowRecordConfigNames(), names);
        return isGreenField;
    }

    /**
     * Entry point for the three template kinds. The keys of templateToInterfaces choose which
     * kinds are processed, and each value lists the interfaces that should carry that kind.
     * selectedInterfaces limits which interfaces may be changed at all, and interfaces outside it
     * keep their existing template state. Returns one FnfTemplateConfigResult per processed kind,
     * each collecting that kind's InvalidChangeExceptions.
     */
    public static Map<TemplateType, FnfTemplateConfigResult> apply(ConfigChanger changer, Map<TemplateType, List<String>> templateToInterfaces,
                                                                   boolean isNbarCapable, boolean unifiedPerfmonCapable, int netflowPort, Ipv4Address serverAddress,
                                                                   String sourceInterface, String vrf, FnfConfigType fnfConfigType,
                                                                   List<String> selectedInterfaces, String systemName, boolean isIosXe) {
        Map<TemplateType, FnfTemplateConfigResult> result = new HashMap<>();

        //loop through once to build up all the names, then loop again and apply, so green field gets calculated before any changes are made to the config
        ConfigModel cleanConfigModel = changer.getCleanConfigModel();
        boolean isGreenField;
        {
            Set<String> names = new HashSet<>();
            // Unlike isGreenField, only the requested kinds contribute names, and the caller's
            // real config type is used. For example, a request for NORMAL alone on a directional
            // type checks just the exporter names plus RECORDNAME_INGRESS and MONITORNAME_INGRESS.
            for (Map.Entry<TemplateType, List<String>> entry : templateToInterfaces.entrySet()) {
                TemplateType templateType = entry.getKey();
                //construct objects so that all names are present to compare what will be created to what exists
                FlowExporter fe = getFe(templateType, isNbarCapable, netflowPort, serverAddress, sourceInterface, vrf, false);
                FlowExporter feIpfix = getFe(templateType, isNbarCapable, netflowPort, serverAddress, sourceInterface, vrf, true);
                FlowRecordConfig frc = getFrc(templateType, isNbarCapable, fnfConfigType, InterfaceDirection.INPUT, false, false);
                FlowMonitor fm = getFm(templateType, isNbarCapable, fnfConfigType, InterfaceDirection.INPUT, fe, false, false);
                names.add(fe.getName());
                names.add(feIpfix.getName());
                names.add(frc.getName());
                names.add(fm.getName());
            }
            // Computed once against the clean model and then passed to every kind, so all kinds in
            // one call agree on whether unified perfmon may be chosen.
            isGreenField = !CollectionUtils.setIntersects(cleanConfigModel.getFlowExporterNames(), names)
                    && !CollectionUtils.setIntersects(cleanConfigModel.getFlowMonitorNames(), names)
                    && !CollectionUtils.setIntersects(cleanConfigModel.getFlowRecordConfigNames(), names);
        }

        //now loop again for changes
        for (Map.Entry<TemplateType, List<String>> entry : templateToInterfaces.entrySet()) {
            // Kinds are applied in HashMap iteration order, which is not the enum order. Because
            // all kinds share one changer, a later kind sees an earlier kind's changes through
            // changer.getConfigModel(), for example the unified policy added by PERFMON before AVC
            // runs, or the exporter removal checks.
            FnfTemplateConfigResult aResult = applyFnfInternal2(changer, entry.getKey(), entry.getValue(),
                    selectedInterfaces, isNbarCapable,
                    unifiedPerfmonCapable, netflowPort, serverAddress, sourceInterface, vrf, fnfConfigType, systemName, isGreenField, isIosXe);
            result.put(entry.getKey(), aResult);
        }
        return result;
    }

    /**
     * Reconciles one template kind. It builds the desired objects, merges any same-named objects
     * already in the clean config, and rebuilds monitor memberships, service policies, NBAR and
     * MACE settings interface by interface. It then either submits add/edit ops for the global
     * objects or, when no interface still uses the kind, removes them in dependency order. Any
     * InvalidChangeException from the changer stops the remaining steps for this kind and is
     * recorded in the result instead of being thrown.
     */
    private static FnfTemplateConfigResult applyFnfInternal2(ConfigChanger changer,
                                                             TemplateType templateType, List<String> templateEnabledInterfaces,
                                                             List<String> selectedInterfaces, boolean isNbarCapable,
                                                             boolean isUnifiedPerfmonCapable, int netflowPort, Ipv4Address serverAddress,
                                                             String sourceInterface, String vrf, FnfConfigType fnfConfigType, String systemName, boolean isGreenField, boolean isIosXe) {
        // Both values are dereferenced unconditionally below, so they are checked before any work
        // is done.
        ValidationUtils.checkNull(changer, "config changer is null!");
        ValidationUtils.checkNull(fnfConfigType, "the fnf config type cannot be null!");

        ConfigModel cleanConfig = changer.getCleanConfigModel();
        FnfTemplateConfigResult result = new FnfTemplateConfigResult(true);

        // Without a destination no exporter can be built. The exception is created by throwing and
        // catching it so that it carries a stack trace for the log, then it is recorded and the
        // method returns before any change is made.
        if (serverAddress == null) {
            InvalidChangeException ice = null;
            try {
                throw new InvalidChangeException("Server address cannot be null!");
            } catch (InvalidChangeException e) {
                ice = e;
            }
            LOGGER.error("Unable to make flow config changes to the config model. ", ice);
            result.addInvalidChangeException(ice);
            return result;
        }

        boolean isFnfTemplate = TemplateType.NORMAL.equals(templateType);
        boolean isPerfmonTemplate = TemplateType.PERFMON.equals(templateType);
        boolean isAvcTemplate = TemplateType.AVC.equals(templateType);
        boolean isQosTemplate = templateType.usesQos();
        // True for AVC always and for PERFMON only without NBAR; in every other case aclModel
        // below is null, and every ACL step is guarded by this flag.
        boolean isAclTemplate = usesAcls(templateType, isNbarCapable);
        boolean isDirectionalTemplate = isDirectionalFnfConfigType(fnfConfigType);
        boolean templateAllowsInputDirection = allowsDirection(fnfConfigType, InterfaceDirection.INPUT);
        boolean templateAllowsOutputDirection = allowsDirection(fnfConfigType, InterfaceDirection.OUTPUT);
        boolean hasTemplateEnabledInterfaces = !templateEnabledInterfaces.isEmpty();
        // Same rule as isShouldUseUnifiedPerfmon, but it reuses the green-field flag that apply
        // computed before any kind made changes.
        boolean shouldUseUnifiedPerfmon = isUnifiedPerfmonCapable && (isGreenField || cleanConfig.getPolicyNames().contains(POLICYNAME_UNIFIED) || cleanConfig.getFlowExporterNames().contains(EXPORTERNAME_IPFIX));

        String fnfType = fnfConfigType.getDisplayName();
        String logPrefix = "[FlowTemplate] [" + fnfType + "] [" + templateType + "]: ";
        LOGGER.info(logPrefix + "APPLYING FLOW CONFIG: " + systemName);
        LOGGER.info(logPrefix + "fnfConfigType: " + fnfConfigType + ", templateType: " + templateType);
        LOGGER.info(logPrefix + "templateEnabledInterfaces: " + templateEnabledInterfaces);
        LOGGER.info(logPrefix + "selectedInterfaces: " + selectedInterfaces);
        LOGGER.info(logPrefix + "sourceInterface: " + sourceInterface + ", vrf=" + vrf);
        LOGGER.info(logPrefix + "isNbarCapable: " + isNbarCapable);
        LOGGER.info(logPrefix + "isUnifiedPerfmonCapable: " + isUnifiedPerfmonCapable);
        LOGGER.info(logPrefix + "shouldUseUnifiedPerfmon: " + shouldUseUnifiedPerfmon);
        LOGGER.info(logPrefix + "serverAddr: " + serverAddress + ", " + netflowPort);
        LOGGER.info(logPrefix + "hasTemplateEnabledInterfaces: " + hasTemplateEnabledInterfaces);

        // Desired objects built from scratch; records and monitors use the INPUT direction, which
        // for non-directional config types yields the single base or per-kind name covering both
        // directions. For NORMAL the ACL model, class model, policy and mappings are all null, so
        // the QoS branches below must stay behind isQosTemplate.
        FlowExporter fe = getFe(templateType, isNbarCapable, netflowPort, serverAddress, sourceInterface, vrf, shouldUseUnifiedPerfmon);
        FlowRecordConfig frc = getFrc(templateType, isNbarCapable, fnfConfigType, InterfaceDirection.INPUT, shouldUseUnifiedPerfmon, isIosXe);
        FlowMonitor fm = getFm(templateType, isNbarCapable, fnfConfigType, InterfaceDirection.INPUT, fe, shouldUseUnifiedPerfmon, isIosXe);
        AclModel aclModel = getAclModel(templateType, isNbarCapable);
        ClassModel classModel = getClassModel(templateType, isNbarCapable);
        Policy policy = getPolicy(templateType, shouldUseUnifiedPerfmon);
        List<Mapping> mappings = getMappings(templateType, isNbarCapable, shouldUseUnifiedPerfmon);

        FlowRecordConfig frcOutput = null;
        FlowMonitor fmOutput = null;
        // Only directional config types get a separate egress record and monitor; elsewhere
        // frcOutput and fmOutput stay null and every later use is guarded by
        // isDirectionalTemplate.
        if (isDirectionalTemplate) {
            frcOutput = getFrc(templateType, isNbarCapable, fnfConfigType, InterfaceDirection.OUTPUT, shouldUseUnifiedPerfmon, isIosXe);
            fmOutput = getFm(templateType, isNbarCapable, fnfConfigType, InterfaceDirection.OUTPUT, fe, shouldUseUnifiedPerfmon, isIosXe);
        }

        // Interfaces outside the selection must keep whatever template state they have. Any one of
        // them that still carries this kind's settings forces the global objects to be kept and
        // updated rather than removed.
        Set<String> unselectedInterfaces = CollectionUtils.setDifference(cleanConfig.getInterfaceNames(), selectedInterfaces);
        List<String> unselectedInterfacesWithFnfSettings = new ArrayList<>();
        boolean hasUnselectedTemplateEnabledInterfaces = false;
        // Example: with interfaces A, B and C where only A is selected, B and C are checked; if C
        // is in this kind's monitor or service policy, hasUnselectedTemplateEnabledInterfaces
        // becomes true even when no interface is being enabled.
        for (String unselectedInterface : unselectedInterfaces) {
            if (interfaceHasFnfTemplateSetting(templateType, unselectedInterface, cleanConfig, isNbarCapable, serverAddress, fnfConfigType)) {
                if (!hasUnselectedTemplateEnabledInterfaces) {
                    hasUnselectedTemplateEnabledInterfaces = true;
                }
                unselectedInterfacesWithFnfSettings.add(unselectedInterface);
            }
        }
        LOGGER.info(logPrefix + "unselectedInterfacesWithFnfSettings: " + unselectedInterfacesWithFnfSettings);

        try {
            // we want the global config changes to only be made if either it will be added to an interface, or if it is currently attached to an interface.
            if (hasTemplateEnabledInterfaces || hasUnselectedTemplateEnabledInterfaces) {
                if (isQosTemplate) {
                    // The ACL is added only when absent from the clean config, and its commands
                    // are added only together with a newly created ACL, so an existing ACL of that
                    // name keeps its current rules.
                    if (isAclTemplate && !cleanConfig.hasAcl(aclModel.getAcl().getId())) {
                        changer.performChange(opFactory.makeAddAclOp(aclModel.getAcl()));
                        for (AclCommand command : aclModel.getAclCommands()) {
                            changer.performChange(opFactory.makeAddAclCommandOp(aclModel.getAcl(), command));
                        }
                    }

                    // the class is always followed by its policy and mapping below
                    if (!cleanConfig.hasClass(classModel.getClazz().getName())) {
                        // A rejected match statement is logged and skipped so the remaining
                        // statements are still tried, whereas a rejected class op ends this kind's
                        // processing through the outer catch.
                        changer.performChange(opFactory.makeAddClassOp(classModel.getClazz()));
                        // add match statements
                        for (MatchStatement matchStatement : classModel.getMatchStatements()) {
                            try {
                                changer.performChange(opFactory.makeAddMatchStatementOp(classModel.getClazz().getName(), matchStatement));
                            } catch (InvalidChangeException ice) {
                                String msg = String.format("Exception occurred during adding a match statement for class (%s)", classModel.getClazz().getName());
                                LOGGER.error(msg, ice);
                            }
                        }
                    }

                    // handle the addition of the policy only if not in the clean config nor added in the previous step during this run
                    if (!cleanConfig.hasPolicy(policy.getName()) && !changer.getConfigModel().hasPolicy(policy.getName())) {
                        // construct policy - class mapping
                        changer.performChange(opFactory.makeAddPolicyOp(policy));
                        // Adds the newly created policy's class mappings right after the policy
                        // itself, using the policy's type for each mapping op.
                        for (Mapping policyToClassMapping : mappings) {
                            changer.performChange(opFactory.makeAddMappingOp(policyToClassMapping, policy.getType()));
                        }
                    } else if (changer.getConfigModel().hasPolicy(policy.getName())) {
                        // still need to check if the mapping needs to be there
                        List<Mapping> existingMappings = changer.getConfigModel().getMappingsForPolicy(policy.getName());
                        // Reached when the policy already exists in the working model, which
                        // includes a policy added earlier in this run. Example: with unified
                        // perfmon, PERFMON adds POLICYNAME_UNIFIED mapped to CLASSNAME_PERF; when
                        // AVC runs next, the policy already exists, so only the missing
                        // CLASSNAME_AVC mapping is added.
                        for (Mapping policyToClassMapping : mappings) {
                            if (!existingMappings.contains(policyToClassMapping)) {
                                changer.performChange(opFactory.makeAddMappingOp(policyToClassMapping, policy.getType()));
                            }
                        }
                    } else if (cleanConfig.hasPolicy(policy.getName())) {
                        // Reached only when the clean config has the policy but the working model
                        // no longer does; missing mappings are compared against the clean copy.
                        List<Mapping> existingMappings = cleanConfig.getMappingsForPolicy(policy.getName());
                        for (Mapping policyToClassMapping : mappings) {
                            if (!existingMappings.contains(policyToClassMapping)) {
                                changer.performChange(opFactory.makeAddMappingOp(policyToClassMapping, policy.getType()));
                            }
                        }
                    }
                    // always attach the flow monitor to the policy class
                    changer.performChange(opFactory.makeChangePolicymapClassFlowMonitorOp(policy.getName(), classModel.getClazz().getName(), fm.getName()));
                }
                // The clean exporter's other settings, such as the source interface, VRF and
                // option tables, are kept, and only destination and transport are taken from the
                // generated one. Each setter's return value is reassigned, so only the returned
                // copy carries the change.
                if (cleanConfig.hasFlowExporter(fe.getName())) { //keep the existing exporter, only update destination and transport
                    FlowExporter cleanFe = cleanConfig.getFlowExporter(fe.getName());
                    cleanFe = cleanFe.setDestination(fe.getDestination()); //change the ip address
                    cleanFe = cleanFe.setTransport(fe.getTransport().getFirst(), fe.getTransport().getSecond()); //change the transport
                    fe = cleanFe; //so we can add it later possibly
                }
                // An existing record is reused as-is, so fields on the device are not rewritten;
                // fm below is then pointed at its name, which equals the generated name anyway.
                if (cleanConfig.hasFlowRecordConfig(frc.getName())) { //keep the existing record unchanged
                    frc = cleanConfig.getFlowRecordConfig(frc.getName());
                } //else add in the changed one
                // Interfaces are cleared here so the interface loop can rebuild membership from
                // scratch: unselected interfaces are copied back from the clean monitor, selected
                // and enabled ones are added, and selected but disabled ones are left out. If the
                // clean config has no such monitor, the freshly built fm starts with no
                // interfaces.
                if (cleanConfig.hasFlowMonitor(fm.getName())) {
                    fm = cleanConfig.getFlowMonitor(fm.getName()); // get the flow monitor, try to adhere to any current commands
                    fm = fm.setRecord(frc.getName()); //reassign the record
                    fm = fm.addExporter(fe.getName()); //reassign the exporter
                    fm = fm.clearIngressMonitoredInterfaces(); //clear all interfaces and later re-add based on check
                    fm = fm.clearEgressMonitoredInterfaces();
                } // else add in the changed one

                // Merges the egress record and monitor the same way, and also points the egress
                // monitor at the shared exporter.
                if (isDirectionalTemplate) { //do the same as above for output direction
                    if (cleanConfig.hasFlowRecordConfig(frcOutput.getName())) {
                        frcOutput = cleanConfig.getFlowRecordConfig(frcOutput.getName());
                    }
                    if (cleanConfig.hasFlowMonitor(fmOutput.getName())) {
                        fmOutput = cleanConfig.getFlowMonitor(fmOutput.getName());
                        fmOutput = fmOutput.addExporter(fe.getName());
                        fmOutput = fmOutput.setRecord(frcOutput.getName());
                        fmOutput = fmOutput.clearIngressMonitoredInterfaces();
                        fmOutput = fmOutput.clearEgressMonitoredInterfaces();
                    }
                }
            }

            // Walks every interface in the clean config, not just the selected ones, and applies
            // one of three cases: unselected (preserve), selected and enabled (add), or selected
            // and not enabled (remove).
            for (String anInterface : cleanConfig.getInterfaceNames()) { //all configured interfaces
                boolean interfaceIsSelected = selectedInterfaces.contains(anInterface);
                boolean interfaceShouldEnableTemplate = templateEnabledInterfaces.contains(anInterface);
                // NBAR is enabled only on capable devices, only if neither the clean config nor an
                // earlier change in this run already enabled it, and never on the CAT9000 or
                // CAT3850 config types.
                boolean nbarShouldBeAppliedToInterface = isNbarCapable && !cleanConfig.getNbarEnabledInterfaces().contains(anInterface) && !changer.getConfigModel().getNbarEnabledInterfaces().contains(anInterface) && !fnfConfigType.equals(FnfConfigType.CAT9000) && !fnfConfigType.equals(FnfConfigType.CAT3850);

                InterfaceServicePort inputServicePolicy = null;
                InterfaceServicePort outputServicePolicy = null;
                boolean inputServicePolicyExists = false;
                boolean outputServicePolicyExists = false;

                // The service ports use the policy's type, so for PERFMON the ports are checked
                // against the policy type that matches the unified mode chosen above.
                if (isQosTemplate) {
                    inputServicePolicy = new InterfaceServicePort(anInterface, InterfaceDirection.INPUT, policy.getType());
                    inputServicePolicyExists = cleanConfig.hasServicePolicyForServicePort(inputServicePolicy);
                    // In non-unified PERFMON mode, a service policy counts as existing only when
                    // the PERFMON policy itself is also in the clean config, so a port bound to
                    // some other policy is not re-added under this name.
                    if (!shouldUseUnifiedPerfmon && isPerfmonTemplate) { //the policy itself must also exist
                        inputServicePolicyExists = inputServicePolicyExists && cleanConfig.hasPolicy(policy.getName());
                    }
                    outputServicePolicy = new InterfaceServicePort(anInterface, InterfaceDirection.OUTPUT, policy.getType());
                    outputServicePolicyExists = cleanConfig.hasServicePolicyForServicePort(outputServicePolicy);
                    if (!shouldUseUnifiedPerfmon && isPerfmonTemplate) { //the policy itself must also exist
                        outputServicePolicyExists = outputServicePolicyExists && cleanConfig.hasPolicy(policy.getName());
                    }
                }

                // Looked up once per interface for the MACE checks in the AVC branches.
                Interface interfaceEntity = cleanConfig.getInterface(anInterface);
                // Unselected interfaces keep their current state: NORMAL memberships are copied
                // from the clean monitor into the rebuilt one, and existing PERFMON service
                // policies are re-issued so they survive. AVC MACE settings are not touched here.
                if (!interfaceIsSelected) {
                    // keep the existing template settings of unselected interfaces

                    if (isFnfTemplate && cleanConfig.hasFlowMonitor(fm.getName())) {
                        // sourceFm is the clean copy, which still holds the original memberships
                        // that were cleared from fm earlier.
                        FlowMonitor sourceFm = cleanConfig.getFlowMonitor(fm.getName());
                        if (templateAllowsInputDirection && sourceFm.getIngressMonitoredInterfaces().contains(anInterface)) {
                            fm = fm.addIngressMonitoredInterface(anInterface);
                        }
                        if (templateAllowsOutputDirection) {
                            // On directional types, egress membership lives on the separate output
                            // monitor, so it is read from the clean output monitor; on other types
                            // it lives on the single monitor.
                            if (isDirectionalTemplate) {
                                FlowMonitor sourceFmOutput = cleanConfig.getFlowMonitor(fmOutput.getName());
                                if (sourceFmOutput.getEgressMonitoredInterfaces().contains(anInterface)) {
                                    fmOutput = fmOutput.addEgressMonitoredInterface(anInterface);
                                }
                            } else {
                                if (sourceFm.getEgressMonitoredInterfaces().contains(anInterface)) {
                                    fm = fm.addEgressMonitoredInterface(anInterface);
                                }
                            }
                        }
                    }

                    // Re-adds each existing binding with this run's policy name, which keeps the
                    // port in the working model after the policy or mapping steps above.
                    if (isPerfmonTemplate) {
                        if (templateAllowsInputDirection && inputServicePolicyExists) { // do not remove existing service policies
                            changer.performChange(opFactory.makeAddServicePolicyOp(new ServicePolicy(inputServicePolicy, policy.getName())));
                        }
                        if (templateAllowsOutputDirection && outputServicePolicyExists) { // do not remove existing service policies
                            changer.performChange(opFactory.makeAddServicePolicyOp(new ServicePolicy(outputServicePolicy, policy.getName())));
                        }
                    }
                } else if (interfaceShouldEnableTemplate) { //should be added to fm, sp, mace
                    // NBAR is enabled before the flow objects that may depend on it are attached.
                    if (nbarShouldBeAppliedToInterface) {
                        changer.performChange(opFactory.makeAddNbarInterfaceOp(anInterface));
                    }

                    // Example on a directional config type: an enabled interface is added as
                    // ingress on fm and as egress on fmOutput. On CAT4500 only the ingress side is
                    // allowed, so it is added only to fm.
                    if (isFnfTemplate) {
                        if (templateAllowsInputDirection) {
                            fm = fm.addIngressMonitoredInterface(anInterface); //add it to the monitor config
                        }
                        if (templateAllowsOutputDirection) {
                            if (isDirectionalTemplate) {
                                fmOutput = fmOutput.addEgressMonitoredInterface(anInterface);
                            } else {
                                fm = fm.addEgressMonitoredInterface(anInterface);
                            }
                        }
                    }

                    // Service policies are added in every allowed direction even when they already
                    // exist; on CAT4500 only the input binding is made.
                    if (isPerfmonTemplate) {
                        if (templateAllowsInputDirection) {
                            changer.performChange(opFactory.makeAddServicePolicyOp(new ServicePolicy(inputServicePolicy, policy.getName())));
                        }
                        if (templateAllowsOutputDirection) {
                            changer.performChange(opFactory.makeAddServicePolicyOp(new ServicePolicy(outputServicePolicy, policy.getName())));
                        }
                    }

                    // MACE is used only in non-unified AVC mode; with unified perfmon the AVC
                    // monitor is reached through the unified policy instead, so MACE is not
                    // switched on.
                    if (isAvcTemplate && !interfaceEntity.isMaceEnabled() && !shouldUseUnifiedPerfmon) {
                        changer.performChange(opFactory.makeChangeMaceEnableOp(anInterface, true));
                    }
                } else { //not enabled for the template, remove service policies and mace
                    if (isPerfmonTemplate) {
                        // A binding is removed only if it existed before the run and is still
                        // present in the working model, so nothing is removed twice and bindings
                        // that were never there are not touched.
                        if (inputServicePolicyExists && changer.getConfigModel().hasServicePolicyForServicePort(inputServicePolicy)) {
                            changer.performChange(opFactory.makeRemoveServicePolicyOp(inputServicePolicy));
                        }
                        if (outputServicePolicyExists && changer.getConfigModel().hasServicePolicyForServicePort(outputServicePolicy)) {
                            changer.performChange(opFactory.makeRemoveServicePolicyOp(outputServicePolicy));
                        }
                    }
                    // Mirrors the enable step: MACE is switched off only in non-unified AVC mode
                    // and only where it is currently on.
                    if (isAvcTemplate && interfaceEntity.isMaceEnabled() && !shouldUseUnifiedPerfmon) {
                        changer.performChange(opFactory.makeChangeMaceEnableOp(anInterface, false));
                    }
                }
            }

            // Teardown path: no requested or preserved interface uses this kind any more.
            // okToRemove starts true and can be cleared by the NORMAL, PERFMON or AVC checks
            // below; it also gates the shared exporter removal at the end.
            if (!hasTemplateEnabledInterfaces && !hasUnselectedTemplateEnabledInterfaces) {
                // no interface uses the template any more, so check, then remove all artifacts

                boolean okToRemove = true;
                if (isFnfTemplate) {
                    // The rebuilt monitor has no interfaces unless the interface loop attached
                    // one, so NORMAL objects are removed only when nothing was re-added.
                    okToRemove = !fm.isMonitoringAnyInterfaces();
                    if (okToRemove) {//our flow monitor won't have any interfaces on the device

                        if (cleanConfig.hasFlowMonitor(fm.getName())) {//detach the monitor from its interfaces before removing it
                            FlowMonitor originalFm = cleanConfig.getFlowMonitor(fm.getName());
                            // Interfaces are read from the clean monitor because the rebuilt fm
                            // carries none. Each one is detached in both directions before the
                            // monitor itself is removed.
                            for (String anInterface : originalFm.getIngressMonitoredInterfaces()) {//shut off every interface we have monitored
                                changer.performChange(opFactory.makeRemoveIpFlowMonitorInterfaceOp(originalFm, anInterface, InterfaceDirection.INPUT));
                            }
                            for (String anInterface : originalFm.getEgressMonitoredInterfaces()) {//shut off every interface we have monitored
                                changer.performChange(opFactory.makeRemoveIpFlowMonitorInterfaceOp(originalFm, anInterface, InterfaceDirection.OUTPUT));
                            }
                            changer.performChange(opFactory.makeRemoveFlowMonitorOp(fm));//we have cut ties to the monitor, it is now safe to remove
                        }

                        //the monitor is gone, so the record can be removed
                        if (cleanConfig.hasFlowRecordConfig(frc.getName())) {
                            // The record is removed only after its monitor, because the monitor
                            // refers to it by name.
                            changer.performChange(opFactory.makeRemoveFlowRecordConfigOp(frc));
                        }

                        // The egress monitor on directional types only carries egress interfaces,
                        // so only those are detached before it and its record are removed.
                        if (isDirectionalTemplate) {
                            if (cleanConfig.hasFlowMonitor(fmOutput.getName())) {
                                FlowMonitor originalFmOutput = cleanConfig.getFlowMonitor(fmOutput.getName());
                                for (String anInterface : originalFmOutput.getEgressMonitoredInterfaces()) { //shut off every interface we have monitored
                                    changer.performChange(opFactory.makeRemoveIpFlowMonitorInterfaceOp(originalFmOutput, anInterface, InterfaceDirection.OUTPUT));
                                }
                                changer.performChange(opFactory.makeRemoveFlowMonitorOp(fmOutput));//we have cut ties to the monitor, it is now safe to remove
                            }
                            if (cleanConfig.hasFlowRecordConfig(frcOutput.getName())) {
                                changer.performChange(opFactory.makeRemoveFlowRecordConfigOp(frcOutput));
                            }
                        }
                    }
                }

                //perfmon
                if (isPerfmonTemplate) {
                    // Removal is blocked if any interface outside the selection still has this
                    // policy bound. Example: a service policy on unselected interface C sets
                    // okToRemove to false and leaves all PERFMON objects and the exporter in
                    // place.
                    if (cleanConfig.hasPolicy(policy.getName())) {
                        List<ServicePolicy<InterfaceServicePort>> servicePolicyInterfaces = cleanConfig.getInterfaceServicePoliciesForPolicy(policy.getName());
                        for (ServicePolicy<InterfaceServicePort> servicePolicyInterface : servicePolicyInterfaces) {
                            if (unselectedInterfaces.contains(servicePolicyInterface.getServicePort().getName())) {
                                okToRemove = false;
                                break;
                            }
                        }

                        // Teardown order: class, then policy, then ACL, service policies, monitor
                        // and record. The ACL and later steps run only when the class could be
                        // removed.
                        if (okToRemove) {
                            boolean okToRemoveClass = true;

                            // remove class here in case it was left over
                            if (cleanConfig.hasClass(classModel.getClazz().getName())) {
                                // The class is kept if any other policy in the clean config still
                                // lists it, because removing it would break that policy.
                                String className = classModel.getClazz().getName();
                                List<String> policyNames = cleanConfig.getPolicyNames();
                                for (String policyName : policyNames) {
                                    PolicyModel policyModel = cleanConfig.getPolicyModel(policyName);
                                    List<String> classNames = policyModel.getClassNames();
                                    if (classNames.contains(className) && !policy.getName().equals(policyName)) {
                                        okToRemoveClass = false;
                                        break;
                                    }
                                }
                                if (okToRemoveClass) { // remove class
                                    changer.performChange(opFactory.makeRemoveClassOp(classModel.getClazz().getName()));
                                }
                            }

                            // The policy is removed only if it existed before and is still in the
                            // working model; a policy already removed earlier in the run is
                            // skipped.
                            if (cleanConfig.hasPolicy(policy.getName()) && changer.getConfigModel().hasPolicy(policy.getName())) { // if the policy is still around
                                changer.performChange(opFactory.makeRemovePolicyOp(policy.getName()));
                            }

                            // When another policy still uses the class, the ACL, bindings, monitor
                            // and record all stay, since that class may still match on the ACL.
                            if (okToRemoveClass) {
                                if (isAclTemplate && cleanConfig.hasAcl(aclModel.getAcl().getId())) {
                                    changer.performChange(opFactory.makeRemoveAclOp(aclModel.getAcl().getId()));
                                }
                                // Each binding is removed only if both its policy and the binding
                                // itself are still in the working model, because removing the
                                // policy above may already have taken its bindings with it.
                                for (ServicePolicy<InterfaceServicePort> servicePolicyInterface : servicePolicyInterfaces) {
                                    if (changer.getConfigModel().hasPolicy(servicePolicyInterface.getPolicyName()) && changer.getConfigModel().hasServicePolicy(servicePolicyInterface)) { // may have had the policy removed above
                                        changer.performChange(opFactory.makeRemoveServicePolicyOp(servicePolicyInterface.getServicePort()));
                                    }
                                }

                                // No interface detach step is needed here because PERFMON monitors
                                // are reached through the policy, not attached to interfaces
                                // directly.
                                if (cleanConfig.hasFlowMonitor(fm.getName())) {
                                    changer.performChange(opFactory.makeRemoveFlowMonitorOp(fm));
                                }
                                if (cleanConfig.hasFlowRecordConfig(frc.getName())) {
                                    changer.performChange(opFactory.makeRemoveFlowRecordConfigOp(frc));
                                }

                                if (isDirectionalTemplate) {
                                    if (cleanConfig.hasFlowMonitor(fmOutput.getName())) {
                                        changer.performChange(opFactory.makeRemoveFlowMonitorOp(fmOutput));
                                    }
                                    if (cleanConfig.hasFlowRecordConfig(frcOutput.getName())) {
                                        changer.performChange(opFactory.makeRemoveFlowRecordConfigOp(frcOutput));
                                    }
                                }
                            }
                        }
                    }
                }

                //mace avc
                if (isAvcTemplate) {
                    // nothing is removed while an unselected interface still has mace enabled
                    for (String anInterface : unselectedInterfaces) {
                        // Any unselected interface with MACE still on blocks the whole AVC
                        // teardown, and with it the exporter removal below.
                        Interface interfac = cleanConfig.getInterface(anInterface);
                        boolean currentlyHasMaceEnabled = interfac.isMaceEnabled();
                        if (currentlyHasMaceEnabled) {
                            okToRemove = false;// someone might be using the policy on this interface
                            break;
                        }
                    }

                    // MACE is switched off on every interface in the clean config that has it on,
                    // before the class, policy, ACL, monitor and record are removed in the same
                    // order as for PERFMON.
                    if (okToRemove) {

                        for (String anInterface : cleanConfig.getInterfaceNames()) { // disable mace on all interfaces, it makes no sense without a monitor
                            if (cleanConfig.getInterface(anInterface).isMaceEnabled()) {
                                changer.performChange(opFactory.makeChangeMaceEnableOp(anInterface, false));
                            }
                        }

                        // Same shared-class check as the PERFMON teardown: the class and
                        // everything gated on it stay if another policy references the class.
                        boolean okToRemoveClass = true;
                        // remove class here in case it was left over
                        if (cleanConfig.hasClass(classModel.getClazz().getName())) {
                            String className = classModel.getClazz().getName();
                            List<String> policyNames = cleanConfig.getPolicyNames();
                            for (String policyName : policyNames) {
                                PolicyModel policyModel = cleanConfig.getPolicyModel(policyName);
                                List<String> classNames = policyModel.getClassNames();
                                if (classNames.contains(className) && !policy.getName().equals(policyName)) {
                                    okToRemoveClass = false;
                                    break;
                                }
                            }
                            if (okToRemoveClass) { // remove class
                                changer.performChange(opFactory.makeRemoveClassOp(classModel.getClazz().getName()));
                            }
                        }

                        // Removes the AVC or unified policy only if it was present before the run
                        // and has not already been removed by an earlier kind in this run.
                        if (cleanConfig.hasPolicy(policy.getName()) && changer.getConfigModel().hasPolicy(policy.getName())) { // if the policy is still around
                            changer.performChange(opFactory.makeRemovePolicyOp(policy.getName()));
                        }

                        // Unlike the PERFMON teardown, no service-policy bindings are removed
                        // here; only the ACL, monitor and record follow.
                        if (okToRemoveClass) {
                            if (isAclTemplate && cleanConfig.hasAcl(aclModel.getAcl().getId())) {
                                changer.performChange(opFactory.makeRemoveAclOp(aclModel.getAcl().getId()));
                            }

                            if (cleanConfig.hasFlowMonitor(fm.getName())) {
                                changer.performChange(opFactory.makeRemoveFlowMonitorOp(fm));
                            }
                            if (cleanConfig.hasFlowRecordConfig(frc.getName())) {
                                changer.performChange(opFactory.makeRemoveFlowRecordConfigOp(frc));
                            }

                            if (isDirectionalTemplate) {
                                if (cleanConfig.hasFlowMonitor(fmOutput.getName())) {
                                    changer.performChange(opFactory.makeRemoveFlowMonitorOp(fmOutput));
                                }
                                if (cleanConfig.hasFlowRecordConfig(frcOutput.getName())) {
                                    changer.performChange(opFactory.makeRemoveFlowRecordConfigOp(frcOutput));
                                }
                            }
                        }
                    }
                }


                // The exporter is shared by all kinds, so it is removed only when this kind's
                // teardown succeeded and the working model shows no complete set of template
                // objects for either of the other two kinds.
                if (okToRemove) {
                    // The name checked follows the current unified mode, so only the exporter
                    // matching that mode is a candidate for removal.
                    if (changer.getConfigModel().hasFlowExporter(fe.getName())) {
                        boolean okToRemoveExporter = false;
                        // Example: tearing down NORMAL while the working model still holds a
                        // complete PERFMON template keeps the exporter. A kind whose object set is
                        // incomplete, for example missing its policy, counts as absent and does
                        // not protect the exporter.
                        if (isFnfTemplate && !hasExistingFnfTemplateSettings(TemplateType.PERFMON, changer.getConfigModel(), isNbarCapable, serverAddress) && !hasExistingFnfTemplateSettings(TemplateType.AVC, changer.getConfigModel(), isNbarCapable, serverAddress)) {
                            okToRemoveExporter = true;
                        }
                        if (isPerfmonTemplate && !hasExistingFnfTemplateSettings(TemplateType.NORMAL, changer.getConfigModel(), isNbarCapable, serverAddress) && !hasExistingFnfTemplateSettings(TemplateType.AVC, changer.getConfigModel(), isNbarCapable, serverAddress)) {
                            okToRemoveExporter = true;
                        }
                        if (isAvcTemplate && !hasExistingFnfTemplateSettings(TemplateType.PERFMON, changer.getConfigModel(), isNbarCapable, serverAddress) && !hasExistingFnfTemplateSettings(TemplateType.NORMAL, changer.getConfigModel(), isNbarCapable, serverAddress)) {
                            okToRemoveExporter = true;
                        }

                        // Each kind tests the other two kinds, so the outcome does not depend on
                        // which kind is torn down last within a run.
                        if (okToRemoveExporter) {
                            changer.performChange(opFactory.makeRemoveFlowExporterOp(fe)); //make sure it is never left over if nothing else is using it
                        }
                    }
                }
            } else {
                // Exporter and record are submitted before the monitor that names them; each op is
                // add-or-edit, so merged and freshly built objects go through the same path.
                changer.performChange(opFactory.makeAddEditFlowExporterOp(fe));
                changer.performChange(opFactory.makeAddEditFlowRecordConfigOp(frc));
                changer.performChange(opFactory.makeAddEditFlowMonitorOp(fm));
                if (isDirectionalTemplate) {//the output objects are needed for directional templates
                    changer.performChange(opFactory.makeAddEditFlowRecordConfigOp(frcOutput));
                    changer.performChange(opFactory.makeAddEditFlowMonitorOp(fmOutput));
                }
            }
        } catch (InvalidChangeException ice) {
            // Changes already submitted before the failure are not undone here; the exception is
            // logged and returned in the result so the caller can report it.
            LOGGER.error("Unable to make changes to config model. ", ice);
            result.addInvalidChangeException(ice);
        }

        // For kinds that had nothing to add or remove, the result holds no exceptions.
        return result;
    }

    /**
     * CAT4500 may only monitor input; every other config type, including a null one, allows both
     * directions.
     */
    private static boolean allowsDirection(FnfConfigType fnfConfigType, InterfaceDirection direction) {
        if (FnfConfigType.CAT4500.equals(fnfConfigType)) {
            return InterfaceDirection.INPUT.equals(direction);
        }
        return true;
    }

    /**
     * Directional types use separate ingress and egress records and monitors for the NORMAL kind.
     */
    public static boolean isDirectionalFnfConfigType(FnfConfigType fnfConfigType) {
        return FnfConfigType.CAT3850.equals(fnfConfigType) || FnfConfigType.CAT9000.equals(fnfConfigType);
    }

    /**
     * Example: PERFMON on an NBAR-capable device matches by NBAR protocol instead of an ACL, so no
     * ACL is built or checked; AVC always uses an ACL.
     */
    private static boolean usesAcls(TemplateType templateType, boolean isNbarCapable) {
        return (TemplateType.PERFMON.equals(templateType) && !isNbarCapable) || TemplateType.AVC.equals(templateType);
    }

    /**
     * Builds the desired monitor for one kind and direction. Its record name comes from getFrc
     * called with the same arguments, so monitor and record names always pair up, and the exporter
     * name is taken from the passed exporter.
     */
    private static FlowMonitor getFm(TemplateType templateType, boolean isNbarCapable,
                                     FnfConfigType fnfConfigType, InterfaceDirection direction,
                                     FlowExporter fe, boolean shouldUseUnifiedPerfmon, boolean isIosXe) {
        FlowMonitor fm = null;
        String monitorName = null;
        String recordName = null;
        FlowMonitor.Type type = FlowMonitor.Type.NORMAL;
        boolean setFlowTimeouts = false;
        boolean setUpdateTimeouts = false;
        boolean setMaxEntries = false;
        // Applied only on the unified AVC path, which sets it to 6500 first.
        int maxEntries = 4096;

        if (TemplateType.NORMAL.equals(templateType)) {
            monitorName = MONITORNAME_BASE;
            //directional types (cat3850, cat9000) get ingress on input and egress on output, input-only types get ingress
            if ((isDirectionalFnfConfigType(fnfConfigType) && direction.equals(InterfaceDirection.INPUT))
                    || (!allowsDirection(fnfConfigType, InterfaceDirection.OUTPUT) && direction.equals(InterfaceDirection.INPUT))) {
                // Examples: NORMAL on CAT3850 with OUTPUT gives MONITORNAME_EGRESS; on CAT4500
                // with INPUT gives MONITORNAME_INGRESS; on CAT4500 with OUTPUT, neither condition
                // holds and the base name is kept because CAT4500 allows input; on any other type
                // the base name is kept.
                monitorName = MONITORNAME_INGRESS;
            } else if ((isDirectionalFnfConfigType(fnfConfigType) && direction.equals(InterfaceDirection.OUTPUT))
                    || (!allowsDirection(fnfConfigType, InterfaceDirection.INPUT) && direction.equals(InterfaceDirection.OUTPUT))) {
                monitorName = MONITORNAME_EGRESS;
            }
            type = FlowMonitor.Type.NORMAL;
            setFlowTimeouts = true;
        } else if (TemplateType.PERFMON.equals(templateType)) {
            monitorName = MONITORNAME_PERF;
            type = FlowMonitor.Type.PERFMON;
        } else if (TemplateType.AVC.equals(templateType)) {
            monitorName = MONITORNAME_AVC;
            // Unified AVC becomes a PERFMON-type monitor with a maximum entry count, while
            // non-unified AVC is a MACE monitor with an update timeout; PERFMON itself sets
            // neither.
            if (shouldUseUnifiedPerfmon) {
                type = FlowMonitor.Type.PERFMON;
                setUpdateTimeouts = false;
                setMaxEntries = true;
                maxEntries = 6500;
            } else {
                type = FlowMonitor.Type.MACE;
                setUpdateTimeouts = true;
            }
        }

        // The whole record is built just to read its name; null is handled even though getFrc
        // always returns an object.
        FlowRecordConfig frc = getFrc(templateType, isNbarCapable, fnfConfigType, direction, shouldUseUnifiedPerfmon, isIosXe);
        recordName = frc != null ? frc.getName() : null;

        fm = new FlowMonitor(monitorName);
        fm = fm.setDescription(DESCRIPTION);
        fm = fm.setFlowCacheType(FlowCache.Type.NORMAL);

        // Only NORMAL monitors get active and inactive timeouts (60 and 10).
        if (setFlowTimeouts) {
            fm = fm.setActiveTimeout(60);
            fm = fm.setInactiveTimeout(10);
        }
        if (setUpdateTimeouts) {
            fm = fm.setUpdateTimeout(1);
        }
        if (setMaxEntries) {
            fm = fm.setMaxEntries(maxEntries);
        }

        // Monitor type, record and exporter are set last, after the optional timeouts, on the same
        // returned copy.
        fm = fm.setMonitorType(type);
        fm = fm.setRecord(recordName);
        fm = fm.addExporter(fe.getName());

        return fm;
    }

    /**
     * Builds the exporter; only its name and export type depend on the unified flag, and the
     * template kind parameter does not change the result.
     */
    private static FlowExporter getFe(TemplateType templateType, boolean isNbarCapable, int netflowPort,
                                      Ipv4Address serverAddress, String sourceInterface, String vrf, boolean shouldUseUnifiedPerfmon) {
        FlowExporter fe = null;

        fe = new FlowExporter(shouldUseUnifiedPerfmon ? EXPORTERNAME_IPFIX : EXPORTERNAME_BASE);
        fe = fe.setDescription(DESCRIPTION);
        fe = fe.setDestination(serverAddress);
        fe = fe.setTransport("udp", netflowPort);

        // Null and empty source interface or VRF both mean the setting is left unset.
        if (sourceInterface != null && !sourceInterface.isEmpty()) {
            fe = fe.setSourceInterface(sourceInterface);
        }
        if (vrf != null && !vrf.isEmpty()) {
            fe = fe.setVrf(vrf);
        }
        fe = fe.setTemplateDataTimeout(DEFAULT_FNF_TEMPLATE_DATA_TIMEOUT);
        // Each option table is added with a null argument; the NBAR tables are added only on
        // capable devices, and unified mode adds the class, policy and VRF tables and switches the
        // export type to IPFIX.
        fe = fe.addOrReplaceOptionTable("interface-table", null); //always add
        if (isNbarCapable) {
            fe = fe.addOrReplaceOptionTable("application-table", null); //only on nbar capable
            fe = fe.addOrReplaceOptionTable("application-attributes", null); //same
        }
        if (shouldUseUnifiedPerfmon) {
            fe = fe.setExportType(FlowExporter.ExportType.IPFIX);
            fe = fe.addOrReplaceOptionTable("c3pl-class-table", null);
            fe = fe.addOrReplaceOptionTable("c3pl-policy-table", null);
            fe = fe.addOrReplaceOptionTable("vrf-table", null);
        }

        return fe;
    }

    /**
     * Builds the desired record: name and record type come from the kind, direction and config
     * type, and the field set from getFnfRecordFields with the same arguments.
     */
    private static FlowRecordConfig getFrc(TemplateType templateType, boolean isNbarCapable,
                                           FnfConfigType fnfConfigType, InterfaceDirection direction, boolean shouldUseUnifiedPerfmon, boolean isIosXe) {
        FlowRecordConfig frc = null;
        String recordName = null;
        FlowRecordConfig.Type recordType = FlowRecordConfig.Type.NORMAL;

        if (TemplateType.NORMAL.equals(templateType)) {
            recordName = RECORDNAME_BASE;
            //directional types (cat3850, cat9000) get ingress on input and egress on output, input-only types get ingress
            if ((isDirectionalFnfConfigType(fnfConfigType) && direction.equals(InterfaceDirection.INPUT))
                    || (!allowsDirection(fnfConfigType, InterfaceDirection.OUTPUT) && direction.equals(InterfaceDirection.INPUT))) {
                recordName = RECORDNAME_INGRESS;
            }
            // The two conditions cannot both hold for one direction, so this second check never
            // overrides an -INGRESS name chosen just above.
            if ((isDirectionalFnfConfigType(fnfConfigType) && direction.equals(InterfaceDirection.OUTPUT))
                    || (!allowsDirection(fnfConfigType, InterfaceDirection.INPUT) && direction.equals(InterfaceDirection.OUTPUT))) {
                recordName = RECORDNAME_EGRESS;
            }
        } else if (TemplateType.PERFMON.equals(templateType)) {
            recordName = RECORDNAME_PERF;
            recordType = FlowRecordConfig.Type.PERFMON;
        } else if (TemplateType.AVC.equals(templateType)) {
            recordName = RECORDNAME_AVC;
            // Non-unified AVC records are MACE type, unified ones PERFMON type; PERFMON records
            // are always PERFMON type, NORMAL always NORMAL.
            recordType = !shouldUseUnifiedPerfmon ? FlowRecordConfig.Type.MACE : FlowRecordConfig.Type.PERFMON;
        }

        frc = new FlowRecordConfig(recordName);
        frc = frc.setDescription(DESCRIPTION);
        frc = frc.setRecordType(recordType);
        // The list is converted to an immutable set, so duplicate field entries collapse into one.
        frc = frc.setFields(CollectionUtils.toImmutableSet(getFnfRecordFields(templateType, isNbarCapable, fnfConfigType, direction, shouldUseUnifiedPerfmon, isIosXe)));

        return frc;
    }

    /**
     * Returns the MATCH (key) and COLLECT fields for one record, split first by config type group
     * (CAT3850/CAT9000, CAT4500, all others) and then by kind. A kind that no branch covers yields
     * an empty list.
     */
    private static List<FnfRecordField> getFnfRecordFields(TemplateType templateType, boolean isNbarCapable,
                                                           FnfConfigType fnfConfigType, InterfaceDirection direction, boolean shouldUseUnifiedPerfmon, boolean isIosXe) {
        List<FnfRecordField> fields = new ArrayList<>();

        FnfRecordField.Type MATCH = FnfRecordField.Type.MATCH;
        FnfRecordField.Type COLLECT = FnfRecordField.Type.COLLECT;

        // On the directional types only the NORMAL fields depend on direction; the PERFMON and AVC
        // lists are the same for both directions.
        if (FnfConfigType.CAT3850.equals(fnfConfigType) || FnfConfigType.CAT9000.equals(fnfConfigType)) {
            if (TemplateType.NORMAL.equals(templateType)) {
                String input = "interface input";
                String output = "interface output";
                // Example: for INPUT the record keys on "interface input" and collects "interface
                // output"; for OUTPUT the two swap, so each directional record keys on its own
                // side.
                String interfaceMatch = InterfaceDirection.INPUT.equals(direction) ? input : output;
                String interfaceCollect = InterfaceDirection.INPUT.equals(direction) ? output : input;

                // key blocks
                fields.add(FnfRecordField.make(MATCH, "ipv4 protocol"));
                fields.add(FnfRecordField.make(MATCH, "ipv4 source address"));
                fields.add(FnfRecordField.make(MATCH, "ipv4 destination address"));
                fields.add(FnfRecordField.make(MATCH, "transport source-port"));
                fields.add(FnfRecordField.make(MATCH, "transport destination-port"));
                fields.add(FnfRecordField.make(MATCH, "flow direction"));
                fields.add(FnfRecordField.make(MATCH, interfaceMatch));

                // collected
                fields.add(FnfRecordField.make(COLLECT, "transport tcp flags"));
                fields.add(FnfRecordField.make(COLLECT, interfaceCollect));
                fields.add(FnfRecordField.make(COLLECT, "counter bytes long"));
                fields.add(FnfRecordField.make(COLLECT, "counter packets long"));
                fields.add(FnfRecordField.make(COLLECT, "counter bytes layer2 long"));
            } else if (TemplateType.PERFMON.equals(templateType)) {
                // key blocks
                fields.add(FnfRecordField.make(MATCH, "ipv4 protocol"));
                fields.add(FnfRecordField.make(MATCH, "ipv4 source address"));
                fields.add(FnfRecordField.make(MATCH, "ipv4 destination address"));
                fields.add(FnfRecordField.make(MATCH, "transport source-port"));
                fields.add(FnfRecordField.make(MATCH, "transport destination-port"));
                fields.add(FnfRecordField.make(MATCH, "transport rtp ssrc"));
                fields.add(FnfRecordField.make(MATCH, "flow direction"));

                // collected
                fields.add(FnfRecordField.make(COLLECT, "ipv4 dscp"));
                fields.add(FnfRecordField.make(COLLECT, "ipv4 ttl"));
                fields.add(FnfRecordField.make(COLLECT, "transport packets expected counter"));
                fields.add(FnfRecordField.make(COLLECT, "transport packets lost counter"));
                fields.add(FnfRecordField.make(COLLECT, "transport packets lost rate"));
                fields.add(FnfRecordField.make(COLLECT, "transport rtp jitter mean"));
                fields.add(FnfRecordField.make(COLLECT, "transport rtp jitter maximum"));
                fields.add(FnfRecordField.make(COLLECT, "interface input"));
                fields.add(FnfRecordField.make(COLLECT, "interface output"));
                // The application name is collected only when the device is NBAR capable.
                if (isNbarCapable) {
                    fields.add(FnfRecordField.make(COLLECT, "application name"));
                }
            } else if (TemplateType.AVC.equals(templateType)) {
                // no key blocks

                // collected
                fields.add(FnfRecordField.make(COLLECT, "ipv4 dscp"));
                fields.add(FnfRecordField.make(COLLECT, "interface input"));
                fields.add(FnfRecordField.make(COLLECT, "interface output"));
                fields.add(FnfRecordField.make(COLLECT, "application name"));
                fields.add(FnfRecordField.make(COLLECT, "counter client bytes"));
                fields.add(FnfRecordField.make(COLLECT, "counter server bytes"));
                fields.add(FnfRecordField.make(COLLECT, "counter client packets"));
                fields.add(FnfRecordField.make(COLLECT, "counter server packets"));
                fields.add(FnfRecordField.make(COLLECT, "art all"));
            }
        } else if (FnfConfigType.CAT4500.equals(fnfConfigType)) {
            // CAT4500 NORMAL keys on the input interface only and uses the plain (not long) byte
            // and packet counters.
            if (TemplateType.NORMAL.equals(templateType)) {
                // key blocks
                fields.add(FnfRecordField.make(MATCH, "ipv4 protocol"));
                fields.add(FnfRecordField.make(MATCH, "ipv4 source address"));
                fields.add(FnfRecordField.make(MATCH, "ipv4 destination address"));
                fields.add(FnfRecordField.make(MATCH, "transport source-port"));
                fields.add(FnfRecordField.make(MATCH, "transport destination-port"));
                fields.add(FnfRecordField.make(MATCH, "interface input"));

                // collected
                fields.add(FnfRecordField.make(COLLECT, "ipv4 dscp"));
                fields.add(FnfRecordField.make(COLLECT, "transport tcp flags"));
                fields.add(FnfRecordField.make(COLLECT, "interface output"));
                fields.add(FnfRecordField.make(COLLECT, "counter bytes"));
                fields.add(FnfRecordField.make(COLLECT, "counter packets"));
                fields.add(FnfRecordField.make(COLLECT, "timestamp sys-uptime first"));
                fields.add(FnfRecordField.make(COLLECT, "timestamp sys-uptime last"));

            } else if (TemplateType.PERFMON.equals(templateType)) {
                // key blocks
                fields.add(FnfRecordField.make(MATCH, "ipv4 protocol"));
                fields.add(FnfRecordField.make(MATCH, "ipv4 source address"));
                fields.add(FnfRecordField.make(MATCH, "ipv4 destination address"));
                fields.add(FnfRecordField.make(MATCH, "transport source-port"));
                fields.add(FnfRecordField.make(MATCH, "transport destination-port"));
                fields.add(FnfRecordField.make(MATCH, "transport rtp ssrc"));

                // collected
                fields.add(FnfRecordField.make(COLLECT, "ipv4 dscp"));
                fields.add(FnfRecordField.make(COLLECT, "ipv4 ttl"));
                fields.add(FnfRecordField.make(COLLECT, "transport packets expected counter"));
                fields.add(FnfRecordField.make(COLLECT, "transport packets lost counter"));
                fields.add(FnfRecordField.make(COLLECT, "transport packets lost rate"));
                fields.add(FnfRecordField.make(COLLECT, "transport rtp jitter mean"));
                fields.add(FnfRecordField.make(COLLECT, "transport rtp jitter maximum"));
                fields.add(FnfRecordField.make(COLLECT, "interface input"));
                fields.add(FnfRecordField.make(COLLECT, "interface output"));
                if (isNbarCapable) {
                    fields.add(FnfRecordField.make(COLLECT, "application name"));
                }
            } else if (TemplateType.AVC.equals(templateType)) {
                // no key blocks

                // collected
                fields.add(FnfRecordField.make(COLLECT, "ipv4 dscp"));
                fields.add(FnfRecordField.make(COLLECT, "interface input"));
                fields.add(FnfRecordField.make(COLLECT, "interface output"));
                fields.add(FnfRecordField.make(COLLECT, "application name"));
                fields.add(FnfRecordField.make(COLLECT, "counter client bytes"));
                fields.add(FnfRecordField.make(COLLECT, "counter server bytes"));
                fields.add(FnfRecordField.make(COLLECT, "counter client packets"));
                fields.add(FnfRecordField.make(COLLECT, "counter server packets"));
                fields.add(FnfRecordField.make(COLLECT, "art all"));
            }
        } else {
            // The last group covers every config type other than CAT3850, CAT9000 and CAT4500,
            // including CAT6500, which differs only where checked explicitly below.
            if (TemplateType.NORMAL.equals(templateType)) {
                // key blocks
                fields.add(FnfRecordField.make(MATCH, "ipv4 protocol"));
                fields.add(FnfRecordField.make(MATCH, "ipv4 source address"));
                fields.add(FnfRecordField.make(MATCH, "ipv4 destination address"));
                fields.add(FnfRecordField.make(MATCH, "transport source-port"));
                fields.add(FnfRecordField.make(MATCH, "transport destination-port"));
                fields.add(FnfRecordField.make(MATCH, "interface input"));
                fields.add(FnfRecordField.make(MATCH, "flow direction"));
                fields.add(FnfRecordField.make(MATCH, "routing vrf input"));
                // With NBAR on IOS XE the application name becomes a key field; on other systems
                // it is collected instead.
                if (isNbarCapable) {
                    if (isIosXe) {
                        fields.add(FnfRecordField.make(MATCH, "application name account-on-resolution"));
                    } else {
                        fields.add(FnfRecordField.make(COLLECT, "application name"));
                    }
                }

                //collected
                fields.add(FnfRecordField.make(COLLECT, "routing source as"));
                fields.add(FnfRecordField.make(COLLECT, "routing destination as"));
                fields.add(FnfRecordField.make(COLLECT, "routing next-hop address ipv4"));
                // CAT6500 records omit DSCP and IP id; every other type in this group collects
                // them.
                if (!FnfConfigType.CAT6500.equals(fnfConfigType)) {//not collected on 6500
                    fields.add(FnfRecordField.make(COLLECT, "ipv4 dscp"));
                    fields.add(FnfRecordField.make(COLLECT, "ipv4 id"));
                }
                fields.add(FnfRecordField.make(COLLECT, "ipv4 source prefix"));
                fields.add(FnfRecordField.make(COLLECT, "ipv4 source mask"));
                fields.add(FnfRecordField.make(COLLECT, "ipv4 destination mask"));
                fields.add(FnfRecordField.make(COLLECT, "transport tcp flags"));
                fields.add(FnfRecordField.make(COLLECT, "interface output"));
                fields.add(FnfRecordField.make(COLLECT, "counter bytes"));
                fields.add(FnfRecordField.make(COLLECT, "counter packets"));
                fields.add(FnfRecordField.make(COLLECT, "timestamp sys-uptime first"));
                fields.add(FnfRecordField.make(COLLECT, "timestamp sys-uptime last"));
                // Unified mode adds HTTP host and SSL common-name collection to NORMAL records.
                if (shouldUseUnifiedPerfmon) { //http host and SSL common name
                    fields.add(FnfRecordField.make(COLLECT, "application http host"));
                    fields.add(FnfRecordField.make(COLLECT, "application ssl common-name"));
                }
            } else if (TemplateType.PERFMON.equals(templateType)) {
                // key blocks
                fields.add(FnfRecordField.make(MATCH, "ipv4 protocol"));
                fields.add(FnfRecordField.make(MATCH, "ipv4 source address"));
                fields.add(FnfRecordField.make(MATCH, "ipv4 destination address"));
                fields.add(FnfRecordField.make(MATCH, "transport source-port"));
                fields.add(FnfRecordField.make(MATCH, "transport destination-port"));
                fields.add(FnfRecordField.make(MATCH, "transport rtp ssrc"));
                fields.add(FnfRecordField.make(MATCH, "flow direction"));
                fields.add(FnfRecordField.make(MATCH, "routing vrf input"));
                // PERFMON keys on the application name only on NBAR-capable devices.
                if (isNbarCapable) {
                    fields.add(FnfRecordField.make(MATCH, "application name account-on-resolution"));
                }

                // collected
                if (!FnfConfigType.CAT6500.equals(fnfConfigType)) {//not collected on 6500
                    fields.add(FnfRecordField.make(COLLECT, "ipv4 dscp"));
                }
                fields.add(FnfRecordField.make(COLLECT, "ipv4 ttl"));
                fields.add(FnfRecordField.make(COLLECT, "transport packets expected counter"));
                fields.add(FnfRecordField.make(COLLECT, "transport packets lost counter"));
                fields.add(FnfRecordField.make(COLLECT, "transport packets lost rate"));
                fields.add(FnfRecordField.make(COLLECT, "transport rtp jitter mean"));
                fields.add(FnfRecordField.make(COLLECT, "transport rtp jitter maximum"));
                fields.add(FnfRecordField.make(COLLECT, "interface input"));
                fields.add(FnfRecordField.make(COLLECT, "interface output"));
                fields.add(FnfRecordField.make(COLLECT, "transport rtp payload-type"));
            } else if (TemplateType.AVC.equals(templateType)) {
                // Non-unified AVC gets a collect-only record like the other groups, with DSCP left
                // out on CAT6500; unified AVC gets a keyed connection record instead.
                if (!shouldUseUnifiedPerfmon) {
                    // no key blocks

                    // collected
                    if (!FnfConfigType.CAT6500.equals(fnfConfigType)) {//not collected on 6500
                        fields.add(FnfRecordField.make(COLLECT, "ipv4 dscp"));
                    }
                    fields.add(FnfRecordField.make(COLLECT, "interface input"));
                    fields.add(FnfRecordField.make(COLLECT, "interface output"));
                    fields.add(FnfRecordField.make(COLLECT, "application name"));
                    fields.add(FnfRecordField.make(COLLECT, "counter client bytes"));
                    fields.add(FnfRecordField.make(COLLECT, "counter server bytes"));
                    fields.add(FnfRecordField.make(COLLECT, "counter client packets"));
                    fields.add(FnfRecordField.make(COLLECT, "counter server packets"));
                    fields.add(FnfRecordField.make(COLLECT, "art all"));
                } else {
                    //keys block
                    fields.add(FnfRecordField.make(MATCH, "routing vrf input"));
                    // The unified record is keyed per connection (VRF, protocol, application,
                    // client and server addresses and server port); "application http uri
                    // statistics" is collected only when not IOS XE.
                    fields.add(FnfRecordField.make(MATCH, "ipv4 protocol"));
                    fields.add(FnfRecordField.make(MATCH, "application name account-on-resolution"));
                    fields.add(FnfRecordField.make(MATCH, "connection client ipv4 address"));
                    fields.add(FnfRecordField.make(MATCH, "connection server ipv4 address"));
                    fields.add(FnfRecordField.make(MATCH, "connection server transport port"));

                    //collection block
                    fields.add(FnfRecordField.make(COLLECT, "ipv4 dscp"));
                    fields.add(FnfRecordField.make(COLLECT, "ipv4 ttl"));
                    fields.add(FnfRecordField.make(COLLECT, "ipv4 source address"));
                    fields.add(FnfRecordField.make(COLLECT, "ipv4 destination address"));
                    fields.add(FnfRecordField.make(COLLECT, "interface input"));
                    fields.add(FnfRecordField.make(COLLECT, "interface output"));
                    fields.add(FnfRecordField.make(COLLECT, "connection initiator"));
                    fields.add(FnfRecordField.make(COLLECT, "connection new-connections"));
                    if (!isIosXe) { // not collected on IOS XE
                        fields.add(FnfRecordField.make(COLLECT, "application http uri statistics"));
                    }
                    fields.add(FnfRecordField.make(COLLECT, "connection delay response to-server sum"));
                    fields.add(FnfRecordField.make(COLLECT, "connection server counter responses"));
                    fields.add(FnfRecordField.make(COLLECT, "connection delay response to-server histogram late"));
                    fields.add(FnfRecordField.make(COLLECT, "connection delay network to-server sum"));
                    fields.add(FnfRecordField.make(COLLECT, "connection delay network to-client sum"));
                    fields.add(FnfRecordField.make(COLLECT, "connection delay network client-to-server sum"));
                    fields.add(FnfRecordField.make(COLLECT, "connection delay application sum"));
                    fields.add(FnfRecordField.make(COLLECT, "connection delay response client-to-server sum"));
                    fields.add(FnfRecordField.make(COLLECT, "connection client counter packets retransmitted"));
                    fields.add(FnfRecordField.make(COLLECT, "application http host"));
                    fields.add(FnfRecordField.make(COLLECT, "application ssl common-name"));
                    fields.add(FnfRecordField.make(COLLECT, "connection delay network to-client num-samples"));
                    fields.add(FnfRecordField.make(COLLECT, "connection delay network to-server num-samples"));
                    fields.add(FnfRecordField.make(COLLECT, "connection delay network client-to-server num-samples"));
                }
            }
        }

        return fields;
    }

    /**
     * Returns null for NORMAL and whenever usesAcls is false. Otherwise it returns a named
     * extended ACL holding one permit rule with no source or destination address restriction, for
     * UDP on PERFMON and TCP on AVC, with protocol numbers looked up by name through
     * ParseAclUtils.
     */
    private static AclModel getAclModel(TemplateType templateType, boolean isNbarCapable) {
        if (!templateType.usesQos()) {
            return null;
        }
        if (!usesAcls(templateType, isNbarCapable)) {
            return null;
        }

        AclModel model = null;
        String aclName = null;
        List<AclCommand> aclCommands = new ArrayList<>();
        AclRule rule = null;
        Ipv4WildcardAddress src = new Ipv4WildcardAddress(); // no address
        Ipv4WildcardAddress dst = new Ipv4WildcardAddress(); // no address
        IpProtocol ipProtocol = null;
        if (TemplateType.PERFMON.equals(templateType)) {
            aclName = ACLNAME_PERF;
            ipProtocol = new IpProtocol(ParseAclUtils.getProtocolNumber("udp"));
        } else if (TemplateType.AVC.equals(templateType)) {
            aclName = ACLNAME_AVC;
            ipProtocol = new IpProtocol(ParseAclUtils.getProtocolNumber("tcp"));
        }
        // Every optional rule part is null, so the rule restricts only by protocol.
        rule = new AclRule(true, src, dst, ipProtocol, null, null, null, null, null, null, null, null, null); // permit src dst
        aclCommands.add(rule);

        Acl acl = new Acl(aclName, Acl.Type.NAMED_EXTENDED);

        model = new AclModel(acl, aclCommands);

        return model;
    }

    /**
     * Returns null for NORMAL. The class is match-any, and its match statements come from the ACL
     * for ACL-based kinds, or from RTP and protocol matches for PERFMON with NBAR.
     */
    private static ClassModel getClassModel(TemplateType templateType, boolean isNbarCapable) {
        if (!templateType.usesQos()) {
            return null;
        }

        ClassModel model = null;
        String className = null;

        List<MatchStatement> matches = new ArrayList<>();
        MatchStatement match;
        // The ACL model is rebuilt here so the access-group match refers to exactly the ACL name
        // that getAclModel produces for applyFnfInternal2.
        AclModel aclModel = usesAcls(templateType, isNbarCapable) ? getAclModel(templateType, isNbarCapable) : null;

        if (TemplateType.PERFMON.equals(templateType)) {
            className = CLASSNAME_PERF;
            // Example: PERFMON without NBAR matches on the ACL; with NBAR it matches all RTP
            // payload types or the telepresence-media protocol, either one being enough under
            // match-any.
            if (usesAcls(templateType, isNbarCapable)) {
                match = new AccessGroupNameMatch(true, aclModel.getAcl().getId());
                matches.add(match);
            } else {
                match = new RtpProtocolMatch(true, RtpProtocolMatch.RtpPayloadType.ALL, "");
                MatchStatement teleprescence = new ProtocolMatch(true, "telepresence-media");
                matches.add(match);
                matches.add(teleprescence);
            }
        } else if (TemplateType.AVC.equals(templateType)) {
            className = CLASSNAME_AVC;
            if (usesAcls(templateType, isNbarCapable)) {
                match = new AccessGroupNameMatch(true, aclModel.getAcl().getId());
                matches.add(match);
            }
        }

        // The class always gets the shared description and match-any semantics, whatever its match
        // statements are.
        com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class(className, DESCRIPTION, MatchInfo.MATCH_ANY);

        model = new ClassModel(clazz, matches);

        return model;
    }

    /**
     * Returns null for NORMAL. Non-unified PERFMON uses POLICYNAME_PERF, non-unified AVC uses the
     * fixed AVC name with the MACE policy-map type, and in unified mode both kinds share
     * POLICYNAME_UNIFIED of PERFMON type.
     */
    private static Policy getPolicy(TemplateType templateType, boolean shouldUseUnifiedPerfmon) {
        if (!templateType.usesQos()) {
            return null;
        }

        Policy policy = null;

        if (!shouldUseUnifiedPerfmon && TemplateType.PERFMON.equals(templateType)) {
            policy = new Policy(POLICYNAME_PERF, DESCRIPTION, PolicyMapType.PERFMON);
        } else if (!shouldUseUnifiedPerfmon && TemplateType.AVC.equals(templateType)) {
            policy = new Policy(POLICYNAME_AVC, DESCRIPTION, PolicyMapType.MACE);
        } else if (shouldUseUnifiedPerfmon && (TemplateType.PERFMON.equals(templateType) || TemplateType.AVC.equals(templateType))) {
            policy = new Policy(POLICYNAME_UNIFIED, DESCRIPTION, PolicyMapType.PERFMON);
        }

        return policy;
    }

    /**
     * Returns null for NORMAL, otherwise one mapping from this kind's policy to its class; in
     * unified mode PERFMON and AVC each map a different class into the same unified policy.
     */
    private static List<Mapping> getMappings(TemplateType templateType, boolean isNbarCapable, boolean shouldUseUnifiedPerfmon) {
        if (!templateType.usesQos()) {
            return null;
        }

        Policy pol = getPolicy(templateType, shouldUseUnifiedPerfmon);
        ClassModel classModel = getClassModel(templateType, isNbarCapable);

        List<Mapping> mappings = new ArrayList<>();

        if (TemplateType.PERFMON.equals(templateType)) {
            Mapping aMap = new Mapping(pol.getName(), classModel.getClazz().getName());
            mappings.add(aMap);
        } else if (TemplateType.AVC.equals(templateType)) {
            Mapping aMap = new Mapping(pol.getName(), classModel.getClazz().getName());
            mappings.add(aMap);
        }

        return mappings;
    }

    /**
     * True only when the model holds a complete set of this kind's objects and the interface is
     * attached to them. QoS kinds check policy bindings (plus MACE for AVC); NORMAL checks monitor
     * memberships. Null or empty interface names return false at once.
     */
    public static boolean interfaceHasFnfTemplateSetting(TemplateType templateType, String anInterface, ConfigModel model, boolean isNbarCapable, Ipv4Address exporterDestinationAddress, FnfConfigType fnfConfigType) {
        if (anInterface == null || anInterface.isEmpty()) {
            return false;
        }
        // The NBAR flag matters here because it decides whether an ACL is required for the
        // template to count as present.
        if (!hasExistingFnfTemplateSettings(templateType, model, isNbarCapable, exporterDestinationAddress)) {
            return false; // interface should not have it if there isn't an FNF config!
        }

        try {
            if (templateType.usesQos()) {
                // Only the first recognised policy in model order decides for PERFMON. For AVC, a
                // recognised policy decides only when the interface exists in the model; otherwise
                // the loop moves on to the next recognised policy.
                for (Policy policy : model.getPolicies()) {
                    if (isValidTemplateForType(templateType, policy)) {
                        if (TemplateType.PERFMON.equals(templateType)) {
                            return model.getServicePolicyInterfaceNamesForPolicy(policy.getName()).contains(anInterface);
                        } else if (TemplateType.AVC.equals(templateType) && model.hasInterface(anInterface)) { // if nothing with this name exists, result is false
                            // Example: an interface with MACE enabled counts as carrying the AVC
                            // template even if no service policy binds the AVC or unified policy
                            // to it.
                            return model.getInterface(anInterface).isMaceEnabled() || model.getServicePolicyInterfaceNamesForPolicy(policy.getName()).contains(anInterface);
                        }
                    }
                }
                return false; // interface is not present on valid policy config
            } else {
                // The first monitor recognised as this kind decides. On a directional config both
                // -INGRESS and -EGRESS monitors are recognised, and only whichever comes first in
                // the model's order is checked.
                for (FlowMonitor fm : model.getFlowMonitors()) {
                    if (isValidTemplateForType(templateType, fm)) {
                        return fm.getIngressMonitoredInterfaces().contains(anInterface) || fm.getEgressMonitoredInterfaces().contains(anInterface);
                    }
                }
                return false; // interface is not present on valid flow monitor config
            }
        } catch (NoSuchObjectException nsoe) {
            return false;
        }
    }

    /**
     * Collection-based variant: tests each collection with isValidTemplateForType and requires at
     * least one recognised record, exporter and monitor. QoS kinds also need a recognised ACL (or
     * NBAR capability where no ACL is used), class and policy.
     */
    public static boolean hasExistingFnfTemplateSettings(TemplateType templateType, Collection<FlowRecordConfig> frcs, Collection<FlowExporter> fes, Collection<FlowMonitor> fms, Collection<Acl> acls, Collection<com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classes, Collection<Policy> policies, boolean isNbarCapable, Ipv4Address exporterDestinationAddress) {
        boolean hasFlowObjects = false;
        boolean hasQosObjects = false;

        boolean hasFrc = false;
        for (FlowRecordConfig frc : frcs) {
            if (isValidTemplateForType(templateType, frc)) {
                hasFrc = true;
                break;
            }
        }

        boolean hasFe = false;
        for (FlowExporter fe : fes) {
            if (isValidTemplateForType(templateType, fe)) {
                hasFe = true;
                break;
            }
        }

        boolean hasFm = false;
        for (FlowMonitor fm : fms) {
            if (isValidTemplateForType(templateType, fm)) {
                hasFm = true;
                break;
            }
        }
        // All three flow objects must be present; a template missing any one of them counts as
        // absent.
        hasFlowObjects = hasFrc && hasFe && hasFm;

        if (!templateType.usesQos()) {
            return hasFlowObjects;
        }

        boolean hasAcl = false;
        if (usesAcls(templateType, isNbarCapable)) {
            for (Acl acl : acls) {
                if (isValidTemplateForType(templateType, acl)) {
                    hasAcl = true;
                    break;
                }
            }
        } else {
            // Where the kind uses no ACL (PERFMON with NBAR), NBAR capability satisfies the ACL
            // requirement, so this is always true on that path.
            hasAcl = isNbarCapable;
        }

        boolean hasClass = false;
        for (com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz : classes) {
            if (isValidTemplateForType(templateType, clazz)) {
                hasClass = true;
                break;
            }
        }

        boolean hasPolicy = false;
        for (Policy policy : policies) {
            if (isValidTemplateForType(templateType, policy)) {
                hasPolicy = true;
                break;
            }
        }

        // Example: PERFMON on an NBAR-capable device with record, exporter, monitor, class and
        // policy present returns true even though no ACL exists.
        hasQosObjects = hasAcl && hasClass && hasPolicy;
        return hasFlowObjects && hasQosObjects;
    }

    /**
     * Model-based variant: looks each supported name up in the model and treats
     * NoSuchObjectException as absence. A null model returns false. The required pieces and the
     * NBAR rule are the same as in the collection-based overload.
     */
    public static boolean hasExistingFnfTemplateSettings(TemplateType templateType, ConfigModel model, boolean isNbarCapable, Ipv4Address exporterDestinationAddress) {
        if (model == null) {
            return false;
        }

        boolean hasFlowObjects = false;
        boolean hasQosObjects = false;

        boolean hasFrc = false;
        // Any one supported name is enough; for NORMAL, a config holding only RECORDNAME_INGRESS
        // satisfies the record check.
        for (String frcName : SUPPORTED_RECORD_NAMES_MAP.get(templateType)) {
            try {
                FlowRecordConfig frc = model.getFlowRecordConfig(frcName);
                hasFrc = true;
                break;
            } catch (NoSuchObjectException nsoe) {
                // keep checking
            }
        }

        boolean hasFe = false;
        for (String name : SUPPORTED_EXPORTER_NAMES_MAP.get(templateType)) {
            try {
                FlowExporter fe = model.getFlowExporter(name);
                hasFe = true;
                break;
            } catch (NoSuchObjectException nsoe) {
                // keep checking
            }
        }

        boolean hasFm = false;
        for (String name : SUPPORTED_MONITOR_NAMES_MAP.get(templateType)) {
            try {
                FlowMonitor fm = model.getFlowMonitor(name);
                hasFm = true;
                break;
            } catch (NoSuchObjectException nsoe) {
                // keep checking
            }
        }
        hasFlowObjects = hasFrc && hasFe && hasFm;
        if (!templateType.usesQos()) {
            return hasFlowObjects;
        }

        // NOTE: not using the isValid method - relying on hard-coded naming when making QoS service etc.

        boolean hasAcl = false;
        if (usesAcls(templateType, isNbarCapable)) {
            for (String name : SUPPORTED_ACL_NAMES_MAP.get(templateType)) {
                try {
                    Acl acl = model.getAcl(name);
                    hasAcl = true;
                    break;
                } catch (NoSuchObjectException nsoe) {
                    // keep checking
                }
            }
        } else {
            // Same rule as the other overload: NBAR capability stands in for the ACL when the kind
            // does not use one.
            hasAcl = isNbarCapable;
        }

        boolean hasClass = false;
        for (String name : SUPPORTED_CLASS_NAMES_MAP.get(templateType)) {
            try {
                com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = model.getClass(name);
                hasClass = true;
                break;
            } catch (NoSuchObjectException nsoe) {
                // keep checking
            }
        }

        boolean hasPolicy = false;
        for (String name : SUPPORTED_POLICY_NAMES_MAP.get(templateType)) {
            try {
                Policy policy = model.getPolicy(name);
                hasPolicy = true;
                break;
            } catch (NoSuchObjectException nsoe) {
                // keep checking
            }
        }

        hasQosObjects = hasAcl && hasClass && hasPolicy;
        return hasFlowObjects && hasQosObjects;
    }

    /**
     * An interface has custom flow settings when it is attached to any monitor whose name no
     * template kind recognises, in either direction; if the model has no custom record, exporter
     * or monitor at all, the answer is false without scanning.
     */
    public static boolean interfaceHasCustomFnfSetting(String anInterface, ConfigModel model) {
        if (!hasCustomFnfSettings(model)) {
            return false; // interface should not have it if there isn't any custom FNF config at all!
        }

        List<String> customFnfInterfaces = new ArrayList<>();
        // Template monitors are skipped, so an interface attached only to template monitors is not
        // reported as custom.
        for (FlowMonitor flowMonitor : model.getFlowMonitors()) {
            if (!isValidTemplateObject(flowMonitor)) {
                for (String anInterfaceIngress : flowMonitor.getIngressMonitoredInterfaces()) {
                    if (!customFnfInterfaces.contains(anInterfaceIngress)) {
                        customFnfInterfaces.add(anInterfaceIngress);
                    }
                }
                for (String anInterfaceEgress : flowMonitor.getEgressMonitoredInterfaces()) {
                    if (!customFnfInterfaces.contains(anInterfaceEgress)) {
                        customFnfInterfaces.add(anInterfaceEgress);
                    }
                }
            }
        }

        return customFnfInterfaces.contains(anInterface);
    }

    /**
     * Custom settings are any record, exporter or monitor whose name no template kind recognises.
     */
    public static boolean hasCustomFnfSettings(ConfigModel model) {
        return hasCustomFnfSettings(model.getFlowRecordConfigs(), model.getFlowExporters(), model.getFlowMonitors());
    }

    /**
     * True as soon as any one of the three collections holds a non-template object; ACLs, classes
     * and policies are not considered.
     */
    public static boolean hasCustomFnfSettings(Collection<FlowRecordConfig> frcs, Collection<FlowExporter> fes, Collection<FlowMonitor> fms) {
        boolean customRecordPresent = false;
        boolean customExporterPresent = false;
        boolean customMonitorPresent = false;

        for (FlowRecordConfig flowRecord : frcs) {
            if (!isValidTemplateObject(flowRecord)) {
                customRecordPresent = true;
                break;
            }
        }

        for (FlowExporter flowExporter : fes) {
            if (!isValidTemplateObject(flowExporter)) {
                customExporterPresent = true;
                break;
            }
        }

        for (FlowMonitor flowMonitor : fms) {
            if (!isValidTemplateObject(flowMonitor)) {
                customMonitorPresent = true;
                break;
            }
        }

        return customRecordPresent || customExporterPresent || customMonitorPresent;
    }

    /**
     * Only CAT6500 gets the additional mls netflow commands in applyTnfInternal.
     */
    public static boolean isMlsNetflowCapableConfigType(FnfConfigType fnfConfigType) {
        return FnfConfigType.CAT6500.equals(fnfConfigType);
    }

    /**
     * Public entry for traditional NetFlow; it forwards every argument unchanged to
     * applyTnfInternal.
     */
    public static FnfTemplateConfigResult applyTnf(ConfigChanger changer, List<String> tnfEnableInterfaces, FlowExportConfiguration flowExport,
                                                   int netflowPort, Ipv4Address serverAddress, String sourceInterface,
                                                   FnfConfigType fnfConfigType, List<String> selectedInterfaces, String systemName) {
        return applyTnfInternal(changer, tnfEnableInterfaces, flowExport, netflowPort, serverAddress, sourceInterface, fnfConfigType, selectedInterfaces, systemName);
    }

    /**
     * Makes the device's ingress and egress NetFlow interfaces match tnfEnableInterfaces within
     * the selected interfaces, and sets the export destination, export version, cache timeouts and
     * source interface. Nothing changes unless interfaces or destination differ from the clean
     * config. An empty list removes our export destination. A third export destination is never
     * added; that case is reported in the result instead.
     */
    private static FnfTemplateConfigResult applyTnfInternal(ConfigChanger changer, List<String> tnfEnableInterfaces,
                                                            FlowExportConfiguration flowExport, int netflowPort, Ipv4Address serverAddress,
                                                            String sourceInterface, FnfConfigType fnfConfigType,
                                                            List<String> selectedInterfaces, String systemName) {
        FnfTemplateConfigResult result = new FnfTemplateConfigResult(false);

        ConfigModel cleanConfig = changer.getCleanConfigModel();
        // Current state is read from the clean config so later decisions compare against what
        // existed before this run.
        List<String> tnfCurrIngressInterfaces = cleanConfig.getNetFlowIngressEnabledInterfaces();
        List<String> tnfCurrEgressInterfaces = cleanConfig.getNetFlowEgressEnabledInterfaces();
        List<ImmutablePair<Ipv4Address, Integer>> netflowExportDestinations = cleanConfig.getNetFlowExportDestinations();

        // Consistency is set equality through containsAll in both directions. Example: requested
        // [A, B] with current ingress [A, B] and egress [A] is ingress-consistent but
        // egress-inconsistent, so changes follow.
        boolean ingressSettingsConsistent = tnfEnableInterfaces.containsAll(tnfCurrIngressInterfaces) && tnfCurrIngressInterfaces.containsAll(tnfEnableInterfaces);
        boolean egressSettingsConsistent = tnfEnableInterfaces.containsAll(tnfCurrEgressInterfaces) && tnfCurrEgressInterfaces.containsAll(tnfEnableInterfaces);
        boolean netflowExportConsistent = true;
        Ipv4Address newExportIp = serverAddress;
        int newExportPort = netflowPort;
        // The replicator export type overrides only the port, the custom type overrides address
        // and port, and any other type keeps the given values. The destination is compared only
        // when interfaces are requested and an export configuration was supplied.
        if (!tnfEnableInterfaces.isEmpty() && flowExport != null) {
            switch (flowExport.getFlowExportConfigType()) {
                case LIVENX_FLOW_REPLICATOR:
                    newExportPort = flowExport.getNetflowExportPort();
                    break;
                case CUSTOM:
                    newExportPort = flowExport.getNetflowExportPort();
                    newExportIp = flowExport.getServerAddress();
                    break;
                default:
                    break;
            }
            netflowExportConsistent = netflowExportDestinations.contains(new ImmutablePair<>(newExportIp, newExportPort));
        }
        // With every check consistent, nothing is changed and the returned result holds no
        // exceptions.
        boolean hasChanges = !ingressSettingsConsistent || !egressSettingsConsistent || !netflowExportConsistent;
        boolean destinationExportsExceeded = false;
        boolean allowIpFlowIngressEgressRemoval = false;
        boolean removingAllTnfInterfaces = tnfEnableInterfaces.isEmpty();

        LOGGER.info("[FlowTemplate] [TNF] APPLYING FLOW CONFIG: " + systemName);
        LOGGER.info("[FlowTemplate] [TNF] fnfConfigType: " + fnfConfigType + ", templateType: Traditional NetFlow (TNF)");
        LOGGER.info("[FlowTemplate] [TNF] tnfEnableInterfaces: " + tnfEnableInterfaces);
        LOGGER.info("[FlowTemplate] [TNF] tnfCurrIngressInterfaces: " + tnfCurrIngressInterfaces);
        LOGGER.info("[FlowTemplate] [TNF] tnfCurrEgressInterfaces: " + tnfCurrEgressInterfaces);
        LOGGER.info("[FlowTemplate] [TNF] selectedInterfaces: " + selectedInterfaces);
        LOGGER.info("[FlowTemplate] [TNF] sourceInterface: " + sourceInterface);
        LOGGER.info("[FlowTemplate] [TNF] serverAddr: " + serverAddress + ", " + netflowPort);
        LOGGER.info("[FlowTemplate] [TNF] existingExportDst: " + cleanConfig.getNetFlowExportDestinations());
        LOGGER.info("[FlowTemplate] [TNF] hasChanges: " + hasChanges);

        if (hasChanges) {
            try {
                // interfaces may only be removed when our destination (old or new) is the only export destination
                if ((FlexibleNetflowUtils.isTnfConfiguredWithIpCheck(cleanConfig, serverAddress, netflowPort) || FlexibleNetflowUtils.isTnfConfiguredWithIpCheck(cleanConfig, newExportIp, newExportPort)) && cleanConfig.getNetFlowExportDestinations().size() == 1) {
                    // Example: if the clean config's only destination is our old or new server and
                    // port, interfaces may be removed; if a second destination also exists, the
                    // size check fails and no interface is ever removed, only added.
                    allowIpFlowIngressEgressRemoval = true;
                }

                // From here on, serverAddress and netflowPort hold the resolved new destination,
                // including in the exceeded-destinations message.
                serverAddress = newExportIp;
                netflowPort = newExportPort;
                // remove TNF if there are no interfaces to enable
                if (removingAllTnfInterfaces) {
                    // Checked against the working model so the removal op is issued only for a
                    // destination that is still present.
                    if (changer.getConfigModel().hasNetFlowExportDestination(serverAddress, netflowPort)) {
                        ChangeOp removeTnfExportDestinationChange = opFactory.makeRemoveNetFlowExportDestinationOp(serverAddress, netflowPort);
                        changer.performChange(removeTnfExportDestinationChange);
                    }
                } else {
                    // The export version is set to 9 when unset or set to 1; any other configured
                    // version is left unchanged.
                    if (!cleanConfig.isNetFlowExportVersionConfigured()) {
                        changer.performChange(opFactory.makeChangeNetFlowExportVersionOp(9));
                    } else if (cleanConfig.isNetFlowExportVersionConfigured() && cleanConfig.getNetFlowExportVersion() == 1) {
                        changer.performChange(opFactory.makeChangeNetFlowExportVersionOp(9));
                    }
                    // check if trying to add TNF ip config (where serverAddress and port match what is configured if any)
                    if (serverAddress != null && !FlexibleNetflowUtils.isTnfConfiguredWithIpCheck(cleanConfig, serverAddress, netflowPort)) {
                        // prevents adding a third flow-export destination
                        if (cleanConfig.getNetFlowExportDestinations().size() >= 2) {
                            // With two or more destinations already configured, the new
                            // destination is not added; the flag suppresses the later add and
                            // produces an InvalidChangeException after the interface changes are
                            // made.
                            LOGGER.warn("Device already has two exports. Cannot configure the traditional netflow export");
                            destinationExportsExceeded = true;
                        } else {
                            ChangeOp enableCollectorChange = opFactory.makeAddNetFlowExportDestinationOp(serverAddress, netflowPort);
                            changer.performChange(enableCollectorChange);
                        }
                    }

                    // additional mls netflow commands for Cat6500
                    if (isMlsNetflowCapableConfigType(fnfConfigType)) {
                        LOGGER.debug("building mls netflow commands for device");

                        // All six mls operations are submitted as one compound op, so they are
                        // applied or rejected together.
                        ChangeOp mlsChanges = opFactory.makeCompoundOp(
                                opFactory.makeAddNetFlowMlsOp(),
                                opFactory.makeAddMlsNdeSenderVersionOp(5),
                                opFactory.makeAddMlsAgingLongOp(64),
                                opFactory.makeAddMlsAgingNormalOp(32),
                                opFactory.makeAddMlsFlowIpInterfaceFullOp(),
                                opFactory.makeAddMlsNdeInterfaceOp()
                        );
                        changer.performChange(mlsChanges);
                    }

                    // The active (1) and inactive (15) cache timeouts are set whenever interfaces
                    // are requested, even if already configured.
                    ChangeOp flowCaches = opFactory.makeCompoundOp(
                            opFactory.makeAddNetflowCacheTimeoutActiveOp(1),
                            opFactory.makeAddNetflowCacheTimeoutInactiveOp(15)
                    );
                    changer.performChange(flowCaches);

                    // set the source interface if supplied
                    if (sourceInterface != null && !sourceInterface.isEmpty()) {
                        ChangeOp flowExportSrc = opFactory.makeAddNetFlowExportSourceOp(sourceInterface);
                        changer.performChange(flowExportSrc);
                    }
                }

                // Each requested interface gets both egress and ingress NetFlow where missing;
                // requested interfaces outside the selection are left unchanged.
                for (String tnfEnableInterface : tnfEnableInterfaces) {
                    if (!tnfCurrEgressInterfaces.contains(tnfEnableInterface) && selectedInterfaces.contains(tnfEnableInterface)) {
                        ChangeOp change = opFactory.makeAddNetFlowEgressInterfaceOp(tnfEnableInterface);
                        changer.performChange(change);
                    }
                    if (!tnfCurrIngressInterfaces.contains(tnfEnableInterface) && selectedInterfaces.contains(tnfEnableInterface)) {
                        ChangeOp change = opFactory.makeAddNetFlowIngressInterfaceOp(tnfEnableInterface);
                        changer.performChange(change);
                    }
                }

                // When removal is not allowed, the first iteration breaks out, so no interface is
                // removed at all.
                for (String tnfRemoveInterface : cleanConfig.getInterfaceNames()) {
                    if (!allowIpFlowIngressEgressRemoval) {
                        break;
                    }
                    // Only selected interfaces that currently have NetFlow but are no longer
                    // requested lose it; unselected interfaces keep their settings.
                    if (tnfCurrEgressInterfaces.contains(tnfRemoveInterface)
                            && selectedInterfaces.contains(tnfRemoveInterface)
                            && !tnfEnableInterfaces.contains(tnfRemoveInterface)) {
                        ChangeOp change = opFactory.makeRemoveNetFlowEgressInterfaceOp(tnfRemoveInterface);
                        changer.performChange(change);
                    }
                    if (tnfCurrIngressInterfaces.contains(tnfRemoveInterface)
                            && selectedInterfaces.contains(tnfRemoveInterface)
                            && !tnfEnableInterfaces.contains(tnfRemoveInterface)) {
                        ChangeOp change = opFactory.makeRemoveNetFlowIngressInterfaceOp(tnfRemoveInterface);
                        changer.performChange(change);
                    }
                }

                // The exceeded condition is reported through the result rather than thrown, so the
                // interface changes above stay in the changer.
                if (destinationExportsExceeded) {
                    List<ImmutablePair<Ipv4Address, Integer>> existingDestinations = cleanConfig.getNetFlowExportDestinations();
                    String msg = FlexibleNetflowUtils.getTnfExportDestinationsExceededMsg(netflowPort, existingDestinations, false);
                    result.addInvalidChangeException(new InvalidChangeException(msg));
                }

                // add the export destination if it is missing
                if (!removingAllTnfInterfaces && !destinationExportsExceeded && !changer.getConfigModel().hasNetFlowExportDestination(serverAddress, netflowPort)) {
                    // Uses the working model so a destination already added earlier in this run is
                    // not added twice.
                    ChangeOp addTnfExportDestinationChange = opFactory.makeAddNetFlowExportDestinationOp(serverAddress, netflowPort);
                    changer.performChange(addTnfExportDestinationChange);
                }

            } catch (InvalidChangeException ice) {
                // An InvalidChangeException ends the remaining steps; ops already submitted are
                // not undone here, and the exception is added to the result.
                LOGGER.error("Unable to make changes to config model. ", ice);
                result.addInvalidChangeException(ice);
            }
        }
        return result;
    }
}
