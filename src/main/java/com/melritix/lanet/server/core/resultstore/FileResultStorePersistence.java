package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles data persistence to disk.
 */
public class FileResultStorePersistence {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Writes the file content to the given file on disk.
     *
     * @param file        File
     * @param fileContent File content
     * @throws IOException I/O exception
     */
    public static void write(File file, byte[] fileContent) throws IOException {
        ValidationUtils.checkNull(file);
        ValidationUtils.checkNull(fileContent);
        // FileOutputStream truncates any existing content, and try-with-resources closes the
        // stream even when the write fails.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(fileContent);
        }
    }

    /**
     * Removes a file from disk.
     *
     * @param file File to delete
     */
    public static void delete(File file) {
        ValidationUtils.checkNull(file);
        // A failed delete is only logged, never thrown.
        if (!file.delete()) {
            String errorMessage = "Not able to remove the file from disk";
            LOGGER.error(errorMessage);
        }
    }

}
