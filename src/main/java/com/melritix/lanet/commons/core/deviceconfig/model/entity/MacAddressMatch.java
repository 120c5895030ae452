/*
 * Base for match statements on one MAC address, which must be non-null, added to the type and
 * match flag held by the parent class.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class MacAddressMatch extends MatchStatement {

    private final MacAddress macAddress;

    public MacAddressMatch(Type type, boolean match, MacAddress macAddress) {
        super(type, match);
        if (macAddress == null) {
            throw new IllegalArgumentException("macAddress is null");
        }
        this.macAddress = macAddress;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    @Override
    public String toString() {
        return "MacAddressMatch[type="+getType()+",match="+isMatch()+",macAddress="+macAddress+"]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Any MacAddressMatch subclass passes this check, so instances of different subclasses
        // with the same type, flag and address are equal.
        if (!(o instanceof MacAddressMatch))
            return false;

        final MacAddressMatch i = (MacAddressMatch) o;
        return getType().equals(i.getType()) &&
                macAddress.equals(i.macAddress)&&
        	isMatch()==i.isMatch();
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so equal instances hash alike.
        return Objects.hashCode(getType()) ^ (isMatch() ? 1:0) ^ macAddress.hashCode();
    }
}
