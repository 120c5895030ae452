/*
 * Drives the NetFlow topology view of one device: it builds a NetflowTopology on a layout, shows
 * the device's interfaces and flow segments when segment model events arrive, and publishes legend
 * aggregation data when other NetFlow events arrive. Clicks on the graph go through
 * FlowSelectionListener wrappers, which turn selected segments or end points into the flow IDs
 * that changed; those IDs are highlighted and published as a DEVICE_SELECT_FLOWS view event
 * through the NFController. Incoming view events of that type are highlighted here in turn. The
 * shared flags inHighlightFlows and inEventUpdate keep a selection from being re-applied or
 * re-published in a loop. The listeners registered in the constructor are held in fields and
 * removed in shutdown.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.jung.control.ScalingControlListener;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.event.NFColorMappingAggregationDataUpdateEvent;
import com.melritix.lanet.client.core.netflow.event.NFEvent;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.PortAssociationType;
import com.melritix.lanet.client.core.topology.netflow.event.NetflowDeviceTopologySegmentEvent;
import com.melritix.lanet.client.monitormodel.AbstractDeviceRefreshListener;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.event.FlowSelectionEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEventable;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayouts;
import com.melritix.lanet.client.ui.topology.legend.NetflowTopologyLegend;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.common.core.netflow.data.NFEntryColorMappingValuesMapper;
import com.melritix.lanet.common.core.netflow.util.NFAggregationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.SwingUtilities;

import org.apache.commons.collections15.Transformer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controls the NetFlow topology of a single device and keeps it in sync with model and view events.
 */
