/*
 * Immutable per-unit options decoded from header flags, holding only whether the unit is
 * recovered.
 */
package com.melritix.epic.impl.v3;

import net.jcip.annotations.Immutable;

@Immutable
final class UnitOptions {
    /** flag indicating whether it is a recovered unit */
    private final boolean recovered;

    public UnitOptions(boolean recovered) {
        this.recovered = recovered;
    }

    public boolean isRecovered() {
        return recovered;
    }

    /**
     * Returns a new instance with the given flag; this object is unchanged.
     */
    public UnitOptions setRecovered(boolean recovered) {
        return new UnitOptions(recovered);
    }
}
