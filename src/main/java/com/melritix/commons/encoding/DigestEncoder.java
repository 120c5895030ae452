/*
 * Encodes data as its message digest. The wrapped stream feeds written bytes to a MessageDigest in
 * 256-byte batches, and only on close writes the digest bytes to the target and flushes it. The
 * constructor checks the algorithm name once; each wrapped stream then creates its own
 * MessageDigest on first use.
 */
package com.melritix.commons.encoding;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link Encoder Encoder} implementation based on {@link MessageDigest}.
 */
@ThreadSafe
public final class DigestEncoder extends AbstractEncoder
{

  /*
   * STREAM ENCODE BUFFER SIZE.
   */
  private static final int STREAM_ENCODE_BUFFER_SIZE = 256;

  /** DIGEST ALGORITHM. */
  private final String digestAlgorithm;

  /**
   * Initializes a new instance of {@link DigestEncoder}.
   * @param digestAlgorithm message digest algorithm name.
   * @throws NoSuchAlgorithmException on failure.
   */
  public DigestEncoder(String digestAlgorithm) throws NoSuchAlgorithmException
  {
    if(digestAlgorithm == null) throw new IllegalArgumentException("digestAlgorithm is null");
    // Called only to fail fast with NoSuchAlgorithmException; the instance is discarded.
    MessageDigest.getInstance(digestAlgorithm);
    this.digestAlgorithm = digestAlgorithm;
  }

  @Override
  public OutputStream encodeWrap(OutputStream out)
  {
    // XXX: could use DigestOutputStream.
    return
    new OutputStream()
    {
      private MessageDigest messageDigest;
      private byte[] buffer = new byte[STREAM_ENCODE_BUFFER_SIZE];
      private int index;

      private MessageDigest getMessageDigest() throws IOException
      {
        if(messageDigest == null)
        {
          try
          {
            messageDigest = MessageDigest.getInstance(digestAlgorithm);
          }
          catch(Exception e)
          {
            throw new IOException(new DataProcessorException("failed to create message digest", e));
          }
        }
        return messageDigest;
      }

      @Override
      public void write(int b) throws IOException
      {
        buffer[index++] = (byte) b;
        if(index >= STREAM_ENCODE_BUFFER_SIZE)
        {
          update();
        }
      }

      @Override
      public void close() throws IOException
      {
        // The partial last batch must be fed before digest(): with 300 input bytes, 256 were fed
        // during writes and the remaining 44 go in here. The output length is the algorithm's
        // fixed digest size whatever the input length.
        update();
        MessageDigest md = getMessageDigest();
        byte[] data = md.digest();
        for(int i=0; i<data.length; ++i)
        {
          out.write(data[i]);
        }
        out.flush();
      }

      private void update() throws IOException
      {
        MessageDigest md = getMessageDigest();
        md.update(buffer, 0, index);
        index = 0;
      }
    };
  }
}
