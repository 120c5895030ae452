package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;
import com.melritix.lanet.commons.domain.MatchInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents a class
 */
@Immutable
public final class Class implements Serializable {
    public static final String DEFAULT_CLASS_NAME = "class-default";

    /**
     * name is never null. unknownElements is never null and is empty unless one is supplied. type
     * is never null and defaults to QOS in the constructors that do not take one.
     */
    private final String name;
    private final String description;
    private final MatchInfo matchOperator;
    private final ImmutableList<String> unknownElements;
    private final ClassMapType type;


    /**
     * Constructor with all the data members values.
     *
     * @param name
     *            The name. Cannot be null.
     * @param description
     *            The description. Can be null.
     * @param matchOperator
     *            The match operator. Can be null.
     */
    public Class(String name, String description, MatchInfo matchOperator) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
        this.description = description;
        this.matchOperator = matchOperator;
        // Constructors without an unknown-elements list start with an empty one, so
        // getUnknownElements never returns null.
        this.unknownElements = CollectionUtils.emptyImmutableList();
        this.type = ClassMapType.QOS;
    }

    /**
     * Constructor with all the data members values.
     *
     * @param name
     *            The name. Cannot be null.
     * @param description
     *            The description. Can be null.
     * @param matchOperator
     *            The match operator. Can be null.
     * @param classMapType
     *            class map type
     */
    public Class(String name, String description, MatchInfo matchOperator, String classMapType) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
        this.description = description;
        this.matchOperator = matchOperator;
        this.unknownElements = CollectionUtils.emptyImmutableList();

        // When the lookup returns null, the type falls back to QOS instead of the constructor
        // failing.
        ClassMapType aType = ClassMapType.getClassMapTypeFromType(classMapType);
        if(aType == null){
            this.type = ClassMapType.QOS;
        }else{
            this.type = aType;
        }

    }

    /**
     * Constructor with all the data members values.
     *
     * @param name
     *            The name. Cannot be null.
     * @param description
     *            The description. Can be null.
     * @param matchOperator
     *            The match operator. Can be null.
     * @param unknownElements
     *            The unknown elements. Cannot be null.
     */
    public Class(String name, String description, MatchInfo matchOperator, List<String> unknownElements) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (unknownElements == null) {
            throw new IllegalArgumentException("unknownElements is null");
        }
        this.name = name;
        this.description = description;
        this.matchOperator = matchOperator;
        // Stored as an ImmutableList so getUnknownElements can hand it out directly.
        this.unknownElements = CollectionUtils.toImmutableList(unknownElements);
        this.type = ClassMapType.QOS;
    }


    /**
     * Constructor with all the data members values.
     *
     * @param name
     *            The name. Cannot be null.
     * @param description
     *            The description. Can be null.
     * @param matchOperator
     *            The match operator. Can be null.
     * @param unknownElements
     *            The unknown elements. Cannot be null.
     * @param type
     *            The class Map Type. Cannot be null.
     */
    public Class(String name, String description, MatchInfo matchOperator, List<String> unknownElements, ClassMapType type) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (unknownElements == null) {
            throw new IllegalArgumentException("unknownElements is null");
        }
        // Only this constructor requires an explicit type. Every setter builds through it, so a
        // null passed to setClassType is rejected here.
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        this.name = name;
        this.description = description;
        this.matchOperator = matchOperator;
        this.unknownElements = CollectionUtils.toImmutableList(unknownElements);
        this.type = type;
    }

    /**
     * Gets the name. Will not be {@code null}.
     *
     * @return The name. Will not be {@code null}.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name. The name cannot be {@code null}.
     *
     * @param name
     *            The name. Cannot be {@code null}.
     * @return The updated class.
     */
    public Class setName(String name) {
        // Setters return this when nothing changes. Otherwise they build a new instance through
        // the full constructor, which re-applies its null checks. setName(null) therefore throws,
        // because the stored name is never null.
        if (Objects.equals(this.name, name)) {
            return this;
        }
        return new Class(name, this.description, this.matchOperator, this.unknownElements, this.type);
    }

    /**
     * Gets the description. Can be {@code null}.
     *
     * @return The description. Can be {@code null}.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description. The description can be {@code null}.
     *
     * @param description
     *            The description. Can be {@code null}.
     * @return The updated class.
     */
    public Class setDescription(String description) {
        if (Objects.equals(this.description, description)) {
            return this;
        }
        return new Class(this.name, description, this.matchOperator, this.unknownElements, this.type);
    }

    /**
     * Gets the match operator. Can be {@code null}.
     *
     * @return The match operator. Can be {@code null}.
     */
    public MatchInfo getMatchOperator() {
        return matchOperator;
    }

    /**
     * Sets the match operator. The match operator can be {@code null}.
     *
     * @param matchOperator
     *            The match operator. Can be {@code null}.
     * @return The updated class.
     */
    public Class setMatchOperator(MatchInfo matchOperator) {
        if (Objects.equals(this.matchOperator, matchOperator)) {
            return this;
        }
        return new Class(this.name, this.description, matchOperator, this.unknownElements, this.type);
    }

    /**
     * Gets the unknown elements. Will not be {@code null}.
     *
     * @return The unknown elements. Will not be {@code null}.
     */
    public List<String> getUnknownElements() {
        return unknownElements;
    }

    /**
     * Sets the unknown elements. unknown elements cannot be {@code null}.
     *
     * @param unknownElements
     *            The unknown elements. Cannot be {@code null}.
     * @return The updated class.
     */
    public Class setUnknownElements(List<String> unknownElements) {
        // A null argument fails this comparison and is then refused by the constructor.
        if (this.unknownElements.equals(unknownElements)) {
            return this;
        }
        return new Class(this.name, this.description, this.matchOperator, unknownElements, this.type);
    }

    /**
     * Adds an unknown element to the list.
     *
     * @param unknownElement
     *            The unknown element to add. Cannot be {@code null}.
     * @return The updated class.
     * @throws IllegalArgumentException
     *             If the argument is {@code null}.
     */
    public Class addUnknownElement(String unknownElement) {
        if (unknownElement == null) {
            throw new IllegalArgumentException("unknownElement is null");
        }
        // The new list comes from immutableAdd. No duplicate check is made, and this instance is
        // left unchanged.
        List<String> unknownElements = CollectionUtils.immutableAdd(this.unknownElements, unknownElement);
        return new Class(this.name, this.description, this.matchOperator, unknownElements, this.type);
    }

    /**
     * Returns this when the type is unchanged. A null type reaches the constructor and is rejected
     * there.
     */
    public Class setClassType(ClassMapType type) {
       if(type == this.type){
           return this;
       }
       return new Class(this.name, this.description, this.matchOperator, this.unknownElements, type);
    }

    /**
     * True when at least one unknown element was kept.
     */
    public boolean isHasUnknownElement(){
       return !unknownElements.isEmpty();
    }


    /**
     * @return the type
     */
    public ClassMapType getType() {
        return type;
    }

    @Override
    public String toString() {
        // type is never null, so calling getDisplayName on it never meets a null reference.
        return "Class[name=" + name +
                ",description="+description +
                ",matchOperator="+matchOperator +
                ",unknownElements="+unknownElements +
                ",type=" + type.getDisplayName() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Class)) {
            return false;
        }
        Class c = (Class)o;
        return Objects.equals(name, c.name) &&
                Objects.equals(description,c.description) &&
                Objects.equals(matchOperator,c.matchOperator) &&
                Objects.equals(unknownElements,c.unknownElements) &&
                Objects.equals(type,c.type);
    }

    @Override
    public int hashCode() {
        // XOR of all five fields, the same fields that equals compares.
        return Objects.hashCode(name) ^
                Objects.hashCode(description) ^
                Objects.hashCode(matchOperator) ^
                Objects.hashCode(unknownElements) ^
                Objects.hashCode(type);
    }

}
