/*
 * Wraps a JDK X509TrustManager that trusts only one named certificate from a JKS trust store file
 * plus a generated entry, and lets callbacks approve unknown certificates at check time. The
 * constructor copies the certificate under the alias into a new in-memory store and builds the
 * delegate from it, so other entries in the file are not trusted. When the delegate rejects a
 * chain, the add or replace callback decides. An approved certificate is written to the file and
 * the in-memory store, and the delegate is rebuilt. The store, the delegate and the rejected set
 * are only touched under storeLock.
 */
package com.melritix.lanet.commons.core.security.cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NamedCertificateX509TrustManager implements X509TrustManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private final File trustStoreFile;
    private final char[] trustStorePassword;
    private final String alias;
    private final X509TrustManagerCallback addCallback;
    private final X509TrustManagerCallback replaceCallback;

    /**
     * Guards the three mutable fields below. The check methods hold it for the whole check,
     * including the callback and file I/O, so concurrent checks run one at a time.
     */
    private final Object storeLock = new Object();
    @GuardedBy("storeLock")
    private KeyStore inMemoryTrustStore;
    @GuardedBy("storeLock")
    private X509TrustManager trustManager;
    /**
     * Topmost certificates a callback has declined. A chain ending in one of these fails at once,
     * without asking the callback again, for the lifetime of this object; matching uses
     * X509Certificate.equals.
     */
    @GuardedBy("storeLock")
    private Set<X509Certificate> rejectedCertificates = new HashSet<>();

    /**
     * Requires an existing JKS file that loads with the given password; load failures propagate as
     * the declared exceptions. The same password also protects the in-memory store and the
     * generated entry.
     */
    public NamedCertificateX509TrustManager(File trustStoreFile, char[] trustStorePassword, String alias, X509TrustManagerCallback addCallback, X509TrustManagerCallback replaceCallback) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        if (trustStoreFile == null) {
            throw new IllegalArgumentException("trustStore is null");
        }
        if (trustStorePassword == null) {
            throw new IllegalArgumentException("trustStorePassword is null");
        }
        if (alias == null) {
            throw new IllegalArgumentException("alias is null");
        }
        if (addCallback == null) {
            throw new IllegalArgumentException("addCallback is null");
        }
        if (replaceCallback == null) {
            throw new IllegalArgumentException("replaceCallback is null");
        }

        this.trustStoreFile = trustStoreFile;
        this.trustStorePassword = trustStorePassword;
        this.alias = alias;
        this.addCallback = addCallback;
        this.replaceCallback = replaceCallback;

        // load trust store
        KeyStore fileTrustStore = KeyStore.getInstance("JKS");
        try (FileInputStream trustStoreInput = new FileInputStream(trustStoreFile)) {
            fileTrustStore.load(trustStoreInput, trustStorePassword);
        }

        // fetch target certificate if is exists
        Certificate certificate = fileTrustStore.getCertificate(alias);

        // create "in memory" trust store
        KeyStore singleCertTrustStore = KeyStore.getInstance("JKS");
        singleCertTrustStore.load(null, trustStorePassword);

        // add a generated "default" certificate
        createCertificate(singleCertTrustStore, "____default____", trustStorePassword);

        // add certificate if it exists
        if (certificate != null) {
            singleCertTrustStore.setCertificateEntry(alias, certificate);
        }

        // create the trust manager
        X509TrustManager trustManager = getX509TrustManager(singleCertTrustStore);

        // Assigned under the lock so threads that later synchronize on storeLock see both values.
        synchronized (storeLock) {
            this.inMemoryTrustStore = singleCertTrustStore;
            this.trustManager = trustManager;
        }
    }

    /**
     * Adds a key pair entry valid for 36500 days under the given alias through LaKeyStoreUtils,
     * which passes false as its overwrite flag.
     */
    private static void createCertificate(KeyStore keyStore, String alias, char[] password) throws KeyStoreException {
        if (keyStore == null) {
            throw new IllegalArgumentException("keyStore is null");
        }
        if (alias == null) {
            throw new IllegalArgumentException("alias is null");
        }
        if (password == null) {
            throw new IllegalArgumentException("password is null");
        }

        int validity = 36500; // 100 years
        LaKeyStoreUtils.genKeyPair(keyStore, alias, password, validity);
    }

    /**
     * Accepts the chain if the delegate does; otherwise the last chain element is the candidate. A
     * candidate that was declined before rethrows the original exception. If the in-memory store
     * already has the alias, replaceCallback decides, otherwise addCallback decides; a decline
     * records the candidate and rethrows. An approved candidate is stored and the method returns
     * normally, so the chain is accepted.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        synchronized (storeLock) {
            try {
                trustManager.checkClientTrusted(chain, authType); // throws CertificateException
            } catch (CertificateException ce) {
                // The last element is the topmost certificate of the chain. It is trusted under
                // the alias, not the leaf, so any chain ending in it passes later checks.
                X509Certificate certificate = chain[chain.length - 1];
                if (rejectedCertificates.contains(certificate)) {
                    throw ce;
                }

                boolean certificateExists;
                try {
                    // True once a certificate has been loaded from the file or stored by an
                    // earlier approval.
                    certificateExists = inMemoryTrustStore.containsAlias(alias); // throws KeyStoreException
                } catch (KeyStoreException kse) {
                    throw new RuntimeException("failed to read keystore", kse);
                }

                X509TrustManagerCallback callback = certificateExists ? replaceCallback : addCallback;
                if (!callback.acceptClientCertificate(chain, authType)) {
                    rejectedCertificates.add(certificate);
                    throw ce;
                }

                try {
                    storeTrustedCertificate(certificate);
                } catch (Exception e) {
                    LOGGER.error("failed to update trust store", e);
                }
            }
        }
    }

    /**
     * Same flow as checkClientTrusted, but it uses the delegate's server check and the callback's
     * acceptServerCertificate.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        synchronized (storeLock) {
            try {
                trustManager.checkServerTrusted(chain, authType); // throws CertificateException
            } catch (CertificateException ce) {
                X509Certificate certificate = chain[chain.length - 1];
                if (rejectedCertificates.contains(certificate)) {
                    throw ce;
                }

                boolean certificateExists;
                try {
                    certificateExists = inMemoryTrustStore.containsAlias(alias); // throws KeyStoreException
                } catch (KeyStoreException kse) {
                    throw new RuntimeException("failed to read keystore", kse);
                }

                X509TrustManagerCallback callback = certificateExists ? replaceCallback : addCallback;
                if (!callback.acceptServerCertificate(chain, authType)) {
                    rejectedCertificates.add(certificate);
                    throw ce;
                }

                try {
                    storeTrustedCertificate(certificate);
                } catch (Exception e) {
                    LOGGER.error("failed to update trust store", e);
                }
            }
        }
    }

    /**
     * Answers from the current delegate, which is replaced after each stored certificate.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        synchronized (storeLock) {
            return trustManager.getAcceptedIssuers();
        }
    }

    /**
     * Builds a factory for the platform default algorithm over the given store and returns its
     * first X509TrustManager. Throws KeyStoreException if the factory offers none.
     */
    private static X509TrustManager getX509TrustManager(KeyStore trustStore) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustFactory.init(trustStore);

        TrustManager[] trustManagers = trustFactory.getTrustManagers();
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }

        throw new KeyStoreException("no x509 trust manager");
    }

    /**
     * Called only from the check methods, so storeLock is already held. The file is written before
     * the in-memory store changes. If reading or writing the file throws, the in-memory store and
     * the delegate stay as they were, and the callback is asked again on the next failing check.
     */
    private void storeTrustedCertificate(X509Certificate certificate) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (certificate == null) {
            throw new IllegalArgumentException("certificate is null");
        }

        // reload trustStore to avoid override other changed entries
        KeyStore trustStore = KeyStore.getInstance("JKS");
        try (FileInputStream trustStoreInput = new FileInputStream(trustStoreFile)) {
            trustStore.load(trustStoreInput, trustStorePassword);
        }
        trustStore.setCertificateEntry(alias, certificate);
        try (FileOutputStream trustStoreOutput = new FileOutputStream(trustStoreFile)) {
            trustStore.store(trustStoreOutput, trustStorePassword);
        }

        // replace certificate in memory
        inMemoryTrustStore.setCertificateEntry(alias, certificate);
        // The delegate is rebuilt from the updated store so that later checks trust the new
        // certificate.
        this.trustManager = getX509TrustManager(inMemoryTrustStore);
    }
}
