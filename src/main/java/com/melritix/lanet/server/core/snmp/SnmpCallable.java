package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.ex.SnmpException;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * A SNMP callable that is safe to cancel. This callable *must* behave correctly (i.e. not throw an
 * ill-handled interrupt exception) when the caller thread get interrupted.
 */
public interface SnmpCallable<T> extends Callable<T> {
  /**
   * Narrows call() to IOException and SnmpException, so callers need not catch a general
   * Exception.
   */
  @Override
  public T call() throws IOException, SnmpException;

}
