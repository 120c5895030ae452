package com.melritix.commons.encoding;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link Codec} implementation based on xor operations.
 * <p>
 * The same data is used for encoding and decoding.
 */
@ThreadSafe
public final class XorCodec extends AbstractCodec
{

  /*
   * XOR DATA.
   */
  private final byte[] xorData;

  /**
   * Initializes a new instance of {@link XorCodec}.
   * @param xorData to xor with.
   */
  public XorCodec(byte[] xorData)
  {
    if(xorData == null) throw new IllegalArgumentException("xorData is null");
    // An empty array would make the modulo in write() divide by zero.
    if(xorData.length < 1) throw new IllegalArgumentException("xorData is empty");
    // Copied so the caller cannot change the key afterwards.
    this.xorData = new byte[xorData.length];
    System.arraycopy(xorData, 0, this.xorData, 0, xorData.length);
  }

  @Override
  public OutputStream encodeWrap(OutputStream out)
  {
    return wrap(out);
  }

  @Override
  public OutputStream decodeWrap(OutputStream out)
  {
    return wrap(out);
  }

  /*
   * HELPERS.
   */
  private OutputStream wrap(final OutputStream out)
  {
    return
    new OutputStream()
    {
      // Starts at 0 in each wrapper, so the same stream offset meets the same key byte on both
      // sides. With 3 key bytes, position 4 uses xorData[1].
      private int index;

      @Override
      public void write(int b) throws IOException
      {
        out.write((byte) (b ^ xorData[index]));
        index = (index + 1) % xorData.length;
      }

      @Override
      public void flush() throws IOException
      {
        out.flush();
      }
    };
  }
}
