/*
 * Removes an object group from a ConfigModel, identified by its name. The name is checked for null
 * and held in a final field, and it alone drives performChange, equals and hashCode. Two
 * operations naming the same group are therefore equal and collapse to one entry in a hashed set.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveObjectGroupOp implements ChangeOp {
    private final String objectGroupName;

    public RemoveObjectGroupOp(String objectGroupName) {
        if (objectGroupName == null) {
            throw new IllegalArgumentException("objectGroupName is null");
        }
        this.objectGroupName = objectGroupName;
    }

    public String getObjectGroupName() {
        return objectGroupName;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // The name is the only key used, and the model that removeObjectGroup returns is the
        // result.
        return model.removeObjectGroup(objectGroupName);
    }

    @Override
    public String toString() {
        return "RemoveObjectGroupOp[objectGroupName=" + objectGroupName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemoveObjectGroupOp)) {
            return false;
        }

        RemoveObjectGroupOp op = (RemoveObjectGroupOp) o;
        return Objects.equals(objectGroupName, op.objectGroupName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(objectGroupName);
    }
}
