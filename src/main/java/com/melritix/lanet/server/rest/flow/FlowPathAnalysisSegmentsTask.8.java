package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class FlowPathAnalysisSegmentsTask {

    /**
     * An ordered chain of per-device flow path data. Its first element holds the in side of the
     * chain and its last element holds the out side.
     */
    private static class ConnectedDeviceConnectedAggregatedFlowPathsData implements Comparable<ConnectedDeviceConnectedAggregatedFlowPathsData> {

        private final List<DeviceConnectedAggregatedFlowPathsData> deviceConnectedFlowPathsList;

        public ConnectedDeviceConnectedAggregatedFlowPathsData(List<DeviceConnectedAggregatedFlowPathsData> deviceConnectedFlowPathsList) {
            ValidationUtils.checkNull(deviceConnectedFlowPathsList);

            this.deviceConnectedFlowPathsList = deviceConnectedFlowPathsList;
        }

        /**
         * Starts with a mutable list, because merge inserts into it.
         */
        public ConnectedDeviceConnectedAggregatedFlowPathsData() {
            this(new ArrayList<>());
        }

        public List<DeviceConnectedAggregatedFlowPathsData> getDeviceConnectedFlowPathsList() {
            return deviceConnectedFlowPathsList;
        }

        public int getPathLength() {
            return deviceConnectedFlowPathsList.size();
        }

        public DeviceConnectedAggregatedFlowPathsData getFirst() {
            return (!deviceConnectedFlowPathsList.isEmpty() ? deviceConnectedFlowPathsList.get(0) : null);
        }

        public DeviceConnectedAggregatedFlowPathsData getLast() {
            return (!deviceConnectedFlowPathsList.isEmpty() ? deviceConnectedFlowPathsList.get(deviceConnectedFlowPathsList.size() - 1) : null);
        }

        public boolean isFirstEndpointLocation() {
            DeviceConnectedAggregatedFlowPathsData deviceConnectedFlowPathsData = getFirst();
            if (deviceConnectedFlowPathsData != null) {
                InterfaceAttributes inInterfaceAttributes = deviceConnectedFlowPathsData.getInInterfaceAttributes();
                return (inInterfaceAttributes != null && inInterfaceAttributes.isEndPointLocation());
            }

            return false;
        }

        public boolean isLastEndpointLocation() {
            DeviceConnectedAggregatedFlowPathsData deviceConnectedFlowPathsData = getLast();
            if (deviceConnectedFlowPathsData != null) {
                InterfaceAttributes outInterfaceAttributes = deviceConnectedFlowPathsData.getOutInterfaceAttributes();
                return outInterfaceAttributes != null && outInterfaceAttributes.isEndPointLocation();
            }

            return false;
        }

        /**
         * Devices feeding the first element of the chain. Connector-path keys take precedence, and
         * the direct link is used only when there are none. If neither exists, or the chain is
         * empty, an empty set is returned.
         */
        public Set<DeviceSerial> getPreviousDeviceSerials() {
            DeviceConnectedAggregatedFlowPathsData firstDeviceConnectedFlowPathsData = getFirst();
            if (firstDeviceConnectedFlowPathsData != null) {
                Set<DeviceSerial> previousDeviceSerials = firstDeviceConnectedFlowPathsData.getInInterfacesConnectedMap().keySet()
                        .stream()
                        .map(InterfaceId::getDeviceSerial)
                        .collect(Collectors.toSet());
                if (!previousDeviceSerials.isEmpty()) {
                    return previousDeviceSerials;
                } else if (firstDeviceConnectedFlowPathsData.getInConnectedInterfaceId() != null) {
                    // Callers should not modify the result, because this branch and the empty case
                    // return immutable sets.
                    return Collections.singleton(firstDeviceConnectedFlowPathsData.getInConnectedInterfaceId().getDeviceSerial());
                }
            }

            return CollectionUtils.emptyImmutableSet();
        }

        /**
         * Mirrors getPreviousDeviceSerials for the last element's out side.
         */
        public Set<DeviceSerial> getNextDeviceSerials() {
            DeviceConnectedAggregatedFlowPathsData lastDeviceConnectedFlowPathsData = getLast();
            if (lastDeviceConnectedFlowPathsData != null) {
                Set<DeviceSerial> nextDeviceSerials = lastDeviceConnectedFlowPathsData.getOutInterfacesConnectedMap().keySet()
                        .stream()
                        .map(InterfaceId::getDeviceSerial)
                        .collect(Collectors.toSet());
                if (!nextDeviceSerials.isEmpty()) {
                    return nextDeviceSerials;
                } else if (lastDeviceConnectedFlowPathsData.getOutConnectedInterfaceId() != null) {
                    return Collections.singleton(lastDeviceConnectedFlowPathsData.getOutConnectedInterfaceId().getDeviceSerial());
                }
            }

            return CollectionUtils.emptyImmutableSet();
        }

        /**
         * Linear scan that returns the first position holding the device, or -1 if no element has
         * that serial.
         */
        public int indexOf(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);

            for (int index = 0; index < deviceConnectedFlowPathsList.size(); ++index) {
                DeviceConnectedAggregatedFlowPathsData deviceConnectedFlowPaths = deviceConnectedFlowPathsList.get(index);
                if (deviceSerial.equals(deviceConnectedFlowPaths.getDeviceSerial())) {
                    return index;
                }
            }

            return -1;
        }

        /**
         * Walks backward while neighbours share the starting element's site name, and returns
         * where that run begins. For sites [A, B, B, B, C] and start 3, the result is 1. The start
         * must be a valid index and its site name must be non-null.
         */
        public int getFirstSiteIndex(int startingIndex) {
            DeviceConnectedAggregatedFlowPathsData startingDeviceConnectedFlowPathsData = deviceConnectedFlowPathsList.get(startingIndex);

            int index = startingIndex;
            String siteName = startingDeviceConnectedFlowPathsData.getSiteName();
            while (index > 0) {
                DeviceConnectedAggregatedFlowPathsData deviceConnectedFlowPathsData = deviceConnectedFlowPathsList.get(index - 1);
                String previousSiteName = deviceConnectedFlowPathsData.getSiteName();
                if (siteName.equals(previousSiteName)) {
                    --index;
                } else {
                    break;
                }
            }

            return index;
        }

        /**
         * Forward counterpart of getFirstSiteIndex. For sites [A, B, B, B, C] and start 1, the
         * result is 3.
         */
        public int getLastSiteIndex(int startingIndex) {
            DeviceConnectedAggregatedFlowPathsData startingDeviceConnectedFlowPathsData = deviceConnectedFlowPathsList.get(startingIndex);

            int index = startingIndex;
            String siteName = startingDeviceConnectedFlowPathsData.getSiteName();
            while (index < deviceConnectedFlowPathsList.size() - 1) {
                DeviceConnectedAggregatedFlowPathsData deviceConnectedFlowPathsData = deviceConnectedFlowPathsList.get(index + 1);
                String nextSiteName = deviceConnectedFlowPathsData.getSiteName();
                if (siteName.equals(nextSiteName)) {
                    ++index;
                } else {
                    break;
                }
            }

            return index;
        }

        /**
         * Combines another chain into this one. The insertion position only matters for elements
         * the final sort leaves tied, because Collections.sort is stable and keeps their current
         * order.
         */
        public void merge(ConnectedDeviceConnectedAggregatedFlowPathsData connectedDeviceFlowPathsData) {
            ValidationUtils.checkNull(connectedDeviceFlowPathsData);

            ConnectedDeviceConnectedAggregatedFlowPathsData that = connectedDeviceFlowPathsData;
            // If this chain already runs from an in-side endpoint to an out-side endpoint, the
            // other chain's devices go in right after this chain's first element.
            if (this.isFirstEndpointLocation() && this.isLastEndpointLocation()) {
                deviceConnectedFlowPathsList.addAll(1, that.getDeviceConnectedFlowPathsList());
            } else if (that.isFirstEndpointLocation() && that.isLastEndpointLocation()) {
                deviceConnectedFlowPathsList.add(0, that.getFirst());
                int lastIndex = that.getDeviceConnectedFlowPathsList().size() - 1;
                if (lastIndex > 0) {
                    deviceConnectedFlowPathsList.addAll(that.getDeviceConnectedFlowPathsList().subList(1, lastIndex));
                }
            } else if (this.isFirstEndpointLocation() && that.isLastEndpointLocation()) {
                deviceConnectedFlowPathsList.addAll(that.getDeviceConnectedFlowPathsList());
            } else if (that.isFirstEndpointLocation() && this.isLastEndpointLocation()) {
                deviceConnectedFlowPathsList.addAll(0, that.getDeviceConnectedFlowPathsList());
            } else {
                deviceConnectedFlowPathsList.addAll(that.getDeviceConnectedFlowPathsList());
            }
            // Reorders the combined list with DeviceConnectedAggregatedFlowPathsData.compareTo.
            // Elements comparing as 0 stay where the branches above put them.
            Collections.sort(deviceConnectedFlowPathsList);
        }

        @Override
        public int compareTo(ConnectedDeviceConnectedAggregatedFlowPathsData o) {
            if (this.isFirstEndpointLocation()) {
                return -1;
            } else if (this.isLastEndpointLocation()) {
                return 1;
            } else if (o.isFirstEndpointLocation()) {
                return 1;
            } else if (o.isLastEndpointLocation()) {
                return -1;
            }

            DeviceConnectedAggregatedFlowPathsData first = this.getFirst();
            DeviceConnectedAggregatedFlowPathsData last = this.getLast();
            DeviceConnectedAggregatedFlowPathsData oFirst = o.getFirst();
            DeviceConnectedAggregatedFlowPathsData oLast = o.getLast();

            if (ValidationUtils.isAllNonNull(first, last, oFirst, oLast)) {
                // This chain's first site matches the other chain's last site, but not the
                // reverse, so the other chain leads into this one and this one sorts after.
                if (first.getSiteName().equals(oLast.getSiteName()) && !last.getSiteName().equals(oFirst.getSiteName())) {
                    return 1;
                } else if (!first.getSiteName().equals(oLast.getSiteName()) && last.getSiteName().equals(oFirst.getSiteName())) {
                    return -1;
                }
            }

            // Falls back to comparing the devices where the two chains would meet.
            if (last != null && oFirst != null) {
                return last.compareTo(oFirst);
            } else if (first != null && oLast != null) {
                return first.compareTo(oLast);
            }

            return 0;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "[" +
                    "deviceConnectedFlowPathsList=" + deviceConnectedFlowPathsList
                    + "]";
        }
    }

    /**
     * Wraps one device's aggregated flow path data, along with what it connects to on its in and
     * out sides, restricted to devices on the same flow path.
     */
    protected static final class DeviceConnectedAggregatedFlowPathsData implements Comparable<DeviceConnectedAggregatedFlowPathsData> {

        private final DeviceAggregatedFlowPathData deviceAggregatedFlowPathData;
        private final ImmutableMap<DeviceSerial, FlowConnectorPath> deviceConnectionsMap;

        private final InterfaceId inConnectedInterfaceId;
        private final ImmutableMap<InterfaceId, FlowConnectorPath> inInterfacesConnectedMap;
        private final ImmutableSet<FlowConnector<?>> inFlowConnectors;
        private final InterfaceId outConnectedInterfaceId;
        private final ImmutableMap<InterfaceId, FlowConnectorPath> outInterfacesConnectedMap;
        private final ImmutableSet<FlowConnector<?>> outFlowConnectors;

        /**
         * All map and set arguments must be non-null. Interfaces without a link pair entry get a
         * null connected interface.
         */
        public DeviceConnectedAggregatedFlowPathsData(DeviceAggregatedFlowPathData deviceAggregatedFlowPathData,
                                                      Set<DeviceSerial> allPathDeviceSerials,
                                                      Map<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap,
                                                      Map<DeviceSerial, FlowConnectorPath> deviceConnectionsMap,
                                                      Map<InterfaceId, FlowConnectorPath> inInterfacesConnectedMap,
                                                      Map<InterfaceId, FlowConnectorPath> outInterfacesConnectedMap) {
            ValidationUtils.checkNull(deviceAggregatedFlowPathData);
            ValidationUtils.checkNull(allPathDeviceSerials);
            ValidationUtils.checkNull(interfaceIdConnectionPairsMap);
            ValidationUtils.checkNull(deviceConnectionsMap);
            ValidationUtils.checkNull(inInterfacesConnectedMap);
            ValidationUtils.checkNull(outInterfacesConnectedMap);

            this.deviceAggregatedFlowPathData = deviceAggregatedFlowPathData;
            this.deviceConnectionsMap = CollectionUtils.toImmutableMap(deviceConnectionsMap);

            InterfaceId inInterfaceId = deviceAggregatedFlowPathData.getInInterfaceId();
            InterDeviceInterfaceIdConnection interDeviceInterfaceIdConnection = interfaceIdConnectionPairsMap.get(inInterfaceId);
            if (interDeviceInterfaceIdConnection != null) {
                // A link pair lists its two interfaces in either order, so the far end is
                // whichever one is not this device's interface.
                InterfaceId inConnectedInterfaceId = inInterfaceId.equals(interDeviceInterfaceIdConnection.getInterface1()) ? interDeviceInterfaceIdConnection.getInterface2() : interDeviceInterfaceIdConnection.getInterface1();
                // The far end is kept only when its device belongs to this flow path. Links
                // leading off the path leave the field null, so sorting and neighbour lookups
                // ignore them.
                this.inConnectedInterfaceId = allPathDeviceSerials.contains(inConnectedInterfaceId.getDeviceSerial()) ? inConnectedInterfaceId : null;
            } else {
                inConnectedInterfaceId = null;
            }
            this.inInterfacesConnectedMap = CollectionUtils.toImmutableMap(inInterfacesConnectedMap);
            // Collected into a set, so a connector reached through several interfaces appears only
            // once. An empty map gives an empty set.
            this.inFlowConnectors = inInterfacesConnectedMap.values()
                    .stream()
                    .map(FlowConnectorPath::getFlowConnector)
                    .collect(ImmutableCollectors.toImmutableSet());

            InterfaceId outInterfaceId = deviceAggregatedFlowPathData.getOutInterfaceId();
            interDeviceInterfaceIdConnection = interfaceIdConnectionPairsMap.get(outInterfaceId);
            if (interDeviceInterfaceIdConnection != null) {
                InterfaceId outConnectedInterfaceId = outInterfaceId.equals(interDeviceInterfaceIdConnection.getInterface1()) ? interDeviceInterfaceIdConnection.getInterface2() : interDeviceInterfaceIdConnection.getInterface1();
                this.outConnectedInterfaceId = allPathDeviceSerials.contains(outConnectedInterfaceId.getDeviceSerial()) ? outConnectedInterfaceId : null;
            } else {
                this.outConnectedInterfaceId = null;
            }
            this.outInterfacesConnectedMap = CollectionUtils.toImmutableMap(outInterfacesConnectedMap);
            this.outFlowConnectors = outInterfacesConnectedMap.values()
                    .stream()
                    .map(FlowConnectorPath::getFlowConnector)
                    .collect(ImmutableCollectors.toImmutableSet());
        }

        public DeviceSerial getDeviceSerial() {
            return deviceAggregatedFlowPathData.getDeviceSerial();
        }

        public boolean isLiveWire() {
            return deviceAggregatedFlowPathData.isLiveWire();
        }

        public String getSiteName() {
            return deviceAggregatedFlowPathData.getSiteName();
        }

        public ImmutableMap<DeviceSerial, FlowConnectorPath> getDeviceConnectionsMap() {
            return deviceConnectionsMap;
        }

        public InterfaceId getInInterfaceId() {
            return deviceAggregatedFlowPathData.getInInterfaceId();
        }

        public InterfaceAttributes getInInterfaceAttributes() {
            return deviceAggregatedFlowPathData.getInInterfaceAttributes();
        }

        public AggregatedSegmentData getInAggregatedSegmentData() {
            return deviceAggregatedFlowPathData.getInAggregatedSegmentData();
        }

        public InterfaceId getInConnectedInterfaceId() {
            return inConnectedInterfaceId;
        }

        public ImmutableMap<InterfaceId, FlowConnectorPath> getInInterfacesConnectedMap() {
            return inInterfacesConnectedMap;
        }

        public ImmutableSet<FlowConnector<?>> getInFlowConnectors() {
            return inFlowConnectors;
        }

        public InterfaceId getOutInterfaceId() {
            return deviceAggregatedFlowPathData.getOutInterfaceId();
        }

        public InterfaceAttributes getOutInterfaceAttributes() {
            return deviceAggregatedFlowPathData.getOutInterfaceAttributes();
        }

        public AggregatedSegmentData getOutAggregatedSegmentData() {
            return deviceAggregatedFlowPathData.getOutAggregatedSegmentData();
        }

        public InterfaceId getOutConnectedInterfaceId() {
            return outConnectedInterfaceId;
        }

        public ImmutableMap<InterfaceId, FlowConnectorPath> getOutInterfacesConnectedMap() {
            return outInterfacesConnectedMap;
        }

        public ImmutableSet<FlowConnector<?>> getOutFlowConnectors() {
            return outFlowConnectors;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "[" +
                    "deviceAggregatedFlowPathData=" + deviceAggregatedFlowPathData +
                    ", deviceConnectionsMap=" + deviceConnectionsMap +
                    ", inConnectedInterfaceId=" + inConnectedInterfaceId +
                    ", inInterfacesConnectedMap=" + inInterfacesConnectedMap +
                    ", inFlowConnectors=" + inFlowConnectors +
                    ", outConnectedInterfaceId=" + outConnectedInterfaceId +
                    ", outInterfacesConnectedMap=" + outInterfacesConnectedMap +
                    ", outFlowConnectors=" + outFlowConnectors +
                    ']';
        }

        @Override
        public int compareTo(DeviceConnectedAggregatedFlowPathsData o) {
            // An endpoint location on the in side sorts first, one on the out side sorts last
            if (this.getInInterfaceAttributes() != null && this.getInInterfaceAttributes().isEndPointLocation() && (o.getInInterfaceAttributes() == null || !o.getInInterfaceAttributes().isEndPointLocation())) {
                return -1;
            } else if ((this.getInInterfaceAttributes() == null || !this.getInInterfaceAttributes().isEndPointLocation()) && (o.getInInterfaceAttributes() != null && o.getInInterfaceAttributes().isEndPointLocation())) {
                return 1;
            } else if (this.getOutInterfaceAttributes() != null && this.getOutInterfaceAttributes().isEndPointLocation() && (o.getOutInterfaceAttributes() == null || !o.getOutInterfaceAttributes().isEndPointLocation())) {
                return 1;
            } else if ((this.getOutInterfaceAttributes() == null || !this.getOutInterfaceAttributes().isEndPointLocation()) && (o.getOutInterfaceAttributes() != null && o.getOutInterfaceAttributes().isEndPointLocation())) {
                return -1;
            }

            // Each branch applies only when a connector path to the other device exists. If this
            // device owns the path's out interface, it feeds the other device and sorts first. If
            // it owns the in interface, it sorts after.
            DeviceSerial otherDeviceSerial = o.getDeviceSerial();
            FlowConnectorPath flowConnectorPath = deviceConnectionsMap.get(otherDeviceSerial);
            if (flowConnectorPath != null) {
                if (this.getDeviceSerial().equals(flowConnectorPath.getOutInterfaceId().getDeviceSerial())) {
                    return -1;
                } else if (this.getDeviceSerial().equals(flowConnectorPath.getInInterfaceId().getDeviceSerial())) {
                    return 1;
                }
            } else {
                // Without a connector path, a direct link is used instead. A link on this device's
                // in side means the other device comes before it, and a link on its out side means
                // the other device comes after.
                if (this.inConnectedInterfaceId != null && this.inConnectedInterfaceId.getDeviceSerial().equals(otherDeviceSerial)) {
                    return 1;
                } else if (this.outConnectedInterfaceId != null && this.outConnectedInterfaceId.getDeviceSerial().equals(otherDeviceSerial)) {
                    return -1;
                }
            }

            // Within one site, a LiveWire on the in-side WAN interface sorts later, and one on the
            // out-side WAN interface sorts earlier. A device whose in side is WAN sorts before one
            // whose in side isn't, and the reverse holds on the out side.
            if (this.getSiteName().equals(o.getSiteName())) {
                if (ValidationUtils.isAllNonNull(this.getInInterfaceAttributes(), o.getInInterfaceAttributes()) && this.getInInterfaceAttributes().isWan() && o.getInInterfaceAttributes().isWan()) {
                    if (this.getInInterfaceAttributes().isLiveWire() && !o.getInInterfaceAttributes().isLiveWire()) {
                        return 1;
                    } else if (!this.getInInterfaceAttributes().isLiveWire() && o.getInInterfaceAttributes().isLiveWire()) {
                        return -1;
                    }
                } else if (ValidationUtils.isAllNonNull(this.getOutInterfaceAttributes(), o.getOutInterfaceAttributes()) && this.getOutInterfaceAttributes().isWan() && o.getOutInterfaceAttributes().isWan()) {
                    if (this.getOutInterfaceAttributes().isLiveWire() && !o.getOutInterfaceAttributes().isLiveWire()) {
                        return -1;
                    } else if (!this.getOutInterfaceAttributes().isLiveWire() && o.getOutInterfaceAttributes().isLiveWire()) {
                        return 1;
                    }
                } else if (ValidationUtils.isAllNonNull(this.getInInterfaceAttributes(), o.getInInterfaceAttributes()) && this.getInInterfaceAttributes().isWan() && !o.getInInterfaceAttributes().isWan()) {
                    return -1;
                } else if (ValidationUtils.isAllNonNull(this.getInInterfaceAttributes(), o.getInInterfaceAttributes()) && !this.getInInterfaceAttributes().isWan() && o.getInInterfaceAttributes().isWan()) {
                    return 1;
                } else if (ValidationUtils.isAllNonNull(this.getOutInterfaceAttributes(), o.getOutInterfaceAttributes()) && this.getOutInterfaceAttributes().isWan() && !o.getOutInterfaceAttributes().isWan()) {
                    return 1;
                } else if (ValidationUtils.isAllNonNull(this.getOutInterfaceAttributes(), o.getOutInterfaceAttributes()) && !this.getOutInterfaceAttributes().isWan() && o.getOutInterfaceAttributes().isWan()) {
                    return -1;
                }
            }

            // A shared connector between this device's in side and the other's out side means the
            // other device feeds this one. The extra disjointness check stops a connector seen on
            // both sides of the other device from deciding the order.
            if (CollectionUtils.setIntersects(this.inFlowConnectors, o.getOutFlowConnectors()) && !CollectionUtils.setIntersects(this.inFlowConnectors, o.getInFlowConnectors())) {
                return 1;
            } else if (CollectionUtils.setIntersects(this.outFlowConnectors, o.getInFlowConnectors()) && !CollectionUtils.setIntersects(this.outFlowConnectors, o.getOutFlowConnectors())) {
                return -1;
            }

            return 0;
        }
    }
}
