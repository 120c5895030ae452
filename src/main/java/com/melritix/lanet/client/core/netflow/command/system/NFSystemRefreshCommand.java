/*
 * Runs one refresh of the system flow view and returns the flow data it gathered. It wraps a
 * generic command that holds the controller, model, request and execution id, and forwards to it.
 * `execute` does three things in order. First it publishes the base color-mapping legend. Next it
 * builds a refresh task from the request, the saved system view settings and any cached refresh
 * parameters, then waits for that task. Last it always publishes a done event, the filtered legend
 * when there is a result, and the result itself, even when that result is null. `cancel` may be
 * called from another thread. It shares the volatile cancel flag and the current task with
 * `execute`.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.event.NFColorMappingAggregationDataUpdateEvent;
import com.melritix.lanet.client.core.netflow.event.NFSystemProcessDoneEvent;
import com.melritix.lanet.client.core.netflow.event.NFSystemViewRefreshEvent;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFSystemRefreshParamsCache;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemRefreshRequest;
import com.melritix.lanet.client.core.topology.netflow.event.NetflowSystemTopologySegmentEvent;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.event.NFSystemViewDisplayRefreshEvent;
import com.melritix.lanet.client.ui.netflow.system.NFSystemRefreshStatusProxy;
import com.melritix.lanet.client.ui.topology.groups.CollapsedTopologyElements;
import com.melritix.lanet.client.ui.topology.legend.NetflowTopologyLegend;
import com.melritix.lanet.client.ui.topology.system.NFSystemControllerImpl;
import com.melritix.lanet.client.ui.topology.system.NFSystemRefreshTask;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.common.core.netflow.util.NFAggregationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The type parameters bind this command to a refresh request and a view refresh result. Most
 * getters delegate to the wrapped command.
 */
