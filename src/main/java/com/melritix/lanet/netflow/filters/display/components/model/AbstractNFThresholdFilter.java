package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.display.RelationalMatchType;

import java.io.Serializable;

import net.jcip.annotations.NotThreadSafe;

/**
 * <p>
 * This class represents the common functionality that any threshold-based filter
 * for a NetFlow display component might have.
 * </p><p>
 * Since {@link Comparable#compareTo(java.lang.Object) Comparable} is used for performing the
 * actual comparisons, it is somewhat limited in that {@link Comparable#compareTo(java.lang.Object) compareTo} needs
 * to define the negation relationship between greater and less-than checks, and normally
 * only one such definition will exist, so anything that wants checks where multiple distinct negations
 * exist will have to define a separate object (probably an enum) that implements those negations
 * and communicates that information and performs the actual comparison logic.
 * </p><p>
 * In practice, this issue will show up anywhere that the following match types will need to be distinguished:
 * <ul>
 *   <li><i>less than</i> vs. <i>greater than or equal to</i></li>
 *   <li><i>greater than</i> vs. <i>less than or equal to</i></li>
 * </ul>
 * Here is a table that illustrates that, using greater than and less than as the defined
 * direction for {@link Comparable#compareTo(java.lang.Object) Comparable.compareTo}:
 * <blockquote><table border="1">
 * <tr><th><code>object</code></th><th><i>Relational Match Type</i></th><th>Method to Call</th></tr>
 * <tr><td><code>less than b</code></td><td><code>&lt;</code> (less-than)</td><td><code>Object.compareTo(b) &lt; 0</code></td></tr>
 * <tr><td><code>greater than b</code></td><td><code>&gt;</code> (greater-than)</td><td><code>Object.compareTo(b) &gt; 0</code></td></tr>
 * <tr><td><code>less than or equal to b</code></td><td>(Negation of <code>&gt;</code>) <code>!=</code> (greater-than)</td><td><code>Object.compareTo(b) &lt;= 0</code></td></tr>
 * <tr><td><code>greater than or equal to b</code></td><td>(Negation of <code>&lt;</code>) <code>!=</code> (less-than)</td><td><code>Object.compareTo(b) &gt;= 0</code></td></tr>
 * </table></blockquote>
 * </p><p>
 * Implementing classes define how the threshold value is parsed from and
 * formatted to a string, through {@link #parseStringToValue()}
 * and {@link #parseValueToString()}.
 * </p>
 *
 * @param <T> The type of the value for the threshold.
 */
@NotThreadSafe
public abstract class AbstractNFThresholdFilter<T extends Comparable<T>> implements Serializable {
	/** This tracks if parsing the values string returned null. */
	protected volatile boolean valuesParsingFailed = false;

	/** The value to compare instances against. */
	private volatile T thresholdValue = null;
	
	/** The match type to use when matching an instance. */
	private RelationalMatchType relationalMatchType = RelationalMatchType.GREATER_THAN;
	
	/** The string of values like the user would enter it. */
	private String thresholdValueString = "";
	
	/** The string that represents the units value for the value of this class. */
	private final String thresholdValueUnitsString;
	
	
	/**
	 * Default constructor for subclasses.
	 */
	public AbstractNFThresholdFilter() {
		super();
		// Units default to an empty string, so getThresholdValueUnitsString and equals get a
		// non-null value from this constructor.
		this.thresholdValueUnitsString = "";
	}


	/**
	 * Constructs an AbstractNFThresholdFilter.
	 * @param relationalMatchType The match type to use for the filter.
	 * If null, the default match type is kept.
	 * @param thresholdValueString The string equivalent to the value specified as a threshold.
	 * @param thresholdValueUnitsString The string that specifies the units for the threshold value.
	 * @throws IllegalArgumentException If thresholdValueString is null.
	 */
	public AbstractNFThresholdFilter(RelationalMatchType relationalMatchType, String thresholdValueString, String thresholdValueUnitsString) {
		super();
		ValidationUtils.checkNull(thresholdValueString);
		// A null match type keeps the GREATER_THAN default here, while setRelationalMatchType
		// rejects null.
		if(relationalMatchType != null) {
			this.relationalMatchType = relationalMatchType;
		}
		// The string is stored without parsing. The first call to getThresholdValue parses it.
		this.thresholdValueString = thresholdValueString;
		this.thresholdValueUnitsString = thresholdValueUnitsString;
	}
	
	
	/**
	 * Parses the threshold value string into a value.
	 * @return The parsed value or <code>null</code> if the parsing fails.
	 */
	protected abstract T parseStringToValue();
	
	
	/**
	 * Formats the current value as a string (used by
	 * {@link #getThresholdValueDisplayString()}).
	 * @return The string equivalent of the current value
	 * or <code>null</code> if there is no current value.
	 */
	protected abstract String parseValueToString();
	
	
	/**
	 * @return The pre-parsed threshold value string.
	 * This may not be the same as the value returned by
	 * {@link #getThresholdValueDisplayString()}.
	 */
	public String getThresholdValueString() {
		return thresholdValueString;
	}
	
	
	/**
	 * Gets the parsed threshold value, or parse it if it hasn't been parsed yet.
	 * @return The parsed threshold value,
	 * or <code>null</code> if there is no valid value.
	 */
	public T getThresholdValue() {
		// Parsing is lazy and its result is cached. A null from parseStringToValue is recorded in
		// valuesParsingFailed, so the parser is not called again until a setter resets the flag.
		// An unparseable string therefore costs one parse, not one per call.
		if(thresholdValue == null) {
			if(!valuesParsingFailed) {
				T value = parseStringToValue();
				if(value != null) {
					thresholdValue = value;
					return thresholdValue;
				} else {
					valuesParsingFailed = true;
					return null;
				}
			} else {
				return null;
			}
		} else {
			return thresholdValue;
		}
	}
	


