/*
 * Immutable key that pairs a UUID with a command type for one command execution. The constructor
 * checks both for null, so equals and hashCode use the two fields without null handling. Two ids
 * are equal only when the classes are identical and both fields match.
 */
package com.melritix.lanet.commons.core.netflow.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.pubsub.CommandId;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies one execution of an NF system command: a unique id and the command type.
 */
public class NFSystemCommandId implements CommandId {

    private final UUID id;
    private final NFSystemCommands type;

    public NFSystemCommandId(UUID id, NFSystemCommands type) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(type);
        this.id = id;
        this.type = type;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public NFSystemCommands getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        NFSystemCommandId other = (NFSystemCommandId) object;
        // The type is compared by reference. Because of the getClass check above, a subclass
        // instance never equals an instance of this class.
        return id.equals(other.id) && type == other.type;
    }

    @Override
    public String toString() {
        return "NFSystemCommandId[id=" + id + ", type=" + type + "]";
    }
}
