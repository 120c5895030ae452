package com.melritix.lanet.commons.core.topology.netflow;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A FlowSegmentEndPoint implementation.
 *
 * @param <T> The type of the topology vertex that this flow segment endpoint represents, usually either a device or interface, but it could be some
 *             other kind of object.
 */
@Immutable
public class FlowSegmentEndPointImpl<T> implements FlowSegmentEndPoint<T> {
    private final T topologyVertex;
    private final String label;

    private volatile int hashCode = 0;

    /**
     * Constructor.
     *
     * @param topologyVertex The topology vertex associated with this flow segment endpoint
     * @param label The label for this flow segment endpoint
     */
    public FlowSegmentEndPointImpl(T topologyVertex, String label) {
        ValidationUtils.checkNull(topologyVertex);
        ValidationUtils.checkNull(label);

        this.topologyVertex = topologyVertex;
        this.label = label;
    }

    @Override
    public T getTopologyVertex() {
        return this.topologyVertex;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final FlowSegmentEndPointImpl<T> other = (FlowSegmentEndPointImpl<T>) obj;
        // Only the topology vertex is compared. Two endpoints with the same vertex but different
        // labels are equal.
        if (!Objects.equals(this.topologyVertex, other.topologyVertex)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
		// Zero means the hash has not been computed yet. Since the vertex is final, recomputing
		// gives the same value.
		if (this.hashCode == 0) {
			int hash = 7;
			// Result is 329 + h(topologyVertex). The label is left out, consistent with equals.
			hash = 47 * hash + Objects.hashCode(this.topologyVertex);
			this.hashCode = hash;
		}
		return this.hashCode;
    }

    @Override
    public String toString() {
        return "FlowSegmentEndPointImpl[" +
                "topologyVertex=" + getTopologyVertex().toString() +
                ", label=" + getLabel() +
                "]";
    }
}
