package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Flow size range filter that keeps a separate min/max pair for each FlowSizeType. The size
 * getters and setters only touch the pair of the current type. A default filter holds a pair for
 * RATE only, and other types get one when first selected through setFlowSizeType.
 */
public class FlowSizeFilter implements Serializable
{
    /**
     * Defines the different types for which flow traffic can be displayed.
     */
    public static enum FlowSizeType implements Labeled
    {
        /**
         * RATE and BYTE_COUNT take Math.round of a float, which yields the int 4294967 widened to
         * long. PACKETS unboxes 4294967295. Their digit counts, 7 and 10, also set the text field
         * pattern length.
         */
        RATE("Rate", "Kbps", Math.round(4.294967E06F)), BYTE_COUNT("Bytes", "KB", Math.round(4.294967E06F)), PACKETS("Packets", "Packets", Long.valueOf(0x00000000FFFFFFFFL));
        private static final Map<String, FlowSizeType> displayNameToEnumMap = new HashMap<String, FlowSizeFilter.FlowSizeType>();

        /**
         * The map is filled here rather than in the constructor because enum constructors may not
         * refer to static fields. The constants are built before this block runs.
         */
        static
        {
            for (final FlowSizeType flowSizeType : values())
            {
                displayNameToEnumMap.put(flowSizeType.getDisplayName(), flowSizeType);
            }
        }

        private final String  displayName;
        private final String  measurementLabel;
       
        private final long  maximumSize;
        private final Pattern textFieldFormat;

        FlowSizeType(final String displayName, final String measurementLabel, final long maximumSize)
        {
            this.displayName = displayName;
            this.measurementLabel = measurementLabel;
            
            this.maximumSize = maximumSize;
            // Allows only digits, up to as many as the maximum has: "[[0-9]]{0,10}" for PACKETS
            // and "[[0-9]]{0,7}" for RATE. The empty string matches.
            this.textFieldFormat = Pattern.compile("[[0-9]]{0," + String.valueOf(maximumSize).length() + "}");
        }

        /**
         * Returns the human readable string of the FlowSizeType.
         */
        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        /**
         * Returns the human readable label of the units for the Flow size type.
         */
        public String getMeasurementLabel()
        {
            return measurementLabel;
        }

        /**
         * Returns the maximum acceptable input amount when filtering for this Flow size type.
         */
        public long getMaximumSize()
        {
            return maximumSize;
        }

        /**
         * The text field input format that is allowed when filtering by this Flow size type.
         */
        public Pattern getTextFieldFormat()
        {
            return textFieldFormat;
        }

       

        /**
         * Gets the corresponding FlowSizeType given a displayName from #getDisplayName().
         * 
         * @param displayName
         *            The returned value from using getDisplayName()
         * 
         * @return The relative FlowSizeType if found, otherwise null, but won't be null if using a value from getDisplayName().
         */
        public static FlowSizeType getEnumFromDisplayName(final String displayName)
        {
            // Null or empty names throw before the lookup. Any other unknown name gives null.
            if (displayName == null)
                throw new IllegalArgumentException("displayName is null");
            if ("".equals(displayName))
                throw new IllegalArgumentException("displayName is an empty string");

            return displayNameToEnumMap.get(displayName);
        }
    }

    /**
     * FlowSizeFilterSettings represents the range of minimum and maximum flow sizes to apply when filtering flows. The parsed sizes are cached, a cached value of -1 means the string has not been parsed yet.
     */
    public static class FlowSizeFilterSettings implements Serializable
    {
        /**
         * -1 marks a size not yet parsed. The field is volatile, so a value cached by one thread's
         * getter is visible to other threads. The strings are not volatile.
         */
        private volatile long   minSize       = -1;
        private String minSizeString = "0";

        private volatile long   maxSize       = -1;
        /**
         * The default upper bound is RATE's maximum, "4294967", whatever type these settings are
         * later used for.
         */
        private String maxSizeString = Long.toString(FlowSizeType.RATE.getMaximumSize());

