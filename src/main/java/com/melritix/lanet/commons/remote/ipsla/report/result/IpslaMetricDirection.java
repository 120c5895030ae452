/*
 * Lists the directions an IP SLA metric can have, each with a display label; NONE has an empty
 * label.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

public enum IpslaMetricDirection implements Labeled {

    NONE(""), SOURCE_TO_DEST("Source to Dest"), DEST_TO_SOURCE("Dest to Source");

    private final String displayName;

    IpslaMetricDirection(String displayName) {
        // Null labels are passed to checkNull when each constant is built.
        ValidationUtils.checkNull(displayName);
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }
}
