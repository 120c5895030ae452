package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class FlowPathAnalysisSegmentsTask {
    
    /**
     * Builds one entry per device that appears on any path or in devicesFlowPathDataMap. Take a
     * path from device A's out interface to device B's in interface. A records B, and records the
     * path in its out-connected map keyed by B's in interface. B records A, and records the path
     * in its in-connected map keyed by A's out interface. A path with only one interface still
     * creates that device's entry but records no link. A later path with the same key replaces an
     * earlier one.
     */
    private static Map<DeviceSerial, DeviceConnectedAggregatedFlowPathsData> createDeviceConnectedMap(
            List<FlowConnectorPath> flowConnectorPathList, Map<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
            ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {

        ValidationUtils.checkNull(flowConnectorPathList);
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);

        final Map<DeviceSerial, DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder> deviceConnectedMapBuilder = new HashMap<>();
        // Every builder shares this set, which is taken from devicesFlowPathDataMap before any
        // device is added below.
        final ImmutableSet<DeviceSerial> allPathDeviceSerials = CollectionUtils.toImmutableSet(devicesFlowPathDataMap.keySet());

        for (final FlowConnectorPath flowConnectorPath : flowConnectorPathList) {

            // outInterfaceId is the 'from' (source)
            final InterfaceId outInterfaceId = flowConnectorPath.getOutInterfaceId();
            final InterfaceId inInterfaceId = flowConnectorPath.getInInterfaceId();

            if (outInterfaceId != null) {

                // If it doesn't exist in a map, create it associated with the device serial
                final DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder outDeviceConnectedAggregatedFlowPathsData = deviceConnectedMapBuilder.computeIfAbsent(
                        outInterfaceId.getDeviceSerial(), (outDeviceSerial) -> {

                            final DeviceAggregatedFlowPathData deviceAggregatedFlowPathData = devicesFlowPathDataMap.get(outDeviceSerial);

                            return new DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder(
                                    deviceAggregatedFlowPathData,
                                    allPathDeviceSerials,
                                    interfaceIdConnectionPairsMap
                            );
                        });

                if (inInterfaceId != null) {
                    outDeviceConnectedAggregatedFlowPathsData
                            .getDeviceConnectionsMap().put(inInterfaceId.getDeviceSerial(), flowConnectorPath);
                    outDeviceConnectedAggregatedFlowPathsData
                            .getOutInterfacesConnectedMap().put(inInterfaceId, flowConnectorPath);
                }
            }

            if (inInterfaceId != null) {

                final DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder inDeviceConnectedAggregatedFlowPathsData = deviceConnectedMapBuilder.computeIfAbsent(
                        inInterfaceId.getDeviceSerial(), (inDeviceSerial) -> {

                            final DeviceAggregatedFlowPathData deviceAggregatedFlowPathData = devicesFlowPathDataMap.get(inDeviceSerial);

                            return new DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder(
                                    deviceAggregatedFlowPathData,
                                    allPathDeviceSerials,
                                    interfaceIdConnectionPairsMap
                            );
                        });

                if (outInterfaceId != null) {
                    inDeviceConnectedAggregatedFlowPathsData
                            .getDeviceConnectionsMap().put(outInterfaceId.getDeviceSerial(), flowConnectorPath);
                    inDeviceConnectedAggregatedFlowPathsData
                            .getInInterfacesConnectedMap().put(outInterfaceId, flowConnectorPath);
                }
            }
        }

        // map the remaining devices, disconnected in this map
        final Set<DeviceSerial> disconnectedDevices = CollectionUtils.setDifference(devicesFlowPathDataMap.keySet(), deviceConnectedMapBuilder.keySet());
        // No path touches these devices. Only the interface pair fallback in
        // createConnectedPathsList can still link them to others.
        for (DeviceSerial disconnectedDevice : disconnectedDevices) {

            final DeviceAggregatedFlowPathData deviceAggregatedFlowPathData = devicesFlowPathDataMap.get(disconnectedDevice);
            final DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder deviceConnectedAggregatedFlowPathsData = new DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder(
                            deviceAggregatedFlowPathData,
                            allPathDeviceSerials,
                            interfaceIdConnectionPairsMap
                    );

            deviceConnectedMapBuilder.put(disconnectedDevice, deviceConnectedAggregatedFlowPathsData);
        }

        // transform builders to objects
        Map<DeviceSerial, DeviceConnectedAggregatedFlowPathsData> deviceConnectedMap = deviceConnectedMapBuilder.entrySet().stream()
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                entry -> ((DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder)entry.getValue()).build()
                        )
                );

        return deviceConnectedMap;
    }

    /**
     * Splits devices into linear fragments. Each pass seeds from the first unprocessed device,
     * walks upstream through its in-connected paths, then walks downstream through its
     * out-connected paths. When no path leads to an unprocessed device,
     * interfaceIdConnectionPairsMap is consulted for the current device's in or out interface.
     */
    private static List<ConnectedDeviceConnectedAggregatedFlowPathsData> createConnectedPathsList(Map<DeviceSerial, DeviceConnectedAggregatedFlowPathsData> deviceConnectedMap,
                                                                       ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {

        ValidationUtils.checkNull(deviceConnectedMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);

        final List<ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsList = new ArrayList<>();

        final List<DeviceSerial> deviceSerials = new ArrayList<>(deviceConnectedMap.keySet());
        Set<DeviceSerial> processedDevices = new HashSet<>();
        // the iterator is recreated on each pass because linked devices are removed from the list inside the loop
        for (Iterator<DeviceSerial> iterator = deviceSerials.iterator(); iterator.hasNext(); iterator = deviceSerials.iterator()) {

            final DeviceSerial deviceSerial = iterator.next();
            iterator.remove();

            DeviceConnectedAggregatedFlowPathsData deviceConnectedAggregatedFlowPathsData = deviceConnectedMap.get(deviceSerial);
            processedDevices.add(deviceSerial);

            final List<DeviceConnectedAggregatedFlowPathsData> pathFragment = new ArrayList<>();
            pathFragment.add(deviceConnectedAggregatedFlowPathsData);
            DeviceSerial previousDevice, currentDevice = deviceSerial;

            // Walks upstream one device at a time, prepending each one so the fragment reads
            // source first. Every step marks a new device processed, so the walk ends once no
            // unprocessed neighbour is left. A device pulled in here is also removed from
            // deviceSerials, so it never seeds a fragment of its own.
            do {
                previousDevice = null;

                // link to an unprocessed device feeding one of this device's in interfaces
                for (FlowConnectorPath flowConnectorPath : deviceConnectedAggregatedFlowPathsData.getInInterfacesConnectedMap().values()) {

                    // The builder only gets in-connected entries for paths where both interfaces
                    // are set, so the out interface is present here. Its device also has a key in
                    // deviceConnectedMap, because every device on any path got an entry.
                    final InterfaceId outInterfaceId = flowConnectorPath.getOutInterfaceId();
                    if (!processedDevices.contains(outInterfaceId.getDeviceSerial())) {
                        previousDevice = outInterfaceId.getDeviceSerial();
                        break;
                    }
                }
                if (previousDevice == null) {

                    // otherwise fall back to the known inter-device interface connections
                    deviceConnectedAggregatedFlowPathsData = deviceConnectedMap.get(currentDevice);
                    final InterfaceId inInterfaceId = deviceConnectedAggregatedFlowPathsData.getInInterfaceId();
                    // The pair is read in either orientation. If the current device owns
                    // interface1, the neighbour is interface2's device, and the reverse. The
                    // neighbour must be a key of deviceConnectedMap and must not be processed yet.
                    final InterDeviceInterfaceIdConnection interDeviceInterfaceIdConnection = interfaceIdConnectionPairsMap.get(inInterfaceId);
                    if (interDeviceInterfaceIdConnection != null) {
                        final DeviceSerial deviceSerial1 = interDeviceInterfaceIdConnection.getInterface1().getDeviceSerial();
                        final DeviceSerial deviceSerial2 = interDeviceInterfaceIdConnection.getInterface2().getDeviceSerial();
                        if (!processedDevices.contains(deviceSerial2) && currentDevice.equals(deviceSerial1) && deviceConnectedMap.containsKey(deviceSerial2)) {
                            previousDevice = deviceSerial2;
                        }
                        else if (!processedDevices.contains(deviceSerial1) && currentDevice.equals(deviceSerial2) && deviceConnectedMap.containsKey(deviceSerial1)) {
                            previousDevice = deviceSerial1;
                        }
                    }
                }

                if (previousDevice != null) {
                    processedDevices.add(previousDevice);
                    deviceSerials.remove(previousDevice);
                    deviceConnectedAggregatedFlowPathsData = deviceConnectedMap.get(previousDevice);
                    pathFragment.add(0, deviceConnectedAggregatedFlowPathsData);
                }
                currentDevice = previousDevice;

            } while (currentDevice != null);

            // Now find the next ones from the current source

            deviceConnectedAggregatedFlowPathsData = deviceConnectedMap.get(deviceSerial);

            DeviceSerial nextDevice;
            currentDevice = deviceSerial;
            // Same walk downstream, appending this time. It restarts from the seed device because
            // the upstream walk moved deviceConnectedAggregatedFlowPathsData.
            do {
                nextDevice = null;

                for (FlowConnectorPath flowConnectorPath : deviceConnectedAggregatedFlowPathsData.getOutInterfacesConnectedMap().values()) {

                    final InterfaceId inInterfaceId = flowConnectorPath.getInInterfaceId();
                    if (!processedDevices.contains(inInterfaceId.getDeviceSerial())) {
                        nextDevice = inInterfaceId.getDeviceSerial();
                        break;
                    }
                }
                if (nextDevice == null) {

                    // otherwise fall back to the known inter-device interface connections
                    deviceConnectedAggregatedFlowPathsData = deviceConnectedMap.get(currentDevice);
                    final InterfaceId outInterfaceId = deviceConnectedAggregatedFlowPathsData.getOutInterfaceId();
                    final InterDeviceInterfaceIdConnection interDeviceInterfaceIdConnection = interfaceIdConnectionPairsMap.get(outInterfaceId);
                    if (interDeviceInterfaceIdConnection != null) {
                        final DeviceSerial deviceSerial1 = interDeviceInterfaceIdConnection.getInterface1().getDeviceSerial();
                        final DeviceSerial deviceSerial2 = interDeviceInterfaceIdConnection.getInterface2().getDeviceSerial();
                        if (currentDevice.equals(deviceSerial1) && deviceConnectedMap.containsKey(deviceSerial2) && !processedDevices.contains(deviceSerial2)) {
                            nextDevice = interDeviceInterfaceIdConnection.getInterface2().getDeviceSerial();
                        }
                        else if (currentDevice.equals(deviceSerial2) && deviceConnectedMap.containsKey(deviceSerial1) && !processedDevices.contains(deviceSerial1)) {
                            nextDevice = deviceSerial1;
                        }
                    }
                }

                if (nextDevice != null) {
                    processedDevices.add(nextDevice);
                    deviceSerials.remove(nextDevice);
                    deviceConnectedAggregatedFlowPathsData = deviceConnectedMap.get(nextDevice);
                    pathFragment.add(deviceConnectedAggregatedFlowPathsData);
                }
                currentDevice = nextDevice;

            } while (currentDevice != null);

            // Fragment order is upstream devices, then the seed, then downstream devices. Each
            // device ends up in exactly one fragment.
            connectedPathsList.add(new ConnectedDeviceConnectedAggregatedFlowPathsData(pathFragment));
        }

        return connectedPathsList;
    }

    // Merges path fragments whose single next or previous device appears in another fragment
    private static List<ConnectedDeviceConnectedAggregatedFlowPathsData> mergeDisconnectedPaths(List<ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsList,
                                                                                                ImmutableSet<String> allSiteNames) {

        // With zero or one fragment the argument list itself is returned. Otherwise a separate
        // copy is worked on and returned.
        ValidationUtils.checkNull(connectedPathsList);

        if (connectedPathsList.size() <= 1) {
            return connectedPathsList;
        }

        final List<ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsListToProcess = new ArrayList<>(connectedPathsList);

        // Try to merge paths
        int maxIterations = connectedPathsListToProcess.size(); // ensure finite iterations

        // The head fragment is taken off, every other fragment that links into it is folded in,
        // and the result goes back at the tail, so the list rotates. The bound is the starting
        // count: with fragments A, B and C, at most three heads are tried even when nothing
        // merges.
        for (int iteration = 1; connectedPathsListToProcess.size() > 1 && iteration <= maxIterations; iteration++) {
            ConnectedDeviceConnectedAggregatedFlowPathsData connectedPathsToMergeInto = connectedPathsListToProcess.remove(0);

            final Iterator<ConnectedDeviceConnectedAggregatedFlowPathsData> iterator = connectedPathsListToProcess.iterator();
            while (iterator.hasNext()) {

                final ConnectedDeviceConnectedAggregatedFlowPathsData connectedPathsToMerge = iterator.next();

                final LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> siteGroupedConnectedPathsToMergeMap = convertConnectedPathsToOrderedSiteGroupedFlowPathsMap(connectedPathsToMerge, allSiteNames);

                // Look for a connection with the next device only if there is exactly one
                Set<DeviceSerial> nextDeviceSerials;
                if ((nextDeviceSerials = connectedPathsToMerge.getNextDeviceSerials()).size() == 1) {

                    final DeviceSerial nextDeviceSerial = nextDeviceSerials.iterator().next();
                    final int index = connectedPathsToMergeInto.indexOf(nextDeviceSerial);
                    if (index != -1) { // found a match

                        iterator.remove();

                        // there are sites to be grouped
                        if (index > 0 && siteGroupedConnectedPathsToMergeMap.size() > 1) {
                            final LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> siteGroupedConnectedPathsToMergeIntoMap = convertConnectedPathsToOrderedSiteGroupedFlowPathsMap(connectedPathsToMergeInto, allSiteNames);
                            connectedPathsToMergeInto = mergeSiteGroupedConnectedDeviceFlowPathsMaps(siteGroupedConnectedPathsToMergeMap, siteGroupedConnectedPathsToMergeIntoMap);
                        }
                        else {
                            connectedPathsToMergeInto.getDeviceConnectedFlowPathsList().addAll(index, connectedPathsToMerge.getDeviceConnectedFlowPathsList());
                        }
                    }
                    // A fragment with exactly one next device never reaches the previous-device
                    // check below, whether or not a match was found.
                    continue;
                }

                // try the other direction
                Set<DeviceSerial> previousDeviceSerials;
                if ((previousDeviceSerials = connectedPathsToMerge.getPreviousDeviceSerials()).size() == 1) {

                    final DeviceSerial previousDeviceSerial = previousDeviceSerials.iterator().next();
                    int index = connectedPathsToMergeInto.indexOf(previousDeviceSerial);
                    if (index != -1) { // found a match

                        iterator.remove();

                        // there are sites to be grouped
                        if ((index < connectedPathsToMergeInto.getDeviceConnectedFlowPathsList().size() - 1) && siteGroupedConnectedPathsToMergeMap.size() > 1) {
                            final LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> siteGroupedConnectedPathsToMergeIntoMap = convertConnectedPathsToOrderedSiteGroupedFlowPathsMap(connectedPathsToMergeInto, allSiteNames);
                            connectedPathsToMergeInto = mergeSiteGroupedConnectedDeviceFlowPathsMaps(siteGroupedConnectedPathsToMergeIntoMap, siteGroupedConnectedPathsToMergeMap);
                        }
                        else {
                            connectedPathsToMergeInto.getDeviceConnectedFlowPathsList().addAll(index+1, connectedPathsToMerge.getDeviceConnectedFlowPathsList());
                        }
                        continue;
                    }
                }
            }

            // Add the merged path back to the list for the next iteration
            connectedPathsListToProcess.add(connectedPathsToMergeInto);
        }

        return connectedPathsListToProcess;
    }

    /**
     * Groups each fragment by site in allSiteNames order and flattens everything into one device
     * list.
     */
    private static List<DeviceConnectedAggregatedFlowPathsData> createdOrderedDeviceConnectionsAfterMergingSiteDevices(List<ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsList,
                                                                                                   ImmutableSet<String> allSiteNames) {
        ValidationUtils.checkNull(connectedPathsList);
        ValidationUtils.checkNull(allSiteNames);

        // transform into a Map whose values are devices grouped by site, ordered according to allSiteNames

        List<LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData>> multiSiteGroupFlowPaths = new ArrayList<>();
        final List<LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData>> singleSiteGroupFlowPaths = new ArrayList<>();

        for (ConnectedDeviceConnectedAggregatedFlowPathsData connectedPaths : connectedPathsList) {

            final LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsMap = convertConnectedPathsToOrderedSiteGroupedFlowPathsMap(connectedPaths, allSiteNames);
            // A fragment spanning several sites counts as multi-site. One with a single site
            // group, or with none, goes to the single-site list.
            if (connectedPathsMap.size() > 1) {
                multiSiteGroupFlowPaths.add(connectedPathsMap);
            }
            else {
                singleSiteGroupFlowPaths.add(connectedPathsMap);
            }
        }

        // When both kinds exist, each single-site group is merged into the first multi-site map
        // that holds the same site. Otherwise its whole map is appended, so later single-site
        // fragments of that site merge into it.
        if (!singleSiteGroupFlowPaths.isEmpty() && !multiSiteGroupFlowPaths.isEmpty()) {

            for (LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> singleSiteGroupFlowPathMap : singleSiteGroupFlowPaths) {
                for (Map.Entry<String, ConnectedDeviceConnectedAggregatedFlowPathsData> siteEntry : singleSiteGroupFlowPathMap.entrySet()) {
                    final String siteName = siteEntry.getKey();
                    boolean merged = false;

                    // Try to merge the path with any existing multi-site path
                    for (LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> multiSiteGroupFlowPathMap : multiSiteGroupFlowPaths) {

                        if (!singleSiteGroupFlowPathMap.containsKey(siteName)) {
                            continue;
                        }
                        final ConnectedDeviceConnectedAggregatedFlowPathsData siteInMultiSiteDevicePath = multiSiteGroupFlowPathMap.get(siteName);

                        if (siteInMultiSiteDevicePath != null) {
                            merged = true;
                            final ConnectedDeviceConnectedAggregatedFlowPathsData siteDataPathsToMerge = siteEntry.getValue();
                            // merge changes the group object held inside the multi-site map, so
                            // the change carries into the flattening below.
                            siteInMultiSiteDevicePath.merge(siteDataPathsToMerge);
                            break;
                        }
                    }

                    // If no such path exists, add the single-site group path to the multi-site group paths
                    if (!merged) {
                        multiSiteGroupFlowPaths.add(singleSiteGroupFlowPathMap);
                    }
                }
            }
        } else if (!singleSiteGroupFlowPaths.isEmpty()) {

            // When there are only single-site fragments, all groups sharing a site name are merged
            // into one map, with sites ordered by first appearance. When there are only multi-site
            // fragments, or none, the list is used unchanged.
            final LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> mergedSingleSiteGroupFlowPaths = new LinkedHashMap<>();

            for (LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> singleSiteGroupFlowPathMap : singleSiteGroupFlowPaths) {

                for (Map.Entry<String, ConnectedDeviceConnectedAggregatedFlowPathsData> entry : singleSiteGroupFlowPathMap.entrySet()) {
                    final String siteName = entry.getKey();
                    final ConnectedDeviceConnectedAggregatedFlowPathsData connectedFlowPaths = entry.getValue();
                    mergedSingleSiteGroupFlowPaths.compute(siteName, (k,v) -> {
                        if (v != null) {
                            v.merge(connectedFlowPaths);
                            return v;
                        }
                        return connectedFlowPaths;
                    });
                }
            }
            multiSiteGroupFlowPaths = Collections.singletonList(mergedSingleSiteGroupFlowPaths);
        }

        // flatten Map of relationships inside all sites, into a List

        ConnectedDeviceConnectedAggregatedFlowPathsData flattenedMultiSiteFlowPaths = new ConnectedDeviceConnectedAggregatedFlowPathsData();
        // Folds every site map into one accumulator that starts empty. Each step regroups what has
        // been flattened so far by site and merges the next map into it. With no fragments, the
        // result is the list of a freshly constructed object.
        for (LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> multiSiteGroupFlowPathMap : multiSiteGroupFlowPaths) {

            final LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> mergedMultiSiteGroupFlowPathMap = convertConnectedPathsToOrderedSiteGroupedFlowPathsMap(flattenedMultiSiteFlowPaths, allSiteNames);
            flattenedMultiSiteFlowPaths = mergeSiteGroupedConnectedDeviceFlowPathsMaps(mergedMultiSiteGroupFlowPathMap, multiSiteGroupFlowPathMap);
        }
        return flattenedMultiSiteFlowPaths.getDeviceConnectedFlowPathsList();
    }
}
