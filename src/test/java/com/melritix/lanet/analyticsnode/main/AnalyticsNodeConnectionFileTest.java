/*
 * Runs the export of an analytics node connection file on a node and its import on an analytics
 * node, each with its own directories under a per-test temporary folder. Before each test the
 * server side generates certificates for a fresh node id and the node imports them into its data
 * directory. Each test then writes the node's properties to its config directory and exports; the
 * first copies the file across and imports with the right password, the second imports with a
 * wrong one, and the third exports with an unusable address. Key and trust stores are compared by
 * reading their certificates without passwords.
 */
package com.melritix.lanet.analyticsnode.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.PropertiesUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.security.remoting.RemotingCertAnalyticsNodeManagerImpl;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManagerImpl;
import com.melritix.lanet.server.core.security.remoting.RemotingCertServerManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A connection file exported on a node, imported on an analytics node, gives the analytics node
 * the node's address and identity and a certificate pair trusted by both sides.
 */
class AnalyticsNodeConnectionFileTest {

    /**
     * Used for both export and import; the wrong-password test imports with a different one.
     */
    private static final String FILE_PASSWORD = "conn-file-secret";

    @TempDir
    Path tempDir;

    /**
     * JUnit builds a new instance per test, so each test gets its own random node id.
     */
    private final NodeId nodeId = new NodeId(UUID.randomUUID());
    private File nodeDataDir;
    private File nodeConfigDir;
    private File analyticsNodeDataDir;

    @BeforeEach
    void setUpNode() throws Exception {
        // Separate data and config directories for the node and a data directory for the analytics
        // node, all under the per-test temporary directory.
        nodeDataDir = Files.createDirectories(tempDir.resolve("node-data")).toFile();
        nodeConfigDir = Files.createDirectories(tempDir.resolve("node-config")).toFile();
        analyticsNodeDataDir = Files.createDirectories(tempDir.resolve("analytics-node-data")).toFile();

        // The node's stores as the programs write them: the server makes the node's certificates
        // and the node imports them from its connection file.
        final File nodeCerts = tempDir.resolve("remoting.certs").toFile();
        // The server keeps its own data in server-data and writes the node's certificates to
        // remoting.certs.
        new RemotingCertServerManagerImpl(Files.createDirectories(tempDir.resolve("server-data")).toFile())
                .generateNodeCertificate(nodeId, nodeCerts);
        // Imports the node's certificates into the node data directory, where the first test later
        // reads remoting.keystore and remoting.truststore.
        new RemotingCertNodeManagerImpl(nodeDataDir).importNodeCertificates(nodeCerts);
    }

    @Test
    void exportedConnectionFileImportsOnTheAnalyticsNode() throws Exception {
        final String nodeAddress = InetAddress.getLoopbackAddress().getHostAddress();
        writeNodeProperties(nodeAddress);

        exportOnNode();
        copyConnectionFileToAnalyticsNode();

        // Returns true once the import succeeds.
        assertTrue(ImportAnalyticsNodeConnectionFile.importConnectionFile(FileUtils.getWorkDir(), analyticsNodeDataDir, FILE_PASSWORD));

        final Properties imported = PropertiesUtils.readProperties(new File(analyticsNodeDataDir, "application.properties"));
        // Each property the node wrote comes back unchanged, the id as its UUID string.
        assertEquals(nodeId.getUuid().toString(), imported.getProperty("remoting.node.id"));
        assertEquals("edge-node", imported.getProperty("remoting.node.name"));
        assertEquals(nodeAddress, imported.getProperty("remoting.node.hostname"));
        assertEquals("7025", imported.getProperty("remoting.node.port"));

        // The analytics node trusts the node's certificate, and the node trusts the analytics
        // node's certificate, whose key the analytics node now holds.
        final KeyStore nodeKeyStore = readCertificates(new File(nodeDataDir, "remoting.keystore"));
        final KeyStore nodeTrustStore = readCertificates(new File(nodeDataDir, "remoting.truststore"));
        final KeyStore analyticsKeyStore = readCertificates(new File(analyticsNodeDataDir, "remoting.keystore"));
        final KeyStore analyticsTrustStore = readCertificates(new File(analyticsNodeDataDir, "remoting.truststore"));
        // The node's own certificate, stored under its UUID, is the one the analytics node trusts
        // under the alias node.
        assertEquals(nodeKeyStore.getCertificate(nodeId.getUuid().toString()), analyticsTrustStore.getCertificate("node"));
        // The analytics node holds a private key entry, not just a certificate, under
        // analytics-node.
        assertTrue(analyticsKeyStore.isKeyEntry("analytics-node"));
        // That entry's certificate matches what the node's trust store holds under analytics-node
        // after the export.
        assertEquals(nodeTrustStore.getCertificate("analytics-node"), analyticsKeyStore.getCertificate("analytics-node"));
        // The analytics node opens its stores at start.
        new RemotingCertAnalyticsNodeManagerImpl(analyticsNodeDataDir).checkSslCertificatesExistOrThrow();
    }

