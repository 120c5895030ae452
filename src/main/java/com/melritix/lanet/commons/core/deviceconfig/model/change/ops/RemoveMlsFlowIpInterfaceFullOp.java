/*
 * A stateless change operation that clears the MLS flow IP interface-full setting on a ConfigModel
 * by passing null to its setter. It has no fields, so all instances compare equal and share one
 * hash code.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveMlsFlowIpInterfaceFullOp implements ChangeOp {

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // The operation's result is the model that the setter returns, not the argument that was
        // passed in.
        return model.setMlsFlowIpInterfaceFullOn(null);
    }

    @Override
    public String toString() {
        return "RemoveMlsFlowIpInterfaceFullOp[]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof RemoveMlsFlowIpInterfaceFullOp) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // All instances are equal, so they share one hash code
        return 123;
    }

}
