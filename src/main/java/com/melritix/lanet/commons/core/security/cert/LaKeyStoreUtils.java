/*
 * Generates a key pair entry in a given KeyStore by forwarding to KeyStoreUtils.genKeyPair with a
 * fixed subject string and a 2048 key size. Callers supply only the store, alias, password and
 * validity in days.
 */
package com.melritix.lanet.commons.core.security.cert;

import com.melritix.commons.security.cert.KeyStoreUtils;

import java.security.KeyStore;
import java.security.KeyStoreException;

public final class LaKeyStoreUtils {
    public static final int SSL_KEY_SIZE = 2048;
    public static final String SSL_CERT_INFO_STRING = "CN=Example Corp., O=Example Corp., L=Example City, ST=Example State, C=US";

    private LaKeyStoreUtils() {
    }

    /**
     * Passes false in the overwriteExistingEntry position; use the other overload to choose that
     * flag.
     */
    public static void genKeyPair(KeyStore keyStore, String alias, char[] password, long validityDays) throws KeyStoreException {
        KeyStoreUtils.genKeyPair(keyStore, alias, SSL_CERT_INFO_STRING, password, SSL_KEY_SIZE, validityDays, false);
    }

    public static void genKeyPair(KeyStore keyStore, String alias, char[] password, long validityDays, boolean overwriteExistingEntry) throws KeyStoreException {
        KeyStoreUtils.genKeyPair(keyStore, alias, SSL_CERT_INFO_STRING, password, SSL_KEY_SIZE, validityDays, overwriteExistingEntry);
    }
}
