/*
 * Holds one immutable snapshot of server configuration: four sample-store settings, node and
 * router maps, generic network objects, CLI defaults, IP SLA system tests, custom reports,
 * threshold and report-schedule settings, a device-name flag, an ordered node id list and subnet
 * overrides. Every set, add or remove method leaves the current instance untouched and returns a
 * new one built by the private constructor, with all other fields passed along, so callers must
 * keep the returned Config. The private constructor is the one place where non-null rules are
 * checked and collections are stored in immutable form. Changed copies therefore follow the same
 * rules as new ones.
 */
package com.melritix.lanet.server.core.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollection;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.ImmutableSubnetOverrideSettings;
import com.melritix.lanet.commons.core.configmanager.RouterConfig;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestImmutable;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Every field is final, collection fields are held through immutable collection types, and no
 * method reassigns state after construction.
 */
@Immutable
public class Config {
    /**
     * Flow store settings; this and the three other store settings must be non-null and are stored
     * by reference, not converted.
     */
    private final SampleBaseConfig flowStoreConfig;

    /**
     * The default constructor gives the long-term store explicit values instead of the no-argument
     * SampleBaseConfig used for the other three stores.
     */
    private final SampleBaseConfig longTermFlowStoreConfig;

    /**
     * The private constructor takes the alert store setting as its first argument, ahead of
     * flowStoreConfig, so its argument order differs from the field order here.
     */
    private final SampleBaseConfig alertStoreConfig;

    private final SampleBaseConfig snmpStoreConfig;

    /**
     * Per-node configuration keyed by NodeId, replaced as a whole by setNodeConfigs; it is part of
     * equals and hashCode but not of toString.
     */
    private final ImmutableMap<NodeId, NodeConfig> nodeConfigs;
    /**
     * Router settings keyed by DeviceSerial; the getter hands out this immutable map itself, so
     * routers change only through setRouterMap.
     */
    private final ImmutableMap<DeviceSerial, RouterConfig> routerMap;
    /**
     * Kept in list order; removeGenericNetworkObject works by position, so an index refers to the
     * order of the instance it is called on.
     */
    private final ImmutableList<GenericNetworkObject> genericNetworkObjects;
    /**
     * The only field that may hold null; setDefaultCliConnectionSettings can also set it back to
     * null.
     */
    private final CliConnectionSettings defaultCliConnectionSettings; //can be null if never set!
    /**
     * Never null: a null argument becomes an empty list, and each element is wrapped by
     * IpSlaSystemTestImmutable.newInstance before it is stored.
     */
    private final ImmutableCollection<IpSlaSystemTest> ipSlaSystemTests; // list of all SystemTests:
    /**
     * Custom reports keyed by String; the default constructor starts from an empty HashMap, which
     * is stored through toImmutableMap like any other map argument.
     */
    private final ImmutableMap<String, CustomReport> customReportMap;

    private final IpslaThresholdSettings ipslaThresholdSettings;
    private final ReportSchedule reportSchedule;
    /**
     * Primitive flag, default false; equals compares it after autoboxing, and hashCode uses
     * Boolean's hash, 1231 for true and 1237 for false.
     */
    private final boolean useDeviceNames;

    //Ordered Node list:
    private final ImmutableList<NodeId> nodeIds;

    /**
     * Defaults to ImmutableSubnetOverrideSettings.emptyInstance() and must be non-null.
     */
    private final ImmutableSubnetOverrideSettings subnetOverrideSettings;

