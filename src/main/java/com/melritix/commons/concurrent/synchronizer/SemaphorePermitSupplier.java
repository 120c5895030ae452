/*
 * Hands out a fresh SemaphorePermit from one semaphore on each get, so each call blocks until a
 * permit is free; the name labels the warning for an unreleased permit.
 */
package com.melritix.commons.concurrent.synchronizer;

import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

public final class SemaphorePermitSupplier implements Supplier<Permit> {
    public SemaphorePermitSupplier(Semaphore semaphore, String name) {
        if (semaphore == null) throw new IllegalArgumentException("semaphore is null");
        if (name == null) throw new IllegalArgumentException("name is null");
        this.semaphore = semaphore;
        this.name = name;
    }

    public Permit get() {
        return new SemaphorePermit(semaphore, name);
    }

    private final Semaphore semaphore;
    private final String name;
}
