package com.melritix.commons.encoding;

/**
 * Exception found during data {@link DataProcessor processing}.
 */
public class DataProcessorException extends Exception
{
  /**
   * Initializes a new instance of {@link DataProcessorException}.
   */
  public DataProcessorException()
  {
    super();
  }

  /**
   * Initializes a new instance of {@link DataProcessorException}.
   */
  public DataProcessorException(String msg)
  {
    super(msg);
  }

  /**
   * Initializes a new instance of {@link DataProcessorException}.
   */
  public DataProcessorException(String msg, Throwable t)
  {
    // The cipher and digest streams put this in an IOException's cause so that
    // AbstractDataProcessor.process can rethrow it unwrapped.
    super(msg, t);
  }

  /**
   * Initializes a new instance of {@link DataProcessorException}.
   */
  public DataProcessorException(Throwable t)
  {
    super(t);
  }
}
