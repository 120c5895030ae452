package com.melritix.commons.io.buffer.util;

/**
 * Allocates one or more equally sized blocks of memory, suitable for storing
 * {@link com.melritix.commons.io.buffer.ByteBuffer ByteBuffers}.
 */
public interface BlockAllocator
{
    /**
     * Gets the size of the blocks allocated by this {@link BlockAllocator}.
     * 
     * @return the block size
     */
    public int getBlockSize();

    /**
     * Allocates a {@code byte[]} buffer of equal size to those allocated by
     * this {@link BlockAllocator}. The size of the buffer will be equal to the
     * value returned by {@link #getBlockSize}. The contents of the buffer are
     * undefined.
     * 
     * @return a {@code byte[]} buffer whose size is equal to the block size of
     *         this {@link BlockAllocator}
     */
    public byte[] allocate();

    /**
     * Releases a {@code byte[]} buffer previously allocated from this
     * {@link BlockAllocator}. The contents of the buffer are undefined. A
     * {@code byte[]} buffer must only be returned if it was previously
     * allocated from this {@link BlockAllocator}.
     * 
     * @param buffer
     *            the buffer to release
     */
    public void release(byte[] buffer);
}
