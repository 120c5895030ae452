/*
 * Holds a loaded model together with the version string and optional description taken from the
 * snapshot it was read from. Its fields are final and are set once in the constructor.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence;

import net.jcip.annotations.Immutable;

@Immutable
public final class PersistedEntity<T> {

    /**
     * A null entity or file version is rejected, while the description may be null.
     */
    public PersistedEntity(T entity, String fileVersion, String description) {
        if (entity == null) {
            throw new IllegalArgumentException("entity is null");
        }
        if (fileVersion == null) {
            throw new IllegalArgumentException("fileVersion is null");
        }
        this.entity = entity;
        this.fileVersion = fileVersion;
        this.description = description;
    }

    public T getEntity() {
        return entity;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public String getDescription() {
        return description;
    }

    private final T entity;
    private final String fileVersion;
    private final String description;
}
