/*
 * Turns one alert identifier description into the EventGenerator that will evaluate it, choosing
 * the concrete generator from the AlertIdentifierType in a single large switch.
 * createEventGenerator unpacks an AlertIdentifierConfig and passes its parts to
 * createAlertIdentifier. That method checks the threshold list, usually reads only the first
 * threshold, and wires in the services given to the constructor. Interface utilization, low
 * utilization and the ranked types (device down, device CPU, device memory, both AVC delays,
 * interface down, site SNMP reachability) do not return their new generator. They add it to an
 * adapter held by the factory and return that adapter, so repeated calls for one type share one
 * object. Three types return null, and unmatched types end in UnsupportedOperationException.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.FlexFilterEntryTracker;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.ResolvedFlexFilterEntityMatcherManager;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceImpl;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierFilterConfig;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.SelectedInterfacePredicate;
import com.melritix.lanet.server.core.alerts2.identifiers.rankadapters.DeviceCpuRankAdapter;
import com.melritix.lanet.server.core.alerts2.identifiers.rankadapters.DeviceDownRankAdapter;
import com.melritix.lanet.server.core.alerts2.identifiers.rankadapters.DeviceMemRankAdapter;
import com.melritix.lanet.server.core.alerts2.identifiers.rankadapters.GenericRankAdapter;
import com.melritix.lanet.server.core.alerts2.identifiers.rankadapters.InterfaceDownRankAdapter;
import com.melritix.lanet.server.core.alerts2.identifiers.rankadapters.NetworkAvcAppDelayRankAdapter;
import com.melritix.lanet.server.core.alerts2.identifiers.rankadapters.NetworkAvcDelayRankAdapter;
import com.melritix.lanet.server.core.alerts2.identifiers.rankadapters.SiteSnmpReachabilityRankAdapter;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceCpuRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceDownRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceMemRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.InterfaceDownRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.NetworkAvcAppDelayRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.NetworkAvcDelayRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.SiteSnmpReachabilityRankedEventGenerator;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManager;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfiguration;
import com.melritix.lanet.server.poller.poller.custom.NodeCustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.SingleOidConfiguration;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/*
 Creates EventGenerators (i.e. alert identifiers) from a description of the alert
 */
public class EventGeneratorFactoryImpl implements EventGeneratorFactory {
    /**
     * Prefix of the IllegalArgumentException text raised by the validator; the enum name is
     * appended, so an empty DEVICE_CPU list gives "Alert threshold list must not be null or empty
     * for alert type: DEVICE_CPU".
     */
    private static final String NULL_OR_EMPTY_LIST_MESSAGE = "Alert threshold list must not be null or empty for alert type: ";
    /**
     * Format for the UnsupportedOperationException thrown at the end of createAlertIdentifier; %s
     * receives the enum name of the type that produced no generator.
     */
    private static final String IDENTIFIER_NOT_SUPPORTED_MSG =  "Identifier: %s not supported";
    /**
     * Collaborators kept from the constructor and mostly handed on to generator constructors.
     * customOidPollingConfigurationManager is also queried here for the current configuration, and
     * nodeId's UUID picks the node-scoped thresholds.
     */
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final CapacityService capacityService;
    private final HierarchyMonitorModel hierarchyMonitorModel;
    private final SdfConfigManager sdfConfigManager;
    private final CountryLookup countryLookup;
    private final NodeCustomOidPollingConfigurationManager customOidPollingConfigurationManager;
    private final ExporterPacketErrorHandler errorHandler;
    private final NodeId nodeId;
    private final ApplicationNameExtractionService applicationNameExtractionService;
    /**
     * Built once in the constructor from the hierarchy model and SDF config. The same instance is
     * shared by the interface-down adapter and by the QoS, QoS class-default and interface error
     * generators.
     */
    private final SelectedInterfacePredicate selectedInterfacePredicate;
    private final FlexFilterEntryTracker flexFilterEntryTracker;
    private final ResolvedFlexFilterEntityMatcherManager flexFilterEntityMatcherManager;
    private final NodeBusinessHoursManager businessHoursManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    /**
     * One adapter per factory for INTERFACE_UTILIZATION. Every such call adds its
     * MultipleWanInterfaceUtilizationEventGenerator to this instance and returns it, so all
     * callers receive the same object.
     */
    private final InterfaceUtilizationEventGeneratorRankAdapter interfaceUtilizationEventGeneratorRankAdapter = new InterfaceUtilizationEventGeneratorRankAdapter(AlertIdentifierType.INTERFACE_UTILIZATION);
    /**
     * The same arrangement for INTERFACE_LOW_UTILIZATION, kept separate so high-utilization and
     * low-utilization generators never share an adapter.
     */
    private final InterfaceUtilizationEventGeneratorRankAdapter interfaceLowUtilizationEventGeneratorRankAdapter = new InterfaceUtilizationEventGeneratorRankAdapter(AlertIdentifierType.INTERFACE_LOW_UTILIZATION);
    /**
     * Holds one GenericRankAdapter per ranked type, created on the first request for that type and
     * never removed. ConcurrentHashMap.computeIfAbsent is atomic per key, so concurrent calls for
     * one type still produce a single adapter that gathers every generator of that type.
     */
    private final Map<AlertIdentifierType, GenericRankAdapter> rankAdapterMap = new ConcurrentHashMap<>();

