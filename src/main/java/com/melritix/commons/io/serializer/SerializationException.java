package com.melritix.commons.io.serializer;

/**
 * Checked; thrown when bytes cannot be turned back into a value by a {@link Serializer}.
 */
public class SerializationException extends Exception {
  public SerializationException() {
    super();
  }

  public SerializationException(String msg) {
    super(msg);
  }

  public SerializationException(String msg, Throwable t) {
    super(msg, t);
  }

  public SerializationException(Throwable t) {
    super(t);
  }
}
