/*
 * Starts an embedded Jetty server with MultipartServlet on /multipart, uploads five bytes through
 * AnalyticsHttpClient's cloud endpoint call, and checks that the same bytes land in the servlet's
 * incoming directory under the node id and eod. Cleanup runs in a finally block and removes only
 * what the test added.
 */
package com.melritix.lanet.analyticsnode.flowcollector.testupload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.melritix.commons.io.FileUtils;
import com.melritix.lanet.analyticsnode.web.AnalyticsHttpClient;
import com.melritix.lanet.commons.node.NodeId;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

/**
 * The test upload server stands in for the cloud store, so the REST poller's upload, which counts
 * only a "Done" answer as success, succeeds against it.
 */
class MultipartServletTest {

    @Test
    void answersDoneSoThePollersUploadSucceeds() throws Exception {
        // Fixed directory where the uploaded file is expected; the test reads the result from
        // there.
        File uploadDir = new File("c:\\dev\\ParquetFlows\\incoming");
        // Recorded before the upload so cleanup removes only this node's subdirectory from a
        // directory that was already there, and the whole directory otherwise.
        boolean uploadDirExisted = uploadDir.exists();
        NodeId nodeId = new NodeId(UUID.randomUUID());
        // Port 0 lets the connector bind any free port.
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(MultipartServlet.class, "/multipart");
        server.setHandler(context);
        server.start();
        try {
            // The bound port is only known after start.
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            AnalyticsHttpClient client = new AnalyticsHttpClient(nodeId, new UsernamePasswordCredentials("testnode", "test"),
                    new URI("http://127.0.0.1:" + port + "/multipart"), "127.0.0.1");
            byte[] content = {1, 2, 3, 4, 5};

            client.uploadToCloudEndpoint("1-EODUploadToS3TaskJob.json", content, "eod");

            // Expected path: incoming, then the random node id, then eod, then the file name; the
            // contents must match byte for byte.
            assertArrayEquals(content, Files.readAllBytes(FileUtils.getFileForPath(uploadDir, nodeId.toString(), "eod", "1-EODUploadToS3TaskJob.json").toPath()));
        } finally {
            // Stopped before deleting, inside finally so a failed assertion still cleans up.
            server.stop();
            FileUtils.deleteRecursively(uploadDirExisted ? new File(uploadDir, nodeId.toString()) : uploadDir);
        }
    }
}