public class NetflowDeviceTopologyController extends DeviceTopologyController<NetflowTopology> implements
        ModelSubscriber, ViewSubscriber {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * When true, showSegments skips reconciling missing VLANs, which it does only for live views.
     */
    private final boolean isHistorical;
    private final NFController deviceController;
    private final Layout<Object, Object> topologyLayout;
    private final ClientPreferences preferences;
    private final HierarchyMonitorModel hierarchyModel;
    private final FlowColorMappingManager colorMappingManager;
    private final NFViewSettingsManager viewSettingsManager;
    /**
     * True only while highlightFlows runs; highlightFlows and update(ViewEvent) both check it, so
     * calls made while it is set do nothing.
     */
    private boolean inHighlightFlows;
    /**
     * True while update(ViewEvent) applies a selection received from another source; the fire
     * methods and HighlightClearListener then publish nothing, so the received selection is not
     * sent back to the view subscribers.
     */
    private boolean inEventUpdate;
    
    // Maintain strong references to listeners.
    private NetflowMonitorModelListener monitorModelListener;
    private ShowLegendPreferenceListener showLegendPropertiesListener;
    private HighlightClearListener flowHighlightListener;
    private ItemListener itemListener;

    
    /**
     * Used by getLegendData to map NetFlow entries to color-mapping values when the color mapping
     * is not a display filter.
     */
    private final NFEntryColorMappingValuesMapper entryMapper = new NFEntryColorMappingValuesMapper();
    private final TopologyScalingControlListener topologyScalingListener;
    /**
     * Preference key read by setLegend and compared by ShowLegendPreferenceListener; both must use
     * the same key.
     */
    private final String showLegendKey = "showTopLegend";

    /**
     * Creates a new instance of <code>NetflowDeviceTopologyController</code>.
     *
     * @param deviceSerial      the monitored device.
     * @param isHistorical      true if a historical view, false otherwise.
     * @param deviceController  the controller used to publish model and view events
     * @param vertexTransformer the transformer for vertex and edge data
     */
    public NetflowDeviceTopologyController(DeviceSerial deviceSerial, boolean isHistorical,
                                           NFController deviceController, Transformer<Object,Object> vertexTransformer, ClientServices services,
                                           SelectionManager selectionManager, boolean showInterfaces) {
        // Delegates to the main constructor with the NetFlow device layout built around a
        // MultiRingInterfaceLayout2.
        this(deviceSerial, isHistorical, deviceController,
                TopologyLayouts.getNetflowDeviceLayout(new MultiRingInterfaceLayout2(services, false)),
                vertexTransformer, services, selectionManager, showInterfaces);
    }

    public NetflowDeviceTopologyController(DeviceSerial deviceSerial, boolean isHistorical,
                                           NFController deviceController, Layout<Object, Object> layout, Transformer<Object,Object> vertexTransformer,
                                           ClientServices services, SelectionManager selectionManager, boolean showInterfaces) {
        super(deviceSerial, services, new NetflowTopology(layout, false));

        // Fails fast when a collaborator is missing, before any field is assigned or any listener
        // is registered.
        ValidationUtils.checkNull(deviceController);
        ValidationUtils.checkNull(layout);
        ValidationUtils.checkNull(services.getSdfConfigManager());

        this.isHistorical = isHistorical;
        this.deviceController = deviceController;
        this.preferences = services.getClientPreferences();
        this.hierarchyModel = services.getHierarchyMonitorModel();
        this.colorMappingManager = services.getFlowColorMappingManager();
        this.viewSettingsManager = services.getNFViewSettingsManager();
        this.topologyLayout = layout;

        // The same transformer supplies the vertex and the edge data.
        getTopology().setVertexDataTransformer(vertexTransformer);
        getTopology().setEdgeDataTransformer(vertexTransformer);
        // The device is added before its initially selected interfaces are populated for it.
        getTopology().addDevice(deviceSerial);

        if(showInterfaces) {
            populateInitialSelectedInterfaces();
        }
        // The action handler is optional; with no selection manager, no handler is installed here.
        if (selectionManager != null) {
            getTopology().setActionHandler(new TopologyActionHandler(services, selectionManager));
        }

        // Keeps the union of all flow IDs selected so far. The wrapper forwards only the IDs that
        // changed, so this set adds or removes them and then the whole set is highlighted again.
        // Example: selecting a segment with flows A and B gives {A,B}; then selecting one with B
        // and C forwards only C, giving {A,B,C}.
        itemListener = new ItemListener() {
            private final Set<UUID> selectedFlows = new HashSet<>();

            public void itemStateChanged(ItemEvent e) {
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                @SuppressWarnings("unchecked")
                List<UUID> flows = (List<UUID>) e.getItem();

                if (selected)
                    selectedFlows.addAll(flows);
                else
                    selectedFlows.removeAll(flows);

                // Clearing first makes the highlighting match the current set exactly instead of
                // adding to earlier highlights.
                getTopology().clearHighlighting();
                highlightFlows(new ArrayList<>(selectedFlows));

                // On a deselect that leaves no flows selected, the clear event goes out after the
                // selection event published by highlightFlows, so subscribers end with an empty
                // selection.
                if (!selected && selectedFlows.isEmpty())
                    fireClearFlowSelectionEvent();
            }
        };
        // Registered through addFlowSelectionListener, so the topology calls a
        // FlowSelectionListener wrapper and this listener receives lists of UUIDs.
        addFlowSelectionListener(itemListener);

        // This listener publishes an empty DEVICE_SELECT_FLOWS event whenever its own set of
        // highlighted flows becomes empty.
        flowHighlightListener = new HighlightClearListener(deviceController);
        addFlowHighlightListener(flowHighlightListener);

        showLegendPropertiesListener = new ShowLegendPreferenceListener();

        // Restores the scale last saved for this device by TopologyScalingControlListener under
        // the same preference key.
        double scale = clientPreferences.getDeviceDoublePreference(
                "deviceTopologyScale", deviceSerial);
        getTopology().setScale(scale);

        // Persist the topology scale whenever it changes
        topologyScalingListener = new TopologyScalingControlListener();
        // Registration is queued on the Swing event thread, so it runs after the constructor
        // returns and after setScale above.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getTopology().addScalingListener(topologyScalingListener);
            }
        });

        // Legend visibility then follows the general preference stored under showLegendKey.
        preferences.addGeneralPreferencesListener(showLegendPropertiesListener, showLegendKey);
        // Repaints or refreshes this view when the hierarchy model reports changes to this device.
        monitorModelListener = new NetflowMonitorModelListener(monitorModel);
        hierarchyModel.addMonitorModelListener(monitorModelListener);
    }

    /**
     * Installs the legend and sets its first visibility from the current preference. Later
     * preference changes reach ShowLegendPreferenceListener, which works on the legend set here.
     */
    public void setLegend(NetflowTopologyLegend topologyLegend) {
        getTopology().setLegend(topologyLegend);
        getTopology().getLegend().setVisible(preferences.getGeneralBooleanPreference(showLegendKey));
    }

    /**
     * Shows flow segments on the network topology.  If some of the interfaces were not previously
     * visible on the device, then they are added to the topology.  However, new interfaces are
     * never removed from the topology.
     *
     * @param interfaceNames the interfaces to be added to the analysis.  Cannot be <code>null</code>.
     * @param segments       the new flow segments.  Cannot be <code>null</code>.
     */
    public void showSegments(List<String> interfaceNames, List<FlowSegment> segments) {
        if (interfaceNames == null) throw new IllegalArgumentException("interfaceNames is null");
        if (segments == null) throw new IllegalArgumentException("segments is null");

        // Always show the special interfaces.
        interfaceNames = CollectionUtils.immutableAddAll(TopologyUtils.SPECIAL_INTERFACE_NAMES, interfaceNames);

        // Update interfaces to show all of the new interfaces.  We assume that interfaces are never
        // removed, but new interfaces could be added.
        getTopology().showDeviceInterfaces(getDeviceSerial(), interfaceNames);
        // Live views only: VLANs missing from the interface IDs now shown on the device are
        // reconciled.
        if (!isHistorical) {
            reconcileMissingVlans(getDeviceSerial(),
                    new HashSet<>(getTopology().getInterfaceIds(getDeviceSerial())));
        }
        // Tunnel and aggregated-port links are redrawn because the interface set may have grown
        // above.
        redrawPortAssociationLinks(getDeviceSerial(),
                EnumSet.of(PortAssociationType.TUNNEL, PortAssociationType.AGGREGATED_PORT));

        // Clear old segments.
        getTopology().removeFlowSegments();
        // Repaints once the old segments are removed, before the new ones are added.
        getTopology().repaint();

        // Segments are added in list order; an empty list leaves the device with no segments.
        for (FlowSegment segment : segments) {
            getTopology().addFlowSegment(segment);
        }

        // A second repaint is queued on the event thread, so the added segments are drawn after
        // this call returns, whatever thread called it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getTopology().repaint();
            }
        });
    }

    /**
     * The title depends only on the color mapping type in the device view settings.
     */
    private String getLegendTitle() {
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.DEVICE));
        ColorMappingType colorMappingType = viewSettings.getColorMappingType();

        return NetflowTopologyLegend.getStandardLegendTitle(colorMappingType);
    }

    /**
     * For a display-filter mapping, the top aggregate filter data in the task return is used as
     * is. For every other mapping type, the data is aggregated here from the raw NetFlow entries
     * through colorMappingManager and entryMapper.
     */
    private Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getLegendData(
            NFDeviceTaskReturn taskReturn) {

        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.DEVICE));

        if (viewSettings.getColorMappingType() == ColorMappingType.DISPLAY_FILTER) {
            return taskReturn.getTopAggregateFilterData();
        } else {
            return NFAggregationUtils.getNonFilterColorMappingAggregateData(viewSettings.getColorMappingType(), colorMappingManager,
                    entryMapper, taskReturn.getNetFlowEntries());
        }
    }

    /**
     * Returns true if none of the given interfaces is among the selected interface names.
     */
    private boolean areAllInterfacesNonSelected(Collection<? extends InterfaceInfo> interfaces,
            Set<String> selectedInterfaceNames) {
        // Returns at the first selected interface; an empty collection gives true.
        for (InterfaceInfo ifInfo : interfaces) {
            String interfaceName = ifInfo.getInterfaceName();
            if (selectedInterfaceNames.contains(interfaceName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles segment events and NetFlow events; any other model event is ignored.
     */
    public void update(ModelEvent event) {
        if (event == null) throw new IllegalArgumentException("event is null");

        if (event instanceof NetflowDeviceTopologySegmentEvent) {
            NetflowDeviceTopologySegmentEvent segmentEvent = (NetflowDeviceTopologySegmentEvent) event;

            FlowSegmentBatch segmentBatch = segmentEvent.getSegmentBatch();
            Collection<? extends InterfaceInfo> interfaces = segmentEvent.getInterfaceInfoMap().values();
            // Stays empty when there is no config manager or no device settings, and then only the
            // interfaces named in the event are shown.
            Set<String> selectedInterfaceNames = Collections.emptySet();

            SdfConfigManager configManager = getClientServices().getSdfConfigManager();
            if (configManager != null) {

                DeviceSettings deviceSettings = configManager.getDeviceSettings(getDeviceSerial());
                if (deviceSettings != null)
                    selectedInterfaceNames= new HashSet<>(deviceSettings.getSelectedInterfaceNames());
            }

            // Example: the event carries eth0 and eth1 and the selected names are {eth2}. Neither
            // is selected, so the list is eth2, eth0, eth1. If eth0 were selected, the list would
            // be only eth0, eth1.
            List<String> interfaceNames = new ArrayList<>(interfaces.size());

                /*
                 * Json deserialization of interfaces may occur after the update with the flows.
                 * Therefore, the interfaces map may be empty. If the interfaces are not sent with
                 * the flows, the interfaces are already available therefore they need to be manually re-added.
                 */
            if (interfaces.isEmpty() || areAllInterfacesNonSelected(interfaces, selectedInterfaceNames)) {
                interfaceNames.addAll(selectedInterfaceNames);
            }

            // The event's own interfaces are always added after any selected names.
            for (InterfaceInfo interfaceInfo : interfaces) {
                // It's bad news if this is null
                interfaceNames.add(interfaceInfo.getInterfaceName());
            }

            List<FlowSegment> flowSegments = segmentBatch.getSegments();
            // showSegments also adds the special interfaces and throws if either list is null.
            showSegments(interfaceNames, flowSegments);
        } else if (event instanceof NFEvent) {
            // The legend data is computed from the task return and published as a model event
            // together with the current legend title.
            Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> colorMappingAggregationData = getLegendData(((NFEvent)event).getTaskReturn());

            deviceController.updateModelSubscribers(new NFColorMappingAggregationDataUpdateEvent(
                    getClass().getName(), getLegendTitle(), colorMappingAggregationData));
        }
    }

    /**
     * Each call wraps the listener in a new FlowSelectionListener with its own set of selected
     * flows.
     */
    public void addFlowSelectionListener(ItemListener itemListener) {
        if (itemListener == null) throw new IllegalArgumentException("itemListener is null");

        getTopology().addSelectionListener(new FlowSelectionListener(itemListener));
    }

    /**
     * A new wrapper is passed, and FlowSelectionListener equality compares only the wrapped
     * listener, so it matches the wrapper that was registered.
     */
    public void removeFlowSelectionListener(ItemListener itemListener) {
        if (itemListener == null) throw new IllegalArgumentException("itemListener is null");

        getTopology().removeSelectionListener(new FlowSelectionListener(itemListener));
    }

    /**
     * Highlight listeners are registered without a wrapper; HighlightClearListener is already a
     * FlowSelectionListener and does its own ID tracking.
     */
    public void addFlowHighlightListener(ItemListener itemListener) {
        if (itemListener == null) throw new IllegalArgumentException("itemListener is null");

        getTopology().addHighlightListener(itemListener);
    }

    public void removeFlowHighlightListener(ItemListener itemListener) {
        if (itemListener == null) throw new IllegalArgumentException("itemListener is null");

        getTopology().removeHighlightListener(itemListener);
    }

    /**
     * The guard makes a nested call, such as one from a subscriber reacting to the published
     * selection, return without effect; the finally block resets the flag even if highlighting
     * throws.
     */
    public void highlightFlows(List<UUID> flowIds) {
        if (flowIds == null) throw new IllegalArgumentException("flowIds is null");

        if (!inHighlightFlows) {
            inHighlightFlows = true;

            try {
                getTopology().highlightSegmentsForFlows(flowIds);
                fireFlowSelectionEvent(flowIds);
            } finally {
                inHighlightFlows = false;
            }
        }
    }

    /**
     * Publishes nothing while a received view event is being applied.
     */
    private void fireFlowSelectionEvent(List<UUID> flowIds) {
        if (!inEventUpdate) {
            NFViewEventable flowEvent = new FlowSelectionEvent(this, NFViewEvents.DEVICE_SELECT_FLOWS, flowIds);
            deviceController.updateViewSubscribers(flowEvent);
        }
    }

    /**
     * Same event type and source as fireFlowSelectionEvent, but with an empty flow list.
     */
    private void fireClearFlowSelectionEvent() {
        if (!inEventUpdate) {
            NFViewEventable flowEvent = new FlowSelectionEvent(this, NFViewEvents.DEVICE_SELECT_FLOWS, new ArrayList<>());
            deviceController.updateViewSubscribers(flowEvent);
        }
    }

    /**
     * Refreshes the device NetFlow view.
     */
    protected void refreshView() {
        // Requests a device-view refresh, with this class name as the source and the device view
        // ID; the other arguments are fixed constants.
        NFViewUtils.refreshDeviceView(NetflowDeviceTopologyController.class.getName(),
                NFViewId.getInstance(NFViewId.Type.DEVICE), viewSettingsManager, deviceController, 0L, 0L, "", false);
    }

    @Override
    public void shutdown() {
        // Unregisters what the constructor registered and nulls the fields so they no longer hold
        // the listeners.
        super.shutdown();

        getTopology().removeScalingListener(topologyScalingListener);
        removeFlowHighlightListener(flowHighlightListener);
        flowHighlightListener.cleanUp();
        flowHighlightListener = null;
        // Removal matches the registered wrapper through FlowSelectionListener equality on the
        // wrapped listener.
        removeFlowSelectionListener(itemListener);
        itemListener = null;

        preferences.removeGeneralPreferencesListener(showLegendPropertiesListener, showLegendKey);
        showLegendPropertiesListener = null;

        hierarchyModel.removeMonitorModelListener(monitorModelListener);
        monitorModelListener = null;
    }

    public void update(ViewEvent event) {
        // Accepts only events whose class is exactly FlowSelectionEvent, that come from another
        // source, and that arrive while no highlighting is in progress; these checks keep this
        // controller from reacting to its own events.
        if (!(event.getClass() == FlowSelectionEvent.class
                && event.getSource() != this
                && !inHighlightFlows)) {
            return;
        }

        // Set so that highlightFlows below highlights the flows without publishing them again.
        inEventUpdate = true;
        FlowSelectionEvent flowEvent = (FlowSelectionEvent) event;

        // Selection and highlighting are both cleared, so the graph shows only the received flows.
        getTopology().clearSelection();
        getTopology().clearHighlighting();
        highlightFlows(flowEvent.getFlowIds());

        inEventUpdate = false;
    }

    // Wraps an ItemListener such that adding UUIDs to itemStateChanged() is okay.
    private static class FlowSelectionListener implements ItemListener, ItemSelectable {
        private final ItemListener itemListener;
        /**
         * Flow IDs selected through this wrapper; only additions and removals that change this set
         * are forwarded.
         */
        private Set<UUID> selectedFlows = new HashSet<>();

        public FlowSelectionListener(ItemListener itemListener) {
            if (itemListener == null) throw new IllegalArgumentException("itemListener is null");
            this.itemListener = itemListener;
        }

        /**
         * Example: selecting a segment with flows {A,B} forwards [A,B]; selecting an end point
         * with {B,C} then forwards [C]. Deselecting the segment removes A and B and forwards [A,B]
         * as deselected, leaving {C}. Items that are neither segments nor end points are ignored.
         */
        public void itemStateChanged(ItemEvent e) {
            Object item = e.getItem();
            Set<UUID> flowIds = null;

            if (item instanceof FlowSegment) {
                flowIds = ((FlowSegment) item).getFlowIds();
            } else if (item instanceof FlowEndPoint) {
                flowIds = ((FlowEndPoint) item).getFlowIds();
            }

            if (flowIds != null) {
                int stateChange = e.getStateChange();
                boolean selected = stateChange == ItemEvent.SELECTED;
                List<UUID> changedFlowIds = new ArrayList<>(flowIds.size());

                for (UUID flowId : flowIds) {
                    if (selected) {
                        if (selectedFlows.add(flowId)) {
                            changedFlowIds.add(flowId);
                        }
                    } else {
                        if (selectedFlows.remove(flowId)) {
                            changedFlowIds.add(flowId);
                        }
                    }
                }

                if (!changedFlowIds.isEmpty()) {
                    // The forwarded event has this wrapper as its source and the list of changed
                    // IDs as its item, which the receiving listener casts back to a List of UUIDs.
                    itemListener.itemStateChanged(new ItemEvent(this, e.getID(), changedFlowIds, e.getStateChange()));
                }
            }
        }

        /**
         * Returns a snapshot of the selected IDs; HighlightClearListener tests it for emptiness.
         */
        public Object[] getSelectedObjects() {
            return selectedFlows.toArray();
        }

        /**
         * The wrapper forwards only to the one listener it wraps, so registering others is
         * refused.
         */
        public void addItemListener(ItemListener l) {
            throw new UnsupportedOperationException();
        }

        public void removeItemListener(ItemListener l) {
            throw new UnsupportedOperationException();
        }

        /**
         * Equality and the hash code depend only on the wrapped listener, so a new wrapper around
         * the same listener equals the registered one.
         */
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof FlowSelectionListener))
                return false;
            FlowSelectionListener fsl = (FlowSelectionListener) o;
            return itemListener.equals(fsl.itemListener);
        }

        public int hashCode() {
            return itemListener.hashCode();
        }
    }

    /**
     * Uses the parent's tracking of flow IDs with a no-op wrapped listener. Its only effect is to
     * publish an empty DEVICE_SELECT_FLOWS event once its highlighted set becomes empty.
     */
    private class HighlightClearListener extends FlowSelectionListener {
        private NFController controller;
        public HighlightClearListener(NFController controller) {
            super(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                }
            });
            this.controller = controller;
        }
        
        @Override
        public void itemStateChanged(ItemEvent e) {
            super.itemStateChanged(e);
            Object[] selectedObjects = getSelectedObjects();
            // Reads the outer controller's inEventUpdate, so no event is published while a
            // received selection is being applied.
            if ((selectedObjects == null || selectedObjects.length == 0) && !inEventUpdate) {
                NFViewEventable flowEvent = new FlowSelectionEvent(this, NFViewEvents.DEVICE_SELECT_FLOWS, new ArrayList<>());
                controller.updateViewSubscribers(flowEvent);
            }
        }
        
        /**
         * Drops the controller reference; called during shutdown after this listener is removed
         * from the topology.
         */
        public void cleanUp() {
            controller = null;
        }
    }

    /**
     * Applies changes of the show-legend preference to the legend and ignores every other key.
     */
    private class ShowLegendPreferenceListener implements PreferenceChangeListener {
        @Override
        public void preferenceChange(PreferenceChangeEvent evt) {
            if (!showLegendKey.equals(evt.getKey())) {
                return;
            }
            // Boolean.valueOf gives true only for "true", ignoring case; null or any other text
            // hides the legend.
            final boolean showLegend = Boolean.valueOf(evt.getNewValue());

            // Runs directly on the event thread; from any other thread the change is queued there.
            if (SwingUtilities.isEventDispatchThread()) {
                getTopology().getLegend().setVisible(showLegend);
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        getTopology().getLegend().setVisible(showLegend);
                    }
                });
            }
        }
    }

    /**
     * Responds only to changes to this controller's device; events about other devices are
     * ignored.
     */
    private class NetflowMonitorModelListener extends AbstractDeviceRefreshListener {

        public NetflowMonitorModelListener(HierarchyMonitorModel monitorModel) {
            super(monitorModel);
        }

        @Override
        public void deviceRefreshed(RouterMonitorModel device) {
            DeviceSerial deviceSerial = device.getDeviceInfo().getSerial();

            // A refresh of this device reloads the device NetFlow view.
            if (getDeviceSerial().equals(deviceSerial)) {
                refreshView();
            }
        }

        @Override
        public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial) {
            // The superclass handling runs first, and then the topology is repainted for this
            // device.
            super.routerStatusChanged(router, serial);

            if (getDeviceSerial().equals(serial)) {
                getTopology().repaint();
            }
        }

        @Override
        public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfaceModel) {
            if (getDeviceSerial().equals(serial)) {
                getTopology().repaint();
            }
        }

        /**
         * Interfaces that are added or removed are not handled here; the shown interfaces change
         * only through showSegments.
         */
        @Override
        public void interfaceAdded(DeviceSerial serial,
                List<MonitorModelInterfaceAddedEvent> interfaces) {
        }

        @Override
        public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
        }
    }

    /**
     * Returns the layout that was passed in, or the one built by the shorter constructor.
     */
    public Layout<Object, Object> getTopologyLayout() {
        return topologyLayout;
    }

    /**
     * Saves every scale change under the same key the constructor reads, so the scale is restored
     * for this device the next time a controller is created.
     */
    private class TopologyScalingControlListener implements ScalingControlListener {
        @Override
        public void scaleChanged(double previousScale, double currentScale) {
            clientPreferences.putDeviceDoublePreference("deviceTopologyScale",
                    getDeviceSerial(), currentScale);
        }
    }
}
