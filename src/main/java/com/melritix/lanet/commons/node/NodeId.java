package com.melritix.lanet.commons.node;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * Identifies a node of the system (the server's local node or a remote node). The UUID alone
 * decides equality, and the string form is the UUID's, so it can be turned back into the same id
 * with {@code new NodeId(UUID.fromString(text))}.
 */
@Immutable
public final class NodeId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID uuid;

    public NodeId(final UUID uuid) {
        ValidationUtils.checkNull(uuid);
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NodeId)) {
            return false;
        }
        return uuid.equals(((NodeId) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
