/*
 * Keeps the NetFlow system topology view in step with flow segment batches, legend data and
 * configuration or group changes, and reveals hidden end-point segments for the flows the user
 * selects. Segment events arriving through update split each segment into either the hidden
 * end-point list or the topology. addEndPointSegments, removeEndPointSegments and highlightFlows
 * then move hidden segments onto and off the topology according to selectedFlows. Group, config
 * and router events all lead to performCachedRefresh, which refreshes at once, debounces through a
 * serial executor, or parks one pending task that technologySelected runs on the event dispatch
 * thread when NetFlow becomes the active tab. init must be called after construction to register
 * the hierarchy monitor listener and pass the model view to the system controller.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.event.NFColorMappingAggregationDataUpdateEvent;
import com.melritix.lanet.client.core.netflow.event.NFSystemShowPathAnalysisFlowEvent;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.EditGroupsResult;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.SetGroupsCollapsedStateResult;
import com.melritix.lanet.client.core.topology.groups.model.event.EditGroupsEvent;
import com.melritix.lanet.client.core.topology.groups.model.event.SetGroupsCollapsedStateEvent;
import com.melritix.lanet.client.core.topology.groups.model.event.SynchronizeGroupsEvent;
import com.melritix.lanet.client.core.topology.groups.model.event.SynchronizeMasterLayoutEvent;
import com.melritix.lanet.client.core.topology.netflow.event.NetflowSystemTopologySegmentEvent;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowSegmentFlowEndPoint;
import com.melritix.lanet.client.monitormodel.AbstractDeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.netflow.system.NFSystemSelectionListener;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.status.StatusMessageSource;
import com.melritix.lanet.client.ui.topology.NetflowTopology;
import com.melritix.lanet.client.ui.topology.legend.NetflowTopologyLegend;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.topology.groups.CollapsedStateGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.model.GroupCollapseStateMode;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.IpGnoFlowSegmentEndPoint;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller to manage the netflow system topology.
 */
public class NetflowSystemTopologyController extends TechnologySystemTopologyController<NetflowTopology> implements ModelSubscriber, GroupServiceChangeListener {
    private static final Logger LOGGER = LogManager.getLogger();

    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();
    private final ClientServices clientServices;
    private final NFSystemController netflowSystemController;
    private final NetflowTopology topology;
    /**
     * Guard set while topology.highlightSegmentsForFlows runs, so a nested highlightFlows call
     * triggered by it skips the highlight step instead of looping.
     */
    private boolean inHighlightFlows;

    /**
     * We need to keep track of endpoint segments because we
     * will add and remove these segments from and to the topology when the user
     * selects system topology segments.
     */
    private final List<FlowSegment> endPointFlowSegments = new ArrayList<>();

    /**
     * The flows associated with the system topology segments the user has
     * selected.
     */
    private final Set<UUID> selectedFlows = new HashSet<>();

    /**
     * The set of end-point segments that are currently visible in the topology.
     */
    private final Set<FlowSegment> shownHiddenSegments = new HashSet<>();
    /**
     * Forwards router additions and removals to the system controller; it is registered with the
     * hierarchy monitor model in init, not in the constructor.
     */
    private final DeferredInitializedEnhancedMonitorModelListener monitorModelListener;

    /**
     * Runs debounced refresh tasks one after another, off the calling thread; only
     * performCachedRefresh submits to it.
     */
    private final SerialExecutor delayedRefreshExecutor;

    /**
     * Most recent debounced refresh; cancelling it interrupts its five-second sleep so that a
     * newer request replaces it.
     */
    private volatile FutureTask<Void> delayedRefreshTask = null;
    /**
     * Refresh parked while NetFlow is not the active technology; at most one is kept, and
     * executePendingRefreshTask runs and clears it.
     */
    private volatile FutureTask<Void> pendingRefreshTask = null;

