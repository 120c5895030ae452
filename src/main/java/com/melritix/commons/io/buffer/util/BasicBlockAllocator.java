package com.melritix.commons.io.buffer.util;

/**
 * A simple {@link BlockAllocator} implementation that merely allocates new
 * blocks on-demand. This implementation has no per-block memory overhead.
 */
public class BasicBlockAllocator implements BlockAllocator
{
    /* -------------------- fields -------------------- */

    private final int blockSize;

    /* -------------------- constructor and initialization -------------------- */

    /**
     * Creates a new {@link BasicBlockAllocator}.
     * 
     * @param blockSize
     *            the block size; must be greater than zero
     * @throws IllegalArgumentException
     *             if {@code blockSize} is not greater than zero
     */
    public BasicBlockAllocator(final int blockSize)
    {
        if (blockSize < 1) {
            throw new IllegalArgumentException("block size must be greater than zero; "
                    + "was: " + blockSize);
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
        // Each call returns a new zero-filled array of exactly blockSize bytes, so no two callers
        // ever share a block.
        return new byte[this.blockSize];
    }

    /**
     * Nothing is pooled, so released blocks are left to the garbage collector; null or wrong-size
     * buffers are accepted without error.
     */
    @Override
    public void release(byte[] buffer)
    {
        // N.B. no-op
    }
}
