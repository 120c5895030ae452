package com.melritix.commons.encoding;

/**
 * Exception found during data encoding or decoding. It is a {@link DataProcessorException}, so it
 * passes unchanged through the {@link DataProcessor processors} that encoders and decoders use.
 */
public class EncodingException extends DataProcessorException
{
  /**
   * Initializes a new instance of {@link EncodingException}.
   */
  public EncodingException()
  {
    super();
  }

  /**
   * Initializes a new instance of {@link EncodingException}.
   */
  public EncodingException(String msg)
  {
    super(msg);
  }

  /**
   * Initializes a new instance of {@link EncodingException}.
   */
  public EncodingException(String msg, Throwable t)
  {
    super(msg, t);
  }

  /**
   * Initializes a new instance of {@link EncodingException}.
   */
  public EncodingException(Throwable t)
  {
    super(t);
  }
}
