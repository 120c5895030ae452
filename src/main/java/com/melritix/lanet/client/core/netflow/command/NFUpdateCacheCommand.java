/*
 * Republishes what the model has already cached; nothing is fetched remotely. For the device cache
 * and the playback device cache it takes the first cached entry, rebuilds flow segments from its
 * task result and fires an NFEvent to model subscribers. It then fires an interface event for the
 * newest entry of each interface cache type, and last queues a report-update-display event to view
 * subscribers on the Swing event thread. A cache type that is missing or has no usable key is
 * skipped.
 */
package com.melritix.lanet.client.core.netflow.command;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.client.core.netflow.command.factory.NFCommandFactoryOld;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.event.NFEvent;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFBasicCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheType;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCacheValue;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheValue;
import com.melritix.lanet.client.core.netflow.model.cache.NFPlaybackDeviceCacheValue;
import com.melritix.lanet.client.core.topology.netflow.controller.command.NetflowGenerateMergedDeviceFlowSegmentsCommand;
import com.melritix.lanet.client.core.topology.netflow.controller.command.NetflowGenerateUnmergedDeviceFlowSegmentsCommand;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.FlowSegmentUtilities;
import com.melritix.lanet.client.core.topology.netflow.controller.request.NetflowTopologyFlowSegmentRequest;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.util.pubsub.Command;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.server.core.lan.Layer2Utils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFUpdateCacheCommand extends NFCommandImpl<NFController, NFModel, NFRequest, CommandResult> {

    private static final Logger LOGGER = LogManager.getLogger();

    public NFUpdateCacheCommand(NFController controller, NFModel model, NFRequest request) {
        super(controller, model, request);
    }

    @Override
    public CommandResult execute() {
        NFViewSettingsManager viewSettingsManager = getModel().getClientServices().getNFViewSettingsManager();
        NFCacheTypeKey cacheTypeKey = new NFBasicCacheTypeKey(NFCacheType.DEVICE);
        // Only the playback branch uses this factory; the device branch picks its segment command
        // directly.
        NFCommandFactoryOld commandFactory = new NFCommandFactoryOld();

        NFModel model = getModel();
        if (model.hasCache(cacheTypeKey)) {
            List<NFCacheKey> keys = model.getKeys(cacheTypeKey);
            NFCacheKey cacheKey = null;
            // Only the first key is used; with a null or empty key list cacheKey stays null and
            // the whole device branch is skipped.
            if (keys != null && keys.size() > 0) {
                cacheKey = keys.get(0);
            }

            if (cacheKey != null && model.hasCacheValue(cacheTypeKey, cacheKey)) {
                // Assumes the DEVICE cache holds NFDeviceCacheValue; any other value type fails
                // here with a ClassCastException.
                NFDeviceCacheValue deviceCacheValue = (NFDeviceCacheValue) model.getCacheValue(cacheTypeKey, cacheKey);
                LOGGER.debug("Received beans, about to create segments");

                NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.DEVICE));
                // With display-filter color mapping the entries get their filter match values
                // before segments are built, so the segments reflect the markings; other mapping
                // types use the entries as they are.
                if (viewSettings.getColorMappingType().equals(ColorMappingType.DISPLAY_FILTER)) {
                    FlowSegmentUtilities.updateNFEntryFilterMatchValues(deviceCacheValue.getFilter(),
                            deviceCacheValue.getTaskReturn().getNetFlowEntries());
                }
                List<NetFlowEntry> netflowEntryList = deviceCacheValue.getTaskReturn().getNetFlowEntries();

                DeviceSerial deviceSerial = getController().getDeviceSerial();
                // The pair's first set holds the selected vlan indexes and its second the
                // selectable ones, both for the controller's device.
                Pair<Set<Integer>, Set<Integer>> selectedAndSelectableVlanIndexesPair = Layer2Utils.getSelectedAndSelectableVlanIndexPair(deviceSerial, getModel().getClientServices());
                Set<Integer> selectedVlanIndexes = selectedAndSelectableVlanIndexesPair.getFirst();
                Set<Integer> selectableVlanIndexes = selectedAndSelectableVlanIndexesPair.getSecond();

                NetflowTopologyFlowSegmentRequest segmentRequest = NetflowTopologyFlowSegmentRequest.newInstance(
                        this.getClass(),
                        NFViewId.getInstance(NFViewId.Type.DEVICE),
                        viewSettings,
                        deviceCacheValue.getTaskReturn().getQueryTimestamp(),
                        deviceCacheValue.getTaskReturn().getSelectedInterfaceInfoMap(),
                        deviceCacheValue.getTaskReturn().getAllInterfaceInfoMap(),
                        selectedVlanIndexes,
                        selectableVlanIndexes,
                        netflowEntryList);
                // The request's type decides the segment command: the merged type goes to the
                // merged command, any other type to the unmerged one.
                if (segmentRequest.getType() == NFCommands.GET_DEVICE_MERGED_FLOW_SEGMENTS) {
                    NetflowGenerateMergedDeviceFlowSegmentsCommand command = new NetflowGenerateMergedDeviceFlowSegmentsCommand(getController(), getModel(), segmentRequest);
                    // Segments are generated synchronously, before the NFEvent below is fired.
                    command.execute();
                } else {
                    NetflowGenerateUnmergedDeviceFlowSegmentsCommand command = new NetflowGenerateUnmergedDeviceFlowSegmentsCommand(getController(), getModel(), segmentRequest);
                    command.execute();
                }
                // firing event from deviceCacheValue
                ModelEvent event = new NFEvent(this, deviceCacheValue.getTaskReturn());
                // The event carries the cached task result, not the generated segments.
                updateModelSubscribers(event);
                LOGGER.debug("execute update device cache");
            }
        }

        // The playback cache goes through the same steps, but with the HISTORICAL_PLAYBACK view
        // id, empty vlan sets and a factory-chosen segment command.
        cacheTypeKey = new NFBasicCacheTypeKey(NFCacheType.PLAYBACK_DEVICE);
        if (model.hasCache(cacheTypeKey)) {
            List<NFCacheKey> keys = model.getKeys(cacheTypeKey);
            NFCacheKey cacheKey = null;
            if (keys != null && keys.size() > 0) {
                cacheKey = keys.get(0);
            }

            if (cacheKey != null && cacheKey != null && model.hasCacheValue(cacheTypeKey, cacheKey)) {
                NFPlaybackDeviceCacheValue devicePlaybackCacheValue = (NFPlaybackDeviceCacheValue) model.getCacheValue(cacheTypeKey, cacheKey);
                LOGGER.debug("Received beans, about to create segments");

                // Playback reuses the device view's settings rather than settings of its own view
                // id.
                NFViewSettings viewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.DEVICE));
                List<NetFlowEntry> netflowEntryList;
                // Both branches read the same entry list; the condition only decides whether
                // filter match values are updated first.
                if (viewSettings.getColorMappingType().equals(ColorMappingType.DISPLAY_FILTER)) {
                    FlowSegmentUtilities.updateNFEntryFilterMatchValues(devicePlaybackCacheValue.getFilter(),
                            devicePlaybackCacheValue.getTaskReturn().getNetFlowEntries());
                    netflowEntryList = devicePlaybackCacheValue.getTaskReturn().getNetFlowEntries();
                } else {
                    netflowEntryList = devicePlaybackCacheValue.getTaskReturn().getNetFlowEntries();
                }

                // playback uses empty vlan indexes
                Set<Integer> selectedVlanIndexes = Collections.emptySet();
                Set<Integer> selectableVlanIndexes = Collections.emptySet();

                NetflowTopologyFlowSegmentRequest segmentRequest = NetflowTopologyFlowSegmentRequest.newInstance(
                        this.getClass(),
                        NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK),
                        viewSettings,
                        devicePlaybackCacheValue.getTaskReturn().getQueryTimestamp(),
                        devicePlaybackCacheValue.getTaskReturn().getSelectedInterfaceInfoMap(),
                        devicePlaybackCacheValue.getTaskReturn().getAllInterfaceInfoMap(),
                        selectedVlanIndexes,
                        selectableVlanIndexes,
                        netflowEntryList);

                // The factory chooses the concrete segment command from the request, unlike the
                // explicit merged or unmerged choice in the device branch.
                Command<CommandResult> segmentCommand = commandFactory.getInstance(getController(), getModel(), segmentRequest);
                segmentCommand.execute();

                // firing event from devicePlaybackCacheValue
                ModelEvent event = new NFEvent(this, devicePlaybackCacheValue.getTaskReturn());
                updateModelSubscribers(event);
                LOGGER.debug("execute update device playback cache");
            }
        }

        // Interface events follow both device events, and the view update is queued last.
        updateInterfaceCaches();
        updateViewSubscribers();
        return null;
    }

    private void updateInterfaceCaches() {

        final NFModel model = getModel();
        for (NFCacheTypeKey cacheType : model.getCacheTypeKeys()) {
            // Each interface cache type key stands for one interface, direction and aggregation
            // combination, so each one gets its own event.
            if (NFCacheType.INTERFACE.equals(cacheType.getCacheType())) {
                final List<NFCacheKey> cacheKeys = model.getKeys(cacheType);
                if (cacheKeys.size() > 0) {
                    // Interface caches use their last key, unlike the device caches, which use
                    // their first; for keys k1, k2, k3 only k3 is republished.
                    final NFCacheKey lastKey = cacheKeys.get(cacheKeys.size() - 1);
                    final NFInterfaceCacheValue value = ((NFInterfaceCacheValue) model.getCacheValue(cacheType, lastKey));
                    // The cast assumes every key of type INTERFACE is an NFInterfaceCacheTypeKey,
                    // which supplies the interface name, direction and aggregation type for the
                    // event.
                    final NFInterfaceCacheTypeKey interfaceCacheType = (NFInterfaceCacheTypeKey) cacheType;
                    final String interfaceName = interfaceCacheType.getInterfaceName();
                    final NFFlowInterface direction = interfaceCacheType.getDirection();
                    final AggregatorBitRateAggregationType aggregateType = interfaceCacheType.getAggregateType();
                    // The event's source is this class's name as a string rather than the command
                    // itself.
                    final ModelEvent event = new NFInterfaceEvent(this.getClass().getName(), value.getTaskReturn(), value.getBeans(), interfaceName, direction, aggregateType);
                    updateModelSubscribers(event);
                }
            }
        }
    }

    private void updateModelSubscribers(ModelEvent event) {
        getController().updateModelSubscribers(event);
    }

    private void updateViewSubscribers() {
        // The event is created on the calling thread but delivered later on the Swing event
        // thread, so execute returns before view subscribers have run.
        final NFViewEvent reportUpdateDisplayEvent = new NFViewEvent(this, NFViewEvents.REPORT_UPDATE_DISPLAY);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                getController().updateViewSubscribers(reportUpdateDisplayEvent);
            }
        });
    }
}
