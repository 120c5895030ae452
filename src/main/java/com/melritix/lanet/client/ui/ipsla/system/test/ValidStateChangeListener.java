package com.melritix.lanet.client.ui.ipsla.system.test;

/**
 * A listener that is notified when the state of a {@link ValidatingTextField} changes.
 *
 */
public interface ValidStateChangeListener {

  /**
   * @param isValid <code>true</code>, if the current information entered into the field is valid.
   *                Otherwise, <code>false</code>.
   */
  public void stateChanged(boolean isValid);

}
