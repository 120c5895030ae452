/*
 * Contract for building remoting SSL config under a named section and for failing when required
 * store certificates are absent.
 */
package com.melritix.lanet.server.core.security.remoting;

import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.typesafe.config.Config;

public interface RemotingCertAnalyticsNodeManager {

  Config createSslProperties(String subsection);

  void checkSslCertificatesExistOrThrow() throws MissingRequiredSettingsException;

}
