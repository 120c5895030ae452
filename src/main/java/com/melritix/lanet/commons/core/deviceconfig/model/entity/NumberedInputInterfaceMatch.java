/*
 * Represents a top-talkers flow match on an input interface, fixed to type NUM_INPUT_INTERFACE and
 * keyed by a non-null interface name. Instances are compared by type and name only, and the null
 * check in the constructor lets equals and hashCode use the name without guarding it.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class NumberedInputInterfaceMatch
        extends
        FlowTopTalkersMatch {

    private final String interfaceName;

    public NumberedInputInterfaceMatch(final String interfaceName) {
        super(Type.NUM_INPUT_INTERFACE);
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
        if (!(o instanceof NumberedInputInterfaceMatch)) {
            return false;
        }
        final NumberedInputInterfaceMatch i = (NumberedInputInterfaceMatch) o;
        return getType().equals(i.getType()) && interfaceName.equals(i.interfaceName);
    }

    @Override
    public int hashCode() {
        // XORs the type hash with the name hash; Objects.hashCode gives 0 for a null type, and two
        // objects equal under equals share both parts, so their hashes agree.
        return Objects.hashCode(getType()) ^ interfaceName.hashCode();
    }
}
