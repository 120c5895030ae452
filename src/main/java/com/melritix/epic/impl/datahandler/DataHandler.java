/*
 * Pairs an integer id with serializers for one format's node, band, value and metadata types.
 */
package com.melritix.epic.impl.datahandler;

import com.melritix.commons.io.serializer.Serializer;

public interface DataHandler<N, B, V, M> {
    int getDataHandlerId();
    Serializer<N> getNodeSerializer();
    Serializer<B> getBandSerializer();
    Serializer<V> getValueSerializer();
    Serializer<M> getMetadataSerializer();
}
