/*
 * Narrows the generic flow packet so that its sets come back typed as flexible sets.
 */
package com.melritix.lanet.server.core.tech.flow.data.flexible;

import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;

import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * Flow packet that supports the flexible data format.
 * 
 */
@Immutable
public interface FlexibleFlowPacket extends FlowPacket
{
    /**
     * The covariant override spares callers a cast when they need a set's id, length or buffer.
     */
    @Override
    Collection<? extends FlexibleSet> getSets(PacketErrorHandler errorHandler);
}
