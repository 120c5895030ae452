package com.melritix.commons.io;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File queue that FIFO purges, once the queue is full, the head of the queue of the least recently modified files.
 * This class is not thread-safe. It is the responsibility of the caller to ensure serial access.
 */
public class DirectoryFileCapPurger {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The maximum number of files allowed in the purgeable queue.
     */
    private final int directoryMaxFileCountLimit;

    /**
     * The files currently in this queue.
     */
    private final Queue<File> fileQueue;

    /**
     * Constructor for the directory file cap queue. The given directory is validated to exist and the files
     * in the directory are added to the queue.
     *
     * @param directoryMaxFileCountLimit The maximum number of files allowed to be in the queue at once. Must be non-negative.
     * @param directory The directory to reinitialize the queue with.
     * @throws IOException If the directory file validation or queue initialization failed
     */
    public DirectoryFileCapPurger(int directoryMaxFileCountLimit, File directory) throws IOException {
        // A limit of 0 is allowed. The queue then holds only the latest file, and each add purges
        // the one before.
        ValidationUtils.checkNegative(directoryMaxFileCountLimit);
        ValidationUtils.checkNull(directory);
        if (!directory.isDirectory()) {
            throw new FileNotFoundException(directory.getAbsolutePath() + " does not exist or is not a directory");
        }

        this.directoryMaxFileCountLimit = directoryMaxFileCountLimit;
        // The capacity is only a sizing hint. The cap is enforced in addToPurgeableQueue.
        this.fileQueue = new ArrayDeque<>(directoryMaxFileCountLimit);
        List<File> sortedFiles = getSortedFilesInDirectory(directory);
        // Existing files are added oldest first, so they are purged first. If the directory
        // already holds more files than the limit, the oldest extras are deleted here.
        sortedFiles.forEach(this::addToPurgeableQueue);
    }

    /**
     * Add the file to the queue and, if the file cap is full, delete the oldest queued file from disk.
     *
     * @param file The file to add to the queue
     * @return The file that was purged from disk or {@code null} if purging did not occur
     */
    public File addToPurgeableQueue(File file) {
        ValidationUtils.checkNull(file);
        File purgedFile = null;

        // Adding to a full queue removes one entry before offering, so the size stays at the
        // limit. With limit 3, adding a 4th file deletes the 1st.
        if (directoryMaxFileCountLimit <= fileQueue.size()) {

            // queue is full: delete the oldest file from disk
            purgedFile = fileQueue.poll();
            if (purgedFile != null) {
                if (purgedFile.delete()) {
                    LOGGER.info("Deleted old file: " + purgedFile.getAbsolutePath() + " from disk");
                }
                else {
                    LOGGER.info("Failed to purge file at " + purgedFile.getAbsolutePath());
                    // A file that fails to delete has already left the queue, so it is never
                    // retried.
                    purgedFile = null;
                }
            }
        }

        // The new file is queued even when the purge failed.
        fileQueue.offer(file);

        return purgedFile;
    }

    /**
     * Gets the sorted list of files of the specified directory.
     *
     * @param directory The directory to list the files of
     * @return The sorted list of files in the directory (sorted via oldest modification time)
     */
    private static List<File> getSortedFilesInDirectory(File directory) {
        ValidationUtils.checkNull(directory);
        // listFiles returns null on an I/O error or for a non-directory. That case gives an empty
        // queue.
        File[] files = directory.listFiles();
        if (files != null) {
            return FileUtils.orderFilesByLastModifiedTime(Arrays.asList(files));
        }
        return Collections.emptyList();
    }

}
