package com.melritix.commons.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A data directory. Guarantees exclusive ownership of the data directory except in cases of unexpected process failure.
 */
public final class ExclusiveDataDir {

    private static final Logger LOGGER = LogManager.getLogger();

    private final File dataDir;
    private final FileOutputStream fout;
    private final FileLock lock;

    /**
     * Create an exclusive data directory.
     * @param dataDir The data directory that must already exist.
     * @throws IOException If an I/O error occurs.
     * @throws ExclusiveDataDirException If an exclusive lock on the data directory cannot be acquired.
     */
    public ExclusiveDataDir(File dataDir) throws IOException, ExclusiveDataDirException {
        if (dataDir == null) {
            throw new IllegalArgumentException("dataDir is null");
        }
        this.dataDir = dataDir;

        File lockFile = FileUtils.getFileForPath(dataDir, "lock");
        // Opening the stream creates or truncates the lock file, and the lock is taken on its
        // channel.
        this.fout = new FileOutputStream(lockFile);
        // null means another program holds the lock. An overlapping lock already held in this JVM
        // throws instead.
        try {
            this.lock = fout.getChannel().tryLock();
        }
        catch (IOException | RuntimeException e) {
            fout.close();
            throw e;
        }
        if (lock == null) {
            // The stream is closed so a failed attempt does not keep the lock file open.
            fout.close();
            throw new ExclusiveDataDirException();
        }
    }

    /**
     * Get the data directory.
     * @return The data directory.
     */
    public File getDataDir() {
        return dataDir;
    }

    /**
     * Release any resources held by this instance.
     */
    public void release() {
        try {
            // The lock is released before the stream is closed. Any failure is logged and not
            // rethrown.
            lock.release();
            fout.close();
        }
        catch (Exception e) {
            LOGGER.error("failed to release file lock", e);
        }
    }

}
