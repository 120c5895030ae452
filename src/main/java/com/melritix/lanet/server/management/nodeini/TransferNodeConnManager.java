/*
 * Imports and exports node connection bundles, which are zip archives that can be AES-encrypted
 * with a password and hold application.properties, akka.conf and remoting.certs. On import, the
 * archive is unzipped into a temporary directory and its node id and name are checked against the
 * node's current application.properties, with a confirmation dialog when they differ. The files
 * are then committed by merging properties and importing certificates. On export, properties built
 * from RemoteConfParams and a freshly generated node certificate are written into a new archive.
 * Import errors become dialogs when a parent window is given and are rethrown otherwise.
 */
package com.melritix.lanet.server.management.nodeini;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.IoUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.management.backup.ZipUnArchiver;
import com.melritix.lanet.commons.management.backup.ZipUnArchiverImpl;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.ova.OvaUtils;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManager;
import com.melritix.lanet.server.core.security.remoting.RemotingCertServerManager;
import com.melritix.lanet.server.management.backup.WinZipAesArchiver;
import com.melritix.lanet.server.management.backup.WinZipAesUnArchiver;
import com.melritix.lanet.server.management.backup.ZipArchiver;
import com.melritix.lanet.server.management.backup.ZipArchiverImpl;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import de.idyl.crypto.zip.AesZipFileEncrypter;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no instance fields, only the static logger, so one instance can serve any number of
 * imports and exports.
 */
public class TransferNodeConnManager {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Kept without the dot; exportNodeConn adds "." and this suffix when the destination path does
     * not already end with it, so "node1" becomes "node1.nodeconn".
     */
    public static final String EXPORT_EXTENSTION = "nodeconn";

    /**
     * Returns true only after the bundle is unzipped, validated and committed; it returns false
     * when the user declines the overwrite warning or when an error was shown as a dialog. A null
     * or whitespace-only password selects the plain zip reader, and any other password selects the
     * WinZip AES reader. The temporary directory is removed in the finally block whether the
     * import succeeds, is declined or fails.
     */
    public boolean validateAndImportNodeConn(Window parent, File srcFile, String password,
                                             RemotingCertNodeManager certManager, File nodeDataDir) throws Exception {
        File tempDir = null;
        ZipUnArchiver unarchiver = null;
        try {
            // Empty list: no archive path is skipped during unzipping.
            List<String> excludedPaths = new ArrayList<>();
            tempDir = FileUtils.makeTempDir();

            if (password != null && !password.trim().isEmpty()) { // encrypted and unencrypted are processed differently
                unarchiver = new WinZipAesUnArchiver(srcFile, tempDir, excludedPaths, password);
            } else {
                unarchiver = new ZipUnArchiverImpl(srcFile, tempDir, excludedPaths);
            }

            // call internal method to do the import
            return validateAndImportNodeConnInternal(parent, tempDir, unarchiver, certManager, nodeDataDir);
        } catch (Exception e) {
            // With a null parent the handler rethrows, so this return is reached only after a
            // dialog has been shown.
            handleErrorMessagesForException(parent, e);
            return false;
        } finally {
            if (tempDir != null && tempDir.exists())
                FileUtils.deleteRecursively(tempDir);
        }
    }

