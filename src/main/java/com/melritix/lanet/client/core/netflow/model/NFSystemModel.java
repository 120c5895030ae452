/*
 * Keeps NetFlow state for the whole system: client models per device, the parameters of the last
 * system flow refresh, and two flow maps, one by flow id and one grouped by flow technology. The
 * cache methods swap in a fresh LinkedHashMap copy of the given map, and the clear methods set the
 * reference to null. The map getters read the volatile reference once into a local, then return an
 * empty map for null or a new copy otherwise. A caller therefore never holds the cached map
 * itself, though the SystemFlow objects and collections inside are shared.
 */
package com.melritix.lanet.client.core.netflow.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.cache.NFSystemRefreshParamsCache;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.AvcSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.MedianetSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.NetFlowSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.NselSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This NFSystemModel is a NetFlow model for the complete system. This is to
 * maintain states and cache for system level, as a complement to the NF Models.
 */
public class NFSystemModel {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Null when built with the no-argument constructor, so getServices then returns null.
     */
    private final ClientServices clientServices;
    /**
     * Keyed by the serial string, not the DeviceSerial object, so two serial objects with the same
     * string share one entry.
     */
    private final Map<String, NFClientModel> deviceModelMap = new HashMap<>();
    /**
     * Starts null until cacheFlowIdMap runs; insertion order of the given map is kept by the copy.
     */
    private volatile LinkedHashMap<UUID, SystemFlow> flowsByIndexMap = null;
    /**
     * Starts as an empty map, unlike the flow id map, but clearFlowTechnologyMapCache makes it
     * null.
     */
    private volatile LinkedHashMap<FlowTechnologyType, Collection<SystemFlow>> flowTechnologyMap = new LinkedHashMap<>();
    /**
     * The parameters of the last system flow refresh.
     */
    private volatile NFSystemRefreshParamsCache refreshParamsCache = null;

    public NFSystemModel() {

        clientServices = null;
    }

    public NFSystemModel(final ClientServices clientServices) {

        this.clientServices = clientServices;
    }

    public ClientServices getServices() {

        return clientServices;
    }

    /**
     * Returns null when no model was added for this serial string.
     */
    public NFModel getDeviceModel(final DeviceSerial deviceSerial) {

        return deviceModelMap.get(deviceSerial.getSerialString());
    }

    /**
     * A second call with the same serial string replaces the earlier model.
     */
    public void addDeviceModel(final DeviceSerial deviceSerial, final NFClientModel model) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(model);
        deviceModelMap.put(deviceSerial.getSerialString(), model);
    }

    /**
     * Removing a serial that has no model leaves the map unchanged.
     */
    public void removeDeviceModel(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        deviceModelMap.remove(deviceSerial.getSerialString());
    }

    /** This is to clear the existing system flow refresh params */
    public void clearRefreshParamsCache() {

        refreshParamsCache = null;
    }

    /**
     * Store the parameters of the last system flow refresh.
     *
     * @param filterStartTime  last refresh time
     * @param originalFilter the last unaltered display filter sent to the server
     * @param resolvedFilter the resolved filter
     */
    public void cacheRefreshParams(final long filterStartTime, final NFDisplayFilter originalFilter, final NFDisplayFilter resolvedFilter) {

        // Each call builds a new snapshot and drops the previous one; there is no merge.
        refreshParamsCache = NFSystemRefreshParamsCache.newInstance(filterStartTime, originalFilter, resolvedFilter);
    }

    /**
     * Returns a snapshot of System Flow Summary refresh request settings.
     * 
     * @return a snap shot filter settings and system flow configuration
     *         settings
     */
    public NFSystemRefreshParamsCache getRefreshParamsCache() {

        return refreshParamsCache;
    }

    /**
     * Reads the field directly, so cacheFlowIdMap must have run since the last clearFlowIdCache;
     * an unknown id gives null.
     */
    public SystemFlow getFlow(final UUID flowId) {

        return flowsByIndexMap.get(flowId);
    }

    public void cacheFlowIdMap(final Map<UUID, SystemFlow> allFlows) {
        // Copies the given map, so later changes to the caller's map do not reach the cache.
        flowsByIndexMap = new LinkedHashMap<UUID, SystemFlow>(allFlows);
    }

    public void cacheFlowTechnologyMap(final Map<FlowTechnologyType, Collection<SystemFlow>> allFlows) {
        flowTechnologyMap = new LinkedHashMap<FlowTechnologyType, Collection<SystemFlow>>(allFlows);
    }

    public void clearFlowIdCache() {
        flowsByIndexMap = null;
    }

    public void clearFlowTechnologyMapCache() {
        flowTechnologyMap = null;
    }

    public LinkedHashMap<UUID, SystemFlow> getSystemFlowMap() {

        // Reads the volatile field once so the null check and the copy act on the same map even if
        // another call swaps it in between.
        final LinkedHashMap<UUID, SystemFlow> flows = flowsByIndexMap;
        if (flows == null) {

            return new LinkedHashMap<UUID, SystemFlow>();
        }

        return new LinkedHashMap<UUID, SystemFlow>(flows);
    }

    /**
     * Maps the concrete SystemFlow subclass to a technology definition: for example a
     * NetFlowSystemFlow gives the NETFLOW definition, and any other subclass gives UNKNOWN. Null
     * comes back when no flow id map is cached or the id is not in it.
     */
    public FlowTechnologyTypeDefinition getFlowTechnologyType(final UUID flowId) {

        final LinkedHashMap<UUID, SystemFlow> flows = flowsByIndexMap;
        if (flows != null) {
            final SystemFlow flow = flows.get(flowId);
            if (flow != null) {
                if (flow instanceof NetFlowSystemFlow) {
                    return FlowTechnologyType.NETFLOW.getDefinition();
                } else if (flow instanceof AvcSystemFlow) {
                    return FlowTechnologyType.AVC.getDefinition();
                } else if (flow instanceof MedianetSystemFlow) {
                    return FlowTechnologyType.MEDIANET.getDefinition();
                } else if (flow instanceof NselSystemFlow) {
                    return FlowTechnologyType.NSEL.getDefinition();
                }
                // Reached for any non-null flow that matched none of the four subclass checks.
                return FlowTechnologyType.UNKNOWN.getDefinition();
            }
        }

        return null;
    }

    public LinkedHashMap<FlowTechnologyType, Collection<SystemFlow>> getSystemFlowTechnologyMap() {

        // Same single-read pattern as getSystemFlowMap; a null map gives an empty copy rather than
        // null.
        final LinkedHashMap<FlowTechnologyType, Collection<SystemFlow>> techMap = flowTechnologyMap;
        if (techMap == null) {

            return new LinkedHashMap<FlowTechnologyType, Collection<SystemFlow>>();
        }

        return new LinkedHashMap<FlowTechnologyType, Collection<SystemFlow>>(techMap);
    }
}
