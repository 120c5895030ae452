/*
 * Runs createConfigBackupFile on a temp data directory, with an exporter that writes a one-byte
 * file and a clock backed by system time. The tests check where the backup lands and how many
 * backups remain. One test starts with no backup folder, the other with four older files already
 * in it.
 */
package com.melritix.lanet.server.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.ex.InvalidPasswordException;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.remote.service.TimeService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scheduled (weekly) config backup on a data directory that has no "backup" folder yet, as on
 * a fresh install.
 */
class ServerConfigBackupServiceTest {

    @TempDir
    Path dataDir;

    @Test
    void firstBackupCreatesTheBackupFolder() {
        File appDataDir = dataDir.toFile();
        ServerConfigBackupService service = new ServerConfigBackupService(
                new FileLocationsImpl(appDataDir, appDataDir, appDataDir), new WritingExporter(), new SystemTime());

        File backup = service.createConfigBackupFile();

        assertNotNull(backup, "backup failed");
        assertTrue(backup.isFile());
        // The backup must sit directly in the backup folder under the app data directory.
        assertEquals(new File(appDataDir, "backup"), backup.getParentFile());
        // Only the new file is listed, since the folder did not exist before this call.
        assertEquals(1, service.getAllBackupFiles().length);
    }

    @Test
    void backupKeepsThreeFilesWhenMoreAreThere() throws IOException {
        File appDataDir = dataDir.toFile();
        File backupDir = new File(appDataDir, "backup");
        backupDir.mkdirs();
        // Four files with rising modification times of 1,000,000 to 4,000,000 ms after the epoch,
        // so i = 1 is the oldest and all are older than the new backup.
        for (int i = 1; i <= 4; i++) {
            File old = new File(backupDir, "server_" + i + ".lfg");
            old.createNewFile();
            old.setLastModified(i * 1_000_000L);
        }
        ServerConfigBackupService service = new ServerConfigBackupService(
                new FileLocationsImpl(appDataDir, appDataDir, appDataDir), new WritingExporter(), new SystemTime());

        assertNotNull(service.createConfigBackupFile(), "backup failed");
        // Four old files plus the new one make five, so a count of three means the service deleted
        // files down to three.
        assertEquals(3, service.getAllBackupFiles().length);
    }

    /** Writes the output file as SystemConfigUtils.exportConfig does: a FileOutputStream on the path. */
    private static final class WritingExporter implements SystemConfigurationsService {
        @Override
        public File exportConfig(String password, File outputPath, byte[] webConfigBytes) throws IOException {
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                out.write(1);
            }
            return outputPath;
        }

        /**
         * The remaining methods of the interface do nothing.
         */
        @Override
        public void requestImportConfigUponShutdown(byte[] systemConfigBytes, String password, SessionId sessionId,
                String userName) throws InvalidPasswordException {
        }

        @Override
        public void restartOvaServer() {
        }

        @Override
        public void resetAllConfigAndRestartOvaServer() {
        }
    }

    /**
     * Each of the three views reports the current wall-clock time.
     */
    private static final class SystemTime implements TimeService {
        @Override
        public long getCurrentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public Date getCurrentDate() {
            return new Date();
        }

        @Override
        public Calendar getCurrentCalendar() {
            return Calendar.getInstance();
        }
    }
}