    /**
     * Each collaborator except applicationNameExtractionService goes through
     * ValidationUtils.checkNull before being stored, so the switch branches can pass them on
     * without checks; applicationNameExtractionService is stored as given.
     */
    public EventGeneratorFactoryImpl(UserDefinedEntityProperties userDefinedEntityProperties,
                                     HierarchyMonitorModel hierarchyMonitorModel,
                                     SdfConfigManager sdfConfigManager,
                                     CountryLookup countryLookup,
                                     NodeCustomOidPollingConfigurationManager customOidPollingConfigurationManager,
                                     ExporterPacketErrorHandler errorHandler,
                                     NodeId nodeId,
                                     ApplicationNameExtractionService applicationNameExtractionService,
                                     FlexFilterEntryTracker flexFilterEntryTracker,
                                     ResolvedFlexFilterEntityMatcherManager flexFilterEntityMatcherManager,
                                     CapacityService capacityService,
                                     NodeBusinessHoursManager businessHoursManager,
                                     HistoricalDeviceInfoService historicalDeviceInfoService,
                                     ServerToNodeSettingsService serverToNodeSettingsService) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(countryLookup);
        ValidationUtils.checkNull(customOidPollingConfigurationManager);
        ValidationUtils.checkNull(errorHandler);
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(flexFilterEntryTracker);
        ValidationUtils.checkNull(flexFilterEntityMatcherManager);
        ValidationUtils.checkNull(capacityService);
        ValidationUtils.checkNull(businessHoursManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
        this.sdfConfigManager = sdfConfigManager;
        this.countryLookup = countryLookup;
        this.customOidPollingConfigurationManager = customOidPollingConfigurationManager;
        this.errorHandler = errorHandler;
        this.nodeId = nodeId;
        // The predicate is derived here from the two checked collaborators rather than taken as an
        // argument, so it works on the same hierarchy model and SDF config instances the factory
        // holds.
        this.selectedInterfacePredicate = new SelectedInterfacePredicate(hierarchyMonitorModel, sdfConfigManager);
        this.applicationNameExtractionService = applicationNameExtractionService;
        this.flexFilterEntryTracker =flexFilterEntryTracker;
        this.flexFilterEntityMatcherManager = flexFilterEntityMatcherManager;
        this.capacityService = capacityService;
        this.businessHoursManager = businessHoursManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
    }

    /**
     * Maps the config object onto the flat parameter list of createAlertIdentifier. A null config
     * throws NullPointerException on the first getter, before any validation runs.
     */
    @Override
    public EventGenerator<?, ?> createEventGenerator(AlertIdentifierConfig alertIdentifierConfig) {
        return createAlertIdentifier(alertIdentifierConfig.isEnabled(),
                alertIdentifierConfig.getAlertIdentifierId(),
                alertIdentifierConfig.getRank(),
                alertIdentifierConfig.getAlertIdentifierFilterConfig(),
                alertIdentifierConfig.getAlertIdentifierType(),
                alertIdentifierConfig.getThresholds(),
                alertIdentifierConfig.getFilter(),
                alertIdentifierConfig.getCustomOidId());
    }

