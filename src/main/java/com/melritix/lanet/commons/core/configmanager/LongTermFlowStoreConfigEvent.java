/*
 * Carries a SampleBaseConfig for the long-term flow store as a java.util.EventObject. Both the
 * source and the config must be non-null, or construction ends with IllegalArgumentException. The
 * getter returns the stored config object as given.
 */
package com.melritix.lanet.commons.core.configmanager;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

/**
 *
 * Immutable event carrying the long-term flow store configuration.
 *
 */
@Immutable
public final class LongTermFlowStoreConfigEvent extends EventObject {
    private final SampleBaseConfig longTermFlowStoreConfig;

    public LongTermFlowStoreConfigEvent(Object source, SampleBaseConfig longTermFlowStoreConfig) {
        super(source);
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (longTermFlowStoreConfig == null) {
            throw new IllegalArgumentException("longTermFlowStoreConfig is null");
        }
        this.longTermFlowStoreConfig = longTermFlowStoreConfig;
    }

    public SampleBaseConfig getLongTermFlowStoreConfig() {
        return longTermFlowStoreConfig;
    }
}
