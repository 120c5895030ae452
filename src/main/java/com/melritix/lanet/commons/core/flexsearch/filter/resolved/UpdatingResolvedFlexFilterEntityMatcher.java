/*
 * Matches a serial and interface pair against one flex string while its resolved entities are
 * replaced as updates arrive. The manager creates it, registers it as a listener and delivers
 * updates for any flex string; the matcher swaps in the container only when the string is its own.
 * entityExists reads the current container under a shutdown guard. close hands the matcher back to
 * the manager, which releases its tracker permit.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.resolved;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.function.Predicate3;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;

@ThreadSafe
public class UpdatingResolvedFlexFilterEntityMatcher implements FlexFilterEntityMatcher, NewResolvedEntitiesContainerListener, AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final ResolvedFlexFilterEntityMatcherManager manager;

    private final String flexString;

    /**
     * Volatile so that a container swapped in by onNewResolvedEntities on one thread is seen by
     * entityExists on another; close sets it to null.
     */
    private volatile ResolvedEntitiesContainer resolvedEntitiesContainer;

    private final Predicate3<ResolvedEntitiesContainer, DeviceSerial, String> entityMatchPredicate;

    UpdatingResolvedFlexFilterEntityMatcher(
            String flexString,
            ResolvedEntitiesContainer resolvedEntitiesContainer,
            ResolvedFlexFilterEntityMatcherManager manager) {

        checkAllNull(flexString, resolvedEntitiesContainer, manager);

        this.flexString = flexString;
        this.resolvedEntitiesContainer = resolvedEntitiesContainer;
        // Without a custom rule, the default predicate from DefaultFlexFilterEntityMatchPredicate
        // is used.
        this.entityMatchPredicate = DefaultFlexFilterEntityMatchPredicate.getPredicate();
        this.manager = manager;
    }

    UpdatingResolvedFlexFilterEntityMatcher(
            String flexString,
            ResolvedEntitiesContainer resolvedEntitiesContainer,
            Predicate3<ResolvedEntitiesContainer, DeviceSerial, String> entityMatchPredicate,
            ResolvedFlexFilterEntityMatcherManager manager) {

        checkAllNull(flexString, resolvedEntitiesContainer, entityMatchPredicate, manager);

        this.flexString = flexString;
        this.resolvedEntitiesContainer = resolvedEntitiesContainer;
        this.entityMatchPredicate = entityMatchPredicate;
        this.manager = manager;
    }

    @Override
    public String getFlexString() {
        return flexString;
    }

    @Override
    public boolean entityExists(DeviceSerial serial, String interfaceName) {
        // Once acquire fails after close, this throws instead of testing a null container.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Matcher has been closed");
        }

        try {
            return entityMatchPredicate.test(resolvedEntitiesContainer, serial, interfaceName);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void onNewResolvedEntities(String flexString, ResolvedEntitiesContainer resolvedEntitiesContainer) {
        // Updates for other flex strings also reach this matcher and are ignored here.
        if (this.flexString.equals(flexString)) {
            this.resolvedEntitiesContainer = resolvedEntitiesContainer;
        }
    }

    @Override
    public void close() {
        // Only a call for which shutdownAndWait returns true releases the matcher through the
        // manager and drops the container.
        if (shutdownSynchronizer.shutdownAndWait()) {
            manager.releaseMatcher(this);

            this.resolvedEntitiesContainer = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Covers matchers that were never closed: logs a warning and closes so the manager
            // still gets the permit back; super.finalize runs even if close throws.
            if (!shutdownSynchronizer.isShutDown()) {
                LOGGER.warn("Please cleanup after yourself! Closing unclosed ResolvedFlexFilterEntityManager");

                close();
            }
        } finally {
            super.finalize();
        }
    }
}
