package com.melritix.lanet.server.core.resources;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Manages files in the resource directory
 */
public interface FileResourceManager {
    /**
     * Syncs bytes to a file in the manager directory.
     *
     * @param fileName  The filename.
     * @param byteArray The byte array to sync to disk.
     * @return the {@link File}
     * @throws IOException if an I/O error occurs
     */
    File write(String fileName, byte[] byteArray) throws IOException;

    /**
     * Deletes a file from the manager directory.
     *
     * @param fileName The filename.
     * @throws IOException if an I/O error occurs
     */
    void delete(String fileName) throws IOException;

    /**
     * Verifies that the file meets some condition
     *
     * @param fileName The filename.
     * @param verifier The verifier that the file is passed to
     * @return true if the file meets the condition, false otherwise
     */
    boolean verify(String fileName, FileResourceVerifier verifier);

    /**
     * Gets the file in the resource manager directory
     *
     * @param fileName The filename.
     * @return the {@link File}
     * @throws IOException if an I/O error occurs
     */
    File getResource(String fileName) throws IOException;

    /**
     * Gets a collection of names for all files in the manager directory
     * @return collection of string file names
     */
    Collection<String> getResourceNames();
}
