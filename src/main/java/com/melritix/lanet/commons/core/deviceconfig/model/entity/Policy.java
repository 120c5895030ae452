/*
 * Immutable, serializable value for a configuration policy: a required name, an optional
 * description, a list of unknown element strings and a policy map type. Each setter returns this
 * object when the value is unchanged, and otherwise a new Policy built with the four-argument
 * constructor, which rechecks name, list and type. Constructors that take no list start with an
 * empty one, and those that take no type use PolicyMapType.QOS. equals and hashCode cover all four
 * fields, so equal policies hash alike.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represent the Policy element of the configuration model.
 */
@Immutable
public final class Policy implements Serializable {

    /**
     * Never null; every constructor rejects a null name with IllegalArgumentException.
     */
    private final String name;
    /**
     * May be null; no constructor or setter checks it, and equals, hashCode and toString all
     * accept null here.
     */
    private final String description;
    private final ImmutableList<String> unknownElements;
    private final PolicyMapType type;

    public Policy(String name, String description) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
        this.description = description;
        unknownElements = CollectionUtils.emptyImmutableList();
        type = PolicyMapType.QOS;
    }

    public Policy(String name, String description, String policyMapType) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
        this.description = description;
        this.unknownElements = CollectionUtils.emptyImmutableList();
        this.type = PolicyMapType.getPolicyMapTypeFromType(policyMapType);
    }

    public Policy(String name, String description, PolicyMapType policyMapType) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
        this.description = description;
        this.unknownElements = CollectionUtils.emptyImmutableList();
        this.type = policyMapType;
    }

    public Policy(String name, String description, List<String> unknownElements) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        // A null list is rejected, while an empty list is accepted and leaves isHasUnknownElement
        // false.
        if (unknownElements == null) {
            throw new IllegalArgumentException("unknown elements is null");
        }
        this.name = name;
        this.description = description;
        this.unknownElements = CollectionUtils.toImmutableList(unknownElements);
        this.type = PolicyMapType.QOS;
    }

    public Policy(String name, String description, List<String> unknownElements, PolicyMapType type) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (unknownElements == null) {
            throw new IllegalArgumentException("unknown elements is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        this.name = name;
        this.description = description;
        this.unknownElements = CollectionUtils.toImmutableList(unknownElements);
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns this when the name is unchanged, otherwise a copy with the new name; a null name
     * never equals the stored non-null one, so it reaches the four-argument constructor and fails
     * there with IllegalArgumentException.
     */
    public Policy setName(String name) {
        if (Objects.equals(this.name, name)) {
            return this;
        } else {
            // Because the copy goes through the four-argument constructor, it also needs a
            // non-null unknownElements list and type.
            return new Policy(name, description, unknownElements, type);
        }
    }

    public String getDescription() {
        return description;
    }

    public Policy setDescription(String description) {
        if (Objects.equals(this.description, description)) {
            return this;
        } else {
            return new Policy(name, description, unknownElements, type);
        }
    }

    public List<String> getUnknownElements() {
        return unknownElements;
    }

    /**
     * Uses the stored list's equals, so a list with the same strings in the same order returns
     * this; a null argument is never equal, so it reaches the constructor and is rejected.
     */
    public Policy setUnknownElements(List<String> unknownElements) {
        if (this.unknownElements.equals(unknownElements)) {
            return this;
        } else {
            return new Policy(name, description, unknownElements, type);
        }
    }

    /**
     * Always returns a new Policy, even when the string is already present, since duplicates are
     * not filtered here.
     */
    public Policy addUnknownElement(String unknownElement) {
        if (unknownElement == null) {
            throw new IllegalArgumentException("unknownElement is null");
        }
        List<String> unknownElements = CollectionUtils.immutableAdd(this.unknownElements, unknownElement);
        return new Policy(name, description, unknownElements, type);
    }

    public boolean isHasUnknownElement() {
        return !unknownElements.isEmpty();
    }

    public PolicyMapType getType() {
        return type;
    }

    /**
     * Returns this when the type equals the current one; a null type goes on to the four-argument
     * constructor, which rejects it.
     */
    public Policy setPolicyType(PolicyMapType type) {
        if (this.type.equals(type)) {
            return this;
        } else {
            return new Policy(name, description, unknownElements, type);
        }
    }

    @Override
    public String toString() {
        return "Policy[name=" + name + ",description=" + description + ",unknownElements=" + unknownElements + ",type=" + type.getDisplayName() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Policy)) {
            return false;
        } else {
            Policy p = (Policy) o;
            return Objects.equals(name, p.name) && Objects.equals(description, p.description) && Objects.equals(unknownElements, p.unknownElements) && Objects.equals(type, p.type);
        }
    }

    @Override
    public int hashCode() {
        // XOR of the field hashes, where null fields contribute 0 through Objects.hashCode.
        return Objects.hashCode(name) ^ Objects.hashCode(description) ^ Objects.hashCode(unknownElements) ^ Objects.hashCode(type);
    }
}
