package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.Immutable;

/**
 * Unique identifier for a set of oids to be logically walked. Equality of ids is based on the value of the
 * numeric identifier and the oids. This identifier is used to store polling settings cached state in the
 * {@link SnmpPollSettingsCache} for network elements being walked. Settings
 * cached against this id are used for all subsequent GetBulk requests required to complete the walk.
 */
@Immutable
public final class GetBulkInvocationId {

    /**
     * A shared counter gives every instance a distinct id, even for identical oid lists.
     */
    private static final AtomicLong ID_GENERATOR = new AtomicLong();

    /**
     * Because each instance draws its own id, two instances built from the same oids are never
     * equal. Cache entries keyed by an id therefore belong to that one instance.
     */
    private final long id = ID_GENERATOR.getAndIncrement();

    private final ImmutableList<Oid> oids;

    public GetBulkInvocationId(List<Oid> oids) {
        // An empty oid list is rejected.
        ValidationUtils.checkEmptyCollection(oids);

        this.oids = CollectionUtils.toImmutableList(oids);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof GetBulkInvocationId)) return false;

        GetBulkInvocationId that = (GetBulkInvocationId) o;

        return id == that.id && oids.equals(that.oids);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, oids);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", oids=" + oids + "]";
    }

    public long getId() {
        return id;
    }

    public ImmutableList<Oid> getOids() {
        return oids;
    }
}
