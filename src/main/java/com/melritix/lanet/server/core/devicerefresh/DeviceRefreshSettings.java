/*
 * Immutable, serializable value made of an auto-refresh on/off flag and an interval in days, with
 * value equality over both fields and one shared default instance.
 */
package com.melritix.lanet.server.core.devicerefresh;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class DeviceRefreshSettings implements Serializable {

    /**
     * One shared default instance returned by getDefaultSettings; it can be shared because no
     * field can change after construction.
     */
    private static final DeviceRefreshSettings DEFAULT = new DeviceRefreshSettings();

    private final boolean enableAutoRefresh;

    private final int autoRefreshIntervalInDays;

    /**
     * Defaults are auto-refresh off and an interval of 3 days.
     */
    private DeviceRefreshSettings() {
        this.enableAutoRefresh = false;
        this.autoRefreshIntervalInDays = 3;
    }

    /**
     * There is no range check, so zero or negative intervals are stored as given.
     */
    public DeviceRefreshSettings(boolean enableAutoRefresh, int autoRefreshIntervalInDays) {
        this.enableAutoRefresh = enableAutoRefresh;
        this.autoRefreshIntervalInDays = autoRefreshIntervalInDays;
    }

    public static DeviceRefreshSettings getDefaultSettings() {
        return DEFAULT;
    }

    public boolean isEnableAutoRefresh() {
        return enableAutoRefresh;
    }

    public int getAutoRefreshIntervalInDays() {
        return autoRefreshIntervalInDays;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enableAutoRefresh, autoRefreshIntervalInDays);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match; since the class is final, this behaves like an instanceof
        // check apart from null.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceRefreshSettings other = (DeviceRefreshSettings) obj;
        // The primitives are boxed for comparison; for example (true, 3) equals (true, 3) but not
        // (true, 4).
        return Objects.equals(this.enableAutoRefresh, other.enableAutoRefresh) && Objects.equals(this.autoRefreshIntervalInDays, other.autoRefreshIntervalInDays);
    }

    @Override
    public String toString() {
        return new StringBuilder(this.getClass().getSimpleName()).append("[").append("enableAutoRefresh").append("=").append(this.enableAutoRefresh).append(", ").append("autoRefreshIntervalInDays").append("=")
                .append(this.autoRefreshIntervalInDays).append("]").toString();
    }
}