    /**
     * Builds the starting configuration: default SampleBaseConfig for the alert, flow and SNMP
     * stores, explicit values for the long-term flow store, empty collections, no CLI defaults,
     * default threshold and schedule objects, device names off and empty subnet overrides.
     */
    public Config() {
        this(new SampleBaseConfig(), //alertStoreConfig
                new SampleBaseConfig(), //flowStoreConfig
                new SampleBaseConfig(31536000000L, true, 524288000L, true, 10737418240L, true, false, null), //longTermFlowStoreConfig
                new SampleBaseConfig(), // snmpStoreConfig
                CollectionUtils.emptyImmutableMap(), //nodeConfigs
                CollectionUtils.<DeviceSerial, RouterConfig>emptyImmutableMap(), //routerMap
                Collections.emptyList(), //genericNetworkObjects
                null, //defaultCliConnectionSettings
                CollectionUtils.emptyImmutableList(), //ipSlaSystemTests
                new HashMap<String, CustomReport>(), //customReport
                new IpslaThresholdSettings(), //ipslaThresholdSettings
                new ReportSchedule(), //reportSchedule
                false, //useDeviceNames
                Collections.emptyList(), //nodeIds
                ImmutableSubnetOverrideSettings.emptyInstance()); //subnetOverrideSettings
    }

    //Private constructor, the setters always create new immutable objects through it:
    private Config(SampleBaseConfig alertStoreConfig,
                  SampleBaseConfig flowStoreConfig,
                  SampleBaseConfig longTermFlowStoreConfig,
                  SampleBaseConfig snmpStoreConfig,
                  Map<NodeId, NodeConfig> nodeConfigs,
                  Map<DeviceSerial, RouterConfig> routerMap,
                  List<GenericNetworkObject> genericNetworkObjects,
                  CliConnectionSettings defaultCliConnectionSettings,
                  Collection<IpSlaSystemTest> ipSlaSystemTests,
                  Map<String, CustomReport> customReportMap,
                  IpslaThresholdSettings ipslaThresholdSettings,
                  ReportSchedule reportSchedule,
                  boolean useDeviceNames,
                  List<NodeId> nodeIds,
                  ImmutableSubnetOverrideSettings subnetOverrideSettings) {
        // All checks run before any field is assigned, so a null argument throws
        // IllegalArgumentException and no partly built Config is returned;
        // defaultCliConnectionSettings and ipSlaSystemTests are the two reference arguments not
        // checked.
        if (alertStoreConfig == null) {
            throw new IllegalArgumentException("alertStoreConfig is null");
        }
        if (flowStoreConfig == null) {
            throw new IllegalArgumentException("flowStoreConfig is null");
        }

       if (longTermFlowStoreConfig == null) {
           throw new IllegalArgumentException("dashboardCacheSampleBaseConfig is null");
       }

        if (snmpStoreConfig == null) {
            throw new IllegalArgumentException("snmpStoreConfig is null");
        }

        if (nodeConfigs == null) {
            throw new IllegalArgumentException("nodeConfigs is null");
        }

        if (routerMap == null) {
            throw new IllegalArgumentException("routerMap is null");
        }

        if (genericNetworkObjects == null) {
            throw new IllegalArgumentException("genericNetworkObjects is null");
        }

        // setCustomReportMap passes its argument straight through, so a null map given there fails
        // at this check.
        if (customReportMap == null) {
            throw new IllegalArgumentException("custom report map is null");
        }

        if (ipslaThresholdSettings == null) {
            throw new IllegalArgumentException("ipsla threshold settings is null");
        }

        if (reportSchedule == null) {
            throw new IllegalArgumentException("report schedule is null");
        }

        // Every setter passes this.nodeIds along, so the node order given at construction carries
        // over to each derived Config.
        if (nodeIds == null) {
            throw new IllegalArgumentException("nodeIds is null");
        }

        if (subnetOverrideSettings == null) {
            throw new IllegalArgumentException("subnetOverrideSettings is null");
        }

        // Settings objects are stored by reference; only collection arguments go through
        // CollectionUtils conversion.
        this.flowStoreConfig = flowStoreConfig;
        this.longTermFlowStoreConfig = longTermFlowStoreConfig;
        this.alertStoreConfig = alertStoreConfig;
        this.snmpStoreConfig = snmpStoreConfig;
        // Setters that already pass a toImmutableMap result arrive here and are converted again,
        // so every path stores an ImmutableMap.
        this.routerMap = CollectionUtils.toImmutableMap(routerMap);
        this.genericNetworkObjects = CollectionUtils.toImmutableList(genericNetworkObjects);
        this.defaultCliConnectionSettings = defaultCliConnectionSettings;
        this.nodeConfigs = CollectionUtils.toImmutableMap(nodeConfigs);

        // Builds the list one element at a time so each stored test is an IpSlaSystemTestImmutable
        // instance; the input's iteration order becomes list order, and an empty input freezes to
        // an empty list.
        if (ipSlaSystemTests != null) {
            ImmutableListBuilder<IpSlaSystemTest> systemTests = new ImmutableListBuilder<>();
            for (IpSlaSystemTest systemTest : ipSlaSystemTests) {
                // Every setter passes this.ipSlaSystemTests back in, so the tests are wrapped
                // again for each derived Config, whichever field was changed.
                systemTests.add(IpSlaSystemTestImmutable.newInstance(systemTest));
            }
            this.ipSlaSystemTests = systemTests.freeze();
        } else {
            // Null input maps to an empty list, so getIpSlaSystemTests never returns null.
            this.ipSlaSystemTests = CollectionUtils.emptyImmutableList();
        }

        this.customReportMap = CollectionUtils.toImmutableMap(customReportMap);
        this.ipslaThresholdSettings = ipslaThresholdSettings;
        this.reportSchedule = reportSchedule;
        this.useDeviceNames = useDeviceNames;
        this.nodeIds = CollectionUtils.toImmutableList(nodeIds);
        this.subnetOverrideSettings = subnetOverrideSettings;
    }

