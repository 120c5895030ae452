/*
 * Builds, once at construction, a fixed registry of the alert kinds the server handles: for each
 * AlertIdentifierType one AlertDefinition bundles a release constant, an AlertCategory, an XML
 * converter, a JSON converter and a display formatter. The constructor creates a single
 * DeviceSemanticGenerator and a single AlertDtoToDisplayFieldMapper and hands them to every
 * formatter that needs them. It then indexes the list by type into two immutable maps and refuses
 * to finish if a type appears twice. Nothing is reassigned afterwards: lookups go through the
 * maps, and the converter and formatter getters project the same list into per-type maps on each
 * call.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.lan.StpChangeType;
import com.melritix.lanet.commons.core.main.ReleaseVersionConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.BgpPeerChangeDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.CriticalTrafficResponseTimeFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.CustomOidDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.DeviceCpuDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.DeviceDownAlertDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.DeviceFlowStopDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.DeviceMemDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.DiskUtilizationDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.InterfaceDownDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.InterfaceErrorDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.InterfaceLowUtilizationDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.InterfaceUtilizationDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.IpslaTestDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.MediaJitterAverageDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.MediaJitterMaxDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.MediaPacketLossDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.NetworkAvcAppDelayDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.NetworkAvcDelayDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.NodeCpuUtilizationDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.NodeDisconnectDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.NodeMemoryUtilizationDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.PfRv3ThresholdCrossedDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.QoSClassDefaultDropDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.QoSClassDropDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.QosInterfaceDropDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.RoutingAdjacencyDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.RoutingPollErrorDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.SdwanPathChangeDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.SiteSnmpReachabilityDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.SpanningTreeTopologyDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.TestAlertDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.ViptelaAlarmDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.ViptelaSlaClassDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.VoiceDscpDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.VoiceVideoDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DeviceSerialToDisplayString;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DscpToDisplayString;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.InterfaceDirectionToDisplayString;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.IpAddressToDisplayString;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.IpslaTypeToDisplayString;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.QosNodeStatusToDisplayString;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.StpChangeTypeToDisplayString;
import com.melritix.lanet.server.core.alerts2.json.AlertIdentifierJsonConverter;
import com.melritix.lanet.server.core.alerts2.json.NoThresholdAlertIdentifierJsonConverter;
import com.melritix.lanet.server.core.alerts2.json.ThresholdBasedAlertIdentifierJsonConverter;
import com.melritix.lanet.server.core.alerts2.persistence.AlertIdentifierXmlConverter;
import com.melritix.lanet.server.core.alerts2.persistence.MultipleThresholdIdentifierXmlConverter;
import com.melritix.lanet.server.core.alerts2.persistence.NamedThresholdIdentifierXmlConverter;
import com.melritix.lanet.server.core.alerts2.persistence.SingleThresholdIdentifierXmlConverter;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfigurationManager;

import java.util.Map;
import java.util.function.Function;

/**
 * Holds three views of one set of definitions: the ordered list and two maps keyed by type. All
 * three are built in the constructor from the same entries, so a type present in one is present in
 * the others. Callers that add an alert kind only need to append an AlertDefinition to the list in
 * the constructor; the maps and getters pick it up without further changes.
 */
public class AlertDefinitionManager {
    /**
     * Keeps the definitions in the order they are written in the constructor, which is not sorted
     * by release constant or by category. getDefinitionsList returns this list as it stands.
     */
    private final ImmutableList<AlertDefinition> definitionsList;
    /**
     * Type-to-definition index built from definitionsList. The duplicate check at the end of the
     * constructor compares its size with the list's size, so each key here matches exactly one
     * list entry.
     */
    private final ImmutableMap<AlertIdentifierType, AlertDefinition> definitionsMap;
    /**
     * Type-to-category index kept separate from definitionsMap, so getAlertCategory answers with
     * one lookup and never goes through an AlertDefinition. Its keys are the same types as
     * definitionsMap, because both come from one pass over the same list.
     */
    private final ImmutableMap<AlertIdentifierType, AlertCategory> alertCategoryMap;

