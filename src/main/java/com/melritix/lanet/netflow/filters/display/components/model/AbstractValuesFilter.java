package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Provides the abstract functionality that any values filter should provide.
 * @param <V> The type of value this filter filters on.
 */
public abstract class AbstractValuesFilter<V> implements ValuesFilter<V>, Serializable {
	/** The string of values like the user would enter it. */
	private String valuesString = "";
	
	/** This tracks if parsing the values string returned null */
	protected volatile boolean valuesParsingFailed = false;

	/** The values to compare instances against. */
	private volatile List<V> valuesList = null;
	
	
	/**
	 * Constructs an AbstractValuesFilter.
	 */
	public AbstractValuesFilter() {
		super();
	}
	
	
	/**
	 * Called by sub-class filters to initialize the parent filter object.
	 *
	 * @param valuesString The values string to initialize with.
	 * This indicates valuesList should be regenerated based on
	 * the passed in valuesString.
	 * @throws IllegalArgumentException If valuesString is null.
	 */
	public AbstractValuesFilter(String valuesString) {
		super();
		ValidationUtils.checkNull(valuesString);
		// The constructor does not parse. valuesList stays null until getValuesList is first
		// called.
		this.valuesString = valuesString;
	}
	
	
	/**
	 * @return The values string like the user would enter it.
	 */
	@Override
	public String getValuesString() {
		return valuesString;
	}
	
	
	/**
	 * Sets the values string.
	 * @param valuesString The values string to set.
	 * @throws IllegalArgumentException If valuesString is null.
	 */
	@Override
	public void setValuesString(String valuesString) {
		ValidationUtils.checkNull(valuesString);
		// The cached list and the failure flag are reset before the new string is stored, so the
		// getValuesList call below parses the new string rather than returning stale results.
		this.valuesList = null;
		valuesParsingFailed = false;
		this.valuesString = valuesString;
		
		// Try to get the parsed values.
		getValuesList();
	}
	
	
	@Override
	public void setValuesString(String valuesString, boolean parseableString) {
		ValidationUtils.checkNull(valuesString);
		this.valuesList = null;
		// Passing false marks parsing as failed, so the parser is never called for this string.
		// Passing true defers parsing to the first getValuesList call.
		valuesParsingFailed = !parseableString;
		this.valuesString = valuesString;
	}
	
	
	/**
	 * If a subclass extends this class, this method specifies how to parse
	 * the values string. This call need not update any member variables of
	 * the subclass instance. If parsing failed, it should simply return
	 * <code>null</code>. If there is nothing to parse from the input string,
	 * then an empty <code>List</code> should be returned.
	 * @param valuesString The String to parse.
	 * @return The parsed values or <code>null</code> If there is a problem
	 * parsing the values string.
	 */
	@Override
	public abstract List<V> parseStringToValuesList(String valuesString);
	
	




	/**
	 * Note that this re-parses the input string if it can from the valuesString
	 * that was set.
	 * @return The list of values this instance represents.
	 */
	@Override
	public List<V> getValuesList() {
		// A successful parse is cached as an unmodifiable view, so callers cannot change it. On
		// failure the empty list looks the same as a string that parsed to no values; only
		// didValuesStringParsingFail tells the two apart.
		if(valuesList == null) {
			if(!valuesParsingFailed) {
				List<V> parsedList = parseStringToValuesList(valuesString);
				if(parsedList != null) {
					this.valuesList = Collections.unmodifiableList(parsedList);
					return valuesList;
				} else {
					// There was a parsing failure, so return an empty list
					// so we don't try to parse again.
					valuesParsingFailed = true;
					return Collections.EMPTY_LIST;
				}
			} else {
				// Never bother to parse it again if there was a parsing failure,
				// but return an empty list rather than a null.
				return Collections.EMPTY_LIST;
			}
		} else {
			return valuesList;
		}
	}
	
	
	/**
	 * @return <code>true</code> if parsing the values string failed.
	 */
	@Override
	public boolean didValuesStringParsingFail() {
		return valuesParsingFailed;
	}
	

	/**
	 * If a subclass extends this class, this method specifies how to represent
	 * the list of values as a string. If the given list is <code>null</code>,
	 * or if there are no values in the given list, then return <code>""</code>.
	 * @param valuesList The List to parse.
	 * @return The values string to set resulting from the given values list.
	 */
	@Override
	public abstract String parseValuesListToString(List<V> valuesList);

	
	/**
	 * Note that this re-parses the set values string if it can.
	 * @return The string representation of this list of values.
	 */
	@Override
	public String getValuesDisplayString() {
		List<V> parsedList = getValuesList();
		// getValuesList here never returns null, so the failure flag alone decides between
		// formatting the parsed list and showing the trimmed raw string.
		if(parsedList != null
			&& !didValuesStringParsingFail()) {
			
			return parseValuesListToString(parsedList);
		} else {
			return valuesString.trim();
		}
	}
	
	
	
	/**
	 * Overrides {@link Object#equals(java.lang.Object) }.
	 * Subclasses should implement this.
	 */
	@Override
	public abstract boolean equals(Object obj);


	/**
	 * Overrides {@link Object#hashCode() }.
	 * Subclasses should implement this.
	 */
	@Override
	public abstract int hashCode();
	
	

}
