package com.melritix.lanet.netflow.filters.display.components.model;

import java.util.List;

/**
 * Represents a filter component that can take multiple values.
 *
 * @param <V> the type of value that can be entered
 */
public interface ValuesFilter<V>
{
    /**
     * Gets the filter values, as a valid filter expression string. If a value has never been set, or the
     * string to
     * set the values to was invalid, the values string might have
     * a length of zero.
     *
     * @return values, as a filter string
     */
    String getValuesString();

    /**
     * Gets a Web 2.0-style string representation of the current values string, for display in a
     * GUI component.
     *
     * @return Web 2.0-style string representation of the current values string
     */
    String getValuesDisplayString();

    /**
     * Sets the values for this filter. If the values String is null, the values will
     * be cleared.
     * @param sourceValueString String containing a valid filter expression
     */
    void setValuesString(String sourceValueString);

    /**
     * Sets the filter component values to those specified by the specified String. Whether the
     * filter component should be notified if the specified string is successfully applied
     * (ie, changes the actual values) depends on the second argument.
     *
     * If the values String is null, the values will
     * be cleared.
     * @param valuesString String containing a valid filter expression
     * @param updateFilterIfChanged If true, the filter will be notified of any values change
     */
    void setValuesString(String valuesString, boolean updateFilterIfChanged);

    /**
     * Parses a String containing one or more values separated by a conjunction, and returns a list
     * containing the parsed values, in the same order as in the String.
     *
     * Parsing a values string with this method does not change the values that
     * are set for this filter.
     *
     * @param valuesString String to parse
     * @return List of parsed values
     */
    List<V> parseStringToValuesList(String valuesString);

    /**
     * Gets the filter values, as a list.
     *
     * @return the filter values
     */
    List<V> getValuesList();


    /**
     * Indicates whether a parse of the values String failed when a parse recently occurred.
     *
     * This is useful for displaying graphical feedback, such as turning the
     * background of a text field red once the user has entered an invalid value.
     *
     * @return true if parsing failed the last time it was done, false otherwise
     */
    boolean didValuesStringParsingFail();

    /**
     * Assembles a filter expression string from a list of values. This is the opposite of parseStringToValuesList.
     * @param valuesList values whose corresponding filter expression should be created
     * @return a filter expression string created from the specified values list
     */
    String parseValuesListToString(List<V> valuesList);
}
