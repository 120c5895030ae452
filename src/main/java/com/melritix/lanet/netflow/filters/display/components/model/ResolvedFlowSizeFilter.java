package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An object representing a flow-size filter and its resolved properties.
 *
 */
@Immutable
public class ResolvedFlowSizeFilter implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    private final FlowSizeFilter.FlowSizeType flowSizeType;
    private final double minSize;
    private final double maxSize;

    /**
     * Both bounds must lie within 0..maximumValue, and minSize must not exceed maxSize. Any breach
     * throws IllegalArgumentException.
     */
    private ResolvedFlowSizeFilter(FlowSizeFilter.FlowSizeType flowSizeType, double minSize, double maxSize) {
        ValidationUtils.checkNull(flowSizeType);
        ValidationUtils.checkType(FlowSizeFilter.FlowSizeType.class, flowSizeType);

        // For byte counts the maximum is scaled by 1000; then the range properties are checked.
        this.flowSizeType = flowSizeType;
        // For BYTE_COUNT the limit is scaled by 1000 to match the factory's scaling; a maximum
        // size of 500 gives a limit of 500000. Other types use getMaximumSize() unchanged.
        double maximumValue = (this.flowSizeType == FlowSizeFilter.FlowSizeType.BYTE_COUNT) ? (double) (this.flowSizeType.getMaximumSize() * 1000L) :
                this.flowSizeType.getMaximumSize();

        if (minSize < 0) {
            throw new IllegalArgumentException("minSize is a negative value");
        }

        if (minSize > maximumValue) {
            throw new IllegalArgumentException("minSize exceeds the largest acceptable value");
        }

        if (maxSize < 0) {
            throw new IllegalArgumentException("maxSize is a negative value");
        }

        if (maxSize > maximumValue) {
            throw new IllegalArgumentException("maxSize exceeds the largest acceptable value");
        }

        // Equal bounds are accepted, giving a single-value range.
        if (minSize > maxSize) {
            throw new IllegalArgumentException("Unacceptable range: minSize exceeds maxSize");
        }

        this.minSize = minSize;
        this.maxSize = maxSize;
    }

    /**
     * Creates and returns a new instance from the supplied flow-size type, flow-size minimum value, and flow-size maximum value.
     *
     * @param flowSizeType  the flow-size type
     * @param minSize       the flow size minimum value
     * @param maxSize       the flow size maximum value
     * @return a new instance from the supplied flow-size type, flow-size minimum value, and flow-size maximum value
     */
    public static ResolvedFlowSizeFilter newInstance(FlowSizeFilter.FlowSizeType flowSizeType, double minSize, double maxSize) {
        return new ResolvedFlowSizeFilter(flowSizeType, minSize, maxSize);
    }

    /**
     * Creates and returns a new instance from the supplied flow-size filter object.
     *
     * @param flowSizeFilter the flow-filter settings
     * @return a new instance from the supplied flow-size filter object
     */
    public static ResolvedFlowSizeFilter newInstance(FlowSizeFilter flowSizeFilter) {
        ValidationUtils.checkNull(flowSizeFilter);

        // BYTE_COUNT bounds from the settings are multiplied by 1000 before validation, so 2 and 5
        // become 2000 and 5000. Other types pass through unchanged. The three-argument factory
        // does no scaling, so its arguments must already be in the scaled unit.
        if (flowSizeFilter.getFlowSizeType().equals(FlowSizeFilter.FlowSizeType.BYTE_COUNT))
            return new ResolvedFlowSizeFilter(flowSizeFilter.getFlowSizeType(), flowSizeFilter.getMinSize() * 1000L,
                    flowSizeFilter.getMaxSize() * 1000L);
        else
            return new ResolvedFlowSizeFilter(flowSizeFilter.getFlowSizeType(), flowSizeFilter.getMinSize(), flowSizeFilter.getMaxSize());
    }

    /**
     * Returns the flow-size type.
     *
     * @return the flow-size type
     */
    public FlowSizeFilter.FlowSizeType getFlowSizeType() {
        return flowSizeType;
    }

    /**
     * Returns the flow-size minimum value.
     *
     * @return the flow-size minimum value
     */
    public double getMinSize() {
        return minSize;
    }

    /**
     * Returns the flow-size maximum value.
     *
     * @return the flow-size maximum value
     */
    public double getMaxSize() {
        return maxSize;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && getClass().equals(obj.getClass())) {
            ResolvedFlowSizeFilter other = (ResolvedFlowSizeFilter) obj;
            // Bounds compare with exact double equality, with no tolerance.
            return flowSizeType.equals(other.getFlowSizeType()) &&
                    minSize == other.getMinSize() &&
                    maxSize == other.getMaxSize();
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 13 * hash + (flowSizeType != null ? flowSizeType.hashCode() : 0);
        // Folds the 64-bit double bit pattern into an int by XOR of its high and low halves, the
        // same as Double.hashCode.
        hash = 13 * hash + (int) (Double.doubleToLongBits(this.minSize) ^ (Double.doubleToLongBits(this.minSize) >>> 32));
        hash = 13 * hash + (int) (Double.doubleToLongBits(this.maxSize) ^ (Double.doubleToLongBits(this.maxSize) >>> 32));
        return hash;
    }
}
