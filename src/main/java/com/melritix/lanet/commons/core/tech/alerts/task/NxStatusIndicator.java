/*
 * A named counter: an indicator id and display name, both passed to ValidationUtils.checkNull,
 * plus an int count, held in final fields as a serializable value.
 */
package com.melritix.lanet.commons.core.tech.alerts.task;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class NxStatusIndicator implements Serializable
{
    private final String indicatorId;
    private final String displayName;
    /**
     * Not range-checked; any int, including zero or negative, is kept.
     */
    private final int count;

    public NxStatusIndicator(String indicatorId, String displayName, int count)
    {
        ValidationUtils.checkNull(indicatorId);
        ValidationUtils.checkNull(displayName);
        this.indicatorId = indicatorId;
        this.displayName = displayName;
        this.count = count;
    }

    public String getIndicatorId()
    {
        return indicatorId;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public int getCount()
    {
        return count;
    }

    @Override
    public String toString()
    {
        // Single-line form listing all three fields.
        return "NxStatusIndicator [indicatorId=" + indicatorId + ", displayName=" + displayName + ", count=" + count + "]";
    }
}
