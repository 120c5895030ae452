/*
 * Wraps an ordered list of key fields and derives a name-based UUID from them, in the same
 * tab-delimited style as TopologyEdge ids. Equality and hashing use only the key list, and since
 * the id follows from the key, equal keys also share an id.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public final class TopologyGroupByKey {

    private final ImmutableList<TopologyFieldValue> key;
    private final UUID id;

    public TopologyGroupByKey(ImmutableList<TopologyFieldValue> key) {
        ValidationUtils.checkNull(key);

        this.key = key;
        this.id = generateId(key);
    }

    public ImmutableList<TopologyFieldValue> getKey() {
        return key;
    }

    public UUID getId() {
        return id;
    }

    /**
     * Each field adds a tab, its name, a tab and its value's toString, so a key of site=A gives
     * tab, site, tab, A; a null value throws NullPointerException here.
     */
    private UUID generateId(List<TopologyFieldValue> key) {
        StringBuilder idBuilder = new StringBuilder();
        for (TopologyFieldValue field : key) {
            idBuilder.append(TopologyEdge.ID_DELIMITER)
                    .append(field.getName())
                    .append(TopologyEdge.ID_DELIMITER)
                    .append(field.getValue().toString());

        }
        String idString = idBuilder.toString();
        return UUID.nameUUIDFromBytes(idString.getBytes());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TopologyGroupByKey that = (TopologyGroupByKey) o;
        return Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }
}