        private FlowSizeFilterSettings()
        {
            super();
        }

        private FlowSizeFilterSettings(final String minSizeString, final String maxSizeString)
        {
            super();
            setMinSizeString(minSizeString);
            setMaxSizeString(maxSizeString);
        }

        public static FlowSizeFilterSettings newInstance()
        {
            return new FlowSizeFilterSettings();
        }

        public static FlowSizeFilterSettings newInstance(final String minSizeString, final String maxSizeString)
        {
            return new FlowSizeFilterSettings(minSizeString, maxSizeString);
        }

        /**
         * Parses lazily and caches the result. An empty string returns 0 and caches nothing. A
         * string that fails to parse, null included, logs an error and returns 0 on every call. A
         * negative parsed value is returned but is parsed again next time, because the cache
         * treats anything below 0 as unparsed.
         */
        public long getMaxSize()
        {
            if (maxSize < 0)
            {
                long _maxSize = 0;
                if (!"".equals(maxSizeString))
                {
                    try
                    {
                        _maxSize = Long.parseLong(maxSizeString);
                        maxSize = _maxSize;
                    }
                    catch (final NumberFormatException nfe)
                    {
                        maxSize = -1;
                        _maxSize = 0;
                        LOGGER.error("Could not parse maxSizeString", nfe);
                    }
                }
                return _maxSize;
            }
            else
            {
                return maxSize;
            }
        }

        /**
         * Gets the maximum allowed flow size as a string, can be an empty string to denote no upper bound.
         */
        public String getMaxSizeString()
        {
            return maxSizeString;
        }

        /**
         * Modifies the maximum allowed flow size. Can be any cleared string, empty string, or parseable long string
         * 
         * @param maxSizeString
         *            An empty string or a Long#parseLong(String) parseable string
         */
        public void setMaxSizeString(final String maxSizeString)
        {
            // The cache is reset so the next getMaxSize parses the new string.
            maxSize = -1;
            this.maxSizeString = maxSizeString;
        }

        public long getMinSize()
        {
            if (minSize < 0)
            {
                long _minSize = 0;
                if (!"".equals(minSizeString))
                {
                    try
                    {
                        _minSize = Long.parseLong(minSizeString);
                        minSize = _minSize;
                    }
                    catch (final NumberFormatException nfe)
                    {
                        minSize = -1;
                        _minSize = 0;
                        LOGGER.error("Could not parse minSizeString", nfe);
                    }
                }

                return _minSize;
            }
            else
            {
                return minSize;
            }
        }

        /**
         * Gets the minimum allowed flow size as a string, can be an empty string to denote no lower bound.
         */
        public String getMinSizeString()
        {
            return minSizeString;
        }

        /**
         * Modifies the minimum allowed flow size. Can be any cleared string, empty string, or parseable long string
         * 
         * @param minSizeString
         *            An empty string or a Long#parseLong(String) parseable string
         */
        public void setMinSizeString(final String minSizeString)
        {
            minSize = -1;
            this.minSizeString = minSizeString;
        }

        /**
         * Compares parsed sizes, not strings, so "" equals "0" and "7" equals "007".
         */
        @Override
        public boolean equals(final Object obj)
        {
            if (obj == null || !getClass().equals(obj.getClass()))
            {
                return false;
            }
            else
            {
                final FlowSizeFilterSettings other = (FlowSizeFilterSettings) obj;
                return (getMinSize() == other.getMinSize() && getMaxSize() == other.getMaxSize());
            }
        }

