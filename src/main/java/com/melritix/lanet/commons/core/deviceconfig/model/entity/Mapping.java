/*
 * Pairs a policy name with a class name, both required to be non-null, in a final class whose set
 * methods return a new instance rather than changing this one.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

public final class Mapping implements Serializable {

    private final String policyName;
    private final String className;

    public Mapping(String policyName, String className) {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        this.policyName = policyName;
        this.className = className;
    }

    public String getPolicyName() {
        return policyName;
    }

    public Mapping setPolicyName(String policyName) {
        // Returns this unchanged when the name is equal, which saves an allocation; a null
        // argument reaches the constructor, which throws IllegalArgumentException.
        if (Objects.equals(this.policyName, policyName)) {
            return this;
        }
        return new Mapping(policyName, className);
    }

    public String getClassName() {
        return className;
    }

    public Mapping setClassName(String className) {
        if (Objects.equals(this.className, className)) {
            return this;
        }
        // The new instance keeps the current policy name; a null className throws in the
        // constructor.
        return new Mapping(policyName, className);
    }

    @Override
    public String toString() {
        return "Mapping[policyName="+policyName+",className="+className+"]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Mapping)) {
            return false;
        }
        final Mapping m = (Mapping) o;
        return Objects.equals(policyName, m.policyName) &&
                Objects.equals(className, m.className);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode tolerates null, though the constructor already rules out null fields.
        return Objects.hashCode(policyName) ^ Objects.hashCode(className);
    }
}
