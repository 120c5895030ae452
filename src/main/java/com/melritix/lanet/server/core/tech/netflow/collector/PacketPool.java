package com.melritix.lanet.server.core.tech.netflow.collector;

import com.melritix.commons.concurrent.ShutdownSynchronizer;

import java.net.DatagramPacket;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Allocates UDP netflow packets. This class is multi-thread safe.
 * <p>
 * The class reuses released packets instead of allocating new ones.
 * <p>
 * Allocation and releasing operations are grouped in an {@link Allocator}.
 */
@ThreadSafe
public final class PacketPool
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Size in bytes of the buffer of a newly created packet.
     */
    public static final int PACKET_BUFFER_SIZE = 2048;

    /**
     * Number of packets that can be allocated from this pool by an {@link Allocator} without
     * consulting the shared permits.
     */
    private static final int PRIVATE_PERMIT_COUNT = 1_000;

    /**
     * Number of packets thar can be allocated from the global pool.
     */
    private static final int BASE_SHARED_PERMIT_COUNT = 20_000;

    /**
     * Number of additional shared permits reserved for each allocator.
     */
    private static final int PER_ALLOCATOR_PERMIT_COUNT = 1_000;

    /**
     * Comparative fairness of shared permit allocation.
     */
    private static final boolean FAIR_ALLOCATION = false;

    /**
     * Permits to share packets within the pool.
     */
    private final Semaphore2 sharedPermits;

    /**
     * Packets that can be shared.
     */
    protected Queue<DatagramPacket> sharedPackets = new LinkedBlockingQueue<>();

    private static final PacketPool INSTANCE = new PacketPool();

    public static PacketPool getInstance()
    {
        return INSTANCE;
    }

    private PacketPool()
    {
        // The semaphore starts with only the base permits. Each Allocator adds its private share
        // on construction and takes it back in close(), so shared capacity grows by 1,000 per open
        // allocator.
        sharedPermits = new Semaphore2(BASE_SHARED_PERMIT_COUNT, FAIR_ALLOCATION);
    }

    /**
     * Constructs a new packet allocator.
     */
    public Allocator createAllocator()
    {
        return new Allocator();
    }

    /**
     * Allocator for a {@link PacketPool}.
     */
    @SuppressWarnings("synchronization")
    public class Allocator
    {
        /**
         * Number of allocated packets not yet freed.
         */
        private final AtomicInteger allocatedPacketCount = new AtomicInteger(0);

        private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

        /**
         * Adding PRIVATE_PERMIT_COUNT to the shared semaphore lets this allocator's first 1,000
         * outstanding packets be covered without acquiring a permit.
         */
        public Allocator()
        {
            // Get private permits.
            sharedPermits.release(PRIVATE_PERMIT_COUNT);
        }

        /**
         * Allocates a UDP packet.
         * <p>
         * This method may block until an available packet can be allocated.
         * <p>
         * A newly created packet has a buffer of PACKET_BUFFER_SIZE bytes, the offset 0 and the
         * packet length PACKET_BUFFER_SIZE. The client is responsible to reset the lengths for
         * receiving a packet.
         */
        public DatagramPacket allocate()
        {
            // Every operation holds the shutdown synchronizer so that close() can wait for calls
            // already in progress before it adjusts permits.
            if (!shutdown.acquire()) {
                throw new IllegalStateException("allocator is closed");
            }
            try {
                DatagramPacket packet;

                // The count goes up before any permit is taken. Up to 1,000 outstanding packets
                // need no permit, and the 1,001st blocks here until another allocator returns a
                // shared permit.
                int count = allocatedPacketCount.incrementAndGet();
                if (count > PRIVATE_PERMIT_COUNT) {
                    // Need to get a new permit.
                    sharedPermits.acquireUninterruptibly();
                }

                // Permit successfully obtained.
                // Recycle a packet or create a new one.
                packet = sharedPackets.poll();
                // A recycled packet keeps the offset and length its last user set. Only a new
                // packet starts at the full 2048 bytes.
                if (packet == null) {
                    packet = new DatagramPacket(new byte[PACKET_BUFFER_SIZE], PACKET_BUFFER_SIZE);
                }

                return packet;
            }
            finally {
                shutdown.release();
            }
        }

        /**
         * Tries to allocate a packet if possible
         * <p>
         * This method does not block and returns null if no packet can be immediately allocated.
         * <p>
         * A newly created packet has a buffer of PACKET_BUFFER_SIZE bytes, the offset 0 and the
         * packet length PACKET_BUFFER_SIZE. The client is responsible to reset the lengths for
         * receiving a packet.
         */
        public DatagramPacket tryAllocate()
        {
            if (!shutdown.acquire()) {
                throw new IllegalStateException("allocator is closed");
            }
            try {
                DatagramPacket packet;


                // If no permit is free, the increment is undone below so that the count matches
                // the packets actually handed out.
                int count = allocatedPacketCount.incrementAndGet();
                if (count > PRIVATE_PERMIT_COUNT) {
                    // Need to get a new permit.
                    if (!sharedPermits.tryAcquire()) {
                        // No permit available.
                        allocatedPacketCount.decrementAndGet();
                        return null;
                    }
                }

                // Permit successfully obtained.
                //
                // Recycle a packet or create a new one.
                packet = sharedPackets.poll();
                if (packet == null) {
                    packet = new DatagramPacket(new byte[PACKET_BUFFER_SIZE], PACKET_BUFFER_SIZE);
                }

                return packet;
            }
            finally {
                shutdown.release();
            }
        }

        /**
         * Frees a packet.
         */
        public void release(DatagramPacket packet)
        {
            if (!shutdown.acquire()) {
                throw new IllegalStateException("allocator is closed");
            }
            try {
                if (packet == null) {
                    throw new IllegalArgumentException("packet is null");
                }

                // The value before the decrement decides the permit. Above 1,000 means this packet
                // was covered by a shared permit. At 0 or less, the count is restored and the
                // packet is not pooled.
                int count = allocatedPacketCount.getAndDecrement();
                if (count <= 0) {
                    // Strange but let's go on...
                    allocatedPacketCount.incrementAndGet();
                    return;
                }

                // Packets freed under private permits also go to the shared queue, so any
                // allocator may reuse them.
                sharedPackets.offer(packet);

                if (count > PRIVATE_PERMIT_COUNT) {
                    // Got a shared permit, need to return it to system
                    sharedPermits.release();
                }
            }
            finally {
                shutdown.release();
            }
        }

        /**
         * Returns resources to the pool.
         * <p>
         * The closed PacketAllocator cannot be used anymore.
         */
        public void close()
        {
            // Only the first close() proceeds. After in-flight calls finish, it removes the 1,000
            // permits added by the constructor and returns the shared permits still held for
            // outstanding packets. Those packets can no longer be released here, because release()
            // throws once the allocator is closed.
            if (shutdown.shutdown()) {
                shutdown.waitForShutdown();
                // Return private permits to system.
                sharedPermits.reducePermits(PRIVATE_PERMIT_COUNT);
                int count = allocatedPacketCount.get();
                if (count > PRIVATE_PERMIT_COUNT) {
                    sharedPermits.release(count - PRIVATE_PERMIT_COUNT);
                }
            }
        }
    }

    /**
     * This class only makes Semaphore's protected reducePermits callable from Allocator. The
     * reduction does not block, even when it leaves fewer permits available than the amount
     * removed.
     */
    private static class Semaphore2
            extends Semaphore
    {
        public Semaphore2(int permits, boolean fair)
        {
            super(permits, fair);
        }

        @Override
        public void reducePermits(int reduction)
        {
            super.reducePermits(reduction);
        }
    }
}
