package com.melritix.lanet.client.ui.ipsla.system.test;

/**
 * A listener that is notified when the value in a UI control has been changed.
 *
 */
public interface ValueUpdateListener<T> {

  /**
   * @param value The value that was changed.
   */
  public void valueUpdated(T value);

}
