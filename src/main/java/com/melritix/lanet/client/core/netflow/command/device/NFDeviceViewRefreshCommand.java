/*
 * Refreshes a device view by grabbing flow data through a cached grab task and then publishing the
 * results. The request type and whether it asks for current time choose the kind of task. When the
 * grab reports errors, each error becomes an empty-view command that is run and waited for. A
 * final empty command then clears the cache. A successful grab updates the device state, builds
 * merged or unmerged flow segments, and sends model and topology events before updating the cached
 * device value. The field isCanceled, the current grabTask and the runningCommands set are shared
 * with cancel(), which may run while a refresh is in progress. The refresh checks isCanceled
 * between steps and drops its results once it is set.
 */
package com.melritix.lanet.client.core.netflow.command.device;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.LongRange;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.command.system.NFCallableTaskWaitCanceler;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.event.NFDeviceStateBean;
import com.melritix.lanet.client.core.netflow.event.NFEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.request.device.NFDeviceStateUpdateRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.controller.command.NetflowGenerateMergedDeviceFlowSegmentsCommand;
import com.melritix.lanet.client.core.topology.netflow.controller.command.NetflowGenerateUnmergedDeviceFlowSegmentsCommand;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.FlowSegmentUtilities;
import com.melritix.lanet.client.core.topology.netflow.controller.request.NetflowTopologyFlowSegmentRequest;
import com.melritix.lanet.client.core.topology.netflow.event.NetflowDeviceTopologySegmentEvent;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentBatchImpl;
import com.melritix.lanet.client.ui.netflow.event.NFStatusBarEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.topology.legend.NetflowTopologyLegend;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.remote.netflow.dto.device.NFGrabCommandResult;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceViewEmptyRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceViewRefreshRequest;
import com.melritix.lanet.remote.netflow.result.SegmentResult;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;
import com.melritix.lanet.server.core.lan.Layer2Utils;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for sending a device view refresh request to the
 * remote service.
 * 
 * It also executes other commands as a result of the refresh request.
 */
