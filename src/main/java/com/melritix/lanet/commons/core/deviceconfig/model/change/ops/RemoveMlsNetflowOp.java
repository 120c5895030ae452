/*
 * A stateless change operation that turns MLS NetFlow off in a ConfigModel. It does this by
 * setting a flag to false rather than clearing a value with null.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveMlsNetflowOp implements ChangeOp {

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.setNetflowMlsOn(false);
    }

    @Override
    public String toString() {
        return "RemoveMlsNetflow[]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof RemoveMlsNetflowOp) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Every instance returns this fixed value, which matches equals, since all instances are
        // equal.
        return 78;
    }

}
