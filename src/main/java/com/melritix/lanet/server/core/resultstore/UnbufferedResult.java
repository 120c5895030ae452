/*
 * Pairs a result's metadata file with its body file and reads either one from disk each time it is
 * asked, keeping no contents in memory.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.IOException;

public class UnbufferedResult {

    private final File metadata;
    private final File body;

    /**
     * Both files must sit in the same directory, which getParent then reports; files with
     * different parents are rejected with IllegalArgumentException naming both parent paths.
     */
    public UnbufferedResult(final File metadata, final File body) {
        ValidationUtils.checkNull(metadata);
        ValidationUtils.checkNull(body);

        if (!metadata.getParentFile().equals(body.getParentFile())) {
            final String errorMessage = "The metadata and body files do not share the same parent. "
                    + "Meta Parent: " + metadata.getParent() + " "
                    + "Body Parent: " + body.getParent();
            throw new IllegalArgumentException(errorMessage);
        }

        this.metadata = metadata;
        this.body = body;
    }

    public ResultMetadata readMetadata() throws IllegalArgumentException, IOException {
        return ResultsStorePersistence.readMetadata(metadata);
    }

    public String readBodyAsJson() throws IOException {
        return ResultsStorePersistence.readBodyAsJson(body);
    }

    public File getMetadata() {
        return metadata;
    }

    public File getBody() {
        return body;
    }

    public File getParent() {
        return body.getParentFile();
    }
}
