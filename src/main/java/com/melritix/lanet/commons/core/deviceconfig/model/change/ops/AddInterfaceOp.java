/*
 * Wraps one interface entity as a change that adds it to a ConfigModel through
 * ConfigModel.addInterface. The field is named interfac and the parameter interface_ because
 * interface is a reserved word in Java. Null is refused at construction, and equality and hashing
 * follow the held interface alone.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddInterfaceOp implements ChangeOp {

    private final Interface interfac;

    /**
     * The null check runs first, so the field read by performChange, equals and hashCode is only
     * ever set from a non-null argument.
     */
    public AddInterfaceOp(Interface interface_) {
        if (interface_ == null) {
            throw new IllegalArgumentException("interface_ is null");
        }

        this.interfac = interface_;
    }

    public Interface getInterface() {
        return this.interfac;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.addInterface(interfac);
    }

    @Override
    public String toString() {
        return "AddInterfaceOp[interface=" + interfac + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AddInterfaceOp)) {
            return false;
        }

        AddInterfaceOp op = (AddInterfaceOp) o;

        return Objects.equals(interfac, op.interfac);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfac);
    }
}
