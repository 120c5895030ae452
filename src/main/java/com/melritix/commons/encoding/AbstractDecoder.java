/*
 * Provides the three decode forms by running data through a new processor per call, whose stream
 * comes from the subclass's decodeWrap, and turns failures into EncodingException.
 */
package com.melritix.commons.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.ThreadSafe;

/**
 * Helper for {@link Decoder} implementations.
 */
@ThreadSafe
public abstract class AbstractDecoder implements Decoder
{
  /*
   * DECODER INTERFACE.
   */
  @Override
  public byte[] decode(byte[] data) throws EncodingException
  {
    // An EncodingException passes through unchanged; every other exception, including plain
    // IOExceptions from the streams, is wrapped with the original as its cause.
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
  public DataProcessor getDecodeProcessor()
  {
    // A fresh processor per call keeps wrapping-stream state, such as a lazily built cipher, from
    // leaking between decodes.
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
