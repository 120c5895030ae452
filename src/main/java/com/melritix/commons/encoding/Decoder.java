package com.melritix.commons.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.ThreadSafe;

/**
 * Data decoder.
 */
@ThreadSafe
public interface Decoder
{
  /**
   * Decodes and returns data from the specified bytes.
   * @param data encoded bytes.
   * @return decoded data.
   * @throws EncodingException on decoding failure.
   */
  byte[] decode(byte[] data) throws EncodingException;

  /**
   * Reads and decodes bytes from the specified input stream and returns them.
   * @param in stream to read.
   * @return decoded bytes.
   * @throws EncodingException on decoding failure.
   * @throws IOException on input failure.
   */
  byte[] decode(InputStream in) throws EncodingException, IOException;

  /**
   * Reads and decodes bytes from the specified input stream and writes them to the specified output stream.
   * @param in stream to read.
   * @param out to write to.
   * @throws EncodingException on failure.
   * @throws IOException on input failure.
   */
  void decode(InputStream in, OutputStream out) throws EncodingException, IOException;

  /**
   * Returns a {@link DataProcessor processor} that decodes data.
   * @return decode processor.
   */
  DataProcessor getDecodeProcessor();

  /**
   * Wraps a stream for decoding.
   * @param out to wrap.
   * @return stream that writes decoded data to {@code out}.
   */
  OutputStream decodeWrap(OutputStream out);
}
