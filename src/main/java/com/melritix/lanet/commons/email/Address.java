/*
 * An immutable email address with an optional display name. The constructor rejects a null or
 * empty address with IllegalArgumentException. Equality needs the same address and the same name,
 * where a null name equals only another null name, and toString gives the bare address or "name
 * <address>".
 */
package com.melritix.lanet.commons.email;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/** An email address with an optional display name, e.g. "LiveNX &lt;livenx@example.com&gt;". */
@Immutable
public final class Address implements Serializable {

    /**
     * The address is never null or empty; the name may be null when none was given.
     */
    private final String address;
    private final String name;

    public Address(String address) {
        this(address, null);
    }

    public Address(String address, String name) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        if (address.isEmpty()) {
            throw new IllegalArgumentException("address is empty");
        }

        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Address)) {
            return false;
        }

        Address a = (Address) o;
        return address.equals(a.address) && Objects.equals(name, a.name);
    }

    @Override
    public int hashCode() {
        // The two hashes are combined with XOR; a null name adds 0, so an unnamed address hashes
        // as its address string.
        return address.hashCode() ^ Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return (name == null) ? address : name + " <" + address + ">";
    }
}
