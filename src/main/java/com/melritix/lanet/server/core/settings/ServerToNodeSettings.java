/*
 * Immutable, serializable server-to-node settings: whether to hide historical devices, a time
 * zone, whether to use CDP with LACP, the general SNMP polling settings, and a nullable
 * invalid-ifSpeed multiplier. The public constructor rejects a null zone or null SNMP settings and
 * any multiplier below 1. The nested Builder starts either from the shared defaults or from a copy
 * of an existing instance. It applies the changes, and build() runs them through the same
 * constructor checks. The defaults are true, the system time zone, false, the default SNMP
 * settings and a multiplier of 10.
 */
package com.melritix.lanet.server.core.settings;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.time.ZoneId;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class ServerToNodeSettings implements Serializable {
    /**
     * Built when the class is initialised, so its zone is the JVM default at that moment and later
     * changes to the system default do not affect it.
     */
    private static final ServerToNodeSettings DEFAULT = new ServerToNodeSettings();

    private final boolean hideHistoricalDevices;
    private final ZoneId zoneId;
    private final boolean useCdpWithLacp;
    private final GeneralSnmpPollingSettings generalSnmpPollingSettings;
    /**
     * May be null, and a non-null value is at least 1 when it comes through the public
     * constructor.
     */
    private final Integer invalidIfSpeedMultiplier;

    /**
     * Private and without checks, used only to build DEFAULT, whose values are all non-null.
     */
    private ServerToNodeSettings() {
        hideHistoricalDevices = true;
        zoneId = ZoneId.systemDefault();
        useCdpWithLacp = false;
        generalSnmpPollingSettings = GeneralSnmpPollingSettings.getDefault();
        invalidIfSpeedMultiplier = 10;
    }

    public ServerToNodeSettings(boolean hideHistoricalDevices, ZoneId zoneId, boolean useCdpWithLacp,
                                GeneralSnmpPollingSettings generalSnmpPollingSettings,
                                Integer invalidIfSpeedMultiplier)
            throws IllegalArgumentException {
        ValidationUtils.checkNull(zoneId);
        ValidationUtils.checkNull(generalSnmpPollingSettings);

        // A null multiplier is allowed, while 0 or -5 throws here; this also happens inside
        // Builder.build(), because the setter does not validate.
        if (invalidIfSpeedMultiplier != null && invalidIfSpeedMultiplier < 1)
            throw new IllegalArgumentException("If non-null, invalidIfSpeedMultiplier must be greater than or equal to 1");

        this.hideHistoricalDevices = hideHistoricalDevices;
        this.zoneId = zoneId;
        this.useCdpWithLacp = useCdpWithLacp;
        this.generalSnmpPollingSettings = generalSnmpPollingSettings;
        this.invalidIfSpeedMultiplier = invalidIfSpeedMultiplier;
    }

    public static ServerToNodeSettings getDefaultSettings() {
        return DEFAULT;
    }

    public boolean getHideHistoricalDevices() {
        return hideHistoricalDevices;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public boolean isUseCdpWithLacp() {
        return useCdpWithLacp;
    }

    public GeneralSnmpPollingSettings getGeneralSnmpPollingSettings() {
        return generalSnmpPollingSettings;
    }

    public Integer getInvalidIfSpeedMultiplier() {
        return invalidIfSpeedMultiplier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hideHistoricalDevices, zoneId, useCdpWithLacp, generalSnmpPollingSettings, invalidIfSpeedMultiplier);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ServerToNodeSettings other = (ServerToNodeSettings) obj;
        // Because getClass() is compared, an instance of a subclass never equals a
        // ServerToNodeSettings, even with identical field values.
        return Objects.equals(this.hideHistoricalDevices, other.hideHistoricalDevices)
                && Objects.equals(this.zoneId, other.zoneId)
                && this.useCdpWithLacp == other.useCdpWithLacp
                && Objects.equals(this.generalSnmpPollingSettings, other.generalSnmpPollingSettings)
                && Objects.equals(this.invalidIfSpeedMultiplier, other.invalidIfSpeedMultiplier);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[hideHistoricalDevices=" + hideHistoricalDevices + ", zoneId="
                + zoneId + ", useCdpWithLacp=" + useCdpWithLacp + ", snmpPollingSettings="
                + generalSnmpPollingSettings + ", invalidIfSpeedMultiplier=" + invalidIfSpeedMultiplier + "]";
    }

    /**
     * A mutable builder meant for use by one thread at a time. Its zone and SNMP setters reject
     * null right away, and the multiplier is checked only when build() runs.
     */
    public static class Builder {
        private boolean hideHistoricalDevices;
        private ZoneId zoneId;
        private boolean useCdpWithLacp;
        private GeneralSnmpPollingSettings generalSnmpPollingSettings;
        private Integer invalidIfSpeedMultiplier;

        public Builder() {
            // Each field is copied from the shared DEFAULT, so a builder that is never changed
            // produces settings equal to getDefaultSettings().
            this.hideHistoricalDevices = getDefaultSettings().getHideHistoricalDevices();
            this.zoneId = getDefaultSettings().getZoneId();
            this.useCdpWithLacp = getDefaultSettings().isUseCdpWithLacp();
            // This is the same object that DEFAULT holds, so equality with the defaults is kept.
            this.generalSnmpPollingSettings = GeneralSnmpPollingSettings.getDefault();
            this.invalidIfSpeedMultiplier = getDefaultSettings().getInvalidIfSpeedMultiplier();
        }

        /**
         * Private, so copies are made only through clone(), which starts from every field of the
         * given settings.
         */
        private Builder(ServerToNodeSettings settings) {
            ValidationUtils.checkNull(settings);

            this.hideHistoricalDevices = settings.getHideHistoricalDevices();
            this.zoneId = settings.getZoneId();
            this.useCdpWithLacp = settings.isUseCdpWithLacp();
            this.generalSnmpPollingSettings = settings.getGeneralSnmpPollingSettings();
            this.invalidIfSpeedMultiplier = settings.getInvalidIfSpeedMultiplier();
        }

        public static Builder clone(ServerToNodeSettings settings) {
            return new Builder(settings);
        }

        public Builder setHideHistoricalDevices(boolean hideHistoricalDevices) {
            this.hideHistoricalDevices = hideHistoricalDevices;
            return this;
        }

        public Builder setZoneId(ZoneId zoneId) {
            ValidationUtils.checkNull(zoneId);

            this.zoneId = zoneId;
            return this;
        }

        public Builder setUseCdpWithLacp(boolean useCdpWithLacp) {
            this.useCdpWithLacp = useCdpWithLacp;
            return this;
        }

        public Builder setGeneralSnmpPollingSettings(GeneralSnmpPollingSettings generalSnmpPollingSettings) {
            ValidationUtils.checkNull(generalSnmpPollingSettings);

            this.generalSnmpPollingSettings = generalSnmpPollingSettings;
            return this;
        }

        /**
         * Null is accepted, and a value below 1 is stored here but causes an
         * IllegalArgumentException later in build().
         */
        public Builder setInvalidIfSpeedMultiplier(Integer invalidIfSpeedMultiplier) {
            this.invalidIfSpeedMultiplier = invalidIfSpeedMultiplier;
            return this;
        }

        /**
         * Every call creates a new instance from the current field values, so one builder can
         * produce several different results.
         */
        public ServerToNodeSettings build() {
            return new ServerToNodeSettings(hideHistoricalDevices, zoneId, useCdpWithLacp,
                    generalSnmpPollingSettings, invalidIfSpeedMultiplier);
        }
    }
}
