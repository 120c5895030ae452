package com.melritix.lanet.commons.core.topology.netflow;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * Represents the endpoint of a flow, whether it is a source or a destination.
 *
 * @param <T> The type of the topology vertex that this flow endpoint represents, usually either a device or interface, but it could be some other
 *             kind of object.
 */
@Immutable
public class FlowEndPointImpl<T> implements FlowEndPoint<T>, Serializable {

    private final FlowEndPointSegmentEndPoints<T> endPoints;
    private final Set<UUID> flowIdSet;
    private final Set<UUID> relatedFlowIdSet;
    private final String tooltipText;

	/**
	 * Zero means the hash has not been computed yet. Racing threads compute the same value from
	 * final fields. A hash that really is 0 is recomputed on every call.
	 */
	private volatile int hashCode = 0;

    /**
     * Creates a new FlowEndPoint with the specified details.
     *
     * @param thisEndPoint The topology vertex associated with this end point (the source of a path segment)
     * @param connectedToEndPoint The topology vertex that thisEndPoint is connected to (the destination of the path segment)
     * @param flowId the ID of a flow that terminates at this endpoint
     * @param relatedFlowId the ID of a flow relevant to this endpoint
     * @param tooltipText the tooltip text that should be displayed for this flow end point
     */
    public FlowEndPointImpl(FlowSegmentEndPoint<T> thisEndPoint, FlowSegmentEndPoint<?> connectedToEndPoint, UUID flowId, UUID relatedFlowId, String tooltipText) {
        // A non-null id becomes a one-element list. A null id becomes null, which the other
        // constructor turns into an empty set.
        this(thisEndPoint, connectedToEndPoint, flowId != null ? Arrays.asList(flowId) : null, relatedFlowId != null ? Arrays.asList(relatedFlowId) : null, tooltipText);
    }

    /**
     * Creates a new FlowEndPoint with the specified details.
     *
     * @param thisEndPoint The topology vertex associated with this end point (the source of a path segment)
     * @param connectedToEndPoint The topology vertex that thisEndPoint is connected to (the destination of the path segment)
     * @param flowIds the set of IDs of flows that terminate at this endpoint
     * @param relatedFlowIds the set of IDs of flows relevant to this endpoint
     * @param tooltipText the tooltip text that should be displayed for this flow end point
     */
    public FlowEndPointImpl(FlowSegmentEndPoint<T> thisEndPoint, FlowSegmentEndPoint<?> connectedToEndPoint, Collection<UUID> flowIds, Collection<UUID> relatedFlowIds, String tooltipText) {
        ValidationUtils.checkNull(thisEndPoint);
        ValidationUtils.checkNull(connectedToEndPoint);
        ValidationUtils.checkNull(tooltipText);

        this.endPoints = new FlowEndPointSegmentEndPoints<T>(thisEndPoint, connectedToEndPoint);
        if (flowIds != null) {
            // Copying into a LinkedHashSet drops duplicates and keeps the caller's iteration
            // order. Later changes to the passed collection do not reach this object.
            this.flowIdSet = new LinkedHashSet<UUID>(flowIds);
        } else {
            // A null collection gives an immutable empty set, so getFlowIds never returns null.
            this.flowIdSet = Collections.emptySet();
        }
        if (relatedFlowIds != null) {
            this.relatedFlowIdSet = new LinkedHashSet<UUID>(relatedFlowIds);
        } else {
            this.relatedFlowIdSet = Collections.emptySet();
        }
        this.tooltipText = tooltipText != null ? tooltipText : "";
    }

    @Override
    public T getTopologyVertex() {
        return getThisFlowSegmentEndPoint().getTopologyVertex();
    }

    @Override
    public String getLabel() {
        return getThisFlowSegmentEndPoint().getLabel();
    }

    @Override
    public FlowEndPointSegmentEndPoints<T> getEndPoints() {
        return this.endPoints;
    }

    @Override
    public FlowSegmentEndPoint<T> getThisFlowSegmentEndPoint() {
        return this.endPoints.getFlowEndPoint();
    }

    @Override
    public FlowSegmentEndPoint<?> getConnectedToSegmentEndPoint() {
        return this.endPoints.getConnectedToEndPoint();
    }

    @Override
    public Set<UUID> getFlowIds() {
        return flowIdSet;
    }

    @Override
    public Set<UUID> getRelatedFlowIds() {
        return relatedFlowIdSet;
    }

