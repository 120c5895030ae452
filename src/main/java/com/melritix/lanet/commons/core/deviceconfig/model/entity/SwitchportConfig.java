package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * switchportMode, accessConfig and trunkConfig are never null. Both sub-configurations are kept
 * whatever the mode, so changing the mode preserves the access and trunk settings.
 */
public class SwitchportConfig implements Serializable {

    /**
     * Mode of SwitchportConfig.
     */
    public enum Mode implements Serializable {

        /**
         * name is what getModeByName matches exactly. layer2mode is what isLayer2ModeEnabled
         * returns; LAYER3 and UNKNOWN are the only non-layer-2 modes.
         */
        ACCESS("access", true),
        TRUNK("trunk", true),
        DYNAMIC("dynamic", true),
        LAYER3("LAYER 3", false),
        VOICE("VOICE", true),
        UNKNOWN("UNKNOWN", false);

        /**
         * This field is distinct from Enum.name(). For LAYER3 it holds "LAYER 3" while name()
         * returns "LAYER3".
         */
        private final String name;
        private final boolean layer2mode;

        Mode(String name, boolean layer2mode) {
            this.name = name;
            this.layer2mode = layer2mode;
        }

        /**
         * Get the Mode from a string: ACCESS, TRUNK or DYNAMIC if the string
         * contains "access", "trunk" or "dynamic", otherwise UNKNOWN.
         *
         * @param string the string of the field
         * @return the SwitchportConfig.Mode enum
         */
        public static Mode getModeFromString(String string) {
            // The substring checks run in this order, so a string containing both "access" and
            // "trunk" yields ACCESS. Matching is case-sensitive, so "ACCESS" gives UNKNOWN. LAYER3
            // and VOICE are never returned, and a null string throws NullPointerException.
            if (string.contains("access")) {
                return ACCESS;
            }
            if (string.contains("trunk")) {
                return TRUNK;
            }
            if (string.contains("dynamic")) {
                return DYNAMIC;
            }
            return UNKNOWN;
        }

        /**
         * Get Mode by its name.
         *
         * @param name the mode name.
         * @return switchport mode. Never return null.
         */
        public static Mode getModeByName(String name) {
            // Matches the stored name exactly and case-sensitively, so "LAYER 3" finds LAYER3 but
            // "LAYER3" throws. An unknown name throws rather than returning UNKNOWN.
            if (name == null) {
                throw new IllegalArgumentException("name is null");
            }
            for (Mode mode : values()) {
                if (mode.name.equals(name)) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("mode \"" + name + "\" is unsupported");
        }

    }

    private final Mode switchportMode;
    private final SwitchportAccessConfig accessConfig;
    private final SwitchportTrunkConfig trunkConfig;

    /**
     * Create a new instance of SwitchportConfig.
     *
     * @param switchportMode   the switchport mode
     */
    public SwitchportConfig(Mode switchportMode) {
        if (switchportMode == null) {
            throw new IllegalArgumentException("mode is null");
        }
        this.switchportMode = switchportMode;
        //Default configurations
        this.accessConfig = new SwitchportAccessConfig(1, null);
        this.trunkConfig = new SwitchportTrunkConfig(null, 1);
    }

    /**
     * Create a new instance of SwitchportConfig.
     *
     * @param swichportMode     the switchport mode
     * @param accessConfig the access mode configuration
     * @param trunkConfig  the trunk mode configuration
     */
    public SwitchportConfig(
            Mode swichportMode,
            SwitchportAccessConfig accessConfig,
            SwitchportTrunkConfig trunkConfig
    ) {
        if (swichportMode == null) {
            throw new IllegalArgumentException("switchportMode is null");
        }
        if (accessConfig == null) {
            throw new IllegalArgumentException("accessConfig is null");
        }
        if (trunkConfig == null) {
            throw new IllegalArgumentException("trunkConfig is null");
        }

        this.switchportMode = swichportMode;
        this.accessConfig = accessConfig;
        this.trunkConfig = trunkConfig;
    }

    /**
     * Get the access mode configuration.
     *
     * @return switchport access mode configuration. Never returns null.
     */
    public SwitchportAccessConfig getAccessConfig() {
        return accessConfig;
    }

    public SwitchportConfig setAccessConfig(SwitchportAccessConfig accessConfig) {
        if (accessConfig == null) {
            throw new IllegalArgumentException("accessConfig is null");
        }
        // Equal content returns this, so callers can detect a no-op by identity.
        if (Objects.equals(this.accessConfig, accessConfig)) {
            return this;
        }
        return new SwitchportConfig(this.switchportMode, accessConfig, this.trunkConfig);
    }

    /**
     * Get the trunk mode configuration.
     *
     * @return switchport trunk mode configuration. Never returns null.
     */
    public SwitchportTrunkConfig getTrunkConfig() {
        return trunkConfig;
    }

    public SwitchportConfig setTrunkConfig(SwitchportTrunkConfig trunkConfig) {
        if (trunkConfig == null) {
            throw new IllegalArgumentException("trunkConfig is null");
        }
        if (Objects.equals(this.trunkConfig, trunkConfig)) {
            return this;
        }
        return new SwitchportConfig(this.switchportMode, this.accessConfig, trunkConfig);
    }

    /**
     * Return true if the switchport mode is a layer 2 mode.
     *
     * @return true if the switchport mode is a layer 2 mode.
     */
    public boolean isLayer2ModeEnabled() {
        // Depends only on the mode constant, not on the access or trunk settings.
        return switchportMode.layer2mode;
    }

    /**
     * Get the switchport mode.
     *
     * @return the switchport mode. Never returns null.
     *
     */
    public Mode getSwitchportMode() {
        return switchportMode;
    }

    /**
     * Set the switchport mode.
     *
     * @param switchportMode the switchport mode.
     *
     * @return this SwitchportConfig if unchanged, otherwise a new one.
     */
    public SwitchportConfig setSwitchportMode(Mode switchportMode) {
        if (switchportMode == null) {
            throw new IllegalArgumentException("switchportMode is null");
        }
        // Enum constants are singletons, so == is an exact comparison.
        if (switchportMode == this.switchportMode) {
            return this;
        }
        return new SwitchportConfig(switchportMode, this.accessConfig, this.trunkConfig);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SwitchportConfig)) {
            return false;
        }
        SwitchportConfig config = (SwitchportConfig) obj;
        return Objects.equals(this.switchportMode, config.switchportMode) &&
                Objects.equals(this.accessConfig, config.accessConfig) &&
                Objects.equals(this.trunkConfig, config.trunkConfig);
    }

    @Override
    public int hashCode() {
        // XOR of the three hashes over the same fields that equals compares.
        return Objects.hashCode(this.switchportMode) ^ Objects.hashCode(this.accessConfig) ^ Objects.hashCode(this.trunkConfig);
    }

}
