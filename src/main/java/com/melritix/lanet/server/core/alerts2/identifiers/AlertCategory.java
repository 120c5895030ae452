/*
 * Groups alert identifiers into named categories, each tied to a data source. Categories can be
 * looked up by display name regardless of case.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.function.Function;

public enum AlertCategory
{
    TEST("Test", DataSource.LIVE_NX),
    DEVICE_INTERFACE("Device, Interface", DataSource.LIVE_NX),
    NETWORK("Network", DataSource.LIVE_NX),
    APPLICATION("Application", DataSource.LIVE_NX),
    SYSTEM("System", DataSource.LIVE_NX),
    VMANAGE("vManage Alarms", DataSource.VMANAGE);

    /**
     * Keys are the display names lowercased, built once when the enum class loads. The display
     * names are distinct, so no key collides.
     */
    private static final ImmutableMap<String, AlertCategory> NAME_TO_ENUM_MAP =
        Arrays.stream(values()).collect(
            ImmutableCollectors.toImmutableMap(e -> e.displayName.toLowerCase(), Function.identity()));

    private final String displayName;
    private final DataSource source;

    AlertCategory(final String displayName, final DataSource source)
    {
        this.displayName = displayName;
        this.source = source;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public DataSource getSource()
    {
        return source;
    }

    /**
     * The input is lowercased before lookup, so "network", "Network" and "NETWORK" all give
     * NETWORK. An empty name is rejected by the validation.
     */
    public static AlertCategory getEnumFromName(final String displayName)
    {
        ValidationUtils.checkEmptyString(displayName);
        return NAME_TO_ENUM_MAP.get(displayName.toLowerCase());
    }
}
