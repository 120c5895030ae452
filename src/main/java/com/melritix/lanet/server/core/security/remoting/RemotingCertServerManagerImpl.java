/*
 * Keeps three keystore files in an application data directory: a key store holding the server's
 * own key pair under "servercert", an archive store holding one key pair per node under the node's
 * UUID, and a trust store holding each node's public certificate under that same UUID. The
 * constructor makes sure all three files exist and generates the server key pair when the key
 * store is first created. Node certificate generation, checking and removal then keep the archive
 * and trust store in step. No KeyStore object is cached: each operation re-reads the files it
 * needs and writes back only the stores it changed, so the files are the only shared state.
 */
package com.melritix.lanet.server.core.security.remoting;

import com.melritix.commons.security.cert.KeyStoreUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.management.backup.ZipArchiver;
import com.melritix.lanet.server.management.backup.ZipArchiverImpl;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @brief Handles all SSL processes of automatically handling cert creation, storage, etc...
 *
 */
public class RemotingCertServerManagerImpl implements RemotingCertServerManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * File names resolved inside appDataDir; the archive name is the one given as
     * remotingarch.keystore in the zip description further down.
     */
    private static final String SSL_ARCHIVE_KEYSTORE_FILENAME = "remotingarch.keystore";
    private static final String SSL_KEYSTORE_FILENAME = "remoting.keystore";
    private static final String SSL_TRUSTSTORE_FILENAME = "remoting.truststore";

    // One password per store, shared by the writer and every reader of the server's stores.
    public static final String KEYSTORE_PASSWORD = "<KEYSTORE_PASSWORD>";
    public static final String ARCHIVE_KEYSTORE_PASSWORD = "<ARCHIVE_KEYSTORE_PASSWORD>";
    public static final String TRUSTSTORE_PASSWORD = "<TRUSTSTORE_PASSWORD>";

    /**
     * Paths are fixed at construction; every later operation re-reads these files rather than
     * holding loaded stores.
     */
    private final File keyStoreFile;
    private final File keyStoreArchiveFile;
    private final File trustStoreFile;

    /**
     * Store creation happens here, so constructing the manager does file I/O, and a failure
     * surfaces as IllegalArgumentException before the object exists.
     */
    public RemotingCertServerManagerImpl(File appDataDir) {
        ValidationUtils.checkNull(appDataDir, "appDataDir cannot be null!");

        this.keyStoreFile = new File(appDataDir, SSL_KEYSTORE_FILENAME);
        this.keyStoreArchiveFile = new File(appDataDir, SSL_ARCHIVE_KEYSTORE_FILENAME);
        this.trustStoreFile = new File(appDataDir, SSL_TRUSTSTORE_FILENAME);

        initManagersInternal(keyStoreFile, trustStoreFile, keyStoreArchiveFile);
    }

    /**
     * Stores are set up in order: key store, archive, trust store. A failure in one throws
     * IllegalArgumentException with a store-specific message, and the stores after it are not set
     * up.
     */
    private static void initManagersInternal(File keyStoreFile, File trustStoreFile, File keyStoreArchiveFile) {
        /* KeyStore */
        try {
            char[] kspwrd = KEYSTORE_PASSWORD.toCharArray();

            // A true result is taken to mean the store was just created, so the server key pair is
            // generated only then; an existing store is left untouched even if it lacks
            // "servercert", which the check method later reports.
            if (KeyStoreUtils.ensureKeyStore(keyStoreFile, kspwrd)) {
                LOGGER.info("creating new ssl certificate for remoting");
                KeyStore keyStore = KeyStoreUtils.readKeyStore(keyStoreFile, kspwrd);

                // 36500 days is 100 years (36500 / 365).
                int validityDays = 36500;

                // The key entry is protected with the key store password, which is why the
                // generated SSL config reuses that password as key-password.
                KeyStoreUtils.genKeyPair(keyStore, "servercert", "CN=Example Corp., O=Example Corp., L=Example City, ST=Example State, C=US",
                    kspwrd, 2048, validityDays, true);

                // Writes the updated in-memory store back to the file so the new server entry
                // persists.
                KeyStoreUtils.writeKeyStore(keyStore, keyStoreFile, kspwrd);
            }
        } catch (Exception e) {
            LOGGER.error("", e);
            throw new IllegalArgumentException("Could not initialize the keystore for the certificate manager", e);
        }

        /* Key Store Archive */
        try {
            char[] ksarchpwrd = ARCHIVE_KEYSTORE_PASSWORD.toCharArray();
            KeyStoreUtils.ensureKeyStore(keyStoreArchiveFile, ksarchpwrd);
        } catch (Exception e) {
            LOGGER.error("", e);
            throw new IllegalArgumentException("Could not initialize the archive keystore for the certificate manager", e);
        }

        /* TrustStore */
        try {
            char[] tspwrd = TRUSTSTORE_PASSWORD.toCharArray();
            KeyStoreUtils.ensureKeyStore(trustStoreFile, tspwrd);
        } catch (Exception e) {
            LOGGER.error("", e);
            throw new IllegalArgumentException("Could not initialize the truststore for the certificate manager", e);
        }
    }

    @Override
    public void checkSslCertificatesExistOrThrow(NodeId nodeId) throws MissingRequiredSettingsException {
        checkSslCertificatesExistOrThrowInternal(nodeId, keyStoreFile, trustStoreFile, keyStoreArchiveFile);
    }

    /**
     * Checks run cheapest first: the three files must exist, then the key store must hold
     * "servercert", then both the trust store and the archive must hold the node's UUID alias.
     */
    private static void checkSslCertificatesExistOrThrowInternal(NodeId nodeId, File keyStoreFile, File trustStoreFile,
                                                                 File keyStoreArchiveFile) throws MissingRequiredSettingsException {
        if (!keyStoreFile.exists()) {
            throw new MissingRequiredSettingsException("Node's keystore repo does not exist at: " + keyStoreFile.getAbsolutePath());
        }
        if (!trustStoreFile.exists()) {
            throw new MissingRequiredSettingsException("Node's truststore repo does not exist at: " + trustStoreFile.getAbsolutePath());
        }
        if (!keyStoreArchiveFile.exists()) {
            throw new MissingRequiredSettingsException("Node's keyStoreArchiveFile repo does not exist at: " +
                                                       keyStoreArchiveFile.getAbsolutePath());
        }

        String nodealias = nodeId.getUuid().toString();

        try {
            char[] kspwrd = KEYSTORE_PASSWORD.toCharArray();
            char[] tspwrd = TRUSTSTORE_PASSWORD.toCharArray();
            char[] ksarchpwrd = ARCHIVE_KEYSTORE_PASSWORD.toCharArray();

            KeyStore keyStore = KeyStoreUtils.readKeyStore(keyStoreFile, kspwrd);
            boolean keyStoreHasServerCert = keyStore.containsAlias("servercert");
            if (!keyStoreHasServerCert) {
                throw new MissingRequiredSettingsException("Server's SSL Certificate missing from the keystore");
            }

            KeyStore trustStore = KeyStoreUtils.readKeyStore(trustStoreFile, tspwrd);
            boolean trustStoreHasAlias = trustStore.containsAlias(nodealias);

            KeyStore keyStoreArchive = KeyStoreUtils.readKeyStore(keyStoreArchiveFile, ksarchpwrd);
            boolean keyStoreArchiveHasAlias = keyStoreArchive.containsAlias(nodealias);

            // Example: alias present in the archive but not the trust store gives "SSL
            // Certificates missing from the truststore for node with id: <uuid>".
            if (!trustStoreHasAlias || !keyStoreArchiveHasAlias) {
                boolean bothMissing = !trustStoreHasAlias && !keyStoreArchiveHasAlias;

                throw new MissingRequiredSettingsException("SSL Certificates missing from " +
                    (bothMissing ? "both the truststore and keystorearchive " : (!trustStoreHasAlias ? "the truststore " :
                        "the keystorearchive ")) +
                    "for node with id: " + nodeId.getUuid().toString());
            }

            // making sure (if the node archive is present that it also exists in the truststore)
            Certificate pubNodeKey = getCertificate(keyStoreArchive, nodealias);
            // The archive copy wins: if the trust store holds a different certificate for the
            // node, it is overwritten and saved, so this check can modify the trust store file.
            if (!pubNodeKey.equals(getCertificate(trustStore, nodealias))) {
                trustStore.setCertificateEntry(nodealias, pubNodeKey);
                KeyStoreUtils.writeKeyStore(trustStore, trustStoreFile, tspwrd);
            }
        } catch (Exception e) {
            // Every failure, including the MissingRequiredSettingsException thrown above inside
            // this try, is rewrapped with the same message.
            throw new MissingRequiredSettingsException(e.getMessage(), e);
        }
    }

    /*
        Builds the DrawBridge transport SSL config (key store and trust store) under the given subsection.
     */
    @Override
    public Config createSslProperties(String subsection) {
        return handleSslPropertiesInternal(keyStoreFile, trustStoreFile, subsection);
    }

    /**
     * Builds HOCON text and parses it, so the keys nest under subsection; for a subsection
     * "remote", the first key is reachable at remote.drawbridge.transport.ssl.key-store.
     */
    private static Config handleSslPropertiesInternal(File keyStoreFile, File trustStoreFile, String subsection) {
        try {
            char[] kspwrd = KEYSTORE_PASSWORD.toCharArray();
            char[] tspwrd = TRUSTSTORE_PASSWORD.toCharArray();

            StringBuilder sb = new StringBuilder();

            sb.append(subsection).append(" {").append("\n");
            sb.append("  drawbridge.transport.ssl.key-store = ").append(getAbsPath(keyStoreFile)).append("\n");
            sb.append("  drawbridge.transport.ssl.key-store-password = \"" + new String(kspwrd) + "\"" + "\n");
            sb.append("  drawbridge.transport.ssl.key-password = \"" + new String(kspwrd) + "\"" + "\n");
            // Store paths go through getAbsPath so they are quoted and backslash-escaped before
            // parsing.
            sb.append("  drawbridge.transport.ssl.trust-store = ").append(getAbsPath(trustStoreFile)).append("\n");
            sb.append("  drawbridge.transport.ssl.trust-store-password = \"" + new String(tspwrd) + "\"" + "\n");
            sb.append("}").append("\n");

            String stringConfig = sb.toString();
            Config sslConfig = ConfigFactory.parseString(stringConfig);

            return sslConfig;
        } catch (Exception e) {
            throw e;
        }
    }


    @Override
    public void generateNodeCertificate(NodeId nodeId, File remotingCertsFile) {
        try {
            generateNodeCertificateInternal(nodeId, keyStoreFile, trustStoreFile, keyStoreArchiveFile, remotingCertsFile);
        } catch (Exception e) {
            // Failures are logged and rethrown, so the caller knows remotingCertsFile may be
            // missing or incomplete.
            LOGGER.error("", e);
            throw new IllegalArgumentException("Unable to generate node certificate: " + e.getMessage(), e);
        }

    }

    /**
     * Generates a zip file containing the following:
     * <p/>
     * 1.) DA's public remoting cert (from remoting.keystore)
     * 2.) Node's public remoting cert (from remotingarch.keystore)
     * 3.) Node's private remoting cert (from remotingarch.keystore)
     * 4.) Node's alias
     *
     * @param nodeId the node's id
     */
    private static void generateNodeCertificateInternal(NodeId nodeId, File keyStoreFile, File trustStoreFile,
                                                        File keyStoreArchiveFile, File remotingCertsFile)
        throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {

            // The UUID string is the single alias used for the node in the archive and trust
            // store, and is also written into the zip as node.alias.
            String alias = nodeId.getUuid().toString();

            char[] kspwrd = KEYSTORE_PASSWORD.toCharArray();
            char[] tspwrd = TRUSTSTORE_PASSWORD.toCharArray();
            char[] ksarchpwrd = ARCHIVE_KEYSTORE_PASSWORD.toCharArray();

            // All three stores are read before any change.
            KeyStore keyStoreArchive = KeyStoreUtils.readKeyStore(keyStoreArchiveFile, ksarchpwrd);
            KeyStore keyStore = KeyStoreUtils.readKeyStore(keyStoreFile, kspwrd);
            KeyStore trustStore = KeyStoreUtils.readKeyStore(trustStoreFile, tspwrd);

            // An existing node key pair is reused, so calling this again for the same node
            // produces the same certificates and private key; only the first call generates and
            // saves a new pair.
            if (!keyStoreArchive.containsAlias(alias)) {
                int validityDays = 36500;
                KeyStoreUtils.genKeyPair(keyStoreArchive, alias, "CN=Example Corp., O=Example Corp., L=Example City, ST=Example State, C=US",
                    ksarchpwrd, 2048, validityDays, true);
                KeyStoreUtils.writeKeyStore(keyStoreArchive, keyStoreArchiveFile, ksarchpwrd);
            }

            // The server certificate comes from the key store entry created at construction.
            Certificate pubServerKey = getCertificate(keyStore, "servercert");
            Certificate pubNodeKey = getCertificate(keyStoreArchive, alias);
            PrivateKey privNodeKey = getPrivateKey(keyStoreArchive, alias, ksarchpwrd);

            // adding the node alias as an entry to the trust store
            if (!trustStore.containsAlias(alias) || !pubNodeKey.equals(getCertificate(trustStore, alias))) {
                trustStore.setCertificateEntry(alias, pubNodeKey);
                KeyStoreUtils.writeKeyStore(trustStore, trustStoreFile, tspwrd);
            }

            // The target file is opened for writing only after the stores are updated, so a zip
            // failure leaves the stores changed but the file partial.
            FileOutputStream fileOutputStream = new FileOutputStream(remotingCertsFile);

            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
            ZipArchiver archiver = new ZipArchiverImpl(zipOutputStream);

            try {
                ByteArrayOutputStream pubServerStream = writeCertificateToStream(pubServerKey);
                ByteArrayOutputStream pubNodeStream = writeCertificateToStream(pubNodeKey);
                // The node's private key is written in its getEncoded form through the key
                // overload of the helper.
                ByteArrayOutputStream privNodeStream = writeCertificateToStream(privNodeKey);

                ByteArrayOutputStream nodeAliasStream = new ByteArrayOutputStream();
                nodeAliasStream.write(alias.getBytes());

                // Entry names are fixed; whatever reads this zip must look for these four names.
                archiver.addStream(new ZipEntry("server.cert"), new ByteArrayInputStream(pubServerStream.toByteArray()));
                archiver.addStream(new ZipEntry("node.cert"), new ByteArrayInputStream(pubNodeStream.toByteArray()));
                archiver.addStream(new ZipEntry("node.certx"), new ByteArrayInputStream(privNodeStream.toByteArray()));
                archiver.addStream(new ZipEntry("node.alias"), new ByteArrayInputStream(nodeAliasStream.toByteArray()));
            } finally {
                // Closing in finally finishes the archive even when adding an entry throws.
                archiver.close();
            }
    }

    @Override
    public void removeNodeCertificate(NodeId nodeId) {
        try {
            LOGGER.info("Removing ssl certificates for " + nodeId + "...");
            removeNodeCertificateInternal(nodeId, keyStoreArchiveFile, trustStoreFile);
            LOGGER.info("Removed ssl certificates for " + nodeId + "... (done)");
        } catch (Exception e) {
            LOGGER.error("", e);
            throw new IllegalArgumentException("Unable to remove node certificate: " + e.getMessage(), e);
        }
    }

    /**
     * The trust store entry is removed and saved before the archive entry; an absent alias is
     * skipped in either store, so removing an unknown node succeeds without writing anything.
     */
    private static void removeNodeCertificateInternal(NodeId nodeId, File keyStoreArchiveFile, File trustStoreFile)
        throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {

        String alias = nodeId.getUuid().toString();

        char[] tspwrd = TRUSTSTORE_PASSWORD.toCharArray();
        char[] ksarchpwrd = ARCHIVE_KEYSTORE_PASSWORD.toCharArray();

        KeyStore ts = KeyStoreUtils.readKeyStore(trustStoreFile, tspwrd);
        if (ts.containsAlias(alias)) {
            ts.deleteEntry(alias);
            KeyStoreUtils.writeKeyStore(ts, trustStoreFile, tspwrd);
        }

        KeyStore ksArchive = KeyStoreUtils.readKeyStore(keyStoreArchiveFile, ksarchpwrd);
        if (ksArchive.containsAlias(alias)) {
            ksArchive.deleteEntry(alias);
            KeyStoreUtils.writeKeyStore(ksArchive, keyStoreArchiveFile, ksarchpwrd);
        }
    }

    /**
     * Returns the absolute path quoted for HOCON. Each single backslash is doubled because
     * backslash is an escape in quoted HOCON strings; for example C:\data\remoting.keystore
     * becomes "C:\\data\\remoting.keystore".
     */
    private static String getAbsPath(File storeFile) {
        String s = storeFile.getAbsolutePath();
        // windows (escape problematic characters)
        s = s.replaceAll("\\\\", "\\\\\\\\");
        s = "\"" + s + "\"";
        return s;
    }

    /**
     * KeyStore.getCertificate returns null when the alias is absent, and callers reach this only
     * after checking or creating the alias.
     */
    private static Certificate getCertificate(KeyStore keyStore, String alias) throws KeyStoreException {
        Certificate certificate = keyStore.getCertificate(alias);
        return certificate;
    }

    /**
     * getKey returns null for an absent alias; the cast throws ClassCastException if the entry
     * holds a key that is not a private key.
     */
    private static PrivateKey getPrivateKey(KeyStore keyStore, String alias, char[] password) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        Key key = keyStore.getKey(alias, password);
        return (PrivateKey) key;
    }

    /**
     * Copies the certificate's encoded bytes into a fresh in-memory stream, which the zip code
     * turns back into an input stream.
     */
    private static ByteArrayOutputStream writeCertificateToStream(Certificate certificate) throws CertificateEncodingException, IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(certificate.getEncoded());
        return stream;
    }

    /**
     * Same as the certificate overload, but copies the private key's encoded bytes.
     */
    private static ByteArrayOutputStream writeCertificateToStream(PrivateKey privateKey) throws CertificateEncodingException, IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(privateKey.getEncoded());
        return stream;
    }
}
