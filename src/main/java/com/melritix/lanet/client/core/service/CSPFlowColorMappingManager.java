/*
 * Client-side FlowColorMappingManager that splits work between two collaborators. Listener
 * registration and every read go to the local manager, while setNetflowColorMappings goes only to
 * the remote one, so a set call here does not write to the local manager itself. Storing to file
 * is refused, and shutdown does nothing.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.remote.FlowColorMappingManagerRemote;
import com.melritix.lanet.commons.topology.colormapping.ByteCountColorMappings;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.DscpColorMappings;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.topology.colormapping.IpAddressColorMappings;
import com.melritix.lanet.commons.topology.colormapping.NFColorMappingMatchValues;
import com.melritix.lanet.commons.topology.colormapping.NetflowColorMappingStoreException;
import com.melritix.lanet.commons.topology.colormapping.NetflowColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PerformanceColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PortColorMappings;
import com.melritix.lanet.commons.topology.colormapping.RateColorMappings;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeListener;

import java.awt.Color;

public class CSPFlowColorMappingManager implements FlowColorMappingManager {

    private final FlowColorMappingManager local;
    private final FlowColorMappingManagerRemote remote;

    /**
     * Both collaborators are required; ValidationUtils.checkNull rejects either null before any
     * field is set.
     */
    public CSPFlowColorMappingManager(FlowColorMappingManager local, FlowColorMappingManagerRemote remote) {
        ValidationUtils.checkNull(local);
        ValidationUtils.checkNull(remote);

        this.remote = remote;
        this.local = local;
    }

    @Override
    public void addListener(NetflowColorMappingChangeListener listener) {
        this.local.addListener(listener);
    }

    @Override
    public void removeListener(NetflowColorMappingChangeListener listener) {
        this.local.removeListener(listener);
    }

    @Override
    public Color getColorForEntry(ColorMappingType type, NFColorMappingMatchValues entry) {
        // Colors come from the local manager only.
        return this.local.getColorForEntry(type, entry);
    }

    @Override
    public NetflowColorMappings getNetflowColorMappings() {
        return this.local.getNetflowColorMappings();
    }

    @Override
    public void setNetflowColorMappings(DscpColorMappings dscpColorMappings, PortColorMappings portColorMappings,
                                        IpAddressColorMappings ipAddressColorMappings,
                                        ByteCountColorMappings byteCountColorMappings,
                                        RateColorMappings rateColorMappings,
                                        PerformanceColorMappings performanceColorMappings) {
        // All six mapping groups go together in one remote call and none is applied locally here,
        // so getNetflowColorMappings keeps returning the local state.
        this.remote.setNetflowColorMappings(dscpColorMappings, portColorMappings,
                ipAddressColorMappings, byteCountColorMappings,
                rateColorMappings, performanceColorMappings);
    }

    @Override
    public void storeNetflowColorMappingToFile() throws NetflowColorMappingStoreException {
        // Always throws UnsupportedOperationException on the client.
        throw new UnsupportedOperationException("should not store netflow color mapping on the clientside");
    }

    @Override
    public void shutdown() {
        // do nothing
    }
}
