package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.node.NodeId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * Threadsafe cache for settings utilized during SNMP polling.
 *
 */
@ThreadSafe
public class SnmpPollSettingsCache {

    /**
     * Ids come from this counter starting at 0. Entries in oidsToIdMap are never removed, not even
     * by clear or removeTarget, so an oids list keeps the same id for the life of the cache and
     * the ids in log output stay stable.
     */
    private final AtomicInteger oidsIdGenerator = new AtomicInteger();
    /**
     * Keys are ImmutableList, so callers holding a plain List must convert it before looking up an
     * id.
     */
    private final Map<ImmutableList<Oid>, Integer> oidsToIdMap = new ConcurrentHashMap<>();
    /**
     * The inner maps are ConcurrentHashMap so that merge, compute and computeIfPresent on one
     * target/oids entry are atomic with respect to each other.
     */
    private final Map<IpAddress, ConcurrentHashMap<Integer, MaxRepetitionsSettingsState>> targetToOidsIdMaxRepetitionsMap = new ConcurrentHashMap<>();

    private final NodeId nodeId;
    private final SdfConfigManager configManager;

    public SnmpPollSettingsCache(NodeId nodeId, SdfConfigManager configManager) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(configManager);
        this.nodeId = nodeId;
        this.configManager = configManager;
    }

    /**
     * Returns whether the cache currently contains any target settings.
     *
     * @return false if the cache contains any target settings, else true
     */
    public boolean isEmpty() {
        return targetToOidsIdMaxRepetitionsMap.isEmpty();
    }

    /**
     * Clears the cache of all target settings.
     */
    public void clear() {
        targetToOidsIdMaxRepetitionsMap.clear();
    }

    /**
     * Updates cache settings for the target specified, using information from the result and invocation id.
     *
     * @param targetAddress the target to cache the poll settings for
     * @param result the poll result
     * @param invocationId the poll invocation id
     * @param pollingSettings the settings used to invoke polling
     * @param isIncreaseMaxRepetitionsTest whether this settings result is from an increase max repetitions test
     */
    public void cacheSettings(IpAddress targetAddress, MaxRepetitionsResult result, GetBulkInvocationId invocationId,
                              SnmpPollingSettings pollingSettings, boolean isIncreaseMaxRepetitionsTest) {
        // Null ip(s) and ports are not valid, therefore, null is not valid
        ValidationUtils.checkNull(targetAddress);
        ValidationUtils.checkNull(result);
        ValidationUtils.checkNull(invocationId);
        ValidationUtils.checkNull(pollingSettings);
        // Finds or creates the oids id for the given oids
        // and adds a max repetitions setting state to the target in the cache--
        Integer oidsId = oidsToIdMap.computeIfAbsent(invocationId.getOids(),
                oids -> oidsIdGenerator.getAndIncrement());
        Map<Integer, MaxRepetitionsSettingsState> targetOidsIdToMaxRepetitionsMap =
                targetToOidsIdMaxRepetitionsMap.computeIfAbsent(targetAddress, target -> new ConcurrentHashMap<>());

        // Zero means no increase test time was recorded by this result.
        long increaseMaxRepetitionsTestTimeMillis =
                isIncreaseMaxRepetitionsTest ? System.currentTimeMillis() : 0;
        // Only an ordinary poll records a data-capped result state. A capped increase test is
        // recorded through isIncreasedDataCapped instead.
        DataCappedResultSettingsState dataCappedResultSettingsState = !isIncreaseMaxRepetitionsTest &&
                                                                      result.isDataCapped()
                ?
                new DataCappedResultSettingsState(result.getPolledOids(), result.getNewMaxRepetitions()) :
                null;
        // A data-capped result is reported as NO_CHANGE, and the old max repetitions value is kept
        // as the active one. The capped value survives only inside dataCappedResultSettingsState.
        ChangeState adjustedChangeState =
                dataCappedResultSettingsState != null ? ChangeState.NO_CHANGE : result.getChangeState();
        boolean isIncreasedDataCapped = isIncreaseMaxRepetitionsTest && result.isDataCapped();
        // Used only when this target has no entry for the oids id yet. It is tagged NEW in
        // addition to the result's change state.
        MaxRepetitionsSettingsState newSettings =
                new MaxRepetitionsSettingsState(invocationId, result.getNewMaxRepetitions(),
                        EnumSet.of(ChangeState.NEW, result.getChangeState()), isIncreasedDataCapped,
                        increaseMaxRepetitionsTestTimeMillis, pollingSettings, dataCappedResultSettingsState);

        int adjustedMaxRepetitions =
                dataCappedResultSettingsState != null ? result.getOldMaxRepetitions() : result.getNewMaxRepetitions();
        // Used only when an entry already exists. The existing state is merged with this value,
        // and newSettings is discarded.
        MaxRepetitionsSettingsState updatedSettings =
                new MaxRepetitionsSettingsState(invocationId, adjustedMaxRepetitions,
                        Collections.singleton(adjustedChangeState), isIncreasedDataCapped,
                        increaseMaxRepetitionsTestTimeMillis, pollingSettings, dataCappedResultSettingsState);

        // Merges with the existing setting, if any
        targetOidsIdToMaxRepetitionsMap
                .merge(oidsId, newSettings, (settings1, settings2) -> settings1.merge(updatedSettings));
    }

    /**
     * Returns whether a previous setting exists for the given target/invocationid combination.
     *
     * @param targetAddress the target to get the previous setting for
     * @param invocationId the poll invocation id
     * @return true if a previous setting exists, else false
     */
    public boolean hasPreviousCachedMaxRepetitionsSetting(IpAddress targetAddress, GetBulkInvocationId invocationId) {
        ValidationUtils.checkNull(targetAddress);
        ValidationUtils.checkNull(invocationId);
        // True only when an entry exists for these oids and it was written by a different
        // invocation id.
        return getPreviousCachedMaxRepetitionsSetting(targetAddress, invocationId) != null;
    }

    /**
     * Returns the value of a previous setting for the given target/invocationid combination, if one exists.
     *
     * @param targetAddress the target to get the previous setting for
     * @param invocationId the poll invocation id
     * @return the previous setting for the specified target/invocationid combination, or null if no previous setting
     * exists
     */
    public Integer getPreviousCachedMaxRepetitionsSetting(IpAddress targetAddress, GetBulkInvocationId invocationId) {
        ValidationUtils.checkNull(targetAddress);
        ValidationUtils.checkNull(invocationId);
        // Entries are keyed by oids, not by invocation id, so every invocation polling the same
        // oids shares one entry.
        MaxRepetitionsSettingsState settings =
                getCachedMaxRepetitionsSettingsState(targetAddress, invocationId.getOids());

        // Returns null if no previous setting exists or if an existing setting is for the same invocation id
        return settings != null ?
                ((!(settings.getInvocationId()).equals(invocationId)) ? settings.getMaxRepetitions() : null) : null;
    }

    /**
     * Returns the current cached setting for the specified target/oids combination (if one exists).
     *
     * @param targetAddress the target to get the setting for
     * @param oids the oids to get the setting for
     * @return the current cached max repetitions setting for the specified target/oids
     */
    public Integer getCachedMaxRepetitionsSetting(IpAddress targetAddress, List<Oid> oids) {
        // Null ip(s) and ports are not valid, therefore, null is not valid
        ValidationUtils.checkNull(targetAddress);
        ValidationUtils.checkNull(oids);
        MaxRepetitionsSettingsState settings = getCachedMaxRepetitionsSettingsState(targetAddress, oids);
        return settings != null ? settings.getMaxRepetitions() : null;
    }

    /**
     * Returns the max repetitions settings state object, containing current max repetitions setting as well as previous
     * max repetitions setting, and
     * information about the state of changes for recent max repetitions setting adjustments for the specified target.
     *
     * @param targetAddress the target to get the settings state for
     * @param oids the oids to get the settings state for
     * @return the settings state object for the specified target
     */
    public MaxRepetitionsSettingsState getCachedMaxRepetitionsSettingsState(IpAddress targetAddress, List<Oid> oids) {
        ValidationUtils.checkNull(targetAddress);
        ValidationUtils.checkNull(oids);
        // Returns the map of oids for the target or null if the target does not yet have settings for any oids
        Map<Integer, MaxRepetitionsSettingsState> targetSettingsMap =
                targetToOidsIdMaxRepetitionsMap.get(targetAddress);
        if (targetSettingsMap != null) {
            // Returns the id for the specified oids or null if those oids are not being monitored
            Integer oidsId = oidsToIdMap.get(CollectionUtils.toImmutableList(oids));
            if (oidsId != null) {
                // Returns the settings state object for the given oids or null if those oids are not being monitored
                return targetSettingsMap.get(oidsId);
            }
        }
        return null;
    }

    /**
     * Applies updateFunction atomically to the target/oids entry. The function receives null when
     * there is no entry, and returning null removes the entry. Returns true only when the result
     * is not equal to the old state. The target map and the oids id are created even when nothing
     * is stored. As with any ConcurrentHashMap compute, the function must not modify this cache's
     * maps.
     */
    public boolean updateMaxRepetitionsSettingsState(IpAddress targetAddress,
                                                     GetBulkInvocationId invocationId,
                                                     Function<MaxRepetitionsSettingsState, MaxRepetitionsSettingsState> updateFunction) {
        ValidationUtils.checkNull(targetAddress);
        ValidationUtils.checkNull(invocationId);
        ValidationUtils.checkNull(updateFunction);
        // Target must already have an entry in this map if we're updating the result, create one just in case
        Map<Integer, MaxRepetitionsSettingsState> targetSettingsMap =
                targetToOidsIdMaxRepetitionsMap.computeIfAbsent(targetAddress, target -> new ConcurrentHashMap<>());
        Integer oidsId = oidsToIdMap.computeIfAbsent(invocationId.getOids(),
                oids -> oidsIdGenerator.getAndIncrement());
        // The lambda cannot assign a local variable, so the result is carried out through a
        // mutable holder.
        MutableBoolean isUpdated = new MutableBoolean(false); // Used to track whether the state was updated
        targetSettingsMap.compute(oidsId, (k, oldState) -> {
            MaxRepetitionsSettingsState newState = updateFunction.apply(oldState);
            isUpdated.set(!Objects.equals(oldState, newState));
            return newState;
        });
        // Returns whether we successfully updated the state or not
        return isUpdated.get();
    }

    /**
     * Returns a String containing information about the state of settings for non-default targets.
     *
     * @return a String containing information about the state of settings for non-default targets
     */
    public String getLogString(boolean logOnlyChanges) {
        // This has side effects. Every reported entry has its logging change states cleared, so a
        // later call with logOnlyChanges set shows only changes recorded after this call.
        boolean hasEntries = false; // True if we have a non-default target in the map
        StringBuilder builder = new StringBuilder(); // Our string under construction
        Set<Integer> referencedOidsIds = new HashSet<>(); // Oids ids whose oids are dumped in the header

        // Creates list of targets and then dumps them in sorted order
        List<IpAddress> targetAddresses = new ArrayList<>(targetToOidsIdMaxRepetitionsMap.keySet());
        // Sorting a snapshot of the keys gives a stable output order. Targets added or removed
        // during the loop may or may not appear.
        Collections.sort(targetAddresses);
        for (IpAddress targetAddress : targetAddresses) {
            // Retrieves a target's oids map (inner map) or null if it does not exist
            ConcurrentHashMap<Integer, MaxRepetitionsSettingsState> settingsMap =
                    targetToOidsIdMaxRepetitionsMap.get(targetAddress);
            // A target may have been removed after the key snapshot was taken.
            if (settingsMap != null) {
                StringResult stringResult =
                        buildStringForTarget(targetAddress, settingsMap, logOnlyChanges, nodeId, configManager);
                if (stringResult.getString() != null) {
                    hasEntries = true; // Stores that we have entries to print
                    builder.append(stringResult.getString());
                    referencedOidsIds.addAll(stringResult.getReferencedOidsIds());
                }
            }
        }

        // Adds filler if we had any entries
        if (hasEntries) {
            // Dumps a map of the oids ids to oids
            String stringToPrepend =
                    (logOnlyChanges ? "The following targets have max repetitions settings changes since the last " +
                                      "log entry:" :
                            "The following targets have max repetitions settings that differ from the defaults:") +
                    System.lineSeparator() + oidsToIdMap.entrySet()
                    // Only output oids sets used by ip(s) with interesting information
                    .stream().filter(entry -> referencedOidsIds.contains(entry.getValue()))
                    // Sort by their id so that they are always dumped in the same order
                    .sorted(Comparator.comparing(Map.Entry::getValue))
                    .map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining(", ", "[", "]")) +
                    System.lineSeparator();
            // The header is built last because the referenced oids ids are known only after all
            // targets have been processed.
            builder.insert(0, stringToPrepend);
            return builder.toString();
        } else {
            return logOnlyChanges ? "No target settings have changed since the last log entry." :
                    "No targets have max repetitions values that differ from the default settings.";
        }
    }

    /**
     * Builds a string describing the settings for interesting oids for this target ip.
     *
     * @param targetAddress the target ip to format the string around
     * @param settingsMap the settings to format
     * @param includeOnlyChanges whether to include only those targets with change status
     * @param nodeId the nodeId for which we are printing (for resolving target deviceId info)
     * @param configManager the manager used to lookup device information
     * @return a String describing the settings for interesting oids for this target ip
     */
    private static StringResult buildStringForTarget(final IpAddress targetAddress,
                                                     final ConcurrentHashMap<Integer, MaxRepetitionsSettingsState> settingsMap,
                                                     final boolean includeOnlyChanges,
                                                     final NodeId nodeId,
                                                     final SdfConfigManager configManager) {
        ValidationUtils.checkNull(targetAddress);
        ValidationUtils.checkNull(settingsMap);
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(configManager);
        // An empty settings map produces no output, the same as having no reportable entries.
        if (!settingsMap.isEmpty()) {
            MutableBoolean hasReportableEntries = new MutableBoolean(); // Tracks if we have loggable entries
            StringBuilder lineBuilder = new StringBuilder(); // Builds our string for this ip
            ImmutableListBuilder<Integer> referencedOidsIds = new ImmutableListBuilder<>(); // Stores oids ids
            // Puts the oids ids in a consistent sorted order
            List<Integer> oidsIds = new ArrayList<>(settingsMap.keySet());
            Collections.sort(oidsIds);
            // Ids are sorted so each target line lists its entries in the same order on every
            // call.
            for (Integer oidsId : oidsIds) {
                // Updates the state for each of the change states listed, removing change states as we go
                // to ensure that changes are only noted the first time that they are reported
                // Atomically computes if the present settingsMap at the current oidsId
                settingsMap.computeIfPresent(oidsId, (k, maxRepetitionsSettingsState) -> {
                    // Determines whether settings are default
                    boolean isDefaultMaxRepetitions = maxRepetitionsSettingsState.getMaxRepetitions() ==
                                                      maxRepetitionsSettingsState.getPollingSettings()
                                                              .getDefaultMaxRepetitions();
                    // Determines whether any change states have been recorded
                    boolean hasChangeStates =
                            maxRepetitionsSettingsState.getLoggingChangeStates().contains(ChangeState.NEW) ||
                            maxRepetitionsSettingsState.getLoggingChangeStates().contains(ChangeState.INCREASED) ||
                            maxRepetitionsSettingsState.getLoggingChangeStates().contains(ChangeState.DECREASED) ||
                            maxRepetitionsSettingsState.hasDataCappedResultSettingsState();
                    // With includeOnlyChanges, a non-default entry that has no NEW, INCREASED or
                    // DECREASED state and no data-capped state is skipped.
                    boolean handleIncludeOnlyChanges = includeOnlyChanges && hasChangeStates;
                    boolean handleIncludeAllNonDefaultSettings = !includeOnlyChanges;
                    // Includes only those ips with change states
                    // OR all ips that have settings other than the defaults
                    // and ignores ips that have all default settings
                    if (!isDefaultMaxRepetitions &&
                        (handleIncludeOnlyChanges || handleIncludeAllNonDefaultSettings)) {

                        hasReportableEntries.set(true);
                        if (lineBuilder.length() > 0) {
                            lineBuilder.append(", ");
                        }

                        // Track the oids instances that are referenced
                        referencedOidsIds.add(oidsId);

                        // <oidsId>=<maxRepetitions> (<changeStates>)
                        // <oidsId>=<maxRepetitions>/<dataCappedMaxRepetitions> (<changeStates>)
                        // <oidsId>=<maxRepetitions> (<changeStates>^)
                        // <oidsId>=<maxRepetitions>/<dataCappedMaxRepetitions> (<changeStates>^)
                        lineBuilder.append(oidsId).append("=").append(maxRepetitionsSettingsState.getMaxRepetitions());
                        if (maxRepetitionsSettingsState.hasDataCappedResultSettingsState()) {
                            lineBuilder.append("/").append(maxRepetitionsSettingsState
                                    .getDataCappedResultSettingsState().getMaxRepetitions());
                        }
                        lineBuilder.append(" (").append(maxRepetitionsSettingsState.getLoggingChangeStates().stream()
                                .map(ChangeState::getSymbol).collect(Collectors.joining()));
                        if (maxRepetitionsSettingsState.isDataCapped()) {
                            lineBuilder.append("^");
                        }
                        lineBuilder.append(")");
                        // Clears the recorded change states for this ip-port from this point forward
                        Set<ChangeState> loggingChangeStates = Collections.emptySet();
                        // All fields are copied except the logging change states, which are
                        // emptied. Clearing happens in both logging modes.
                        return new MaxRepetitionsSettingsState(maxRepetitionsSettingsState.getInvocationId(),
                                maxRepetitionsSettingsState.getMaxRepetitions(),
                                maxRepetitionsSettingsState.getChangeStates(), loggingChangeStates,
                                maxRepetitionsSettingsState.isDataCapped(),
                                maxRepetitionsSettingsState.getLastIncreaseTestTimeMillis(),
                                maxRepetitionsSettingsState.getPollingSettings(),
                                maxRepetitionsSettingsState.getDataCappedResultSettingsState());
                    }

                    return maxRepetitionsSettingsState;
                });
            }

            // The device serial is looked up only for targets that produced output. A null serial
            // is printed as "Non-added device".
            if (hasReportableEntries.get()) {
                // Prepends the ip and deviceId information
                DeviceSerial deviceSerial = configManager.getDeviceSerialForAddress(nodeId, targetAddress);
                String stringToPrepend =
                        System.lineSeparator() + (deviceSerial != null ? deviceSerial.getSerialString() : "Non-added " +
                                                                                                          "device") +
                        " = " + targetAddress.format() + ": {";
                lineBuilder.insert(0, stringToPrepend);
                lineBuilder.append("}").append(System.lineSeparator());
                return new StringResult(lineBuilder.toString(), referencedOidsIds.freeze());
            }
        }
        // A null string tells the caller there is nothing to report for this target.
        return new StringResult(null, CollectionUtils.emptyImmutableList());
    }

    /**
     * Removes the settings for the given target.
     *
     * @param targetAddress the target to remove the settings for
     */
    public void removeTarget(IpAddress targetAddress) {
        // Null ip(s) and ports are not valid, therefore, null is not valid
        ValidationUtils.checkNull(targetAddress);
        // The oids ids used by this target stay registered.
        targetToOidsIdMaxRepetitionsMap.remove(targetAddress);
    }

    /**
     * Carries one target's log text, or null when there is none, together with the oids ids it
     * referenced.
     */
    private static final class StringResult {
        private final String string;
        private final ImmutableList<Integer> referencedOidsIds;

        public StringResult(String string, List<Integer> referencedOidsIds) {
            ValidationUtils.checkNull(referencedOidsIds);
            this.string = string;
            this.referencedOidsIds = CollectionUtils.toImmutableList(referencedOidsIds);
        }

        public String getString() {
            return string;
        }

        public ImmutableList<Integer> getReferencedOidsIds() {
            return referencedOidsIds;
        }
    }
}
