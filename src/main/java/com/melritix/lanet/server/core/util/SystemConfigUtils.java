/*
 * Packs the server data directory's known files and folders plus the configuration tree into a zip
 * archive, optionally WinZip-AES encrypted, and restores such archives or unpacked directories
 * into a server data directory. Import first saves the current server.conf as
 * previous.server.conf, then getVersion picks one of six routines by directory versus archive and
 * by detected layout version. Each routine writes the configuration as a binary server.conf under
 * the machine key, stamped with the importing session, user and time, deletes any server.conf.xml,
 * and copies data files, rewriting topology-layout package names on the way. Encrypted archives
 * are unpacked into a temporary directory and then imported as a directory.
 */
package com.melritix.lanet.server.core.util;

import com.google.common.base.Strings;
import com.melritix.commons.ex.InvalidPasswordException;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.PropNodeSerializer;
import com.melritix.commons.propnode.XmlPropNodeSerializer;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.management.backup.ZipUnArchiver;
import com.melritix.lanet.commons.management.backup.ZipUnArchiverImpl;
import com.melritix.lanet.server.config.AppPropNodeStore;
import com.melritix.lanet.server.config.ConfigUpdater;
import com.melritix.lanet.server.config.ConfigUpgrader21To22;
import com.melritix.lanet.server.config.ConfigUpgrader22To23;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManagerImpl;
import com.melritix.lanet.server.core.services.ArchiveEntryProcessor;
import com.melritix.lanet.server.machinekey.MachineKey;
import com.melritix.lanet.server.management.backup.ConfigBackupVersions;
import com.melritix.lanet.server.management.backup.WinZipAesArchiver;
import com.melritix.lanet.server.management.backup.WinZipAesUnArchiver;
import com.melritix.lanet.server.management.backup.ZipArchiver;
import com.melritix.lanet.server.management.backup.ZipArchiverImpl;

