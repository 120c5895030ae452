package com.melritix.lanet.server.core.topology.webui;

/**
 * TopologyExecutionTask may call cancel() from another thread while produce() is running, so
 * implementations must tolerate that overlap.
 */
public interface TopologyProducer {
    /**
     * Produces the topology data.  If a 'cancel' has been requested on this producer, the
     * implementation of the producer should stop collecting as soon as possible and
     * return a potentially partially complete result.
     *
     * @param arguments Parameters used for producing query
     * @return the topology data
     */
    TopologyData produce(WebUiTopologyQueryParams arguments);

    /**
     * Stops this producer from collecting data.
     */
    void cancel();

}
