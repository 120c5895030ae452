/*
 * Links an interface name to an NHRP group name; performChange hands both to addNhrpInterfaceGroup
 * on the model and returns the result. The pair forms the op's identity, so equals needs both
 * names to match.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class AddNhrpInterfaceGroupOp implements ChangeOp {

    private final String interfaceName;
    private final String groupName;

    public AddNhrpInterfaceGroupOp(String interfaceName, String groupName) {
        if (interfaceName == null) throw new IllegalArgumentException("interfaceName is null");
        // Each name is checked separately, so the exception message says which one was null.
        if (groupName == null) throw new IllegalArgumentException("groupName is null");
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
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.addNhrpInterfaceGroup(interfaceName, groupName);
    }

    @Override
    public String toString() {
        return "AddNhrpInterfaceGroupOp [interfaceName=" + interfaceName + ", groupName=" + groupName + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AddNhrpInterfaceGroupOp)) return false;
        AddNhrpInterfaceGroupOp that = (AddNhrpInterfaceGroupOp) obj;
        return Objects.equals(this.interfaceName, that.interfaceName) && 
                Objects.equals(this.groupName, that.groupName);
    }

    @Override
    public int hashCode() {
        // XOR of the two string hashes means swapping the names gives the same hash, and two equal
        // names cancel to 0; equals still tells such ops apart.
        return Objects.hashCode(interfaceName) ^ Objects.hashCode(groupName);
        
    }
}
