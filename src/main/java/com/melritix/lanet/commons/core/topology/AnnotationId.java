package com.melritix.lanet.commons.core.topology;

import java.io.Serializable;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * An immutable identifier for a topology annotation. The UUID alone decides equality and hash.
 */
@Immutable
public final class AnnotationId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID uuid;

    /**
     * Constructor with a randomly generated UUID
     */
    public AnnotationId() {
        this(UUID.randomUUID());
    }

    /**
     * Constructor with a UUID
     * @param uuid UUID
     */
    public AnnotationId(final UUID uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid is null");
        }
        this.uuid = uuid;
    }

    /**
     * Returns the UUID of this identifier
     * @return the uuid
     */
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnnotationId)) {
            return false;
        }
        return uuid.equals(((AnnotationId) o).uuid);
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
