/*
 * Drives one device's topology during historical flow playback, as a subscriber that reacts to
 * model events. A playback segment event rebuilds the list of shown interfaces from the selected
 * interfaces plus the special interface names, updates the topology, and passes the segment batch
 * to showSegments. Any other NFEvent is turned into legend aggregation data and republished
 * through the playback controller. newInstance picks one of two setups: with its own interface
 * layouts, which keeps a separate historical topology updated by difference, or without them,
 * where historicalTopology stays null and interfaces are swapped wholesale on the inherited
 * topology. previousSelectedInterfaces is the state carried from one segment event to the next.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.event.NFColorMappingAggregationDataUpdateEvent;
import com.melritix.lanet.client.core.netflow.event.NFEvent;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.event.NetflowPlaybackTopologySegmentEvent;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.topology.data.LiveActionServiceLookupDataTransformer;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayouts;
import com.melritix.lanet.client.ui.topology.legend.NetflowTopologyLegend;
import com.melritix.lanet.client.ui.topology.system.HistoricalInterfaceLayout;
import com.melritix.lanet.common.core.netflow.data.NFEntryColorMappingValuesMapper;
import com.melritix.lanet.common.core.netflow.util.NFAggregationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PlaybackDeviceTopologyController extends NetflowDeviceTopologyController implements ModelSubscriber {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Interface ids shown after the last segment event, special ones included, compared with the
     * next event's list to find changes. It is replaced with a new list rather than changed in
     * place, and volatile makes each reassignment visible to other threads.
     */
    private volatile List<InterfaceId> previousSelectedInterfaces = new ArrayList<>();

    /**
     * Only used when the color mapping type is not DISPLAY_FILTER, to map raw flow entries into
     * aggregation data.
     */
    private final NFEntryColorMappingValuesMapper entryMapper = new NFEntryColorMappingValuesMapper();

    private final NFPlaybackController playbackController;

    /**
     * Null when built without its own interface layout; update checks this to choose between
     * diffing and a full swap of interfaces.
     */
    private final NetflowTopology historicalTopology;
    private final FlowColorMappingManager colorMappingManager;
    private final NFDisplayFilterClientManager displayFilterManager;
    private final NFViewSettingsManager viewSettingsManager;

    /**
     * Setup without separate layouts: historicalTopology is left null, so update takes the
     * removeInterfaces and populateInitialSelectedInterfaces2 path.
     */
    private PlaybackDeviceTopologyController(final DeviceSerial deviceSerial,
            final NFController deviceController,
            final ClientServices services) {
        super(deviceSerial, true, deviceController, new LiveActionServiceLookupDataTransformer(services), services, null, false);

        historicalTopology = null;
        colorMappingManager = services.getFlowColorMappingManager();
        displayFilterManager = services.getNFDisplayFilterManager();
        viewSettingsManager = services.getNFViewSettingsManager();

        // The cast assumes the mediator returns an NFPlaybackController for HISTORICAL_PLAYBACK
        // and this device; any other type throws ClassCastException during construction.
        playbackController = (NFPlaybackController)
                services.getNFControllerMediator().getController(NFControllerType.HISTORICAL_PLAYBACK, deviceSerial);
    }

    private PlaybackDeviceTopologyController(final DeviceSerial deviceSerial,
            final NFController deviceController,
            final Layout<Object, Object> instanceLayout,
            final Layout<Object, Object> historicalLayout,
            final HistoricalInterfaceLayout interfaceLayout,
            final ClientServices services) {
        super(deviceSerial, true, deviceController, instanceLayout,
                new LiveActionServiceLookupDataTransformer(services, interfaceLayout), services, null, false);

        // The device is added to the new historical topology before any interface vertices are
        // added to it.
        this.historicalTopology = new NetflowTopology(historicalLayout, true);
        historicalTopology.addDevice(deviceSerial);
        colorMappingManager = services.getFlowColorMappingManager();
        displayFilterManager = services.getNFDisplayFilterManager();
        viewSettingsManager = services.getNFViewSettingsManager();

        playbackController = (NFPlaybackController)
                services.getNFControllerMediator().getController(NFControllerType.HISTORICAL_PLAYBACK, deviceSerial);

        // add special interface vertices to both historical and non-historical topologies
        for (String interfaceName : TopologyUtils.SPECIAL_INTERFACE_NAMES) {
            final InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);
            historicalTopology.addInterface(interfaceId);
            getTopology().addInterface(interfaceId);
        }

    }

    /**
     * With useOwnInterfaceLayout set, two HistoricalInterfaceLayout objects are built, the second
     * from the first. The first drives the historical topology's layout, and the second drives
     * both the instance layout and the data transformer.
     */
    public static PlaybackDeviceTopologyController newInstance(final DeviceSerial deviceSerial,
            final NFController deviceController,
            final boolean useOwnInterfaceLayout,
            final ClientServices services) {
        if (useOwnInterfaceLayout) {
            final HistoricalInterfaceLayout historicalInterfaceLayout = new HistoricalInterfaceLayout(services);
            final HistoricalInterfaceLayout interfaceLayout = new HistoricalInterfaceLayout(historicalInterfaceLayout, services);
            final Layout<Object, Object> historicalLayout = TopologyLayouts.getNetflowDeviceLayout(historicalInterfaceLayout);

            return new PlaybackDeviceTopologyController(deviceSerial,
                    deviceController,
                    TopologyLayouts.getNetflowDeviceLayout(interfaceLayout),
                    historicalLayout,
                    interfaceLayout,
                    services);
        }
        else {
            return new PlaybackDeviceTopologyController(deviceSerial,
                    deviceController,
                    services);
        }
    }

    /**
     * Reads the color mapping type from the HISTORICAL_PLAYBACK view settings on every call, so a
     * settings change shows up at the next event.
     */
    private String getLegendTitle() {
        final NFViewSettings viewSettings =
                viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK));
        final ColorMappingType colorMappingType = viewSettings.getColorMappingType();
        return NetflowTopologyLegend.getStandardLegendTitle(colorMappingType);
    }

    /**
     * With DISPLAY_FILTER mapping the task's precomputed top aggregate data is used as is; any
     * other mapping type aggregates the task's raw NetFlow entries through colorMappingManager and
     * entryMapper.
     */
    private Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getLegendData(final NFDeviceTaskReturn taskReturn) {
        final NFViewSettings viewSettings =
                viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK));
        if (viewSettings.getColorMappingType() == ColorMappingType.DISPLAY_FILTER) {
            return taskReturn.getTopAggregateFilterData();
        }
        else {
            return NFAggregationUtils.getNonFilterColorMappingAggregateData(viewSettings.getColorMappingType(),
                    colorMappingManager,
                    entryMapper,
                    taskReturn.getNetFlowEntries());
        }
    }

    @Override
    protected void refreshView() {
        repaint();
    }

    @Override
    public void update(ModelEvent event) {
        // Compares the exact class, so a subclass of the segment event does not enter this branch;
        // if it is an NFEvent it goes to the legend branch instead.
        if (event.getClass() == NetflowPlaybackTopologySegmentEvent.class) {
            final NetflowPlaybackTopologySegmentEvent segmentEvent = (NetflowPlaybackTopologySegmentEvent) event;

            final List<InterfaceId> interfaceList = new ArrayList<>();
            final InterfaceInfoMap selectedInterfaceInfoMap = segmentEvent.getSelectedInterfaceInfoMap();
            for (InterfaceInfo interfaceInfo : selectedInterfaceInfoMap.values()) {
                interfaceList.add(new InterfaceId(this.getDeviceSerial(), interfaceInfo.getInterfaceName()));
            }
            // The special interfaces are appended to every list. After the first event they are in
            // both the old and new lists, so they never show up as removed in the diff.
            for (String interfaceName : TopologyUtils.SPECIAL_INTERFACE_NAMES) {
                interfaceList.add(new InterfaceId(this.getDeviceSerial(), interfaceName));
            }

            if (historicalTopology != null) {
                // Example: previous [a, b, S] and new [b, c, S] give added {c} and removed {a},
                // while b and S stay untouched.
                final Set<InterfaceId> addedInterfaces =
                        CollectionUtils.setDifference(interfaceList, previousSelectedInterfaces);
                final Set<InterfaceId> removedInterfaces =
                        CollectionUtils.setDifference(previousSelectedInterfaces, interfaceList);
                previousSelectedInterfaces = interfaceList;

                final Iterator<InterfaceId> addedIterator = addedInterfaces.iterator();
                final Iterator<InterfaceId> removedIterator = removedInterfaces.iterator();
                // Each pass removes at most one interface and adds at most one, until both sets
                // run out. With three removed and one added, the first pass does one of each and
                // the next two passes only remove.
                while (addedIterator.hasNext() || removedIterator.hasNext()) {
                    if (removedIterator.hasNext()) {
                        historicalTopology.removeInterface(removedIterator.next());
                    }
                    if (addedIterator.hasNext()) {
                        historicalTopology.addInterface(addedIterator.next());
                    }
                }

                getTopology().repaint();
            }
            else {
                // Without a historical topology there is no diff: every previously shown interface
                // is removed and the whole new list is populated again.
                removeInterfaces(previousSelectedInterfaces);
                previousSelectedInterfaces = interfaceList;
                populateInitialSelectedInterfaces2(interfaceList);
            }

            final FlowSegmentBatch segmentBatch = segmentEvent.getSegmentBatch();

            // Names come from the event's full interface map, not from the selected map, so
            // segments are shown against every interface the event lists.
            final Collection<? extends InterfaceInfo> interfaces = segmentEvent.getInterfaceInfoMap().values();
            final List<String> interfaceNames = new ArrayList<>(interfaces.size());
            for (InterfaceInfo interfaceInfo : interfaces) {
                interfaceNames.add(interfaceInfo.getInterfaceName());
            }

            // The supplier lambda means the segment count is only computed when debug logging is
            // enabled.
            LOGGER.debug("Received NetFlow playback segment event: {} segments", () -> segmentBatch.getSegments().size());
            showSegments(interfaceNames, segmentBatch.getSegments());
        }
        else if (event instanceof NFEvent) {
            // The legend data is built from the task result and published to the playback
            // controller's subscribers, with this class's name as the source and the current
            // legend title.
            final NFDeviceTaskReturn taskReturn = ((NFEvent) event).getTaskReturn();
            final Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> colorMappingAggregationData =
                    getLegendData(taskReturn);
            playbackController.updateModelSubscribers(new NFColorMappingAggregationDataUpdateEvent(
                    this.getClass().getName(), getLegendTitle(), colorMappingAggregationData));
        }
    }

}
