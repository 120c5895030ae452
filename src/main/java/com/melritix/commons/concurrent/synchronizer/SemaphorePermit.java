/*
 * Takes one permit from a semaphore when constructed and gives it back at most once, either
 * through release or through a CleanerTask registered with SharedCleaner for this object, which
 * also logs a warning naming the permit. Both paths share one AtomicBoolean, so whichever flips it
 * first returns the permit and the other does nothing.
 */
package com.melritix.commons.concurrent.synchronizer;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.lang.SharedCleaner;
import com.melritix.commons.util.ValidationUtils;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SemaphorePermit implements Permit {
    private static final Logger LOGGER = LogManager.getLogger();

    public SemaphorePermit(Semaphore semaphore, String name) {
        ValidationUtils.checkNull(semaphore);
        ValidationUtils.checkNull(name);
        this.semaphore = semaphore;
        // Registration comes after the acquire, so the cleanup task only ever covers a permit that
        // was actually taken.
        ThreadUtils.acquireUninterruptibly(semaphore);
        // The task receives the fields directly and is a static class, so it holds no reference
        // back to this permit object.
        SharedCleaner.register(this, new CleanerTask(semaphore, name, released));
    }

    public void release() {
        // A second call finds the flag already set and returns nothing to the semaphore, so
        // repeated releases cannot inflate its count.
        if (released.compareAndSet(false, true)) {
            semaphore.release();
        }
    }

    private static class CleanerTask implements Runnable {
        private final Semaphore semaphore;
        private final String name;
        private final AtomicBoolean released;

        public CleanerTask(Semaphore semaphore, String name, AtomicBoolean released) {
            ValidationUtils.checkNull(semaphore);
            ValidationUtils.checkNull(name);
            ValidationUtils.checkNull(released);
            this.semaphore = semaphore;
            this.name = name;
            this.released = released;
        }

        public void run() {
            // Shares the permit's flag: if release already ran, this does nothing; otherwise it
            // warns and returns the permit itself.
            if (released.compareAndSet(false, true)) {
                LOGGER.warn(String.format("releasing unreleased permit for \"%s\"", name));
                semaphore.release();
            }
        }
    }

    private final Semaphore semaphore;
    private final AtomicBoolean released = new AtomicBoolean();
}
