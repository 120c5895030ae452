/*
 * Wraps a non-null UUID as a command id whose equality and hash code come from that UUID alone.
 */
package com.melritix.lanet.commons.util.pubsub;

import com.melritix.commons.util.ValidationUtils;

import java.util.UUID;

/**
 * A command id that is only a UUID.
 */
public class CommandIdImpl implements CommandId {

    private final UUID id;

    public CommandIdImpl(UUID id) {
        ValidationUtils.checkNull(id);
        this.id = id;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Compares exact classes, so a subclass instance or another CommandId implementation
        // holding the same UUID is never equal to this one.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        return id.equals(((CommandIdImpl) object).id);
    }

    @Override
    public String toString() {
        return "CommandIdImpl[id=" + id + "]";
    }
}
