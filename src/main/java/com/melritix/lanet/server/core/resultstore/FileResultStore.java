package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores files in a directory on disk. Files are marked for deletion on exit and are purged periodically
 * ({@link #purge}) once they are older than the expiration time.
 * <p>
 * This class is thread-safe.
 */
public class FileResultStore {

    private static final String ERROR_FILE_MAIL_STORE_CLOSED = "Email attachment file store is closed";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Files older than 300000 ms are purged by a task that runs every 3600000 ms, so a file can
     * live up to about 65 minutes.
     */
    private static final long EXPIRATION_TIME = Duration.ofMinutes(5).toMillis();
    private static final long RERUN_TIME_MILLIS = Duration.ofHours(1).toMillis();

    /**
     * Extension of the stored files.
     */
    private final String fileExtension;
    private ScheduledFuture<?> future;
    private final File storeDirectory;
    private final ShutdownSynchronizer shutdownSynchronizer;
    private final Object lock;

    /**
     * Creates a new file store in the parent directory.
     *
     * @param parentDirectory Parent directory
     * @param name            Store directory name
     * @param fileExtension   File extension of files stored
     */
    public FileResultStore(File parentDirectory, String name, String fileExtension) {
        ValidationUtils.checkNull(parentDirectory);
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkEmptyString(fileExtension);

        this.shutdownSynchronizer = new ShutdownSynchronizer();
        this.lock = new Object();

        // The directory is only created by initialize.
        this.storeDirectory = new File(parentDirectory, name);
        this.fileExtension = fileExtension;
    }

    /**
     * Initializes the store by ensuring that the store directory has been created and starts the purge task.
     * This method must be invoked prior to the use of this class.
     *
     * @throws Exception Unable to initialize file store
     */
    public void initialize() throws Exception {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_FILE_MAIL_STORE_CLOSED);
        }
        try {
            synchronized (lock) {
                FileUtils.ensureDir(storeDirectory);
                // The first purge runs immediately, because the initial delay is 0.
                startPurgeTask();
            }
        } catch (IOException e) {
            String errorMessage = "Not able to create Email attachment file store Directory";
            throw new Exception(errorMessage);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Initiates the shutdown sequence.
     */
    public void shutdown() {
        if (shutdownSynchronizer.shutdown()) {
            // Stop the purge task before waiting. cancel(false) lets a purge that is already
            // running finish.
            stopPurgeTask();
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Starts the recurring task for purging old results.
     */
    private void startPurgeTask() {
        ScheduledExecutorService scheduledExecutorService = ThreadManagement.getSharedScheduledExecutorService();

        // The task runs on the shared scheduled executor. If purge throws, scheduleAtFixedRate
        // suppresses all later runs.
        future = scheduledExecutorService.scheduleAtFixedRate(this::purge, 0, RERUN_TIME_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels the task that is in charge of recurring purge operations.
     */
    private void stopPurgeTask() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

    /**
     * Creates a file and writes to it.
     *
     * @param fileName    File name
     * @param fileContent File content
     * @return File
     * @throws IOException I/O exception
     */
    public File insertFileResult(String fileName, byte[] fileContent) throws IOException {
        ValidationUtils.checkNull(fileName);
        ValidationUtils.checkNull(fileContent);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_FILE_MAIL_STORE_CLOSED);
        }
        try {
            synchronized (lock) {
                File file = determineFileLocationForCreation(fileName);
                // Content is written only if this call created the file. Otherwise the existing
                // file is returned unchanged.
                if (file.createNewFile()) {
                    FileResultStorePersistence.write(file, fileContent);

                    // The file is also removed when the JVM exits, if the purge has not done it
                    // already.
                    file.deleteOnExit();
                }
                return file;
            }
        } catch (IOException e) {
            LOGGER.error("Unable to create file", e);
            throw e;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Determines a unique file location in the store directory from the sanitized file name and the store's
     * file extension.
     *
     * @param fileName File name
     * @return File
     */
    private File determineFileLocationForCreation(String fileName) {
        ValidationUtils.checkNull(fileName);

        // The dot is added here, so an extension of "pdf" gives names ending in ".pdf".
        return FileUtils.getUniqueFile(storeDirectory, FileUtils.makeSafeFilename(fileName), "." + fileExtension);
    }

    /**
     * Attempts to remove the file from disk.
     *
     * @param fileMarkedForDeletion File marked for removal
     */
    private void remove(File fileMarkedForDeletion) {
        ValidationUtils.checkNull(fileMarkedForDeletion);
        // A file that is already gone is skipped without logging.
        if (fileMarkedForDeletion.exists()) {
            if (!fileMarkedForDeletion.delete()) {
                LOGGER.error("Unable to delete file: " + fileMarkedForDeletion);
            }
        }
    }

    /**
     * Periodically invoked to purge files from disk that are older than the expiration time.
     */
    private void purge() {
        // This runs without the lock or a shutdown permit, in parallel over files in
        // subdirectories too. The cutoff, now minus 300000 ms, is recomputed for each file.
        FileUtils.getFilesRecursively(storeDirectory).parallelStream()
                .filter(x -> x.lastModified() < Instant.now().minusMillis(EXPIRATION_TIME).toEpochMilli())
                .forEach(this::remove);
    }
}
