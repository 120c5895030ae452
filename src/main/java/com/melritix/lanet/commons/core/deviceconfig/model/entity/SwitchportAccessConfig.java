/*
 * Holds a switchport's access VLAN and optional voice VLAN as an immutable value. The set methods
 * return a new instance with one field replaced and leave this one unchanged. No range or null
 * checks are made, so any int access VLAN is kept as given.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

public class SwitchportAccessConfig implements Serializable {
    private final int accessVlan;
    /**
     * Null means no voice VLAN is set; equals and hashCode treat null as a value of its own.
     */
    private final Integer voiceVlan;

    /**
     * Create a new instance of SwitchportAccessConfig.
     * @param accessVlan access vlan number
     * @param voiceVlan voice vlan number, or null
     */
    public SwitchportAccessConfig(int accessVlan, Integer voiceVlan) {
        this.accessVlan = accessVlan;
        this.voiceVlan = voiceVlan;
    }

    public int getAccessVlan() {
        return accessVlan;
    }

    public Integer getVoiceVlan() {
        return voiceVlan;
    }

    /**
     * Always builds a new object, even when accessVlan is unchanged, so callers must compare
     * results with equals rather than ==.
     */
    public SwitchportAccessConfig setAccessVlan(int accessVlan) {
        return new SwitchportAccessConfig(accessVlan, this.voiceVlan);
    }

    public SwitchportAccessConfig setVoiceVlan(Integer voiceVlan) {
        return new SwitchportAccessConfig(this.accessVlan, voiceVlan);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode boxes accessVlan, and a null voiceVlan contributes 0 to the XOR, so
        // (10, null) hashes to 10.
        return Objects.hashCode(accessVlan) ^ Objects.hashCode(voiceVlan);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SwitchportAccessConfig)) {
            return false;
        }
        SwitchportAccessConfig mode = (SwitchportAccessConfig) obj;
        return Objects.equals(this.accessVlan, mode.accessVlan) && Objects.equals(this.voiceVlan, mode.voiceVlan);
    }

}
