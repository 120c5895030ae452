/*
 * Sorts a float reading into PASS, WARNING or FAIL using two bounds. In normal mode, readings
 * below the start bound pass, readings in the start-to-end band warn, and the rest fail. Reverse
 * mode flips this, so low readings fail and high ones pass.
 */
package com.melritix.lanet.server.core.tech.ipsla.dashboard.query.threshold;

public class BoundedThresholder implements IpslaThresholder<Float> {

    private final float startBound;
    private final float endBound;
    private final boolean isReverse;

    public BoundedThresholder(float startBound, float endBound) {
        this(startBound, endBound, false);
    }

    public BoundedThresholder(float startBound, float endBound, boolean isReverse) {
        this.startBound = startBound;
        this.endBound = endBound;
        this.isReverse = isReverse;
    }

    @Override
    public IpslaThreshold match(Float value) {
        // Equal bounds leave no warning band, so only an exact match passes: with bounds 5 and 5,
        // the reading 5 passes and 5.1 fails.
        if (startBound == endBound) {
            if (startBound == value) {
                return IpslaThreshold.PASS;
            } else {
                return IpslaThreshold.FAIL;
            }
        } else if (isReverse) {
            // With bounds 10 and 20, the reading 5 fails, 15 warns and 20 passes. NaN is caught
            // explicitly here and fails.
            if (value < startBound || value.isNaN()) {
                return IpslaThreshold.FAIL;
            } else if (value >= startBound && value < endBound) {
                return IpslaThreshold.WARNING;
            } else {
                return IpslaThreshold.PASS;
            }
        } else /* isNormal */ {
            // In normal mode NaN is false on both comparisons, so it falls through to FAIL.
            if (value < startBound) {
                return IpslaThreshold.PASS;
            } else if (value >= startBound && value < endBound) {
                return IpslaThreshold.WARNING;
            } else {
                return IpslaThreshold.FAIL;
            }
        }
    }

}
