package com.melritix.epic.impl.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.NotThreadSafe;

/**
 * <p>
 * Reads a shared random file with forward skipping and optional file tracing.
 * </p>
 */
@NotThreadSafe
public interface SharedRandomFileReader {

	/**
	 * Opens the specified file for reading.
	 *
	 * @param file
	 *            the random file to open
	 * @param offset
	 *            the file offset of the first byte to read
	 * @return an input stream for the file, offset to the start offset
	 * @throws IOException
	 *             if an I/O failure occurs
	 */
	public InputStream read(File file, long offset) throws IOException;

	/**
	 * Closes this reader and frees applicable resources.
	 */
	public void close();

}
