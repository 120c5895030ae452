/*
 * Manages a node's SSL stores under the application data directory: a keystore, an archive
 * keystore and a truststore, each with its own fixed password. The constructor ensures each store
 * exists in usable form. importNodeCertificates unpacks a zip holding the node's alias, private
 * key and certificate plus the server certificate, and replaces the contents of the keystore and
 * truststore with them. checkSslCertificatesExistOrThrow later verifies that both stores hold an
 * entry under the node's UUID. createSslProperties exposes the keystore and truststore paths and
 * passwords to the transport as a config block.
 */
package com.melritix.lanet.server.core.security.remoting;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.security.cert.KeyStoreUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.management.backup.ZipUnArchiver;
import com.melritix.lanet.commons.management.backup.ZipUnArchiverImpl;
import com.melritix.lanet.commons.node.NodeId;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemotingCertNodeManagerImpl implements RemotingCertNodeManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SSL_ARCHIVE_KEYSTORE_FILENAME = "remotingarch.keystore";
    private static final String SSL_KEYSTORE_FILENAME = "remoting.keystore";
    private static final String SSL_TRUSTSTORE_FILENAME = "remoting.truststore";

    // One password per store, shared by the writer and every reader of the node's stores.
    public static final String KEYSTORE_PASSWORD = String.valueOf(new char[]{'K', 'S', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'});
    public static final String ARCHIVE_KEYSTORE_PASSWORD = String.valueOf(new char[]{'K', 'S', 'A', 'R', 'C', 'H', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'});
    public static final String TRUSTSTORE_PASSWORD = String.valueOf(new char[]{'T', 'S', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'});

    /**
     * Paths are fixed at construction, and the stores are reopened from these files on every call
     * rather than held in memory, so each method sees what the previous one wrote.
     */
    private final File keyStoreFile;
    private final File keyStoreArchiveFile;
    private final File trustStoreFile;

    public RemotingCertNodeManagerImpl(File appDataDir) {
        ValidationUtils.checkNull(appDataDir, "appDataDir cannot be null!");
        this.keyStoreFile = new File(appDataDir, SSL_KEYSTORE_FILENAME);
        this.keyStoreArchiveFile = new File(appDataDir, SSL_ARCHIVE_KEYSTORE_FILENAME);
        this.trustStoreFile = new File(appDataDir, SSL_TRUSTSTORE_FILENAME);

        // The stores are ensured one at a time, so construction fails at the first store that
        // cannot be set up. The failure is logged and rethrown as an IllegalArgumentException
        // naming that store.
        try {
            char[] kspwrd = KEYSTORE_PASSWORD.toCharArray();
            KeyStoreUtils.ensureKeyStore(keyStoreFile, kspwrd);
        }
        catch (Exception e){
            LOGGER.error("", e);
            throw new IllegalArgumentException("Could not initialize the keystore for the certificate manager", e);
        }

        try {
            char[] ksarchpwrd = ARCHIVE_KEYSTORE_PASSWORD.toCharArray();
            KeyStoreUtils.ensureKeyStore(keyStoreArchiveFile, ksarchpwrd);
        }
        catch (Exception e){
            LOGGER.error("", e);
            throw new IllegalArgumentException("Could not initialize the archive keystore for the certificate manager", e);
        }

        try {
            char[] tspwrd   = TRUSTSTORE_PASSWORD.toCharArray();
            KeyStoreUtils.ensureKeyStore(trustStoreFile, tspwrd);
        }
        catch (Exception e){
            LOGGER.error("", e);
            throw new IllegalArgumentException("Could not initialize the truststore for the certificate manager", e);
        }

    }

    @Override
    public Config createSslProperties(String subsection){
        // Builds HOCON text under the given subsection name and parses it. A subsection of
        // "remote" yields "remote { ... }", so every key ends up nested under that path.
        char[] kspwrd = KEYSTORE_PASSWORD.toCharArray();
        char[] tspwrd = TRUSTSTORE_PASSWORD.toCharArray();
        StringBuilder sb = new StringBuilder();
        sb.append(subsection).append(" {").append("\n");
        sb.append("  drawbridge.transport.ssl.key-store = ").append(getAbsPath(keyStoreFile)).append("\n");
        sb.append("  drawbridge.transport.ssl.key-store-password = \"" + new String(kspwrd) + "\"\n");
        // The key password reuses the keystore password because importNodeCertificates protects
        // the private key entry with that same password.
        sb.append("  drawbridge.transport.ssl.key-password = \"" + new String(kspwrd) + "\"\n");
        sb.append("  drawbridge.transport.ssl.trust-store = ").append(getAbsPath(trustStoreFile)).append("\n");
        sb.append("  drawbridge.transport.ssl.trust-store-password = \"" + new String(tspwrd) + "\"\n");
        sb.append("}").append("\n");
        return ConfigFactory.parseString(sb.toString());
    }

    @Override
    public void checkSslCertificatesExistOrThrow(NodeId nodeId) throws MissingRequiredSettingsException {
        // Check that the keystore and truststore files exist!
        if (!this.keyStoreFile.exists()){
            throw new MissingRequiredSettingsException("Node's keystore repo does not exist at: " + this.keyStoreFile.getAbsolutePath());
        }
        if (!this.trustStoreFile.exists()){
            throw new MissingRequiredSettingsException("Node's truststore repo does not exist at: " + this.trustStoreFile.getAbsolutePath());
        }

        // The lookup alias is the UUID string, so an imported node only passes this check if its
        // node.alias file held that exact string.
        String alias = nodeId.getUuid().toString();
        try {
            // Check that keystore and truststore have an alias corresponding to this node id!
            char[] kspwrd = KEYSTORE_PASSWORD.toCharArray();
            char[] tspwrd = TRUSTSTORE_PASSWORD.toCharArray();
            final KeyStore trustStore = KeyStoreUtils.readKeyStore(trustStoreFile, tspwrd);
            final boolean trustStoreHasAlias = trustStore.containsAlias(alias);
            final KeyStore keyStore = KeyStoreUtils.readKeyStore(keyStoreFile, kspwrd);
            final boolean keyStoreHasAlias = keyStore.containsAlias(alias);
            // The message names whichever store lacks the alias: both missing gives "both the
            // truststore and keystore", and only the truststore missing gives "the truststore".
            if (!trustStoreHasAlias || !keyStoreHasAlias){
                final boolean bothMissing = !trustStoreHasAlias && !keyStoreHasAlias;
                throw new MissingRequiredSettingsException("SSL Certificates missing from " + (bothMissing ? "both the truststore and keystore " : !trustStoreHasAlias ? "the truststore " : "the keystore ") + "for node with id: " + nodeId.getUuid().toString());
            }
        }
        catch (Exception e){
            // This also catches the MissingRequiredSettingsException thrown just above and
            // re-wraps it with the same message, so callers see one exception type for missing
            // aliases, unreadable stores and wrong passwords.
            throw new MissingRequiredSettingsException(e.getMessage(), e);
        }
    }

    @Override
    public void importNodeCertificates(File remotingCertsFile) {
        // The archive is unpacked into a fresh temporary directory, which the outer finally always
        // deletes, whether the import succeeds or fails.
        File destDir = FileUtils.makeTempDir();
        try {
            final ZipUnArchiver unarchiver = new ZipUnArchiverImpl(remotingCertsFile, destDir, new ArrayList<>());
            unarchiver.unzip();
            // An archive that unpacks to nothing leaves both stores untouched and returns without
            // error.
            if (destDir.list().length > 0){
                File aliasNodeKeyFile = new File(destDir, "node.alias");
                File pubServerKeyFile = new File(destDir, "server.cert");
                File pubNodeKeyFile = new File(destDir, "node.cert");
                File privNodeKeyFile = new File(destDir, "node.certx");

                FileInputStream istream = null;
                DataInputStream dis = null;
                byte[] keyBytes = new byte[0];
                String nodeAlias = null;
                try {
                    istream = new FileInputStream(aliasNodeKeyFile);
                    dis = new DataInputStream(istream);
                    // The buffer is sized from the file length, so readFully reads the whole file.
                    // The bytes become the alias using the platform default charset.
                    keyBytes = new byte[(int) aliasNodeKeyFile.length()];
                    dis.readFully(keyBytes);
                    nodeAlias = new String(keyBytes);
                }
                catch (Exception e){
                    String errMsg = "Unable to read node.alias file. Aborting node certificate import: " + e.getMessage();
                    LOGGER.error(errMsg, e);
                    throw new IllegalArgumentException(errMsg, e);
                }
                finally {
                    IoUtils.tryClose(dis);
                }

                LOGGER.debug("Using nodeAlias: {}", nodeAlias);

                char[] kspwrd = KEYSTORE_PASSWORD.toCharArray();
                char[] tspwrd   = TRUSTSTORE_PASSWORD.toCharArray();

                FileInputStream fis2 = null;
                try {
                    istream = new FileInputStream(privNodeKeyFile);
                    dis = new DataInputStream(istream);
                    keyBytes = new byte[(int) privNodeKeyFile.length()];
                    dis.readFully(keyBytes);

                    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
                    // The private key must be PKCS#8-encoded RSA; any other format makes
                    // generatePrivate throw, which aborts the import.
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    PrivateKey pk = kf.generatePrivate(spec);

                    fis2 = new FileInputStream(pubNodeKeyFile);
                    CertificateFactory cf=CertificateFactory.getInstance("X.509");

                    X509Certificate certRead=(X509Certificate)cf.generateCertificate(fis2);

                    KeyStore keyStore = KeyStoreUtils.readKeyStore(keyStoreFile, kspwrd);
                    KeyStore trustStore = KeyStoreUtils.readKeyStore(trustStoreFile, tspwrd);

                    // Both stores are emptied and written back before the new entries are added,
                    // so an import replaces every earlier alias instead of adding to it.
                    clearStore(keyStore, keyStoreFile, kspwrd);
                    clearStore(trustStore, trustStoreFile, tspwrd);

                    // The node's private key and its certificate go into the keystore, and the
                    // same certificate goes into the truststore, all under the alias read from
                    // node.alias.
                    keyStore.setKeyEntry(nodeAlias, pk, kspwrd, new X509Certificate[]{certRead});
                    KeyStoreUtils.writeKeyStore(keyStore, keyStoreFile, kspwrd);
                    trustStore.setCertificateEntry(nodeAlias, certRead);
                    KeyStoreUtils.writeKeyStore(trustStore, trustStoreFile, tspwrd);
                }
                finally {
                    IoUtils.tryClose(dis);
                    IoUtils.tryClose(fis2);
                }

                try {
                    istream = new FileInputStream(pubServerKeyFile);
                    CertificateFactory cf=CertificateFactory.getInstance("X.509");

                    X509Certificate certRead=(X509Certificate)cf.generateCertificate(istream);
                    // The truststore is read from disk again here, so it picks up the node
                    // certificate written above before the server certificate is added under the
                    // fixed alias "servercert".
                    KeyStore trustStore = KeyStoreUtils.readKeyStore(trustStoreFile, tspwrd);
                    trustStore.setCertificateEntry("servercert", certRead);
                    KeyStoreUtils.writeKeyStore(trustStore, trustStoreFile, tspwrd);
                }
                finally {
                    IoUtils.tryClose(istream);
                }
            }
        }
        catch (Exception e){
            LOGGER.error("", e);
            // Every failure, including a missing file inside the archive, surfaces as an
            // IllegalArgumentException.
            throw new IllegalArgumentException("Unknown error occurred while importing node certificates. ", e);
        }
        finally {
            FileUtils.deleteRecursively(destDir);
        }
    }

    /**
     * Aliases are copied into a list before any are deleted, so entries are never removed while
     * the store's enumeration is still being walked. The emptied store is then persisted to its
     * file.
     */
    private static void clearStore(KeyStore store, File storeFile, char[] pwrd) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        List<String> aliasesToRemove = new ArrayList<>();
        Enumeration<String> aliases = store.aliases();
        while (aliases.hasMoreElements()){
            aliasesToRemove.add(aliases.nextElement());
        }
        for (String aliasToRemove : aliasesToRemove){
            store.deleteEntry(aliasToRemove);
        }
        KeyStoreUtils.writeKeyStore(store, storeFile, pwrd);
    }

    private static String getAbsPath(File storeFile){
        String s = storeFile.getAbsolutePath();
        // Backslashes are doubled because the path goes inside a quoted HOCON string. For example,
        // C:\data\remoting.keystore becomes "C:\\data\\remoting.keystore", which parses back to
        // the original path.
        s = s.replaceAll("\\\\", "\\\\\\\\");
        s = "\"" + s + "\"";
        return s;
    }

}
