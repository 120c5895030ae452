/*
 * Records a change that adds a VLAN range, kept as an unparsed string, to an interface identified
 * by its name. The op holds no interface entity: performChange passes both strings to
 * ConfigModel.addInterfaceVlanRange, so the interface is identified by name alone. Equality and
 * hashing use both strings.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class AddInterfaceVlanRangeOp implements ChangeOp {

    private final String interfaceName;
    private final String vlanRange;

    /**
     * Both strings are checked only for null, so an empty name, an empty range, or a range in any
     * format is accepted here.
     */
    public AddInterfaceVlanRangeOp(String interfaceName, String vlanRange) {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        if (vlanRange == null) {
            throw new IllegalArgumentException("vlanRange is null");
        }

        this.interfaceName = interfaceName;
        this.vlanRange = vlanRange;
    }

    public String getInterfaceName() {
        return this.interfaceName;
    }

    public String getVlanRange() {
        return this.vlanRange;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.addInterfaceVlanRange(interfaceName, vlanRange);
    }

    @Override
    public String toString() {
        return "AddNhrpInterfaceGroupOp [interfaceName=" + interfaceName + ", vlanRange=" + vlanRange + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof AddInterfaceVlanRangeOp)) {
            return false;
        }

        AddInterfaceVlanRangeOp op = (AddInterfaceVlanRangeOp) obj;
        // Both fields must match for equality; for example, the same interface name with a
        // different range gives two unequal ops.
        return Objects.equals(interfaceName, op.interfaceName) && Objects.equals(vlanRange, op.vlanRange);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfaceName) ^ Objects.hashCode(vlanRange);
    }
}
