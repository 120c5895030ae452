package com.melritix.commons.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.ThreadSafe;

/**
 * Data processor.
 * <p>
 * Used to convert data from an input source to an output destination.
 * Processing depends on the nature of the component implementing this
 * interface.
 */
@ThreadSafe
public interface DataProcessor
{
  /**
   * Converts the specified data and returns the result.
   * @param data to be converted.
   * @return converted data.
   * @throws DataProcessorException on failure.
   */
  byte[] process(byte[] data) throws DataProcessorException;

  /**
   * Reads all available data from the specified input stream,
   * converts it and returns the result.
   * @param in stream to read.
   * @return converted data.
   * @throws DataProcessorException on failure.
   * @throws IOException on input or output failure.
   */
  byte[] process(InputStream in) throws DataProcessorException, IOException;

  /**
   * Reads all available data from the specified input stream,
   * converts it and writes the result to the specified output stream.
   * @param in stream to read.
   * @param out to write to. May be closed upon completion.
   * @throws DataProcessorException on failure.
   * @throws IOException on input or output failure.
   */
  void process(InputStream in, OutputStream out) throws DataProcessorException, IOException;

  /**
   * Wraps an output stream.
   * Depending on the nature of the component implementing {@link DataProcessor},
   * returned stream writes data to the specified stream after processing.
   * @param out to wrap.
   * @return wrapped stream.
   */
  OutputStream wrap(OutputStream out);
}
