package com.melritix.lanet.commons.core.topology.netflow;

import java.util.UUID;

/**
 * Builder for {@link FlowEndPoint}.
 *
 * @param <T> The type of the topology vertex that this flow endpoint represents, usually either a device or interface, but it could be some other
 *             kind of object.
 */
public interface FlowEndPointBuilder<T> extends FlowEndPoint<T> {

    /**
     * Add an ID of a flow that terminates at this flow endpoint.
     * @param flowId the ID of an individual flow
     */
    public void addFlowId(UUID flowId);

    /**
     * Add the ID of a related flow.
     * @param relatedFlowId the ID of a related flow
     */
    public void addRelatedFlowId(UUID relatedFlowId);

    /**
     * Returns the {@link FlowEndPoint} from this builder.
     *
     * @return a properly constructed {@link FlowEndPoint} object
     */
    public FlowEndPoint<T> build();
}
