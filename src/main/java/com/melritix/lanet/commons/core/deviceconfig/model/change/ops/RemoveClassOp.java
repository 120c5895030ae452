/*
 * A change operation that removes a class, named by a string, from a ConfigModel: performChange
 * passes the name to model.removeClass and returns the model that call returns. Ops are equal when
 * their names are equal as strings.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Removes a class by name from the model.
 */
@Immutable
public final class RemoveClassOp implements ChangeOp {

    private final String className;

    public RemoveClassOp(String className) {
        // A null name is refused with IllegalArgumentException; an empty string is not, and is
        // passed to removeClass as it stands.
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeClass(className);
    }

    @Override
    public String toString() {
        return "RemoveClassOp[className=" + className + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RemoveClassOp)) {
            return false;
        }
        RemoveClassOp op = (RemoveClassOp) o;
        // String equality is exact and case-sensitive, so RemoveClassOp("Gold") and
        // RemoveClassOp("gold") are different ops.
        return Objects.equals(className, op.className);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(className);
    }
}
