/*
 * Represents a top-talkers flow match on an output interface, fixed to type NUM_OUTPUT_INTERFACE
 * and keyed by a non-null interface name. Instances are compared by type and name only, and the
 * constructor's null check lets equals and hashCode use the name without guarding it.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class NumberedOutputInterfaceMatch
        extends
        FlowTopTalkersMatch {

    private final String interfaceName;

    public NumberedOutputInterfaceMatch(final String interfaceName) {
        super(Type.NUM_OUTPUT_INTERFACE);
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        this.interfaceName = interfaceName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    @Override
    public String toString() {
        return "InputInterfaceMatch[Type=" + getType() + ",interfaceName=" + interfaceName + "]";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NumberedOutputInterfaceMatch)) {
            return false;
        }
        final NumberedOutputInterfaceMatch i = (NumberedOutputInterfaceMatch) o;
        // The instanceof test admits only NumberedOutputInterfaceMatch, so an input-interface
        // match with the same name is never equal to this one, even though both hash the same way.
        return getType().equals(i.getType()) && interfaceName.equals(i.interfaceName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType()) ^ interfaceName.hashCode();
    }
}
