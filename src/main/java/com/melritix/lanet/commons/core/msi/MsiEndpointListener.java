/*
 * Callback that receives an MsiEndpointEvent holding the current endpoint list.
 */
package com.melritix.lanet.commons.core.msi;

public interface MsiEndpointListener {

  public void endpointsChanged(MsiEndpointEvent msiEndpointEvent);
}
