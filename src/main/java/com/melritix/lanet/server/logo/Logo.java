/*
 * Immutable record of one stored logo: its UUID key, display name, last-change time in epoch
 * milliseconds, and image file on disk. LogoManager builds a new instance for each change rather
 * than altering one.
 */
package com.melritix.lanet.server.logo;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public final class Logo implements Serializable {

    private final UUID id;
    private final String name;
    private final long modifiedTime;
    /**
     * Path of the encoded image; LogoManager names it after the id, so the path stays the same
     * across renames.
     */
    private final File file;

    public Logo(UUID id, String name, long modifiedTime, File file) {
        checkNull(id);
        checkEmptyString(name);
        checkNull(modifiedTime);
        checkNull(file);

        this.id = id;
        this.name = name;
        this.modifiedTime = modifiedTime;
        this.file = file;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public File getFile() {
        return file;
    }

}
