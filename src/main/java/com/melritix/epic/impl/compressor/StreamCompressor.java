package com.melritix.epic.impl.compressor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream counterpart of BlockCompressor: one wrapper decodes while reading, the other encodes
 * while writing.
 */
public interface StreamCompressor
{
	/**
	 * Adpats an InputStream compressing its content (uncompressing it on the fly)
	 */
	InputStream wrapInputStream(InputStream in) throws IOException;

	/**
	 * Adapts an OutputStream so that it compress its content before writting it
	 */
	OutputStream wrapOutputStream(OutputStream out) throws IOException;
}
