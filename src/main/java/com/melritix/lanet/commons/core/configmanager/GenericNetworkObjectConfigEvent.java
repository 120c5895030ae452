/*
 * Reports one change to a generic network object: the kind of change, the object's id, and the
 * object before and after. The type and id pass checkNull in the constructor. The old and new
 * objects are stored without any check, so which of them is present depends entirely on what the
 * sender passes. The nested Type enum also labels whole batches in GenericNetworkObjectBulkEvent.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

/**
 * A generic network object was added, changed or removed. The old object is null for an addition,
 * the new one null for a removal.
 */
@Immutable
public final class GenericNetworkObjectConfigEvent extends EventObject {

    /**
     * The same constants are carried by GenericNetworkObjectBulkEvent, where one value covers
     * every object in the batch.
     */
    public enum Type {
        GENERIC_NETWORK_OBJECT_ADDED,
        GENERIC_NETWORK_OBJECT_CHANGED,
        GENERIC_NETWORK_OBJECT_REMOVED
    }

    private final Type type;
    private final GenericNetworkObjectId id;
    /**
     * Neither this nor the new object is checked, so a listener must handle null in both without
     * relying on the type alone.
     */
    private final GenericNetworkObject oldGenericNetworkObject;
    private final GenericNetworkObject newGenericNetworkObject;

    public GenericNetworkObjectConfigEvent(Object source, Type type, GenericNetworkObjectId id, GenericNetworkObject oldGenericNetworkObject,
                                           GenericNetworkObject newGenericNetworkObject) {
        // EventObject refuses a null source with IllegalArgumentException. Only after that do type
        // and id go through checkNull.
        super(source);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(id);

        this.type = type;
        this.id = id;
        this.oldGenericNetworkObject = oldGenericNetworkObject;
        this.newGenericNetworkObject = newGenericNetworkObject;
    }

    public Type getType() {
        return type;
    }

    public GenericNetworkObjectId getId() {
        return id;
    }

    public GenericNetworkObject getOldGenericNetworkObject() {
        return oldGenericNetworkObject;
    }

    public GenericNetworkObject getNewGenericNetworkObject() {
        return newGenericNetworkObject;
    }

    @Override
    public String toString() {
        // Shows only type and id; the old and new objects are never printed.
        return getClass().getSimpleName() + "[type=" + type + ", id=" + id + "]";
    }
}
