/*
 * Builds the grab result for one device, either from the client cache or from a remote grab
 * request, and can be cancelled from another thread. Four factories choose whether the cache may
 * be used and whether the request starts as an initial or a normal grab. call first checks for
 * cancellation. When the cache is allowed, it looks up a cached value: the latest one when the
 * query time is zero or less, otherwise one for the computed time window. If the poll interval,
 * placeholder filter, technology types and search string all match, it returns that cached value
 * joined with fresh interface maps. Otherwise it sends a request, possibly with a new type and
 * query time, through the invoker. The callable for that request is stored where cancel can reach
 * it, and it is awaited through a waiter that reads the shared cancel flag.
 */
package com.melritix.lanet.client.core.netflow.command.device;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.NFSyncServiceInvoker;
import com.melritix.lanet.client.core.netflow.command.system.NFCallableTaskWaitCanceler;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCacheValue;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.remote.netflow.request.NFRequeryGrabType;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;
import com.melritix.lanet.remote.netflow.dto.device.NFGrabCommandResult;
import com.melritix.lanet.remote.netflow.request.NFGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFCachedGrabTask implements Cancellable<NFGrabCommandResult> {
    private static final Logger LOGGER = LogManager.getLogger();
    private final NFModel clientModel;
    /**
     * Built once in the constructor. call reads the device serial and every query parameter from
     * this request, and reuses its source when it builds the outgoing request.
     */
    private final NFGrabRequest grabRequest;
    private final boolean doNotUseCache;
    private final NFSyncServiceInvoker invoker;
    /**
     * Set by cancel. It is read at the start of call and by the waiter while the remote result is
     * pending.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    /**
     * Volatile because call writes it on one thread and cancel may read it on another. It stays
     * null until call reaches the remote path, so a cancel before that point only sets the flag.
     */
    private volatile Cancellable<NFGrabCommandResult> remoteGrabCallable;

    private NFCachedGrabTask(final NFModel clientModel, final NFService nfService, final NFServiceAsync nfServiceAsync, final NFDisplayFilter displayFilter, final String searchString, final DeviceInfoRequestParameters deviceInfoRequestParameters, final NFlowSetValue nFlowSetValue, final long pollInterval, final NFPollIntervals pollIntervalType,
                             final long queryTime,
                             final boolean doNotUseCache,
                             final boolean isInitialGrab,
                             final NetFlowSource netFlowSource,
                             final Set<FlowTechnologyTypeDefinition> flowTechTypes) {
        ValidationUtils.checkNull(clientModel);
        ValidationUtils.checkNull(nfService);
        ValidationUtils.checkNull(nfServiceAsync);
        ValidationUtils.checkNull(displayFilter);
        ValidationUtils.checkNull(searchString);
        ValidationUtils.checkNull(deviceInfoRequestParameters);
        ValidationUtils.checkNull(nFlowSetValue);
        ValidationUtils.checkNull(pollIntervalType);
        ValidationUtils.checkNull(flowTechTypes);

        this.clientModel = clientModel;
        // The grab type comes from isInitialGrab, and the source is this class's name. In call a
        // cache mismatch can replace the type.
        grabRequest = new NFGrabRequest(getClass().getName(), (isInitialGrab ? NFCommands.INITIAL_GRAB_DATA : NFCommands.GRAB_DATA), displayFilter, searchString, deviceInfoRequestParameters, nFlowSetValue, queryTime, pollInterval, pollIntervalType, netFlowSource, flowTechTypes);
        this.doNotUseCache = doNotUseCache;
        invoker = new NFSyncServiceInvoker(nfService, nfServiceAsync);
    }

    public static NFCachedGrabTask newInitialNoCacheInstance(final NFModel clientModel, final NFService nfService, final NFServiceAsync nfServiceAsync, final NFDisplayFilter displayFilter, final String searchString, final DeviceInfoRequestParameters deviceInfoRequestParameters, final NFlowSetValue nFlowSetValue, final long pollInterval, final long queryTime, final NFPollIntervals pollIntervalType, final NetFlowSource netFlowSource, final Set<FlowTechnologyTypeDefinition> flowTechTypes) {
        // doNotUseCache is true and isInitialGrab is true. The factories take queryTime before
        // pollIntervalType, while the constructor takes them the other way round, so the arguments
        // are reordered here.
        return new NFCachedGrabTask(clientModel, nfService, nfServiceAsync, displayFilter, searchString, deviceInfoRequestParameters, nFlowSetValue, pollInterval, pollIntervalType, queryTime, true, true, netFlowSource, flowTechTypes);
    }

    public static NFCachedGrabTask newNoCacheInstance(final NFModel clientModel, final NFService nfService, final NFServiceAsync nfServiceAsync, final NFDisplayFilter displayFilter, final String searchString, final DeviceInfoRequestParameters deviceInfoRequestParameters, final NFlowSetValue nFlowSetValue, final long pollInterval, final long queryTime, final NFPollIntervals pollIntervalType, final NetFlowSource netFlowSource,
                                                      final Set<FlowTechnologyTypeDefinition> flowTechTypes) {
        // doNotUseCache is true and isInitialGrab is false, so the cache is skipped and a normal
        // grab is sent.
        return new NFCachedGrabTask(clientModel, nfService, nfServiceAsync, displayFilter, searchString, deviceInfoRequestParameters, nFlowSetValue, pollInterval, pollIntervalType, queryTime, true, false, netFlowSource, flowTechTypes);
    }

    public static NFCachedGrabTask newInitialInstance(final NFModel clientModel, final NFService nfService, final NFServiceAsync nfServiceAsync, final NFDisplayFilter displayFilter, final String searchString, final DeviceInfoRequestParameters deviceInfoRequestParameters, final NFlowSetValue nFlowSetValue, final long pollInterval, final long queryTime, final NFPollIntervals pollIntervalType, final NetFlowSource netFlowSource,
                                                      final Set<FlowTechnologyTypeDefinition> flowTechTypes) {
        // doNotUseCache is false and isInitialGrab is true, so the cache is tried first and an
        // initial grab is sent on a miss.
        return new NFCachedGrabTask(clientModel, nfService, nfServiceAsync, displayFilter, searchString, deviceInfoRequestParameters, nFlowSetValue, pollInterval, pollIntervalType, queryTime, false, true, netFlowSource, flowTechTypes);
    }

    public static NFCachedGrabTask newInstance(final NFModel clientModel, final NFService nfService, final NFServiceAsync nfServiceAsync, final NFDisplayFilter displayFilter, final String searchString, final DeviceInfoRequestParameters deviceInfoRequestParameters, final NFlowSetValue nFlowSetValue, final long pollInterval, final long queryTime, final NFPollIntervals pollIntervalType,
                                               final NetFlowSource netFlowSource,
                                               final Set<FlowTechnologyTypeDefinition> flowTechTypes) {
        // doNotUseCache is false and isInitialGrab is false, so the cache is tried first and a
        // normal grab is sent on a miss.
        return new NFCachedGrabTask(clientModel, nfService, nfServiceAsync, displayFilter, searchString, deviceInfoRequestParameters, nFlowSetValue, pollInterval, pollIntervalType, queryTime, false, false, netFlowSource, flowTechTypes);
    }

    /**
     * Takes a Supplier so a message string is built only if the body evaluates it. The body
     * discards it, so none of the debug messages in this class are built.
     */
    private void logDebuggingMessage(final Supplier<String> message) {
    }

    @Override
    public void cancel() {
        logDebuggingMessage(() -> "cancel() invoked");
        // The remote callable is cancelled first, if it exists yet. Setting the flag afterwards
        // covers the case where call has not yet created it, because both call and the waiter
        // check the flag.
        if (remoteGrabCallable != null) {
            remoteGrabCallable.cancel();
        }
        isCancelled.set(true);
        logDebuggingMessage(() -> "cancel() invocation completed");
    }

    /**
     * Falls back to the empty map when the history service has nothing for this serial, so callers
     * never receive null.
     */
    private InterfaceInfoMap getAllInterfaceInfoMap() {
        final DeviceSerial deviceSerial = grabRequest.getDeviceSerial();
        final HistoricalDeviceInfoService historicalDeviceInfoService = clientModel.getClientServices().getHistoricalDeviceInfoService();
        final InterfaceInfoMap interfaceInfoMap = historicalDeviceInfoService.getInterfaceInfoMap(deviceSerial);
        if (interfaceInfoMap != null) {
            return interfaceInfoMap;
        }
        return InterfaceInfoMap.getEmptyInstance();
    }

    /**
     * Keeps the selected interfaces that are selectable in the given interface
     * configuration.
     */
    private InterfaceInfoMap getSelectedInterfaceInfoMap(final DeviceSettings deviceSettings, final InterfaceInfoMap allIfMap, final InterfaceConfiguration ifConfig) {
        // Walks the selectable interfaces and keeps those whose name is selected in the settings
        // and whose ifIndex has an entry in allIfMap. For example, take selected names Gi0/1 and
        // Gi0/2, and selectable interfaces Gi0/1 at index 3 and Gi0/3 at index 5. If allIfMap
        // holds index 3, the result is just {3}.
        final HashMap<Integer, InterfaceInfo> selectedInterfacesMap = new HashMap<>();
        // With no interface configuration the selectable set is empty, so the result is empty.
        final Set<InterfaceInfoV3> selectableIfNodeMap = (ifConfig != null) ? ifConfig.getSelectableInterfaceSet() : Collections.EMPTY_SET;
        // The selected names are copied into a HashSet so that each contains check in the loop
        // below is a hash lookup.
        final Set<String> selectedInterfaceNames = new HashSet<>(deviceSettings.getSelectedInterfaceNames());
        for (final InterfaceInfoV3 ifNode : selectableIfNodeMap) {
            final String interfaceName = ifNode.getInterfaceName();
            if (selectedInterfaceNames.contains(interfaceName)) {
                final Integer ifIndex = ifNode.getIfIndex();
                final InterfaceInfo ifInfo = allIfMap.get(ifIndex);
                if (ifInfo != null) {
                    selectedInterfacesMap.put(ifIndex, ifInfo);
                }
            }
        }
        return new InterfaceInfoMap(selectedInterfacesMap);
    }

    /**
     * For virtual devices only, looks up the selected interfaces through the
     * manually defined interface nodes.
     */
    private InterfaceInfoMap getSelectedInterfaceInfoMap(final DeviceSettings deviceSettings, final InterfaceInfoMap allIfMap, final Map<String, IfNodeForVirtualDeviceDto> virtualDeviceIfMap) {
        final HashMap<Integer, InterfaceInfo> selectedInterfacesMap = new HashMap<>();
        final Set<String> selectedInterfaceNames = deviceSettings.getSelectedInterfaceNames();
        for (String selectedInterfaceName : selectedInterfaceNames) {
            final IfNodeForVirtualDeviceDto ifNode = virtualDeviceIfMap.get(selectedInterfaceName);
            final Integer ifIndex = ifNode.getIfIndex();
            // A manual interface node with no ifIndex is skipped rather than matched.
            if (ifIndex != null) {
                final InterfaceInfo ifInfo = allIfMap.get(ifIndex);
                if (ifInfo != null) {
                    selectedInterfacesMap.put(ifIndex, ifInfo);
                }
            }
        }
        return new InterfaceInfoMap(selectedInterfacesMap);
    }

    /**
     * Get the selected InterfaceInfoMap from the device settings.
     */
    private InterfaceInfoMap getSelectedInterfaceInfoMap(final InterfaceInfoMap allIfMap) {
        final DeviceSerial deviceSerial = grabRequest.getDeviceSerial();
        final SdfConfigManager configManager = clientModel.getClientServices().getSdfConfigManager();
        final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        // Virtual devices resolve their selection through the manual interface map in their
        // settings. Other devices go through the router's interface configuration. Missing
        // settings, or a missing router monitor model, give the empty map.
        if (deviceSettings != null) {
            if (deviceSettings.isVirtualDevice()) {
                final Map<String, IfNodeForVirtualDeviceDto> virtualDeviceIfMap = deviceSettings.getManualIfNodeDtoMap();
                return getSelectedInterfaceInfoMap(deviceSettings, allIfMap, virtualDeviceIfMap);
            } else {
                final HierarchyMonitorModel monitorModel = clientModel.getClientServices().getHierarchyMonitorModel();
                final RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
                if (rmm != null) {
                    final InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();
                    return getSelectedInterfaceInfoMap(deviceSettings, allIfMap, ifConfig);
                }
            }
        }
        return InterfaceInfoMap.getEmptyInstance();
    }

    @Override
    public NFGrabCommandResult call() throws Exception, RejectedExecutionException, CancellationException, InterruptedException, ExecutionException {
        logDebuggingMessage(() -> "call() invoked");
        // A task cancelled before it starts fails at once, without touching the cache or the
        // remote service.
        if (isCancelled.get()) {
            throw new CancellationException("This task has already been canceled.");
        }

        logDebuggingMessage(() -> "NFCachedGrabTask.call() Started for " + grabRequest.getDeviceSerial().getSerialString());
        NFCommands reQueryType = grabRequest.getType();
        final NFDisplayFilter displayFilter = grabRequest.getDisplayFilter();
        final DeviceInfoRequestParameters deviceInfoParams = grabRequest.getDeviceInfoRequestParameters();
        final NFlowSetValue nFlowSetValue = grabRequest.getNFlowSetValue();
        final long pollingInterval = grabRequest.getPollInterval();
        // Not final, because the cache path below may replace it with the cached query timestamp
        // or the current time. That replaced value is then used in the outgoing request.
        long queryTime = grabRequest.getQueryTime();

        // An effectively final copy of the query time, so the logging lambda can capture it.
        final long queryTimeFinal = queryTime;
        logDebuggingMessage(() -> "Request query time: " + NFResources.getFormattedDateTime(queryTimeFinal));

        if (!doNotUseCache) {
            // The requested filter is resolved once against a copy of the filter repositories. It
            // is then compared with the cached value's filter resolved in the same way, so the two
            // compare as filters rather than as objects.
            final NFDisplayFilterRepositorySet repositorySet = clientModel.getClientServices().getNFDisplayFilterManager().getRepositorySetCopy();
            final ResolvedNFDisplayFilter currentPlaceholderFilter = repositorySet.getPlaceholderResolvedDisplayFilter(displayFilter, null);
            final NFDeviceCacheValue cachedValue;
            // A query time of zero or less asks for the latest data. In that branch the query time
            // is also fixed here, so a later remote grab asks for the same moment as the cached
            // value, or for now when nothing is cached.
            if (grabRequest.getQueryTime() <= 0) {
                // With a query time <= 0, use the latest cached data if we
                // have any.
                cachedValue = NFViewUtils.getLatestCachedDeviceValue(clientModel);
                if (cachedValue != null) {
                    queryTime = cachedValue.getTaskReturn().getQueryTimestamp();
                } else {
                    queryTime = clientModel.getClientServices().getTimeService().getCurrentTimeMillis();
                }
            } else {
                // For a positive query time, the window comes from the query time, the poll
                // interval and its type. The technology definitions are reduced to their
                // technology types for the lookup, and the query time itself is left unchanged.
                final Pair<Long, Long> startAndEndTime = NFUtils.getStartAndEndTime(grabRequest.getQueryTime(), pollingInterval, grabRequest.getPollIntervalType());
                cachedValue = NFViewUtils.getCachedDeviceValue(clientModel, startAndEndTime.getFirst(), startAndEndTime.getSecond(), currentPlaceholderFilter, grabRequest.getFlowTechnologyTypes().stream().map(FlowTechnologyTypeDefinition::getTechnologyType).collect(Collectors.toSet()),
                        grabRequest.getNFlowSetValue(),
                        grabRequest.getSearchString());
            }

            if (cachedValue != null) {
                final ResolvedNFDisplayFilter cachedPlaceholderFilter = repositorySet.getPlaceholderResolvedDisplayFilter(NFDisplayFilter.newInstance(cachedValue.getFilter()), null);
                // The cached interval is end minus start. For example, a start of 1000 and an end
                // of 61000 give 60000, which matches a request whose poll interval is 60000.
                final long cachedPollingInterval = cachedValue.getTaskReturn().getEndTime() - cachedValue.getTaskReturn().getStartTime();
                // All four checks must pass to reuse the cache. A mismatch in any one of them
                // falls through to a remote requery.
                if (cachedPollingInterval == grabRequest.getPollInterval() && currentPlaceholderFilter.equalsAsFilter(cachedPlaceholderFilter) && grabRequest.getFlowTechnologyTypes().equals(cachedValue.getFlowTechnologyTypes()) && grabRequest.getSearchString().equals(cachedValue.getSearchString())) {

                    // The interface maps are read fresh rather than taken from the cache, so the
                    // result reflects the current interface selection in the device settings.
                    final InterfaceInfoMap allIfMap = getAllInterfaceInfoMap();
                    final InterfaceInfoMap selectedIfMap = getSelectedInterfaceInfoMap(allIfMap);

                    NFDeviceTaskReturn taskReturn = cachedValue.getTaskReturn();
                    taskReturn = new NFDeviceTaskReturn(taskReturn, allIfMap, selectedIfMap);

                    // The result carries the cached filter and technology types, not the ones from
                    // the request.
                    return NFGrabCommandResult.newCachedInstance(taskReturn, cachedValue.getFilter(), cachedValue.getFlowTechnologyTypes());
                } else {
                    final boolean wasInitialGrab = cachedValue.getTaskReturn().hasQueriedPreviousInterval();
                    // On a mismatch, the requery type comes from whether the cached return had
                    // queried the previous interval. This overrides the initial or normal choice
                    // made by the factory.
                    reQueryType = NFUtils.getGrabType((wasInitialGrab ? NFRequeryGrabType.INITIAL_GRAB : NFRequeryGrabType.NORMAL_GRAB));
                    final long requeryTimeFinal = queryTime;
                    logDebuggingMessage(() -> "Requery Time: " + NFResources.getFormattedDateTime(requeryTimeFinal));
                }
            }
        }

        // Only the type and the query time can differ from grabRequest. Every other parameter is
        // copied unchanged.
        final NFGrabRequest newGrabRequest = new NFGrabRequest(grabRequest.getSource(), reQueryType, displayFilter, grabRequest.getSearchString(), deviceInfoParams, nFlowSetValue, queryTime, pollingInterval, grabRequest.getPollIntervalType(), grabRequest.getNetFlowSource(), grabRequest.getFlowTechnologyTypes());
        // Assigned before the wait starts, so a cancel arriving from another thread during the
        // wait reaches the invoker.
        remoteGrabCallable = new Cancellable<NFGrabCommandResult>() {
            @Override
            public void cancel() {
                logDebuggingMessage(() -> "cancel() invoked");
                invoker.cancel();
                logDebuggingMessage(() -> "cancel() invocation completed");
            }

            @Override
            public NFGrabCommandResult call() throws Exception {
                logDebuggingMessage(() -> "call() invoked");
                try {
                    final NFGrabCommandResult result = (NFGrabCommandResult) invoker.getRemote(newGrabRequest);
                    logDebuggingMessage(() -> "call() invocation completed");
                    return result;
                } catch (final Exception e) {
                    // On any failure the invoker is cancelled. If the exception has a cause, that
                    // cause is rethrown instead, so callers see the underlying failure rather than
                    // its wrapper.
                    invoker.cancel();
                    if (e.getCause() != null) {
                        throw (Exception) e.getCause();
                    } else {
                        throw e;
                    }
                }
            }
        };
        // The waiter's isCanceled reads the same flag that cancel sets, so a cancel during the
        // wait is seen through the flag as well as through the invoker.
        final NFGrabCommandResult result = new NFCallableTaskWaitCanceler<NFGrabCommandResult>() {
            @Override
            public boolean isCanceled() {
                return isCancelled.get();
            }
        }.getResult(remoteGrabCallable);
        logDebuggingMessage(() -> "call() invocation completed");
        return result;
    }
}
