/*
 * Implements the collector counters with one AtomicLong each, so concurrent callers can add and
 * read without locks.
 */
package com.melritix.lanet.server.core.tech.flow.collector;

import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class FlowCollectorStatsManagerImpl implements FlowCollectorStatsManager {

    /**
     * Every counter starts at zero.
     */
    private final AtomicLong receivedPacketCount = new AtomicLong();
    private final AtomicLong receiveBufferDroppedPacketCount = new AtomicLong();
    private final AtomicLong receivedRecordCount = new AtomicLong();

    public long getReceivedPacketCount() {
        return receivedPacketCount.get();
    }

    /**
     * Receive-buffer drops are the only drops counted, so this total equals that counter.
     */
    public long getDroppedPacketCount() {
        return getReceiveBufferDroppedPacketCount();
    }

    public long getReceiveBufferDroppedPacketCount() {
        return receiveBufferDroppedPacketCount.get();
    }

    public long getReceivedRecordCount() {
        return receivedRecordCount.get();
    }

    /**
     * Returns the new total. For example, with 10 already counted, adding 5 returns 15.
     */
    public long addReceivedPacketCount(long value) {
        return receivedPacketCount.addAndGet(value);
    }

    public long addReceiveBufferDroppedPacketCount(long value) {
        return receiveBufferDroppedPacketCount.addAndGet(value);
    }

    public long addReceivedRecordCount(long value) {
        return receivedRecordCount.addAndGet(value);
    }

}
