/*
 * Contract for building remoting SSL config under a named section, importing node certificates
 * from a file, and checking that a given node's certificates are present.
 */
package com.melritix.lanet.server.core.security.remoting;

import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.node.NodeId;
import com.typesafe.config.Config;

import java.io.File;

public interface RemotingCertNodeManager {

  Config createSslProperties(String subsection);

  void importNodeCertificates(File certFile);

  void checkSslCertificatesExistOrThrow(NodeId nodeId) throws MissingRequiredSettingsException;

}
