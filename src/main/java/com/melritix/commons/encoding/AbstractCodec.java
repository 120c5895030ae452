/*
 * Implements every encode and decode entry point of a codec by running data through a freshly
 * built processor whose output stream comes from the subclass's encodeWrap or decodeWrap. The
 * byte-array, input-stream and stream-to-stream forms all end in AbstractDataProcessor's copy
 * loop, so a subclass only supplies the two wrapping streams. Failures reach callers as
 * EncodingException.
 */
package com.melritix.commons.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Helper for {@link Codec} implementations.
 */
@Immutable
public abstract class AbstractCodec implements Codec
{
  /*
   * CODEC INTERFACE.
   */
  @Override
  public byte[] encode(byte[] data) throws EncodingException
  {
    // An EncodingException is rethrown as is so it is not wrapped twice; any other exception
    // becomes an EncodingException with the original as its cause.
    try
    {
      return getEncodeProcessor().process(data);
    }
    catch(EncodingException ce)
    {
      throw ce;
    }
    catch(Exception e)
    {
      throw new EncodingException("failed to encode data", e);
    }
  }

  @Override
  public byte[] encode(InputStream in) throws EncodingException, IOException
  {
    try
    {
      // Plain IOExceptions from the streams also fall into the generic branch below, so callers
      // get an EncodingException rather than the declared IOException.
      return getEncodeProcessor().process(in);
    }
    catch(EncodingException ce)
    {
      throw ce;
    }
    catch(Exception e)
    {
      throw new EncodingException("failed to encode data", e);
    }
  }

  @Override
  public void encode(InputStream in, OutputStream out) throws EncodingException, IOException
  {
    try
    {
      getEncodeProcessor().process(in, out);
    }
    catch(EncodingException ce)
    {
      throw ce;
    }
    catch(Exception e)
    {
      throw new EncodingException("failed to encode data", e);
    }
  }

  @Override
  public byte[] decode(byte[] data) throws EncodingException
  {
    try
    {
      return getDecodeProcessor().process(data);
    }
    catch(EncodingException ce)
    {
      throw ce;
    }
    catch(Exception e)
    {
      throw new EncodingException("failed to decode data", e);
    }
  }

  @Override
  public byte[] decode(InputStream in) throws EncodingException, IOException
  {
    try
    {
      return getDecodeProcessor().process(in);
    }
    catch(EncodingException ce)
    {
      throw ce;
    }
    catch(Exception e)
    {
      throw new EncodingException("failed to decode data", e);
    }
  }

  @Override
  public void decode(InputStream in, OutputStream out) throws EncodingException, IOException
  {
    try
    {
      getDecodeProcessor().process(in, out);
    }
    catch(EncodingException ce)
    {
      throw ce;
    }
    catch(Exception e)
    {
      throw new EncodingException("failed to decode data", e);
    }
  }

  @Override
  public DataProcessor getEncodeProcessor()
  {
    // A new processor is built on each call, so every encode gets its own wrapping stream and no
    // stream state is shared between calls; its wrap defers to the subclass's encodeWrap.
    return
    new AbstractDataProcessor()
    {
      @Override
      public OutputStream wrap(OutputStream out)
      {
        return encodeWrap(out);
      }
    };
  }

  @Override
  public DataProcessor getDecodeProcessor()
  {
    return
    new AbstractDataProcessor()
    {
      @Override
      public OutputStream wrap(OutputStream out)
      {
        return decodeWrap(out);
      }
    };
  }
}
