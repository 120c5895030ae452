/*
 * Describes one leg of an analyzed path between two endpoints, carrying a single flow ID and
 * taking its color from a supplied resolver. Traffic figures are not tracked: bytes, bit rate,
 * flow count and duplicate ID are zero, packets is null and the tooltip is empty. Identity rests
 * on the two endpoints alone, with the hash computed once at construction.
 */
package com.melritix.lanet.client.core.topology.netflow.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.ColorResolver;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class PathAnalysisFlowSegment implements FlowSegment, Serializable {

    private final Set<UUID> flowUuids;
    private final Set<UUID> relatedFlowUuids;
    private final FlowSegmentEndPoint<?> fromEndPoint;
    private final FlowSegmentEndPoint<?> toEndPoint;
    private final ColorResolver colorResolver;
    /**
     * Computed once from the final endpoint fields and returned by hashCode without recomputation.
     */
    private final int hashCode;

    public PathAnalysisFlowSegment(UUID flowUuid, FlowSegmentEndPoint<?> fromEndPoint, FlowSegmentEndPoint<?> toEndPoint, ColorResolver colorResolver) {
        ValidationUtils.checkNull(flowUuid);
        ValidationUtils.checkNull(fromEndPoint);
        ValidationUtils.checkNull(toEndPoint);
        ValidationUtils.checkNull(colorResolver);

        // The flow ID set holds exactly one element and cannot be modified; the related set is the
        // same object, so both getters return that single ID.
        this.flowUuids = Collections.singleton(flowUuid);
        this.relatedFlowUuids = flowUuids;
        this.fromEndPoint = fromEndPoint;
        this.toEndPoint = toEndPoint;
        this.colorResolver = colorResolver;
        // Runs last, after both endpoints are assigned, because generateHashCode reads them.
        this.hashCode = this.generateHashCode();
    }

    @Override
    public Set<UUID> getFlowIds() {
        return flowUuids;
    }

    @Override
    public Set<UUID> getRelatedFlowIds() {
        return relatedFlowUuids;
    }

    @Override
    public Color getColor() {
        // The resolver is asked on every call rather than once, so the color follows whatever it
        // returns at that moment.
        return colorResolver.getColor();
    }

    @Override
    public FlowSegmentEndPoint<?> getFromEndPoint() {
        return fromEndPoint;
    }

    @Override
    public FlowSegmentEndPoint<?> getToEndPoint() {
        return toEndPoint;
    }

    @Override
    public float getThickness() {
        return 20;
    }

    @Override
    public String getTooltipText() {
        return "";
    }

    @Override
    public int getDuplicateId() {
        return 0;
    }

    @Override
    public long getBytes() {
        return 0;
    }

    @Override
    public float getBitRate() {
        return 0;
    }

    @Override
    public int getNumFlows() {
        return 0;
    }

    @Override
    public Long getPackets() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires an exact class match, so a subclass instance is never equal to this one. Flow
        // ID and resolver are not compared, so segments for different flows between the same
        // endpoints are equal.
        if ((obj == null) || (this.getClass() != obj.getClass())) {
            return false;
        } else {
            final PathAnalysisFlowSegment other = (PathAnalysisFlowSegment) obj;
            return this.getFromEndPoint().equals(other.getFromEndPoint()) && this.getToEndPoint().equals(other.getToEndPoint());
        }
    }

    private int generateHashCode() {
        int hash = 5;
        // With endpoint hashes a and b the result is 37 * (37 * 5 + a) + b; for example, a = 1 and
        // b = 2 give 37 * 186 + 2 = 6884.
        hash = 37 * hash + Objects.hashCode(this.fromEndPoint);
        hash = 37 * hash + Objects.hashCode(this.toEndPoint);
        return hash;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }
}
