/*
 * Immutable recovered flag; setRecovered returns a new instance instead of changing this one.
 */
package com.melritix.epic.impl.v4;

import net.jcip.annotations.Immutable;

@Immutable
final class UnitOptions {
    private final boolean recovered;

    public UnitOptions(boolean recovered) {
        this.recovered = recovered;
    }

    public boolean isRecovered() {
        return recovered;
    }

    public UnitOptions setRecovered(boolean recovered) {
        return new UnitOptions(recovered);
    }
}
