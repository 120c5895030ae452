/*
 * Checks that HttpClient refuses to send a request to an HTTPS server whose certificate is not
 * trusted. The test creates a self-signed keystore in a temporary directory, loads it into a TLS
 * context, and serves that context from an HttpsServer on the loopback address. The request is
 * expected to fail with ProcessingException, and the server is stopped in a finally block whether
 * or not that happens.
 */
package com.melritix.lanet.server.apicem;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.lanet.server.websecurity.SslKeyStoreUtils;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.ws.rs.ProcessingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpClientTest {

    /**
     * A controller whose certificate nobody trusts, here a freshly made self-signed one, is not
     * sent the request.
     */
    @Test
    void untrustedControllerCertificateIsRefused(@TempDir File dir) throws Exception {
        final File keyStoreFile = new File(dir, "controller.keystore");
        final char[] password = "test-keystore".toCharArray();
        // The keystore is then read back from this file as JKS with the same password.
        SslKeyStoreUtils.validateOrCreateKeyStore(keyStoreFile, password);
        final KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        final SSLContext serverContext = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the defaults; only the key managers
        // matter on the server side.
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, read back later through getAddress. A backlog
        // of 0 selects the system default.
        final HttpsServer controller = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        controller.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        controller.createContext("/", exchange -> {
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        controller.start();
        try {
            final String url = "https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + controller.getAddress().getPort() + "/api/v1/ticket";
            // The client must reject the server's certificate during the handshake, which surfaces
            // as ProcessingException.
            assertThrows(ProcessingException.class, () -> new HttpClient().executeRequest(url, "{}", null));
        } finally {
            controller.stop(0);
        }
    }
}