        @Override
        public int hashCode()
        {
            int hash = 3;
            final long min = getMinSize();
            final long max = getMaxSize();
            hash = 73 * hash + (int) (min ^ (min >>> 32));
            hash = 73 * hash + (int) (max ^ (max >>> 32));
            return hash;
        }
    }

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Selects the settings the size accessors use. It is volatile, so a type change is visible
     * across threads.
     */
    private volatile FlowSizeType                                 flowSizeType      = FlowSizeType.RATE;
    /**
     * EnumMap from type to settings. The current type must map to non-null settings, since the
     * size accessors dereference its entry without a check. A null value can arrive through
     * setFlowSizeSettings or a copy.
     */
    private Map<FlowSizeType, FlowSizeFilterSettings> flowSizeFilterMap = new EnumMap<FlowSizeType, FlowSizeFilter.FlowSizeFilterSettings>(FlowSizeType.class);

    private FlowSizeFilter()
    {
        super();

        flowSizeFilterMap.put(flowSizeType, FlowSizeFilterSettings.newInstance());
    }

    private FlowSizeFilter(final FlowSizeType flowSizeType, final String minSizeString, final String maxSizeString)
    {
        super();
        if (flowSizeType == null)
            throw new IllegalArgumentException("flowSizeType is null");

        this.flowSizeType = flowSizeType;
        // Only the given type gets settings. Other types get theirs when first selected.
        flowSizeFilterMap.put(this.flowSizeType, FlowSizeFilterSettings.newInstance(minSizeString, maxSizeString));
    }

    /**
     * Initializes a new instance of the FlowSizeFilter that has default settings for the rate flow size type.
     */
    public static FlowSizeFilter newInstance()
    {
        return new FlowSizeFilter();
    }

    /**
     * Initializes a new instance of the FlowSizeFilter that has the specified settings.
     *
     * @param flowSizeType
     *            The flow size type for the specified min and max sizes. Cannot be null.
     * @param minSizeString
     *            The minimum allowed flow size as a string, can be an empty string to denote no lower bound. If the string isn't an empty string, it must be parseable to a long via Long#parseLong(minSizeString)
     * @param maxSizeString
     *            The maximum allowed flow size as a string, can be an empty string to denote no upper bound. If the string isn't an empty string, it must be parseable to a long via Long#parseLong(maxSizeString).
     *
     * @throws IllegalArgumentException
     *             if the specified flow size type is null
     */
    public static FlowSizeFilter newInstance(final FlowSizeType flowSizeType, final String minSizeString, final String maxSizeString)
    {
        return new FlowSizeFilter(flowSizeType, minSizeString, maxSizeString);
    }

    /**
     * Initializes a new instance of FlowSizeFilter that has the same settings as the specified FlowSizeFilter.
     *
     * @param flowSizeFilter
     *            Another FlowSizeFilter object that will be used to initialize the new instance.
     *
     * @throws IllegalArgumentException
     *             if the specified parameters are null
     */
    public static FlowSizeFilter newInstance(final FlowSizeFilter flowSizeFilter)
    {
        if (flowSizeFilter == null)
            throw new IllegalArgumentException("flowSizeFilter is null");

        final FlowSizeFilter flowSizeFilterCopy = new FlowSizeFilter();

        // Each type's settings are copied as new objects built from their strings, so the copy
        // shares no settings object with the source and its parsed caches start empty. Null
        // entries are copied as null, which replaces the default RATE entry when the source has
        // none.
        for (final FlowSizeType flowSizeType : FlowSizeType.values())
        {
            final FlowSizeFilterSettings flowSizeSettings = flowSizeFilter.getFlowSizeSettings(flowSizeType);
            if (flowSizeSettings != null)
            {
                flowSizeFilterCopy.setFlowSizeSettings(flowSizeType, FlowSizeFilterSettings.newInstance(flowSizeSettings.getMinSizeString(), flowSizeSettings.getMaxSizeString()));
            }
            else
            {
                flowSizeFilterCopy.setFlowSizeSettings(flowSizeType, null);
            }
        }

        // Must come after the loop. setFlowSizeType creates default settings when the current
        // type's entry is null, and the loop may just have stored null there.
        flowSizeFilterCopy.setFlowSizeType(flowSizeFilter.getFlowSizeType());

        return flowSizeFilterCopy;
    }