    /**
     * Returns a new ArrayList on each call, so the caller may modify it without touching this
     * Config; the other collection getters return the stored immutable instances.
     */
    public List<NodeId> getNodeIds() {
        return new ArrayList<>(nodeIds);
    }

    public SampleBaseConfig getFlowStoreConfig() {
        return flowStoreConfig;
    }

    public SampleBaseConfig getLongTermFlowStoreConfig() {
        return longTermFlowStoreConfig;
    }

    public SampleBaseConfig getAlertStoreConfig() {
        return alertStoreConfig;
    }

    public SampleBaseConfig getSnmpStoreConfig() {
        return snmpStoreConfig;
    }

    /**
     * Returns a new Config that differs only in the flow store setting; a null argument throws
     * IllegalArgumentException from the private constructor.
     */
    public Config setFlowStoreConfig(SampleBaseConfig flowStoreConfig) {
        return new Config(this.alertStoreConfig, flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, this.routerMap, this.genericNetworkObjects, this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    public Config setLongTermFlowStoreConfig(SampleBaseConfig longTermFlowStoreConfig) {
        return new Config(this.alertStoreConfig, this.flowStoreConfig, longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, this.routerMap, this.genericNetworkObjects, this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    /**
     * The alert setting goes into the constructor's first slot, matching its parameter order.
     */
    public Config setAlertStoreConfig(SampleBaseConfig alertStoreConfig) {
        return new Config(alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, this.routerMap, this.genericNetworkObjects, this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    public Config setSnmpStoreConfig(SampleBaseConfig snmpStoreConfig) {
        return new Config(this.alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, snmpStoreConfig, this.nodeConfigs, this.routerMap, this.genericNetworkObjects, this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    public Map<DeviceSerial, RouterConfig> getRouterMap() {
        return routerMap;
    }

    /**
     * The argument is converted with CollectionUtils.toImmutableMap here and again in the
     * constructor.
     */
    public Config setRouterMap(Map<DeviceSerial, RouterConfig> routerMap) {
        return new Config(this.alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, CollectionUtils.toImmutableMap(routerMap), this.genericNetworkObjects, this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    public List<GenericNetworkObject> getGenericNetworkObjects() {
        return this.genericNetworkObjects;
    }

    public Config setGenericNetworkObjects(List<GenericNetworkObject> genericNetworkObjects) {
        return new Config(this.alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, this.routerMap, CollectionUtils.toImmutableList(genericNetworkObjects), this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    /**
     * The new list is CollectionUtils.immutableAdd applied to the current list and the given
     * object; this instance keeps its own list.
     */
    public Config addGenericNetworkObject(GenericNetworkObject genericNetworkObject) {
        return new Config(this.alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, this.routerMap, CollectionUtils.immutableAdd(this.genericNetworkObjects, genericNetworkObject), this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    /**
     * The index is passed to CollectionUtils.immutableRemove against this instance's list, as
     * returned by getGenericNetworkObjects.
     */
    public Config removeGenericNetworkObject(int index) {
        return new Config(this.alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, this.routerMap, CollectionUtils.immutableRemove(this.genericNetworkObjects, index), this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    public CliConnectionSettings getDefaultCliConnectionSettings() {
        return defaultCliConnectionSettings;
    }

    /**
     * Null is accepted and stored, which clears the default CLI settings in the returned Config.
     */
    public Config setDefaultCliConnectionSettings(CliConnectionSettings defaultCliConnectionSettings) {
        return new Config(this.alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, this.routerMap, this.genericNetworkObjects, defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    public Collection<IpSlaSystemTest> getIpSlaSystemTests() {
        return this.ipSlaSystemTests;
    }

    /**
     * The constructor wraps each test in an immutable instance; a null argument yields an empty
     * collection.
     */
    public Config setIpSlaSystemTests(Collection<IpSlaSystemTest> ipSlaSystemTests) {
        return new Config(this.alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, this.routerMap, this.genericNetworkObjects, this.defaultCliConnectionSettings, ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    public Map<String, CustomReport> getCustomReportMap() {
        return customReportMap;
    }

    public Config setCustomReportMap(Map<String, CustomReport> customReportMap) {
        return new Config(this.alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, this.routerMap, this.genericNetworkObjects, this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    public IpslaThresholdSettings getIpslaThresholdSettings() {
        return ipslaThresholdSettings;
    }

    /**
     * Null threshold settings are rejected by the constructor with IllegalArgumentException.
     */
    public Config setIpslaThresholdSettings(IpslaThresholdSettings ipslaThresholdSettings) {
        return new Config(this.alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, this.routerMap, this.genericNetworkObjects, this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    public ReportSchedule getReportSchedule() {
        return reportSchedule;
    }

    /**
     * The only setter taking a primitive, so it has no null case.
     */
    public Config setUseDeviceNames(boolean useDeviceNames) {
        return new Config(this.alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, this.routerMap, this.genericNetworkObjects, this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }
    public boolean isUseDeviceNames() {
        return useDeviceNames;
    }

    /**
     * A null schedule is rejected by the constructor with IllegalArgumentException.
     */
    public Config setReportSchedule(ReportSchedule reportSchedule) {
        return new Config(this.alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, this.routerMap, this.genericNetworkObjects, this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    public Config setSubnetOverrideSettings(ImmutableSubnetOverrideSettings subnetOverrideSettings) {
        // Null is checked twice: here by ValidationUtils.checkNull, then again by the private
        // constructor.
        ValidationUtils.checkNull(subnetOverrideSettings);
        return new Config(this.alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, this.nodeConfigs, this.routerMap, this.genericNetworkObjects, this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    public ImmutableSubnetOverrideSettings getSubnetOverrideSettings() {
        return subnetOverrideSettings;
    }

    /**
     * Converts the map before passing it on; the new Config keeps every other field, including
     * nodeIds, from this one.
     */
    public Config setNodeConfigs(Map<NodeId, NodeConfig> nodeConfigs) {
        return new Config(this.alertStoreConfig, this.flowStoreConfig, this.longTermFlowStoreConfig, this.snmpStoreConfig, CollectionUtils.toImmutableMap(nodeConfigs), this.routerMap, this.genericNetworkObjects, this.defaultCliConnectionSettings, this.ipSlaSystemTests, customReportMap, ipslaThresholdSettings, reportSchedule, useDeviceNames, nodeIds, subnetOverrideSettings);
    }

    public Map<NodeId, NodeConfig> getNodeConfigs() {
        return nodeConfigs;
    }

    /**
     * Prints only some fields and leaves out nodeConfigs, nodeIds, the alert, long-term and SNMP
     * store settings, the threshold settings and the report schedule, so two configs that print
     * the same may still be unequal.
     */
    @Override
    public String toString() {
        return "Config[" +
                "hdf5SampleBaseConfig=" + flowStoreConfig +
                ",routerMap=" + routerMap +
                ",genericNetworkObjects=" + genericNetworkObjects +
                ",defaultCliConnectionSettings=" + defaultCliConnectionSettings +
                ",ipSlaSystemTests=" + ipSlaSystemTests +
                "customReports=" + customReportMap +
                ",useDeviceNames=" + useDeviceNames +
                ", subnetOverrideSettings=" + subnetOverrideSettings +
                "]";
    }

    /**
     * Value equality over all fifteen fields; because it uses instanceof rather than a class
     * comparison, a subclass instance can compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Config))
            return false;

        Config c = (Config) o;
        // Objects.equals covers the nullable CLI settings: two nulls match, while null and
        // non-null do not.
        return Objects.equals(flowStoreConfig, c.flowStoreConfig) &&
                Objects.equals(longTermFlowStoreConfig, c.longTermFlowStoreConfig) &&
                Objects.equals(alertStoreConfig, c.alertStoreConfig) &&
                Objects.equals(snmpStoreConfig, c.snmpStoreConfig) &&
                Objects.equals(routerMap, c.routerMap) &&
                Objects.equals(genericNetworkObjects, c.genericNetworkObjects) &&
                Objects.equals(defaultCliConnectionSettings, c.defaultCliConnectionSettings) &&
                Objects.equals(ipSlaSystemTests, c.ipSlaSystemTests) &&
                Objects.equals(customReportMap, c.customReportMap) &&
                Objects.equals(ipslaThresholdSettings, c.ipslaThresholdSettings) &&
                Objects.equals(reportSchedule, c.reportSchedule) &&
                Objects.equals(useDeviceNames, c.useDeviceNames) &&
                Objects.equals(nodeIds, c.nodeIds) &&
                Objects.equals(subnetOverrideSettings, c.subnetOverrideSettings) &&
                Objects.equals(nodeConfigs, c.nodeConfigs);
    }

    /**
     * Combines the same fifteen fields as equals, so equal configs produce equal hashes.
     */
    @Override
    public int hashCode() {
        // XOR of the field hashes: two fields with the same hash cancel out, since h ^ h = 0, and
        // Objects.hashCode gives 0 for null CLI settings.
        return Objects.hashCode(flowStoreConfig) ^
                Objects.hashCode(longTermFlowStoreConfig) ^
                Objects.hashCode(alertStoreConfig) ^
                Objects.hashCode(snmpStoreConfig) ^
                Objects.hashCode(routerMap) ^
                Objects.hashCode(genericNetworkObjects) ^
                Objects.hashCode(defaultCliConnectionSettings) ^
                Objects.hashCode(ipSlaSystemTests) ^
                Objects.hashCode(customReportMap) ^
                Objects.hashCode(ipslaThresholdSettings) ^
                Objects.hashCode(reportSchedule) ^
                Objects.hashCode(useDeviceNames) ^
                Objects.hashCode(nodeIds) ^
                Objects.hashCode(subnetOverrideSettings) ^
                Objects.hashCode(nodeConfigs);
    }
}