    @Override
    public String getTooltipText() {
        return this.tooltipText;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || (!getClass().equals(obj.getClass()))) {
            return false;
        }

        final FlowEndPointImpl<?> other = (FlowEndPointImpl<?>) obj;
        // Only the endpoint pair is compared. Flow ids, related ids and tooltip are ignored, so
        // endpoints with different flows but the same pair are equal.
        return this.endPoints.equals(other.endPoints);
    }

    @Override
    public int hashCode() {
		// Result is 329 + h(endPoints), matching the fields used by equals.
		if (this.hashCode == 0) {
			int hash = 7;
			hash = 47 * hash + Objects.hashCode(this.endPoints);
			this.hashCode = hash;
		}
		return this.hashCode;
    }

    /**
     * Builder implementation.
     *
     * @param <T> The type of the topology vertex that this flow endpoint represents, usually either a device or interface, but it could be some other
     *             kind of object.
     */
    public static class FlowEndPointBuilderImpl<T> implements FlowEndPointBuilder {

        private final FlowEndPointSegmentEndPoints<T> endPoints;
        private final Set<UUID> flowIdSet;
        private final Set<UUID> relatedFlowIdSet;
        private final String tooltipText;

        /**
         * Creates a new FlowEndPoint.
         *
         * @param thisEndPoint The topology vertex associated with this end point (the source of a path segment)
         * @param connectedToEndPoint The topology vertex that thisEndPoint is connected to (the destination of the path segment)
         * @param tooltipText the tooltip text that should be displayed for this flow end point
         */
        public FlowEndPointBuilderImpl(FlowSegmentEndPoint<T> thisEndPoint, FlowSegmentEndPoint<?> connectedToEndPoint, String tooltipText) {
            ValidationUtils.checkNull(thisEndPoint);
            ValidationUtils.checkNull(connectedToEndPoint);
            ValidationUtils.checkNull(tooltipText);

            this.endPoints = new FlowEndPointSegmentEndPoints<T>(thisEndPoint, connectedToEndPoint);
            // The builder's sets are plain HashSets and are returned live by the getters. build()
            // copies them, so ids added after build() do not reach an already built endpoint.
            this.flowIdSet = new HashSet<UUID>();
            this.relatedFlowIdSet = new HashSet<UUID>();
            this.tooltipText = tooltipText;
        }

        @Override
        public FlowEndPointSegmentEndPoints<T> getEndPoints() {
            return this.endPoints;
        }

        @Override
        public FlowSegmentEndPoint<T> getThisFlowSegmentEndPoint() {
            return getEndPoints().getFlowEndPoint();
        }

        @Override
        public FlowSegmentEndPoint<?> getConnectedToSegmentEndPoint() {
            return getEndPoints().getConnectedToEndPoint();
        }

        @Override
        public Set<UUID> getFlowIds() {
            return this.flowIdSet;
        }

        @Override
        public Set<UUID> getRelatedFlowIds() {
            return this.relatedFlowIdSet;
        }

        @Override
        public String getTooltipText() {
            return this.tooltipText;
        }

        @Override
        public T getTopologyVertex() {
            return getThisFlowSegmentEndPoint().getTopologyVertex();
        }

        @Override
        public String getLabel() {
            return getThisFlowSegmentEndPoint().getLabel();
        }

        @Override
        public void addFlowId(UUID flowId) {
            // Adding an id that is already present leaves the set unchanged.
            flowIdSet.add(flowId);
        }

        @Override
        public void addRelatedFlowId(UUID relatedFlowId) {
            relatedFlowIdSet.add(relatedFlowId);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || (!getClass().equals(obj.getClass()))) {
                return false;
            }

            final FlowEndPointBuilderImpl<?> other = (FlowEndPointBuilderImpl<?>) obj;
            return this.endPoints.equals(other.endPoints);
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // Same formula as FlowEndPointImpl. A builder and the endpoint it builds hash alike
            // but are never equal, because equals requires the exact class.
            hash = 47*hash + Objects.hashCode(this.endPoints);
            return hash;
        }

        @Override
        public FlowEndPoint<T> build() {
            // Iteration order of the built sets comes from the HashSets here, not from the order
            // in which ids were added.
            return new FlowEndPointImpl<T>(getThisFlowSegmentEndPoint(), getConnectedToSegmentEndPoint(), flowIdSet, relatedFlowIdSet, tooltipText);
        }
    }
}
