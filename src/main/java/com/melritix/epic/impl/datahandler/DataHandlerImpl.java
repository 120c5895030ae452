/*
 * Holds an id and four serializers in final fields that the constructor sets once and the getters
 * return as they are. The node, band and value serializers must not be null. The metadata
 * serializer may be null, and the create factory always passes null for it and fixes the metadata
 * type to Void.
 */
package com.melritix.epic.impl.datahandler;

import com.melritix.commons.io.serializer.Serializer;

import net.jcip.annotations.Immutable;

@Immutable
public final class DataHandlerImpl<N, B, V, M> implements DataHandler<N, B, V, M> {
    private final int id;
    private final Serializer<N> nodeSerializer;
    private final Serializer<B> bandSerializer;
    private final Serializer<V> valueSerializer;
    private final Serializer<M> metadataSerializer;

    /**
     * Any int is accepted as the id, including zero and negatives; uniqueness across handlers is
     * checked only when DataManagerImpl builds its map.
     */
    public DataHandlerImpl(int id,
                           Serializer<N> nodeSerializer,
                           Serializer<B> bandSerializer,
                           Serializer<V> valueSerializer,
                           Serializer<M> metadataSerializer) {
        if (nodeSerializer == null) throw new IllegalArgumentException("nodeSerializer is null");
        if (bandSerializer == null) throw new IllegalArgumentException("bandSerializer is null");
        if (valueSerializer == null) throw new IllegalArgumentException("valueSerializer is null");
        // metadataSerializer may be null

        this.id = id;
        this.nodeSerializer = nodeSerializer;
        this.bandSerializer = bandSerializer;
        this.valueSerializer = valueSerializer;
        this.metadataSerializer = metadataSerializer;
    }

    public static <N, B, V> DataHandlerImpl<N, B, V, Void> create(
            int id,
            Serializer<N> nodeSerializer,
            Serializer<B> bandSerializer,
            Serializer<V> valueSerializer) {
        return new DataHandlerImpl<>(id, nodeSerializer, bandSerializer, valueSerializer, null);
    }

    @Override
    public int getDataHandlerId() {
        return id;
    }

    @Override
    public Serializer<N> getNodeSerializer() {
        return nodeSerializer;
    }

    @Override
    public Serializer<B> getBandSerializer() {
        return bandSerializer;
    }

    @Override
    public Serializer<V> getValueSerializer() {
        return valueSerializer;
    }

    /**
     * Returns null for handlers built through create, or with a null last constructor argument, so
     * callers must check it before serializing metadata.
     */
    @Override
    public Serializer<M> getMetadataSerializer() {
        return metadataSerializer;
    }
}
