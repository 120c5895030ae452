package com.melritix.lanet.client.ui.netflow.util;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFBasicCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheType;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCacheValue;
import com.melritix.lanet.client.core.netflow.model.cache.NFPlaybackDeviceCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFPlaybackDeviceCacheValue;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceTimerRequest;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackViewRefreshRequest;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemRefreshRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.NFActiveInterfaceSelector;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.NFTimerRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceViewRefreshRequest;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that build, send and cancel NetFlow view refreshes, and that read and write the
 * device view cache.
 */
public class NFViewUtils {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Holds only static members, so no instance is ever created.
     */
    private NFViewUtils() {
    }

    /**
     * Get the request required to refresh the requested view
     *
     * @param source                The source of the refresh request
     * @param viewId                The ID of the view that will be refreshed
     * @param nfViewSettingsManager The manager holding the view settings for the view
     * @param controller            The controller currently used to create a connection
     * @param queryTime             The timestamp that will be used to query the database
     * @param completionTime        The end time of the query window
     * @param cachedRefresh         Whether to query cached information or not
     */
    public static NFRequest getDeviceViewRefreshRequest(final String source, final NFViewId viewId, final NFViewSettingsManager nfViewSettingsManager,
                                                        final NFController controller, final long queryTime,
                                                        final long completionTime, final String completionErrorMessage,
                                                        final boolean cachedRefresh) {
        // A null map means the request carries no interface selection.
        InterfaceInfoMap selectedInterfaceMap = null;
        return getDeviceViewRefreshRequest(source, viewId, nfViewSettingsManager, controller, selectedInterfaceMap, queryTime,
                completionTime, completionErrorMessage, cachedRefresh);
    }

    /**
     * Get the request required to refresh the requested view
     *
     * @param source                 The source of the refresh request
     * @param viewId                 The ID of the view that will be refreshed
     * @param nfViewSettingsManager  The manager holding the view settings for the view
     * @param controller             The controller currently used to create a connection
     * @param interfaceInfoMap       The interfaces used for this operation
     * @param queryTime              The timestamp that will be used to query the database
     * @param completionTime         The window of time for this refresh request
     * @param completionErrorMessage The error message supported by this request
     * @param cachedRefresh          Whether to query cached information or not
     */
    public static NFRequest getDeviceViewRefreshRequest(final String source, final NFViewId viewId,
                                                        final NFViewSettingsManager nfViewSettingsManager, final NFController controller,
                                                        final InterfaceInfoMap interfaceInfoMap,
                                                        final long queryTime, final long completionTime, final String completionErrorMessage,
                                                        final boolean cachedRefresh) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(nfViewSettingsManager);
        ValidationUtils.checkNull(controller);

        final DeviceInfoRequestParameters params = new DeviceInfoRequestParameters(controller.getDeviceSerial(),
                controller.getDeviceSerial().getSerialString());

        final NFViewSettings viewSettings = nfViewSettingsManager.getViewSettings(viewId);

        // The message is built in a lambda, so the filter UUID is read only when debug logging is
        // enabled.
        NFUtils.LOGGER.debug("Using Filter for Refresh Request: {}", () -> viewSettings.getSelectedDisplayFilterUuid().toString());

