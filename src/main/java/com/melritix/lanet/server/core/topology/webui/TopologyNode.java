/*
 * An immutable node value for the web UI topology. The constructor rejects an empty id and a null
 * type or properties, but name may be null; equality and hash cover all four fields.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A node of a web UI topology: its id (see TopologyNodeIdGenerator), display name, type and
 * properties.
 */
@Immutable
public final class TopologyNode {
    private final String id;
    private final String name;
    private final TopologyNodeType type;
    private final TopologyNodeProperties properties;

    public TopologyNode(String id, String name, TopologyNodeType type, TopologyNodeProperties properties) {
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(properties);

        this.id = id;
        this.name = name;
        this.type = type;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public TopologyNodeType getType() {
        return type;
    }

    public TopologyNodeProperties getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopologyNode node = (TopologyNode) o;
        // After the constructor, id and properties cannot be null, so only name needs a null-safe
        // Objects.equals; type is compared by reference with ==.
        return id.equals(node.id) && Objects.equals(name, node.name) && type == node.type && Objects.equals(properties, node.properties);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal nodes always get the same
        // hash.
        return Objects.hash(id, name, type, properties);
    }
}
