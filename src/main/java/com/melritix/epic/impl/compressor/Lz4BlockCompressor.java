/*
 * Implements the block compressor contract over the JNI LZ4 binding with one compression object
 * per instance; each call reads length bytes from offset, writes from index 0 of the target and
 * returns what the library call returns.
 */
package com.melritix.epic.impl.compressor;

import com.github.decster.jnicompressions.Lz4Compression;

public class Lz4BlockCompressor implements BlockCompressor
{
	private final Lz4Compression compression = new Lz4Compression();

	@Override
	public int compress(final byte[] from, final int offset, final int length, final byte[] to)
	{
		return compression.Compress(from, offset, length, to, 0);
	}

	@Override
	public int uncompress(final byte[] from, final int offset, final int length, final byte[] to)
	{
		return compression.Decompress(from, offset, length, to, 0);
	}
}
