/*
 * Backs up and restores the server configuration from the management console. initServiceProxy
 * creates proxies for the backup and config-manager services and caches the data directory the
 * backup service reports; imports and exports read that cached directory, so they need
 * initServiceProxy to have run first. Imports delegate to SystemConfigUtils together with the
 * machine key, while exports write a zip archive, plain or AES-encrypted, holding the files
 * SystemConfigUtils selects from the data directory plus an XML snapshot of the live configuration
 * fetched from the server.
 */
package com.melritix.lanet.server.management.csp;

import com.melritix.commons.propnode.PropNodeSerializer;
import com.melritix.commons.propnode.XmlPropNodeSerializer;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.remote.service.SdfConfigManagerService;
import com.melritix.lanet.remote.service.ServerBackupService;
import com.melritix.lanet.server.core.util.SystemConfigUtils;
import com.melritix.lanet.server.machinekey.MachineKey;
import com.melritix.lanet.server.management.backup.WinZipAesArchiver;
import com.melritix.lanet.server.management.backup.ZipArchiver;
import com.melritix.lanet.server.management.backup.ZipArchiverImpl;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.service.ManagementRoutes;

import de.idyl.crypto.zip.AesZipFileEncrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bushe.swing.event.EventService;

public class MCSPServerBackup extends ManagementClientSmartProxy {

    private final MachineKey machineKey;
    private ServerBackupService backupService;
    private SdfConfigManagerService configManagerService;
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Extension forced onto export file names; it is compared without the dot but appended with
     * one, so "backup" becomes "backup.lfg" while "backup.lfg" is kept as is.
     */
    private static final String EXPORT_EXTENSTION = "lfg";
    /**
     * Cached data directory path reported by the backup service at initialisation; null before
     * initServiceProxy.
     */
    private File serverDataDir;

    /**
     * The machine key is required up front because both importConfig variants hand it to
     * SystemConfigUtils.
     */
    public MCSPServerBackup(MachineKey machineKey, ConnectionController connectionConroller, EventService edtEventBus) {
        super(connectionConroller, edtEventBus);
        if (machineKey == null) {
            throw new IllegalArgumentException("machineKey is null");
        }
        this.machineKey = machineKey;
    }

    /**
     * Import without a password; the path must be non-null and the trailing null arguments are
     * passed to SystemConfigUtils as given.
     */
    public void importConfig(File path) throws IOException, DataFormatException, PropNodeStoreException {
        ValidationUtils.checkNull(path);
        SystemConfigUtils.importConfig(machineKey, serverDataDir, path, null, null);
    }

    public void importConfig(File path, String password)
            throws IOException, ZipException, DataFormatException, PropNodeStoreException {
        ValidationUtils.checkNull(path);
        SystemConfigUtils.importConfig(machineKey, serverDataDir, path, password, null, null);
    }

    /**
     * Delegates to SystemConfigUtils.tryImportConfig with the data directory and password only;
     * unlike the import methods it does not pass the machine key.
     */
    public void tryImportConfig(File path, String password) throws IOException, ZipException, DataFormatException {
        ValidationUtils.checkNull(path);
        SystemConfigUtils.tryImportConfig(serverDataDir, path, password);
    }

    /**
     * Shared body of both export methods: the data-directory files go in first, then a single
     * entry named exportedConfig.xml. The snapshot is serialized into memory and re-read from a
     * byte array because the archiver takes an input stream, not a writer.
     */
    private void exportConfigCommon(ZipArchiver archiver) throws IOException {
        List<File> filesToExport = SystemConfigUtils.getFilesToExport(serverDataDir);
        archiver.addFiles(filesToExport);
        // export the current config snapshot from the server
        ZipEntry configEntry = new ZipEntry("exportedConfig.xml");
        try (ByteArrayOutputStream configOutputStream = new ByteArrayOutputStream()) {
            PropNodeSerializer serializer = new XmlPropNodeSerializer(true);
            serializer.write(configOutputStream, configManagerService.getConfigSnapshot());
            try (InputStream configInputStream = new ByteArrayInputStream(configOutputStream.toByteArray())) {
                archiver.addStream(configEntry, configInputStream);
            }
        }
    }

    public void exportConfig(String path) throws IOException {
        ValidationUtils.checkNull(path);

        if (!path.endsWith(EXPORT_EXTENSTION)) {
            path += "." + EXPORT_EXTENSTION;
        }

        // Resources close in reverse order, so the zip stream is finished before the file stream;
        // the archiver is closed in the inner finally before either of them.
        try (FileOutputStream fileOutputStream = new FileOutputStream(path);
                ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);) {
            ZipArchiver archiver = new ZipArchiverImpl(zipOutputStream);
            try {
                exportConfigCommon(archiver);
            } finally {
                archiver.close();
            }
        }

    }

    /**
     * Encrypted variant: the archiver owns the encrypter, so a flag decides who closes it. If the
     * archiver constructor or archiver.close() throws, the flag stays false and the outer finally
     * closes the encrypter directly; if exportConfigCommon throws but close succeeds, the flag is
     * true and the encrypter is not closed a second time.
     */
    public void exportConfig(String outputPath, String password) throws IOException {
        ValidationUtils.checkNull(outputPath);

        if (!outputPath.endsWith(EXPORT_EXTENSTION)) {
            outputPath += "." + EXPORT_EXTENSTION;
        }

        AesZipFileEncrypter encrypter = new AesZipFileEncrypter(new File(outputPath));
        boolean isArchiverClosed = false;
        try {
            WinZipAesArchiver archiver = new WinZipAesArchiver(encrypter, password);
            try {
                exportConfigCommon(archiver);
            } finally {
                archiver.close();
                // The archiver is responsible to close the encrypter. If archiver.close()
                // succeeded, we consider the encrypter closed as well.
                isArchiverClosed = true;
            }
        } finally {
            // No matter what happened, since we successfully created an encrypter,
            // we should close it before leaving.
            if (!isArchiverClosed) {
                encrypter.close();
            }
        }
    }

    /**
     * Asks the backup service on every call rather than returning the directory cached at
     * initialisation.
     */
    public String getServerDataDir() {
        return backupService.getDataDir();
    }

    @Override
    public void initServiceProxy() throws Exception {
        backupService = createServiceProxy(ManagementRoutes.SERVER_BACKUP_SERVICE_URL, ServerBackupService.class);
        configManagerService =
                createServiceProxy(ManagementRoutes.CONFIG_MANAGER_SERVICE_URL, SdfConfigManagerService.class);
        // Caching the path here is what gives imports and exports their target directory.
        serverDataDir = new File(backupService.getDataDir());
    }

    // For test
    void setTestServiceProxy(ServerBackupService serviceProxy) {
        this.backupService = serviceProxy;
    }
}
