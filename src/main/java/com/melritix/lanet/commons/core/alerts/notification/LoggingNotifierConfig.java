/*
 * Immutable on/off setting for logging notification, compared by its single flag.
 */
package com.melritix.lanet.commons.core.alerts.notification;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class LoggingNotifierConfig implements NotifierConfig, Serializable {

    private final boolean enabled;

    public LoggingNotifierConfig(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public LoggingNotifierConfig setEnabled(boolean enabled) {
        // Builds a new instance even when the flag is unchanged, unlike
        // EmailNotifierConfig.setEnabled.
        return new LoggingNotifierConfig(enabled);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof LoggingNotifierConfig)) {
            return false;
        }

        LoggingNotifierConfig c = (LoggingNotifierConfig) o;

        return (enabled == c.enabled);
    }

    @Override
    public int hashCode() {
        // 1 for enabled and 0 for disabled, consistent with equals.
        return (enabled ? 1 : 0);
    }
}