    /**
     * Produces one of three results: a new generator, the shared adapter the new generator was
     * added to, or null. identifierId and alertIdentifierType must be non-null, while the filter
     * config, filter, rank and custom OID id may be null. Each case validates the threshold list
     * itself.
     */
    public EventGenerator<?, ?> createAlertIdentifier(boolean isEnabled,
                                                      UUID identifierId,
                                                      Integer rank,
                                                      AlertIdentifierFilterConfig alertIdentifierFilterConfig,
                                                      AlertIdentifierType alertIdentifierType,
                                                      List<LabeledAlertThreshold<?>> alertThresholdList,
                                                      ResolvedNFDisplayFilter filter,
                                                      UUID customOidConfigurationId) {
        // Only the id and the type are checked up front; the threshold list is checked inside each
        // case, because the three null-returning types and TEST_ALERT never read it.
        ValidationUtils.checkNull(identifierId);
        ValidationUtils.checkNull(alertIdentifierType);
        // Without a filter config no flex search applies, and the generators that take one receive
        // null.
        String flexSearch = alertIdentifierFilterConfig == null ? null : alertIdentifierFilterConfig.getFlexString();
        // A new evaluator is built on every call, but only the NETWORK_AVC_DELAY and
        // NETWORK_AVC_APP_DELAY branches pass it on.
        FlexFilterEvaluator evaluator = new FlexFilterEvaluator(sdfConfigManager, null, userDefinedEntityProperties, new GroupServiceImpl());
        // Defaults in two steps: a missing filter config yields NONE, and the next line turns a
        // config whose range is null into NONE as well. Generators therefore never receive a null
        // range.
        BusinessHoursRange businessHoursRange =  alertIdentifierFilterConfig == null ? BusinessHoursRange.NONE : alertIdentifierFilterConfig.getBusinessHoursRange();
        businessHoursRange = businessHoursRange==null? BusinessHoursRange.NONE: businessHoursRange;
        // For cases guarded by validateAlertThresholdListOrThrowException, the validator either
        // returns true or throws, so each such case returns from inside its if and never falls
        // through into the next case.
        switch (alertIdentifierType) {
            // These three types produce no generator; the caller receives null rather than an
            // exception.
            case SDWAN_ALARM:
            case VIPTELA_BFD_SLA_CLASS:
            case NODE_DISCONNECT:
                return null;
            // Test alerts need only the id; thresholds, filters and rank are not read.
            case TEST_ALERT:
                return new TestEventGenerator(identifierId);
            case BGP_PEER_CHANGE:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    // Only the first threshold is used: its type and time-over minutes go to the
                    // generator, and any further entries are ignored.
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    return new BgpPeerChangeEventGenerator(identifierId,
                            alertThresholdList.get(0).getType(),
                            threshold.getTimeOverMinutes(),
                            applicationNameExtractionService);
                }
            case INTERFACE_UTILIZATION:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    // Each threshold is rebuilt as a LabeledAlertThreshold<Integer> for the
                    // generator. intValue() drops any fraction, so a value of 85.7 becomes 85, and
                    // the second constructor argument is null in every copy. A threshold with a
                    // null value throws NullPointerException here.
                    List<LabeledAlertThreshold<Integer>> castedThresholds = new ArrayList<>();
                    for (LabeledAlertThreshold<?> threshold : alertThresholdList) {
                        castedThresholds.add(
                                new LabeledAlertThreshold<>(threshold.getEnabled(),
                                        null,
                                        threshold.getType(),
                                        threshold.getValue().intValue(),
                                        threshold.getTimeOverMinutes()));
                    }

                    // Unlike most branches, this generator receives the whole converted list
                    // together with rank, enabled flag, flex search, business hours and the
                    // capacity and settings services.
                    MultipleWanInterfaceUtilizationEventGenerator interfaceUtilizationAlertIdentifier = new MultipleWanInterfaceUtilizationEventGenerator(alertIdentifierType,
                            isEnabled,
                            identifierId,
                            hierarchyMonitorModel,
                            flexSearch,
                            rank,
                            flexFilterEntryTracker,
                            flexFilterEntityMatcherManager,
                            castedThresholds,
                            capacityService,
                            userDefinedEntityProperties,
                            businessHoursRange,
            businessHoursManager,
            historicalDeviceInfoService,
            serverToNodeSettingsService);
                    // The caller gets the shared adapter, not the generator. Two
                    // INTERFACE_UTILIZATION identifiers end up as two generators inside one
                    // adapter, and both calls return that same instance.
                    interfaceUtilizationEventGeneratorRankAdapter.addEventGenerator(interfaceUtilizationAlertIdentifier);
                    return interfaceUtilizationEventGeneratorRankAdapter;
                }
            case INTERFACE_LOW_UTILIZATION:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    List<LabeledAlertThreshold<Integer>> castedThresholds = new ArrayList<>();
                    for (LabeledAlertThreshold<?> threshold : alertThresholdList) {
                        // Unlike the high-utilization branch, a null value is copied as null
                        // instead of being converted, so thresholds without a value are accepted
                        // here.
                        castedThresholds.add(
                                new LabeledAlertThreshold<>(threshold.getEnabled(),
                                        null,
                                        threshold.getType(),
                                        threshold.getValue() != null ? threshold.getValue().intValue() : null,
                                        threshold.getTimeOverMinutes()));
                    }