    /**
     * Gets the flow size type to filter, minSize and maxSize are in the units of this flow size type. Values default to FlowSizeType.RATE.
     */
    public FlowSizeType getFlowSizeType()
    {
        return flowSizeType;
    }

    /**
     * Sets the flow size type to filter, minSize and maxSize are in the units of this flow size type. This property modifies the behavior of how getters and setters behave. For example, calling #setMinSizeString(String minSizeString) after a change of Flow size type, will only affect the value of the new flow size type, previously set values can be retrieved by first setting the flow size type back to the previous value.
     */
    public void setFlowSizeType(final FlowSizeType flowSizeType)
    {
        ValidationUtils.checkNull(flowSizeType);

        this.flowSizeType = flowSizeType;

        // A type selected for the first time gets min "0" and its own maximum, e.g. "4294967295"
        // for PACKETS. Existing settings are kept untouched.
        if (flowSizeFilterMap.get(this.flowSizeType) == null)
        {
            flowSizeFilterMap.put(this.flowSizeType, FlowSizeFilterSettings.newInstance("0", String.valueOf(this.flowSizeType.getMaximumSize())));
        }
    }

    /**
     * Gets the maximum allowed flow size associated with the current flow size type, or 0 if the max size string is empty or cannot be parsed.
     */
    public long getMaxSize()
    {
        return flowSizeFilterMap.get(flowSizeType).getMaxSize();
    }

    /**
     * Returns the current max size string of the current flow size type, can be an empty string to represent no upper bound.
     */
    public String getMaxSizeString()
    {
        return flowSizeFilterMap.get(flowSizeType).getMaxSizeString();
    }

    /**
     * Sets the max size string for the current flow size type. After this operation is performed, #getMaxSizeString() returns the string that is passed to this method. Values of other flow size types are kept and can be retrieved after calling #setFlowSizeType(FlowSizeType flowSizeType).
     * 
     * @param maxSizeString
     *            An empty string or a parseable long string, this value is now the value returned from #getMaxSizeString()
     */
    public void setMaxSizeString(final String maxSizeString)
    {
        flowSizeFilterMap.get(flowSizeType).setMaxSizeString(maxSizeString);
    }

    /**
     * Gets the minimum allowed flow size associated with the current flow size type, or 0 if the min size string is empty or cannot be parsed.
     */
    public long getMinSize()
    {
        return flowSizeFilterMap.get(flowSizeType).getMinSize();
    }

    /**
     * Returns the current minimum size string of the current flow size type, can be an empty string to represent no lower bound. Values of other flow size types can be retrieved after calling #setFlowSizeType(FlowSizeType flowSizeType).
     */
    public String getMinSizeString()
    {
        return flowSizeFilterMap.get(flowSizeType).getMinSizeString();
    }

    /**
     * Sets the min size string for the current flow size type. After this operation is performed, #getMinSizeString() returns the string that is passed to this method.
     * 
     * @param minSizeString
     *            An empty string or a parseable long string, this value is now the value returned from #getMinSizeString()
     */
    public void setMinSizeString(final String minSizeString)
    {
        flowSizeFilterMap.get(flowSizeType).setMinSizeString(minSizeString);
    }   

    public FlowSizeFilterSettings getFlowSizeSettings(final FlowSizeType flowSizeType)
    {
        return flowSizeFilterMap.get(flowSizeType);
    }

