/*
 * Wraps one class entity as a change that adds it to a ConfigModel through ConfigModel.addClass.
 * The entity type is written with its full package name because its simple name, Class, would
 * otherwise resolve to java.lang.Class, which every Java file imports implicitly. Equality and
 * hashing follow the held entity alone.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddClassOp implements ChangeOp {

    private final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz;

    /**
     * A null entity is refused here, so performChange, equals and hashCode never work with a null
     * field.
     */
    public AddClassOp(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz is null");
        }
        this.clazz = clazz;
    }

    public com.melritix.lanet.commons.core.deviceconfig.model.entity.Class getClazz() {
        return clazz;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.addClass(clazz);
    }

    @Override
    public String toString() {
        return "AddClassOp[class=" + clazz + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AddClassOp)) {
            return false;
        }

        AddClassOp op = (AddClassOp) o;

        return Objects.equals(clazz, op.clazz);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(clazz);
    }
}