                    MultipleWanInterfaceUtilizationEventGenerator lowUtilizationAlertGenerator = new MultipleWanInterfaceUtilizationEventGenerator(alertIdentifierType,
                            isEnabled,
                            identifierId,
                            hierarchyMonitorModel,
                            flexSearch,
                            rank,
                            flexFilterEntryTracker,
                            flexFilterEntityMatcherManager,
                            castedThresholds,
                            capacityService,
                            userDefinedEntityProperties,
                            businessHoursRange,
                            businessHoursManager,
                            historicalDeviceInfoService,
            serverToNodeSettingsService);
                    // Adds to and returns the low-utilization adapter, mirroring the
                    // INTERFACE_UTILIZATION branch.
                    interfaceLowUtilizationEventGeneratorRankAdapter.addEventGenerator(lowUtilizationAlertGenerator);
                    return interfaceLowUtilizationEventGeneratorRankAdapter;
                }
            case SDWAN_PATH_CHANGE:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    // The first threshold supplies type and time-over minutes; errorHandler is
                    // passed as well, which the BGP branch does not do.
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    return new SdwanPathChangeEventGenerator(identifierId,
                            alertThresholdList.get(0).getType(),
                            errorHandler,
                            threshold.getTimeOverMinutes(),
                            applicationNameExtractionService);
                }
            case DEVICE_DOWN:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    // The ranked generator carries the rank and enabled flag given to the factory,
                    // plus flex search and business hours; it reads no threshold value, only type
                    // and time-over minutes.
                    DeviceDownRankedEventGenerator rankedEventGenerator = new DeviceDownRankedEventGenerator(identifierId, threshold.getType(), threshold.getTimeOverMinutes(), rank, isEnabled, flexSearch, flexFilterEntityMatcherManager, applicationNameExtractionService, userDefinedEntityProperties, businessHoursRange, businessHoursManager);
                    // Created on the first DEVICE_DOWN request only; later requests reuse this
                    // adapter, and the new generator is added to it and the adapter returned.
                    GenericRankAdapter rankAdapter = rankAdapterMap.computeIfAbsent(AlertIdentifierType.DEVICE_DOWN, key-> new DeviceDownRankAdapter());
                    rankAdapter.addRankedEventGenerator(rankedEventGenerator);
                    return rankAdapter;
                }
            case MEDIA_JITTER_AVERAGE:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    // The first threshold's value is truncated by intValue(), so 12.9 becomes 12.
                    LabeledAlertThreshold<?> firstThreshold = alertThresholdList.get(0);
                    return new MediaJitterAverageEventGenerator(identifierId,
                            firstThreshold.getType(),
                            firstThreshold.getValue().intValue(),
                            errorHandler,
                            firstThreshold.getTimeOverMinutes(),
                            applicationNameExtractionService);
                }
            case MEDIA_PACKET_LOSS_PERCENT:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    // Same shape as the jitter average branch: the first threshold's value goes in
                    // as an int via intValue(), which drops any fraction.
                    LabeledAlertThreshold<?> firstThreshold = alertThresholdList.get(0);
                    return new MediaPacketLossPercentEventGenerator(identifierId,
                            firstThreshold.getType(),
                            firstThreshold.getValue().intValue(),
                            errorHandler,
                            firstThreshold.getTimeOverMinutes(),
                            applicationNameExtractionService);
                }
            case DEVICE_CPU:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    // The CPU value is truncated to int (90.5 becomes 90), and the generator joins
                    // the single DEVICE_CPU adapter below.
                    DeviceCpuRankedEventGenerator rankedEventGenerator = new DeviceCpuRankedEventGenerator(identifierId, threshold.getType(), threshold.getValue().intValue(), threshold.getTimeOverMinutes(), rank, isEnabled, flexSearch, flexFilterEntityMatcherManager, userDefinedEntityProperties, businessHoursRange, businessHoursManager);
                    GenericRankAdapter rankAdapter = rankAdapterMap.computeIfAbsent(AlertIdentifierType.DEVICE_CPU, key-> new DeviceCpuRankAdapter());
                    rankAdapter.addRankedEventGenerator(rankedEventGenerator);
                    return rankAdapter;
                }
            case NETWORK_AVC_DELAY:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    // The delay value is passed as a float, and this branch hands on the shared
                    // evaluator built above.
                    NetworkAvcDelayRankedEventGenerator rankedEventGenerator = new NetworkAvcDelayRankedEventGenerator(identifierId, threshold.getType(), threshold.getValue().floatValue(), threshold.getTimeOverMinutes(), rank, isEnabled, flexSearch, flexFilterEntityMatcherManager, applicationNameExtractionService, evaluator, userDefinedEntityProperties, businessHoursRange, businessHoursManager);
                    GenericRankAdapter rankAdapter = rankAdapterMap.computeIfAbsent(AlertIdentifierType.NETWORK_AVC_DELAY, key-> new NetworkAvcDelayRankAdapter());
                    rankAdapter.addRankedEventGenerator(rankedEventGenerator);
                    return rankAdapter;
                }
            case NETWORK_AVC_APP_DELAY:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold threshold = alertThresholdList.get(0);
                    // The threshold is used as a raw type here, and the value is passed as a
                    // double rather than the float used for NETWORK_AVC_DELAY.
                    NetworkAvcAppDelayRankedEventGenerator rankedEventGenerator = new NetworkAvcAppDelayRankedEventGenerator(identifierId, threshold.getType(), threshold.getValue().doubleValue(), threshold.getTimeOverMinutes(), rank, isEnabled, flexSearch, flexFilterEntityMatcherManager, applicationNameExtractionService, evaluator, userDefinedEntityProperties, businessHoursRange, businessHoursManager);
                    GenericRankAdapter rankAdapter = rankAdapterMap.computeIfAbsent(AlertIdentifierType.NETWORK_AVC_APP_DELAY, key-> new NetworkAvcAppDelayRankAdapter());
                    rankAdapter.addRankedEventGenerator(rankedEventGenerator);
                    return rankAdapter;
                }
            // The whole threshold list and the resolved display filter go to the generator; the
            // first entry's type is passed separately.
            case VOICE_VIDEO:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    // TODO can we use generic filter instead?
                    return new VoiceVideoEventGenerator(identifierId,
                            alertThresholdList,
                            alertThresholdList.get(0).getType(),
                            filter,
                            countryLookup,
                            errorHandler);
                }
            case PFRV3_THRESHOLD:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> firstThreshold = alertThresholdList.get(0);
                    // Uses the first threshold's type and time-over minutes only; its value is not
                    // read.
                    return new PfRv3ThresholdCrossedEventGenerator(identifierId,
                            firstThreshold.getType(),
                            errorHandler,
                            firstThreshold.getTimeOverMinutes(),
                            applicationNameExtractionService);
                }
            case VOICE_DSCP:
                // This case checks the list inline instead of calling the validator. With a null
                // or empty list the if is skipped and execution continues into DEVICE_MEM, whose
                // validator throws IllegalArgumentException naming VOICE_DSCP. Moving this case
                // changes that outcome.
                if (alertThresholdList != null && !alertThresholdList.isEmpty()) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    return new VoiceDscpEventGenerator(identifierId,
                            alertThresholdList.get(0).getType(),
                            filter,
                            countryLookup,
                            errorHandler,
                            threshold.getTimeOverMinutes(),
                            applicationNameExtractionService);
                }
            case DEVICE_MEM:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    // The memory value is truncated to int like the CPU value, and the generator
                    // joins the single DEVICE_MEM adapter.
                    DeviceMemRankedEventGenerator rankedEventGenerator = new DeviceMemRankedEventGenerator(identifierId, threshold.getType(), threshold.getValue().intValue(), threshold.getTimeOverMinutes(), rank, isEnabled, flexSearch, flexFilterEntityMatcherManager, userDefinedEntityProperties, businessHoursRange, businessHoursManager);
                    GenericRankAdapter rankAdapter = rankAdapterMap.computeIfAbsent(AlertIdentifierType.DEVICE_MEM, key-> new DeviceMemRankAdapter());
                    rankAdapter.addRankedEventGenerator(rankedEventGenerator);
                    return rankAdapter;
                }
            case MEDIA_JITTER_MAX:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> firstThreshold = alertThresholdList.get(0);
                    // The first threshold's value is truncated to int; otherwise built like the
                    // other media jitter generator.
                    return new MediaJitterMaxEventGenerator(identifierId,
                            firstThreshold.getType(),
                            firstThreshold.getValue().intValue(),
                            errorHandler,
                            firstThreshold.getTimeOverMinutes(),
                            applicationNameExtractionService);
                }
            case INTERFACE_DOWN:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    InterfaceDownRankedEventGenerator rankedEventGenerator = new InterfaceDownRankedEventGenerator(identifierId, threshold.getType(), threshold.getTimeOverMinutes(), rank, isEnabled, flexSearch, flexFilterEntityMatcherManager, applicationNameExtractionService, userDefinedEntityProperties, businessHoursRange, businessHoursManager);
                    // Among the adapters in rankAdapterMap, only this one takes a constructor
                    // argument. It captures the shared selectedInterfacePredicate when the first
                    // INTERFACE_DOWN request creates it.
                    GenericRankAdapter rankAdapter = rankAdapterMap.computeIfAbsent(AlertIdentifierType.INTERFACE_DOWN, key-> new InterfaceDownRankAdapter(selectedInterfacePredicate));
                    rankAdapter.addRankedEventGenerator(rankedEventGenerator);
                    return rankAdapter;
                }
            case QOS_INTERFACE_DROP:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    // The first threshold gives the severity, and its value is passed as a float
                    // drop threshold together with the shared interface predicate.
                    DefaultAlertLabel severity = alertThresholdList.get(0).getType();
                    return new QoSInterfaceDropEventGenerator(identifierId, severity, threshold.getValue().floatValue(), threshold.getTimeOverMinutes(), selectedInterfacePredicate);
                }
            case CUSTOM_OID:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    // The polling configuration is read at creation time; with none present the
                    // alert cannot be built, so IllegalArgumentException is thrown.
                    CustomOidPollingConfiguration configuration = this.customOidPollingConfigurationManager.getConfiguration();
                    if (configuration == null) {
                        throw new IllegalArgumentException("No Custom OIDs configured to support an alert");
                    }

                    // Picks the first OID entry whose id equals customOidConfigurationId. When
                    // nothing matches, including when the requested id is null, the generator is
                    // built with a null configuration rather than failing here.
                    SingleOidConfiguration foundConfiguration = configuration.getOidConfigurationList().stream().filter(singleOidConfiguration ->
                            singleOidConfiguration.getId().equals(customOidConfigurationId)).findFirst().orElse(null);

                    return new CustomOidEventGenerator(identifierId,
                            alertThresholdList.get(0).getType(),
                            threshold.getValue().intValue(),
                            foundConfiguration,
                            customOidPollingConfigurationManager,
                            threshold.getTimeOverMinutes());
                }
            case CRIT_TRAFFIC_RESPONSE_TIME:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    // The argument order differs from the neighboring branches: the float value
                    // comes before the severity.
                    DefaultAlertLabel severity = threshold.getType();
                    return new CriticalTrafficResponseTimeEventGenerator(identifierId,
                            threshold.getValue().floatValue(),
                            severity,
                            filter,
                            countryLookup,
                            errorHandler,
                            threshold.getTimeOverMinutes(),
                            applicationNameExtractionService);
                }
            case QOS_CLASS_DROP:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    // The entire threshold list is passed on, so every class threshold reaches the
                    // generator and not just the first.
                    return new QoSMultiClassDropEventGenerator(identifierId, alertThresholdList, selectedInterfacePredicate);
                }
            case QOS_CLASS_DEFAULT:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    DefaultAlertLabel severity = threshold.getType();
                    // Built like QOS_INTERFACE_DROP: severity and float value from the first
                    // threshold, plus the shared predicate.
                    return new QoSClassDefaultDropEventGenerator(identifierId, severity, threshold.getValue().floatValue(), threshold.getTimeOverMinutes(), selectedInterfacePredicate);
                }
            case DISK_UTILIZATION:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    // Thresholds are per node. Each event property label is compared with this
                    // node's UUID string, and the first match supplies severity, value and
                    // time-over minutes. With thresholds labeled for nodes A and B, a factory
                    // running as node B uses B's entry.
                    for (LabeledAlertThreshold<?> alertThreshold : alertThresholdList) {
                        if (alertThreshold.getEventPropertyLabel() != null && alertThreshold.getEventPropertyLabel().equals(this.nodeId.getUuid().toString())) {
                            DefaultAlertLabel severity = alertThreshold.getType();
                            return new DiskUtilizationEventGenerator(identifierId, severity, alertThreshold.getValue().doubleValue(), alertThreshold.getTimeOverMinutes());
                        }
                    }
                    // Reached only when no threshold names this node. break leaves the switch, so
                    // the method ends in UnsupportedOperationException rather than returning a
                    // generator.
                    break;
                }
            case DEVICE_FLOW_STOP:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    // Only the first threshold's type and time-over minutes are read; the SDF
                    // config manager goes to the generator directly.
                    return new DeviceFlowStopEventGenerator(identifierId,
                            threshold.getType(),
                            sdfConfigManager,
                            threshold.getTimeOverMinutes(),
                            applicationNameExtractionService);
                }
            case NODE_CPU_UTILIZATION:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    for (LabeledAlertThreshold<?> alertThreshold : alertThresholdList) {
                        // Same per-node selection as DISK_UTILIZATION: the first threshold whose
                        // label equals this node's UUID string wins.
                        if (alertThreshold.getEventPropertyLabel() != null && alertThreshold.getEventPropertyLabel().equals(this.nodeId.getUuid().toString())) {
                            DefaultAlertLabel severity = alertThreshold.getType();
                            return new NodeCpuUtilizationEventGenerator(identifierId,
                                    severity,
                                    alertThreshold.getValue().doubleValue(),
                                    alertThreshold.getTimeOverMinutes());
                        }
                    }
                    // No threshold for this node, so control exits the switch to the throw below.
                    break;
                }
            case NODE_MEMORY_UTILIZATION:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    for (LabeledAlertThreshold<?> alertThreshold : alertThresholdList) {
                        // Same per-node selection; the matched value is passed as a double.
                        if (alertThreshold.getEventPropertyLabel() != null && alertThreshold.getEventPropertyLabel().equals(this.nodeId.getUuid().toString())) {
                            DefaultAlertLabel severity = alertThreshold.getType();
                            return new NodeMemoryUtilizationEventGenerator(identifierId,
                                    severity,
                                    alertThreshold.getValue().doubleValue(),
                                    alertThreshold.getTimeOverMinutes());
                        }
                    }
                    // Without a threshold for this node the method throws
                    // UnsupportedOperationException.
                    break;
                }
            case INTERFACE_ERROR:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    DefaultAlertLabel severity = alertThresholdList.get(0).getType();
                    // The error count threshold is truncated to int, and the generator shares the
                    // interface predicate.
                    return new InterfaceErrorEventGenerator(identifierId, severity, threshold.getValue().intValue(), threshold.getTimeOverMinutes(), selectedInterfacePredicate);
                }
            case IPSLA_TEST:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    DefaultAlertLabel severity = alertThresholdList.get(0).getType();
                    // The first threshold's severity and truncated integer value are used; no
                    // other collaborators are needed.
                    return new IpslaTestAlertEventGenerator(identifierId, severity, threshold.getValue().intValue(), threshold.getTimeOverMinutes());
                }
            case ROUTING_ADJACENCY:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    // Only the first threshold's type and time-over minutes are read.
                    return new RoutingAdjacencyEventGenerator(identifierId, alertThresholdList.get(0).getType(), threshold.getTimeOverMinutes(), applicationNameExtractionService);
                }
            case ROUTING_POLL_ERROR:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    // Same inputs as ROUTING_ADJACENCY: first threshold's type and time-over
                    // minutes plus the name service.
                    return new RoutingPollErrorEventGenerator(identifierId, alertThresholdList.get(0).getType(), threshold.getTimeOverMinutes(), applicationNameExtractionService);
                }
            case SPANNING_TREE_TOPOLOGY:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    // Same inputs as the routing branches above.
                    return new SpanningTreeTopologyEventGenerator(identifierId, alertThresholdList.get(0).getType(), threshold.getTimeOverMinutes(), applicationNameExtractionService);
                }
            case IPSLA_VOICE_JITTER_TEST:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    DefaultAlertLabel severity = alertThresholdList.get(0).getType();
                    // The jitter threshold is truncated to int, for example 30.6 becomes 30.
                    return new IpslaVoiceJitterTestEventGenerator(identifierId, severity, threshold.getValue().intValue(), threshold.getTimeOverMinutes());
                }
            case SITE_SNMP_REACHABILITY:
                if (validateAlertThresholdListOrThrowException(alertThresholdList, alertIdentifierType)) {
                    LabeledAlertThreshold<?> threshold = alertThresholdList.get(0);
                    // This is the only ranked generator that also receives the SDF config manager;
                    // it joins the single SITE_SNMP_REACHABILITY adapter below.
                    SiteSnmpReachabilityRankedEventGenerator rankedEventGenerator = new SiteSnmpReachabilityRankedEventGenerator(identifierId, threshold.getType(), threshold.getTimeOverMinutes(), rank, isEnabled, flexSearch, flexFilterEntityMatcherManager, userDefinedEntityProperties, sdfConfigManager, applicationNameExtractionService, businessHoursRange, businessHoursManager);
                    GenericRankAdapter rankAdapter = rankAdapterMap.computeIfAbsent(AlertIdentifierType.SITE_SNMP_REACHABILITY, key-> new SiteSnmpReachabilityRankAdapter());
                    rankAdapter.addRankedEventGenerator(rankedEventGenerator);
                    return rankAdapter;
                }
        }

        // Reached by any type without a case and by the three node-scoped types when no threshold
        // names this node; for example "Identifier: DISK_UTILIZATION not supported".
        throw new UnsupportedOperationException(String.format(IDENTIFIER_NOT_SUPPORTED_MSG, alertIdentifierType.name()));
    }

    /**
     * Never returns false: it returns true or throws IllegalArgumentException with the type name
     * appended. That lets each case use it as an if condition that is always entered.
     */
    private boolean validateAlertThresholdListOrThrowException(List<LabeledAlertThreshold<?>> alertThresholdList, AlertIdentifierType identifierType) {
        if (alertThresholdList == null || alertThresholdList.isEmpty()) {
            throw new IllegalArgumentException(NULL_OR_EMPTY_LIST_MESSAGE + identifierType.name());
        }

        return true;
    }
}
