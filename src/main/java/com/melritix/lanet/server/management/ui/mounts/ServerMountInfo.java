/*
 * Holds one mount's description as an immutable value: its directory, whether that directory was
 * found valid, its mount type, an id and a status text. Jackson can build it from JSON through the
 * annotated constructor and write it back through the getters. Equality and hashing use the same
 * five fields, so instances behave consistently as map keys or set members.
 */
package com.melritix.lanet.server.management.ui.mounts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.management.mounts.MountInfo;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * ServerMountInfo contains basic mount information.
 */
@Immutable
public final class ServerMountInfo extends MetadataWrappedResponse implements Serializable
{
    //==================================
    // INSTANCE VARIABLES
    //==================================
    private final File mount;
    /**
     * Stored as isValidDir but read and written under the JSON name validDir: the constructor
     * binds that name, and Jackson derives the same property name from the boolean getter
     * isValidDir.
     */
    private final boolean isValidDir;
    private final MountInfo.MountType type;
    private final String id;
    private final String status;

    //==================================
    // CONSTRUCTORS / INITIALIZATION
    //==================================

    @JsonCreator
    public ServerMountInfo(@JsonProperty(value = "mount")     File mount,
                           @JsonProperty(value = "validDir")  boolean validDir,
                           @JsonProperty(value = "type")      MountInfo.MountType type,
                           @JsonProperty(value = "id")        String id,
                           @JsonProperty(value = "status")    String status) {
        // All four reference arguments go through a ValidationUtils check before any field is
        // assigned; the boolean is taken as given.
        ValidationUtils.checkNull(mount);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkEmptyString(status);

        this.mount = mount;
        this.isValidDir = validDir;
        this.type = type;
        this.id = id;
        this.status = status;
    }


    //==================================
    // ACCESSORS
    //==================================

    public File getMount() {
        return mount;
    }

    public boolean isValidDir() {
        return isValidDir;
    }

    public MountInfo.MountType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getStatus()
    {
        return this.status;
    }

    //==================================
    // PUBLIC METHODS
    //==================================

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        // Uses an exact class match rather than instanceof; with the class final, this admits only
        // ServerMountInfo instances.
        if (getClass() != object.getClass()) {
            return false;
        }

        final ServerMountInfo mi = ((ServerMountInfo) object);
        // Compares only the five fields declared here, with no call to super.equals, so no
        // MetadataWrappedResponse state takes part; the boxed isValidDir compares the same as ==.
        return Objects.equals(this.id, mi.id)
                && Objects.equals(this.isValidDir, mi.isValidDir)
                && Objects.equals(this.mount, mi.mount)
                && Objects.equals(this.type, mi.type)
                && Objects.equals(this.status, mi.status);
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields that equals compares, so equal instances always get equal hash
        // codes.
        return Objects.hash(mount, isValidDir, type, id, status);
    }
}
