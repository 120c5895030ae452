/*
 * Represents one immutable link between two topology nodes, identified by a name-based UUID
 * derived from its endpoints, its type and its key properties. The id is computed once in the full
 * constructor, so equal inputs always yield the same id. Direction, group-by id, colour-by id and
 * the non-key property values do not feed the id.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public final class TopologyEdge {

    /**
     * Separates the parts joined into the id; TopologyGroupByKey uses the same delimiter for its
     * ids.
     */
    public static final char ID_DELIMITER = '\t';

    // Identifier generated with `nodeId1`, `nodeId2`, `type`, and the key properties from `properties`.
    private final UUID id;
    private final String nodeId1;
    private final String nodeId2;
    private final TopologyEdgeType type;
    private final TopologyEdgeDirection direction;
    private final TopologyEdgeProperties properties;
    private final UUID groupById;
    private final UUID colorById;

    public TopologyEdge(String id1, String id2, TopologyEdgeType type, TopologyEdgeDirection direction) {
        // Convenience form with no group-by or colour-by id and empty properties, so the id
        // depends only on the two node ids and the type.
        this(id1, id2, type, null, null, direction, new TopologyEdgeProperties());
    }

    public TopologyEdge(String nodeId1, String nodeId2, TopologyEdgeType type, UUID groupById, UUID colorById, TopologyEdgeDirection direction, TopologyEdgeProperties properties) {
        ValidationUtils.checkEmptyString(nodeId1);
        ValidationUtils.checkEmptyString(nodeId2);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(properties);

        // Two edges built with the same endpoints, type and keys get the same id even if their
        // direction, values or drilldowns differ.
        this.id = generateId(nodeId1, nodeId2, type, properties);
        this.nodeId1 = nodeId1;
        this.nodeId2 = nodeId2;
        this.type = type;
        this.direction = direction;
        this.properties = properties;
        this.groupById = groupById;
        this.colorById = colorById;
    }

    /**
     * Joins node ids, the type's display name and each key's name and value with tabs, then hashes
     * the string with UUID.nameUUIDFromBytes. For example, nodes STA and STB with type L3 and no
     * keys give STA, tab, STB, tab, L3. Key order matters: the same keys in another order give a
     * different id.
     */
    private UUID generateId(String nodeId1, String nodeId2, TopologyEdgeType type, TopologyEdgeProperties properties) {
        StringBuilder idBuilder = new StringBuilder();
        idBuilder.append(nodeId1);
        idBuilder.append(ID_DELIMITER);
        idBuilder.append(nodeId2);
        idBuilder.append(ID_DELIMITER);
        idBuilder.append(type.getDisplayName());

        List<TopologyFieldValue> keys = properties.getKeys();
        for (TopologyFieldValue key : keys) {
            idBuilder.append(ID_DELIMITER);
            idBuilder.append(key.getName());
            idBuilder.append(ID_DELIMITER);
            idBuilder.append(key.getValue());
        }

        String idString = idBuilder.toString();
        return UUID.nameUUIDFromBytes(idString.getBytes());
    }

    public UUID getId() {
        return id;
    }

    public String getNodeId1() {
        return nodeId1;
    }

    public String getNodeId2() {
        return nodeId2;
    }

    public TopologyEdgeType getType() {
        return type;
    }

    public TopologyEdgeDirection getDirection() {
        return direction;
    }

    public UUID getGroupById() {
        return groupById;
    }

    public UUID getColorById() {
        return colorById;
    }

    public TopologyEdgeProperties getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TopologyEdge edge = (TopologyEdge) o;
        // Equality checks the id and every field, so two edges sharing an id are still unequal if,
        // say, their direction or colour-by id differs.
        return Objects.equals(id, edge.id) &&
                Objects.equals(nodeId1, edge.nodeId1) &&
                Objects.equals(nodeId2, edge.nodeId2) &&
                type == edge.type &&
                direction == edge.direction &&
                Objects.equals(properties, edge.properties) &&
                Objects.equals(groupById, edge.groupById) &&
                Objects.equals(colorById, edge.colorById);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, nodeId1, nodeId2, type, direction, properties, groupById, colorById);
    }

    @Override
    public String toString() {
        // Shows endpoints and key fields only; type and direction are left out.
        return String.format("%s -> %s: %s", nodeId1, nodeId2, properties.getKeys());
    }

}
