/*
 * Provides the three encode forms by running data through a new processor per call, whose stream
 * comes from the subclass's encodeWrap, and turns failures into EncodingException.
 */
package com.melritix.commons.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.ThreadSafe;

/**
 * Helper for {@link Encoder} implementations.
 */
@ThreadSafe
public abstract class AbstractEncoder implements Encoder
{
  /*
   * ENCODER INTERFACE.
   */
  @Override
  public byte[] encode(byte[] data) throws EncodingException
  {
    // An EncodingException passes through unchanged; every other exception, including plain
    // IOExceptions from the streams, is wrapped with the original as its cause.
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
  public DataProcessor getEncodeProcessor()
  {
    // A fresh processor per call keeps wrapping-stream state, such as a lazily built digest, from
    // leaking between encodes.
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
}