    public void setFlowSizeSettings(final FlowSizeType flowSizeType, final FlowSizeFilterSettings flowSizeSettings)
    {
        flowSizeFilterMap.put(flowSizeType, flowSizeSettings);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == null || !getClass().equals(obj.getClass()))
        {
            return false;
        }
        else
        {
            final FlowSizeFilter other = (FlowSizeFilter) obj;
            // Current types must match. After that, every type's settings must be both null or
            // equal, so ranges stored for types not currently selected also count.
            if (!flowSizeType.equals(other.getFlowSizeType()))
                return false;

            for (final FlowSizeType flowSizeType : FlowSizeType.values())
            {
                final FlowSizeFilterSettings flowSizeSettings1 = getFlowSizeSettings(flowSizeType);
                final FlowSizeFilterSettings flowSizeSettings2 = other.getFlowSizeSettings(flowSizeType);

                if ((flowSizeSettings1 != null && flowSizeSettings2 == null) || (flowSizeSettings1 == null && flowSizeSettings2 != null)
                        || (flowSizeSettings1 != null && flowSizeSettings2 != null && !flowSizeSettings1.equals(flowSizeSettings2)))
                {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public int hashCode()
    {
        int hash = 5;
        hash = 29 * hash + (flowSizeType != null ? flowSizeType.hashCode() : 0);
        hash = 29 * hash + (flowSizeFilterMap != null ? flowSizeFilterMap.hashCode() : 0);
        return hash;
    }

    /**
     * Determines whether the specified text length and characters are allowed for the specified flow size type. Empty strings are allowed. If the text string is null, this will return false.
     * 
     * @param flowSizeType
     *            A non null flow size type that will be used to provide rules for checking the format and characters of the string.
     * @param text
     *            The text that will be checked for length and correct format of numeric type.
     *
     * @return True if the text length is equal to or less than the expected text field length of the flow size type, and if all its characters match the expected regular expression of the text field. False, if the text is null, or if it does not match.
     *
     * @throws IllegalArgumentException
     *             if the flowSizeType is null
     */
    public static boolean validateFlowSizeTextFieldCharacters(final FlowSizeType flowSizeType, final String text)
    {
        ValidationUtils.checkNull(flowSizeType);

        if (text == null)
        {
            return false;
        }
        else
        {
            // matches must cover the whole string, so "12a" and " 12" fail while "" passes.
            return text.matches(flowSizeType.getTextFieldFormat().toString());
        }

    }

    /**
     * Parses the specified text to a long value of the flow size type, and determines whether the parsed value is within the acceptable values for the specified flow size type. If the specified text is empty, or is null this method will return -1.
     * 
     * @param flowSizeType
     *            A non null flow size type that will be used to provide rules for checking the format and characters of the string.
     * @param text
     *            The text that will be parsed to a long value and checked for correct length and correct format of numeric type.
     * 
     * @return -1, if the specified text is null or empty, or if the text cannot be parsed to a long, or if the long value is bigger than the maximum value allowed for the specified flow size type. Otherwise, the long value that can be represented by the specified text is returned.
     * 
     * @throws IllegalArgumentException
     *             if the flowSizeType is null
     */
    public static long validateFlowSizeTextFieldFormat(final FlowSizeType flowSizeType, final String text)
    {
        ValidationUtils.checkNull(flowSizeType);

        if (text == null)
        {
            return -1;
        }
        else if (validateFlowSizeTextFieldCharacters(flowSizeType, text) && !"".equals(text.trim()))
        {
            try
            {
                final long flowSize = Long.parseLong(text.trim());

                if (flowSize > flowSizeType.getMaximumSize())
                    return -1;

                return flowSize;
            }
            catch (final Exception e)
            {
                LOGGER.debug("Flow size ({}) could not be parsed to a long", text);
                return -1;
            }
        }
        else
        {
            return -1;
        }
    }

    /**
     * Returns an entry string of the specified flow size filter, containing the minimum and maximum sizes and the measurement label of its current flow size type.
     */
    public static String getEntryString(final FlowSizeFilter flowSizeFilter)
    {
        if (flowSizeFilter == null)
            throw new IllegalArgumentException("flowSizeFilter is null");

        final StringBuilder result = new StringBuilder();
        // A default filter gives "Flow Size=0-4294967 Kbps". Empty or unparseable strings show as
        // 0.
        result.append("Flow Size=");
        result.append(flowSizeFilter.getMinSize()).append("-").append(flowSizeFilter.getMaxSize());
        result.append(" ").append(flowSizeFilter.getFlowSizeType().getMeasurementLabel());
        return result.toString();
    }
}
