/*
 * Base for saying which devices an OID configuration covers: a subclass passes its type to the
 * protected constructor, which checks it with ValidationUtils.checkNull, and equality rests on the
 * concrete class plus that type.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * Which devices an OID configuration applies to. The type tells the subclass:
 * {@link AllDevicesOidAssociation} or {@link SpecificDevicesOidAssociation}.
 */
public abstract class OidAssociation implements Serializable {
    private final OidAssociationType type;

    protected OidAssociation(OidAssociationType type) {
        ValidationUtils.checkNull(type);
        this.type = type;
    }

    public OidAssociationType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass keeps an instance from equalling one of another subclass; fields a subclass
        // adds count only if it overrides equals and hashCode too.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OidAssociation that = (OidAssociation) o;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type);
    }
}
