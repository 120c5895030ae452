/*
 * Bundles a class-map entity with its ordered match statements into one value that never changes
 * after construction. Both constructors end in the primary one, which rejects null inputs and
 * stores the statements via CollectionUtils.toImmutableList. The setters copy on change: an equal
 * input returns this, and anything else yields a new model that keeps the untouched part. Equality
 * and hash codes are built from the class entity and the statement list.
 */
package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Class;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;
import com.melritix.lanet.commons.domain.MatchInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents an immutable aggregate class-map model.
 */
@Immutable
public final class ClassModel implements Serializable {
    private final Class clazz;
    private final ImmutableList<MatchStatement> matchStatements;

    public ClassModel(Class clazz, List<MatchStatement> matchStatements) {
        if (clazz == null)
            throw new IllegalArgumentException("clazz is null");
        if (matchStatements == null)
            throw new IllegalArgumentException("matchStatements is null");
        this.clazz = clazz;
        this.matchStatements = CollectionUtils.toImmutableList(matchStatements);
    }

    /**
     * Builds the Class entity from the given parts and delegates to the primary constructor, so
     * the matchStatements null check and immutable conversion still apply.
     */
    public ClassModel(String name, String description, MatchInfo matchOperator, List<String> unknownElements, List<MatchStatement> matchStatements, ClassMapType classType) {
        this(new Class(name, description, matchOperator, unknownElements, classType),matchStatements);
    }

    public Class getClazz() {
        return clazz;
    }

    public ClassModel setClazz(Class clazz) {
        if (Objects.equals(this.clazz, clazz))
            return this;
        return new ClassModel(clazz, matchStatements);
    }

    public List<MatchStatement> getMatchStatements() {
        return matchStatements;
    }

    /**
     * True when at least one match statement is present; an empty list, which the constructor
     * accepts, gives false.
     */
    public boolean isHasMatchStatement(){
        return !matchStatements.isEmpty();
    }

    /**
     * A null list is not equal to the stored one, so it reaches the constructor's check and throws
     * IllegalArgumentException.
     */
    public ClassModel setMatchStatements(List<MatchStatement> matchStatements) {
        if (Objects.equals(this.matchStatements, matchStatements))
            return this;
        return new ClassModel(clazz, matchStatements);
    }

    @Override
    public String toString() {
        return "ClassModel[clazz=" + clazz + ",matchStatements=" + matchStatements + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ClassModel))
            return false;
        ClassModel cm = (ClassModel)o;
        return Objects.equals(clazz, cm.clazz) &&
                Objects.equals(matchStatements, cm.matchStatements);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(clazz) ^
                Objects.hashCode(matchStatements);
    }
}
