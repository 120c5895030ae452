/*
 * Models a flow end point whose topology vertex is a protocol or application name. The name string
 * serves as both vertex and label of ProtocolApplicationFlowSegmentEndPoint.
 * ProtocolApplicationNameFlowEndPoint adds only constructors to FlowEndPointImpl, and
 * ProtocolApplicationFlowEndPointBuilder gathers flow ids and related flow ids on a wrapped
 * FlowEndPointBuilderImpl until build() creates the end point from them.
 */
package com.melritix.lanet.commons.core.topology.netflow;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public class ProtocolApplicationNameFlowEndPoint extends FlowEndPointImpl<String> implements Serializable {

    /**
     * Takes one flow id and one related flow id.
     */
    public ProtocolApplicationNameFlowEndPoint(ProtocolApplicationFlowSegmentEndPoint protocolOrApplicationNameEndPoint, FlowSegmentEndPoint<?> connectedToEndPoint, UUID flowId, UUID relatedFlowId, String tooltipText) {
        super(protocolOrApplicationNameEndPoint, connectedToEndPoint, flowId, relatedFlowId, tooltipText);
    }

    /**
     * Takes collections of ids; ProtocolApplicationFlowEndPointBuilder.build() goes through this
     * constructor.
     */
    public ProtocolApplicationNameFlowEndPoint(ProtocolApplicationFlowSegmentEndPoint protocolOrApplicationNameEndPoint, FlowSegmentEndPoint<?> connectedToEndPoint, Collection<UUID> flowIds, Collection<UUID> relatedFlowIds, String tooltipText) {
        super(protocolOrApplicationNameEndPoint, connectedToEndPoint, flowIds, relatedFlowIds, tooltipText);
    }

    public static class ProtocolApplicationFlowSegmentEndPoint implements FlowSegmentEndPoint<String> {

        private final FlowSegmentEndPointImpl<String> protocolApplicationEndPoint;

        /**
         * Passing the same string twice makes label and vertex identical, e.g. "DNS" yields vertex
         * "DNS" and label "DNS".
         */
        public ProtocolApplicationFlowSegmentEndPoint(String protocolOrApplicationName) {
            this.protocolApplicationEndPoint = new FlowSegmentEndPointImpl<>(protocolOrApplicationName, protocolOrApplicationName);
        }

        @Override
        public String getTopologyVertex() {
            return protocolApplicationEndPoint.getTopologyVertex();
        }

        @Override
        public String getLabel() {
            return protocolApplicationEndPoint.getLabel();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj == null) || (this.getClass() != obj.getClass())) {
                return false;
            }
            final ProtocolApplicationFlowSegmentEndPoint other = (ProtocolApplicationFlowSegmentEndPoint) obj;

            // String.equals is case-sensitive, so names "HTTP" and "http" give end points that are
            // not equal.
            return this.getTopologyVertex().equals(other.getTopologyVertex());
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // With a wrapped hash of 12 this gives 67 * 7 + 12 = 481.
            hash = 67 * hash + Objects.hashCode(this.protocolApplicationEndPoint);
            return hash;
        }

        @Override
        public String toString() {
            // Since the label is the name itself, this prints the protocol or application name.
            return "ProtocolApplicationFlowSegmentEndPoint[label=" + this.getLabel() + "]";
        }
    }

    /**
     * Mutable collector whose add methods forward to the wrapped builder; the segment end point,
     * connected end point and tooltip are fixed at construction.
     */
    public static class ProtocolApplicationFlowEndPointBuilder implements FlowEndPointBuilder<String> {

        private final FlowEndPointBuilder<String> endPointBuilder;

        public ProtocolApplicationFlowEndPointBuilder(ProtocolApplicationFlowSegmentEndPoint protocolOrApplicationNameEndPoint, FlowSegmentEndPoint<?> connectedToEndPoint, String tooltipText) {
            this.endPointBuilder = new FlowEndPointImpl.FlowEndPointBuilderImpl<>(protocolOrApplicationNameEndPoint, connectedToEndPoint, tooltipText);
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
        public FlowEndPointSegmentEndPoints<String> getEndPoints() {
            return endPointBuilder.getEndPoints();
        }

        @Override
        public FlowSegmentEndPoint<String> getThisFlowSegmentEndPoint() {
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
        public String getTopologyVertex() {
            return endPointBuilder.getTopologyVertex();
        }

        @Override
        public String getLabel() {
            return endPointBuilder.getLabel();
        }


        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj == null) || (this.getClass() != obj.getClass())) {
                return false;
            }
            final ProtocolApplicationFlowEndPointBuilder other = (ProtocolApplicationFlowEndPointBuilder) obj;
            // Two builders are equal exactly when their wrapped builders are equal; no other state
            // of this class is compared.
            return this.endPointBuilder.equals(other.endPointBuilder);
        }

        @Override
        public int hashCode() {
            int hash = 3;
            // A wrapped hash of 0 gives 71 * 3 = 213.
            hash = 71 * hash + Objects.hashCode(this.endPointBuilder);
            return hash;
        }

        @Override
        public FlowEndPoint<String> build() {
            // The cast relies on getThisFlowSegmentEndPoint() returning the
            // ProtocolApplicationFlowSegmentEndPoint given to the constructor; the ids and tooltip
            // are taken from the wrapped builder when build() is called.
            return new ProtocolApplicationNameFlowEndPoint((ProtocolApplicationFlowSegmentEndPoint) getThisFlowSegmentEndPoint(), getConnectedToSegmentEndPoint(), getFlowIds(), getRelatedFlowIds(), getTooltipText());
        }

    }

}
