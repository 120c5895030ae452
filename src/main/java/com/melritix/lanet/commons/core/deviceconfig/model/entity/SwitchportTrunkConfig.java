/*
 * Holds a trunk's allowed VLAN list as an unparsed string together with its native VLAN number. It
 * is an immutable value whose set methods return new instances. The list text is not parsed, so
 * "1-3" and "1,2,3" count as different configurations in equals.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

public class SwitchportTrunkConfig implements Serializable {
    /**
     * May be null; SwitchportConfig's one-argument constructor uses null with native VLAN 1 as its
     * default.
     */
    private final String vlanList;
    private final int nativeVlan;

    /**
     * Create a new instance of SwitchportTrunkConfig.
     *
     * @param vlanList vlan list string representation
     * @param nativeVlan native vlan number
     */
    public SwitchportTrunkConfig(String vlanList, int nativeVlan) {
        this.vlanList = vlanList;
        this.nativeVlan = nativeVlan;
    }

    public int getNativeVlan() {
        return nativeVlan;
    }

    public SwitchportTrunkConfig setNativeVlan(int nativeVlan) {
        return new SwitchportTrunkConfig(this.vlanList, nativeVlan);
    }

    public String getVlanList() {
        return vlanList;
    }

    public SwitchportTrunkConfig setVlanList(String vlanList) {
        return new SwitchportTrunkConfig(vlanList, this.nativeVlan);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SwitchportTrunkConfig)) {
            return false;
        }
        SwitchportTrunkConfig mode = (SwitchportTrunkConfig) obj;
        return Objects.equals(this.nativeVlan, mode.nativeVlan) && Objects.equals(this.vlanList, mode.vlanList);
    }

    @Override
    public int hashCode() {
        // A null vlanList hashes to 0, so (null, 1) hashes to 1. Equal values always give equal
        // hashes, as equals requires.
        return Objects.hashCode(this.nativeVlan) ^ Objects.hashCode(this.vlanList);
    }

}