    /**
     * Rethrows the exception inside its own try block so the catch clauses can pick a dialog by
     * exception type. ZipException must be caught before IOException because it is a subclass;
     * reversing them would show the generic IO dialog for a bad password. With no parent window,
     * the exception is rethrown before it is logged.
     */
    private void handleErrorMessagesForException(final Window parent, final Exception ex) throws Exception {
        if (parent == null) {
            throw ex;
        }

        try {
            LOGGER.error("Failed to import config due to: " + ex.getMessage(), ex);
            throw ex;
        } catch (ZipException e) {
            // A wrong password is recognised only by this text appearing in the exception's string
            // form; any other ZipException gets the generic zip error dialog.
            boolean wasWrongPassword = e.toString().contains("wrong password");
            String title = wasWrongPassword ? "Incorrect Password" : "Error Opening Zip File";
            String msg = wasWrongPassword ?
                    "Password was incorrect."
                    : "Error opening zip file: " + e.getMessage();
            JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            String title = "IO Exception Occurred";
            String msg = "An unexpected IO exception occurred:\n" + e.getMessage();
            JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
        } catch (DataFormatException e) {
            String title = "Unsupported Encryption";
            String msg = "Import failed due to unsupported encryption.";
            JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
        } catch (MissingRequiredSettingsException e) {
            String title = "Missing Required Settings";
            String msg = "Missing one-or-more required settings from the application.properties (or akka.conf) attempting to be imported.";
            JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            String title = "Unhandled Exception Occurred During Import";
            String msg = "Import failed due to an Unhandled Exception:\n" + e.getMessage();
            JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The steps must run in this order: unzip fills tempDir, validation reads the unzipped files
     * and may stop the import, and commit writes to nodeDataDir only after validation passes. The
     * unarchiver is closed on every path, including a declined prompt or an exception.
     */
    private boolean validateAndImportNodeConnInternal(Window parent, File tempDir, ZipUnArchiver unarchiver,
                                                      RemotingCertNodeManager certManager, File nodeDataDir)
            throws IOException, DataFormatException, MissingRequiredSettingsException {
        try {
            // unzip first
            LOGGER.info("[IMPORT_NODECONN] [UNZIP] [START] IMPORT");
            unarchiver.unzip();
            LOGGER.info("[IMPORT_NODECONN] [UNZIP] [STOP] IMPORT");

            // import config logic
            LOGGER.info("[IMPORT_NODECONN] [VALIDATE] [START] IMPORT");
            boolean okToImport = validateImportNodeConn(parent, tempDir, nodeDataDir);
            LOGGER.info("[IMPORT_NODECONN] [VALIDATE] [STOP] IMPORT");
            if (!okToImport) {
                return false;
            }

            LOGGER.info("[IMPORT_NODECONN] [IMPORT] [START] IMPORT");
            commitImportNodeConn(parent, tempDir, certManager, nodeDataDir);
            LOGGER.info("[IMPORT_NODECONN] [IMPORT] [STOP] IMPORT");
            return true;
        } finally {
            unarchiver.close();
        }
    }

    /*
     * The following file types are handled when unzipped to unzippedDir
     *  - akka.conf (node id and node name)
     *  - application.properties (app configuration)
     *  - remoting.certs
     */
    private void commitImportNodeConn(Window parent, File unzippedDir,
                                      RemotingCertNodeManager certManager, File nodeDataDir) throws IOException {
        // Only top-level files with these exact names are handled and anything else is ignored.
        // The order follows listFiles, which sets no order, so when a bundle has both akka.conf
        // and application.properties, whichever is handled last decides the stored node id and
        // name.
        for (File importFile : unzippedDir.listFiles()) {
            String name = importFile.getName();
            switch (name) {
                case "akka.conf": {
                    try {
                        // extract node id and node name from the akka.conf and update application.properties accordingly
                        Pair<NodeId, String> nodeParams = extractNodeIdFromAkkaConf(importFile);
                        File propsFile = new File(nodeDataDir, "application.properties");
                        // Loads the current file so that keys not being updated survive; store
                        // then rewrites the whole file with a timestamp comment, and any comments
                        // or key order from the original file are not kept.
                        Properties props = ApplicationProperties.loadPropertiesForRewrite("existing", propsFile);
                        props.put("remoting.node.id", nodeParams.getFirst().getUuid().toString() );
                        props.put("remoting.node.name", nodeParams.getSecond());
                        try (FileOutputStream out = new FileOutputStream(propsFile)) {
                            props.store(out, "");
                        }
                        LOGGER.info("Imported node id and node name from " + name);
                    } catch (MissingRequiredSettingsException mrse) {
                        // Wrapped so the method keeps its IOException signature; the import dialog
                        // then shows the IO exception message with an empty text, and the original
                        // cause stays attached.
                        throw new IOException("", mrse);
                    }
                }
                break;
                case "application.properties": {
                    File destFile = new File(nodeDataDir, "application.properties");
                    // Imported values take precedence: putAll overwrites any existing key that
                    // also appears in the imported file, and existing keys absent from it are
                    // kept.
                    Properties existingProperties = ApplicationProperties.loadPropertiesForRewrite("existing", destFile);
                    Properties forcedProperties = ApplicationProperties.loadPropertiesFromFile("forced", importFile);
                    if (OvaUtils.isInOva()) {
                        forcedProperties.remove("remoting.node.hostname"); // keep the existing hostname in the OVA env
                    }
                    existingProperties.putAll(forcedProperties);
                    try (FileOutputStream out = new FileOutputStream(destFile)) {
                        existingProperties.store(out, "");
                    }
                }
                break;
                case "remoting.certs": {
                    // import node cert
                    certManager.importNodeCertificates(importFile);
                    LOGGER.info("Imported ssl certificates");
                }
                break;
            }
        }
    }

    /**
     * Returns false only when the user refuses an overwrite prompt. If the node's own
     * application.properties lacks an id or name, nothing is compared and every file passes.
     * akka.conf and application.properties are each compared on their own, so a bundle with both
     * can raise two prompts. An imported file missing its id or name throws, which ends the whole
     * import.
     */
    private boolean validateImportNodeConn(Window parent, File unzippedDir, File nodeDataDir)
            throws MissingRequiredSettingsException {
        // see if there is anything that needs to be validated, or any warning messages that need to be displayed
        Pair<NodeId, String> existingNodeParams = null;
        try {
            existingNodeParams = extractNodeIdFromProperties(new File(nodeDataDir, "application.properties"));
        } catch (MissingRequiredSettingsException e) {
            LOGGER.warn("application.properties does not yet contain remoting.node.id and/or remoting.node.name");
        }

        // Directory-reading and validation loop; each file's node id and name are extracted only
        // for the two configuration files.
        for (File importFile : unzippedDir.listFiles()) {
            Pair<NodeId, String> newNodeParams;

            String name = importFile.getName();
            switch (name) {
                case  "akka.conf" : {
                    // extract node parameters from akka.conf file
                    newNodeParams = extractNodeIdFromAkkaConf(importFile);
                }
                break;
                case  "application.properties" : {
                    // extract node parameters from the properties file
                    newNodeParams = extractNodeIdFromProperties(importFile);
                }
                break;
                default: // other file types don't require validation / parameter extraction
                    continue;
            }

            // if there are existing node params -- compare the old node params with the new ones and warn the user if necessary
            if (existingNodeParams != null && !newNodeParams.equals(existingNodeParams)) {
                NodeId existingNodeId = existingNodeParams.getFirst();
                String existingNodeName = existingNodeParams.getSecond();
                NodeId newNodeId = newNodeParams.getFirst();
                String newNodeName = newNodeParams.getSecond();
                String title = "WARNING: Existing Node Parameters Do Not Match";
                String msg =
                        "WARNING: Attempting to overwrite existing node parameters with different values.\n"
                                + "This could happen if you are trying to import another node's connection file...\n\n";
                msg += " Existing (" + name  + "):\n";
                msg += "    - node name: " + existingNodeName + "\n";
                msg += "    - node id: " + (existingNodeId != null ? existingNodeId.getUuid().toString() : "null") + "\n";
                msg += " New (" + name + "):\n";
                msg += "    - node name: " + newNodeName + "\n";
                msg += "    - node id: " + (newNodeId != null ? newNodeId.getUuid().toString() : "null") + "\n\n";
                msg += "Are you sure you want to overwrite the existing node parameters?";
                int result = JOptionPane.showOptionDialog(parent, msg, title,
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, new String[] {"Yes" , "No"}, "No");
                final int YES_OPTION = 0;
                // Only the first button, "Yes" at index 0, lets the import continue; "No" returns
                // 1 and closing the window returns CLOSED_OPTION, and both cancel.
                if (result == JOptionPane.CLOSED_OPTION || result != YES_OPTION) {
                    return false; // don't allow option to proceed
                }
            }
        }
        return true; // allow option to proceed
    }

    /**
     * Extracts the node id and node name from an akka.conf file.
     * @param file akka.conf file
     * @return the node id and node name in a {@link Pair}.
     * @throws MissingRequiredSettingsException if the file does not yield required data (eg node id and node name)
     */
    public static Pair<NodeId, String> extractNodeIdFromAkkaConf(File file) throws MissingRequiredSettingsException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        try {
            Config config = ConfigFactory.parseFile(file).getConfig("liveaction-node");
            String nodeIdString = config.getString("node-id");
            String nodeName = config.getString("node-name");
            return ImmutablePair.makePair(new NodeId(UUID.fromString(nodeIdString)), nodeName);
        } catch (Exception e) {
            LOGGER.warn("failed to load node properties from " + file.getAbsolutePath());
            throw new MissingRequiredSettingsException("Missing one-or-more required settings", e);
        }
    }

    /**
     * Extracts the node id and node name from the node application configuration properties (ie application.properties file).
     *
     * @param file application.properties file
     * @return the node id and node name in a {@link Pair}.
     * @throws MissingRequiredSettingsException if the file does not yield required data (eg node id and node name)
     */
    private static Pair<NodeId, String> extractNodeIdFromProperties(File file) throws MissingRequiredSettingsException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        try {
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
            String nodeIdString = getRequiredProperty(properties, "remoting.node.id");
            String nodeName = getRequiredProperty(properties, "remoting.node.name");
            return ImmutablePair.makePair(new NodeId(UUID.fromString(nodeIdString)), nodeName);
        } catch (Exception e) {
            LOGGER.warn("missing required properties in " + file.getAbsolutePath());
            throw new MissingRequiredSettingsException("Missing one-or-more required settings", e);
        }
    }

