/*
 * Starts the node's HTTPS server on a free local port through the private static
 * startHttpNodeServer. It then checks that a request to /serverLogs/level with no login answers
 * 403. The authentication and properties services are proxies returning null, and
 * FileLocationsImpl points at a temp dir. doStop in finally stops the server.
 */
package com.melritix.lanet.node.services.activator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.web.security.AuthenticationManager;
import com.melritix.lanet.node.services.NodePropertiesService;
import com.melritix.lanet.node.web.NodeLogsService;
import com.melritix.lanet.node.web.NodeRealm;
import com.melritix.lanet.node.web.NodeWebLicenseService;
import com.melritix.lanet.node.web.NodeWebLicenseServiceImpl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node's web server refuses its SYSTEM_MANAGEMENT routes to a caller who has not logged in.
 */
class NodeHttpBundleActivatorTest {

    @TempDir
    Path tempDir;

    @Test
    void systemManagementRouteIsForbiddenWithoutLogin() throws Exception {
        final FileLocationsImpl fileLocations = new FileLocationsImpl(tempDir.toFile());
        final AuthenticationManager authenticationManager = (AuthenticationManager) Proxy.newProxyInstance(
                AuthenticationManager.class.getClassLoader(), new Class<?>[] {AuthenticationManager.class}, (proxy, method, args) -> null);
        final NodePropertiesService propertiesService = (NodePropertiesService) Proxy.newProxyInstance(
                NodePropertiesService.class.getClassLoader(), new Class<?>[] {NodePropertiesService.class}, (proxy, method, args) -> null);
        // What NodeRealmActivator does before the web server starts: NodeWebRealm delegates to it.
        new NodeRealm(authenticationManager);
        final int port;
        // Binding port 0 finds a free port; the socket closes at the end of the block so the
        // server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        // getDeclaredMethod needs the six parameter types exactly as declared; invoke gets a null
        // target because the method is static.
        final Method start = NodeHttpBundleActivator.class.getDeclaredMethod("startHttpNodeServer", FileLocations.class,
                AuthenticationManager.class, NodePropertiesService.class, NodeWebLicenseService.class, NodeLogsService.class, int.class);
        start.setAccessible(true);
        start.invoke(null, fileLocations, authenticationManager, propertiesService, new NodeWebLicenseServiceImpl(),
                new NodeLogsService(fileLocations, null), port);
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // This trust manager accepts any certificate chain, so the TLS handshake succeeds with
            // whatever certificate the server presents.
            sslContext.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            final HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/serverLogs/level").openConnection();
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);

            // getResponseCode sends the GET and waits for the reply; the expected status is 403
            // (forbidden), not 401.
            assertEquals(403, connection.getResponseCode());
        } finally {
            // Stops the server through a new activator with a null argument; being in finally, it
            // runs even when the connection or the assertion fails.
            new NodeHttpBundleActivator().doStop(null);
        }
    }
}
