/*
 * Passes each fetch request unchanged to the wrapped ConnectionFileExport, which decides how
 * nodeId, password, destFile and timeout are handled.
 */
package com.melritix.lanet.server.analyticsnode.connection;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.node.NodeId;

import java.io.File;

public class ConnectionFileExportServerImpl implements ConnectionFileExport {

    /**
     * Set once at construction; every fetch is delegated to it.
     */
    private final ConnectionFileExport connectionFileExport;

    public ConnectionFileExportServerImpl(ConnectionFileExport connectionFileExport) {
        this.connectionFileExport = connectionFileExport;
    }

    @Override
    public void fetchAnalyticsNodeConnectionFile(NodeId nodeId, String password, File destFile, long timeout) {
        connectionFileExport.fetchAnalyticsNodeConnectionFile(nodeId, password, destFile, timeout);
    }

    public void writeReceivedFileContents(ByteBuffer fileContents, File destFile) {
    }
}
