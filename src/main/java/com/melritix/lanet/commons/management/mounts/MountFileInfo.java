package com.melritix.lanet.commons.management.mounts;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.util.Objects;

/**
 * Encapsulates directory of the mount path and whether the mount is of long term data type
 * <p>
 * NOTE :
 * mountDirectory - path to the mount. This is analogous to getMount from MountInfo<br/>
 * isLongTermStore - is this mount long term storage. This is analogous to getType from MountInfo
 */
public class MountFileInfo
{
    /**
     * Fields are package-private and not final, so code in this package can change them after
     * construction. That would alter equals and hashCode for instances already held in hash
     * collections.
     */
    File mountDirectory;
    boolean isLongTermStore;

    /**
     * Creates an instance of mount
     * @param mountDirectory directory of the mount path
     * @param isLongTermStore is this mount long term storage
     */
    public MountFileInfo(File mountDirectory, boolean isLongTermStore)
    {
        ValidationUtils.checkNull(mountDirectory);

        this.mountDirectory = mountDirectory;
        this.isLongTermStore = isLongTermStore;
    }

    public File getMountDirectory()
    {
        return mountDirectory;
    }

    public boolean isLongTermStore()
    {
        return isLongTermStore;
    }

    @Override
    public boolean equals(Object object)
    {
        if(object == null)
        {
            return false;
        }
        // Comparing with getClass means a subclass instance never equals a plain MountFileInfo.
        if(getClass() != object.getClass())
        {
            return false;
        }

        MountFileInfo mountFileInfo = (MountFileInfo) object;
        return Objects.equals(this.mountDirectory, mountFileInfo.mountDirectory)
                &&
                Objects.equals(this.isLongTermStore, mountFileInfo.isLongTermStore);
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals; keep them in step.
        return Objects.hash(mountDirectory, isLongTermStore);
    }
}
