package com.melritix.lanet.common.core.status;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

/**
 * This enumeration defines the various positive and negative indicators
 * which are used to describe the status of a network entity (such as a device or a site)
 *
 */
public enum EntityStatusIndicator implements Labeled, Comparable<EntityStatusIndicator>
{
    /**
     * A status indicator that denotes a particular network entity does not support statuses
     */
    NOT_APPLICABLE("N/A"),

    /**
     * A status indicator that denotes polling is disabled on a particular network entity (i.e. device or collection of devices)
     */
    POLLING_DISABLED("Polling Disabled"),

    /**
     * The status indicator representative of an overall positive status.
     */
    GOOD("Good"),

    /**
     * A status indicator that denotes a possible issue with a particular network entity.
     */
    WARNING("Warning"),

    /**
     * The status for an unhealthy entity.
     */
    CRITICAL("Critical");

    /**
     * The declaration order of the constants fixes the natural ordering used by compareTo, from
     * NOT_APPLICABLE lowest to CRITICAL highest. Reordering them changes every status comparison
     * and sort.
     */
    private final String displayName;

    /**
     * Creates a new instance
     *
     * @param displayName
     *      the display name for the enum value
     */
    private EntityStatusIndicator(final String displayName)
    {
        // Every constant must supply a display name, which getDisplayName returns unchanged.
        ValidationUtils.checkNull(displayName);
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
