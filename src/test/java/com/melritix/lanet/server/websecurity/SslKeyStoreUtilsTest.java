/*
 * Creates a keystore in an empty temporary folder with one password. It then calls
 * validateOrCreateKeyStore on the same file with a different password and expects an IOException.
 * The first call must create the file, since the folder starts empty.
 */
package com.melritix.lanet.server.websecurity;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's keystore file, kept from an earlier start.
 */
class SslKeyStoreUtilsTest {

    @Test
    void keystoreThatDoesNotOpenWithThePasswordIsReported(@TempDir File dataDir) throws Exception {
        File keyStoreFile = new File(dataDir, "http.keystore");
        SslKeyStoreUtils.validateOrCreateKeyStore(keyStoreFile, "earlier-password".toCharArray());

        assertThrows(IOException.class,
                () -> SslKeyStoreUtils.validateOrCreateKeyStore(keyStoreFile, "test-keystore".toCharArray()));
    }
}
