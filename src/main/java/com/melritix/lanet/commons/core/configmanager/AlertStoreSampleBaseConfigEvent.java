package com.melritix.lanet.commons.core.configmanager;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

/**
 * Carries the new alert store sample base config to listeners. Neither the source nor the config may be
 * null.
 */
@Immutable
public final class AlertStoreSampleBaseConfigEvent extends EventObject {

    private final SampleBaseConfig alertStoreSampleBaseConfig;

    public AlertStoreSampleBaseConfigEvent(Object source, SampleBaseConfig alertStoreSampleBaseConfig) {
        super(source);
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (alertStoreSampleBaseConfig == null) {
            throw new IllegalArgumentException("alertStoreSampleBaseConfig is null");
        }
        this.alertStoreSampleBaseConfig = alertStoreSampleBaseConfig;
    }

    public SampleBaseConfig getAlertStoreSampleBaseConfig() {
        return alertStoreSampleBaseConfig;
    }

}
