/*
 * Carries one Dbl and, when performChange runs, passes it to the model's removeDbl, returning the
 * resulting model. Equality and hashing delegate to the Dbl itself.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;

public class RemoveDblOp implements ChangeOp {
    private final Dbl dbl;

    /**
     * Remove the given dbl from the device config model.
     */
    public RemoveDblOp(Dbl dbl) {
        // equals and hashCode call dbl.equals and dbl.hashCode directly, so they depend on this
        // check keeping dbl non-null.
        ValidationUtils.checkNull(dbl);
        this.dbl = dbl;
    }

    public Dbl getDbl() {
        return dbl;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeDbl(dbl);
    }

    @Override
    public String toString() {
        return "RemoveDblOp=[dbl=" + dbl + ']';
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof RemoveDblOp)) {
            return false;
        }
        // Two ops are equal exactly when their Dbl objects are equal under Dbl.equals, even if
        // they are different instances.
        return dbl.equals(((RemoveDblOp) object).dbl);
    }

    @Override
    public int hashCode() {
        return dbl.hashCode();
    }

}