    /**
     * Registers this controller as config listener and as subscriber of the system controller
     * here, so events may arrive before init runs. this.topology must be assigned before
     * addFlowSelectionListener is called, because that method reads the field.
     */
    public NetflowSystemTopologyController(ClientServices clientServices, NetflowTopology topology, TechnologyTabSelectionManager technologySelectionManager) {
        super(topology, TechnologyType.NETFLOW, technologySelectionManager);

        this.clientServices = clientServices;

        SdfConfigManager configManager = clientServices.getSdfConfigManager();
        SdfConfigListener configListener = new ConfigListener();
        configManager.addSdfConfigListener(configListener);

        monitorModelListener = new NetflowMonitorModelListener();

        this.topology = topology;
        netflowSystemController = clientServices.getNFSystemController();
        netflowSystemController.addSubscriber(this);

        NFSystemSelectionListener selectionListener = new NFSystemSelectionListener(this.topology, this, netflowSystemController);
        addFlowSelectionListener(selectionListener);

        delayedRefreshExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " DelayedRefreshExecutor");
    }

    private void logTechnologyTopologyDebuggingMessage(Supplier<String> message) {
    }

    @Override
    DeferredInitializedEnhancedMonitorModelListener getMonitorModelListener() {
        return monitorModelListener;
    }

    @Override
    ConfigModelCacheListener getConfigModelCacheListener() {
        // No config model cache listener is supplied for NetFlow, so callers of this accessor
        // receive null.
        return null;
    }

    @Override
    ModelSubscriber getModelSubscriber() {
        return this;
    }

    @Override
    GroupServiceChangeListener getGroupServiceChangeListener() {
        return this;
    }

    @Override
    public void init() {
        // Requires the system controller to be an NFSystemControllerImpl, otherwise the cast
        // throws ClassCastException; the model view is passed to the controller only from here.
        clientServices.getHierarchyMonitorModel().addMonitorModelListener(monitorModelListener);
        ((NFSystemControllerImpl) netflowSystemController).setSystemTopologyModelView(getCommonModelView());
    }

    /**
     * True only for IP GNO end points; a null end point gives false because instanceof rejects
     * null.
     */
    private boolean isFlowSegmentEndPointAnIpGno(FlowSegmentEndPoint<?> endPoint) {
        return endPoint instanceof IpGnoFlowSegmentEndPoint;
    }

    /**
     * Add the end-point segments associated with each flow ID in the collection.
     *
     * @param flows The collection of flow IDs for which to add the related
     *              end-point segments
     */
    public void addEndPointSegments(List<UUID> flows) {
        // The ids are merged into the selection before scanning, so a hidden segment related to
        // any selected flow, old or new, is revealed if it is not yet shown.
        selectedFlows.addAll(flows);

        // Add and associate IP flow segments
        for (FlowSegment segment : endPointFlowSegments) {
            // A segment is revealed at most once: it is skipped if it is already in
            // shownHiddenSegments or if none of its related flow ids are selected. For example,
            // with selectedFlows {A}, a segment related to {A, B} is added and one related to {C}
            // is not.
            boolean isAlreadyShownHiddenSegment = shownHiddenSegments.contains(segment);
            boolean isASelectedFlow = CollectionUtils.setIntersects(selectedFlows, segment.getRelatedFlowIds());

            if ((isAlreadyShownHiddenSegment) || !isASelectedFlow) {
                continue;
            }

            boolean isFirstEndPointIpGno = isFlowSegmentEndPointAnIpGno(segment.getFromEndPoint());
            boolean isSecondEndPointIpGno = isFlowSegmentEndPointAnIpGno(segment.getToEndPoint());
            /*
             * If either of the end-points is an IP GNO, don't add this segment
             */
            if (isFirstEndPointIpGno || isSecondEndPointIpGno) {
                continue;
            }

            // Recording the segment here lets removeEndPointSegments find it and take it off the
            // topology again later.
            shownHiddenSegments.add(segment);
            topology.addFlowSegment(segment);
        }

        repaint();
    }

    /**
     * Remove the end-point segments associated with each flow ID in the
     * collection.
     *
     * @param flows The collection of flow IDs for which to remove all related
     *              end-point segments
     */
    public void removeEndPointSegments(List<UUID> flows) {
        // The ids are removed first, so a segment shared with a flow that stays selected remains
        // shown: with selection {A, B}, removing [A] keeps a segment related to {A, B} because B
        // still intersects.
        selectedFlows.removeAll(flows);

        // An explicit iterator is used so entries can be dropped from shownHiddenSegments while
        // walking it without a ConcurrentModificationException.
        Iterator<FlowSegment> iter = shownHiddenSegments.iterator();
        while (iter.hasNext()) {
            FlowSegment segment = iter.next();
            if (!CollectionUtils.setIntersects(selectedFlows, segment.getRelatedFlowIds())) {
                iter.remove();
                topology.removeFlowSegment(segment);
            }
        }
    }

    /**
     * Add the given ItemListener as a flow selection listener for the NetFlow
     * topology widget.
     *
     * @param itemListener {@link ItemListener} to handle an item state
     *                     change event
     */
    public void addFlowSelectionListener(ItemListener itemListener) {
        ValidationUtils.checkNull(itemListener);
        topology.addSelectionListener(itemListener);
    }

    /**
     * Remove the given ItemListener as a flow selection listener for the NetFlow
     * topology widget.
     *
     * @param itemListener {@link ItemListener} to handle an item state change event
     */
    public void removeFlowSelectionListener(ItemListener itemListener) {
        ValidationUtils.checkNull(itemListener);
        topology.removeSelectionListener(itemListener);
    }

    public NFSystemController getNetflowSystemController() {
        return netflowSystemController;
    }

    /**
     * @return A list of flow segments currently set for this controller.
     */
    public List<FlowSegment> getFlowSegments() {
        // Delegates to the topology, so the list holds the segments actually added, including
        // end-point segments revealed by selection, and excludes those still hidden.
        return topology.getFlowSegments();
    }

    /**
     * Set the flow segments for this controller.
     *
     * @param flowSegments A list of flow segments to set on this controller.
     */
    private void setFlowSegments(List<FlowSegment> flowSegments) {
        // Both the hidden list and the topology are emptied first, so each call replaces the whole
        // content; shownHiddenSegments and selectedFlows are left as they are.
        endPointFlowSegments.clear();
        topology.removeFlowSegments();

        for (FlowSegment segment : flowSegments) {
            // isEndPointFlowSegment and isHiddenFlowSegment apply the same test, so each segment
            // goes to exactly one place: the hidden end-point list or the topology.
            if (isEndPointFlowSegment(segment)) {
                endPointFlowSegments.add(segment);
            }

            if (!isHiddenFlowSegment(segment)) {
                topology.addFlowSegment(segment);
            }
        }

        repaint();
    }

    NetflowTopologyLegend getLegend() {
        // The cast assumes the topology legend is a NetflowTopologyLegend and throws
        // ClassCastException otherwise.
        return (NetflowTopologyLegend) getTopology().getLegend();
    }

    /**
     * Set the content of the system view.
     *
     * @param legendTitle           Title of the legend.
     * @param legendLabelToColorMap Map of colors to use for the legend, where key is label and value is color.
     * @param flowSegments          Flow segments to draw in the view.
     * @param statusMessage         Status message for this view.
     */
    public void setContent(String legendTitle, Map<String, Color> legendLabelToColorMap, List<FlowSegment> flowSegments, final String statusMessage) {
        // Arguments are checked on the calling thread before any hand-off, so a null fails at the
        // caller rather than later on the event dispatch thread; statusMessage is not checked.
        ValidationUtils.checkNull(legendTitle);
        ValidationUtils.checkNull(legendLabelToColorMap);
        ValidationUtils.checkNull(flowSegments);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getLegend().setSimpleColorMapping(legendTitle, legendLabelToColorMap);
                setFlowSegments(flowSegments);
                clientServices.getStatusMessageManager().setStatusMessage(StatusMessageSource.NETFLOW_SYSTEM_VIEW, statusMessage);
                repaint();
            }
        };

        // Runs inline when already on the event dispatch thread, which keeps the update
        // synchronous for Swing callers; from any other thread the update is queued, and this
        // method returns before it is applied.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Same flow as the legend-map variant, except that the legend is filled from the aggregation
     * event's title and data through setAggregateColorMapping.
     */
    public void setContent(final NFColorMappingAggregationDataUpdateEvent event, final List<FlowSegment> flowSegments, final String statusMessage) {
        ValidationUtils.checkNull(event);
        ValidationUtils.checkNull(flowSegments);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getLegend().setAggregateColorMapping(event.getLegendTitle(), event.getData());
                setFlowSegments(flowSegments);
                clientServices.getStatusMessageManager().setStatusMessage(StatusMessageSource.NETFLOW_SYSTEM_VIEW, statusMessage);
                repaint();
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Builds an unstarted task, so the caller decides where it runs: on the serial executor for
     * debounced refreshes, or directly on the event dispatch thread for a pending one.
     */
    private FutureTask<Void> createCachedRefreshTask(boolean addDelay) {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                NFSystemCommandId commandId = null;
                try {
                    // With addDelay the task first sleeps five seconds; a cancel(true) during that
                    // sleep interrupts it, so the superseded refresh never starts.
                    if (addDelay) {
                        /*
                         * Wait a bit in case more refresh requests come in quick succession
                         */
                        Thread.sleep(5000);
                    }

                    // commandId stays null until refreshSystemView returns.
                    commandId = NFViewUtils.refreshSystemView(getClass().getName(), clientServices, netflowSystemController, 0, true);
                } catch (InterruptedException ie) {
                    // The system view refresh is cancelled only when a command id was obtained;
                    // the interruption is rethrown so the task ends instead of returning normally.
                    if (commandId != null) {
                        NFViewUtils.cancelSystemViewRefresh(NetflowSystemTopologyController.class.getSimpleName(), netflowSystemController);
                    }

                    throw ie;
                }
                return null;
            }
        };

        return new FutureTask<Void>(callable);
    }

    private void performCachedRefresh(boolean delayRefresh) {
        // Three paths: while NetFlow is active, a delayed request is debounced and an undelayed
        // one refreshes right away on the calling thread; while inactive, a single task is parked
        // for later.
        if (isActiveTechnologyType()) {
            if (delayRefresh) {
                // Cancelling the previous task before replacing it debounces bursts. For example,
                // three delayed requests one second apart create tasks A, B and C; A and B are
                // interrupted during their sleep, and only C refreshes, five seconds after the
                // last request.
                if (delayedRefreshTask != null) {
                    delayedRefreshTask.cancel(true);
                }

                delayedRefreshTask = createCachedRefreshTask(delayRefresh);
                delayedRefreshExecutor.execute(delayedRefreshTask);
            } else {
                NFViewUtils.refreshSystemView(getClass().getName(), clientServices, netflowSystemController, 0, true);
            }
        } else if (pendingRefreshTask == null) {
            pendingRefreshTask = createCachedRefreshTask(false);
        }
    }

    // Runs on the AWT EventDispatchThread.
    private void executePendingRefreshTask() {
        if (pendingRefreshTask != null) {
            logTechnologyTopologyDebuggingMessage(() -> "Executing pending refresh");

            // The field is cleared before running, so a refresh requested while this one runs can
            // park a new pending task instead of being dropped.
            FutureTask<Void> pendingRefreshTask = this.pendingRefreshTask;
            this.pendingRefreshTask = null;

            try {
                // FutureTask.run executes the callable on the calling thread; pending tasks are
                // created without a delay, so no wait happens here before refreshing.
                pendingRefreshTask.run();
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        }
    }

    @Override
    public void update(ModelEvent event) {
        // Events are dispatched by runtime type, and any event kind not matched below is ignored.
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        } else if (event instanceof NFColorMappingAggregationDataUpdateEvent) {
            NFColorMappingAggregationDataUpdateEvent dataUpdateEvent = (NFColorMappingAggregationDataUpdateEvent) event;
            // Only the legend changes here; the segments on the topology are left as they are.
            getLegend().setAggregateColorMapping(dataUpdateEvent.getLegendTitle(), dataUpdateEvent.getData());
        } else if (event instanceof NetflowSystemTopologySegmentEvent) {
            NetflowSystemTopologySegmentEvent segmentEvent = (NetflowSystemTopologySegmentEvent) event;
            List<FlowSegment> segments = segmentEvent.getSegmentBatch().getSegments();

            // shownHiddenSegments and selectedFlows are not touched in either branch.
            if (segmentEvent.isUpdate()) {
                /*
                 * Remove segments whose flows exist in the endPointFlowSegments list and add new segments only
                 * We preserve user selections for end-point segments
                 */
                LOGGER.debug("Clearing flow end point segments only");
                for (FlowSegment segment : endPointFlowSegments) {
                    topology.removeFlowSegment(segment);
                }

                endPointFlowSegments.clear();
            } else {
                /*
                 * Since this is a new system view, remove all segments and
                 * clear the list of any previous endpoint segments
                 */
                LOGGER.debug("Clearing all topology segments");
                topology.removeFlowSegments();
                endPointFlowSegments.clear();
            }

            LOGGER.debug("Received {} flow segments", () -> segments.size());

            // The new batch is split exactly as in setFlowSegments: end-point segments go to the
            // hidden list and all others onto the topology.
            for (FlowSegment segment : segments) {
                if (isEndPointFlowSegment(segment)) {
                    endPointFlowSegments.add(segment);
                }

                if (!isHiddenFlowSegment(segment)) {
                    topology.addFlowSegment(segment);
                }
            }

            repaint();
        } else if (event instanceof NFSystemShowPathAnalysisFlowEvent) {
            final NFSystemShowPathAnalysisFlowEvent showPathAnalysisFlowEvent = (NFSystemShowPathAnalysisFlowEvent) event;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String legendTitle = showPathAnalysisFlowEvent.getLegendTitle();
                    Map<String, Color> legendLabelToColorMap = showPathAnalysisFlowEvent.getLegendLabelToColorMap();
                    List<FlowSegment> flowSegments = showPathAnalysisFlowEvent.getFlowSegments();
                    String statusMessage = showPathAnalysisFlowEvent.getStatusMessage();
                    setContent(legendTitle, legendLabelToColorMap, flowSegments, statusMessage);
                }
            };

            // Always queued, even from the event dispatch thread; setContent then runs inline
            // because it is already on that thread.
            SwingUtilities.invokeLater(runnable);
        } else if (event instanceof SetGroupsCollapsedStateEvent) {
            SetGroupsCollapsedStateEvent setGroupsCollapsedStateEvent = (SetGroupsCollapsedStateEvent) event;
            SetGroupsCollapsedStateResult result = setGroupsCollapsedStateEvent.getResult();

            // Only a result that changed some group triggers a refresh; AUTO collapse mode
            // debounces it, and any other mode refreshes at once.
            if (result.containsUpdatedGroups()) {
                boolean delayRefresh = setGroupsCollapsedStateEvent.getResult().getCollapseStateMode() == GroupCollapseStateMode.AUTO;
                performCachedRefresh(delayRefresh);
            }
        } else if ((event instanceof EditGroupsEvent) || (event instanceof SynchronizeGroupsEvent) || (event instanceof SynchronizeMasterLayoutEvent)) {
            // Group synchronization is the only case here that debounces; edits and master layout
            // synchronizations refresh at once, and each refreshes only when some device changed
            // its collapsed state.
            boolean delayRefresh = false;
            EditGroupsResult result;

            if (event instanceof EditGroupsEvent) {
                EditGroupsEvent editGroupsEvent = (EditGroupsEvent) event;
                result = editGroupsEvent.getResult();
            } else if (event instanceof SynchronizeGroupsEvent) {
                SynchronizeGroupsEvent synchronizedGroupsEvent = (SynchronizeGroupsEvent) event;
                result = synchronizedGroupsEvent.getEditGroupsResult();
                delayRefresh = true;
            } else {
                SynchronizeMasterLayoutEvent synchronizeMasterLayoutEvent = (SynchronizeMasterLayoutEvent) event;
                result = synchronizeMasterLayoutEvent.getResult().getEditGroupsResult();
            }

            if (result.devicesChangedCollapsedState()) {
                performCachedRefresh(delayRefresh);
            }
        }
    }

    @Override
    public void groupSettingsChanged(GroupsChangedEvent event) {
        // The delay rule applies only to a change made of exactly one collapsed-state op: AUTO
        // mode debounces and other modes refresh at once. If this condition holds but the single
        // op is not a CollapsedStateGroupChangeOp, no refresh happens, because the else branch is
        // not reached.
        if (event.containsUpdateTypes(EnumSet.of(GroupChangeOp.Type.CHANGE_COLLAPSED_STATE)) && (event.getGroupChangeOps().size() == 1)) {
            GroupChangeOp groupChangeOp = event.getGroupChangeOps().get(0);

            if (groupChangeOp instanceof CollapsedStateGroupChangeOp) {
                CollapsedStateGroupChangeOp collapsedStateChangeOp = (CollapsedStateGroupChangeOp) groupChangeOp;
                boolean delayRefresh = collapsedStateChangeOp.getCollapseStateMode() == GroupCollapseStateMode.AUTO;
                performCachedRefresh(delayRefresh);
            }
        } else if (event.haveAnyDevicesChangedCollapsedState()) {
            // Reached for mixed or multi-op events, which never debounce.
            performCachedRefresh(false);
        }
    }

    @Override
    public void groupStatusChanged(GroupStatusChangedEvent event) {
    }

    /**
     * Same test as isHiddenFlowSegment, so the end-point list holds exactly the segments kept off
     * the topology.
     */
    private boolean isEndPointFlowSegment(FlowSegment segment) {
        return isHiddenFlowSegment(segment);
    }

    private boolean isFlowEndPointIpEndPoint(FlowSegmentEndPoint<?> endPoint) {
        // A null end point gives false, since instanceof rejects null.
        return endPoint instanceof IpFlowSegmentFlowEndPoint;
    }

    /**
     * Tells whether a Flow Segment is an end point flow (previously showing as ipaddress) and
     * is not supposed to be shown in the topology.
     *
     * @param segment A FlowSegment object.
     * @return true if the FlowSegment is an end point that should be hidden, false otherwise.
     */
    private boolean isHiddenFlowSegment(FlowSegment segment) {
        // Null segments are rejected; otherwise a segment is hidden when either its from or its to
        // end is an IpFlowSegmentFlowEndPoint, so both ends must be of other kinds for it to be
        // shown.
        if (segment == null) {
            throw new IllegalArgumentException("segment is null");
        } else {
            FlowSegmentEndPoint<?> endPoint1 = segment.getFromEndPoint();
            FlowSegmentEndPoint<?> endPoint2 = segment.getToEndPoint();
            return isFlowEndPointIpEndPoint(endPoint1) || isFlowEndPointIpEndPoint(endPoint2);
        }
    }

    /**
     * Set the flows flagged as "highlighted" in the system topology.
     *
     * @param flowIds The flow IDs to highlight
     */
    public void highlightFlows(List<UUID> flowIds) {
        if (flowIds == null) {
            throw new IllegalArgumentException("flowIds is null");
        }

        // Before highlighting, hidden segments tied to a selected flow are revealed so the
        // highlight can reach them; reveals follow selectedFlows, not the flowIds being
        // highlighted.
        for (FlowSegment segment : endPointFlowSegments) {
            if (!shownHiddenSegments.contains(segment) && CollectionUtils.setIntersects(selectedFlows, segment.getRelatedFlowIds()) && isHiddenFlowSegment(segment)) {
                shownHiddenSegments.add(segment);
                topology.addFlowSegment(segment);
            }
        }

        /*
         * topology.highlightSegmentsForFlows() can cause this method to be
         * called again in a loop. Set a flag to prevent these re-entrant
         * invocations.
         */
        if (!inHighlightFlows) {
            inHighlightFlows = true;
            try {
                topology.highlightSegmentsForFlows(flowIds);
            } finally {
                inHighlightFlows = false;
            }
        }

        // Repaint happens even on a nested call that skipped the highlight.
        repaint();
    }

    /**
     * Set these flows as selected in the system topology after first deselecting all
     * previously selected flows.
     *
     * @param flowIds The flow IDs to select
     */
    public void setSelectedFlows(Collection<UUID> flowIds) {
        // A copy of the selection is passed because removeEndPointSegments removes the given ids
        // from selectedFlows itself; passing the set directly would have it remove from the
        // collection it is reading.
        removeEndPointSegments(new ArrayList<>(selectedFlows));
        selectedFlows.clear();
        // The new ids are only recorded here; their end-point segments are not added by this
        // method.
        selectedFlows.addAll(flowIds);
    }

    /**
     * Clear all flows selected in the system topology without removing the flows
     * from the topology.
     */
    public void clearSelectedFlows() {
        // Segments already revealed stay on the topology and in shownHiddenSegments; only later
        // reveals and removals see the empty selection.
        selectedFlows.clear();
    }

    /**
     * Get the set of the selected flows. The returned set is the internal one;
     * callers must not modify it, otherwise unpredictable results can occur.
     *
     * @return set of the selectedFlows.
     */
    public Set<UUID> getSelectedFlows() {
        return selectedFlows;
    }

    @Override
    protected void technologySelected() {
        // Deferred to the event dispatch thread, where executePendingRefreshTask runs any refresh
        // parked while NetFlow was inactive.
        SwingUtilities.invokeLater(() -> executePendingRefreshTask());
    }

    /**
     * Keeps the system controller's device set in line with routers entering and leaving the
     * hierarchy monitor model; super is called first in each handler.
     */
    private class NetflowMonitorModelListener extends AbstractDeferredInitializedEnhancedMonitorModelListener {
        @Override
        public void routerAdded(RouterMonitorModel router) {
            super.routerAdded(router);

            DeviceSerial deviceSerial = router.getSerial();
            netflowSystemController.addDevice(deviceSerial);
        }

        @Override
        public void routerRemoved(DeviceSerial serial) {
            super.routerRemoved(serial);
            netflowSystemController.removeDevice(serial);
        }

        /**
         * Interface configuration changes and device refreshes are ignored for NetFlow.
         */
        @Override
        public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
        }

        @Override
        public void deviceRefreshed(RouterMonitorModel device) {
        }
    }

    /**
     * Turns configuration changes into immediate, undelayed refreshes, but only for changes that
     * touch IP end points with an address or merged clouds with subnets.
     */
    private class ConfigListener extends SdfConfigAdapter {
        @Override
        public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
            // Every subnet override event refreshes, with no filtering.
            performCachedRefresh(false);
        }

        @Override
        public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
            boolean performRefresh = false;

            switch (event.getType()) {
                case GENERIC_NETWORK_OBJECT_ADDED: {
                    GenericNetworkObject gno = event.getNewGenericNetworkObject();
                    // For example, adding an IP_END_POINT with a null address, or a MERGED_CLOUDS
                    // with no subnets, causes no refresh.
                    performRefresh = ((gno.getType() == GenericNetworkObjectType.IP_END_POINT) && (gno.getAddress() != null)) ||
                            ((gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) && !gno.getSubnets().isEmpty());
                    break;
                }

                case GENERIC_NETWORK_OBJECT_CHANGED: {
                    GenericNetworkObject oldGno = event.getOldGenericNetworkObject();
                    GenericNetworkObject newGno = event.getNewGenericNetworkObject();

                    // Objects.equals below handles null addresses and subnets: changing an IP end
                    // point's address from null to a value refreshes, an unchanged address does
                    // not, and same-type changes of any other type never refresh.
                    if (oldGno.getType() != newGno.getType()) {
                        // A change of GNO type always requires a refresh
                        performRefresh = true;
                    } else if (newGno.getType() == GenericNetworkObjectType.IP_END_POINT) {
                        performRefresh = !Objects.equals(oldGno.getAddress(), newGno.getAddress());
                    } else if (newGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
                        performRefresh = !Objects.equals(oldGno.getSubnets(), newGno.getSubnets());
                    }
                    break;
                }

                case GENERIC_NETWORK_OBJECT_REMOVED: {
                    GenericNetworkObject gno = event.getOldGenericNetworkObject();
                    // Removal uses the same test as addition, applied to the old object.
                    performRefresh = ((gno.getType() == GenericNetworkObjectType.IP_END_POINT) && (gno.getAddress() != null)) ||
                            ((gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) && !gno.getSubnets().isEmpty());
                    break;
                }

                default:
                    break;
            }

            if (performRefresh) {
                performCachedRefresh(false);
            }
        }

        @Override
        public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
            Collection<GenericNetworkObject> gnos = event.getGnos();

            boolean performRefresh = false;
            // The first qualifying object ends the scan, so a bulk event causes at most one
            // refresh, and an empty collection causes none.
            for (GenericNetworkObject gno : gnos) {
                if (((gno.getType() == GenericNetworkObjectType.IP_END_POINT) && (gno.getAddress() != null)) ||
                        ((gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) && !gno.getSubnets().isEmpty())) {
                    performRefresh = true;
                    break;
                }
            }

            if (performRefresh) {
                performCachedRefresh(false);
            }
        }
    }
}
