/*
 * A reader that also takes in packets; a handler's createWriter returns it, and createReaders puts
 * it first in its list.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.common;

import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.List;

public interface FlowStoreVersionWriter extends FlowStoreVersionReader {

    public void insertPackets(List<RawFlowPacket> rawFlowPackets, ExporterPacketErrorHandler errorHandler) throws FlowStoreException;

    public void closeSegment();

    public void closeFile();

}
