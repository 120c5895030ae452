/*
 * Value object pairing a UUID with an AnimationCommands kind. It serves as the map key in
 * AnimationController, so equality and hashing both use the two fields.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.pubsub.CommandId;

import java.util.UUID;

public class AnimationCommandIdentifier implements CommandId
{
    private final UUID id;
    private final AnimationCommands type;

    public AnimationCommandIdentifier(UUID uuid, AnimationCommands type)
    {
        ValidationUtils.checkNull(uuid);
        ValidationUtils.checkNull(type);

        this.id = uuid;
        this.type = type;
    }

    @Override
    public UUID getId()
    {
        return this.id;
    }

    public AnimationCommands getType()
    {
        return this.type;
    }

    @Override
    public int hashCode()
    {
        int prime = 47;
        int result = 1;
        // Combines the hashes as 47 * (47 + idHash) + typeHash; with idHash 2 and typeHash 3 that
        // gives 47 * 49 + 3 = 2306. Equal identifiers always hash alike.
        result = 47 * result + (this.id == null ? 0 : this.id.hashCode());
        result = 47 * result + (this.type == null ? 0 : this.type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals this one.
        if ((object == null) || (getClass() != object.getClass()))
        {
            return false;
        }
        AnimationCommandIdentifier other = (AnimationCommandIdentifier) object;
        if (this.id.equals(other.getId()) && this.type.equals(other.type))
        {
            return true;
        }
        return false;
    }
}
