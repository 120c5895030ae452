/*
 * Builds ActiveMQ broker SslContext objects from JKS key store and trust store streams. Each
 * public entry point delegates to getSslContextInternal and differs only in which stores it
 * passes. That method loads each supplied store and turns it into key or trust managers using the
 * platform default algorithm. A side passed as null leaves its manager array null in the
 * SslContext. When no SecureRandom is given, a new one is created.
 */
package com.melritix.commons.distributed.jms.activemq;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.activemq.broker.SslContext;

/**
 * The class is final and its constructor is private, so only its static methods can be used.
 */
public final class ActivemqUtils {

    private ActivemqUtils() {
    }

    /**
     * A null stream is skipped, so that side is left unset. A non-null stream with a null password
     * is rejected inside getSslContextInternal.
     */
    public static SslContext getSslContext(
            final InputStream keyStoreIn,
            final char[] keyStorePassword,
            final InputStream trustStoreIn,
            final char[] trustStorePassword)
            throws GeneralSecurityException, IOException {
        return getSslContextInternal(keyStoreIn, keyStorePassword, trustStoreIn, trustStorePassword, null);
    }

    /**
     * Fills only the key managers, which present this side's certificate; the trust managers stay
     * null.
     */
    public static SslContext getKeyStoreSslContext(final InputStream keyStoreIn, final char[] keyStorePassword)
            throws GeneralSecurityException, IOException {
        return getSslContextInternal(keyStoreIn, keyStorePassword, null, null, null);
    }

    /**
     * Fills only the trust managers, which check the peer's certificate; the key managers stay
     * null.
     */
    public static SslContext getTrustStoreSslContext(final InputStream trustStoreIn, final char[] trustStorePassword)
            throws GeneralSecurityException, IOException {
        return getSslContextInternal(null, null, trustStoreIn, trustStorePassword, null);
    }

    /**
     * All four inputs are checked here, so this overload never builds a one-sided context. Only
     * secureRandom may be null, in which case getSslContextInternal creates one.
     */
    public static SslContext getSslContext(
            final InputStream keyStoreIn,
            final char[] keyStorePassword,
            final InputStream trustStoreIn,
            final char[] trustStorePassword,
            final SecureRandom secureRandom)
            throws GeneralSecurityException, IOException {
        if (keyStoreIn == null) {
            throw new IllegalArgumentException("keyStoreIn is null");
        }
        if (keyStorePassword == null) {
            throw new IllegalArgumentException("keyStorePassword is null");
        }
        if (trustStoreIn == null) {
            throw new IllegalArgumentException("trustStoreIn is null");
        }
        if (trustStorePassword == null) {
            throw new IllegalArgumentException("trustStorePassword is null");
        }

        return getSslContextInternal(keyStoreIn, keyStorePassword, trustStoreIn, trustStorePassword, secureRandom);
    }

    /**
     * Each store is processed only when its stream is non-null, which lets the one-sided entry
     * points share this path.
     */
    private static SslContext getSslContextInternal(
            final InputStream keyStoreIn,
            final char[] keyStorePassword,
            final InputStream trustStoreIn,
            final char[] trustStorePassword,
            SecureRandom secureRandom)
            throws GeneralSecurityException, IOException {
        // A password is required only for a store that is actually supplied.
        if (keyStoreIn != null && keyStorePassword == null) {
            throw new IllegalArgumentException("keyStorePassword is null");
        }
        if (trustStoreIn != null && trustStorePassword == null) {
            throw new IllegalArgumentException("trustStorePassword is null");
        }

        KeyManager[] km = null;
        if (keyStoreIn != null) {
            // The stream must hold a JKS-format store.
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // The stream is read here but not closed, so closing it stays with the caller.
            keyStore.load(keyStoreIn, keyStorePassword);
            KeyManagerFactory keyMgrFactory = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            // The store password also unlocks the private key entries, so those keys must use the
            // same password as the store.
            keyMgrFactory.init(keyStore, keyStorePassword);
            km = keyMgrFactory.getKeyManagers();
        }

        TrustManager[] tm = null;
        if (trustStoreIn != null) {
            KeyStore trustStore = KeyStore.getInstance("JKS");
            trustStore.load(trustStoreIn, trustStorePassword);
            TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // The trust store password is used only to load the store; the trust factory takes
            // just the store.
            trustMgrFactory.init(trustStore);
            tm = trustMgrFactory.getTrustManagers();
        }

        // A null secureRandom is replaced with a fresh default SecureRandom.
        if (secureRandom == null) {
            secureRandom = new SecureRandom();
        }

        return new SslContext(km, tm, secureRandom);
    }
}
