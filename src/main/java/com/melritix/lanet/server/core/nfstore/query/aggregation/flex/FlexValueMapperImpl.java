/*
 * Holds pairs of an element and a value, looked up by a key buffer.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FlexValueMapperImpl<T> implements Serializable {
    public final Map<InfoElementId, Pair<InfoElement<T>, T>> mappedValues1 = new HashMap<>();
    /**
     * Lookups depend on how ByteBuffer defines equality and hashing for its keys.
     */
    public final Map<ByteBuffer, Pair<InfoElement<T>, T>> mappedValues = new HashMap<>();

    /**
     * Adding a second pair for an equal key replaces the earlier one.
     */
    public void addMappedValue(ByteBuffer keyByteBuffer, InfoElement<T> infoElement, T value) {
        mappedValues.put(keyByteBuffer, ImmutablePair.makePair(infoElement, value));
    }

    /**
     * Returns null when no pair has been added for this key.
     */
    public Pair<InfoElement<T>, T> getMappedValue(ByteBuffer keyByteBuffer) {
        return mappedValues.get(keyByteBuffer);
    }
}
