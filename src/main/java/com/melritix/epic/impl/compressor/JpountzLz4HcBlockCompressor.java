/*
 * Implements the block compressor contract with the lz4-java library: compression uses the
 * high-compression encoder and decompression the bounds-checking safe decoder, both taken from the
 * fastest available factory instance, and each call writes from index 0 of the target array.
 */
package com.melritix.epic.impl.compressor;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

public class JpountzLz4HcBlockCompressor implements BlockCompressor
{
	private final LZ4Compressor compressor = LZ4Factory.fastestInstance().highCompressor();
	
	private final LZ4SafeDecompressor decompressor = LZ4Factory.fastestInstance().safeDecompressor();
	
	@Override
	public int compress(final byte[] from, final int offset, final int length, final byte[] to)
	{
		return compressor.compress(from, offset, length, to, 0);
	}

	@Override
	public int uncompress(final byte[] from, final int offset, final int length, final byte[] to)
	{
		return decompressor.decompress(from, offset, length, to, 0);
	}
}
