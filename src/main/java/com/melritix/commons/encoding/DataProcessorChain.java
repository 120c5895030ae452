/*
 * Composes several processors into one by stacking their wrapping streams around the target, so a
 * single pass through the inherited copy loop applies all of them. An empty list gives a
 * pass-through stream instead.
 */
package com.melritix.commons.encoding;

import com.melritix.commons.collection.CollectionUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * A sequence of {@link DataProcessor data processors}.
 */
public final class DataProcessorChain extends AbstractDataProcessor
{
  /** PROCESSORS. */
  private final List<DataProcessor> processors;

  /**
   * Initializes a new instance of {@link DataProcessorChain}.
   * @param processors to chain.
   */
  public DataProcessorChain(List<DataProcessor> processors)
  {
    if(processors == null) throw new IllegalArgumentException("processors is null");
    this.processors = CollectionUtils.toImmutableList(processors);
  }

  @Override
  public OutputStream wrap(final OutputStream out)
  {
    if(processors.isEmpty())
    {
      return
        new OutputStream()
        {
          @Override
          public void write(int b) throws IOException
          {
            out.write(b);
          }

          @Override
          public void flush() throws IOException
          {
            out.flush();
          }
        };
    }

    OutputStream wrapped = out;
    // Each processor wraps the stream built so far, so the last one is outermost and sees the data
    // first: for [A, B], bytes go through B, then A, then out.
    for(DataProcessor processor : processors)
    {
      wrapped = processor.wrap(wrapped);
    }
    return wrapped;
  }
}