    @Test
    void importWithWrongPasswordLeavesAnalyticsNodeUntouched() throws Exception {
        writeNodeProperties(InetAddress.getLoopbackAddress().getHostAddress());
        exportOnNode();
        copyConnectionFileToAnalyticsNode();

        // A wrong password makes the import report false.
        assertFalse(ImportAnalyticsNodeConnectionFile.importConnectionFile(FileUtils.getWorkDir(), analyticsNodeDataDir, "not-the-password"));

        // Neither the properties nor the key store are written, so a failed import leaves nothing
        // half done.
        assertFalse(new File(analyticsNodeDataDir, "application.properties").exists());
        assertFalse(new File(analyticsNodeDataDir, "remoting.keystore").exists());
    }

    @Test
    void exportWritesNothingWithoutAValidNodeAddress() throws Exception {
        writeNodeProperties("0.0.0.0");

        exportOnNode();

        // No connection file appears in the node data directory.
        assertFalse(new File(nodeDataDir, ExportAnalyticsNodeConnectionFileCommon.EXPORT_FILENAME).exists());
    }

    /**
     * Writes the four remoting properties the import is expected to carry over: name, id, host
     * name and port.
     */
    private void writeNodeProperties(String nodeAddress) throws Exception {
        final Properties properties = new Properties();
        properties.setProperty("remoting.node.name", "edge-node");
        properties.setProperty("remoting.node.id", nodeId.getUuid().toString());
        properties.setProperty("remoting.node.hostname", nodeAddress);
        properties.setProperty("remoting.node.port", "7025");
        PropertiesUtils.writeProperties(properties, new File(nodeConfigDir, "application.properties"));
    }

    private void exportOnNode() throws Exception {
        // Arguments as on the command line: data directory, config directory, then the file
        // password last.
        ExportAnalyticsNodeConnectionFileCommon.doExport(false, ExportAnalyticsNodeConnectionFile.class,
                "-DataDir", nodeDataDir.getAbsolutePath(), "-ConfigDir", nodeConfigDir.getAbsolutePath(), FILE_PASSWORD);
    }

    private void copyConnectionFileToAnalyticsNode() throws Exception {
        // The export writes into the node data directory; the copy keeps the file name in the
        // analytics node's data directory, which is the one passed to the import.
        final File exported = new File(nodeDataDir, ExportAnalyticsNodeConnectionFileCommon.EXPORT_FILENAME);
        Files.copy(exported.toPath(), new File(analyticsNodeDataDir, exported.getName()).toPath());
    }

    /**
     * Certificates of a JKS store can be read without its password.
     */
    private static KeyStore readCertificates(File file) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            // A null password skips the store's integrity check, so certificates and entry types
            // can be read without the store's password.
            keyStore.load(in, null);
        }
        return keyStore;
    }
}
