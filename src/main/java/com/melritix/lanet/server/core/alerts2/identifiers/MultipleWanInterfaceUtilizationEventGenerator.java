/*
 * Keeps, for each router, a list of InterfaceUtilizationEventGenerator objects, one per interface
 * that the configured flex string resolves to once it is narrowed to WAN, and passes each polled
 * data object to the generators for its device. The constructor builds the first map from the
 * tracked flex entry and then registers two listeners. The flex-entry listener rebuilds the map
 * when the tracked entry changes, and the hierarchy listener adds generators for newly added
 * matching interfaces and drops them for removed ones. The map sits in an AtomicReference and is
 * only ever replaced by a new immutable map, so process and hasMatch read a stable snapshot.
 * process runs under a shutdown synchronizer, and shutdown frees the tracker permit, listeners and
 * matcher when shutdownAndWait returns true.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.ConversionException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.concurrent.AtomicUtils;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.FlexFilterEntryTracker;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.NewFlexFilterEntryListener;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.ResolvedEntitiesContainer;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.ResolvedFlexFilterEntityMatcherManager;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.UpdatingResolvedFlexFilterEntityMatcher;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManager;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.models.PollerResults;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.collection.CollectionUtils.immutableAddAll;
import static com.melritix.commons.collection.CollectionUtils.immutablePut;
import static com.melritix.commons.collection.CollectionUtils.immutableRemoveIf;
import static com.melritix.commons.util.ValidationUtils.checkEmptyCollection;
import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * Event generator that generates interface utilization events for all WAN interfaces matching its flex string.
 */
public class MultipleWanInterfaceUtilizationEventGenerator {

    /**
     * Message of the IllegalStateException thrown by process when the shutdown synchronizer
     * refuses a permit.
     */
    private static final String IDENTIFIER_SHUTDOWN_MSG = "Multiple Interface Utilization Identifier shutdown";
    private static final Logger LOGGER = LogManager.getLogger();
    private final boolean isEnabled;
    private final int rank;
    private final String flexString;
    private final CapacityService capacityService;
    private final HierarchyMonitorModel hierarchyMonitorModel;
    private final InternalHierarchyChangeListener internalHierarchyChangeListener = new InternalHierarchyChangeListener();
    private final UUID identifierId;
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Holds only enabled thresholds, where a null enable flag counts as enabled, sorted by type.
     * This same list is handed to every per-interface generator the class creates.
     */
    private final List<LabeledAlertThreshold<Integer>> thresholds;
    private final InternalFlexFilterChangeListener internalFlexFilterChangeListener = new InternalFlexFilterChangeListener();
    /**
     * Taken in the constructor for the WAN-narrowed flex string and handed back to the tracker in
     * shutdown.
     */
    private final FlexFilterEntryTracker.TrackerPermit trackerPermit;
    private final FlexFilterEntryTracker flexFilterEntryTracker;
    /**
     * Built from the same WAN-narrowed flex string and used by interfaceAdded to decide whether a
     * new interface matches. It is closed in shutdown.
     */
    private final UpdatingResolvedFlexFilterEntityMatcher flexFilterMatcher;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final BusinessHoursRange businessHoursRange;
    private final NodeBusinessHoursManager businessHoursManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    /**
     * An immutable map atomic reference containing the {@link InterfaceUtilizationEventGenerator} per router.
     */
    private final AtomicReference<ImmutableMap<DeviceSerial, ImmutableList<InterfaceUtilizationEventGenerator>>> deviceToInterfaceUtilIdentifiersMapAtomicReference = new AtomicReference<>(
            CollectionUtils.emptyImmutableMap());

    /**
     * Passed unchanged to every per-interface generator this class creates.
     */
    public final AlertIdentifierType alertIdentifierType;

