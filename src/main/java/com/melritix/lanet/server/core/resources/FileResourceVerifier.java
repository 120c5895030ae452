package com.melritix.lanet.server.core.resources;

import java.io.File;

/**
 * Interface that verifies that a file matches some condition
 */
public interface FileResourceVerifier {
    /**
     * Verifies that the given file satisfies some condition
     *
     * @param file to verify
     * @return true if the file meets the condition, false otherwise
     */
    boolean verify(File file);
}
