/*
 * Service contract that sets the netflow color mappings in one call taking all six mapping kinds
 * together, and that adds or removes ReplicateFlowColorMappingManagerListener streams.
 */
package com.melritix.lanet.remote.service;

import com.melritix.lanet.commons.topology.colormapping.ByteCountColorMappings;
import com.melritix.lanet.commons.topology.colormapping.DscpColorMappings;
import com.melritix.lanet.commons.topology.colormapping.IpAddressColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PerformanceColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PortColorMappings;
import com.melritix.lanet.commons.topology.colormapping.RateColorMappings;
import com.melritix.lanet.remote.listener.ReplicateFlowColorMappingManagerListener;

public interface FlowColorMappingManagerService
{
    /**
     * All six mapping sets travel in the same call, so a caller changing one kind still has to
     * supply arguments for the other five.
     */
    void setNetflowColorMappings(DscpColorMappings dscpColorMappings,
                                 PortColorMappings portColorMappings,
                                 IpAddressColorMappings ipAddressColorMappings,
                                 ByteCountColorMappings flowBytesThresholds,
                                 RateColorMappings rateThresholds,
                                 PerformanceColorMappings performanceColorMappings);

    void addStream(ReplicateFlowColorMappingManagerListener listener);

    void removeStream(ReplicateFlowColorMappingManagerListener listener);
}
