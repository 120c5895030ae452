/*
 * Starts an embedded Jetty server with an HTTP connector on 8080 and an HTTPS connector on 8443.
 * Both serve UploadFileServlet at /upload and MultipartServlet at /multipart. On first run it
 * creates a JKS keystore holding a generated key pair, and it reuses that file afterwards. When
 * authentication is required, the handler chain is wrapped in a basic-auth security handler backed
 * by an in-memory user map. start followed by join keeps the main thread blocked while the server
 * runs.
 */
package com.melritix.lanet.analyticsnode.flowcollector.testupload;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.security.cert.LaKeyStoreUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.httpclient.HttpVersion;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.MappedLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class UploadServerMain {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final int HTTP_PORT = 8080;
    private static final int HTTPS_PORT = 8443;

    private static final File KEYSTORE_FILE = new File("c:\\dev\\ParquetFlows\\https.keystore");
    private static final String CERT_ALIAS = "cert";
    private static final String CERT_PASSWORD = "pass";

    private static final boolean REQUIRE_AUTHENTICATION = true;

    private static final Map<String, String> USERNAME_PASSWORD_MAP = CollectionUtils.toImmutableMap(
            new ImmutablePair<>("user", "pass"),
            new ImmutablePair<>("testnode", "test"),
            new ImmutablePair<>("tester", "test123"));

    private static final String ROLE = "user";

    public static void main(String[] args) throws Exception {
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.FULL);

        // The keystore is generated only when the file is missing. The same password protects both
        // the store and the key, which is why the SSL factory below is given it twice.
        if (!KEYSTORE_FILE.exists()) {
            KeyStore keyStore = KeyStore.getInstance("JKS");

            // load empty keystore to bootstrap
            keyStore.load(null, CERT_PASSWORD.toCharArray());
            // generate the key pair under the certificate alias
            LaKeyStoreUtils.genKeyPair(keyStore, CERT_ALIAS, CERT_PASSWORD.toCharArray(), 365L * 100);

            // store the keystore
            try (OutputStream out = new FileOutputStream(KEYSTORE_FILE)) {
                keyStore.store(out, CERT_PASSWORD.toCharArray());
            }
            LOGGER.info("created keystore: " + KEYSTORE_FILE);
        }

        Server server = new Server();

        // configure http

        HttpConfiguration httpConfig = new HttpConfiguration();
        // This plain-text connector has no TLS, so its traffic, including basic-auth headers, is
        // unencrypted.
        ServerConnector httpConnector = new ServerConnector(server,
                new HttpConnectionFactory(httpConfig));
        httpConnector.setPort(HTTP_PORT);

        // configure https

        SslContextFactory sslContextFactory = new SslContextFactory(false);
        sslContextFactory.setKeyStorePath(KEYSTORE_FILE.getAbsolutePath());
        sslContextFactory.setKeyStorePassword(CERT_PASSWORD);
        sslContextFactory.setKeyManagerPassword(CERT_PASSWORD);

        HttpConfiguration httpsConfig = new HttpConfiguration();
        // SecureRequestCustomizer marks requests arriving on the TLS connector as secure, so they
        // report the https scheme to servlets.
        SecureRequestCustomizer src = new SecureRequestCustomizer();
        httpsConfig.addCustomizer(src);
        httpsConfig.setSecurePort(HTTPS_PORT);

        // The SSL factory decrypts the stream and hands it to the next factory by protocol name,
        // so the "HTTP/1.1" string must match the HttpConnectionFactory that follows it.
        ServerConnector httpsConnector = new ServerConnector(server,
                new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.toString()),
                new HttpConnectionFactory(httpsConfig)
        );
        httpsConnector.setPort(HTTPS_PORT);

        server.setConnectors(new Connector[]{httpConnector, httpsConnector});

        // create servlets and servlet context handler

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(UploadFileServlet.class, "/upload");
        context.addServlet(MultipartServlet.class, "/multipart");

        HandlerCollection handlers = new HandlerCollection();
        // DefaultHandler answers requests that the servlet context leaves unhandled, for example
        // with a 404 for unknown paths.
        handlers.setHandlers(new Handler[]{context, new DefaultHandler()});
        Handler handler = handlers;

        if (REQUIRE_AUTHENTICATION) {
            MappedLoginService loginService = new SimpleLoginService(USERNAME_PASSWORD_MAP, ROLE);

            // Adding the login service as a bean lets the server start and stop it together with
            // itself.
            server.addBean(loginService);

            Constraint constraint = new Constraint();
            constraint.setName("auth");
            constraint.setAuthenticate(true);
            // Every user in SimpleLoginService is given this same role, so each of them satisfies
            // the constraint. A user without it would be refused even after a correct password.
            constraint.setRoles(new String[]{ROLE});

            ConstraintMapping mapping = new ConstraintMapping();
            mapping.setPathSpec("/*");
            mapping.setConstraint(constraint);

            ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
            securityHandler.setConstraintMappings(Collections.singletonList(mapping));
            securityHandler.setAuthenticator(new BasicAuthenticator());
            securityHandler.setLoginService(loginService);
            securityHandler.setHandler(handler);

            handler = securityHandler;
        }

        server.setHandler(handler);

        server.start();
        server.join();
    }

    /**
     * All users are registered up front in the constructor through putUser. Because loadUser
     * returns null and loadUsers does nothing, a name missing from the map simply fails to log in.
     */
    private static class SimpleLoginService extends MappedLoginService {

        public SimpleLoginService(Map<String, String> usernamePasswordMap, String role) {
            for (Map.Entry<String, String> entry : usernamePasswordMap.entrySet()) {
                putUser(entry.getKey(), new Password(entry.getValue()), new String[]{role});
            }
        }

        @Override
        protected UserIdentity loadUser(String username) {
            return null;
        }

        @Override
        protected void loadUsers() throws IOException {
        }

    }

}
