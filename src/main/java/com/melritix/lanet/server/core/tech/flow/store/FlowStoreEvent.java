package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * An event of a flow store, passed to its {@link FlowStoreListener}s.
 */
@Immutable
public final class FlowStoreEvent {

    public enum Type {
        /**
         * Stores were mounted or unmounted, so the data the store can read has changed.
         */
        MOUNTS_CHANGED
    }

    private final Type type;

    public FlowStoreEvent(Type type) {
        ValidationUtils.checkNull(type);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "FlowStoreEvent[" + type + "]";
    }
}
