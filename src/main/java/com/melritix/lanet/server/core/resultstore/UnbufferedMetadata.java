/*
 * Holds a result's id and type and reads its metadata from a file only when asked.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UnbufferedMetadata {

    private final UUID id;
    private final ResultType type;
    private final File metadataFile;

    private static final Logger LOGGER = LogManager.getLogger();

    public UnbufferedMetadata(final UUID id, final ResultType type, final File metadataFile) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(type);
        this.id = id;
        this.type = type;
        this.metadataFile = metadataFile;
    }

    public UUID getId() {
        return id;
    }

    public ResultType getType() {
        return type;
    }

    /**
     * Reads the file again on every call and keeps nothing. Returns null when no file was given,
     * since the constructor checks only id and type, and also when reading fails, after logging
     * the error; the return value does not tell these cases apart.
     */
    public ResultMetadata getMetadata() {
        if (metadataFile == null) {
            return null;
        }

        ResultMetadata metadata = null;
        try {
            metadata = ResultsStorePersistence.readMetadata(this.metadataFile);
        } catch (final IOException e) {
            LOGGER.error("Problem reading {} metadata file", metadataFile.getAbsolutePath(), e);
        }

        return metadata;
    }
}
