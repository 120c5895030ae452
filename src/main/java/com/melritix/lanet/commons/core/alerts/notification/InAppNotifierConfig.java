package com.melritix.lanet.commons.core.alerts.notification;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Immutable config of the in-application notifier, which shows new alerts to logged-in clients;
 * only the enabled flag matters for equality.
 */
@Immutable
public class InAppNotifierConfig implements NotifierConfig, Serializable {

    private final boolean enabled;

    public InAppNotifierConfig(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof InAppNotifierConfig)) {
            return false;
        }

        InAppNotifierConfig c = (InAppNotifierConfig) o;

        return (enabled == c.enabled);
    }

    @Override
    public int hashCode() {
        return (enabled ? 1 : 0);
    }
}
