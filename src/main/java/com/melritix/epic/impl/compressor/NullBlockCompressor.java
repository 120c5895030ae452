/*
 * A pass-through block compressor: both directions copy length bytes from offset to the start of
 * dest unchanged and report length as the output size, so dest must hold at least length bytes.
 */
package com.melritix.epic.impl.compressor;

public class NullBlockCompressor implements BlockCompressor
{
	@Override
	public int compress(final byte[] source, final int offset, final int length, final byte[] dest)
	{
		System.arraycopy(source, offset, dest, 0, length);
		return length;
	}

	@Override
	public int uncompress(final byte[] source, final int offset, final int length, final byte[] dest)
	{
		System.arraycopy(source, offset, dest, 0, length);
		return length;
	}
}
