package com.melritix.commons.io.buffer;

import java.nio.BufferUnderflowException;

import net.jcip.annotations.Immutable;

/**
 * An {@code ImmutableByteBuffer} is a {@link ByteBuffer} that, unlike it's mutable counterpart, cannot be modified.
 */
@Immutable
public interface ImmutableByteBuffer extends ByteBuffer {

    /**
     * The overrides narrow the return type, so views and copies of an immutable buffer are
     * themselves immutable.
     */
    @Override
    ImmutableByteBuffer view(int position) throws BufferUnderflowException;

    @Override
    ImmutableByteBuffer view(int position, int length) throws BufferUnderflowException;

    @Override
    ImmutableByteBuffer copy();

    @Override
    ImmutableByteBuffer compactCopy();
}
