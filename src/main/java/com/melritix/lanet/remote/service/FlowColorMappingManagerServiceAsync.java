/*
 * Callback counterpart of FlowColorMappingManagerService: the same six color mapping arguments and
 * the same listener methods, each with an AsyncCallback<Void> at the end.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.topology.colormapping.ByteCountColorMappings;
import com.melritix.lanet.commons.topology.colormapping.DscpColorMappings;
import com.melritix.lanet.commons.topology.colormapping.IpAddressColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PerformanceColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PortColorMappings;
import com.melritix.lanet.commons.topology.colormapping.RateColorMappings;
import com.melritix.lanet.remote.listener.ReplicateFlowColorMappingManagerListener;

public interface FlowColorMappingManagerServiceAsync
{
    /**
     * Argument order matches the synchronous setNetflowColorMappings with the callback added last;
     * keep both signatures in step when a mapping kind is added or removed.
     */
    void setNetflowColorMappings(DscpColorMappings dscpColorMappings,
                                 PortColorMappings portColorMappings,
                                 IpAddressColorMappings ipAddressColorMappings,
                                 ByteCountColorMappings flowBytesThresholds,
                                 RateColorMappings rateThresholds,
                                 PerformanceColorMappings performanceColorMappings,
                                 AsyncCallback<Void> callback);

    /**
     * Takes the same listener type as the synchronous addStream, so both forms register the same
     * kind of object.
     */
    void addStream(ReplicateFlowColorMappingManagerListener listener, AsyncCallback<Void> callback);

    void removeStream(ReplicateFlowColorMappingManagerListener listener, AsyncCallback<Void> callback);
}
