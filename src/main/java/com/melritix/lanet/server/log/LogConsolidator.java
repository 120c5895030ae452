package com.melritix.lanet.server.log;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.main.LogZipupExporterTask;
import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

/**
 * Collects diagnostic files from a node: its logs, or a packet capture taken on it. On the server
 * the calls are routed to the node given by nodeId; on the node they are served from its own files.
 * Each call answers with the content of a zip file.
 */
public interface LogConsolidator {

    /**
     * @return the zip of the selected logs of the node, for the given application version
     */
    ByteBuffer retrieveRemoteLogFor(NodeId nodeId, String appVersion, List<LogZipupExporterTask.LogsSelector> logsSelectors);

    /**
     * Captures packets on the node for timeoutSeconds, on networkInterface, to and from deviceIp
     * on portNumber (and protocol, if given).
     *
     * @return the zip holding the capture file
     */
    ByteBuffer retrieveRemoteTcpdump(NodeId nodeId, int timeoutSeconds, Ipv4Address deviceIp, String fileNameWithoutExtension,
            String networkInterface, int portNumber, String protocol);
}