public class NFSystemRefreshCommand implements NFSystemCommand<NFSystemRefreshRequest, NFSystemViewRefreshResult> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The generic command that stores the controller, model, request and execution id. Every
     * getter except `getModel`'s field twin reads through it.
     */
    private final NFSystemCommand<?, ?> command;
    /**
     * Set by `cancel` and read by `execute` and by the wait canceler. It is volatile so that a
     * cancel from another thread is seen while `execute` is blocked waiting.
     */
    private volatile boolean isCanceled = false;
    private final NFSystemModel model;
    private final NFService nfService;
    private final NFServiceAsync nfServiceAsync;
    private final NFSystemRefreshStatusProxy statusManager;
    /**
     * Holds the task only while `execute` is running. It is assigned just before the wait and set
     * back to null on each exit path, so `cancel` only reaches a task that may still be running.
     */
    private NFSystemRefreshTask<?> refreshTask;

    public NFSystemRefreshCommand(NFSystemController controller, NFSystemModel model, NFService nfService,
                                  NFServiceAsync nfServiceAsync, NFSystemRequest request,
                                  ClientStreamListenerList<NFHeartbeatListener> clientStreamList) {
        ValidationUtils.checkNull(nfService);
        ValidationUtils.checkNull(nfServiceAsync);
        ValidationUtils.checkNull(clientStreamList);

        command = new NFSystemCommandImpl(controller, model, request);
        this.model = model;
        this.nfService = nfService;
        this.nfServiceAsync = nfServiceAsync;

        // This must come after `command` is assigned, because both `getController` and
        // `getExecutionId` read through `command`. The proxy fetched here is the one `cancel`
        // reports to.
        statusManager = getController().getStatusProxy(getExecutionId());
    }

    /**
     * The supplier is never invoked. The messages passed in are therefore never built, and the
     * string concatenation costs nothing.
     */
    private void logTechnologyTopologyDebuggingMessage(Supplier<String> message) {
        // debug messages are discarded
    }

    @Override
    public NFSystemController getController() {
        return command.getController();
    }

    @Override
    public NFSystemModel getModel() {
        return command.getModel();
    }

    @Override
    public NFSystemRefreshRequest getRequest() {
        // The request is stored as the generic type and cast on each call. The constructor is the
        // only place that supplies it.
        return (NFSystemRefreshRequest) command.getRequest();
    }

    @Override
    public NFSystemCommands getType() {
        return command.getType();
    }

    @Override
    public void cancel() {
        // The flag is set first, so an `execute` that has not yet built its task returns early
        // instead of starting one.
        isCanceled = true;
        logTechnologyTopologyDebuggingMessage(() -> "Canceling flow system refresh command with ID=" + getExecutionId().getId().toString());

        // The field is read once into a local, so the null check and the call to `cancel` act on
        // the same task, even if `execute` clears the field in between.
        NFSystemRefreshTask<?> task = refreshTask;
        if (task != null) {
            task.cancel();
        }

        statusManager.addCancelRefresh();
    }

    /**
     * Derives the legend title only from the color mapping type in the saved system view settings.
     */
    private String getLegendTitle(){
        NFViewSettingsManager viewSettingsManager = model.getServices().getNFViewSettingsManager();
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
        ColorMappingType colorMappingType = viewSettings.getColorMappingType();
        return NetflowTopologyLegend.getStandardLegendTitle(colorMappingType);
    }

    /**
     * Builds the unfiltered legend map for the current color mapping type. It uses a copy of the
     * display filter repository and the filter selected in the system view settings.
     */
    private Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getLegendData(){
        FlowColorMappingManager flowColorMappingManager = model.getServices().getFlowColorMappingManager();
        NFDisplayFilterClientManager displayFilterManager = model.getServices().getNFDisplayFilterManager();

        NFViewSettingsManager viewSettingsManager = model.getServices().getNFViewSettingsManager();
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
        ColorMappingType colorMappingType = viewSettings.getColorMappingType();

        return NFAggregationUtils.getBaseColorMappingAggregateDataMap(colorMappingType, flowColorMappingManager, displayFilterManager.getRepositorySetCopy(),
                DisplayFilterUiUtilities2.getDisplayFilter(viewSettings.getSelectedDisplayFilterUuid(), displayFilterManager));
    }

    @Override
    public NFSystemViewRefreshResult execute() {
        logTechnologyTopologyDebuggingMessage(() -> "Executing flow system refresh command with ID=" + getExecutionId().getId().toString());

        //update with base color mapping region
        Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> legendData = getLegendData();
        getController().updateModelSubscribers(new NFColorMappingAggregationDataUpdateEvent(getClass().getName(), getLegendTitle(), legendData));

        NFSystemViewRefreshResult result = null;

        // If the command was canceled before it started, no task is built and none of the done or
        // refresh events below are sent.
        if (isCanceled) {
            refreshTask = null;
            return result;
        }
        if (getRequest() instanceof NFSystemRefreshRequest) {
            NFSystemRefreshRequest request = getRequest();
            // Tells view subscribers that a display refresh is starting before the potentially
            // long wait on the task.
            ViewEvent refreshEvent = new NFSystemViewDisplayRefreshEvent(this,true);
            command.getController().updateViewSubscribers(refreshEvent);

            try {
                refreshTask = getRefreshTask(request);
                // The anonymous canceler reports this command's flag, so the wait can end when
                // `cancel` is called. `getResult` blocks until the task yields its result, or
                // until one of the caught exceptions is thrown.
                result = new NFCallableTaskWaitCanceler<NFSystemViewRefreshResult>() {
                    @Override
                    public boolean isCanceled() {
                        return NFSystemRefreshCommand.this.isCanceled;
                    }
                }.getResult(refreshTask);

            } catch (RejectedExecutionException re) {
                LOGGER.error("The command was rejected for execution", re);
                getController().getStatusProxy(getExecutionId()).addUnexpectedError();
                cancel();
            } catch (CancellationException ce) {
                LOGGER.info("Cancellation exception. Canceling command execution.");
                cancel();
            } catch (InterruptedException ie) {
                LOGGER.info("Interrupted exception. Canceling command execution.");
                cancel();
            } catch (ExecutionException ee) {
                // Two known failures are matched by substrings of the exception message and given
                // a user-facing status text. Any other execution failure is logged and counted as
                // an unexpected error.
                if (ee.getMessage().contains("Could not connect to broker")) {
                    getController().getStatusProxy(getExecutionId()).setMessage("Unable to connect to the server.");
                } else if(ee.getMessage().contains("UnauthenticatedException")) {
                    getController().getStatusProxy(getExecutionId()).setMessage("No longer logged in.");
                } else {
                    LOGGER.error("An unexpected exception occurred", ee);
                    getController().getStatusProxy(getExecutionId()).addUnexpectedError();
                }
                cancel();
            } catch (InterfaceFilterResolutionException ifre) {
                // The cached parameters are cleared so the next refresh does not reuse a parsed
                // filter that failed to resolve. This branch does not call `cancel`, so the done
                // event reports the cancel flag as it stood.
                getModel().clearRefreshParamsCache();
                String message = DisplayFilterUiUtilities.getInterfaceFilterResolutionExceptionStatusMessage(ifre);
                LOGGER.warn(message);
                // Only a missing device or a missing interface adds the components-missing status.
                // Other causes are logged and nothing more.
                switch (ifre.getExceptionCause()) {
                    case MISSING_DEVICE:
                    case MISSING_INTERFACE:
                        getController().getStatusProxy(getExecutionId()).addInterfaceFilterComponentsMissingStatus();
                        break;
                }
                // Publishes a topology segment event for this execution with the flag false. Model
                // subscribers learn that this run produced no segments.
                NetflowSystemTopologySegmentEvent topologySegmentEvent = new NetflowSystemTopologySegmentEvent(getClass().getName(), getExecutionId().getId(), false);
                getController().updateModelSubscribers(topologySegmentEvent);
            } finally {
                // The `finally` block runs for success and for every caught failure. Subscribers
                // therefore always get the done event and a refresh event, whose result is null on
                // failure.
                ModelEvent doneEvent = new NFSystemProcessDoneEvent(this, getExecutionId(), isCanceled);
                getController().updateModelSubscribers(doneEvent);
                // update with display filtered data
                if (result != null) {
                    getController().updateModelSubscribers(new NFColorMappingAggregationDataUpdateEvent(getClass().getName(), getLegendTitle(), result.getDisplayedAggregateData()));
                }
                getController().updateModelSubscribers(new NFSystemViewRefreshEvent(getClass().getName(), result));
            }
        }

        refreshTask = null;
        logTechnologyTopologyDebuggingMessage(() -> "Completed executing flow system refresh command with ID=" + getExecutionId().getId().toString());

        return result;
    }

    /**
     * Resolves the selected display filter without failing. A null selection means no filtering,
     * and a selection that no longer exists falls back to a new empty filter after logging a
     * warning.
     */
    private NFDisplayFilter getCurrentDisplayFilter(NFViewSettings systemViewSettings) {
        UUID selectedDisplayFilterUuid = systemViewSettings.getSelectedDisplayFilterUuid();
        if (selectedDisplayFilterUuid == null) {
            selectedDisplayFilterUuid = NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID;
        }

        NFDisplayFilterClientManager displayFilterManager = getModel().getServices().getNFDisplayFilterManager();
        NFDisplayFilter displayFilter;
        try {
            displayFilter = displayFilterManager.getUnresolvedDisplayFilter(selectedDisplayFilterUuid);
        } catch (FilterDoesNotExistException fdnee) {
            LOGGER.warn("Display filter " + selectedDisplayFilterUuid.toString() + " not found. Using empty filter.", fdnee);
            displayFilter = NFDisplayFilter.newInstance("Empty Filter");
        }

        return displayFilter;
    }

    /**
     * Builds the task from a rewritten request. The query time, command type and filter all depend
     * on the request and on the model's cached refresh parameters.
     */
    private NFSystemRefreshTask<?> getRefreshTask(NFSystemRefreshRequest request) {
        NFSystemCommands commandType = request.getType();
        // A query timestamp of zero or less means "now" and is replaced by the current time from
        // the time service.
        long queryTimestamp = (request.getQueryTimestamp() <= 0) ? getModel().getServices().getTimeService().getCurrentTimeMillis() : request.getQueryTimestamp();

        NFViewSettingsManager viewSettingsManager = model.getServices().getNFViewSettingsManager();
        NFViewSettings systemViewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
        NFDisplayFilter displayFilter = getCurrentDisplayFilter(systemViewSettings);

        NFSystemRefreshParamsCache refreshParamsCache = model.getRefreshParamsCache();
        // With a cache present, a non-positive request time takes the cached timestamp instead of
        // now. If the timestamps then match, the cached data is reused. For example, a request
        // time of 0 with a cached time of 5000 gives a query time of 5000 and the command type
        // REFRESH_CACHED_DATA. A request time of 7000 with the same cache gives REFRESH_DATA.
        // Without a cache, the request's own type is kept.
        if (refreshParamsCache != null) {
            if (request.getQueryTimestamp() <= 0) {
                queryTimestamp = refreshParamsCache.getRefreshTimestamp();
            }
            // When the selected filter equals the one the cache was built from, the cache's
            // already-parsed filter is used instead of the unresolved one.
            if (displayFilter.equals(refreshParamsCache.getOriginalFilter())) {
                displayFilter = refreshParamsCache.getParsedFilter();
            }

            if (queryTimestamp == refreshParamsCache.getRefreshTimestamp()) {
                commandType = NFSystemCommands.REFRESH_CACHED_DATA;
            } else {
                commandType = NFSystemCommands.REFRESH_DATA;
            }
        }

        // The rewritten request carries the current time as its request time and the computed
        // query time. It keeps the original source and the current-timestamp flag.
        NFSystemRefreshRequest updatedRequest = new NFSystemRefreshRequest(request.getSource(), commandType,
                getModel().getServices().getTimeService().getCurrentTimeMillis(), queryTimestamp, request.isCurrentTimestamp());

        CollapsedTopologyElements collapsedTopologyElements = getController().getCollapsedTopologyElements();
        // The controller is cast to the concrete implementation, so this command only works with
        // that controller type. The bidirectional merging setting selects the flow direction
        // passed to the task.
        return NFSystemRefreshTask.newInstance(updatedRequest, getExecutionId(), (NFSystemControllerImpl) getController(), getModel(),
                nfService, nfServiceAsync, displayFilter, systemViewSettings.shouldUseMergedFlows(), systemViewSettings.getColorMappingType(),
                systemViewSettings.shouldUseBidirectionalMerging() ? NFResources.FlowDirectionalType.BIDIRECTIONAL : NFResources.FlowDirectionalType.UNIDIRECTIONAL,
                systemViewSettings.getNFlowSetValue(), systemViewSettings.getQueryPollInterval(), collapsedTopologyElements);
    }

    /**
     * Refreshing has no undo, so this does nothing.
     */
    public void undo() {
        //nop
    }

    @Override
    public NFSystemCommandId getExecutionId() {
        return command.getExecutionId();
    }

    @Override
    public boolean isBackgroundTask() {
        return command.isBackgroundTask();
    }

}
