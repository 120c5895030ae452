/*
 * Immutable flow segment joining two end points. It carries display data (color, thickness,
 * tooltip), traffic figures (bytes, bit rate, packets, flow count), and the sets of its own and
 * related flow ids. Construction goes through newInstance. Any end point given as a
 * FlowEndPointBuilder is resolved by calling build, and both id collections are copied into
 * unmodifiable sets. Equality covers end points, display data, id sets and duplicate id but no
 * traffic figures, and the hash code is computed lazily and then cached.
 */
package com.melritix.lanet.client.core.topology.netflow.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPointBuilder;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public class FlowSegmentImpl implements FlowSegment, Serializable {

    private final FlowSegmentEndPoint<?> fromEndPoint;
    private final FlowSegmentEndPoint<?> toEndPoint;
    private final Color color;
    private final Set<UUID> flowIds;
    private final Set<UUID> relatedFlowIds;
    private final float thickness;
    private final String tooltipText;
    /**
     * Part of equality, so two segments that agree on end points and display data but differ in
     * duplicateId are distinct.
     */
    private final int duplicateId;
    private final long bytes;
    private final float bitRate;
    /**
     * Boxed and not null-checked, so it may be null, unlike the primitive traffic figures.
     */
    private final Long packets;
    private final int numFlows;
    /**
     * Cached hash where 0 means not yet computed; volatile makes a value written by one thread
     * visible to others, and a race only recomputes the same number.
     */
    private volatile int hashCode = 0;


    private FlowSegmentImpl(
            final FlowSegmentEndPoint<?> fromEndPoint,
            final FlowSegmentEndPoint<?> toEndPoint,
            final Color color,
            final float thickness,
            final String tooltipText,
            final Collection<UUID> flowIds,
            final Collection<UUID> relatedFlowIds,
            final int duplicateId,
            final long bytes,
            final int numFlows,
            final float bitRate,
            final Long packets) {
        ValidationUtils.checkNull(fromEndPoint);
        ValidationUtils.checkNull(toEndPoint);
        ValidationUtils.checkNull(color);
        ValidationUtils.checkNull(tooltipText);
        ValidationUtils.checkNull(flowIds);
        ValidationUtils.checkNull(relatedFlowIds);
        // A builder is replaced by the end point it builds, so the segment holds the built result
        // rather than the builder; any other end point is stored as given.
        this.fromEndPoint = fromEndPoint instanceof FlowEndPointBuilder ? ((FlowEndPointBuilder<?>) fromEndPoint).build() : fromEndPoint;
        this.toEndPoint = toEndPoint instanceof FlowEndPointBuilder ? ((FlowEndPointBuilder<?>) toEndPoint).build() : toEndPoint;
        this.color = color;
        this.thickness = thickness;
        this.tooltipText = tooltipText;
        // Copying into a HashSet drops duplicate ids and detaches the segment from later changes
        // to the caller's collection; the unmodifiable wrapper blocks changes made through the
        // getters.
        this.flowIds = Collections.unmodifiableSet(new HashSet<UUID>(flowIds));
        this.relatedFlowIds = Collections.unmodifiableSet(new HashSet<UUID>(relatedFlowIds));
        this.duplicateId = duplicateId;
        this.bytes = bytes;
        this.numFlows = numFlows;
        this.bitRate = bitRate;
        this.packets = packets;
    }


    public static FlowSegmentImpl newInstance(
            final FlowSegmentEndPoint<?> fromEndPoint,
            final FlowSegmentEndPoint<?> toEndPoint,
            final Color color,
            final float thickness,
            final String tooltipText,
            final Collection<UUID> flowIds,
            final Collection<UUID> relatedFlowIds,
            final int duplicateId,
            final long bytes,
            final int numFlows,
            final float bitRate,
            final Long packets) {
        return new FlowSegmentImpl(fromEndPoint, toEndPoint, color, thickness, tooltipText, flowIds, relatedFlowIds, duplicateId, bytes, numFlows, bitRate, packets);
    }


    @Override
    public Set<UUID> getFlowIds() {
        return this.flowIds;
    }


    @Override
    public Set<UUID> getRelatedFlowIds() {
        return this.relatedFlowIds;
    }


    @Override
    public Color getColor() {
        return this.color;
    }


    @Override
    public FlowSegmentEndPoint<?> getFromEndPoint() {
        return this.fromEndPoint;
    }


    @Override
    public FlowSegmentEndPoint<?> getToEndPoint() {
        return this.toEndPoint;
    }


    @Override
    public float getThickness() {
        return this.thickness;
    }


    @Override
    public String getTooltipText() {
        return this.tooltipText;
    }


    @Override
    public int getDuplicateId() {
        return this.duplicateId;
    }


    @Override
    public boolean equals(final Object obj) {
        // Anything that is not a FlowSegmentImpl, including null, gives false. Bytes, bit rate,
        // flow count and packets are not compared, so segments that differ only in traffic totals
        // are equal.
        if (obj instanceof FlowSegmentImpl) {
            final FlowSegmentImpl other = (FlowSegmentImpl) obj;
            return this.fromEndPoint.equals(other.getFromEndPoint())
                    && this.toEndPoint.equals(other.getToEndPoint())
                    && this.color.equals(other.getColor())
                    && this.thickness == other.getThickness()
                    && this.tooltipText.equals(other.getTooltipText())
                    && this.flowIds.equals(other.getFlowIds())
                    && this.relatedFlowIds.equals(other.getRelatedFlowIds())
                    && this.duplicateId == other.getDuplicateId();
        }
        return false;
    }


    /**
     * Uses a subset of the fields that equals compares (relatedFlowIds is left out), so equal
     * segments still hash alike. The value starts at 7, and each step multiplies by 53 and adds
     * the next field's hash; for example, after the color step it is 53*7 + colorHash = 371 +
     * colorHash. Int overflow wraps silently.
     */
    private int generateHashCode() {
        int hash = 7;
        hash = 53 * hash + (this.color != null ? this.color.hashCode() : 0);
        hash = 53 * hash + (this.flowIds != null ? this.flowIds.hashCode() : 0);
        hash = 53 * hash + Float.floatToIntBits(this.thickness);
        hash = 53 * hash + (this.tooltipText != null ? this.tooltipText.hashCode() : 0);
        hash = 53 * hash + duplicateId;
        hash = 53 * hash + (this.fromEndPoint != null ? this.fromEndPoint.hashCode() : 0);
        hash = 53 * hash + (this.toEndPoint != null ? this.toEndPoint.hashCode() : 0);
        return hash;
    }


    @Override
    public int hashCode() {
        // If the computed hash happens to be 0, it is recomputed on each call; the result is still
        // correct.
        if (this.hashCode == 0) {
            hashCode = generateHashCode();
        }
        return hashCode;
    }


    @Override
    public long getBytes() {
        return this.bytes;
    }


    @Override
    public float getBitRate() {
        return this.bitRate;
    }


    @Override
    public int getNumFlows() {
        return this.numFlows;
    }


    @Override
    public Long getPackets() {
        return this.packets;
    }


    @Override
    public String toString() {
        // relatedFlowIds is not included in the text.
        return "FlowSegmentImpl [fromEndPoint=" + fromEndPoint + ", toEndPoint=" + toEndPoint + ", color=" + color + ", flowIds=" + flowIds + ", thickness=" + thickness
                + ", tooltipText=" + tooltipText + ", duplicateId=" + duplicateId + ", bytes=" + bytes + ", bitRate=" + bitRate + ", numFlows=" + numFlows + ", packets=" + packets + "]";
    }

}
