/*
 * Abstract base for queueing configurations that fixes the queueing Type at construction and keeps
 * a list of unknown elements as strings. Subclasses supply replaceUnknownElements to build a copy
 * of themselves with a new list. setUnknownElements and addUnknownElement both go through it, so a
 * change always produces another object. Subclasses must also define toString, equals and
 * hashCode.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class Queueing implements Serializable {

    public enum Type implements Labeled {
        CLASS_BASED("Class-based"), PRIORITY("Priority"), FAIR("Fair"), NEXUS("Nexus");

        private String displayName;

        Type(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    private final Type type;
    /**
     * Never null: the one-argument constructor sets an empty list, and the other rejects a null
     * list or any null entry.
     */
    protected final ImmutableList<String> unknownElements;

    protected Queueing(Type type) {
        if(type == null) throw new IllegalArgumentException("type is null");
        this.type = type;
        this.unknownElements = CollectionUtils.emptyImmutableList();
    }

    protected Queueing(Type type, List<String> unknownElements) {
        if(type == null) throw new IllegalArgumentException("type is null");
        if(unknownElements == null) throw new IllegalArgumentException("unknownElements is null");
        for(String unknownElement : unknownElements) {
            if(unknownElement == null) throw new IllegalArgumentException("unknownElement is null");
        }
        this.type = type;
        this.unknownElements = CollectionUtils.toImmutableList(unknownElements);
    }

    public Type getType() {
        return type;
    }

    /**
     * These checks cover CLASS_BASED, PRIORITY and FAIR only; test for NEXUS through getType().
     */
    public boolean isClassBasedQueueing() {
        return type.equals(Type.CLASS_BASED);
    }

    public boolean isPriorityQueueing() {
        return type.equals(Type.PRIORITY);
    }

    public boolean isFairQueueing() {
        return type.equals(Type.FAIR);
    }

    public List<String> getUnknownElements() {
        return unknownElements;
    }

    /**
     * Each subclass returns an instance identical to itself except that it holds the given
     * unknown-element list.
     */
    protected abstract Queueing replaceUnknownElements(List<String> unknownElements);

    public Queueing setUnknownElements(List<String> unknownElements) {
        // Returns this when the lists are equal, so no copy is built; otherwise checking the new
        // list is left to the subclass's replaceUnknownElements.
        if(this.unknownElements.equals(unknownElements)) return this;
        return replaceUnknownElements(unknownElements);
    }

    public Queueing addUnknownElement(String unknownElement) {
        if(unknownElement == null) throw new IllegalArgumentException("unknownElement is null");
        // The list from immutableAdd goes to the subclass, so this object keeps its old list and
        // the returned one holds the added element as well.
        List<String> unknownElements = CollectionUtils.immutableAdd(this.unknownElements, unknownElement);
        return replaceUnknownElements(unknownElements);
    }

    public boolean isHasUnknownElement() {
        return !unknownElements.isEmpty();
    }

    /**
     * These are abstract because this class cannot see subclass fields; each subclass must give
     * its own string form, equality and hash.
     */
    @Override
    public abstract String toString();

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

}