    /**
     * Only an absent key throws; a key set to an empty string returns "" and the caller then fails
     * in UUID.fromString instead.
     */
    private static String getRequiredProperty(Properties props, String name) throws MissingRequiredSettingsException {
        if (props == null) {
            throw new IllegalArgumentException("props is null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        String value = props.getProperty(name);
        if (value == null) {
            throw new MissingRequiredSettingsException("missing property: " + name);
        }
        return value;
    }

    /**
     * The password rule matches import: null or whitespace-only writes a plain zip, anything else
     * writes an AES-encrypted one. Every failure, including a null path, is logged and rethrown as
     * IllegalArgumentException, so callers see one unchecked exception type. The destination file
     * is created before any content is written.
     */
    public void exportNodeConn(Window parent, String destFilePath, String password, File serverDataDir, RemotingCertServerManager certManager,
                               RemoteConfParams remoteParam) {
        try {
            // add file extension if necessary
            if (!destFilePath.endsWith(EXPORT_EXTENSTION))
                destFilePath += "." + EXPORT_EXTENSTION;

            ZipArchiver archiver;
            if (password != null && !password.trim().isEmpty()) { // encrypted and unencrypted are processed differently
                // encrypt file
                AesZipFileEncrypter encrypter =
                        new AesZipFileEncrypter(new File(destFilePath));
                archiver = new WinZipAesArchiver(encrypter, password);
            } else {
                FileOutputStream fileOutputStream = new FileOutputStream(destFilePath);
                ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
                archiver = new ZipArchiverImpl(zipOutputStream);
            }
            exportNodeConnInternal(parent, archiver, serverDataDir, certManager, remoteParam);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Writes application.properties first and remoting.certs second. The certificate is generated
     * into a file in a private temporary directory and streamed from there. The finally block
     * closes the archiver to finish the zip, then closes the certificate stream, then deletes the
     * temporary directory, on both success and failure.
     */
    private static void exportNodeConnInternal(Window parent, ZipArchiver archiver, File serverDataDir,
                                        RemotingCertServerManager certManager, RemoteConfParams remoteParams) throws IOException {
        FileInputStream certsFis = null;
        File tempDir = FileUtils.makeTempDir();
        try {
            // first export the application properties
            ZipEntry appConfigEntry = new ZipEntry("application.properties");
            archiver.addStream(appConfigEntry, createNodeApplicationPropertiesFileInputStream(remoteParams));

            // then export remoting certs
            File remotingCerts = new File(tempDir, "remoting.certs");
            // The certificate is generated for the same node id that was written into the exported
            // properties, so the importing node's id and certificate match.
            certManager.generateNodeCertificate(remoteParams.getNodeId(), remotingCerts);
            certsFis = new FileInputStream(remotingCerts);
            archiver.addStream(new ZipEntry(remotingCerts.getName()), certsFis);
        } finally {
            archiver.close();
            IoUtils.tryClose(certsFis);
            FileUtils.deleteRecursively(tempDir);
        }
    }

    /**
     * Creates props based off the passed in remoting configuration parameters and returns an {@link InputStream}
     * for reading the serialized properties.
     *
     * @param params remoting parameters
     * @return InputStream
     * @throws IOException if an I/O error occurs attempting to serialize the properties
     */
    private static InputStream createNodeApplicationPropertiesFileInputStream(RemoteConfParams params) throws IOException {
        if (params == null) {
            throw new IllegalArgumentException("params is null");
        }
        Properties props = new Properties();
        props.put("remoting.node.id", params.getNodeId().getUuid().toString());
        props.put("remoting.node.name", params.getNodeName());
        params.getServerProperties().forEach(property -> props.put(property.getName(), property.getValue()));
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             Writer w = new OutputStreamWriter(baos)) {
            props.store(w, null);
            // Flushing before toByteArray pushes any characters still buffered in the writer into
            // the byte array; without it the stream could miss the end of the properties text.
            w.flush();
            return new ByteArrayInputStream(baos.toByteArray());
        }
    }

}
