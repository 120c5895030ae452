package com.melritix.lanet.netflow.filters.display.components.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Specifies how source and destination values are matched for a source-destination comparison filter.
 */
public enum SourceDestinationMatchType
{
    ANY("%s"),
    SOURCE_OR_DESTINATION("Src OR Dst=%s"),
    SOURCE("(Src=%s) AND (Dst=Any)"),
    DESTINATION("(Src=Any) AND (Dst=%s)"),
    SOURCE_AND_DESTINATION("(Src=%s) AND (Dst=%s)"),
    /**
     * Callers must pass as many arguments as the format has %s markers: four for the bidirectional
     * form, two for SOURCE_AND_DESTINATION, one for the others. For example, String.format on
     * SOURCE's format with "10" gives "(Src=10) AND (Dst=Any)".
     */
    SOURCE_AND_DESTINATION_BIDIRECTIONAL("((Src=%s) AND (Dst=%s)) OR ((Src=%s) AND (Dst=%s))");

    private final static Map<String, SourceDestinationMatchType> stringToEnumMap = new HashMap<String, SourceDestinationMatchType>();

    static
    {
        for (SourceDestinationMatchType sourceDestinationMatchType : SourceDestinationMatchType.values())
        {
            // Keys are toString() values, which are the constant names because toString is not
            // overridden. getEnumFromString("SOURCE") therefore returns SOURCE, and an unknown or
            // null string returns null.
            stringToEnumMap.put(sourceDestinationMatchType.toString(), sourceDestinationMatchType);
        }
    }

    private final String formatString;

    SourceDestinationMatchType(String formatString)
    {
        this.formatString = formatString;
    }

    /**
     * Gets a format string that can be used to convert this match type, and a pair of source and 
     * destination values, into a filter expression.
     * @return Format string
     */
    public String getFormatString()
    {
        return formatString;
    }

    /**
     * Gets the source-destination match constraint that matches the specified String.
     * This is like SourceDestinationMatchType.valueOf(...), but returns null for an unknown String.
     *
     * @param str Description to use to get enum value for
     * @return An enum constant that matches the specified String, or null if there is none
     */
    public static SourceDestinationMatchType getEnumFromString(String str)
    {
        return stringToEnumMap.get(str);
    }
}
