package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;
import com.melritix.lanet.server.core.topologymanager.SiteTopologyServiceProviderModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

public class FlowPathAnalysisSegmentsTask {

    /**
     * Holds one device's aggregated in/out path data. Its connectors are indexed by neighbouring
     * device serial, by in interface and by out interface.
     */
    protected static final class DeviceConnectedAggregatedFlowPathsData
            implements Comparable<DeviceConnectedAggregatedFlowPathsData> {

        private final DeviceAggregatedFlowPathData deviceAggregatedFlowPathData;
        private final ImmutableMap<DeviceSerial, FlowConnectorPath> deviceConnectionsMap;
        private final ImmutableMap<InterfaceId, FlowConnectorPath> inInterfacesConnectedMap;
        private final ImmutableMap<InterfaceId, FlowConnectorPath> outInterfacesConnectedMap;

        protected static final class DeviceConnectedAggregatedFlowPathsDataBuilder {
            private final DeviceAggregatedFlowPathData deviceAggregatedFlowPathData;

            private final ImmutableSet<DeviceSerial> allPathDeviceSerials;

            private final ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap;

            private final ImmutableMapBuilder<DeviceSerial, FlowConnectorPath> deviceConnectionsMap = new ImmutableMapBuilder<>();
            private final ImmutableMapBuilder<InterfaceId, FlowConnectorPath> inInterfacesConnectedMap = new ImmutableMapBuilder<>();
            private final ImmutableMapBuilder<InterfaceId, FlowConnectorPath> outInterfacesConnectedMap = new ImmutableMapBuilder<>();

            public DeviceConnectedAggregatedFlowPathsDataBuilder(DeviceAggregatedFlowPathData deviceAggregatedFlowPathData,
                                                                 Set<DeviceSerial> allPathDeviceSerials,
                                                                 Map<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {
                // All three inputs are required. The set and map are then converted to immutable
                // form, so this builder does not write to them.
                ValidationUtils.checkNull(deviceAggregatedFlowPathData);
                ValidationUtils.checkNull(allPathDeviceSerials);
                ValidationUtils.checkNull(interfaceIdConnectionPairsMap);

                this.deviceAggregatedFlowPathData = deviceAggregatedFlowPathData;
                this.allPathDeviceSerials = CollectionUtils.toImmutableSet(allPathDeviceSerials);
                this.interfaceIdConnectionPairsMap = CollectionUtils.toImmutableMap(interfaceIdConnectionPairsMap);
            }

            public DeviceAggregatedFlowPathData getDeviceAggregatedFlowPathData() {
                return deviceAggregatedFlowPathData;
            }

            public ImmutableSet<DeviceSerial> getAllPathDeviceSerials() {
                return allPathDeviceSerials;
            }

            public ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> getInterfaceIdConnectionPairsMap() {
                return interfaceIdConnectionPairsMap;
            }

            /**
             * These three getters expose the builders themselves, typed as Map. Callers fill the
             * connections through them before build() freezes them.
             */
            public Map<DeviceSerial, FlowConnectorPath> getDeviceConnectionsMap() {
                return deviceConnectionsMap;
            }

            public Map<InterfaceId, FlowConnectorPath> getInInterfacesConnectedMap() {
                return inInterfacesConnectedMap;
            }

            public Map<InterfaceId, FlowConnectorPath> getOutInterfacesConnectedMap() {
                return outInterfacesConnectedMap;
            }

            public DeviceConnectedAggregatedFlowPathsData build() {

                // build() freezes the accumulated maps, so entries added after this call are not
                // part of the built object.
                return new DeviceConnectedAggregatedFlowPathsData(deviceAggregatedFlowPathData,
                                                                  allPathDeviceSerials,
                                                                  interfaceIdConnectionPairsMap,
                                                                  deviceConnectionsMap.freeze(),
                                                                  inInterfacesConnectedMap.freeze(),
                                                                  outInterfacesConnectedMap.freeze());
            }
        }
    }

    /**
     * One device hop on a flow path. It pairs an in interface and an out interface on the same
     * device, each with its aggregated segment data, plus the live-wire flag and site name.
     */
    protected static final class DeviceAggregatedFlowPathData {

        private final boolean liveWire;
        private final String siteName;
        private final InterfaceId inInterfaceId;
        private final AggregatedSegmentData inAggregatedSegmentData;
        private final InterfaceId outInterfaceId;
        private final AggregatedSegmentData outAggregatedSegmentData;

        private InterfaceAttributes inInterfaceAttributes;
        private InterfaceAttributes outInterfaceAttributes;

        public DeviceAggregatedFlowPathData(InterfaceId inInterfaceId,
                                            InterfaceAttributes inInterfaceAttributes,
                                            AggregatedSegmentData inAggregatedSegmentData,
                                            InterfaceId outInterfaceId,
                                            InterfaceAttributes outInterfaceAttributes,
                                            AggregatedSegmentData outAggregatedSegmentData,
                                            boolean liveWire,
                                            String siteName) {
            ValidationUtils.checkNull(inInterfaceId);
            ValidationUtils.checkNull(inAggregatedSegmentData);
            ValidationUtils.checkNull(outInterfaceId);
            ValidationUtils.checkNull(outAggregatedSegmentData);
            // siteName must be a non-empty string.
            ValidationUtils.checkEmptyString(siteName);

            // The in and out interfaces must belong to the same device. getDeviceSerial() reads
            // only the in side and relies on this check.
            if ( ! inInterfaceId.getDeviceSerial().equals(outInterfaceId.getDeviceSerial())) {
                throw new IllegalArgumentException(String.format("%s and %s must be on the same device",
                                                                 inInterfaceId,
                                                                 outInterfaceId));
            }

            this.liveWire = liveWire;
            this.siteName = siteName;
            this.inInterfaceId = inInterfaceId;
            this.inInterfaceAttributes = inInterfaceAttributes;
            this.inAggregatedSegmentData = inAggregatedSegmentData;
            this.outInterfaceId = outInterfaceId;
            this.outInterfaceAttributes = outInterfaceAttributes;
            this.outAggregatedSegmentData = outAggregatedSegmentData;
        }

        public DeviceAggregatedFlowPathData(InterfaceId inInterfaceId,
                                            AggregatedSegmentData inAggregatedSegmentData,
                                            InterfaceId outInterfaceId,
                                            AggregatedSegmentData outAggregatedSegmentData,
                                            boolean liveWire,
                                            String siteName) {
            // Attributes start as null here and can be filled in later through the setters. Until
            // then the attribute getters return null.
            this(inInterfaceId,
                 null,
                 inAggregatedSegmentData,
                 outInterfaceId,
                 null,
                 outAggregatedSegmentData,
                 liveWire,
                 siteName);
        }

        public boolean isLiveWire() {
            return liveWire;
        }

        public String getSiteName() {
            return siteName;
        }

        public DeviceSerial getDeviceSerial() {
            return getInInterfaceId().getDeviceSerial();
        }

        public InterfaceId getInInterfaceId() {
            return inInterfaceId;
        }

        public AggregatedSegmentData getInAggregatedSegmentData() {
            return inAggregatedSegmentData;
        }

        public InterfaceAttributes getInInterfaceAttributes() {
            return inInterfaceAttributes;
        }

        /**
         * Null is rejected here, so once attributes are set they can be replaced but never cleared
         * back to null.
         */
        public void setInInterfaceAttributes(InterfaceAttributes inInterfaceAttributes) {
            ValidationUtils.checkNull(inInterfaceAttributes);
            this.inInterfaceAttributes = inInterfaceAttributes;
        }

        public InterfaceId getOutInterfaceId() {
            return outInterfaceId;
        }

        public AggregatedSegmentData getOutAggregatedSegmentData() {
            return outAggregatedSegmentData;
        }

        public InterfaceAttributes getOutInterfaceAttributes() {
            return outInterfaceAttributes;
        }

        public void setOutInterfaceAttributes(InterfaceAttributes outInterfaceAttributes) {
            ValidationUtils.checkNull(outInterfaceAttributes);
            this.outInterfaceAttributes = outInterfaceAttributes;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() +
                   "[liveWire=" + liveWire +
                   ", siteName=" + siteName +
                   ", inInterfaceId=" + inInterfaceId +
                   ", outInterfaceId=" + outInterfaceId +
                   ", inInterfaceAttributes=" + inInterfaceAttributes +
                   ", outInterfaceAttributes=" + outInterfaceAttributes +
                   ']';
        }
    }

    /**
     * Describes one interface as seen by the path analysis: whether it is WAN, its service
     * provider, whether it is an endpoint location, plus the live-wire flag and site name.
     */
    protected static final class InterfaceAttributes {
        private final boolean wan;
        private final String serviceProvider;
        private final boolean endPointLocation;
        private final boolean liveWire;
        private final String siteName;

        public InterfaceAttributes(boolean wan,
                                   String serviceProvider,
                                   boolean endPointLocation,
                                   boolean liveWire,
                                   String siteName) {
            // serviceProvider must be non-null but may be empty. siteName must be non-empty.
            ValidationUtils.checkNull(serviceProvider);
            ValidationUtils.checkEmptyString(siteName);

            this.wan = wan;
            this.serviceProvider = serviceProvider;
            this.endPointLocation = endPointLocation;
            this.liveWire = liveWire;
            this.siteName = siteName;
        }

        public boolean isWan() {
            return wan;
        }

        public String getServiceProvider() {
            return serviceProvider;
        }

        public boolean isEndPointLocation() {
            return endPointLocation;
        }

        public boolean isLiveWire() {
            return liveWire;
        }

        public String getSiteName() {
            return siteName;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[wan=" + wan +
                   ", serviceProvider=" + serviceProvider +
                   ", endPointLocation=" + endPointLocation +
                   ", liveWire=" + liveWire +
                   ", siteName=" + '\'' + siteName +
                   ']';
        }
    }

    /**
     * Links a flow connector to the out interface it leaves from and the in interface it arrives
     * at.
     */
    private static final class FlowConnectorPath {

        private final FlowConnector<?> flowConnector;
        private final InterfaceId outInterfaceId;
        private final InterfaceId inInterfaceId;

        public FlowConnectorPath(FlowConnector<?> flowConnector,
                                 InterfaceId outInterfaceId,
                                 InterfaceId inInterfaceId) {
            ValidationUtils.checkNull(flowConnector);
            // One side may be null, but not both. A connector path needs at least one interface to
            // anchor it.
            if ((inInterfaceId == null) && (outInterfaceId == null)) {
                throw new IllegalArgumentException("Both inInterfaceId and outInterfaceId cannot be null");
            }

            this.flowConnector = flowConnector;
            this.outInterfaceId = outInterfaceId;
            this.inInterfaceId = inInterfaceId;
        }

        public FlowConnector<?> getFlowConnector() {
            return flowConnector;
        }

        public InterfaceId getOutInterfaceId() {
            return outInterfaceId;
        }

        public InterfaceId getInInterfaceId() {
            return inInterfaceId;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[flowConnector=" + flowConnector +
                   ", outInterfaceId=" + getOutInterfaceId() +
                   ", inInterfaceId=" + getInInterfaceId() +
                   ']';
        }
    }

    /**
     * Keeps one ServiceProviderInstanceManager per site instance and direction, so providers on
     * the in side and out side of a site get separate models.
     */
    private static final class SitesServiceProviderInstanceManager {

        private final Map<SiteInstanceDirectionId, ServiceProviderInstanceManager> siteServiceProviderInstanceManagerMap;

        public SitesServiceProviderInstanceManager() {
            this.siteServiceProviderInstanceManagerMap = new HashMap<>();
        }

        public SiteTopologyServiceProviderModel getSiteServiceProviderModel(String serviceProviderName,
                                                                            SiteInstanceId siteInstanceId,
                                                                            DeviceSerial deviceSerial,
                                                                            InterfaceDirection interfaceDirection) {
            ValidationUtils.checkNull(serviceProviderName);
            ValidationUtils.checkNull(siteInstanceId);
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(interfaceDirection);

            SiteInstanceDirectionId siteInstanceDirectionId = new SiteInstanceDirectionId(siteInstanceId, interfaceDirection);
            // Managers are created on first request per site instance and direction. A site
            // instance and direction that was never requested has no manager.
            ServiceProviderInstanceManager serviceProviderInstanceManager = siteServiceProviderInstanceManagerMap.computeIfAbsent(siteInstanceDirectionId,
                                                                                                                                  sdi -> new ServiceProviderInstanceManager());

            return serviceProviderInstanceManager.getServiceProviderModel(serviceProviderName,
                                                                          deviceSerial,
                                                                          interfaceDirection);
        }

        public ImmutableList<SiteTopologyServiceProviderModel> getSiteServiceProviderModels(SiteInstanceId siteInstanceId,
                                                                                            InterfaceDirection interfaceDirection) {
            ValidationUtils.checkNull(siteInstanceId);
            ValidationUtils.checkNull(interfaceDirection);

            SiteInstanceDirectionId siteInstanceDirectionId = new SiteInstanceDirectionId(siteInstanceId, interfaceDirection);
            ServiceProviderInstanceManager serviceProviderInstanceManager = siteServiceProviderInstanceManagerMap.get(siteInstanceDirectionId);
            if (serviceProviderInstanceManager != null) {
                // Values come out in the order providers were first requested, because the manager
                // keeps them in a LinkedHashMap.
                return CollectionUtils.toImmutableList(serviceProviderInstanceManager.getOrderedServiceProviderModelMap().values());
            }

            // A pair with no manager yields an empty list rather than null.
            return CollectionUtils.emptyImmutableList();
        }
    }

    /**
     * Hands out one SiteTopologyServiceProviderModel per provider name and remembers the order in
     * which they were first requested.
     */
    private static final class ServiceProviderInstanceManager {

        private final Map<String, SiteTopologyServiceProviderModel> orderedServiceProviderModelMap;

        public ServiceProviderInstanceManager() {
            this.orderedServiceProviderModelMap = new LinkedHashMap<>();
        }

        public SiteTopologyServiceProviderModel getServiceProviderModel(String serviceProviderName,
                                                                        DeviceSerial deviceSerial,
                                                                        InterfaceDirection interfaceDirection) {
            ValidationUtils.checkNull(serviceProviderName);
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(interfaceDirection);

            // The model is keyed by provider name alone, so the device serial and direction are
            // baked in from the first request only. For example, provider "spA" first asked for
            // with direction IN and serial "S1" gets id "SP_spA_IN_S1". Later requests for "spA"
            // from another device in the same manager return that same model.
            return orderedServiceProviderModelMap.computeIfAbsent(serviceProviderName,
                                                                  sp -> new SiteTopologyServiceProviderModel("SP_" + sp + "_" + interfaceDirection.name() + "_" + deviceSerial.getSerialString(), sp));
        }

        /**
         * This returns the live map, not a copy. Changes made through it affect later lookups and
         * ordering.
         */
        public Map<String, SiteTopologyServiceProviderModel> getOrderedServiceProviderModelMap() {
            return orderedServiceProviderModelMap;
        }
    }

    /**
     * Maps each device to its site instance and records which device starts (IN) and ends (OUT)
     * each site instance.
     */
    @Immutable
    private static final class SiteMappingInfo {
        private final ImmutableMap<DeviceSerial, SiteInstanceId> deviceSerialToSiteInstanceIdMap;

        private final ImmutableMap<SiteInstanceDirectionId, DeviceSerial> siteInstanceDirectionDeviceMap;

        public SiteMappingInfo(Map<DeviceSerial, SiteInstanceId> deviceSerialToSiteInstanceIdMap,
                               Map<SiteInstanceDirectionId, DeviceSerial> siteInstanceDirectionDeviceMap) {
            ValidationUtils.checkNull(deviceSerialToSiteInstanceIdMap);
            ValidationUtils.checkNull(siteInstanceDirectionDeviceMap);

            this.deviceSerialToSiteInstanceIdMap = CollectionUtils.toImmutableMap(deviceSerialToSiteInstanceIdMap);
            this.siteInstanceDirectionDeviceMap = CollectionUtils.toImmutableMap(siteInstanceDirectionDeviceMap);
        }

        public SiteInstanceId getSiteInstanceId(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);
            // Returns null for a device that has no site instance mapping.
            return deviceSerialToSiteInstanceIdMap.get(deviceSerial);
        }

        public boolean isSiteInstanceStart(SiteInstanceId siteInstanceId, DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(siteInstanceId);
            ValidationUtils.checkNull(deviceSerial);

            // The start of a site instance is the device stored under direction IN. The end is the
            // device stored under direction OUT.
            SiteInstanceDirectionId siteInstanceDirectionId = new SiteInstanceDirectionId(siteInstanceId, InterfaceDirection.IN);
            DeviceSerial siteInstanceStartDeviceSerial = siteInstanceDirectionDeviceMap.get(siteInstanceDirectionId);
            // If no start device was recorded for this site instance, the lookup yields null and
            // equals() returns false. No exception is thrown.
            return deviceSerial.equals(siteInstanceStartDeviceSerial);
        }

        public boolean isSiteInstanceEnd(SiteInstanceId siteInstanceId, DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(siteInstanceId);
            ValidationUtils.checkNull(deviceSerial);

            SiteInstanceDirectionId siteInstanceDirectionId = new SiteInstanceDirectionId(siteInstanceId, InterfaceDirection.OUT);
            DeviceSerial siteInstanceEndDeviceSerial = siteInstanceDirectionDeviceMap.get(siteInstanceDirectionId);
            // The same rule applies here: if no end device was recorded, the result is false.
            return deviceSerial.equals(siteInstanceEndDeviceSerial);
        }
    }

    /**
     * Identifies a site by name and instance number. The same name with different instance numbers
     * gives distinct keys.
     */
    @Immutable
    private static class SiteInstanceId {

        private final String siteName;
        private final int instance;

        public SiteInstanceId(String siteName, int instance) {
            // siteName must be non-empty. The instance may be any int.
            ValidationUtils.checkEmptyString(siteName);
            this.siteName = siteName;
            this.instance = instance;
        }

        public String getSiteName() {
            return siteName;
        }

        public int getInstance() {
            return instance;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SiteInstanceId)) return false;
            SiteInstanceId that = (SiteInstanceId)o;
            return (instance == that.instance) &&
                   siteName.equals(that.siteName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(siteName, instance);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[siteName=" + siteName + ", instance=" + instance + ']';
        }
    }

    /**
     * Adds a direction to a site instance so that IN and OUT can be stored as separate map keys.
     */
    @Immutable
    private static final class SiteInstanceDirectionId extends SiteInstanceId {

        private final InterfaceDirection interfaceDirection;

        public SiteInstanceDirectionId(SiteInstanceId siteInstanceId, InterfaceDirection interfaceDirection) {
            super(siteInstanceId.getSiteName(), siteInstanceId.getInstance());
            ValidationUtils.checkNull(interfaceDirection);
            this.interfaceDirection = interfaceDirection;
        }

        public InterfaceDirection getInterfaceDirection() {
            return interfaceDirection;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SiteInstanceDirectionId)) return false;
            // The site name and instance must match, in addition to the direction.
            if (!super.equals(o)) return false;
            SiteInstanceDirectionId that = (SiteInstanceDirectionId)o;
            return interfaceDirection == that.interfaceDirection;
        }

        @Override
        public int hashCode() {
            // The direction is folded into the hash, so IN and OUT for the same site name and
            // instance hash and compare as different keys.
            return Objects.hash(super.hashCode(), interfaceDirection);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() +
                   "[siteName='" + getSiteName() +
                   ", instance=" + getInstance() +
                   ", interfaceDirection=" + interfaceDirection +
                   ']';
        }
    }

    /**
     * Collects in and out interface ids for a connector. The lists are returned directly and are
     * meant to be appended to in place.
     */
    private static final class ConnectorInterfaces {

        private final List<InterfaceId> inboundInterfaceIds;
        private final List<InterfaceId> outboundInterfaceIds;

        public ConnectorInterfaces() {
            this.inboundInterfaceIds = new ArrayList<>();
            this.outboundInterfaceIds = new ArrayList<>();
        }

        public List<InterfaceId> getInboundInterfaceIds() {
            return inboundInterfaceIds;
        }

        public List<InterfaceId> getOutboundInterfaceIds() {
            return outboundInterfaceIds;
        }
    }
}