    /**
     * The listeners are registered only after the initial map has been set, so an update they
     * deliver cannot be overwritten by that set call.
     */
    public MultipleWanInterfaceUtilizationEventGenerator(AlertIdentifierType alertIdentifierType, boolean isEnabled, UUID identifierId,
                                                         HierarchyMonitorModel hierarchyMonitorModel, String flexString, Integer rank,
                                                         FlexFilterEntryTracker flexFilterEntryTracker,
                                                         ResolvedFlexFilterEntityMatcherManager matcherManager,
                                                         List<LabeledAlertThreshold<Integer>> thresholds,
                                                         CapacityService capacityService,
                                                         UserDefinedEntityProperties userDefinedEntityProperties,
                                                         BusinessHoursRange businessHoursRange,
                                                         NodeBusinessHoursManager businessHoursManager,
                                                         HistoricalDeviceInfoService historicalDeviceInfoService,
                                                         ServerToNodeSettingsService serverToNodeSettingsService) {

        checkNull(alertIdentifierType);
        checkNull(identifierId);
        checkNull(hierarchyMonitorModel);
        checkNull(flexFilterEntryTracker);
        checkNull(matcherManager);
        checkEmptyCollection(thresholds, "At least one threshold required");
        checkNull(capacityService);
        checkNull(userDefinedEntityProperties);
        checkNull(businessHoursRange);
        checkNull(businessHoursManager);
        checkNull(historicalDeviceInfoService);
        checkNull(serverToNodeSettingsService);

        // The rank arrives as a boxed Integer, so null is possible; in that case it falls back to
        // the default rank and logs a warning.
        if (rank == null) {
            rank = AlertIdentifierConfig.DEFAULT_INSTANCE_RANK;
            LOGGER.warn("Trying to create an event generator using a null rank. Using the default rank instead."
                    + "This may happen on a node after an upgrade. Any other time or place this is an error.");
        }
        ImmutableListBuilder<LabeledAlertThreshold<Integer>> thresholdsBuilder = new ImmutableListBuilder<>(thresholds); // constructor forces a copy
        thresholdsBuilder.removeIf(t -> t.getEnabled() != null && !t.getEnabled()); // some thresholds can have a 'null' enable flag, treat that as if it's enabled
        // Sorting by type gives the per-interface generators the same threshold order whatever
        // order the caller supplied.
        thresholdsBuilder.sort(Comparator.comparing(LabeledAlertThreshold::getType));
        this.thresholds = thresholdsBuilder.freeze();

        this.alertIdentifierType = alertIdentifierType;
        this.isEnabled = isEnabled;
        this.rank = rank;
        this.identifierId = identifierId;
        // The stored string is the narrowed form, for example "(site1) & wan". The tracker permit,
        // the matcher and the key lookup in onNewFlexFilterEntries all use this exact string, so
        // they must stay the same.
        this.flexString = appendWanToFlexString(flexString);
        this.hierarchyMonitorModel = hierarchyMonitorModel;
        this.flexFilterEntryTracker = flexFilterEntryTracker;
        this.capacityService = capacityService;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.businessHoursRange = businessHoursRange;
        this.businessHoursManager = businessHoursManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.serverToNodeSettingsService = serverToNodeSettingsService;

        FlexFilterEntry flexFilterEntry;
        try {
            Pair<FlexFilterEntryTracker.TrackerPermit, FlexFilterEntry> permitFlexFilterEntryPair =
                    this.flexFilterEntryTracker.getTrackedFlexStringPermit(this.flexString);
            trackerPermit = permitFlexFilterEntryPair.getFirst();
            flexFilterEntry = permitFlexFilterEntryPair.getSecond();
            flexFilterMatcher = matcherManager.createMatcher(this.flexString);

        } catch (InvalidFlexExpressionException | ConversionException e) {
            // A bad expression or conversion error becomes an IllegalArgumentException, and the
            // constructor finishes without registering any listener.
            throw new IllegalArgumentException("Bad flex string: " + this.flexString, e);
        }
        // Merging into an empty map creates generators for every resolved interface on routers the
        // hierarchy model knows. Routers it does not know get no entry.
        ImmutableMap<DeviceSerial, ImmutableList<InterfaceUtilizationEventGenerator>> eventGeneratorMap = mergeEventGeneratorsForFlexFilterEntry(CollectionUtils.emptyImmutableMap(), flexFilterEntry);
        deviceToInterfaceUtilIdentifiersMapAtomicReference.set(eventGeneratorMap);

        this.flexFilterEntryTracker.addNewFlexFilterEntryListener(internalFlexFilterChangeListener);
        this.hierarchyMonitorModel.addMonitorModelListener(internalHierarchyChangeListener);
    }

