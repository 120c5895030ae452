/*
 * Fetches a node's connection file, made with the password, into destFile within timeout
 * milliseconds.
 */
package com.melritix.lanet.server.analyticsnode.connection;

import com.melritix.lanet.commons.node.NodeId;

import java.io.File;

public interface ConnectionFileExport {

    void fetchAnalyticsNodeConnectionFile(NodeId nodeId, String password, File destFile, long timeout);

}
