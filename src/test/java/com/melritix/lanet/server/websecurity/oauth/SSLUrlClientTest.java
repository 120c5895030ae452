/*
 * Creates a keystore with SslKeyStoreUtils and serves it from an embedded Jetty HTTPS connector on
 * the loopback address. It then sends an Oltu authorization-code token request through an
 * OAuthClient built on SSLUrlClient, pointed at the same keystore file. The handler answers every
 * request with one fixed JSON token response, so the test passes only if the TLS handshake
 * succeeds and that body is parsed back. The server is stopped in a finally block once started.
 */
package com.melritix.lanet.server.websecurity.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.server.websecurity.SslKeyStoreUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The code-for-token call of /v1/oauth/get_grant: the server's own HTTPS endpoint, whose
 * self-signed certificate (as SslKeyStoreUtils creates it) names no host, reached by its address.
 */
class SSLUrlClientTest {

    @Test
    void theTokenCallReachesTheServerThatHoldsTheStoredCertificate(@TempDir File dataDir) throws Exception {
        File keyStoreFile = new File(dataDir, "http.keystore");
        char[] password = "test-keystore".toCharArray();
        SslKeyStoreUtils.validateOrCreateKeyStore(keyStoreFile, password);

        // The server presents the same keystore file that SSLUrlClient is given below, so the
        // certificate the client meets is the one it was told about.
        SslContextFactory sslContextFactory = new SslContextFactory(keyStoreFile.getPath());
        sslContextFactory.setKeyStorePassword(new String(password));
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server, sslContextFactory);
        // The host is an IP literal, not a name, so the URL below carries an address. No port is
        // set, so Jetty binds a free one, read back with getLocalPort after start.
        connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        server.addConnector(connector);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.setContentType("application/json");
                response.getWriter().write("{\"access_token\":\"the-token\",\"token_type\":\"bearer\",\"expires_in\":3600}");
                // Marking the request handled stops Jetty from going on to answer it with a
                // not-found response.
                baseRequest.setHandled(true);
            }
        });
        server.start();
        try {
            OAuthClientRequest request = OAuthClientRequest
                    .tokenLocation("https://" + connector.getHost() + ":" + connector.getLocalPort() + "/v1/oauth/token")
                    .setGrantType(GrantType.AUTHORIZATION_CODE)
                    .setClientId("liveaction")
                    .setClientSecret("secret")
                    .setCode("a-code")
                    .buildBodyMessage();

            String token = new OAuthClient(new SSLUrlClient(keyStoreFile.getAbsolutePath())).accessToken(request).getAccessToken();

            assertEquals("the-token", token);
        } finally {
            server.stop();
        }
    }
}