public class NFDeviceViewRefreshCommand extends NFDeviceCommand<NFDeviceViewRefreshRequest> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set only by cancel(). performRefreshView reads it after the grab, before publishing and
     * after segment generation, and returns null when it is set. This field is separate from the
     * inherited isCanceled() that the wait loop in getGrabErrorRefreshResult consults.
     */
    private final AtomicBoolean isCanceled = new AtomicBoolean(false);

    /**
     * Assigned in getGrabResult just before the task runs, so cancel() can stop a grab that is in
     * progress. It stays null until the first grab starts, which is why cancel() checks for null.
     */
    private NFCachedGrabTask grabTask;

    /**
     * Holds the ids of the empty-view commands started on the error path, so that cancel() can
     * cancel them too. A concurrent set lets cancel() iterate over it while a refresh thread may
     * still be adding to it.
     */
    private final Set<NFCommandId> runningCommands = ConcurrentHashMap.newKeySet();

    public NFDeviceViewRefreshCommand(NFDeviceController deviceController,
            NFModel model, NFDeviceViewRefreshRequest request,
            NFService nfService, NFServiceAsync nfServiceAsync) {
        super(deviceController, model, request, nfService, nfServiceAsync);
    }

    private void logDebuggingMessage(Supplier<String> message) {
    }

    /**
     * The order of steps matters. The grab is stopped first, then the flag is set so later
     * checkpoints in performRefreshView bail out. After that the status bar shows the request's
     * completion error message, spawned commands are canceled, and finally the inherited cancel
     * runs.
     */
    @Override
    public void cancel() {
        logDebuggingMessage(() -> "cancel() invoked for " + getExecutionId().getId().toString());
        if (grabTask != null) {
            grabTask.cancel();
        }
        isCanceled.set(true);
        fireStatusBarEvent(getRequest().getCompletionErrorMessage());
        for (NFCommandId id : runningCommands) {
            getController().cancelCommand(id);
        }
        super.cancel();
        logDebuggingMessage(() -> "cancel() invocation completed");
    }
    
    private String getLegendTitle() {
        // Obtain the ColorMappingType from request and pass to NetflowTopologyLegend to get the
        // legend title.
        ColorMappingType colorMappingType = getRequest().getViewSettings().getColorMappingType();
        return NetflowTopologyLegend.getStandardLegendTitle(colorMappingType); 
    }

    /**
     * Runs the refresh in a FutureTask and turns its failures into status bar
     * messages or command cancellation.
     */
    @Override
    public NFDeviceViewRefreshResult execute() {
        logDebuggingMessage(() -> "execute() invoked");
        final NFDeviceViewRefreshRequest request = getRequest();

        // FutureTask.run() runs performRefreshView on the calling thread. get() then returns its
        // result or throws an ExecutionException wrapping whatever it threw, so every failure
        // reaches the catch blocks below.
        FutureTask<NFDeviceViewRefreshResult> refreshTask = new FutureTask<>(new Callable<NFDeviceViewRefreshResult>() {
            @Override
            public NFDeviceViewRefreshResult call() throws Exception {
                NFDeviceViewRefreshResult result = performRefreshView(request);
                return result;
            }
        });

        try {
            refreshTask.run();
            // Because run() has already finished, get() returns at once rather than blocking.
            return refreshTask.get();
        } catch (InterruptedException ie) {
            LOGGER.info("Device view refresh was interrupted.");
            fireStatusBarEvent(request.getCompletionErrorMessage());
        } catch (ExecutionException ee) {
            // This cause is produced when performRefreshView sees the interrupt flag after the
            // error path, and it is only logged.
            if (ee.getCause() instanceof InterruptedException) {
                LOGGER.debug("Device view refresh execution was interrupted.");
            } else if (ee.getMessage().contains("Connection has been shutdown")) {
                LOGGER.info("Stopping all device commands due to uncategorized JMS exception.", ee.getCause());
                getController().cancelAllCommands();
            } else if (ee.getMessage().contains("Could not connect to broker")) {
                getController().cancelAllCommands();
                fireStatusBarEvent("Unable to connect to the server.");
            } else if (ee.getMessage().contains("UnauthenticatedException")) {
                getController().cancelAllCommands();
                fireStatusBarEvent("No longer logged in.");
            } else {
                LOGGER.error("Device view refresh execution was interrupted.", ee);
                fireStatusBarEvent(request.getCompletionErrorMessage());
            }
        } catch (Exception e) {
            LOGGER.error("Device view refresh threw an exception.", e);
            fireStatusBarEvent(request.getCompletionErrorMessage());
        }
        logDebuggingMessage(() -> "execute() invocation completed");
        // A null result means the refresh failed or was interrupted, with the outcome already
        // logged or shown in the status bar.
        return null;
    }
    
    /**
     * Resolves the display filter selected in the view settings. An unknown id falls back to a new
     * filter named "Empty Filter", so the grab still runs with no filtering instead of failing.
     */
    private NFDisplayFilter getSelectedDisplayFilter(NFDeviceViewRefreshRequest request) {
        NFDisplayFilterClientManager displayFilterManager = getModel()
                .getClientServices().getNFDisplayFilterManager();
        try {
            return displayFilterManager.getUnresolvedDisplayFilter(request.getViewSettings().getSelectedDisplayFilterUuid());
        } catch (FilterDoesNotExistException fdnee) {
            LOGGER.warn("Display filter " + request.getViewSettings().getSelectedDisplayFilterUuid() +
                    " does not exist. Using no filtering.", fdnee);
            return NFDisplayFilter.newInstance("Empty Filter");
        }
    }
    
    /**
     * Picks one of four grab-task factories from two questions: whether the type is an initial
     * refresh, and whether the request is for the current time. The cached and non-cached type of
     * each pair are handled alike. For example, DEVICE_VIEW_CACHED_REFRESH with a current-time
     * request uses newNoCacheInstance. The task is stored in grabTask and run on this thread. Any
     * other type throws IllegalArgumentException, which execute reports through its generic
     * branch.
     */
    protected NFGrabCommandResult getGrabResult(NFDeviceViewRefreshRequest request) 
            throws RejectedExecutionException, CancellationException, InterruptedException, ExecutionException, Exception {
        NFDisplayFilter displayFilter = getSelectedDisplayFilter(request);
        // Device parameters come from the controller's serial, while the polling interval and
        // source are looked up by the request's serial.
        DeviceInfoRequestParameters deviceParams = new DeviceInfoRequestParameters(getController().getDeviceSerial());
        ClientServices services = getModel().getClientServices();
        long pollingInterval = NFViewUtils.getPollingInterval(services, request.getSerial());
        NetFlowSource netFlowSource = NFViewUtils.getNetflowSourcePollingType(services, request.getSerial());
        long queryTime = request.getQueryTime();
        Set<FlowTechnologyTypeDefinition> flowTechTypes = request.getViewSettings().getSelectedFlowTechnologyTypes();
        NFViewSettings viewSettings = request.getViewSettings();
        final String searchString = viewSettings.getSearchString();
        NFlowSetValue nFlowSet = viewSettings.getNFlowSetValue();
        switch (request.getType()) {
        case DEVICE_VIEW_INITIAL_REFRESH:
        case DEVICE_VIEW_INITIAL_CACHED_REFRESH:
            if(request.isCurrentTimeRequest()) {
                grabTask = NFCachedGrabTask.newInitialNoCacheInstance(
                                getModel(),
                                getNfService(),
                                getNfServiceAsync(),
                                displayFilter,
                                searchString,
                                deviceParams,
                                nFlowSet,
                                pollingInterval,
                                queryTime,
                                NFPollIntervals.DEVICE_INTERVAL,
                                netFlowSource,
                                flowTechTypes
                                );
                return grabTask.call();
            } else {
                grabTask = NFCachedGrabTask.newInitialInstance(
                                getModel(),
                                getNfService(),
                                getNfServiceAsync(),
                                displayFilter,
                                searchString,
                                deviceParams,
                                nFlowSet,
                                pollingInterval,
                                queryTime,
                                NFPollIntervals.DEVICE_INTERVAL,
                                netFlowSource,
                                flowTechTypes
                                );
                return grabTask.call();
            }
        case DEVICE_VIEW_REFRESH:
        case DEVICE_VIEW_CACHED_REFRESH:
            if(request.isCurrentTimeRequest()) {
                grabTask = NFCachedGrabTask.newNoCacheInstance(
                                getModel(),
                                getNfService(),
                                getNfServiceAsync(),
                                displayFilter,
                                searchString,
                                deviceParams,
                                nFlowSet,
                                pollingInterval,
                                queryTime,
                                NFPollIntervals.DEVICE_INTERVAL,
                                netFlowSource,
                                flowTechTypes
                                );
                return grabTask.call();
            } else {
                grabTask = NFCachedGrabTask.newInstance(
                                getModel(),
                                getNfService(),
                                getNfServiceAsync(),
                                displayFilter,
                                searchString,
                                deviceParams,
                                nFlowSet,
                                pollingInterval,
                                queryTime,
                                NFPollIntervals.DEVICE_INTERVAL,
                                netFlowSource,
                                flowTechTypes
                                );
                return grabTask.call();
            }
       default:
           throw new IllegalArgumentException("Command request type \"" + request.getType() + "\" not supported.");
        }
    }
    
    /**
     * Requires a grab result with errors and throws IllegalArgumentException otherwise. For each
     * error, in list order, it starts an empty-view command that keeps the cache and waits until
     * that command stops running before moving on. It returns the original grab result paired with
     * an empty interface map and an empty segment batch.
     */
    private NFDeviceViewRefreshResult getGrabErrorRefreshResult(final NFGrabCommandResult grabResult,
            DeviceInfoRequestParameters deviceParams) {
        if (!grabResult.isError()) {
            throw new IllegalArgumentException("grabResult does not contain any errors");
        }

        // Each error gets its own status message: interface-filter failures use the display-filter
        // wording, IOExceptions a database message, and null entries a generic text. Anything else
        // uses the throwable's own message.
        for(Throwable throwable : grabResult.getErrorList()) {
            String message;
            if (throwable instanceof InterfaceFilterResolutionException) {
                message = DisplayFilterUiUtilities.
                        getInterfaceFilterResolutionExceptionStatusMessage((InterfaceFilterResolutionException) throwable);
            } else if (throwable instanceof IOException) {
                message = "A critical error occurred while accessing the database.";
            } else if (throwable == null) {
                message = "An unknown error occurred.";
            } else {
                message = throwable.getMessage();
            }
            NFDeviceViewEmptyRequest emptyRequest = new NFDeviceViewEmptyRequest(getClass().getName(),
                NFCommands.DEVICE_VIEW_EMPTY,
                deviceParams,
                false,
                message,
                getModel().getClientServices().getTimeService().getCurrentTimeMillis()
            );

            final NFCommandId commandId = getController().executeAsync(emptyRequest);
            
            // Polls the controller every 10 ms until the empty command is no longer running.
            Callable<Void> emptyCommandCallable = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    while (getController().isCommandRunning(commandId)) {
                        Thread.sleep(10); // 1/100 second
                    }
                    return null;
                }
            };
            try {
                // The wait helper is given this command's inherited cancel state through
                // isCanceled(), so it can observe a cancel during the wait.
                new NFCallableTaskWaitCanceler<Void>() {
                    @Override
                    public boolean isCanceled() {
                        return NFDeviceViewRefreshCommand.this.isCanceled();
                    }
                }.getResult(emptyCommandCallable);
            } catch (InterruptedException ie) {
                // An interrupted wait restores the interrupt flag and ends the loop. A failed wait
                // is only logged, and the loop goes on to the next error.
                LOGGER.debug(ie);
                Thread.currentThread().interrupt();
                break;
            } catch (ExecutionException ee) {
                // A failed wait is only logged, and the next error is still processed.
                LOGGER.debug(ee);
            }
        }
        return new NFDeviceViewRefreshResult(grabResult,
                new SegmentResult(InterfaceInfoMap.getEmptyInstance(), FlowSegmentBatchImpl.newInstance()));
    }
    
    /**
     * Grabs the flow data, publishes the model and topology events and updates
     * the cached device value.
     */
    private NFDeviceViewRefreshResult performRefreshView(final NFDeviceViewRefreshRequest request)
            throws InterruptedException, InterfaceFilterResolutionException, RejectedExecutionException, CancellationException, ExecutionException, Exception {
        logDebuggingMessage(() -> "About to start device view refresh for instance " + getExecutionId().getId().toString());

        // Runs the grab on this thread. A cancel() during this call stops the task through
        // grabTask.
        final NFGrabCommandResult grabResult = getGrabResult(request);
        
        logDebuggingMessage(() -> "Got results for instance " + getExecutionId().getId().toString());

        // Drops the result when cancel() ran during the grab, so no events or commands follow.
        if(isCanceled.get()) {
            return null;
        }

        // Error path. First, one empty command per error is run and awaited. If that wait was
        // interrupted, the restored interrupt flag is cleared here and rethrown as
        // InterruptedException, which execute only logs. Otherwise a final empty command clears
        // the cache and shows the first error's message, with "Unknown error" when that error or
        // its message is null.
        if (grabResult.isError()) {
            NFDeviceViewRefreshResult result = getGrabErrorRefreshResult(grabResult, request.getDeviceInfoRequestParameters());
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            boolean clearCache = true;
            String message = "Unknown error";
            if (!result.getGrabCommandResult().getErrorList().isEmpty()) {
                Throwable throwable = result.getGrabCommandResult().getErrorList().get(0);
                // get the error message to be displayed by the status bar
                if(throwable instanceof InterfaceFilterResolutionException) {
                    message = DisplayFilterUiUtilities
                            .getInterfaceFilterResolutionExceptionStatusMessage(
                                    (InterfaceFilterResolutionException) throwable);
                } else if(throwable != null && throwable.getMessage() != null) {
                    message = throwable.getMessage();
                }
            }

            NFDeviceViewEmptyRequest emptyRequest =
                    new NFDeviceViewEmptyRequest(getClass().getName(),
                            NFCommands.DEVICE_VIEW_EMPTY,
                            new DeviceInfoRequestParameters(getRequest().getSerial()),
                            clearCache, message,
                            getRequest().getQueryTime());
            // The final empty command runs asynchronously and is not awaited. Registering it lets
            // cancel() reach it, and the recheck cancels it right away when cancel() ran between
            // the earlier check and this point.
            NFCommandId emptyCommandId = getController().executeAsync(emptyRequest);
            runningCommands.add(emptyCommandId);
            if (isCanceled.get()) {
                getController().cancelCommand(emptyCommandId);
            }
            return result;
        }

        boolean publishResults = true;

        if(isCanceled.get()) {
            return null;
        }

        // With display-filter color mapping, the filter match values are computed on the entries
        // before segment generation uses them.
        if(request.getViewSettings().getColorMappingType().equals(ColorMappingType.DISPLAY_FILTER)) {
            FlowSegmentUtilities.updateNFEntryFilterMatchValues(
                    grabResult.getDisplayFilter(), grabResult.getTaskReturn().getNetFlowEntries());
        }

        List<NetFlowEntry> netflowEntryList = grabResult.getTaskReturn().getNetFlowEntries();
        long currentTime = grabResult.getTaskReturn().getStartTime();
        long endTime = grabResult.getTaskReturn().getEndTime();
        // The device state records the grabbed data's start and end time. executeSync applies it
        // before segments are generated and events are published.
        LongRange queryTimeRange = new LongRange(currentTime, endTime);
        NFDeviceStateBean stateBean = new NFDeviceStateBean(getRequest().getSerial(), null,
                queryTimeRange);
        NFDeviceStateUpdateRequest updateStateRequest =
                new NFDeviceStateUpdateRequest(
                getClass().getName(), stateBean);
        getController().executeSync(updateStateRequest);

        InterfaceInfoMap selectedInterfaceInfoMap = grabResult.getTaskReturn().getSelectedInterfaceInfoMap();
        InterfaceInfoMap allInterfaceInfoMap = grabResult.getTaskReturn().getAllInterfaceInfoMap();
        DeviceSerial deviceSerial = getController().getDeviceSerial();
        // The selected and selectable VLAN index sets come from the device's layer-2 data and are
        // passed on to segment generation.
        Pair<Set<Integer>, Set<Integer>> selectedAndSelectableVlanIndexesPair = Layer2Utils.getSelectedAndSelectableVlanIndexPair(deviceSerial,
                getModel().getClientServices());
        Set<Integer> selectedVlanIndexes = selectedAndSelectableVlanIndexesPair.getFirst();
        Set<Integer> selectableVlanIndexes = selectedAndSelectableVlanIndexesPair.getSecond();

        NetflowTopologyFlowSegmentRequest segmentRequest = NetflowTopologyFlowSegmentRequest.newInstance(getClass().getName(),NFViewId.getInstance(NFViewId.Type.DEVICE),
                request.getViewSettings(),
                currentTime, selectedInterfaceInfoMap, allInterfaceInfoMap,
                selectedVlanIndexes, selectableVlanIndexes, 
                netflowEntryList);

        SegmentResult segmentResult = null;
        
        // The segment request's type, set by its factory, decides between the merged and unmerged
        // segment command. Either one runs synchronously on this thread.
        if (segmentRequest.getType() == NFCommands.GET_DEVICE_MERGED_FLOW_SEGMENTS) {
            NetflowGenerateMergedDeviceFlowSegmentsCommand command = new NetflowGenerateMergedDeviceFlowSegmentsCommand(getController(), getModel(), segmentRequest);
            segmentResult = command.execute();
        } else {
            NetflowGenerateUnmergedDeviceFlowSegmentsCommand command = new NetflowGenerateUnmergedDeviceFlowSegmentsCommand(getController(), getModel(), segmentRequest);
            segmentResult = command.execute();
        }

        // A cancel during segment generation drops the results before any event is published.
        if(isCanceled.get()) {
            return null;
        }

        if(publishResults) {
            // Match values are recomputed here for every color mapping type before the entries are
            // published.
            FlowSegmentUtilities.updateNFEntryFilterMatchValues
                (grabResult.getDisplayFilter(), grabResult.getTaskReturn().getNetFlowEntries());
            // Model subscribers receive the grabbed data before the topology event carries the
            // segment batch and interface map.
            NFEvent event = new NFEvent(getClass(), grabResult.getTaskReturn());
            getController().updateModelSubscribers(event);

            InterfaceInfoMap interfaceInfoMap = segmentResult.getInterfaceInfoMap();
            NetflowDeviceTopologySegmentEvent topologySegmentEvent = 
                    new NetflowDeviceTopologySegmentEvent(getClass().getName(), 
                            getExecutionId().getId(), interfaceInfoMap,
                            segmentResult.getFlowSegmentBatch());
            getController().updateModelSubscribers(topologySegmentEvent);
        }

        // update the cache for only legitimate refreshes with no errors
        if(grabResult != null && !grabResult.isError()
                && grabResult.getDisplayFilter() != null
                && (grabResult.getTaskReturn().hasPollCountData() || !grabResult.getTaskReturn().hasPollCountData() && grabResult.getTaskReturn().getNetFlowSource() != NetFlowSource.MIB)) {
            NFlowSetValue nFlowSetValue = request.getViewSettings().getNFlowSetValue();            
            ClientServices services = getModel().getClientServices();
            long pollingInterval = NFViewUtils.getPollingInterval(services, request.getSerial());
            String searchString = request.getViewSettings().getSearchString();
            NFViewUtils.updateCachedDeviceValue(
                    getModel(), 
                    grabResult.getDisplayFilter(), 
                    nFlowSetValue, 
                    pollingInterval, 
                    NFPollIntervals.DEVICE_INTERVAL, 
                    grabResult.getTaskReturn(),
                    grabResult.getFlowTechnologyTypes(),
                    searchString);
        }
        logDebuggingMessage(() -> "End device view refresh " + getExecutionId().getId().toString());
        // Only this path signals command completion. The cancel and error returns above do not
        // call it.
        fireCommandFinished();
        return new NFDeviceViewRefreshResult(grabResult, segmentResult);
    }

    private void fireStatusBarEvent(String message) {
        // skip null or empty messages
        if (message != null && !"".equals(message)) {
            NFStatusBarEvent event = new NFStatusBarEvent(getClass(),
                    NFViewEvents.STATUS_BAR_MESSAGE, message);
            // The status message goes to view subscribers rather than model subscribers.
            getController().updateViewSubscribers(event);
        }
    }
}
