/*
 * Builds the client's Camel context with one ActiveMQ component that reaches the gateway broker
 * over SSL. createCamelContext is the entry point: it installs a fixed class resolver, then builds
 * the component. The component's connection factory gets a trust manager tied to the broker host
 * and to a certificate store in the application data directory, which is created empty on first
 * use. A certificate from a host not yet stored is accepted without asking, while a changed
 * certificate for a known host brings up a Swing dialog showing its MD5 fingerprint. The
 * connection factory is wrapped in a pool limited to one connection.
 */
package com.melritix.lanet.client.main;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.encoding.DigestEncoder;
import com.melritix.commons.encoding.Encoder;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.lanet.client.core.service.ClientShutdownService;
import com.melritix.lanet.commons.core.camel.util.EndpointUrlFactory;
import com.melritix.lanet.commons.core.camel.util.RouteDefinitionBuilder;
import com.melritix.lanet.commons.core.security.cert.NamedCertificateX509TrustManager;
import com.melritix.lanet.commons.core.security.cert.X509TrustManagerCallback;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jms.ConnectionFactory;
import javax.net.ssl.TrustManager;
import javax.swing.JOptionPane;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.broker.SslContext;
import org.apache.activemq.camel.component.ActiveMQComponent;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.apache.activemq.transport.TransportListener;
import org.apache.camel.CamelContext;
import org.apache.camel.converter.CamelConverter;
import org.apache.camel.converter.ObjectConverter;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.spi.PackageScanClassResolver;
import org.apache.camel.spi.PackageScanFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientCamelUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final boolean USE_SSL_CONNECTION = true;

    private static final String JMS_BROKER_USERNAME = "client";

    private static final String JMS_BROKER_PASSWORD = "JMS_BROKER_PASSWORD_PLACEHOLDER";

    /**
     * Resolved once when the class loads; getHostSpecificSslContext creates the file if it is
     * missing and passes it, with the broker host, to the trust manager.
     */
    private static final File TRUSTSTORE_FILE = FileUtils.getFileForPath(FileManagement.getAppDataDir(), "client.truststore");

    /**
     * Timeout (ms) for requests sent to the remote broker.
     */
    private static final long ACTIVEMQ_REQUEST_TIMEOUT = 365 * 24 * 60 * 60 * 1000L;

    /**
     * The ActiveMQ component is registered under this name in createCamelContext, and the route
     * builder below is given the same name, so both use one scheme.
     */
    public static final String CAMEL_BROKER_PROTOCOL = "activemq";

    public static final EndpointUrlFactory GATEWAY_URL_FACTORY = new EndpointUrlFactory();

    private static final boolean ENABLE_MESSAGE_COMPRESSION = true;

    private static final RouteDefinitionBuilder ROUTE_DEFINITION_BUILDER = new RouteDefinitionBuilder(CAMEL_BROKER_PROTOCOL, GATEWAY_URL_FACTORY);

    /**
     * All three string and service arguments must be non-null. parent may be null; it is only used
     * as the owner of the certificate-change dialog, which JOptionPane then shows without an owner
     * window.
     */
    public static CamelContext createCamelContext(Window parent, final String jmsBrokerHost, final String jmsBrokerPort, final ClientShutdownService shutdownService) throws Exception {
        if (jmsBrokerHost == null) {
            throw new IllegalArgumentException("jmsBrokerHost is null");
        }
        if (jmsBrokerPort == null) {
            throw new IllegalArgumentException("jmsBrokerPort is null");
        }
        if (shutdownService == null) {
            throw new IllegalArgumentException("shutdownService is null");
        }

        final CamelContext context = new DefaultCamelContext();
        // The fixed resolver replaces classpath scanning, so a lookup of annotated classes through
        // this context yields only ObjectConverter and CamelConverter.
        context.setPackageScanClassResolver(new StaticPackageScanClassResolver());
        // Building the component opens or creates the truststore file, so file and keystore errors
        // are thrown from this call before any context is returned.
        context.addComponent(CAMEL_BROKER_PROTOCOL, createActivemqComponent(parent, jmsBrokerHost, jmsBrokerPort, shutdownService));
        return context;
    }

    public static RouteDefinitionBuilder getRouteDefinitionBuilder() {
        return ROUTE_DEFINITION_BUILDER;
    }

    private static ActiveMQComponent createActivemqComponent(Window parent, final String jmsBrokerHost, final String jmsBrokerPort, final ClientShutdownService shutdownService) throws Exception {
        if (jmsBrokerHost == null) {
            throw new IllegalArgumentException("jmsBrokerHost is null");
        }
        if (jmsBrokerPort == null) {
            throw new IllegalArgumentException("jmsBrokerPort is null");
        }
        if (shutdownService == null) {
            throw new IllegalArgumentException("shutdownService is null");
        }

        final ActiveMQComponent activemqComponent = ActiveMQComponent.activeMQComponent();

        // ACTIVEMQ_REQUEST_TIMEOUT is 365 * 24 * 60 * 60 * 1000L = 31,536,000,000 ms, one year.
        // The trailing L makes the last multiplication long, because the product is beyond int
        // range.
        activemqComponent.setRequestTimeout(ACTIVEMQ_REQUEST_TIMEOUT);
        // Camel tests a broker connection when the component starts, so an unreachable broker
        // fails at startup rather than on the first message.
        activemqComponent.setTestConnectionOnStartup(true);
        activemqComponent.setConnectionFactory(createConnectionFactory(parent, jmsBrokerHost, jmsBrokerPort, shutdownService));

        return activemqComponent;
    }

    private static ConnectionFactory createConnectionFactory(Window parent, final String jmsBrokerHost, final String jmsBrokerPort, final ClientShutdownService shutdownService) throws Exception {
        if (jmsBrokerHost == null) {
            throw new IllegalArgumentException("jmsBrokerHost is null");
        }
        if (jmsBrokerPort == null) {
            throw new IllegalArgumentException("jmsBrokerPort is null");
        }
        if (shutdownService == null) {
            throw new IllegalArgumentException("shutdownService is null");
        }

        // Built before the factory, which also makes sure the truststore file exists before any
        // connection is attempted.
        final SslContext sslContext = getHostSpecificSslContext(parent, TRUSTSTORE_FILE, jmsBrokerHost);

        ActiveMQSslConnectionFactory sslConnectionFactory = new ActiveMQSslConnectionFactory();
        sslConnectionFactory.setUserName(JMS_BROKER_USERNAME);
        sslConnectionFactory.setPassword(JMS_BROKER_PASSWORD);

        // The server is trusted by the certificate stored for this host in the truststore, not by
        // host name: the gateway's certificate names no host, so the client's host-name check is off.
        sslConnectionFactory.setBrokerURL(String.format("ssl://%s:%s?keepAlive=true&wireFormat.maxInactivityDuration=%s&jms.useCompression=%s&socket.verifyHostName=false",
            jmsBrokerHost, jmsBrokerPort, 120000L, ENABLE_MESSAGE_COMPRESSION));

        sslConnectionFactory.setKeyAndTrustManagers(sslContext.getKeyManagersAsArray(), sslContext.getTrustManagersAsArray(),
            sslContext.getSecureRandom());

        // The factory is typed as the JMS interface but cast back to ActiveMQConnectionFactory
        // below. The cast holds because ActiveMQSslConnectionFactory extends it.
        final ConnectionFactory connectionFactory = sslConnectionFactory;

        // Only exceptions are acted on, and only by logging them at info level; commands,
        // interruptions and resumptions are ignored.
        TransportListener transportListener = new TransportListener() {

            @Override
            public void onCommand(Object command) {

            }

            @Override
            public void onException(IOException exception) {
                LOGGER.info("connection exception", exception);
            }

            @Override
            public void transportInterupted() {
            }

            @Override
            public void transportResumed() {

            }
        };
        ((ActiveMQConnectionFactory) connectionFactory).setTransportListener(transportListener);

        /* 
         * Use PooledConnectionFactory to cache the single connection established in the connection factory.
         */
        PooledConnectionFactory pooledConnectionFactory = new PooledConnectionFactory((ActiveMQConnectionFactory) connectionFactory);
        // One connection serves everything that uses the component, so the session limit on the
        // next line caps all concurrent sessions at 500.
        pooledConnectionFactory.setMaxConnections(1);
        pooledConnectionFactory.setMaximumActiveSessionPerConnection(500); // max number of active sessions on the connection
        pooledConnectionFactory.setIdleTimeout(-1702967296); // will pretty much never be idle

        return pooledConnectionFactory;
    }

    /**
     * Ensure that the client trust store exists. If the client trust store does not exist, it will be created in order
     * to allow the client to connect for the first time to any node.
     */
    private static void ensureTrustStore(final File trustStoreFile, final char[] trustStorePassword) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        if (trustStoreFile == null) {
            throw new IllegalArgumentException("trustStoreFile is null");
        }

        if (trustStorePassword == null) {
            throw new IllegalArgumentException("trustStorePassword is null");
        }

        // An existing path is reused only if it is a regular file that the process can both read
        // and write. Otherwise an IOException is thrown and the file is left untouched.
        if (trustStoreFile.exists()) {
            if (trustStoreFile.isFile() && trustStoreFile.canRead() && trustStoreFile.canWrite()) {
                return;
            }

            throw new IOException("trustStoreFile is not a readable/writable file");
        }

        // well, we need to create the client trust store

        final KeyStore trustStore = KeyStore.getInstance("JKS");
        // Loading from a null stream makes an empty keystore. It is written out with the same
        // password, so later opens with that password succeed.
        trustStore.load(null, trustStorePassword);

        // Try-with-resources closes the stream even when store throws.
        try (FileOutputStream out = new FileOutputStream(trustStoreFile)) {
            trustStore.store(out, trustStorePassword);
        }
    }

    private static SslContext getHostSpecificSslContext(final Window parent, final File trustStoreFile, final String hostname) throws Exception {
        if (trustStoreFile == null) {
            throw new IllegalArgumentException("trustStoreFile is null");
        }
        if (hostname == null) {
            throw new IllegalArgumentException("hostname is null");
        }

        // The same char array both creates the store and is given to the trust manager to open it,
        // so the two always agree.
        final char[] password = "TRUSTSTORE_PASSWORD_PLACEHOLDER".toCharArray();

        // Must run before the trust manager is built, because that manager is given the file path.
        ensureTrustStore(trustStoreFile, password);

        // accepts the certificate of a host that is not yet in the trust store
        final X509TrustManagerCallback addCallback = new X509TrustManagerCallback() {

            @Override
            public boolean acceptClientCertificate(X509Certificate[] chain, String authType) {
                // Neither method looks at the chain or the auth type; both only log and return
                // true.
                LOGGER.info("accepting client certificate");
                return true;
            }

            @Override
            public boolean acceptServerCertificate(X509Certificate[] chain, String authType) {
                LOGGER.info("accepting server certificate");
                return true;
            }
        };

        // asks the user whether a changed certificate of a known host is accepted
        final X509TrustManagerCallback replaceCallback = new X509TrustManagerCallback() {

            @Override
            public boolean acceptClientCertificate(final X509Certificate[] chain, String authType) {
                // The last element of the chain is the one shown. For a chain ordered leaf first,
                // that is the certificate nearest the root.
                return promptAccept(chain[chain.length - 1]);
            }

            @Override
            public boolean acceptServerCertificate(final X509Certificate[] chain, String authType) {
                return promptAccept(chain[chain.length - 1]);
            }

            // The answer is kept in a MutableSingleton because the Runnable can only capture final
            // locals. The dialog runs on the Swing event thread, and the result is read after
            // invokeOnEdtUninterruptibly returns.
            private boolean promptAccept(final X509Certificate certificate) {
                final MutableSingleton<Boolean> result = new MutableSingleton<>();
                ThreadUtils.invokeOnEdtUninterruptibly(new Runnable() {

                    @Override
                    public void run() {
                        final String title = "Security Alert";

                        final String message = String.format(
                            "Warning:  Possible security compromise!\n\n" +
                                "The certificate for the server you are attempting to connect to has changed!\n" +
                                "This could indicate that server security has been compromised.  It is also\n" +
                                "possible that the server's certificate has been legitimately changed.\n" +
                                "The MD5 fingerprint for the certificate sent by the remote host is\n" +
                                "%s.\n\n" +
                                "Do you want to accept this new certificate and connect to the server?",
                            getFingerprint(certificate));

                        // Only the Yes button gives true; No, or closing the dialog
                        // (CLOSED_OPTION), gives false and so refuses the changed certificate.
                        result.set(JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION);
                    }
                });
                return result.get();
            }
        };

        // hostname is the broker host from createConnectionFactory. The manager receives it
        // together with the store file, its password and both callbacks.
        final TrustManager trustManager = new NamedCertificateX509TrustManager(trustStoreFile, password, hostname, addCallback, replaceCallback);

        // Null is given for the key managers; only the single trust manager and a new SecureRandom
        // are set.
        return new SslContext(null, new TrustManager[]{trustManager}, new SecureRandom());
    }

    /**
     * Hashes the certificate's DER encoding with MD5 and prints each byte as two lowercase hex
     * digits joined by colons. For a negative byte %02x adds 256, so the bytes 0x0a and -1 give
     * "0a:ff", and a 16-byte MD5 result gives 47 characters. Any failure in encoding or hashing
     * returns "[Unknown]", so the dialog can still be shown.
     */
    private static String getFingerprint(final X509Certificate certificate) {
        try {
            Encoder hash = new DigestEncoder("MD5");
            byte[] hashed = hash.encode(certificate.getEncoded());

            StringBuilder buf = new StringBuilder();
            // The first byte is written without a separator so that colons fall only between
            // bytes. An empty hash would throw here and end in "[Unknown]".
            buf.append(String.format("%02x", hashed[0]));

            for (int i = 1; i < hashed.length; ++i) {
                buf.append(String.format(":%02x", hashed[i]));
            }

            return buf.toString();
        } catch (Exception ex) {
            return "[Unknown]";
        }
    }

    /**
     * Answers Camel's package scans from fixed values instead of searching class loaders. Class
     * loaders and filters passed in are dropped, and every query returns an empty set except the
     * single-annotation lookup.
     */
    private static class StaticPackageScanClassResolver implements PackageScanClassResolver {

        @Override
        public void setClassLoaders(Set<ClassLoader> classLoaders) {
            // do nothing
        }

        @Override
        public Set<ClassLoader> getClassLoaders() {
            return CollectionUtils.emptyImmutableSet();
        }

        @Override
        public void addClassLoader(ClassLoader classLoader) {
            // do nothing
        }

        @Override
        public Set<Class<?>> findAnnotated(Class<? extends Annotation> annotation, String... packageNames) {
            // The same two converter classes are returned whatever annotation or packages are
            // asked for. A new set is made on each call, so the caller may change it.
            final Set<Class<?>> annotatedClasses = new LinkedHashSet<Class<?>>();
            annotatedClasses.add(ObjectConverter.class);
            annotatedClasses.add(CamelConverter.class);
            return annotatedClasses;
        }

        @Override
        public Set<Class<?>> findAnnotated(Set<Class<? extends Annotation>> annotations, String... packageNames) {
            // Lookups by several annotations, by implementation or by filter find nothing.
            return new LinkedHashSet<Class<?>>();
        }

        @Override
        public Set<Class<?>> findImplementations(Class<?> parent, String... packageNames) {
            return new LinkedHashSet<Class<?>>();
        }

        @Override
        public Set<Class<?>> findByFilter(PackageScanFilter filter, String... packageNames) {
            return CollectionUtils.emptyImmutableSet();
        }

        @Override
        public void addFilter(PackageScanFilter filter) {
            // do nothing
        }

        @Override
        public void removeFilter(PackageScanFilter filter) {
            // do nothing
        }
    }
}
