package com.melritix.lanet.netflow.filters.display.components.model;

/**
 * Allows an implementer to specify the logical matching, ie, conjunction or
 * disjunction, between a set of source values and a set of destination values.
 *
 * @param <V> value type for a source or destination value
 */
public interface SourceDestinationMatchingFilter<V> extends ResolvedSourceDestinationMatchingFilter<V>
{
    /**
     * Gets the match types that are supported by this filter.
     * @return Match types that are supported by this filter.
     */
    public SourceDestinationMatchTypeDefinition getMatchTypes();

    /**
     * Sets the match type for this matching filter. The match type must be one of
     * the match types that is supported by this filter.
     * @param matchType Match type supported by this filter
     */
    public void setMatchType(SourceDestinationMatchType matchType);

    /**
     * Gets the source value, that has been set or will be set after the Filter is submitted,
     * as a valid filter expression string. If a source
     * value has never been set, or the string to set the source value to was
     * invalid, the source value string might have a length of zero.
     * 
     * @return source value, as a filter expression string
     */
    public String getSourceValuesString();

    /**
     * Sets the source value, as a filter expression String, for this matching filter.
     * If the source value String is null, the source value will be cleared.
     * @param sourceValueString String containing a valid filter expression
     */
    public void setSourceValuesString(String sourceValueString);

    /**
     * Sets the source value, as a filter expression String, for this matching filter.
     * Whether the filter is notified of the change depends on the second argument.
     * If the source value String is null, the source value will be cleared. 
     *
     * @param sourceValueString String containing a valid filter expression
     * @param updateFilterIfChanged If true, the filter will be notified of any source values change
     */
    public void setSourceValuesString(String sourceValueString, boolean updateFilterIfChanged);

    /**
     * Indicates whether parsing the source value String failed when it was last
     * parsed, which may have occurred when the setSourceValuesString method was called.
     *
     * This is useful for displaying graphical feedback, such as turning the
     * background of a text field red once the user has entered an invalid value.
     *
     * @return true if parsing failed the last time it was done, false otherwise
     */
    public boolean didSourceValuesStringParsingFail();

    /**
     * Gets a Web 2.0-style string representation of the current source value string.
     * 
     * @return String for display in GUI field
     */
    public String getSourceValuesDisplayString();

    /**
     * Gets the destination values, as a valid filter expression string. 
     * If a destination value has never been set, or the string to
     * set the destination value to was invalid, the destination values string might
     * have a length of zero.
     *
     * @return destination values, as a string
     */
    public String getDestinationValuesString();

    /**
     * Sets the destination value for this matching filter. If the destination value String
     * is null, the destination value will be cleared.
     * @param destinationValueString String containing a valid filter expression
     */
    public void setDestinationValuesString(String destinationValueString);

    /**
     * Sets the destination value for this matching filter.
     * Whether the filter is notified of the change depends on the second argument.
     * If the destination value String is null, the destination value will be cleared.
     * 
     * @param destinationValueString String containing a valid filter expression
     * @param updateFilterIfChanged If true, the filter will be notified of any destination values change
     */
    public void setDestinationValuesString(String destinationValueString,
            boolean updateFilterIfChanged);

    /**
     * Indicates whether parsing the destination string failed when it was last
     * parsed, which may have occurred when the setDestinationValuesString method was called.
     *
     * This is useful for displaying graphical feedback, such as turning the
     * background of a text field red once the user has entered an invalid value.
     *
     * @return true if parsing failed the last time it was done, false otherwise
     */
    public boolean didDestinationValuesStringParsingFail();

    /**
     * Gets a Web 2.0-style string representation of the current destination
     * value string.
     *
     * @return String for display in GUI field
     */
    public String getDestinationValuesDisplayString();

    /**
     * Gets a Web 2.0-style string representation of the source and
     * destination strings.
     * @return String containing the source and destination strings, for display in the GUI
     */
    public String getCombinedSourceDestinationDisplayString();
}
