/*
 * Removes the link between one interface and one NHRP group from a ConfigModel. The constructor
 * rejects either name being null before storing them, and performChange passes both to the model.
 * Equality needs both names to match, and the hash combines them.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class RemoveNhrpInterfaceGroupOp implements ChangeOp {
    private final String interfaceName;
    private final String groupName;

    public RemoveNhrpInterfaceGroupOp(String interfaceName, String groupName) {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        if (groupName == null) {
            throw new IllegalArgumentException("groupName is null");
        }
        this.interfaceName = interfaceName;
        this.groupName = groupName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // Argument order matters here: the interface name goes first and the group name second.
        return model.removeNhrpInterfaceGroup(interfaceName, groupName);
    }

    @Override
    public String toString() {
        return "RemoveNhrpInterfaceGroupOp [interfaceName=" + interfaceName + ", groupName=" + groupName + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof RemoveNhrpInterfaceGroupOp)) {
            return false;
        }

        RemoveNhrpInterfaceGroupOp op = (RemoveNhrpInterfaceGroupOp) obj;
        return Objects.equals(interfaceName, op.interfaceName)
                && Objects.equals(groupName, op.groupName);
    }

    @Override
    public int hashCode() {
        // XOR is symmetric, so swapping the two values gives the same hash. Interface a with group
        // b and interface b with group a both hash to hash(a) ^ hash(b), while equals still tells
        // them apart.
        return Objects.hashCode(interfaceName)
                ^ Objects.hashCode(groupName);
    }
}
