/*
 * Adds setters to MsiEndpointService that supply the listeners used as endpoint, perfmon and
 * threshold senders.
 */
package com.melritix.lanet.commons.core.msi;

public interface MsiEndpointImplService extends MsiEndpointService {

  public void setEndpointSender(MsiEndpointListener msiEndpointSender);

  public void setPerfMonSender(MsiPerfmonListener msiPerfmonSender);

  public void setThresholdSender(MsiThresholdListener msiThresholdSender);
}
