/*
 * Checks that the distributed service, mounted as a handler on the JDK's built-in HTTP server,
 * answers a posted notification with a complete XML rpc-response document whose body is OK. A real
 * client sends the request over loopback, and the server is stopped in a finally block so a failed
 * assertion does not leave it running.
 */
package com.melritix.lanet.server.core.msi.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.propnode.store.InMemoryPropNodeStore;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MsiEndpointDistributedImplTest {

    @Test
    void aNotificationIsAnsweredWithTheWholeRpcResponse(@TempDir File dataDir) throws Exception {
        MsiEndpointDistributedImpl service = new MsiEndpointDistributedImpl(new InMemoryPropNodeStore(),
                dataDir, null);
        // Port 0 lets the system pick a free port, read back later from getAddress; a backlog of 0
        // uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The service handles every path under the root.
        server.createContext("/", service);
        server.start();
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"))
                            .POST(HttpRequest.BodyPublishers.ofString("<notification/>")).build(),
                    HttpResponse.BodyHandlers.ofString());

            // The whole body is compared, XML declaration included, so a partial response fails.
            assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><rpc-response>OK</rpc-response>", response.body());
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