        NFRequest request = null;
        switch (viewId.getType()) {
        case DEVICE: {
            // Starts from the caller's choice. The fallback below can turn a live refresh into a
            // cached one, but never the other way.
            boolean useClientCache = cachedRefresh;
            // If queryTime is 0, we have not obtained the system time yet and will therefore get no data from the server
            if (!useClientCache && queryTime == 0L) {
                useClientCache = true;
            }
            // The command decides cached against live. The same constructor arguments are passed
            // either way.
            request = new NFDeviceViewRefreshRequest(source, useClientCache ? NFCommands.DEVICE_VIEW_CACHED_REFRESH
                                                                            : NFCommands.DEVICE_VIEW_REFRESH,
                params, viewSettings, queryTime, completionTime, completionErrorMessage);
            // A null map leaves the request with no interface selection set. Playback requests
            // below never receive the map.
            if (interfaceInfoMap != null) {
                ((NFDeviceViewRefreshRequest)request).setSelectedInterfaceMap(interfaceInfoMap);
            }
            break;
        }
        case HISTORICAL_PLAYBACK: {
            // A HISTORICAL_PLAYBACK view must come with an NFPlaybackController, or this cast
            // throws ClassCastException.
            final NFPlaybackController hc = (NFPlaybackController) controller;
            long queryTimestamp = queryTime;
            // A zero query time falls back to the current playback position instead of forcing a
            // cached query. The device case forces a cached query instead.
            if (queryTimestamp == 0L) {
                queryTimestamp = hc.getHistoricalPlaybackState().getCurrentPlaybackTime();
            }
            // The playback request takes its window from the playback state's polling interval.
            // completionTime and completionErrorMessage are not passed here.
            request = new NFPlaybackViewRefreshRequest(source, cachedRefresh ? NFCommands.GRAB_PLAYBACK_CACHED_DATA
                                                      : NFCommands.PLAYBACK_GRAB_DATA, params, viewSettings, queryTimestamp,
                                                        hc.getHistoricalPlaybackState().getPollingInterval());
            break;
        }
        default:
            // Any view type other than DEVICE and HISTORICAL_PLAYBACK is rejected.
            throw new IllegalArgumentException(viewId.toString() + " is not a supported view for this operation");
        }
        return request;
    }

    /**
     * Refresh the view specified by the {@link NFViewId}.
     *
     * @param source                The Object that is making this refresh request
     * @param viewId                The ID of the view that will be refreshed
     * @param nfViewSettingsManager The manager holding the settings used for this view
     * @param controller            The controller to create a connection with
     * @param queryTime             The timestamp that will be used to query the database
     * @param completionTime        The end time of the query window
     * @param cachedRefresh         Whether to query cached information or not
     *
     * @return {@link NFCommandId} The ID of the TimerRequest that will perform the refresh.
     */
    public static NFCommandId refreshDeviceView(final String source, final NFViewId viewId, final NFViewSettingsManager nfViewSettingsManager,
                                                final NFController controller, final InterfaceInfoMap interfaceInfoMap,
                                                final long queryTime, final long completionTime, final String completionErrorMessage, final boolean cachedRefresh) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(nfViewSettingsManager);
        ValidationUtils.checkNull(controller);

        final NFRequest request = getDeviceViewRefreshRequest(source, viewId, nfViewSettingsManager, controller,
                                            interfaceInfoMap, queryTime, completionTime, completionErrorMessage, cachedRefresh);

        // The command ID is returned as soon as the request is handed to the controller. The
        // refresh itself runs asynchronously.
        return controller.executeAsync(request);
    }

    /**
     * Refresh the view specified by the {@link NFViewId}.
     *
     * @param source                The Object that is making this refresh request
     * @param viewId                The ID of the view that will be refreshed
     * @param nfViewSettingsManager The manager holding the settings used for this view
     * @param clientController      The controller used to create a connection with the server
     * @param queryTime             If "current" operation, the current time received from the server, otherwise, the query time specified
     * @param cachedRefresh         Whether to query cached information or not
     *
     * @return {@link NFCommandId} The ID of the TimerRequest that will perform the refresh.
     */
    public static NFCommandId refreshDeviceView(final String source, final NFViewId viewId, final NFViewSettingsManager nfViewSettingsManager,
                                                final NFController clientController, final long queryTime, final long completionTime,
                                                final String completionErrorMessage, final boolean cachedRefresh) {
        NFUtils.LOGGER.debug("******************Refresh Device View Source: {}", source::toString);
        // Passes no interface map, so the request uses no selected interfaces.
        return refreshDeviceView(source, viewId, nfViewSettingsManager, clientController, null, queryTime, completionTime,
                completionErrorMessage, cachedRefresh);
    }

    public static NetFlowSource getNetflowSourcePollingType(ClientServices clientServices, DeviceSerial serial) {
        SdfConfigManager configManager = clientServices.getSdfConfigManager();
        DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
        // Returns null only when the device has no settings. Otherwise the result is always
        // COLLECTOR, whatever the settings hold.
        if (deviceSettings == null) {
            return null;
        } else {
            return NetFlowSource.COLLECTOR;
        }

    }

    /**
     * Get the latest version of the cached {@link NFPlaybackDeviceCacheValue}.
     *
     * @param clientModel The model to get the cache value from
     */
    public static NFPlaybackDeviceCacheValue getLatestCachedPlaybackDeviceValue(NFModel clientModel) {
        ValidationUtils.checkNull(clientModel);
        // This key and the DEVICE key in getLatestCachedDeviceValue differ only in cache type.
        // Both use a no-argument key as the lookup.
        final NFCacheTypeKey cacheKey = new NFBasicCacheTypeKey(NFCacheType.PLAYBACK_DEVICE);
        final NFPlaybackDeviceCacheKey filterKey = new NFPlaybackDeviceCacheKey();
        // hasCache is checked first, so a missing cache returns null instead of failing in
        // hasCacheValue.
        if (clientModel.hasCache(cacheKey) && clientModel.hasCacheValue(cacheKey, filterKey)) {
            NFPlaybackDeviceCacheValue value = (NFPlaybackDeviceCacheValue) clientModel.getCacheValue(cacheKey, filterKey);
            NFUtils.LOGGER.debug("Getting cached value with these start and end times: {}",
                                 () -> NFResources.getFormattedDateTimeRange(value.getTaskReturn().getStartTime(), value.getTaskReturn().getEndTime()));
            return value;
        }
        return null;
    }

    /**
     * Refresh the system view.
     *
     * @param source         The Object that is making this refresh request
     * @param clientServices The services used for this operation
     * @param nfSystemController   The controller to perform this operation
     * @param queryTimestamp The time used to query the database
     * @param cachedRefresh  Whether to query cached information or not
     *
     * @return {@link NFSystemCommandId} The ID of the TimerRequest that will perform the refresh
     */
    public static NFSystemCommandId refreshSystemView(final String source, final ClientServices clientServices,
                                                      final NFSystemController nfSystemController, long queryTimestamp, final boolean cachedRefresh) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(nfSystemController);

        final NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
        final NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
        // Before the system view has ever been refreshed, a new command ID is returned and no
        // request is sent. Nothing is cancelled either. Callers get an ID that matches no running
        // process.
        if (!viewSettings.hasViewBeenRefreshed()) {
            return new NFSystemCommandId(UUID.randomUUID(), cachedRefresh ? NFSystemCommands.REFRESH_CACHED_DATA
                                                                                          : NFSystemCommands.REFRESH_DATA);
        }
        // Both the cached and the non-cached system refreshes are cancelled before the new one
        // starts. This keeps an earlier refresh from finishing after this one.
        cancelSystemViewRefresh(source, nfSystemController);

        boolean isCurrentTimestamp = false;
        // A cached refresh keeps the given timestamp and always sends isCurrentTimestamp as false.
        // Only a non-cached refresh looks at the stored query settings.
        if (!cachedRefresh) {
            isCurrentTimestamp = viewSettings.isQueryingCurrentDate();
            if (viewSettings.hasSetQueryParams()) {
                final Date lastQueryDate = viewSettings.getQueryDate();
                // Keep the given timestamp if "Current" is checked
                if (!isCurrentTimestamp) {
                   // A fixed query date from the settings replaces the caller's timestamp. It is
                   // used only when query parameters have been set and "Current" is not checked.
                   queryTimestamp = lastQueryDate.getTime();
                }
            }
        }

        final NFSystemRefreshRequest request = new NFSystemRefreshRequest(source, cachedRefresh ? NFSystemCommands.REFRESH_CACHED_DATA :
                                        NFSystemCommands.REFRESH_DATA,
                                        clientServices.getTimeService().getCurrentTimeMillis(), queryTimestamp, isCurrentTimestamp);
        // The parameter is reassigned above, so the lambda needs this final copy.
        final long queryTimestampFinal = queryTimestamp;
        NFUtils.LOGGER.debug("System refresh query timestamp: {}", () -> NFResources.getFormattedDateTime(queryTimestampFinal));
        final NFSystemCommandId commandId = nfSystemController.executeAsync(request);
        LOGGER.debug("Refreshing system view from {}: {}", source, commandId);
        return commandId;
    }

    private static int calculateSelectedInterfaceCount(final InterfaceInfoMap selectedInterfaces, final Set<Integer> selectedVlanIndexes,
                                                       final Set<Integer> selectableVlanIndexes) {
        //------------------------------------------------------------------------------------------
        // Check for VLANs
        //------------------------------------------------------------------------------------------
        // +1 = [Select All]
        // +1 = [Use Top N]
        int selectedInterfaceCount = selectedInterfaces.size() + 2;
        if (!selectedVlanIndexes.isEmpty()) {
            // Check whether the selectedVlans map is reliable
            if (!selectableVlanIndexes.isEmpty()) {
                // Only consider selectedVlans that is present in available list
                final Set<Integer> actualSelectedVlanIndexes = CollectionUtils.setIntersection(selectedVlanIndexes, selectableVlanIndexes);
                selectedInterfaceCount += actualSelectedVlanIndexes.size();
                // +1 = [None]
                if (actualSelectedVlanIndexes.size() < selectableVlanIndexes.size()) {
                    selectedInterfaceCount++;
                }
            } else {
                // If selectableVlan is empty, we have to trust selectedVlanIndexes
                selectedInterfaceCount += selectedVlanIndexes.size();
            }
        } else if (!selectableVlanIndexes.isEmpty()) {
            // +1 = [None]
            selectedInterfaceCount++;
        }

        return selectedInterfaceCount;
    }

    public static InterfaceInfoMap getModifiedSelectedInterfaceInfoMap(final InterfaceInfoMap selectedInterfaces, final InterfaceInfoMap allInterfaces,
                                                                       final Set<Integer> selectedVlanIndexes, final Set<Integer> selectableVlanIndexes,
                                                                       final List<NetFlowEntry> flows) {
        ValidationUtils.checkNull(selectedInterfaces);
        ValidationUtils.checkNull(allInterfaces);
        ValidationUtils.checkNull(selectedVlanIndexes);
        ValidationUtils.checkNull(selectableVlanIndexes);
        ValidationUtils.checkNull(flows);
        int selectedInterfaceCount = calculateSelectedInterfaceCount(selectedInterfaces, selectedVlanIndexes, selectableVlanIndexes);
        // The count includes the placeholder entries and VLAN rows, not only real interfaces. The
        // selector depends on that total.
        return NFActiveInterfaceSelector.getModifiedSelectedInterfaceInfoMap(selectedInterfaceCount, selectedInterfaces, allInterfaces, flows);
    }

    /**
     * Cancel all refreshes that are in progress from the {@link NFSystemController}
     *
     * @param source The source canceling the refresh
     * @param nfSystemController The {@code NFSystemController} used for the UI
     */
    public static void cancelSystemViewRefresh(final String source, final NFSystemController nfSystemController) {
        // Both refresh commands are cancelled because either kind may be running.
        nfSystemController.cancelProcesses(NFSystemCommands.REFRESH_DATA);
        nfSystemController.cancelProcesses(NFSystemCommands.REFRESH_CACHED_DATA);
    }

    /**
     * Compares the old and new view settings to see what kind of refresh is required
     *
     * @param oldNFViewSettings The oldViewSettings
     * @param newNFViewSettings The newViewSettings
     *
     * @return {@link NFResources.ViewRefreshLevel} the refresh level required for the new NFViewSettings
     */
    public static NFResources.ViewRefreshLevel getRefreshLevel(final NFViewSettings oldNFViewSettings, final NFViewSettings newNFViewSettings) {
        ValidationUtils.checkNull(newNFViewSettings);
        // The conditions are checked in order and the first match wins. A change in both groups
        // gives CACHED_TIMESTAMP, not CACHED. Every getter compared here but the display filter
        // UUID must return non-null on the old settings, or equals() throws.
        NFResources.ViewRefreshLevel refreshLevel = NFResources.ViewRefreshLevel.NONE;
        // A null old settings object is the only case that yields FULL.
        if (oldNFViewSettings == null) {// if there is no old view settings, then this must be the initial load
            refreshLevel = NFResources.ViewRefreshLevel.FULL;
        } else if (!Objects.equals(oldNFViewSettings.getSelectedDisplayFilterUuid(), newNFViewSettings.getSelectedDisplayFilterUuid())
                    || !oldNFViewSettings.getNFlowSetValue().equals(newNFViewSettings.getNFlowSetValue())
                    || !oldNFViewSettings.getSelectedFlowTechnologyTypes().equals(newNFViewSettings.getSelectedFlowTechnologyTypes())
                    || !oldNFViewSettings.getSearchString().equals(newNFViewSettings.getSearchString())) {
            // A change to the filter, flow set, technology types or search string changes what is
            // queried. That needs the cached timestamp refresh.
            refreshLevel = NFResources.ViewRefreshLevel.CACHED_TIMESTAMP;
        } else if (!oldNFViewSettings.getColorMappingType().equals(newNFViewSettings.getColorMappingType()) ||
                    oldNFViewSettings.shouldUseMergedFlows() != newNFViewSettings.shouldUseMergedFlows() ||
                    !oldNFViewSettings.getEndPointType().equals(newNFViewSettings.getEndPointType())) {
            // A change to color mapping, merged flows or endpoint type only changes how cached
            // data is shown.
            refreshLevel = NFResources.ViewRefreshLevel.CACHED;
        } else {
            refreshLevel = NFResources.ViewRefreshLevel.NONE;
        }
        return refreshLevel;
    }

    /**
     * Get the latest version of the cached {@link NFDeviceCacheValue}.
     *
     * @param clientModel The model to get the cache value from
     */
    public static NFDeviceCacheValue getLatestCachedDeviceValue(NFModel clientModel) {
        ValidationUtils.checkNull(clientModel);
        final NFCacheTypeKey cacheKey = new NFBasicCacheTypeKey(NFCacheType.DEVICE);
        final NFDeviceCacheKey filterKey = new NFDeviceCacheKey();
        if (clientModel.hasCache(cacheKey) && clientModel.hasCacheValue(cacheKey, filterKey)) {
            NFDeviceCacheValue value = (NFDeviceCacheValue) clientModel.getCacheValue(cacheKey, filterKey);
            NFUtils.LOGGER.debug("Getting cached value with these start and end times: {}",
                                 () -> NFResources.getFormattedDateTimeRange(value.getTaskReturn().getStartTime(), value.getTaskReturn().getEndTime()));
            return value;
        }
        return null;
    }

    /**
     * Get the cached {@link NFDeviceCacheValue} for the given parameters.
     *
     * @param clientModel      The model to get the cache value from
     * @param startTime        The start time used for this query
     * @param endTime          The end time used for this query
     * @param displayFilter    The display filter that will be used to get flows
     * @param flowTechTypes    The flow technology types that will be used
     * @param nFlowSetValue      The flow data host that will be used when getting flows
     * @param searchString     The search string used for this query
     *
     * @return {@link NFDeviceCacheValue} The cached device value for the give search parameters
     */
    public static NFDeviceCacheValue getCachedDeviceValue(final NFModel clientModel, final long startTime, final long endTime,
                                                          final ResolvedNFDisplayFilter displayFilter, final Set<FlowTechnologyType> flowTechTypes,
                                                          final NFlowSetValue nFlowSetValue, final String searchString) {
        ValidationUtils.checkNull(clientModel);
        ValidationUtils.checkNegative(startTime);
        ValidationUtils.checkNegative(endTime);
        ValidationUtils.checkNull(displayFilter);
        ValidationUtils.checkNull(nFlowSetValue);
        ValidationUtils.checkNull(searchString);

        final NFCacheTypeKey cacheKey = new NFBasicCacheTypeKey(NFCacheType.DEVICE);
        // Only an exact match on every field finds a value. Times must be non-negative, and
        // flowTechTypes is the only argument not null-checked.
        final NFDeviceCacheKey filterKey = new NFDeviceCacheKey(startTime, endTime, displayFilter, flowTechTypes, nFlowSetValue, searchString);
        if (clientModel.hasCache(cacheKey) && clientModel.hasCacheValue(cacheKey, filterKey)) {
            NFDeviceCacheValue value = (NFDeviceCacheValue) clientModel.getCacheValue(cacheKey, filterKey);
            NFUtils.LOGGER.debug("Getting cached value with these start and end times: {}",
                                 () -> NFResources.getFormattedDateTimeRange(value.getTaskReturn().getStartTime(), value.getTaskReturn().getEndTime()));
            return value;
        }
        return null;
    }

    /**
     * Creates a {@link NFDeviceCacheKey} for the given {@link NFDeviceCacheValue}.
     *
     * @param value The {@link NFDeviceCacheValue} to create a cache key from
     *
     * @return {@link NFDeviceCacheKey} Key used to find this value in the cache
     */
    public static NFDeviceCacheKey createDeviceCacheKeyForValue(final NFDeviceCacheValue value) {
        ValidationUtils.checkNull(value);
        ValidationUtils.checkNull(value.getTaskReturn());
        ValidationUtils.checkNull(value.getFilter());
        if (value.getTaskReturn().hasQueriedPreviousInterval()) {
            // The previous interval was queried, so the key is moved one window later; the same
            // window length is added to both ends. With start 1000 and end 1600 the length is 600,
            // and the key becomes 1600 to 2200. A lookup for the later window then finds this
            // value.
            long pollingInterval = value.getTaskReturn().getEndTime() - value.getTaskReturn().getStartTime();
            return new NFDeviceCacheKey(value.getTaskReturn().getStartTime() + pollingInterval,
                                        value.getTaskReturn().getEndTime() + pollingInterval, value.getFilter(),
                                        value.getFlowTechnologyTypes().stream().map(FlowTechnologyTypeDefinition::getTechnologyType).collect(Collectors.toSet()),
                                        value.getNFlowSetValue(), value.getSearchString());
        } else {
            // Without a previous-interval query, the key uses the task return's own start and end
            // times unchanged.
            return new NFDeviceCacheKey(value.getTaskReturn().getStartTime(), value.getTaskReturn().getEndTime(),
                                        value.getFilter(),
                                        value.getFlowTechnologyTypes().stream().map(FlowTechnologyTypeDefinition::getTechnologyType).collect(Collectors.toSet()),
                                        value.getNFlowSetValue(), value.getSearchString());
        }
    }

    /**
     * Cache the given parameters to the {@link NFModel}.
     *
     * @param clientModel         The model to store the cached value
     * @param displayFilters      The display filter that was used for this refresh
     * @param nFlowSetValue         The flow data host used for this refresh
     * @param nfPollIntervals    The {@link NFPollIntervals} used for this refresh
     * @param taskReturn          The task return that will be cached
     * @param flowTechnologyTypes The flow technology types used for this refresh
     * @param searchString        The search string used for this refresh
     */
    public static void updateCachedDeviceValue(final NFModel clientModel, final ResolvedNFDisplayFilter displayFilters,
                                               final NFlowSetValue nFlowSetValue, final long pollingInterval, final NFPollIntervals nfPollIntervals,
                                               final NFDeviceTaskReturn taskReturn, final Set<FlowTechnologyTypeDefinition> flowTechnologyTypes,
                                               final String searchString) {
        ValidationUtils.checkNull(clientModel);
        ValidationUtils.checkNull(displayFilters);
        ValidationUtils.checkNull(nFlowSetValue);
        ValidationUtils.checkNull(nfPollIntervals);
        ValidationUtils.checkNull(taskReturn);
        ValidationUtils.checkNull(searchString);
        ValidationUtils.checkNull(flowTechnologyTypes);
        final NFCacheTypeKey cacheTypeKey = new NFBasicCacheTypeKey(NFCacheType.DEVICE);
        final NFDisplayFilterRepositorySet repositorySet = clientModel.getClientServices().getNFDisplayFilterManager().getRepositorySetCopy();
        // keyFilter is used only for the debug log below. The cache value and key keep the
        // displayFilters passed in.
        final ResolvedNFDisplayFilter keyFilter = repositorySet.
                                                       getPlaceholderResolvedDisplayFilter(NFDisplayFilter.newInstance(displayFilters), null);
        // The DEVICE cache is created on first use. updateCache below expects it to exist.
        if (!clientModel.hasCache(cacheTypeKey)) {
            clientModel.createCache(cacheTypeKey);
        }
        final NFDeviceCacheValue newCacheValue = new NFDeviceCacheValue(displayFilters, nFlowSetValue,
                                                                        taskReturn, flowTechnologyTypes, searchString);

        // The key comes from the stored value, so the previous-interval shift in
        // createDeviceCacheKeyForValue applies to it. getCachedDeviceValue callers must ask with
        // the shifted window to hit this entry.
        final NFDeviceCacheKey filterKey = NFViewUtils.createDeviceCacheKeyForValue(newCacheValue);
        NFUtils.LOGGER.debug("Caching start and end times: {}",
                             () -> NFResources.getFormattedDateTimeRange(filterKey.getStartTime(), filterKey.getEndTime()));
        NFUtils.LOGGER.debug("Caching display filter: {}", () -> keyFilter.getName());
        // The value is stored under the derived key. An existing entry with an equal key is
        // replaced according to the model's update rules.
        clientModel.updateCache(cacheTypeKey, filterKey, newCacheValue);
    }

    /**
     * Refresh the view specified by the {@link NFViewId}.
     *
     * @param source                The Object that is making this refresh request
     * @param viewId                The ID of the view that will be refreshed
     * @param nfViewSettingsManager The manager holding the view settings used for this operation
     * @param clientController      The controller used to communicate with the server
     * @param queryTime             If "current" operation, the current time received from the server, otherwise, the query time specified
     *
     * @return {@link NFCommandId} The ID of the TimerRequest that will perform the refresh.
     */
    public static NFCommandId refreshDeviceViewInitial(final Object source, final NFViewId viewId,
                                                       final NFViewSettingsManager nfViewSettingsManager, final NFController clientController,
                                                       final long queryTime, final long completionTime, final String completionErrorMessage, final boolean cachedRefresh) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(nfViewSettingsManager);
        ValidationUtils.checkNull(clientController);

        LOGGER.debug("refreshDeviceViewInitial() with source={}", source);

        final DeviceInfoRequestParameters params = new DeviceInfoRequestParameters(clientController.getDeviceSerial(),
                                                                                   clientController.getDeviceSerial().getSerialString());

        final NFViewSettings viewSettings = nfViewSettingsManager.getViewSettings(viewId);

        NFRequest request = null;

        switch (viewId.getType()) {
        case DEVICE:

            // Only the command differs between cached and non-cached. Both are the "initial"
            // variants, not the commands used by getDeviceViewRefreshRequest.
            if (cachedRefresh) {
                request = new NFDeviceViewRefreshRequest(source, NFCommands.DEVICE_VIEW_INITIAL_CACHED_REFRESH, params,
                                                         viewSettings, queryTime, completionTime, completionErrorMessage);
            } else {
                request = new NFDeviceViewRefreshRequest(source, NFCommands.DEVICE_VIEW_INITIAL_REFRESH, params,
                                                         viewSettings, queryTime, completionTime, completionErrorMessage);
            }
            // Unlike refreshDeviceView, no interface map is set here and HISTORICAL_PLAYBACK is
            // rejected.
            return clientController.executeAsync(request);
        default:
            throw new IllegalArgumentException(viewId.getType().toString() + " is not a supported view for this operation");
        }
    }

    /**
     * Determine if the given {@link NFRequest} is a timer request or not.
     *
     * @param request The request to determine the type for
     *
     * @return boolean Whether the request is a timer request or not
     */
    public static boolean isTimerRequest(final NFRequest request) {
        // Any instance of these request classes counts as a timer request whatever its type. The
        // request must not be null, because getType() is called next.
        if (request instanceof NFTimerRequest || request instanceof NFInterfaceTimerRequest) {
            return true;
        }
        // These listed types mark timer requests that are not timer subclasses.
        switch (request.getType()) {
        case START_PLAYBACK_TIMER:
        case STOP_PLAYBACK_TIMER:
        case STOP_FLOW_TIMER:
        case INTERFACE_STOP_TIMER:
            return true;
        default:
            return false;
        }
    }

    public static long getPollingInterval(ClientServices clientServices, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(clientServices);
        try {
            SdfConfigManager configManager = clientServices.getSdfConfigManager();
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            // The device's own poll interval wins. The "pollingInterval" client preference is used
            // when the device has no settings or the config service is unavailable.
            if (deviceSettings != null) {
                return deviceSettings.getPollInterval();
            }

        } catch (final ServiceUnavailableException sue) {
            NFUtils.LOGGER.debug(sue);
        }
        return clientServices.getClientPreferences().getGeneralLongPreference("pollingInterval");
    }

    public static boolean isMonitorOnlyDevice(final ClientServices clientServices, final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(deviceSerial);
        // An unavailable config service is treated as monitor-only. The method returns true in
        // that case, not false.
        try {
            SdfConfigManager configManager = clientServices.getSdfConfigManager();
            return configManager.isMonitorOnlyDevice(deviceSerial);
        } catch (final ServiceUnavailableException sue) {
            NFUtils.LOGGER.debug(sue);
        }
        return true;
    }

    public static AggregatorBitRateAggregationType getAggregateType(NetFlowChartType chartType){
        // Only Port, SourceIP, DestinationIP and DSCP have an aggregation type. Every other chart
        // type throws IllegalArgumentException, and a null chartType throws NullPointerException
        // from the switch.
        switch (chartType) {
            case Port:
                return AggregatorBitRateAggregationType.PORT;
            case SourceIP:
                return AggregatorBitRateAggregationType.SOURCE_IP_ADDRESS;
            case DestinationIP:
                return AggregatorBitRateAggregationType.DESTINATION_IP_ADDRESS;
            case DSCP:
                return AggregatorBitRateAggregationType.DSCP;
            default:
                throw new IllegalArgumentException("The chart type has no aggregrate type: " + chartType);
        }
    }
}
