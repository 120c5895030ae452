package com.melritix.commons.io.buffer.util;

import java.util.Arrays;
import java.util.LinkedList;

import net.jcip.annotations.NotThreadSafe;

/**
 * A simple {@link BlockAllocator} implementation that keeps a pool of
 * {@link #release}d blocks and reuses them in {@link #allocate}, allocating
 * new blocks only when the pool is empty. This implementation requires
 * additional memory per block to store it in the block pool when
 * {@link #release}d.
 */
@NotThreadSafe
public class PoolingBlockAllocator implements BlockAllocator
{
    /* -------------------- fields -------------------- */

    private final int blockSize;

    /**
     * add appends at the tail and removeFirst takes from the head, so the oldest released block is
     * reused first. Access is unsynchronized.
     */
    private final LinkedList<byte[]> blocks;

    /* -------------------- constructor and initialization -------------------- */

    /**
     * Creates a new {@link PoolingBlockAllocator}.
     * 
     * @param blockSize
     *            the block size; must be greater than zero
     * @throws IllegalArgumentException
     *             if {@code blockSize} is not greater than zero
     */
    public PoolingBlockAllocator(int blockSize)
    {
        this.blocks = new LinkedList<byte[]>();
        if (blockSize < 1) {
            throw new IllegalArgumentException("block size must be greater than zero");
        }
        this.blockSize = blockSize;
    }

    /* -------------------- public methods -------------------- */

    @Override
    public int getBlockSize()
    {
        return this.blockSize;
    }

    @Override
    public byte[] allocate()
    {
        // Both paths return all-zero arrays, because release clears each block before pooling it.
        // The pool is unbounded and never shrinks.
        return this.blocks.isEmpty() ? new byte[this.blockSize] : this.blocks.removeFirst();
    }

    @Override
    public void release(byte[] buffer)
    {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        // blocks of the wrong size are not pooled and are left to GC
        if (buffer.length == this.blockSize) {
            Arrays.fill(buffer, (byte) 0);  // clear contents before reuse
            // There is no duplicate check: releasing the same array twice pools it twice, and two
            // later allocate calls would then return the same array.
            this.blocks.add(buffer);
        }
        // N.B. else no-op
    }
}
