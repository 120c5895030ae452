/*
 * Callback that receives an MsiPerfmonEvent listing an endpoint's current monitors.
 */
package com.melritix.lanet.commons.core.msi;

public interface MsiPerfmonListener {

  public void perfmonChanged(MsiPerfmonEvent msiPerfmonEvent);
}