    /**
     * Returns null, not an empty list, when pollerResults is null or when no generator produced an
     * event, so callers must check for null. When the synchronizer refuses a permit it throws
     * IllegalStateException instead.
     */
    public List<AlertingEvent<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload>> process(PollerResults pollerResults) {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(IDENTIFIER_SHUTDOWN_MSG);
        }
        try {
            if (pollerResults == null) {
                return null;
            }
            ImmutableListBuilder<AlertingEvent<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload>> resultsListBuilder = new ImmutableListBuilder<>();

            for (DataObject dataObject : pollerResults.getDataObjects()) {
                DeviceSerial deviceSerial = dataObject.getDeviceSerial();
                // The reference is read again for each data object, so a listener swapping the map
                // partway through the loop makes later data objects use the newer map. Devices
                // with no entry are skipped.
                List<InterfaceUtilizationEventGenerator> interfaceUtilizationAlertIdentifiers = deviceToInterfaceUtilIdentifiersMapAtomicReference.get().get(deviceSerial);
                if (interfaceUtilizationAlertIdentifiers != null) {
                    //For the specific router this datum came from loop through all interface utilization identifiers and process the datum
                    for (InterfaceUtilizationEventGenerator eventGenerator : interfaceUtilizationAlertIdentifiers) {
                        List<AlertingEvent<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload>> events = eventGenerator.process(dataObject);
                        if (!events.isEmpty()) {
                            resultsListBuilder.addAll(events);
                        }
                    }
                }
            }
            if (resultsListBuilder.isEmpty()) {
                return null;
            }
            return resultsListBuilder.freeze();
        } finally {
            // Releasing in finally returns the permit even when a generator throws.
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Determines if a match in the entity exists for a provided PollerResults
     *
     * @param pollerResults the poller results to check
     * @return boolean representing if a match should exist if processed
     */
    boolean hasMatch(PollerResults pollerResults) {
        checkNull(pollerResults);
        // Unlike process, this takes one snapshot for the whole scan. It stops at the first
        // generator that reports a match, and returns false when there are no data objects or no
        // device has generators.
        ImmutableMap<DeviceSerial, ImmutableList<InterfaceUtilizationEventGenerator>> deviceToIdentifiersMap =
                deviceToInterfaceUtilIdentifiersMapAtomicReference.get();
        for (DataObject dataObject : pollerResults.getDataObjects()) {
            DeviceSerial deviceSerial = dataObject.getDeviceSerial();
            List<InterfaceUtilizationEventGenerator> eventGenerators = deviceToIdentifiersMap.get(deviceSerial);
            if (eventGenerators != null) {
                for (InterfaceUtilizationEventGenerator generator : eventGenerators) {
                    if (generator.hasMatch(dataObject)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public UUID getIdentifierId() {
        return identifierId;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public int getRank() {
        return rank;
    }

    public List<LabeledAlertThreshold<Integer>> getThresholds() {
        return thresholds;
    }

    public void shutdown() {
        // The cleanup runs only when shutdownAndWait returns true. It undoes the constructor's
        // setup: the tracker permit, both listeners and the matcher.
        if (this.shutdownSynchronizer.shutdownAndWait()) {
            this.flexFilterEntryTracker.releaseTrackedFlexStringPermit(this.trackerPermit);
            this.flexFilterEntryTracker.removeNewFlexFilterEntryListener(internalFlexFilterChangeListener);
            this.hierarchyMonitorModel.removeMonitorModelListener(internalHierarchyChangeListener);
            this.flexFilterMatcher.close();
        }
    }

    /**
     * Creates a new immutable map based on the existing immutable map, keeping only the routers resolved by the
     * flex entry provided and replacing their InterfaceUtilizationEventGenerator lists with new ones built from
     * that flex entry. The map is then returned as a new immutable map.
     *
     * @param existingMap     the existing map from which to base the copy and merge
     * @param flexFilterEntry the flex to merge
     * @return the merged but immutable new map
     */
    private ImmutableMap<DeviceSerial, ImmutableList<InterfaceUtilizationEventGenerator>> mergeEventGeneratorsForFlexFilterEntry(
            ImmutableMap<DeviceSerial, ImmutableList<InterfaceUtilizationEventGenerator>> existingMap, FlexFilterEntry flexFilterEntry) {
        checkNull(flexFilterEntry);
        ResolvedEntitiesContainer newEntitiesContainer = ResolvedEntitiesContainer.buildFromFlexFilterEntities(flexFilterEntry.getFilterEntities());

        ImmutableMapBuilder<DeviceSerial, ImmutableList<InterfaceUtilizationEventGenerator>> newMapBuilder = new ImmutableMapBuilder<>(existingMap);
        // Routers that the new entry no longer resolves are dropped. For example, if the existing
        // keys are {A, B} and the entry resolves {B, C}, then A is removed, B's list is rebuilt
        // and C is added.
        newMapBuilder.keySet().retainAll(newEntitiesContainer.getInterfaces().keySet());

        for (Map.Entry<DeviceSerial, ImmutableSet<String>> entry : newEntitiesContainer.getInterfaces().entrySet()) {
            DeviceSerial serial = entry.getKey();
            Set<String> interfaces = entry.getValue();

            RouterMonitorModel routerMonitorModel = hierarchyMonitorModel.getRouter(serial);
            // When the router is unknown to the hierarchy model, its key is neither added nor
            // replaced, so any list kept from existingMap by retainAll stays as it was.
            if (routerMonitorModel != null) {
                ImmutableListBuilder<InterfaceUtilizationEventGenerator> eventGenerators = new ImmutableListBuilder<>();
                for (String interfaceName : interfaces) {
                    InterfaceMonitorModel interfaceMonitorModel = hierarchyMonitorModel.getInterface(serial, interfaceName);
                    // A resolved router's interfaces always get new generator objects; generators
                    // from the previous map are not reused.
                    InterfaceUtilizationEventGenerator eventGenerator = new InterfaceUtilizationEventGenerator(alertIdentifierType,
                            this.identifierId,
                            serial,
                            interfaceName,
                            routerMonitorModel.getSystemName(),
                            thresholds,
                            capacityService,
                            userDefinedEntityProperties,
                            businessHoursRange,
                            businessHoursManager,
                            historicalDeviceInfoService,
                            serverToNodeSettingsService);
                    // The ifIndex is set only when the hierarchy model has a model for this
                    // interface. Otherwise the generator is added without one.
                    if (interfaceMonitorModel != null) {
                        eventGenerator.setIfIndex(interfaceMonitorModel.getIfIndex());
                    }
                    eventGenerators.add(eventGenerator);
                }
                // Save a new immutable list into our encapsulating immutable map
                newMapBuilder.put(serial, eventGenerators.freeze());
            }
        }
        return newMapBuilder.freeze(); // the builder creates an immutable map
    }

    /**
     * Every string is wrapped and ANDed, even one already containing "wan", which may be part of a
     * name or value. For example, "a | b" becomes "(a | b) & wan".
     */
    private static String appendWanToFlexString(String originalFlexString) {
        // A null flex string yields the bare "wan" term, with no wrapping.
        if (originalFlexString == null) {
            return "wan";
        } else {
            return "(" + originalFlexString + ") & wan";
        }
    }

    private class InternalFlexFilterChangeListener implements NewFlexFilterEntryListener {
        @Override
        public void onNewFlexFilterEntries(Map<String, FlexFilterEntry> updatedFlexEntries) {
            // Only the entry keyed by this instance's WAN-narrowed flex string is relevant.
            // Updates for other flex strings are ignored.
            FlexFilterEntry newEntry = updatedFlexEntries.get(MultipleWanInterfaceUtilizationEventGenerator.this.flexString);
            if (newEntry != null) {
                // create a new entry, it will create new list according to FlexFilterEntry
                AtomicUtils.applyChanges(deviceToInterfaceUtilIdentifiersMapAtomicReference,
                        (ImmutableMap<DeviceSerial, ImmutableList<InterfaceUtilizationEventGenerator>> oldMap) -> mergeEventGeneratorsForFlexFilterEntry(oldMap, newEntry)
                );
            }
        }
    }

    /**
     * HierarchyMonitorModel change listener responsible for monitoring interface add and remove events
     */
    private class InternalHierarchyChangeListener extends MonitorModelAdapter {

        /**
         * Handles additions only for routers the hierarchy model currently knows, and only for
         * interfaces the flex matcher accepts. Each new generator takes its ifIndex directly from
         * the event.
         */
        @Override
        public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {

            RouterMonitorModel routerMonitorModel = hierarchyMonitorModel.getRouter(serial);
            if (routerMonitorModel != null) {
                ImmutableListBuilder<InterfaceUtilizationEventGenerator> newEventGeneratorsBuilder = new ImmutableListBuilder<>();

                for (MonitorModelInterfaceAddedEvent interfaceAddedEvent : addedInterfaces) {
                    if (flexFilterMatcher.entityExists(serial, interfaceAddedEvent.getInterface().getName())) {
                        InterfaceUtilizationEventGenerator eventGenerator = new InterfaceUtilizationEventGenerator(alertIdentifierType, identifierId,
                                serial, interfaceAddedEvent.getInterface().getName(), routerMonitorModel.getSystemName(),
                                thresholds, capacityService,
                                userDefinedEntityProperties,
                                businessHoursRange,
                                businessHoursManager,
                                historicalDeviceInfoService,
                                serverToNodeSettingsService);
                        eventGenerator.setIfIndex(interfaceAddedEvent.getInterface().getIfIndex());
                        newEventGeneratorsBuilder.add(eventGenerator);
                    }
                }

                // When no added interface matches, the map is left untouched.
                if (newEventGeneratorsBuilder.size() > 0) {
                    // immutable map: create new map with old entries plus new one.
                    AtomicUtils.applyChanges(deviceToInterfaceUtilIdentifiersMapAtomicReference,
                            (ImmutableMap<DeviceSerial, ImmutableList<InterfaceUtilizationEventGenerator>> existingMap) -> {
                                // A router with no entry yet starts from an empty list, so its
                                // first matching interface creates the entry.
                                List<InterfaceUtilizationEventGenerator> existingGenerators = existingMap.getOrDefault(serial, CollectionUtils.emptyImmutableList());
                                return immutablePut(existingMap, serial, immutableAddAll(existingGenerators, newEventGeneratorsBuilder.freeze()));
                            });
                }
            }
        }

        @Override
        public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
            // Removes every generator whose interface name equals the removed one. An unknown
            // serial leaves the map unchanged, and a router whose last interface goes keeps an
            // entry with an empty list.
            AtomicUtils.applyChanges(deviceToInterfaceUtilIdentifiersMapAtomicReference,
                    existingMap -> {
                        List<InterfaceUtilizationEventGenerator> eventGenerators = existingMap.get(serial);
                        if (eventGenerators != null) {
                            ImmutableList<InterfaceUtilizationEventGenerator> updatedList = immutableRemoveIf(eventGenerators,
                                    eventGenerator -> eventGenerator.getInterfaceName().equals(interfaceName));
                            return immutablePut(existingMap, serial, updatedList);
                        }
                        return existingMap;
                    }
            );
        }
    }
}
