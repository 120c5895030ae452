/*
 * Immutable link that places a child policy under one class of a parent policy. The parent policy
 * name and class name together can be read or replaced as a Mapping, which is rebuilt on demand
 * rather than stored. Every setter returns this when the value is unchanged and otherwise a new
 * instance through the three-string constructor, so the three non-null checks apply to every copy.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class Nesting implements Serializable {
    private final String parentPolicyName;
    private final String className;
    private final String childPolicyName;

    /**
     * All three names are required. The error messages say "parent" and "clazz" for the first two
     * parameters.
     */
    public Nesting(String parentPolicyName, String className, String childPolicyName) {
        if (parentPolicyName == null) {
            throw new IllegalArgumentException("parent is null");
        } else if (className == null) {
            throw new IllegalArgumentException("clazz is null");
        } else if (childPolicyName == null) {
            throw new IllegalArgumentException("childPolicyName is null");
        } else {
            this.parentPolicyName = parentPolicyName;
            this.className = className;
            this.childPolicyName = childPolicyName;
        }
    }

    /**
     * Takes the parent policy name and class name from the mapping's getPolicyName and
     * getClassName. The child name is checked here, but the two values read from the mapping are
     * stored without their own checks.
     */
    public Nesting(Mapping mapping, String childPolicyName) {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        } else if (childPolicyName == null) {
            throw new IllegalArgumentException("childPolicyName is null");
        } else {
            this.parentPolicyName = mapping.getPolicyName();
            this.className = mapping.getClassName();
            this.childPolicyName = childPolicyName;
        }
    }

    public String getParentPolicyName() {
        return this.parentPolicyName;
    }

    /**
     * A null argument differs from the non-null field, so it reaches the three-string constructor
     * and throws IllegalArgumentException.
     */
    public Nesting setParentPolicyName(String parentPolicyName) {
        return Objects.equals(this.parentPolicyName, parentPolicyName)?this:new Nesting(parentPolicyName, this.className, this.childPolicyName);
    }

    public String getClassName() {
        return this.className;
    }

    public Nesting setClassName(String className) {
        return Objects.equals(this.className, className)?this:new Nesting(this.parentPolicyName, className, this.childPolicyName);
    }

    public String getChildPolicyName() {
        return this.childPolicyName;
    }

    public Nesting setChildPolicyName(String childPolicyName) {
        return Objects.equals(this.childPolicyName, childPolicyName)?this:new Nesting(this.parentPolicyName, this.className, childPolicyName);
    }

    /**
     * Allocates a new Mapping on every call, so two calls give distinct objects; compare them by
     * value, not by identity.
     */
    public Mapping getMapping() {
        return new Mapping(this.parentPolicyName, this.className);
    }

    public Nesting setMapping(Mapping mapping) {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        } else {
            // Keeps this only when both the policy name and the class name match. For example, a
            // Nesting under parent P and class C given Mapping(P, D) returns a new Nesting(P, D,
            // child).
            return this.parentPolicyName.equals(mapping.getPolicyName()) && this.className.equals(mapping.getClassName())?this:new Nesting(mapping.getPolicyName(), mapping.getClassName(), this.childPolicyName);
        }
    }

    public String toString() {
        return "Nesting[parentPolicyName=" + this.parentPolicyName + ",className=" + this.className + ",childPolicyName=" + this.childPolicyName + "]";
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Nesting)) {
            return false;
        } else {
            Nesting n = (Nesting)o;
            return Objects.equals(this.parentPolicyName, n.parentPolicyName) && Objects.equals(this.className, n.className) && Objects.equals(this.childPolicyName, n.childPolicyName);
        }
    }

    public int hashCode() {
        return Objects.hashCode(this.parentPolicyName) ^ Objects.hashCode(this.className) ^ Objects.hashCode(this.childPolicyName);
    }
}
