package com.melritix.lanet.client.ui.bar;

/**
 * Implementations signal that the default dates should be supplied.
 */
public interface DefaultDateRequester {

  /**
   * Send a signal to request the default dates.
   */
  void fireRequestDateDefaults();
}
