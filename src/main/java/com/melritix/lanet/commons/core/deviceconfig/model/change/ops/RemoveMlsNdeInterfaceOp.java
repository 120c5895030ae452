/*
 * A stateless change operation that clears the MLS NDE interface on a ConfigModel by passing null
 * to its setter. It has no fields, so all instances are interchangeable.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveMlsNdeInterfaceOp implements ChangeOp {

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.setMlsNdeInterfaceOn(null);
    }

    @Override
    public String toString() {
        return "RemoveMlsNdeInterfaceOp[]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof RemoveMlsNdeInterfaceOp) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Every instance returns this fixed value, which keeps hashCode consistent with equals,
        // since any two instances are equal.
        return 124;
    }

}