    /**
     * Every dependency the formatters and converters use is passed in here; the manager creates
     * nothing but the shared generator, the display field mapper and the per-type converter and
     * formatter objects. Construction runs in a fixed order: checks, shared helpers, the
     * definition list, the two maps, and last the duplicate check.
     */
    public AlertDefinitionManager(SdfConfigManager configManager, SitesManager sitesManager, ApplicationGroupPropertiesImpl applicationGroupProperties,
                                  NFDisplayFilterServerManager displayFilterManager, CustomOidPollingConfigurationManager customOidPollingConfigurationManager,
                                  WanService wanService, UserDefinedEntityProperties userDefinedEntityProperties, SiteResolver siteResolver,
                                  NodeManager nodeManager, HierarchyMonitorModel hierarchyMonitorModel) {
        // Each of these seven dependencies goes through ValidationUtils.checkNull before it is
        // handed to a helper or a formatter below.
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(applicationGroupProperties);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        // One generator serves every formatter that takes it, so all of them build device
        // descriptions from the same sitesManager, configManager and userDefinedEntityProperties.
        // It must exist before the list is built because about half of the formatters receive it
        // in their constructors.
        final DeviceSemanticGenerator deviceSemanticGenerator = new DeviceSemanticGenerator(sitesManager, configManager, userDefinedEntityProperties);
        // Also built once and shared; it carries the per-type display string rules set up in
        // buildAlertDtoToDisplayFieldMapper, so every formatter that receives it renders device
        // serials, addresses, DSCP values and the other registered types the same way.
        final AlertDtoToDisplayFieldMapper alertToDisplayFieldMapper = buildAlertDtoToDisplayFieldMapper(configManager);
        // Registers 37 alert types, one AlertDefinition each. Across all entries the converters
        // come in fixed pairs: SingleThresholdIdentifierXmlConverter always goes with
        // NoThresholdAlertIdentifierJsonConverter, while MultipleThresholdIdentifierXmlConverter
        // and NamedThresholdIdentifierXmlConverter always go with
        // ThresholdBasedAlertIdentifierJsonConverter. A formatter class may serve more than one
        // type, as IpslaTestDisplayFormatter does for IPSLA_TEST and IPSLA_VOICE_JITTER_TEST, but
        // each entry gets its own instance. Each JSON converter receives this manager while the
        // constructor is still running, before definitionsMap and alertCategoryMap are assigned,
        // so lookups through that reference only see the definitions once construction has
        // finished.
        definitionsList = CollectionUtils.toImmutableList(
                new AlertDefinition(ReleaseVersionConstants.LIVENX_6_2_0,
                    AlertIdentifierType.TEST_ALERT,
                    AlertCategory.TEST,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new TestAlertDisplayFormatter(),
                    true,
                    false),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_6_2_0,
                    AlertIdentifierType.BGP_PEER_CHANGE,
                    AlertCategory.NETWORK,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new BgpPeerChangeDisplayFormatter(configManager, alertToDisplayFieldMapper),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_6_2_0,
                    AlertIdentifierType.INTERFACE_UTILIZATION,
                    AlertCategory.DEVICE_INTERFACE,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new InterfaceUtilizationDisplayFormatter(configManager, userDefinedEntityProperties, alertToDisplayFieldMapper, deviceSemanticGenerator, hierarchyMonitorModel),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_9_4_0,
                    AlertIdentifierType.INTERFACE_LOW_UTILIZATION,
                    AlertCategory.DEVICE_INTERFACE,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new InterfaceLowUtilizationDisplayFormatter(configManager, userDefinedEntityProperties, alertToDisplayFieldMapper, deviceSemanticGenerator, hierarchyMonitorModel),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_6_2_0,
                    AlertIdentifierType.SDWAN_PATH_CHANGE,
                    AlertCategory.NETWORK,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new SdwanPathChangeDisplayFormatter(configManager, sitesManager, applicationGroupProperties, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_0_0,
                    AlertIdentifierType.DEVICE_DOWN,
                    AlertCategory.DEVICE_INTERFACE,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new DeviceDownAlertDisplayFormatter(configManager, alertToDisplayFieldMapper, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_0_0,
                    AlertIdentifierType.MEDIA_JITTER_MIN,
                    AlertCategory.APPLICATION,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new MediaJitterAverageDisplayFormatter(configManager, siteResolver, alertToDisplayFieldMapper, userDefinedEntityProperties, sitesManager, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_9_5_0,
                    AlertIdentifierType.MEDIA_JITTER_AVERAGE,
                    AlertCategory.APPLICATION,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new MediaJitterAverageDisplayFormatter(configManager, siteResolver, alertToDisplayFieldMapper, userDefinedEntityProperties, sitesManager, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_0_0,
                    AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT,
                    AlertCategory.APPLICATION,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new MediaPacketLossDisplayFormatter(configManager, siteResolver, alertToDisplayFieldMapper, userDefinedEntityProperties, sitesManager, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_0_0,
                    AlertIdentifierType.NODE_DISCONNECT,
                    AlertCategory.SYSTEM,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new NodeDisconnectDisplayFormatter(alertToDisplayFieldMapper),
                    true,
                    false),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_1_0,
                    AlertIdentifierType.VOICE_VIDEO,
                    AlertCategory.APPLICATION,
                    new NamedThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new VoiceVideoDisplayFormatter(configManager, siteResolver, alertToDisplayFieldMapper, userDefinedEntityProperties, sitesManager, deviceSemanticGenerator),
                    false,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_1_0,
                    AlertIdentifierType.DEVICE_CPU,
                    AlertCategory.DEVICE_INTERFACE,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new DeviceCpuDisplayFormatter(configManager, alertToDisplayFieldMapper, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_1_0,
                    AlertIdentifierType.PFRV3_THRESHOLD,
                    AlertCategory.NETWORK,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new PfRv3ThresholdCrossedDisplayFormatter(configManager, alertToDisplayFieldMapper, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_1_0,
                    AlertIdentifierType.VOICE_DSCP,
                    AlertCategory.APPLICATION,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new VoiceDscpDisplayFormatter(configManager, alertToDisplayFieldMapper, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_1_0,
                    AlertIdentifierType.DEVICE_MEM,
                    AlertCategory.DEVICE_INTERFACE,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new DeviceMemDisplayFormatter(configManager, alertToDisplayFieldMapper, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_1_0,
                    AlertIdentifierType.CRIT_TRAFFIC_RESPONSE_TIME,
                    AlertCategory.APPLICATION,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new CriticalTrafficResponseTimeFormatter(configManager, siteResolver, alertToDisplayFieldMapper, userDefinedEntityProperties, sitesManager, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_1_0,
                    AlertIdentifierType.MEDIA_JITTER_MAX,
                    AlertCategory.APPLICATION,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new MediaJitterMaxDisplayFormatter(configManager, siteResolver, alertToDisplayFieldMapper, userDefinedEntityProperties, sitesManager, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_1_0,
                    AlertIdentifierType.INTERFACE_DOWN,
                    AlertCategory.DEVICE_INTERFACE,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new InterfaceDownDisplayFormatter(configManager, userDefinedEntityProperties, alertToDisplayFieldMapper, deviceSemanticGenerator, hierarchyMonitorModel),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_1_0,
                    AlertIdentifierType.QOS_INTERFACE_DROP,
                    AlertCategory.DEVICE_INTERFACE,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new QosInterfaceDropDisplayFormatter(configManager, userDefinedEntityProperties, alertToDisplayFieldMapper, deviceSemanticGenerator, hierarchyMonitorModel),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_1_0,
                    AlertIdentifierType.CUSTOM_OID,
                    AlertCategory.DEVICE_INTERFACE,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new CustomOidDisplayFormatter(customOidPollingConfigurationManager, configManager, alertToDisplayFieldMapper, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_1_0,
                    AlertIdentifierType.QOS_CLASS_DROP,
                    AlertCategory.DEVICE_INTERFACE,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new QoSClassDropDisplayFormatter(configManager, userDefinedEntityProperties, alertToDisplayFieldMapper, deviceSemanticGenerator, hierarchyMonitorModel),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_1_0,
                    AlertIdentifierType.QOS_CLASS_DEFAULT,
                    AlertCategory.DEVICE_INTERFACE,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new QoSClassDefaultDropDisplayFormatter(configManager, userDefinedEntityProperties, alertToDisplayFieldMapper, deviceSemanticGenerator, hierarchyMonitorModel),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_2_0,
                    AlertIdentifierType.DISK_UTILIZATION,
                    AlertCategory.SYSTEM,
                    new NamedThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new DiskUtilizationDisplayFormatter(alertToDisplayFieldMapper),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_2_0,
                    AlertIdentifierType.DEVICE_FLOW_STOP,
                    AlertCategory.DEVICE_INTERFACE,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new DeviceFlowStopDisplayFormatter(configManager, alertToDisplayFieldMapper, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_2_0,
                    AlertIdentifierType.NODE_CPU_UTILIZATION,
                    AlertCategory.SYSTEM,
                    new NamedThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new NodeCpuUtilizationDisplayFormatter(alertToDisplayFieldMapper, nodeManager),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_2_0,
                    AlertIdentifierType.NETWORK_AVC_DELAY,
                    AlertCategory.APPLICATION,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new NetworkAvcDelayDisplayFormatter(configManager, siteResolver, alertToDisplayFieldMapper, userDefinedEntityProperties, sitesManager, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_9_3_0,
                    AlertIdentifierType.NETWORK_AVC_APP_DELAY,
                    AlertCategory.APPLICATION,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new NetworkAvcAppDelayDisplayFormatter(configManager, siteResolver, alertToDisplayFieldMapper, userDefinedEntityProperties, sitesManager, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_2_0,
                    AlertIdentifierType.NODE_MEMORY_UTILIZATION,
                    AlertCategory.SYSTEM,
                    new NamedThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new NodeMemoryUtilizationDisplayFormatter(alertToDisplayFieldMapper, nodeManager),
                    true,
                    true),

                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_2_0,
                    AlertIdentifierType.INTERFACE_ERROR,
                    AlertCategory.DEVICE_INTERFACE,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new InterfaceErrorDisplayFormatter(configManager, userDefinedEntityProperties, alertToDisplayFieldMapper, deviceSemanticGenerator, hierarchyMonitorModel),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_2_0,
                    AlertIdentifierType.VIPTELA_BFD_SLA_CLASS,
                    AlertCategory.NETWORK,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new ViptelaSlaClassDisplayFormatter(wanService, userDefinedEntityProperties),
                    true,
                    false),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_3_0,
                    AlertIdentifierType.IPSLA_TEST,
                    AlertCategory.NETWORK,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new IpslaTestDisplayFormatter(configManager, alertToDisplayFieldMapper, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_3_0,
                    AlertIdentifierType.ROUTING_ADJACENCY,
                    AlertCategory.NETWORK,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new RoutingAdjacencyDisplayFormatter(configManager, alertToDisplayFieldMapper),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_3_0,
                    AlertIdentifierType.ROUTING_POLL_ERROR,
                    AlertCategory.NETWORK,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new RoutingPollErrorDisplayFormatter(configManager, alertToDisplayFieldMapper),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_3_0,
                    AlertIdentifierType.SPANNING_TREE_TOPOLOGY,
                    AlertCategory.NETWORK,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new SpanningTreeTopologyDisplayFormatter(configManager, alertToDisplayFieldMapper),
                    true,
                    true),

                new AlertDefinition(ReleaseVersionConstants.LIVENX_7_3_0,
                    AlertIdentifierType.IPSLA_VOICE_JITTER_TEST,
                    AlertCategory.NETWORK,
                    new MultipleThresholdIdentifierXmlConverter(),
                    new ThresholdBasedAlertIdentifierJsonConverter(displayFilterManager, this),
                    new IpslaTestDisplayFormatter(configManager, alertToDisplayFieldMapper, deviceSemanticGenerator),
                    true,
                    true),
                new AlertDefinition(ReleaseVersionConstants.LIVENX_8_0_0,
                    AlertIdentifierType.SITE_SNMP_REACHABILITY,
                    AlertCategory.NETWORK,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new SiteSnmpReachabilityDisplayFormatter(alertToDisplayFieldMapper),
                    true,
                    true),

                new AlertDefinition(ReleaseVersionConstants.LIVENX_8_1_0,
                    AlertIdentifierType.SDWAN_ALARM,
                    AlertCategory.VMANAGE,
                    new SingleThresholdIdentifierXmlConverter(),
                    new NoThresholdAlertIdentifierJsonConverter(displayFilterManager, this),
                    new ViptelaAlarmDisplayFormatter(),
                    false,
                    false)
        );
        // Keys each definition by its own type and keeps the definition object itself as the
        // value. The stream walks definitionsList in list order.
        definitionsMap = definitionsList.stream().collect(ImmutableCollectors.toImmutableMap(AlertDefinition::getType, Function.identity()));
        // Built with a second pass over the same list rather than from definitionsMap. With 37
        // entries, both maps hold 37 keys when no type repeats.
        alertCategoryMap = definitionsList.stream().collect(ImmutableCollectors.toImmutableMap(AlertDefinition::getType, AlertDefinition::getAlertCategory));

        // If two entries share a type, any map that keeps only one of them comes out smaller than
        // the list, for example 36 keys against 37 entries, and construction fails here. The check
        // runs after both maps are assigned. It compares only definitionsMap, whose keys come from
        // the same getType calls as alertCategoryMap.
        if (definitionsMap.size() < definitionsList.size()) {
            // The $NON-NLS-1$ marker tells Eclipse this literal is deliberately not externalised
            // for translation.
            throw new IllegalArgumentException("Duplicate alert types were found!"); //$NON-NLS-1$
        }
    }

    /**
     * Registers one display string converter for each value class that can appear in alert data:
     * seven in all. Only the device serial converter needs configManager; the other six are built
     * without arguments.
     */
    private AlertDtoToDisplayFieldMapper buildAlertDtoToDisplayFieldMapper(SdfConfigManager configManager) {
        // The parameter is checked again here even though the constructor has already passed it
        // through checkNull.
        ValidationUtils.checkNull(configManager);
        // Each addDisplayStringMethodForType call maps a Java class to the object that renders
        // values of that class. The mapper that build returns is the one instance shared by all
        // the formatters in the list.
        return new AlertDtoToDisplayFieldMapper.Builder()
                .addDisplayStringMethodForType(DeviceSerial.class, new DeviceSerialToDisplayString(configManager))
                .addDisplayStringMethodForType(IpAddress.class, new IpAddressToDisplayString())
                .addDisplayStringMethodForType(Dscp.class, new DscpToDisplayString())
                .addDisplayStringMethodForType(QosNodeStatus.class, new QosNodeStatusToDisplayString())
                .addDisplayStringMethodForType(InterfaceDirection.class, new InterfaceDirectionToDisplayString())
                .addDisplayStringMethodForType(IpSla.Type.class, new IpslaTypeToDisplayString())
                .addDisplayStringMethodForType(StpChangeType.class, new StpChangeTypeToDisplayString())

                .build();
    }

    /**
     * Answers from alertCategoryMap rather than loading the full definition. Unlike
     * getDefinitionForType, the type is not checked for null first. For a type with no registered
     * definition, the result is whatever ImmutableMap.get gives for a missing key.
     */
    public AlertCategory getAlertCategory(AlertIdentifierType type) {
        return alertCategoryMap.get(type);
    }

    /**
     * Returns the stored list itself, in constructor order. Because it is an ImmutableList,
     * callers can iterate it or hold on to it but not change the registry through it.
     */
    public ImmutableList<AlertDefinition> getDefinitionsList() {
        return definitionsList;
    }

    /**
     * Looks the type up in definitionsMap after checking it for null. A registered type always
     * maps to exactly one definition, as the duplicate check in the constructor guarantees.
     */
    public AlertDefinition getDefinitionForType(AlertIdentifierType type) {
        ValidationUtils.checkNull(type);
        return definitionsMap.get(type);
    }

    /**
     * Builds a fresh type-to-XML-converter map from definitionsList on every call instead of
     * keeping one in a field, so a caller that needs it repeatedly should keep the result. Keys
     * cannot collide, since the constructor has already rejected repeated types.
     */
    public Map<AlertIdentifierType, AlertIdentifierXmlConverter> getXmlConverters() {
        return definitionsList.stream().collect(ImmutableCollectors.toImmutableMap(AlertDefinition::getType, AlertDefinition::getXmlConverter));
    }

    /**
     * Same projection as getXmlConverters, but it picks each definition's JSON converter. These
     * are the converter objects that were handed this manager during construction.
     */
    public Map<AlertIdentifierType, AlertIdentifierJsonConverter> getRestConverters() {
        return definitionsList.stream().collect(ImmutableCollectors.toImmutableMap(AlertDefinition::getType, AlertDefinition::getJsonConverter));
    }

    /**
     * Rebuilds a type-to-formatter map on each call. The wildcard type lets one map hold
     * formatters that work with different alert payload types. Formatter instances are reused
     * across calls, because the map only points at the objects stored in the definitions.
     */
    public Map<AlertIdentifierType, AlertDisplayFormatter<?>> getDisplayFormatters() {
        return definitionsList.stream().collect(ImmutableCollectors.toImmutableMap(AlertDefinition::getType, AlertDefinition::getDisplayFormatter));
    }
}
