/*
 * Lists the fields that QoS results can be sorted by. Each constant carries the readable label
 * that getDisplayName returns.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.util.Labeled;

public enum QosSortBy implements Labeled
{
    AVG_PERCENT("Avg %"),
    INPUT_BW("Input Bandwidth"),
    OUTPUT_BW("Output Bandwidth"),
    INPUT_DROPS("Input Drops"),
    OUTPUT_DROPS("Output Drops"),
    NAME("Name");

    private final String displayName;

    private QosSortBy(String displayName)
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
