/*
 * Builds a gRPC client TLS context and uses it to create the analytics channel manager, which it
 * registers as a service. The trust store is a fixed file in the app data directory. If the file
 * exists it is loaded; otherwise the trust manager factory gets a null store. On stop, the channel
 * manager is given a null channel, and the field is cleared even if that call throws.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.security.cert.KeyStoreUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.analytics.config.AnalyticsChannelManager;
import com.melritix.lanet.server.analytics.config.AnalyticsChannelManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsChannelManagerActivator extends AutoBundleActivator {
    private static Logger LOGGER = LogManager.getLogger();
    /**
     * Resolved against the app data directory from FileLocations, not the working directory.
     */
    private static final String TRUST_STORE_FILE = "live-insight-edge.truststore";
    private AnalyticsChannelManager analyticsChannelManager;

    public AnalyticsChannelManagerActivator() {
        super(
              sids(ServerServicesSids.FILE_LOCATIONS_SID),
              sids(ServerServicesSids.ANALYTICS_CHANNEL_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        File trustStoreFile = new File(fileLocations.getAppDataDir(), TRUST_STORE_FILE);

        // The TLS context is built once per start, so a replaced trust store file takes effect
        // only after the activator restarts.
        SslContext sslContext = createSslContext(trustStoreFile);
        analyticsChannelManager = new AnalyticsChannelManagerImpl(sslContext);

        register(analyticsChannelManager, ServerServicesSids.ANALYTICS_CHANNEL_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        try {
            // The finally block below still clears the field if this call throws.
            analyticsChannelManager.updateChannel(null);
        } finally {
            analyticsChannelManager = null;
        }
    }

    private static SslContext createSslContext(File trustStoreFile)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        ValidationUtils.checkNull(trustStoreFile);

        KeyStore trustStore;
        // Only existence is checked; if the file exists but cannot be read as a key store, the
        // exception from readKeyStore is not caught and doStart fails instead of falling back.
        if(trustStoreFile.exists()) {
            char[] password = "TRUSTSTORE_PASSWORD".toCharArray();
            trustStore = KeyStoreUtils.readKeyStore(trustStoreFile, password);
        } else {
            LOGGER.info("Truststore file does not exist, resolving to system trust store");
            trustStore = null;
        }

        // a null trust store makes the factory fall back to the system default
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        // Only trust material is set and no key manager, so the resulting client context presents
        // no client certificate.
        return GrpcSslContexts.forClient().trustManager(trustManagerFactory).build();
    }
}
