/*
 * Immutable event carrying a SampleBaseConfig from a given source. The constructor hands the
 * source to EventObject, then rejects a null source or null config with IllegalArgumentException
 * before storing the config.
 */
package com.melritix.lanet.commons.core.configmanager;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

@Immutable
public final class SampleBaseConfigEvent extends EventObject {
    private final SampleBaseConfig sampleBaseConfig;

    /**
     * @throws IllegalArgumentException if source or sampleBaseConfig is null
     */
    public SampleBaseConfigEvent(Object source, SampleBaseConfig sampleBaseConfig) {
        super(source);

        if (source == null)
            throw new IllegalArgumentException("source is null");
        if (sampleBaseConfig == null)
            throw new IllegalArgumentException("sampleBaseConfig is null");

        this.sampleBaseConfig = sampleBaseConfig;
    }

    public SampleBaseConfig getSampleBaseConfig() {
        return sampleBaseConfig;
    }
}
