package com.melritix.lanet.server.core.license;

import com.melritix.lanet.commons.core.license.LicenseMiscProperties;

/**
 * Notifies SLM of license properties.
 */
public interface SlmNotifier {
  /**
   * Send the license properties to SLM.
   *
   * @return True if the notification succeeded.
   */
  boolean notifySlm(String requestPath, LicenseMiscProperties licenseMiscProperties);
}
