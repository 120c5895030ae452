/*
 * Immutable value pair of an enabled flag and a poll interval in minutes, compared by value
 * through equals and hashCode. The interval also sets the wmic watchdog timeout and the
 * first-query time window. The constructor accepts any interval, including zero or negatives.
 */
package com.melritix.lanet.server.core.userid;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class WmicPollerGeneralConfig {

    private final boolean enabled;
    private final int pollIntervalMinutes;

    public WmicPollerGeneralConfig(boolean enabled, int pollIntervalMinutes) {
        this.enabled = enabled;
        this.pollIntervalMinutes = pollIntervalMinutes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPollIntervalMinutes() {
        return pollIntervalMinutes;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, pollIntervalMinutes);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        WmicPollerGeneralConfig other = (WmicPollerGeneralConfig) obj;
        return Objects.equals(this.enabled, other.enabled)
                && Objects.equals(this.pollIntervalMinutes, other.pollIntervalMinutes);
    }

}
