/*
 * Holds one mount's directory, a flag for whether it is a usable directory, and the kind of data
 * it is for, as a value whose fields are fixed at construction. Equality and hashing use all three
 * fields, so two instances match only when directory, flag and type all match.
 */
package com.melritix.lanet.commons.management.mounts;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class MountInfo implements Serializable
{
    private final File mount;
    private final boolean isValidDir;
    private final MountType type;

    /**
     * Creates an instance of mount
     * @param mount mount
     * @param isValidDir valid mount?
     * @param type type of the mount
     */
    public MountInfo(File mount, boolean isValidDir, MountType type)
    {
        ValidationUtils.checkNull(mount);
        ValidationUtils.checkNull(type);

        this.mount = mount;
        this.isValidDir = isValidDir;
        this.type = type;
    }

    public File getMount()
    {
        return mount;
    }

    public boolean isValidDir()
    {
        return isValidDir;
    }

    public MountType getType()
    {
        return type;
    }

    @Override
    public boolean equals(Object object)
    {
        if( !(object instanceof MountInfo))
        {
            return false;
        }
        MountInfo mi = (MountInfo) object;
        // The instanceof test also rejects null; types are compared by identity, which is enough
        // for enum constants.
        return mi.mount.equals(mount) && mi.isValidDir == isValidDir && mi.type == type;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mount, isValidDir, type);
    }

    /**
     * Each constant carries the display text returned through Labeled, e.g. QOS gives "QoS Data".
     */
    public enum MountType implements Labeled, Serializable
    {
        FLOW("Flow Data"),
        ALERT("Alert Data"),
        QOS("QoS Data"),
        LONG_TERM("Long Term Data"),
        ALL("All Data");

        private final String displayName;

        MountType(String displayName)
        {
            ValidationUtils.checkNull(displayName);

            this.displayName = displayName;
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }
    }
}
