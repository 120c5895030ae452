package com.melritix.commons.io;

import com.melritix.commons.util.ValidationUtils;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.NotThreadSafe;

/**
 * VlqWriter is a <b>non-thread-safe</b> writer dedicated to write VLQ values,
 * integers or long, signed or unsigned.
 * <p/>
 * It basically adds an extra buffer to a generic {@link OutputStream}. This
 * buffer is reused at each write.
 */
@NotThreadSafe
public class VlqWriter {

  /**
   * Sized for the longest encoding, a 10-byte long, so one array serves all four methods. It is
   * reused on every call, which is why an instance must not be shared across threads.
   */
  private final byte[] buffer = new byte[10];

  /**
   * Receives the encoded byte count from VlqUtils, so only that many bytes reach the stream.
   */
  private final int[] lengthOut = new int[1];

  /**
   * Writes a signed integer in VLQ format to a given {@link OutputStream}. The
   * encoded value is between 1 and 5 bytes long.
   * 
   * @param out
   *          the {@link OutputStream} to write to.
   * @param value
   *          the value to write.
   * @throws IOException
   *           if anything went wrong.
   */
  public void writeVlqInt(OutputStream out, int value) throws IOException {
    ValidationUtils.checkNull(out);
    // The at most 5 bytes of an int always fit in the 10-byte buffer. Bytes are written out only
    // after encoding has finished.
    VlqUtils.putVlqInt(buffer, 0, VlqUtils.VLQ_ENCODED_INT_MAX_LENGTH, value, lengthOut);
    out.write(buffer, 0, lengthOut[0]);
  }

  /**
   * Writes an unsigned integer in VLQ format to a given {@link OutputStream}.
   * The encoded value is between 1 and 5 bytes long.
   * 
   * @param out
   *          the {@link OutputStream} to write to.
   * @param value
   *          the value to write.
   * @throws IOException
   *           if anything went wrong.
   */
  public void writeUnsignedVlqInt(OutputStream out, int value) throws IOException {
    ValidationUtils.checkNull(out);
    VlqUtils.putUnsignedVlqInt(buffer, 0, VlqUtils.VLQ_ENCODED_INT_MAX_LENGTH, value, lengthOut);
    out.write(buffer, 0, lengthOut[0]);
  }

  /**
   * Writes a signed long in VLQ format to a given {@link OutputStream}. The
   * encoded value is between 1 and 10 bytes long.
   * 
   * @param out
   *          the {@link OutputStream} to write to.
   * @param value
   *          the value to write.
   * @throws IOException
   *           if anything went wrong.
   */
  public void writeVlqLong(OutputStream out, long value) throws IOException {
    ValidationUtils.checkNull(out);
    VlqUtils.putVlqLong(buffer, 0, VlqUtils.VLQ_ENCODED_LONG_MAX_LENGTH, value, lengthOut);
    out.write(buffer, 0, lengthOut[0]);
  }

  /**
   * Writes an unsigned long in VLQ format to a given {@link OutputStream}. The
   * encoded value is between 1 and 10 bytes long.
   * 
   * @param out
   *          the {@link OutputStream} to write to.
   * @param value
   *          the value to write.
   * @throws IOException
   *           if anything went wrong.
   */
  public void writeUnsignedVlqLong(OutputStream out, long value) throws IOException {
    ValidationUtils.checkNull(out);
    VlqUtils.putUnsignedVlqLong(buffer, 0, VlqUtils.VLQ_ENCODED_LONG_MAX_LENGTH, value, lengthOut);
    out.write(buffer, 0, lengthOut[0]);
  }

}
