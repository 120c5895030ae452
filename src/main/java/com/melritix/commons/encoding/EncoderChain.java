package com.melritix.commons.encoding;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.ThreadSafe;

/**
 * An {@link Encoder} that applies a sequence of encoders: the data is encoded by the first encoder,
 * its output by the second, and so on.
 */
@ThreadSafe
public final class EncoderChain extends AbstractEncoder
{
  /** ENCODERS, in the order they are applied. */
  private final Encoder[] encoders;

  /**
   * Initializes a new instance of {@link EncoderChain}.
   * @param encoders to apply, first to last.
   */
  public EncoderChain(Encoder[] encoders)
  {
    if(encoders == null) throw new IllegalArgumentException("encoders is null");
    this.encoders = encoders.clone();
  }

  @Override
  public OutputStream encodeWrap(final OutputStream out)
  {
    // The last encoder is wrapped first, so that written bytes reach the first encoder first and
    // the last encoder just before out.
    final OutputStream[] stages = new OutputStream[encoders.length];
    OutputStream wrapped = out;
    for(int i = encoders.length - 1; i >= 0; i--)
    {
      wrapped = encoders[i].encodeWrap(wrapped);
      stages[i] = wrapped;
    }
    final OutputStream first = wrapped;
    return
    new OutputStream()
    {
      @Override
      public void write(int b) throws IOException
      {
        first.write(b);
      }

      @Override
      public void flush() throws IOException
      {
        first.flush();
      }

      // A stage's wrapper does not close the stage after it, so each is closed here, first
      // encoder first: its trailing output (a digest, a last cipher block) reaches the next stage
      // before that one finishes. out is only flushed, as a single encoder leaves it.
      @Override
      public void close() throws IOException
      {
        for(OutputStream stage : stages)
        {
          stage.close();
        }
        out.flush();
      }
    };
  }
}
