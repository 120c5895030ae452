/*
 * Holds one node of a named property tree in plain maps. Properties sit in a HashMap with no set
 * order, and children sit in a LinkedHashMap, which keeps insertion order. The copy constructor
 * rebuilds a whole tree by walking the source recursively. Callers get both maps only as
 * RemoveOnlyMap wrappers, and add data through putProperty and addOrReplaceChild.
 */
package com.melritix.commons.propnode;

import com.melritix.commons.collection.RemoveOnlyMap;
import com.melritix.commons.text.CountingNameGenerator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * A direct unsynchronized implementation of the PropNode interface.
 *
 */
@NotThreadSafe
public class PropNodeImpl extends AbstractPropNode implements PropNode {

    private final String name;
    private final Map<String,Object> propertyMap = new HashMap<>();
    private final Map<String,PropNode> childMap = new LinkedHashMap<>();

    public PropNodeImpl(String name) {
        super(new CountingNameGenerator("anonymous"));
        // Rejecting a null name here also stops addOrReplaceChild(null) before anything reaches
        // childMap.
        if (name == null)
            throw new IllegalArgumentException("name is null");

        this.name = name;
    }

    public PropNodeImpl(PropNode from) {
        this(from.getName());
        // Properties are copied before children, and copyChildren recurses depth-first, so one
        // call copies a tree of any depth.
        copyProperties(from, this);
        copyChildren(from, this);
    }

    private static void copyProperties(PropNode from, PropNode to) {
        for (Map.Entry<String,Object> e : from.getPropertyMap().entrySet()) {
            to.putProperty(e.getKey(), e.getValue());
        }
    }

    private static void copyChildren(PropNode from, PropNode to) {
        for (Map.Entry<String, PropNode> e : from.getChildMap().entrySet()) {
            PropNode childFrom = e.getValue();
            // Each child is first created empty on the target and then filled from its source
            // counterpart.
            PropNode childTo = to.addOrReplaceChild(e.getKey());

            copyProperties(childFrom, childTo);
            copyChildren(childFrom, childTo);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, Object> getPropertyMap() {
        return new RemoveOnlyMap<>(propertyMap);
    }

    @Override
    public Map<String, PropNode> getChildMap() {
        return new RemoveOnlyMap<>(childMap);
    }

    @Override
    public void putProperty(String key, Object value) {
        if (key == null) throw new IllegalArgumentException("key is null");
        if (value == null) {
            // A null value removes the key instead of being stored, so propertyMap never holds
            // null values.
            propertyMap.remove(key);
        } else {
            propertyMap.put(key, value);
        }
    }

    @Override
    public PropNode addOrReplaceChild(String name) {
        PropNode child = new PropNodeImpl(name);
        // Reusing a name drops the old child and its whole subtree. LinkedHashMap keeps the key at
        // its original position.
        childMap.put(name, child);

        return child;
    }
}
