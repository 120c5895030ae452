/*
 * Exposes a set's immutable byte buffer, set id and length for flexible-format decoding.
 */
package com.melritix.lanet.server.core.tech.flow.data.flexible;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.server.core.tech.flow.data.Set;

import net.jcip.annotations.Immutable;

@Immutable
public interface FlexibleSet extends Set 
{
    ImmutableByteBuffer getBuffer();
    
    int getSetId();
    
    int getLength();
}
