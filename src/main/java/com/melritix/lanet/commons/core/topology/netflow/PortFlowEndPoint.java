/*
 * Models a flow end point whose topology vertex is a port number. PortFlowEndPoint adds nothing to
 * FlowEndPointImpl beyond fixing the segment end point type it accepts. PortFlowSegmentEndPoint
 * wraps an Integer port and a label, and PortFlowEndPointBuilder gathers flow ids on a wrapped
 * FlowEndPointBuilderImpl before build() turns them into a PortFlowEndPoint through the
 * collection-taking constructor.
 */
package com.melritix.lanet.commons.core.topology.netflow;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public class PortFlowEndPoint extends FlowEndPointImpl<Integer> implements Serializable {

    /**
     * Single-flow form taking one flow id and one related flow id.
     */
    public PortFlowEndPoint(PortFlowSegmentEndPoint portEndPoint, FlowSegmentEndPoint<?> connectedToEndPoint, UUID flowId, UUID relatedFlowId, String tooltipText) {
        super(portEndPoint, connectedToEndPoint, flowId, relatedFlowId, tooltipText);
    }

    /**
     * Multi-flow form taking collections of ids; PortFlowEndPointBuilder.build() goes through this
     * constructor.
     */
    public PortFlowEndPoint(PortFlowSegmentEndPoint portEndPoint, FlowSegmentEndPoint<?> connectedToEndPoint, Collection<UUID> flowIds, Collection<UUID> relatedFlowIds, String tooltipText) {
        super(portEndPoint, connectedToEndPoint, flowIds, relatedFlowIds, tooltipText);
    }

    public static class PortFlowSegmentEndPoint implements FlowSegmentEndPoint<Integer> {

        /**
         * The int port is boxed to Integer when the wrapped end point is made; the label is stored
         * beside it.
         */
        private final FlowSegmentEndPointImpl<Integer> portEndPoint;

        public PortFlowSegmentEndPoint(int portNumber, String label) {
            this.portEndPoint = new FlowSegmentEndPointImpl<>(portNumber, label);
        }

        @Override
        public Integer getTopologyVertex() {
            return portEndPoint.getTopologyVertex();
        }

        @Override
        public String getLabel() {
            return portEndPoint.getLabel();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj == null) || (this.getClass() != obj.getClass())) {
                return false;
            }
            final PortFlowSegmentEndPoint other = (PortFlowSegmentEndPoint) obj;

            // Ports are compared by Integer value, so two segment end points for the same port
            // with different labels are equal.
            return this.getTopologyVertex().equals(other.getTopologyVertex());
        }

        @Override
        public int hashCode() {
            // The hash starts at 7, so a wrapped end point hashing to 4 gives 67 * 7 + 4 = 473.
            int hash = 7;
            hash = 67 * hash + Objects.hashCode(this.portEndPoint);
            return hash;
        }

        @Override
        public String toString() {
            // Only the label is shown; the port number does not appear in the text.
            return "PortFlowSegmentEndPoint[label=" + this.getLabel() + "]";
        }
    }

    /**
     * Collects flow ids and related flow ids one at a time; the segment end point, connected end
     * point and tooltip are fixed when the builder is made.
     */
    public static class PortFlowEndPointBuilder implements FlowEndPointBuilder<Integer> {

        private final FlowEndPointBuilder<Integer> endPointBuilder;

        public PortFlowEndPointBuilder(PortFlowSegmentEndPoint portEndPoint, FlowSegmentEndPoint<?> connectedToEndPoint, String tooltipText) {
            this.endPointBuilder = new FlowEndPointImpl.FlowEndPointBuilderImpl<>(portEndPoint, connectedToEndPoint, tooltipText);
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
        public FlowEndPointSegmentEndPoints<Integer> getEndPoints() {
            return endPointBuilder.getEndPoints();
        }

        @Override
        public FlowSegmentEndPoint<Integer> getThisFlowSegmentEndPoint() {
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
        public Integer getTopologyVertex() {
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
            final PortFlowEndPointBuilder other = (PortFlowEndPointBuilder) obj;
            // Two builders are equal exactly when their wrapped builders are equal.
            return this.endPointBuilder.equals(other.endPointBuilder);
        }

        @Override
        public int hashCode() {
            // For example, a wrapped builder hashing to 9 gives 71 * 3 + 9 = 222.
            int hash = 3;
            hash = 71 * hash + Objects.hashCode(this.endPointBuilder);
            return hash;
        }

        @Override
        public FlowEndPoint<Integer> build() {
            // Reads back through this builder's own getters, which forward to the wrapped builder;
            // the cast relies on the wrapped builder returning the PortFlowSegmentEndPoint given
            // to the constructor.
            return new PortFlowEndPoint((PortFlowSegmentEndPoint) getThisFlowSegmentEndPoint(), getConnectedToSegmentEndPoint(), getFlowIds(), getRelatedFlowIds(), getTooltipText());
        }

    }

}
