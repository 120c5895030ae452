/*
 * Checks the four application directories and then publishes them to FileManagement.
 * initFileManagement rejects nulls, logs each path and initializes the directories in a fixed
 * order. The two data directories and the config directory are created if they are missing and
 * must be readable and writable. The resource directory must already exist and be readable. The
 * first failure throws IOException, so directories earlier in that order are already set in
 * FileManagement while later ones keep their previous values. The two checkDirReadWrite methods
 * run the same create-then-check test without publishing anything.
 */
package com.melritix.commons.io;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileManagementUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    public static void initFileManagement(File appDataDir, File sharedAppDataDir, File appResourceDir, File configDir) throws IOException {
        ValidationUtils.checkNull(appDataDir);
        ValidationUtils.checkNull(sharedAppDataDir);
        ValidationUtils.checkNull(appResourceDir);
        ValidationUtils.checkNull(configDir);

        LOGGER.info("using app data dir: " + appDataDir);
        LOGGER.info("using shared app data dir: " + sharedAppDataDir);
        LOGGER.info("using app resource dir: " + appResourceDir);
        LOGGER.info("using config dir: " + configDir);

        initDataDir(appDataDir);
        initSharedDataDir(sharedAppDataDir);
        initAppResourceDir(appResourceDir);
        initConfigDir(configDir);
    }


    /**
     * Reports problems as false rather than throwing. A missing directory, together with any
     * missing parents, is created as a side effect even when the later read or write check fails.
     */
    public static boolean checkDirReadWrite(File dir) {
        if( !dir.exists() ){
            // check writable by attempting to create the directory
            if( !dir.mkdirs() || !dir.exists() ){
                return false;

            }
        }

        if( !dir.isDirectory() || !dir.canRead() || !dir.canWrite() ) {
            return false;

        } else {
            return true;
        }
    }

    /**
     * Runs the same test as checkDirReadWrite but names the cause, and each exception carries the
     * absolute path. NoSuchFileException means the directory could not be created.
     * NotDirectoryException means the path exists as a non-directory. AccessDeniedException means
     * read or write permission is missing.
     */
    public static void checkDirReadWrite2(File dir) throws NoSuchFileException, NotDirectoryException, AccessDeniedException {
        if( !dir.exists() ){
            // check writable by attempting to create the directory
            if( !dir.mkdirs() || !dir.exists() ){
                throw new NoSuchFileException(dir.getAbsolutePath());
            }
        }

        if( !dir.isDirectory() ) {
            throw new NotDirectoryException(dir.getAbsolutePath());

        } else if( !dir.canRead() || !dir.canWrite() ) {
            throw new AccessDeniedException(dir.getAbsolutePath());
        }
    }


    private static void initDataDir(File dataDir) throws IOException {
        initReadableWritableDir(dataDir);
        FileManagement.setAppDataDir(dataDir);
    }

    private static void initSharedDataDir(File dataDir) throws IOException {
        initReadableWritableDir(dataDir);
        FileManagement.setSharedAppDataDir(dataDir);
    }

    private static void initAppResourceDir(File resourceDir) throws IOException {
        initReadableDir(resourceDir);
        FileManagement.setAppResourceDir(resourceDir);
    }

    /**
     * Unlike the other init methods this one is public, so the config directory can be checked and
     * set alone.
     */
    public static void initConfigDir(File configDir) throws IOException {
        initReadableWritableDir(configDir);
        FileManagement.setConfigDir(configDir);
    }

    /**
     * The resource directory is never created here, so a missing path fails this check.
     */
    private static void initReadableDir(File dir) throws IOException {
        if( !dir.isDirectory() || !dir.canRead() ) {
            throw new IOException(String.format("App resource directory is not a readable directory: %s", dir));
        }
    }

    /**
     * Shared by both data directories and the config directory.
     */
    private static void initReadableWritableDir(File dir) throws IOException {
        if( !dir.exists() ){
            // check writable by attempting to create the directory
            if( !dir.mkdirs() || !dir.exists() ){
                throw new IOException(String.format("Failed to create directory: %s", dir));

            }
        }

        if( !dir.isDirectory() || !dir.canRead() || !dir.canWrite() ) {
            throw new IOException(String.format("Config directory is not a readable/writable directory: %s", dir));
        }
    }
}
