/*
 * Static helpers for JKS keystores, X.509 certificates and RSA private keys: generating a
 * self-signed RSA key entry, creating an empty keystore file if absent, loading and saving
 * keystores, parsing DER key and certificate files, and returning raw encodings. The methods share
 * no state. genKeyPair only changes the in-memory KeyStore, so writeKeyStore must follow for a new
 * entry to reach disk.
 */
package com.melritix.commons.security.cert;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

public final class KeyStoreUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private KeyStoreUtils() {
    }

    /**
     * Refuses to replace an existing entry, so a duplicate alias ends in KeyStoreException.
     */
    public static void genKeyPair(KeyStore keyStore, final String alias, final String dname, final char[] password,
            final int keysize, final long validityDays) throws KeyStoreException {
        genKeyPair(keyStore, alias, dname, password, keysize, validityDays, false);
    }

    public static void genKeyPair(KeyStore keyStore, final String alias, final String dname, final char[] password,
            final int keysize, final long validityDays, final boolean overwriteExistingEntry)
            throws KeyStoreException {
        ValidationUtils.checkNull(keyStore);
        ValidationUtils.checkNull(alias);
        ValidationUtils.checkNull(dname);
        ValidationUtils.checkNull(password);

        // The algorithms are fixed: RSA keys of the given keysize, signed with SHA-256 and
        // produced by the Sun provider.
        String sigAlgName = "SHA256WithRSA";
        String keyAlgName = "RSA";
        String providerName = "Sun";

        try {
            // With overwriteExistingEntry set, a warning is only logged here, and setKeyEntry
            // below replaces the old key and certificate.
            if (keyStore.containsAlias(alias)) {
                if (overwriteExistingEntry) {
                    // overwrite existing key/cert data for this alias
                    LOGGER.warn("Overwriting existing keystore entry for alias: " + alias);
                } else {
                    throw new KeyStoreException("keystore entry already exists for alias: " + alias);
                }
            }

            CertAndKeyGen keypair = new CertAndKeyGen(keyAlgName, sigAlgName, providerName);
            X500Name x500Name = new X500Name(dname);

            keypair.generate(keysize);
            PrivateKey privKey = keypair.getPrivateKey();

            X509Certificate[] chain = new X509Certificate[1];
            // getSelfCertificate takes a validity in seconds, so the days are multiplied out in
            // long arithmetic: 365 days gives 365 * 86400 = 31,536,000 seconds.
            chain[0] = keypair.getSelfCertificate(x500Name, validityDays * 24L * 60L * 60L);
            // The one-element chain holds the self-signed certificate, and password protects this
            // key entry.
            keyStore.setKeyEntry(alias, privKey, password, chain);
        }
        catch (KeyStoreException e) {
            // Rethrown unwrapped, so the duplicate-alias message and other keystore errors reach
            // the caller as they are; any other failure, such as an unparsable dname, is wrapped
            // below.
            throw e;
        }
        catch (Exception e) {
            throw new KeyStoreException("", e);
        }
    }

    /**
     * Returns false when an existing regular file can be read and written, and throws IOException
     * when the path exists in any other form. Otherwise it creates a new empty JKS file protected
     * by password and returns true.
     */
    public static boolean ensureKeyStore(final File file, final char[] password)
            throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        ValidationUtils.checkNull(file);
        ValidationUtils.checkNull(password);

        if (file.exists()) {
            if (file.isFile() && file.canRead() && file.canWrite()) {
                return false;
            } else {
                throw new IOException("keyStoreFile is not a readable/writable file");
            }
        }

        KeyStore keyStore = KeyStore.getInstance("JKS");
        // Loading from a null stream initializes an empty keystore; store would refuse a keystore
        // that was never loaded.
        keyStore.load(null, password);
        writeKeyStore(keyStore, file, password);
        return true;
    }

    public static KeyStore readKeyStore(final File file, final char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        ValidationUtils.checkNull(file);

        KeyStore ks = KeyStore.getInstance("JKS");

        try (FileInputStream fin = new FileInputStream(file);
                BufferedInputStream bin = new BufferedInputStream(fin)) {
            // KeyStore.load uses the password to verify integrity and skips that check when it is
            // null.
            ks.load(bin, password);
        }

        return ks;
    }

    public static void writeKeyStore(final KeyStore keyStore, final File file, final char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        ValidationUtils.checkNull(keyStore);
        ValidationUtils.checkNull(file);

        // FileOutputStream creates the file or truncates an existing one before store writes the
        // new content.
        try (FileOutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
        }
    }

    public static PrivateKey readPrivateKey(final File file)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        ValidationUtils.checkNull(file);

        // The file must hold raw DER PKCS#8 bytes, not PEM text, and the key must be RSA because
        // the KeyFactory is fixed to that algorithm.
        byte[] data = FileUtils.readFile(file);

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(data);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(keySpec);
    }

    public static Certificate readCertificate(final File file) throws IOException, CertificateException {
        ValidationUtils.checkNull(file);

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

        try (FileInputStream fin = new FileInputStream(file);
                BufferedInputStream bin = new BufferedInputStream(fin)) {
            // Only the first certificate in the stream is returned.
            return certFactory.generateCertificate(bin);
        }
    }

    public static Certificate readCertificate(final byte[] certData) throws CertificateException, IOException {
        ValidationUtils.checkNull(certData);

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

        try (ByteArrayInputStream bais = new ByteArrayInputStream(certData)) {
            return certFactory.generateCertificate(bais);
        }
    }

    public static byte[] writeToBytes(final Certificate certificate) throws CertificateEncodingException {
        ValidationUtils.checkNull(certificate);

        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            // The result holds the same bytes as getEncoded, written through a
            // ByteArrayOutputStream into a new array.
            stream.write(certificate.getEncoded());
            stream.flush();

            return stream.toByteArray();
        }
        catch (IOException ioe) {
            // ByteArrayOutputStream does not throw on write or close, so this branch is not
            // expected to run.
            throw new RuntimeException("unexpected failure", ioe);
        }
    }

    public static byte[] writeToBytes(final PrivateKey privateKey) throws CertificateEncodingException {
        ValidationUtils.checkNull(privateKey);

        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            // Same as the certificate variant: the key's encoded form, which is PKCS#8 for keys
            // from readPrivateKey, comes back as a byte array.
            stream.write(privateKey.getEncoded());
            stream.flush();

            return stream.toByteArray();
        }
        catch (IOException ioe) {
            throw new RuntimeException("unexpected failure", ioe);
        }
    }

}
