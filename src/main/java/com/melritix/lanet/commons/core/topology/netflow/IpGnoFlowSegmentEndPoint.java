/*
 * Describes a flow end point anchored on a network object that also carries the IP address seen
 * there and a list of IP mapping types. Vertex, label, connected end point, flow ids and tooltip
 * all come from a wrapped FlowEndPointImpl, and this class only adds the IP data beside it. The
 * nested builder collects flow ids and related flow ids one at a time on its own wrapped builder,
 * then build() hands everything to the collection-taking constructor. Equality and hashing look at
 * the wrapped end point only, so the IP address and mapping types play no part in them.
 */
package com.melritix.lanet.commons.core.topology.netflow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.mapping.IpMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class IpGnoFlowSegmentEndPoint implements FlowEndPoint<GenericNetworkObjectId>, Serializable {

    /**
     * Delegate that holds every FlowEndPoint value; each interface getter of this class forwards
     * to it.
     */
    private final FlowEndPoint<GenericNetworkObjectId> thisEndPoint;
    private final IpAddress ipAddress;
    /**
     * Never null: either an unmodifiable copy of the caller's types, or the shared empty list when
     * none were given.
     */
    private final List<IpMapping.Type> types;

    /**
     * Single-flow variant: one flow id and one related flow id are passed on to FlowEndPointImpl,
     * while ipAddress goes through ValidationUtils.checkNull before the delegate is made.
     */
    public IpGnoFlowSegmentEndPoint(GnoFlowSegmentEndPoint gnoEndPoint, IpAddress ipAddress, Collection<IpMapping.Type> types, FlowSegmentEndPoint<?> connectedToEndPoint, UUID flowId, UUID relatedFlowId, String tooltipText) {
        ValidationUtils.checkNull(ipAddress);
        this.thisEndPoint = new FlowEndPointImpl<>(gnoEndPoint, connectedToEndPoint, flowId, relatedFlowId, tooltipText);
        this.ipAddress = ipAddress;
        // Null and empty collections both end in the empty list; otherwise the copy keeps the
        // caller's order and duplicates, and later changes to the passed collection do not reach
        // this object.
        if ((types != null) && !types.isEmpty()) {
            this.types = Collections.unmodifiableList(new ArrayList<>(types));
        } else {
            this.types = Collections.emptyList();
        }
    }

    /**
     * Same as the single-flow constructor but passes whole collections of flow ids and related
     * flow ids to the delegate; the builder's build() uses this one.
     */
    public IpGnoFlowSegmentEndPoint(GnoFlowSegmentEndPoint gnoEndPoint, IpAddress ipAddress, Collection<IpMapping.Type> types, FlowSegmentEndPoint<?> connectedToEndPoint, Collection<UUID> flowIds, Collection<UUID> relatedFlowIds, String tooltipText) {
        ValidationUtils.checkNull(ipAddress);
        this.thisEndPoint = new FlowEndPointImpl<>(gnoEndPoint, connectedToEndPoint, flowIds, relatedFlowIds, tooltipText);
        this.ipAddress = ipAddress;
        if ((types != null) && !types.isEmpty()) {
            this.types = Collections.unmodifiableList(new ArrayList<>(types));
        } else {
            this.types = Collections.emptyList();
        }
    }

    @Override
    public GenericNetworkObjectId getTopologyVertex() {
        return thisEndPoint.getTopologyVertex();
    }

    @Override
    public String getLabel() {
        return thisEndPoint.getLabel();
    }

    @Override
    public FlowEndPointSegmentEndPoints<GenericNetworkObjectId> getEndPoints() {
        return thisEndPoint.getEndPoints();
    }

    @Override
    public FlowSegmentEndPoint<GenericNetworkObjectId> getThisFlowSegmentEndPoint() {
        return thisEndPoint.getThisFlowSegmentEndPoint();
    }

    @Override
    public FlowSegmentEndPoint<?> getConnectedToSegmentEndPoint() {
        return thisEndPoint.getConnectedToSegmentEndPoint();
    }

    @Override
    public Set<UUID> getFlowIds() {
        return thisEndPoint.getFlowIds();
    }

    @Override
    public Set<UUID> getRelatedFlowIds() {
        return thisEndPoint.getRelatedFlowIds();
    }

    @Override
    public String getTooltipText() {
        return thisEndPoint.getTooltipText();
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public List<IpMapping.Type> getTypes() {
        return types;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (this.getClass() != obj.getClass())) {
            return false;
        }
        final IpGnoFlowSegmentEndPoint other = (IpGnoFlowSegmentEndPoint) obj;

        // Only the delegate is compared, so two end points with equal delegates but different IP
        // addresses or types are equal; hashCode below matches this by also using the delegate
        // alone.
        return this.thisEndPoint.equals(other.thisEndPoint);
    }

    @Override
    public int hashCode() {
        return thisEndPoint.hashCode();
    }

    /**
     * Mutable builder: the end point data lives in a FlowEndPointBuilderImpl, while ipAddress and
     * types are fixed at construction; flow ids have to be added before build(), which reads them
     * from the wrapped builder.
     */
    public static class IpGnoFlowSegmentEndPointBuilder implements FlowEndPointBuilder<GenericNetworkObjectId> {

        private final FlowEndPointBuilder<GenericNetworkObjectId> endPointBuilder;
        private final IpAddress ipAddress;
        /**
         * Held as a set, so duplicate types collapse into one and their order is not kept; build()
         * turns this set into the end point's list in the set's iteration order.
         */
        private final Set<IpMapping.Type> types;

        public IpGnoFlowSegmentEndPointBuilder(GnoFlowSegmentEndPoint gnoEndPoint, FlowSegmentEndPoint<?> connectedToEndPoint, IpAddress ipAddress, Collection<IpMapping.Type> types, String tooltipText) {
            this.endPointBuilder = new FlowEndPointImpl.FlowEndPointBuilderImpl<>(gnoEndPoint, connectedToEndPoint, tooltipText);
            ValidationUtils.checkNull(ipAddress);
            this.ipAddress = ipAddress;
            if ((types != null) && !types.isEmpty()) {
                this.types = Collections.unmodifiableSet(new HashSet<>(types));
            } else {
                this.types = Collections.emptySet();
            }
        }

        @Override
        public void addFlowId(UUID flowId) {
            endPointBuilder.addFlowId(flowId);
        }

        @Override
        public void addRelatedFlowId(UUID relatedFlowId) {
            endPointBuilder.addRelatedFlowId(relatedFlowId);
        }

        @Override
        public FlowEndPointSegmentEndPoints<GenericNetworkObjectId> getEndPoints() {
            return endPointBuilder.getEndPoints();
        }

        @Override
        public FlowSegmentEndPoint<GenericNetworkObjectId> getThisFlowSegmentEndPoint() {
            return endPointBuilder.getThisFlowSegmentEndPoint();
        }

        @Override
        public FlowSegmentEndPoint<?> getConnectedToSegmentEndPoint() {
            return endPointBuilder.getConnectedToSegmentEndPoint();
        }

        @Override
        public Set<UUID> getFlowIds() {
            return endPointBuilder.getFlowIds();
        }

        @Override
        public Set<UUID> getRelatedFlowIds() {
            return endPointBuilder.getRelatedFlowIds();
        }

        @Override
        public String getTooltipText() {
            return endPointBuilder.getTooltipText();
        }

        @Override
        public GenericNetworkObjectId getTopologyVertex() {
            return endPointBuilder.getTopologyVertex();
        }

        @Override
        public String getLabel() {
            return endPointBuilder.getLabel();
        }

        /**
         * The builder exposes the IP address but has no getter for the types.
         */
        public IpAddress getIpAddress() {
            return ipAddress;
        }


        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj == null) || (this.getClass() != obj.getClass())) {
                return false;
            }
            final IpGnoFlowSegmentEndPointBuilder other = (IpGnoFlowSegmentEndPointBuilder) obj;

            return this.endPointBuilder.equals(other.endPointBuilder);
        }

        @Override
        public int hashCode() {
            // With a delegate hash of 10 this gives 53 * 5 + 10 = 275; a null delegate would give
            // 265, since Objects.hashCode maps null to 0.
            int hash = 5;
            hash = 53 * hash + Objects.hashCode(this.endPointBuilder);
            return hash;
        }

        @Override
        public FlowEndPoint<GenericNetworkObjectId> build() {
            // The cast relies on the wrapped builder returning the GnoFlowSegmentEndPoint that was
            // passed to this builder's constructor; flow ids, related flow ids, connected end
            // point and tooltip are read from the wrapped builder at this moment.
            return new IpGnoFlowSegmentEndPoint((GnoFlowSegmentEndPoint) endPointBuilder.getThisFlowSegmentEndPoint(), this.ipAddress, this.types, endPointBuilder.getConnectedToSegmentEndPoint(), endPointBuilder.getFlowIds(), endPointBuilder.getRelatedFlowIds(), endPointBuilder.getTooltipText());
        }

    }

}
