/*
 * Records IDs per type and notifies listeners only the first time an ID is seen for its type. Each
 * type has its own set, guarded by objectLock. addVxxId changes the set while holding the lock,
 * and it fires the event after the lock is released.
 */
package com.melritix.lanet.common.core.vpn;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.vrf.VxxIdType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

/**
 * Default {@link VxxIdCollector} implementation.
 */
public class VxxIdCollectorImpl implements VxxIdCollector {

    /**
     * The dispatcher is built with the shared serial event executor. Listeners are reached only
     * through its dispatching proxy.
     */
    private final EventDispatcher<VxxIdCollectorListener> eventDispatcher
            = new EventDispatcher<>(VxxIdCollectorListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    private final Object objectLock = new Object();

    @GuardedBy("objectLock")
    private final Map<VxxIdType, Set<Integer>> vxxIds;

    /**
     * An empty set is created for every VxxIdType up front, so get(type) in addVxxId finds a set
     * for any non-null type.
     */
    public VxxIdCollectorImpl() {
        synchronized (objectLock) {
            vxxIds = new HashMap<>();
            for (VxxIdType type : VxxIdType.values()) {
                vxxIds.put(type, new HashSet<>());
            }
        }
    }

    @Override
    public void addVxxId(final int vxxId, final VxxIdType type) {
        final boolean added;
        synchronized (objectLock) {
            // Set.add returns false for a duplicate, so adding 7 twice as the same type fires one
            // event. The same number under another type is a separate entry and fires again.
            added = vxxIds.get(type).add(vxxId);
        }
        if (added) {
            // Runs after the lock is released, so slow listener work does not block other callers
            // of addVxxId.
            eventDispatcher.getDispatchingProxy().vxxIdAdded(vxxId, type);
        }
    }

    @Override
    public void addVxxIdCollectorListener(final VxxIdCollectorListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.addListener(listener);
    }

    @Override
    public void removeVxxIdCollectorListener(final VxxIdCollectorListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.removeListener(listener);
    }
}
