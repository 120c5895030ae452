/*
 * Builds full processing from a single wrap method. A byte array is read through an in-memory
 * input stream, and an input stream's output is collected in memory. Both reach the
 * stream-to-stream form, which pushes every input byte through the wrapped stream.
 */
package com.melritix.commons.encoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.ThreadSafe;

/**
 * Helper for {@link DataProcessor} implementations.
 */
@ThreadSafe
public abstract class AbstractDataProcessor implements DataProcessor
{
  @Override
  public byte[] process(byte[] data) throws DataProcessorException
  {
    try
    {
      ByteArrayInputStream in = new ByteArrayInputStream(data);
      return process(in);
    }
    catch(IOException ioe)
    {
      throw new DataProcessorException(ioe);
    }
  }

  @Override
  public byte[] process(InputStream in) throws DataProcessorException, IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    process(in, out);
    return out.toByteArray();
  }

  @Override
  public void process(InputStream in, OutputStream out) throws DataProcessorException, IOException
  {
    try
    {
      out = wrap(out);
      int c;
      while((c = in.read()) != -1)out.write(c);
      // Closing the wrapped stream is what makes it emit its final bytes, such as a cipher's last
      // block or a digest; this step is skipped if copying fails.
      out.close();
    }
    catch(IOException ioe)
    {
      // wrapped streams report processing failures as the cause of an IOException
      Throwable cause = ioe.getCause();
      // The cause is checked one level deep only; any other IOException is rethrown unchanged.
      if(cause != null && cause instanceof DataProcessorException)
      {
        throw (DataProcessorException) cause;
      }
      throw ioe;
    }
  }
}
