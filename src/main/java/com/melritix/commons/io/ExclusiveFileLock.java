/*
 * Takes an exclusive lock on a file by opening it for writing and calling tryLock on its channel,
 * and throws LockFailedException at once instead of waiting when the lock is held elsewhere. The
 * stream and the lock stay open until release() frees both.
 */
package com.melritix.commons.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A file lock that prevents other processes from accessing the file, to obtain exclusive access.
 */
public final class ExclusiveFileLock {

    private static final Logger LOGGER = LogManager.getLogger();

    private final File lockFile;
    private final FileOutputStream fout;
    private final FileLock lock;

    public ExclusiveFileLock(File lockFile) throws IOException, LockFailedException {
        if( lockFile == null ) {
            throw new IllegalArgumentException("lockFile is null");
        }
        this.lockFile = lockFile;
        // Opening a FileOutputStream creates the file if it is absent and truncates any existing
        // content.
        fout = new FileOutputStream(lockFile);
        // tryLock does not block. It returns null when another program already holds an
        // overlapping lock.
        lock = fout.getChannel().tryLock();
        if( lock == null ){
            // The stream is closed before throwing so that a failed attempt does not leave the
            // file descriptor open.
            fout.close();
            throw new LockFailedException("failed to lock " + lockFile);
        }
    }

    public File getLockFile() {
        return lockFile;
    }

    /**
     * Releases the lock on the underlying file.
     */
    public void release(){
        try {
            // The lock is released before its channel's stream is closed. Any failure is logged
            // rather than thrown, so callers cannot tell whether release succeeded.
            lock.release();
            fout.close();
        } catch( Exception e ){
            LOGGER.error("failed to release file lock", e);
        }
    }
}