	/**
	 * Note that this re-parses the set number with the correct abbreviation
	 * if it can parse the number string that was set.
	 * @return The string representation of this threshold value
	 * in terms of units suitable for display.
	 */
	public String getThresholdValueDisplayString() {
		// This can trigger the first parse. When there is no parsed value, the display falls back
		// to the raw string, trimmed.
		T value = getThresholdValue();
		if(value != null
			&& !didValuesStringParsingFail()) {
			
			return parseValueToString();
		} else {
			return thresholdValueString.trim();
		}
	}
	
	
	/**
	 * Set the string representation of this threshold value and try to parse it.
	 * @param thresholdValueString The string equivalent to the value specified as a threshold.
	 * @throws IllegalArgumentException If thresholdValueString is null.
	 */
	public void setThresholdValueString(String thresholdValueString) {
		ValidationUtils.checkNull(thresholdValueString);
		// The cached value and the failure flag are cleared before the new string is stored.
		// Without this, getThresholdValue would return the old value or skip parsing the new
		// string.
		this.thresholdValue = null;
		valuesParsingFailed = false;
		this.thresholdValueString = thresholdValueString;
		
		// Try to get the parsed threshold value.
		getThresholdValue();
	}
	
	
	/**
	 * Sets the threshold value string without parsing it.<p>
	 * Note that this specifies whether or not parsing succeeded in the
	 * setting code.
	 * @param thresholdValueString The values string to set
	 * without further parsing.
	 * @param parseableString Whether or not this string will be parseable by
	 * the parsing in {@link #parseStringToValue() }.
	 * Specify <code>true</code> to have the string parsed the first time
	 * {@link #getThresholdValue() } is called.
	 * Specifying <code>false</code> marks parsing as failed, so the string
	 * is not parsed and {@link #getThresholdValue() } returns <code>null</code>.
	 * @throws IllegalArgumentException If thresholdValueString is null.
	 */
	public void setThresholdValueString(String thresholdValueString, boolean parseableString) {
		ValidationUtils.checkNull(thresholdValueString);
		// Passing false marks parsing as failed, so parseStringToValue is never called for this
		// string. Passing true leaves parsing to the first getThresholdValue call.
		this.thresholdValue = null;
		this.valuesParsingFailed = !parseableString;
		this.thresholdValueString = thresholdValueString;
	}
	
	
	/**
	 * @return <code>true</code> if parsing the values string failed.
	 */
	public boolean didValuesStringParsingFail() {
		return valuesParsingFailed;
	}
	
	
	/**
	 * @return The match type to use when matching an instance.
	 */
	public RelationalMatchType getRelationalMatchType() {
		return relationalMatchType;
	}
	
	
	/**
	 * @param relationalMatchType The match type to use when matching an instance.
	 * @throws IllegalArgumentException If relationalMatchType is null.
	 */
	public void setRelationalMatchType(RelationalMatchType relationalMatchType) {
		ValidationUtils.checkNull(relationalMatchType);
		this.relationalMatchType = relationalMatchType;
	}
	
	
	/**
	 * @return The string representing the units for the value for this class
	 * or <code>""</code> if this class has no units.
	 */
	public String getThresholdValueUnitsString() {
		return thresholdValueUnitsString;
	}
	
	
	
	
	@Override
	public boolean equals(Object obj) {
		// Only the exact same runtime class can be equal, so two different subclasses never
		// compare equal. The raw threshold string is compared, not the parsed value, so two
		// strings that parse to the same value are still unequal.
		if(obj == null
			|| !this.getClass().equals(obj.getClass())) {
			
			return false;
		}
		
		final AbstractNFThresholdFilter<?> other = (AbstractNFThresholdFilter<?>) obj;
		return relationalMatchType == other.getRelationalMatchType()
			&& thresholdValueString.equals(other.getThresholdValueString())
			&& thresholdValueUnitsString.equals(other.getThresholdValueUnitsString());
	}
	
	
	@Override
	public int hashCode() {
		// The hash uses the same three fields as equals, which keeps equal filters on equal
		// hashes.
		int hash = 5;
		hash = (47 * hash) + ((this.relationalMatchType != null) ? this.relationalMatchType.hashCode() : 0);
		hash = (47 * hash) + ((this.thresholdValueString != null) ? this.thresholdValueString.hashCode() : 0);
		hash = (47 * hash) + ((this.thresholdValueUnitsString != null) ? this.thresholdValueUnitsString.hashCode() : 0);
		return hash;
	}
	

}
