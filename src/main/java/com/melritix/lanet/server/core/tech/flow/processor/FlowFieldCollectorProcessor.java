package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.List;
import java.util.function.Consumer;

/**
 * A field collector processor.
 */
public interface FlowFieldCollectorProcessor extends Consumer<List<RawFlowPacket>> {
}
