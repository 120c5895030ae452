package com.melritix.commons.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.ThreadSafe;

/**
 * Data encoder.
 */
@ThreadSafe
public interface Encoder
{
  /**
   * Encodes and returns the specified data.
   * @param data to encode.
   * @return encoded data.
   * @throws EncodingException on encoding failure.
   */
  byte[] encode(byte[] data) throws EncodingException;

  /**
   * Reads and encodes bytes from the specified input stream and returns them.
   * @param in stream to read.
   * @return encoded bytes.
   * @throws EncodingException on encoding failure.
   * @throws IOException on input failure.
   */
  byte[] encode(InputStream in) throws EncodingException, IOException;

  /**
   * Reads and encodes bytes from the specified input stream and writes them to the specified output stream.
   * @param in stream to read.
   * @param out to write to.
   * @throws EncodingException on failure.
   * @throws IOException on input failure.
   */
  void encode(InputStream in, OutputStream out) throws EncodingException, IOException;

  /**
   * Returns a {@link DataProcessor processor} that encodes data.
   * @return encode processor.
   */
  DataProcessor getEncodeProcessor();

  /**
   * Wraps a stream for encoding.
   * @param out to wrap.
   * @return stream that writes encoded data to {@code out}.
   */
  OutputStream encodeWrap(OutputStream out);
}
