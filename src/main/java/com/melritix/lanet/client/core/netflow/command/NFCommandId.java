/*
 * Identifies one run of an NF command by pairing a UUID with the command type. The constructor
 * requires both and neither ever changes. Equality and hashing use both fields, so the same UUID
 * under two different types gives two distinct ids, and the ids stay consistent as map or set
 * keys.
 */
package com.melritix.lanet.client.core.netflow.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.util.pubsub.CommandId;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies one execution of an NF command: a unique id and the type of the request it runs.
 */
public class NFCommandId implements CommandId {

    private final UUID id;
    private final NFCommands type;

    public NFCommandId(UUID id, NFCommands type) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(type);
        this.id = id;
        this.type = type;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public NFCommands getType() {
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
        NFCommandId other = (NFCommandId) object;
        // The type is an enum, so == compares it exactly. The id is non-null after the
        // constructor, so calling equals on it cannot hit null.
        return id.equals(other.id) && type == other.type;
    }

    @Override
    public String toString() {
        return "NFCommandId[id=" + id + ", type=" + type + "]";
    }
}
