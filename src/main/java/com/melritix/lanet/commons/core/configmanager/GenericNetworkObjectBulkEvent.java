/*
 * Groups many generic network objects under one change type, so a single event can report a batch
 * where GenericNetworkObjectConfigEvent reports one object. The type reuses that class's Type
 * enum. The objects are held as an ImmutableList for the life of the event.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;

import java.io.Serializable;
import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * Several generic network objects added or removed at once; the type tells which.
 */
@Immutable
public final class GenericNetworkObjectBulkEvent implements Serializable {

    private final GenericNetworkObjectConfigEvent.Type type;
    private final ImmutableList<GenericNetworkObject> gnos;

    public GenericNetworkObjectBulkEvent(GenericNetworkObjectConfigEvent.Type type, Collection<GenericNetworkObject> gnos) {
        // Both arguments go through checkNull before any field is assigned.
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(gnos);

        this.type = type;
        // The ImmutableList is built from the given collection through CollectionUtils, and
        // getGnos hands out that same list.
        this.gnos = CollectionUtils.toImmutableList(gnos);
    }

    public GenericNetworkObjectConfigEvent.Type getType() {
        return type;
    }

    public ImmutableList<GenericNetworkObject> getGnos() {
        return gnos;
    }

    @Override
    public String toString() {
        // Prints the count, not the objects: a batch of three additions prints as
        // GenericNetworkObjectBulkEvent[type=GENERIC_NETWORK_OBJECT_ADDED, gnos=3].
        return getClass().getSimpleName() + "[type=" + type + ", gnos=" + gnos.size() + "]";
    }
}
