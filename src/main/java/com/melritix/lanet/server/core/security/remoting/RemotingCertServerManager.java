/*
 * Declares server-side SSL certificate operations: building transport SSL settings, verifying that
 * a node's certificates are present, and generating or removing a node's certificate with its
 * export file.
 */
package com.melritix.lanet.server.core.security.remoting;

import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.node.NodeId;
import com.typesafe.config.Config;

import java.io.File;

public interface RemotingCertServerManager {

    Config createSslProperties(String subsection);

    void checkSslCertificatesExistOrThrow(NodeId nodeId) throws MissingRequiredSettingsException;

    void generateNodeCertificate(NodeId nodeId, File certExportFile);

    void removeNodeCertificate(NodeId nodeId);

}
