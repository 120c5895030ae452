package com.melritix.lanet.commons.core.configmanager;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

/**
 * Carries the new flow store sample base config to listeners. Neither the source nor the config may be
 * null.
 */
@Immutable
public final class FlowStoreSampleBaseConfigEvent extends EventObject {

    private final SampleBaseConfig flowStoreSampleBaseConfig;

    public FlowStoreSampleBaseConfigEvent(Object source, SampleBaseConfig flowStoreSampleBaseConfig) {
        super(source);
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (flowStoreSampleBaseConfig == null) {
            throw new IllegalArgumentException("flowStoreSampleBaseConfig is null");
        }
        this.flowStoreSampleBaseConfig = flowStoreSampleBaseConfig;
    }

    public SampleBaseConfig getFlowStoreSampleBaseConfig() {
        return flowStoreSampleBaseConfig;
    }

}
