package com.melritix.lanet.server.management.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.service.ManagementServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Waits for the server to stop: the running server holds a lock on its "server-running.lock" file,
 * so acquiring that lock blocks until the server process has released it.
 */
public class ServerCheckFileLockTask extends ManagementTask {

    private static final Logger LOGGER = LogManager.getLogger();

    private final File lockedFile;

    public ServerCheckFileLockTask(ManagementServices services, File lockedFile) {
        super(services);
        ValidationUtils.checkNull(lockedFile);
        this.lockedFile = lockedFile;
    }

    @Override
    public void run() {
        try {
            acquireLock();
        } catch (IOException e) {
            LOGGER.error("Unable to access lock", e);
        }
    }

    /**
     * Blocks until the lock on the file can be taken, then releases it at once. Returns at once
     * if the file does not exist, as the server then is not running.
     *
     * @throws FileNotFoundException if the file cannot be opened
     * @throws IOException if the lock cannot be taken
     */
    public void acquireLock() throws IOException {
        if (!lockedFile.exists()) {
            LOGGER.info("{} does not exist; the server is not running", lockedFile);
            return;
        }

        try (RandomAccessFile file = new RandomAccessFile(lockedFile, "rw");
             FileChannel channel = file.getChannel();
             FileLock lock = channel.lock()) {
            LOGGER.info("Acquired {}; the server has stopped", lockedFile);
        }
    }
}
