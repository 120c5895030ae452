/*
 * Wraps an ObjectGroup as a change operation; when applied, only the group's name and type are
 * passed to ConfigModel.addObjectGroup, whose returned model is the result. Equality and hashing
 * instead delegate to ObjectGroup's own equals and hashCode on the whole group.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A change operation that adds an object group to the config model.
 */
@Immutable
public final class AddObjectGroupOp implements ChangeOp {
    private final ObjectGroup objectGroup;

    public AddObjectGroupOp(ObjectGroup objectGroup) {
        if (objectGroup == null) throw new IllegalArgumentException("objectGroup is null");

        this.objectGroup = objectGroup;
    }

    public ObjectGroup getObjectGroup() {
        return objectGroup;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        // Any other content of the ObjectGroup does not reach the model through this call.
        return configModel.addObjectGroup(objectGroup.getName(), objectGroup.getType());
    }

    @Override
    public String toString() {
        return "AddObjectGroupOp[objectGroup=" + objectGroup + "]";
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;

        if (!(that instanceof AddObjectGroupOp))
            return false;

        AddObjectGroupOp thatOp = (AddObjectGroupOp) that;
        return Objects.equals(this.objectGroup, thatOp.objectGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(objectGroup);
    }
}
