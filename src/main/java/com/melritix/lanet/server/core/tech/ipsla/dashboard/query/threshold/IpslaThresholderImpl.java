/*
 * Checks a reading against a single bound and never returns FAIL. A reading on the allowed side
 * passes, and the bound itself counts as allowed. Anything else warns.
 */
package com.melritix.lanet.server.core.tech.ipsla.dashboard.query.threshold;

import com.melritix.commons.util.ValidationUtils;

public class IpslaThresholderImpl implements IpslaThresholder<Float> {

    private Float bound;
    private boolean isReverse;

    public IpslaThresholderImpl(Float bound) {
        this(bound, false);
    }

    public IpslaThresholderImpl(Float bound, boolean isReverse) {
        ValidationUtils.checkNull(bound);
        this.bound = bound;
        this.isReverse = isReverse;
    }

    @Override
    public IpslaThreshold match(Float value) {
        // With bound 50, normal mode passes 50 and warns at 50.5, while reverse mode passes 50 and
        // warns at 49. NaN fails either comparison and warns.
        boolean pass = isReverse ? (value >= bound) : (value <= bound);
        return pass ? IpslaThreshold.PASS : IpslaThreshold.WARNING;
    }
}
