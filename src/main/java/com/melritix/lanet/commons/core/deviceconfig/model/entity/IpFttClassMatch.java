/*
 * Represents a flow-top-talkers match that refers to a named class map. It fixes the superclass
 * type to CLASS and requires a non-null class-map name.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Immutable entity that represents a match-class flow-top-talkers match specification.
 */
@Immutable
public final class IpFttClassMatch extends FlowTopTalkersMatch {

    private final String classMap; // name of class-map containing match statements

    public IpFttClassMatch(String classMap) {
        super(Type.CLASS);
        if (classMap == null) {
            throw new IllegalArgumentException("classMap is null");
        }
        this.classMap = classMap;
    }

    public String getClassMap() {
        return classMap;
    }

    @Override
    public String toString() {
        return "IpFttClassMatch[Type=" + getType() + ",classMap=" + classMap + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IpFttClassMatch)) {
            return false;
        }
        IpFttClassMatch other = (IpFttClassMatch) obj;
        // classMap is compared directly because the constructor guarantees it is non-null. The
        // type check always agrees between two instances of this class, since both are built with
        // Type.CLASS.
        return getType().equals(other.getType()) && classMap.equals(other.classMap);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType()) ^ (classMap.hashCode());
    }
}