import de.idyl.crypto.zip.AesZipFileDecrypter;
import de.idyl.crypto.zip.AesZipFileEncrypter;
import de.idyl.crypto.zip.impl.ExtZipEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemConfigUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Only top-level directories with exactly these names are exported, and the 2.3 directory
     * import walks the same list to copy them back.
     */
    private static final List<String> DIRS_TO_INCLUDE = Arrays.asList("gno-images", "topology-layouts", "layouts",
            "schedule-reports");
    /**
     * Top-level file names exported when present; the 2.2 and 2.3 directory imports copy back each
     * of these that exists in the source folder.
     */
    private static final List<String> FILES_TO_EXPORT = Arrays.asList("vsomdevicemappings.xml",
            "applicationgroupmappingsv4.xml", "ipmapping.xml", "NetflowColorMapping.xml",
            "NetFlowDisplayFilters.xml", "CustomApplications.xml", "EntityProperties.xml", "ldap.truststore",
            "gateway.keystore", "remoting.keystore", "remoting.truststore", "remotingarch.keystore",
            "http.keystore", "widget.config.xml", "application.properties", "sites.xml",
            "filters.xml", "business_hours.xml", "alertIdentifiers.xml",
            "customOidConfiguration.xml", "tiers.xml", "sdaccess.cfg","wanCapacityThresholds.json");

    /**
     * The smaller set of data files that both 2.1 imports carry over, matched by exact name.
     */
    private static final List<String> FILES_TO_IMPORT_LA21 = Arrays.asList("vsomdevicemappings.xml",
            "applicationgroupmappingsv4.xml", "ipmapping.xml", "NetflowColorMapping.xml",
            "NetFlowDisplayFilters.xml", "CustomApplications.xml", "EntityProperties.xml");
    private static final String OLD_GNO_IMAGE_DIR = "images";
    /**
     * Compared with endsWith and no leading dot: "backup" becomes "backup.lfg", while "backup.lfg"
     * is left as it is.
     */
    private static final String EXPORT_EXTENSION = "lfg";

    /**
     * Child node and key names under which updateImportByInfo records the importing session, user
     * and time in the imported configuration.
     */
    public static final String IMPORTED_BY_STRING = "importedBy";
    /**
     * The plain importConfig copies server.conf to this name in the server data directory before
     * it detects the version, so the configuration that was in place is kept next to the imported
     * one.
     */
    public static final String PREVIOUS_SERVER_CONF_FILE_NAME = "previous.server.conf";
    public static final String SESSION_ID_STRING = "sessionId";
    public static final String USER_NAME_STRING = "userName";
    public static final String TIMESTAMP_STRING = "timestamp";

    /**
     * Archive entry name for the web configuration bytes; the 2.3 archive import copies it into
     * the data directory like any other unrecognized entry.
     */
    private static final String WEB_CONFIG_FILE_NAME = "web.archive";

    /**
     * Holds only static helpers, so no instances are made.
     */
    private SystemConfigUtils() {
    }

    /**
     * Writes an unencrypted archive at path; a null webConfigBytes leaves the web.archive entry
     * out.
     */
    public static void exportConfig(String path, File appDataDir, PropNode prodNode, byte[] webConfigBytes) throws IOException {
        ValidationUtils.checkNull(path);
        ValidationUtils.checkNull(appDataDir);
        ValidationUtils.checkNull(prodNode);
        // Example: "backup" becomes "backup.lfg" before the file is created.
        if (!path.endsWith(EXPORT_EXTENSION)) {
            path += "." + EXPORT_EXTENSION;
        }
        // Resources close in reverse order, so the archiver is closed before the zip stream and
        // then the file stream.
        try (FileOutputStream fileOutputStream = new FileOutputStream(path);
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
             ZipArchiver archiver = new ZipArchiverImpl(zipOutputStream)) {
            exportConfigCommon(archiver, appDataDir, prodNode, webConfigBytes);
        }
    }

    /**
     * Same content as the plain export, but every entry goes through the AES encrypter opened on
     * the output file with the given password.
     */
    public static void exportConfig(String outputPath, String password, File appDataDir, PropNode prodNode, byte[] webConfigBytes) throws IOException {
        ValidationUtils.checkEmptyString(outputPath);
        ValidationUtils.checkNull(appDataDir);
        ValidationUtils.checkNull(prodNode);
        if (!outputPath.endsWith(EXPORT_EXTENSION)) {
            outputPath += "." + EXPORT_EXTENSION;
        }
        AesZipFileEncrypter encrypter = new AesZipFileEncrypter(new File(outputPath));
        // The archiver is closed when the block ends, also when exportConfigCommon throws.
        try (WinZipAesArchiver archiver = new WinZipAesArchiver(encrypter, password)) {
            exportConfigCommon(archiver, appDataDir, prodNode, webConfigBytes);
        }
    }

    /**
     * Shared by both export variants; entries are added in this order: data files and folders,
     * then web.archive, then exportedConfig.xml.
     */
    private static void exportConfigCommon(ZipArchiver archiver, File appDataDir, PropNode prodNode, byte[] webConfigBytes) throws IOException {
        ValidationUtils.checkNull(archiver);
        ValidationUtils.checkNull(appDataDir);
        ValidationUtils.checkNull(prodNode);

        // export files and directories
        List<File> filesToExport = getFilesToExport(appDataDir);
        // getFilesToExport only picks top-level names; what is stored for each folder is up to the
        // archiver's addFiles.
        archiver.addFiles(filesToExport);

        // export the web config
        if (webConfigBytes != null) {
            try (InputStream webConfigInputStream = new ByteArrayInputStream(webConfigBytes)) {
                archiver.addStream(new ZipEntry(WEB_CONFIG_FILE_NAME), webConfigInputStream);
            }
        }

        // export the app config as XML
        final ZipEntry configEntry = new ZipEntry("exportedConfig.xml");
        // The tree is serialized into memory first because addStream takes an input stream, so the
        // whole XML is held as a byte array once.
        try (ByteArrayOutputStream configOutputStream = new ByteArrayOutputStream()) {
            final PropNodeSerializer serializer = new XmlPropNodeSerializer(true);
            serializer.write(configOutputStream, prodNode);
            try (InputStream configInputStream = new ByteArrayInputStream(configOutputStream.toByteArray())) {
                archiver.addStream(configEntry, configInputStream);
            }
        }
    }

    /**
     * Imports from an unpacked directory or an unencrypted archive; the directory branch is also
     * the last step of the encrypted import.
     */
    public static void importConfig(MachineKey machineKey, File serverDataDir, File path, SessionId sessionId,
                                    String userName) throws IOException, DataFormatException, PropNodeStoreException {
        ValidationUtils.checkNull(path);

        // get the current conf file to update the previous version conf file
        File configFile = new File(serverDataDir, "server.conf");
        // Without a current server.conf there is nothing to save, and any earlier
        // previous.server.conf stays as it was.
        if (configFile.exists()) {
            // copy/update current server.conf file to previous.server.conf
            File previousConfigFile = new File(serverDataDir, PREVIOUS_SERVER_CONF_FILE_NAME);
            FileUtils.copyFile(configFile, previousConfigFile);
        }
        // get the version and handle archive or directory upgrade/import.
        if (path.isDirectory()) {
            // A folder containing client.conf is 2.1; one whose server.conf carries a version
            // string is mapped by that name; anything else counts as 2.2, so a folder with neither
            // file then fails in the 2.2 import with "missing server.conf config file".
            ConfigBackupVersions version = getVersion(machineKey, path, null);

            // A version outside these three cases matches no branch and the method returns without
            // importing anything.
            switch (version) {
                case VERSION_2_1_AND_EARLIER:
                    importConfig21Dir(machineKey, serverDataDir, path, sessionId, userName);
                    break;
                case VERSION_2_2:
                    importConfig22to23Dir(machineKey, serverDataDir, path, sessionId, userName);
                    break;
                case VERSION_2_3:
                    importConfig23Dir(machineKey, serverDataDir, path, sessionId, userName);
                    break;
            }

        } else {
            // This unarchiver is only used by getVersion to read exportedConfig.xml from a 2.3 or
            // newer archive; the import routines open the archive again through importArchive.
            ZipUnArchiver unarchiver = new ZipUnArchiverImpl(path, serverDataDir, new ArrayList<>());
            try {
                ConfigBackupVersions version = getVersion(machineKey, path, unarchiver);

                switch (version) {
                    case VERSION_2_1_AND_EARLIER:
                        importConfig21Exported(machineKey, serverDataDir, path, sessionId, userName);
                        break;
                    case VERSION_2_2:
                        importConfig22to23Exported(machineKey, serverDataDir, path, sessionId, userName);
                        break;
                    case VERSION_2_3:
                        importConfig23Exported(machineKey, serverDataDir, path, sessionId, userName);
                        break;
                }
            } finally {
                // Closed whether version detection or the import succeeds or throws.
                unarchiver.close();
            }
            // remove the version entry after its no longer needed.
            removeVersionFile(serverDataDir);
        }

    }


    /**
     * Encrypted import works in three steps. First, everything except exportedConfig.xml is
     * extracted into a temp dir. Second, that XML is written there as a binary server.conf under
     * the machine key. Third, the temp dir goes through the directory import. The unarchiver is
     * closed and then the temp dir is deleted, even when the import throws.
     */
    public static void importConfig(MachineKey machineKey, File serverDataDir, File path, String password, SessionId sessionId, String userName)
            throws IOException, ZipException, DataFormatException, PropNodeStoreException {
        ValidationUtils.checkNull(path);
        File tempDir = FileUtils.makeTempDir();
        // exportedConfig.xml is excluded from extraction, so it reaches tempDir only as the binary
        // server.conf written below.
        WinZipAesUnArchiver unarchiver = getUnarchiver(path, tempDir, password);
        try {
            unarchiver.unzip();
            try (InputStream in = unarchiver.getInputStream("exportedConfig.xml")) {
                PropNode configRoot = getConfigNode(in);
                // With server.conf written under the machine key, the temp dir looks like a
                // directory backup, and getVersion reads the version string from this file.
                AppPropNodeStore.writeBinaryFile(machineKey, configRoot, new File(tempDir, "server.conf"));
                // The recursive call takes the directory branch because tempDir is a directory,
                // and it also saves the current server.conf as previous.server.conf.
                importConfig(machineKey, serverDataDir, tempDir, sessionId, userName);
            }
        } finally {
            // Nested finally, so the temp dir is deleted even if closing the unarchiver throws.
            try {
                unarchiver.close();
            } finally {
                FileUtils.deleteRecursively(tempDir);
            }
        }
    }

    /**
     * Builds an AES unarchiver over path that writes into outputDir, with exportedConfig.xml as
     * the one excluded path.
     */
    public static WinZipAesUnArchiver getUnarchiver(File path, File outputDir, String password) throws IOException, ZipException {
        List<String> excludedPaths = new ArrayList<>();
        excludedPaths.add("exportedConfig.xml");
        return new WinZipAesUnArchiver(path, outputDir, excludedPaths, password);
    }

    /**
     * Extracts everything except exportedConfig.xml into serverDataDir and then closes the
     * unarchiver; isValidPassword uses it as a trial unzip into a temp dir, where any exception
     * from unzip reaches the caller.
     */
    public static void tryImportConfig(File serverDataDir, File path, String password) throws IOException, ZipException, DataFormatException {
        ValidationUtils.checkNull(path);
        WinZipAesUnArchiver unarchiver = getUnarchiver(path, serverDataDir, password);
        try {
            unarchiver.unzip();
        } finally {
            unarchiver.close();
        }
    }

    /**
     * Only the top level of dataDir is searched, and a null listing from a missing folder means
     * nothing is deleted.
     */
    private static void removeVersionFile(File dataDir) {
        File[] files = dataDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".version")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Example: a data dir holding layouts/, sites.xml and notes.txt yields layouts and sites.xml;
     * a missing folder, or one whose listing comes back null, yields an empty list.
     */
    public static List<File> getFilesToExport(File dataDir) {
        List<File> filesToExport = new ArrayList<>();

        if (dataDir.exists()) {
            File[] files = dataDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    if (file.isDirectory() && DIRS_TO_INCLUDE.contains(fileName)) {
                        filesToExport.add(file);
                    } else if (FILES_TO_EXPORT.contains(file.getName())) {
                        filesToExport.add(file);
                    }
                }
            }
        }
        return filesToExport;
    }

    /**
     * Scans entries in archive order and returns at the first marker, so an archive holding both
     * markers gets whichever comes first; null means neither was found and the caller goes on to
     * the 2.3-or-newer check.
     */
    private static ConfigBackupVersions get22AndEarlierVersion(File configFilePath) throws IOException {
        try (ZipFile zipFile = new ZipFile(configFilePath)) {
            // check for layout 2.1
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();

                String entryName = entry.getName();
                // if we find this file, this must be 2.1 version.
                if (entryName.equals("SystemTopologyLayout.xml")) {
                    return ConfigBackupVersions.VERSION_2_1_AND_EARLIER;
                }
                // if we find a version file, this is 2.2 version.
                if (entryName.endsWith(".version")) {
                    return ConfigBackupVersions.VERSION_2_2;
                }
            }
        }
        return null;
    }

    /**
     * Reads the whole stream into a string and re-encodes it as UTF-8 bytes before parsing, so the
     * XML reader always gets UTF-8 bytes of the decoded text.
     */
    private static PropNode getConfigNode(InputStream exportedFileStream) throws PropNodeStoreException, IOException {
        String configString = IoUtils.readString(exportedFileStream);
        try (InputStream configInputStream = new ByteArrayInputStream(configString.getBytes("UTF-8"))) {
            return AppPropNodeStore.readXmlStream(configInputStream);
        }
    }


    /**
     * Called after each new binary server.conf is written; a server.conf.xml that exists but
     * cannot be deleted fails the import with an IOException while the new server.conf stays in
     * place.
     */
    private static void removeXmlFile(File dataDir) throws IOException {
        File xmlFile = new File(dataDir, "server.conf.xml");
        if (xmlFile.exists() && !xmlFile.delete()) {
            throw new IOException("failed to remove old config file");
        }
    }

    /**
     * For a directory, server.conf is read before client.conf is looked for, so an unreadable
     * server.conf throws even when client.conf would have marked the folder as 2.1.
     */
    private static ConfigBackupVersions getVersion(MachineKey machineKey, File path, ZipUnArchiver unarchiver)
            throws PropNodeStoreException, ZipException, IOException, DataFormatException {
        PropNode configRoot = null;
        if (path.isDirectory()) {

            File configFile = new File(path, "server.conf");
            if (configFile.exists()) {
                configRoot = AppPropNodeStore.readBinaryFile(machineKey, configFile);
            }

            File oldConfigFile = new File(path, "client.conf");
            if (oldConfigFile.exists()) {
                return ConfigBackupVersions.VERSION_2_1_AND_EARLIER;
            }
        } else {
            // check if we find some specific file that 2.1 or 2.2 had
            ConfigBackupVersions version = get22AndEarlierVersion(path);
            if (version != null) {
                return version;
            }

            // this must be version 2.3 or newer, read the config etc. to find it.
            try (InputStream configInputStream = unarchiver.getInputStream("exportedConfig.xml")) {
                // unarchiver must be non-null for archives; it is only used when no 2.1 or 2.2
                // marker was found.
                configRoot = AppPropNodeStore.readXmlStream(configInputStream);
            }

        }

        // Falls back to 2.2 when no config was read or it has no version key, for example a
        // directory whose server.conf lacks "version".
        if (configRoot != null && configRoot.hasString("version")) {
            String versionString = configRoot.getString("version");
            return ConfigBackupVersions.getVersionFromDisplayName(versionString);
        }
        return ConfigBackupVersions.VERSION_2_2;
    }

    /**
     * Copies each file of a 2.3 topology-layouts folder into destDir, which must already exist,
     * after the 24/25 package rewrite; an empty file is not written but is still logged as
     * converted.
     */
    private static void copyAndUpdate23TopologyLayoutDir(File sourceDir, File destDir)
            throws FileNotFoundException, IOException {
        File[] layoutFiles = sourceDir.listFiles();
        if (layoutFiles != null) {
            for (File layoutFile : layoutFiles) {
                String layout;
                try (InputStream in = new BufferedInputStream(
                        new FileInputStream(layoutFile))) {
                    layout = IoUtils.readString(in);
                }
                // add in 24 and 25 package replacements
                if (!layout.isEmpty()) {
                    layout = ConfigUpdater.update24Or25TopologyLayoutPackages(layout);

                    try (Writer writeLayoutFile = new FileWriter(
                            new File(destDir, layoutFile.getName()))) {
                        writeLayoutFile.append(layout);
                    }
                }
                LOGGER.info("converted layout file: " + layoutFile.getName());
            }
        }
    }

    /**
     * Shared driver for the three archive imports: every entry, directories included, is handed to
     * entryProcessor, which decides what to write under dataDir.
     */
    private static void importArchive(File dataDir, File archiveFile, ArchiveEntryProcessor entryProcessor,
                                      String completionDescription) throws IOException {
        boolean foundClientConf = false;

        try (ZipFile zipFile = new ZipFile(archiveFile)) {
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();

                // Only file entries are path-checked and looked at for the config name; directory
                // entries reach the processor unchecked, and each processor here skips them.
                if (!entry.isDirectory()) {
                    String name = entry.getName();
                    // see if we found required config file
                    if (name.equals("exportedConfig.xml")) {
                        foundClientConf = true;
                    }
                    // reject entries that would be written outside the data dir
                    File entryFile = new File(dataDir, name);
                    // The trailing separator keeps a sibling such as /data-old from passing as
                    // inside /data. With dataDir /data, "gno-images/a.png" resolves to
                    // /data/gno-images/a.png and passes, while "../etc/x" resolves to /etc/x and
                    // throws before that entry is processed.
                    if (!entryFile.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("invalid archive entry: " + name);
                    }
                }
                entryProcessor.processEntry(zipFile, entry, dataDir);
            }
        }
        // Checked only after every entry has been processed, so when this throws, files from the
        // archive are already written.
        if (!foundClientConf) {
            throw new IOException("missing exportedConfig.xml config file");
        }
        LOGGER.info(completionDescription);
    }


    /**
     * Directory import for 2.3 or newer: server.conf is kept as is apart from the import stamp,
     * then the listed files and folders are copied.
     */
    private static void importConfig23Dir(MachineKey machineKey, File dataDir, File configDir,
                                          SessionId sessionId, String userName) throws IOException {
        // assert missing server.conf file
        boolean foundServerConf = false;

        // first copy updated server.conf
        File sourceConfigFile = new File(configDir, "server.conf");
        // server.conf is written to the data directory before the other files are copied, so a
        // later copy failure leaves the new configuration in place; with no server.conf nothing at
        // all is copied.
        if (sourceConfigFile.exists()) {
            foundServerConf = true;
            try {
                PropNode root = AppPropNodeStore.readBinaryFile(machineKey, sourceConfigFile);
                updateImportByInfo(root, sessionId, userName);
                AppPropNodeStore.writeBinaryFile(machineKey, root, new File(dataDir, "server.conf"));
                removeXmlFile(dataDir);
                LOGGER.info("copied server.conf file");
            } catch (PropNodeStoreException pnse) {
                throw new IOException("failed to read config file", pnse);
            }
        }

        // check for required config file
        if (!foundServerConf) {
            throw new IOException("missing server.conf config file");
        }

        // copy all files and directories listed.
        for (String filename : FILES_TO_EXPORT) {
            File file = new File(configDir, filename);
            if (file.exists()) {
                File destFile = new File(dataDir, filename);
                FileUtils.copyFile(file, destFile);
                LOGGER.info("Copied file: " + destFile.getName());
            }
        }
        for (String dirName : DIRS_TO_INCLUDE) {
            File sourceDir = new File(configDir, dirName);
            // A missing destination folder is created one level deep, and a failed mkdir aborts
            // the import.
            if (sourceDir.exists() && sourceDir.isDirectory()) {
                File destDir = new File(dataDir, dirName);
                if (!destDir.exists()) {
                    if (!destDir.mkdir()) {
                        throw new IOException("failed to create dir: " + destDir);
                    }
                }
                // Only topology layouts get the package rewrite; the other folders are copied
                // unchanged.
                if (dirName.startsWith("topology-layouts")) {
                    copyAndUpdate23TopologyLayoutDir(sourceDir, destDir);
                } else {
                    FileUtils.copyDir(sourceDir, destDir);
                }
                LOGGER.info("Copied dir: " + dirName);
            }
        }

        LOGGER.info("Finished 2.3 Directory Import");
    }

    /**
     * Archive import for 2.3 or newer: every file entry is written under the data directory, and
     * only the configuration and topology layouts are transformed.
     */
    private static void importConfig23Exported(MachineKey machineKey,
                                               File serverDataDir, File archiveFile, SessionId sessionId, String userName)
            throws ZipException, IOException, DataFormatException {
        importArchive(serverDataDir, archiveFile, new ArchiveEntryProcessor() {
            @Override
            public void processEntry(ZipFile archiveFile, ZipEntry archiveEntry, File dataDir) throws IOException {
                String name = archiveEntry.getName();
                if (!archiveEntry.isDirectory()) {
                    // The XML config becomes a binary server.conf under the machine key, with the
                    // import stamp added before writing.
                    if (name.equals("exportedConfig.xml")) {
                        // found the configuration
                        try (InputStream in = archiveFile.getInputStream(archiveEntry)) {
                            try {
                                PropNode sourceRoot = getConfigNode(in);

                                // set import-by data before writing
                                updateImportByInfo(sourceRoot, sessionId, userName);

                                AppPropNodeStore.writeBinaryFile(machineKey, sourceRoot, new File(dataDir, "server.conf"));
                                removeXmlFile(dataDir);
                                LOGGER.info("converted server.conf file");
                            } catch (PropNodeStoreException pnse) {
                                throw new IOException("failed to read config file", pnse);
                            }
                        }
                    } else if (name.startsWith("topology-layouts")) {
                        // found a topology layout
                        ZipUnArchiverImpl.buildFolderStructure(name, dataDir.getPath());
                        String layout;
                        // Only the 24/25 replacement is applied here; layouts from a 2.3 archive
                        // do not go through the 2.2-to-2.3 package update.
                        try (InputStream in = archiveFile.getInputStream(archiveEntry)) {
                            layout = IoUtils.readString(in);
                        }
                        // add in 24 and 25 package replacements
                        layout = ConfigUpdater.update24Or25TopologyLayoutPackages(layout);

                        try (Writer layoutFile = new FileWriter(
                                new File(dataDir, name))) {
                            layoutFile.append(layout);
                        }
                        LOGGER.info("converted topology layout file");
                    } else {
                        // this is either a data file or images file
                        ZipUnArchiverImpl.buildFolderStructure(name, dataDir.getPath());
                        // Everything else, web.archive included, is copied byte for byte to the
                        // same relative path under the data directory.
                        try (InputStream in = archiveFile.getInputStream(archiveEntry);
                             OutputStream out = new BufferedOutputStream(new FileOutputStream(
                                     dataDir + File.separator + name))) {
                            IoUtils.copyStream(in, out);
                        }
                    }
                }
            }
        }, "Finished 2.3 or Newer File Import");
    }

    /**
     * Directory import for 2.2: server.conf and each topology layout get the 2.2-to-2.3 package
     * update before being written.
     */
    private static void importConfig22to23Dir(MachineKey machineKey, File dataDir, File configDir, SessionId sessionId,
                                              String userName) throws IOException, PropNodeStoreException {
        ValidationUtils.checkNull(configDir);
        // assert missing server.conf file
        boolean foundServerConf = false;

        // first update/copy server.conf
        File serverConfFile = new File(configDir, "server.conf");
        if (serverConfFile.exists()) {
            foundServerConf = true;
            try {
                // convert legacy packages to new package names.
                PropNode root = AppPropNodeStore.readBinaryFile(machineKey, serverConfFile);
                PropNode sourceRoot = ConfigUpgrader22To23.updatePackages(root);
                // set import-by data before writing
                updateImportByInfo(sourceRoot, sessionId, userName);

                AppPropNodeStore.writeBinaryFile(machineKey, sourceRoot, new File(dataDir, "server.conf"));
                removeXmlFile(dataDir);
                LOGGER.info("converted server.conf file");
            } catch (PropNodeStoreException pnse) {
                throw new IOException("failed to read config file", pnse);
            }
        }

        // check for required config file
        if (!foundServerConf) {
            throw new IOException("missing server.conf config file");
        }

        File layoutDir = new File(configDir, "topology-layouts");
        if (layoutDir.exists() && layoutDir.isDirectory()) {
            File[] layoutFiles = layoutDir.listFiles();
            if (layoutFiles != null) {
                for (File layoutFile : layoutFiles) {
                    String layout;
                    try (InputStream in = new BufferedInputStream(new FileInputStream(layoutFile))) {
                        layout = IoUtils.readString(in);
                    }
                    // Two passes in this order: 2.2-to-2.3 package names, then the 24/25
                    // replacements; unlike the 2.3 folder copy, empty layouts are written too.
                    layout = ConfigUpgrader22To23.updatePackages(layout);
                    // add in 24 and 25 package replacements
                    layout = ConfigUpdater.update24Or25TopologyLayoutPackages(layout);

                    // The destination folder, with any missing parents, is created when the first
                    // layout file is written.
                    File destDir = new File(dataDir, "topology-layouts");
                    if (!destDir.exists()) {
                        if (!destDir.mkdirs()) {
                            throw new IOException("failed to create dir: " + destDir);
                        }
                    }
                    try (Writer writeLayoutFile = new FileWriter(new File(destDir,
                            layoutFile.getName()))) {
                        writeLayoutFile.append(layout);
                    }
                    LOGGER.info("converted layout file: " + layoutFile.getName());
                }
            }
        }

        // copy all files and directories listed.
        for (String filename : FILES_TO_EXPORT) {
            File file = new File(configDir, filename);
            if (file.exists()) {
                File destFile = new File(dataDir, filename);
                FileUtils.copyFile(file, destFile);
                LOGGER.info("Copied file: " + destFile.getName());
            }
        }

        // copy gno images dir
        File gnoImageDir = new File(configDir, "gno-images");
        // Of the folders in DIRS_TO_INCLUDE, only gno-images is carried over from a 2.2 directory.
        if (gnoImageDir.exists()) {
            File destDir = new File(dataDir, "gno-images");
            destDir.mkdir();
            FileUtils.copyDir(gnoImageDir, destDir);
            LOGGER.info("Copied dir: " + destDir.getName());
        }

        LOGGER.info("Finished 2.2 to 2.3 Directory Import");
    }

    /**
     * Archive import for 2.2: works like the 2.3 archive import, but the config and each topology
     * layout get the 2.2-to-2.3 package update first.
     */
    private static void importConfig22to23Exported(MachineKey machineKey, File dataDir, File configFile, SessionId sessionId,
                                                  String userName) throws IOException {
        importArchive(dataDir, configFile, new ArchiveEntryProcessor() {

            @Override
            public void processEntry(ZipFile archiveFile, ZipEntry archiveEntry, File dataDir) throws IOException {
                String name = archiveEntry.getName();
                if (!archiveEntry.isDirectory()) {
                    if (name.equals("exportedConfig.xml")) {
                        // found the configuration
                        try (InputStream in = archiveFile.getInputStream(archiveEntry)) {
                            try {
                                // convert legacy packages to new package names.
                                PropNode sourceRoot = getConfigNode(in);
                                // Upgraded before stamping, so the import stamp is added to the
                                // converted tree that gets written.
                                sourceRoot = ConfigUpgrader22To23.updatePackages(sourceRoot);

                                // set import-by data before writing
                                updateImportByInfo(sourceRoot, sessionId, userName);

                                AppPropNodeStore.writeBinaryFile(machineKey, sourceRoot, new File(dataDir, "server.conf"));
                                removeXmlFile(dataDir);
                                LOGGER.info("converted server.conf file");
                            } catch (PropNodeStoreException pnse) {
                                throw new IOException("failed to read config file", pnse);
                            }
                        }
                    } else if (name.startsWith("topology-layouts")) {
                        // found a topology layout
                        ZipUnArchiverImpl.buildFolderStructure(name, dataDir.getPath());
                        String layout;
                        try (InputStream in = archiveFile.getInputStream(archiveEntry)) {
                            layout = IoUtils.readString(in);
                        }
                        layout = ConfigUpgrader22To23.updatePackages(layout);
                        // add in 24 and 25 package replacements
                        layout = ConfigUpdater.update24Or25TopologyLayoutPackages(layout);

                        try (Writer layoutFile = new FileWriter(new File(dataDir, name))) {
                            layoutFile.append(layout);
                        }
                        LOGGER.info("converted topology layout file");
                    } else {
                        // this is either a data file or images file
                        ZipUnArchiverImpl.buildFolderStructure(name, dataDir.getPath());
                        // This also extracts the .version marker that identified the archive as
                        // 2.2; importConfig deletes it afterwards.
                        try (InputStream in = archiveFile.getInputStream(archiveEntry);
                             OutputStream out = new BufferedOutputStream(new FileOutputStream(dataDir + File.separator + name))) {
                            IoUtils.copyStream(in, out);
                        }
                    }
                }
            }
        }, "Finished 2.2 to 2.3 File Import");
    }


    /**
     * Directory import for 2.1 and earlier: converts client.conf into a new config tree, then
     * moves the single topology layout, LDAP trust certificates, known data files and images to
     * their newer places.
     */
    private static void importConfig21Dir(MachineKey machineKey, File dataDir, File configDir, SessionId sessionId,
                                          String userName) throws IOException {
        ValidationUtils.checkNull(configDir);

        if (!configDir.isDirectory()) {
            throw new IllegalArgumentException("not a directory: " + configDir);
        }

        // first convert and copy client.conf to server.conf
        File configFile = new File(configDir, "client.conf");
        // A missing config file fails here, before anything is written to the data directory.
        if (!configFile.exists()) {
            throw new IOException("missing client.conf config file");

        } else {
            try {
                PropNode sourceRoot = AppPropNodeStore.readBinaryFile(machineKey, configFile);
                // convertConfig fills a fresh root named "config" from the old tree, and the
                // package names are then brought up to 2.3.
                PropNode destRoot = new PropNodeImpl("config");
                ConfigUpgrader21To22.convertConfig(sourceRoot, destRoot);
                destRoot = ConfigUpgrader22To23.updatePackages(destRoot);

                // set import-by data before writing
                updateImportByInfo(destRoot, sessionId, userName);

                AppPropNodeStore.writeBinaryFile(machineKey, destRoot, new File(dataDir, "server.conf"));
                removeXmlFile(dataDir);
                LOGGER.info("converted server.conf file");

            } catch (IOException ioe) {
                // IOExceptions pass through unchanged; any other failure, such as one from the
                // upgraders or the store, is wrapped as "failed to read config file".
                throw ioe;

            } catch (Exception e) {
                throw new IOException("failed to read config file", e);
            }
        }

        // convert topology layout file
        File readLayoutFile = new File(configDir, "SystemTopologyLayout.xml");
        if (readLayoutFile.exists()) {
            String layout;
            try (InputStream in = new BufferedInputStream(new FileInputStream(readLayoutFile))) {
                layout = IoUtils.readString(in);
            }
            // The 2.1 layout is converted to the 2.2 format first and then to 2.3 package names.
            layout = ConfigUpgrader21To22.convertTopologyLayout(layout);
            layout = ConfigUpgrader22To23.updatePackages(layout);

            // save to properly named file
            File destDir = new File(dataDir, "topology-layouts");
            if (!destDir.exists()) {
                if (!destDir.mkdirs()) {
                    throw new IOException("failed to create dir: " + destDir);
                }
            }
            // Written under a fixed file name; FileWriter truncates an existing layout of that
            // name in the data directory.
            try (Writer writeLayoutFile = new FileWriter(
                    new File(destDir, "MasterUser-da551160-2d95-11e0-91fa-0800200c9a66.xml"))) {
                writeLayoutFile.append(layout);
            }
            LOGGER.info("converted topology layout file");
        }

        // convert trust store
        File readTrustStoreFile = FileUtils.getFileForPath(configDir, "certs", "jssecacerts");
        // Looked up as certs/jssecacerts under the config folder and opened with the JVM's default
        // keystore type.
        if (readTrustStoreFile.exists()) {
            try {
                // load trust store
                KeyStore readTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                try (InputStream in = new BufferedInputStream(new FileInputStream(readTrustStoreFile))) {
                    readTrustStore.load(in, "changeit".toCharArray());
                }

                // add certs to LAServer trust store
                File writeTrustStoreFile = new File(dataDir, "ldap.truststore");
                // Certificates are merged into the data directory's ldap.truststore as returned by
                // readLdapTrustStore, not into an empty store.
                KeyStore writeTrustStore = LdapAuthenticationManagerImpl.readLdapTrustStore(writeTrustStoreFile);

                // iterate over certs, convert only certificates and write them out
                boolean addedCert = false;
                Enumeration<String> aliasEnum = readTrustStore.aliases();
                while (aliasEnum.hasMoreElements()) {
                    String alias = aliasEnum.nextElement();
                    if (readTrustStore.isCertificateEntry(alias) && readTrustStore.isCertificateEntry(alias)) {
                        Certificate cert = readTrustStore.getCertificate(alias);
                        if (cert instanceof X509Certificate) {
                            // Copied under the same alias, so a certificate entry with that alias
                            // in the target store is replaced.
                            writeTrustStore.setCertificateEntry(alias, cert);
                            addedCert = true;
                        }
                    }
                }
                // The target store is written only when at least one X.509 certificate was copied.
                if (addedCert) {
                    LdapAuthenticationManagerImpl.writeLdapTrustStore(writeTrustStore, writeTrustStoreFile);
                    LOGGER.info("converted ldap trust store");
                }

            } catch (IOException ioe) {
                throw ioe;

            } catch (Exception e) {
                throw new IOException("failed to convert trust store", e);
            }
        }


        // copy files
        for (String filename : FILES_TO_IMPORT_LA21) {
            // Copied byte for byte, with FileOutputStream truncating any file of the same name in
            // the data directory.
            File file = new File(configDir, filename);
            if (file.exists()) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(file));
                     OutputStream out = new BufferedOutputStream(
                             new FileOutputStream(new File(dataDir, filename)))) {
                    IoUtils.copyStream(in, out);
                }
                LOGGER.info("copied " + filename);
            }
        }

        // copy images to new location
        File oldImageDir = new File(configDir, "images");
        // Files from the old images folder go flat into gno-images, which is created only if
        // absent.
        if (oldImageDir.exists()) {
            File imageDir = new File(dataDir, "gno-images");
            if (!imageDir.exists()) {
                imageDir.mkdir();
            }
            File[] imageFiles = oldImageDir.listFiles();
            if (imageFiles != null) {
                for (File imageFile : imageFiles) {
                    String imageFileName = imageFile.getName();
                    try (InputStream in = new BufferedInputStream(
                            new FileInputStream(imageFile)); OutputStream out = new BufferedOutputStream(
                            new FileOutputStream(new File(imageDir, imageFileName)))) {
                        IoUtils.copyStream(in, out);
                    }
                    LOGGER.info("copied images\\" + imageFileName);
                }
            }
        }
        LOGGER.info("Finished 2.1 to 2.3 Directory Import");
    }


    /**
     * Archive import for 2.1 and earlier: only the config, SystemTopologyLayout.xml, the listed
     * data files and images entries are written, and every other entry is skipped.
     */
    private static void importConfig21Exported(MachineKey machineKey, File dataDir, File configFile,
                                               SessionId sessionId, String userName) throws IOException {
        importArchive(dataDir, configFile, new ArchiveEntryProcessor() {
            @Override
            public void processEntry(ZipFile archiveFile, ZipEntry archiveEntry, File dataDir) throws IOException {
                String name = archiveEntry.getName();
                if (!archiveEntry.isDirectory()) {
                    if (name.equals("exportedConfig.xml")) {
                        // found the configuration
                        try (InputStream in = archiveFile.getInputStream(archiveEntry)) {
                            try {
                                // Parsed straight from the entry stream rather than through
                                // getConfigNode.
                                PropNode sourceRoot = AppPropNodeStore.readXmlStream(in);
                                PropNode destRoot = new PropNodeImpl("config");
                                ConfigUpgrader21To22.convertConfig(sourceRoot, destRoot);
                                destRoot = ConfigUpgrader22To23.updatePackages(destRoot);
                                // set import-by data before writing
                                updateImportByInfo(destRoot, sessionId, userName);
                                AppPropNodeStore.writeBinaryFile(machineKey, destRoot, new File(dataDir, "server.conf"));
                                removeXmlFile(dataDir);
                                LOGGER.info("converted server.conf file");
                            } catch (PropNodeStoreException pnse) {
                                throw new IOException("failed to read config file", pnse);
                            }
                        }
                    } else if (name.equals("SystemTopologyLayout.xml")) {
                        // found a topology layout
                        String layout;
                        // Matched by exact entry name, so the layout is only found at the archive
                        // root.
                        try (InputStream in = archiveFile.getInputStream(archiveEntry)) {
                            layout = IoUtils.readString(in);
                        }
                        layout = ConfigUpgrader21To22.convertTopologyLayout(layout);
                        layout = ConfigUpgrader22To23.updatePackages(layout);

                        // save to properly named file
                        File destDir = new File(dataDir, "topology-layouts");
                        if (!destDir.exists()) {
                            if (!destDir.mkdirs()) {
                                throw new IOException("failed to create dir: " + destDir);
                            }
                        }
                        try (Writer layoutFile = new FileWriter(new File(destDir,
                                "MasterUser-da551160-2d95-11e0-91fa-0800200c9a66.xml"))) {
                            layoutFile.append(layout);
                        }
                        LOGGER.info("converted topology layout file");
                    } else if (FILES_TO_IMPORT_LA21.contains(name)) {
                        // found one of the known data files. note that this doesn't take the directory name into account...
                        try (InputStream in = archiveFile.getInputStream(archiveEntry);
                             OutputStream out = new BufferedOutputStream(
                                     new FileOutputStream(new File(dataDir, name)))) {
                            IoUtils.copyStream(in, out);
                        }
                        LOGGER.info("copied " + name);
                    } else if (name.startsWith("images\\")) {
                        // copy image file to their new home
                        int startIndex = name.indexOf("\\");
                        // Matches names that use a backslash separator: "images\logo.png" gives
                        // startIndex 6 and imageName "logo.png", which is written to
                        // gno-images/logo.png.
                        String imageName = name.substring(startIndex + 1);

                        File imageDir = new File(dataDir, "gno-images");
                        if (!imageDir.exists()) {
                            imageDir.mkdir();
                        }
                        try (InputStream in = archiveFile.getInputStream(archiveEntry); OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(imageDir, imageName)))) {
                            IoUtils.copyStream(in, out);
                        }
                        LOGGER.info("copied " + name);
                    }
                }
            }
        }, "Finished 2.1 to 2.3 File Import");
    }

    /**
     * Every import route calls this just before writing server.conf. The session id and user name
     * are stored only when both are non-null, while the time in epoch milliseconds is always set.
     */
    private static void updateImportByInfo(PropNode propNode, SessionId sessionId, String userName) {
        ValidationUtils.checkNull(propNode);
        PropNode importPropNode = propNode.addOrReplaceChild(SystemConfigUtils.IMPORTED_BY_STRING);
        if (sessionId != null && userName != null) {
            importPropNode.putString(SystemConfigUtils.SESSION_ID_STRING, sessionId.getSessionIdString());
            importPropNode.putString(SystemConfigUtils.USER_NAME_STRING, userName);
        }
        importPropNode.putLong(SystemConfigUtils.TIMESTAMP_STRING, System.currentTimeMillis());
    }

    /**
     * Null or empty input gives an empty array instead of an error; a decoding failure is logged
     * and rethrown as IllegalArgumentException with the cause attached.
     */
    public static byte[] decodeSystemConfigBytes(String base64EncodedSystemConfig) {
        if (base64EncodedSystemConfig == null || base64EncodedSystemConfig.isEmpty()) {
            return new byte[0];
        }
        byte[] systemConfigFileBytes;
        try {
            systemConfigFileBytes = StringUtils.decodeBase64(base64EncodedSystemConfig);
        } catch (Exception e) {
            String message = "Unable to decode the system configuration file contents. The file might be corrupted.";
            LOGGER.error(message, e);
            throw new IllegalArgumentException(message, e);
        }
        return systemConfigFileBytes;
    }

    /**
     * Outcomes: a missing path or a directory returns true with no checks; an encrypted file with
     * an empty password throws; an encrypted file with a password returns true only if a trial
     * unzip succeeds, otherwise the unzip exception propagates; an unencrypted file returns false
     * with no password and throws with one.
     */
    public static boolean isValidPassword(File importFile, String password) throws IOException, ZipException, DataFormatException, InvalidPasswordException {
        ValidationUtils.checkNull(importFile);
        if (importFile.exists() && importFile.isFile()) {
            if (isZipFileEncrypted(importFile)) {
                if (Strings.isNullOrEmpty(password)) {
                    throw new InvalidPasswordException(
                            "The configuration file is password protected. Please enter a valid password.");
                } else {
                    // The trial extraction goes to a throwaway folder that is deleted even if
                    // unzip fails, so the real data directory is not touched.
                    File tempDir = FileUtils.makeTempDir();
                    try {
                        tryImportConfig(tempDir, importFile, password);
                    } finally {
                        FileUtils.deleteRecursively(tempDir);
                    }
                }
            } else {
                if (Strings.isNullOrEmpty(password)) {
                    return false;
                } else {
                    throw new InvalidPasswordException(
                            "The configuration file is not password protected. Please remove password.");
                }
            }
        }
        return true;
    }

    /**
     * Returns true at the first entry that reports encryption; a null or missing file, or one with
     * no encrypted entries, gives false. Once opened, the decrypter is closed on every path.
     */
    private static boolean isZipFileEncrypted(File zipFile) throws ZipException, IOException {
        if (zipFile != null && zipFile.exists()) {
            AesZipFileDecrypter decrypter = new AesZipFileDecrypter(zipFile);
            try {
                for (Object entry : decrypter.getEntryList()) {
                    ExtZipEntry zipEntry = (ExtZipEntry) entry;
                    if (zipEntry.isEncrypted()) {
                        return true;
                    }
                }
            } finally {
                decrypter.close();
            }
        }
        return false;
    }
}
