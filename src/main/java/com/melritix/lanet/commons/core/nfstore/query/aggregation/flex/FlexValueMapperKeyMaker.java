/*
 * Maps a value held in a byte buffer to a pair of an info element and an object value.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

public interface FlexValueMapperKeyMaker {

    Pair<InfoElement, Object> getMappedValues(ByteBuffer value);

}
