/*
 * Mutable holder of the inputs passed to each Test: serial-number data, router and switch model
 * caps, and an editing flag. The two serial-number fields are read and written under the instance
 * lock, while the caps and the flag are plain unsynchronized fields, so only the serial-number
 * accessors are guarded for use across threads.
 */
package com.melritix.lanet.commons.core.tests;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;

import java.util.List;

public class TestParameters
{
    private String originalSerialNumber;
    /**
     * Starts as an empty immutable list, so before any setter call the getter returns an empty
     * list rather than null.
     */
    private ImmutableList<String> existingSerialNumbers = CollectionUtils.emptyImmutableList();
    /**
     * Both model caps default to 1000000 until a setter replaces them; no range check is applied
     * to the values set.
     */
    private int maxSwitchModelSupported = 1000000;
    private int maxRouterModelSupported = 1000000;
    private boolean editingDevice = false;

    public synchronized void setOriginalSerialNumber(String originalSerialNumber)
    {
        this.originalSerialNumber = originalSerialNumber;
    }

    public synchronized String getOriginalSerialNumber()
    {
        return originalSerialNumber;
    }

    public synchronized void setExistingSerialNumbers(List<String> existingSerialNumbers)
    {
        // The stored list is converted through CollectionUtils.toImmutableList, and the getter
        // returns that converted list, not the caller's list.
        this.existingSerialNumbers = CollectionUtils.toImmutableList(existingSerialNumbers);
    }

    public synchronized List<String> getExistingSerialNumbers()
    {
        return existingSerialNumbers;
    }

    public int getMaxRouterModelSupported()
    {
        return maxRouterModelSupported;
    }

    public void setMaxRouterModelSupported(int maxRouterModelSupported)
    {
        this.maxRouterModelSupported = maxRouterModelSupported;
    }

    public int getMaxSwitchModelSupported()
    {
        return maxSwitchModelSupported;
    }

    public void setMaxSwitchModelSupported(int maxSwitchModelSupported)
    {
        this.maxSwitchModelSupported = maxSwitchModelSupported;
    }

    public boolean isEditingDevice()
    {
        return editingDevice;
    }

    public void setIsEditingDevice(boolean editing)
    {
        editingDevice = editing;
    }
}
