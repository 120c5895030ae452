/*
 * Supplies one shared permit whose release does nothing, for callers that need a permit without
 * any real limit.
 */
package com.melritix.commons.concurrent.synchronizer;

import java.util.function.Supplier;

public final class NullPermitSupplier implements Supplier<Permit> {
    public Permit get() {
        return PERMIT;
    }

    private static final Permit PERMIT = new Permit() {
        public void release() {
        }
    };
}
