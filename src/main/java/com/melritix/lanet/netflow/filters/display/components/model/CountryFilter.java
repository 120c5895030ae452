package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

/**
 * This represents a combination of Values in List parameters and the string
 * that represents them. This class tracks the country values in a
 * country filter.
 * It performs no validation on the format of the value string it is set to -
 * that is done when the values string is parsed
 * in {@link #getValuesList()}.
 */
public class CountryFilter extends AbstractValuesFilter<String> implements Serializable {


	/**
	 * Constructs an CountryFilter.
	 * Defaults to empty string for constructor.
	 */
	private CountryFilter() {
		super();
	}
	
	
	/**
	 * Constructs an CountryFilter with the given values string.
	 *
	 * @param valuesString The values string to initialize with.
	 * This indicates valuesList should be regenerated based on
	 * the passed in valuesString.
	 * @throws IllegalArgumentException If valuesString is null.
	 */
	private CountryFilter(String valuesString) {
		super(valuesString);
	}
	
	
	/**
	 * Creates a new instance.
	 * @return The new instance.
	 */
	public static CountryFilter newInstance() {
		return new CountryFilter();
	}
	
	
	/**
	 * Creates a new instance with the given values string.
	 *
	 * @param valuesString The values string to initialize with.
	 * This indicates valuesList should be regenerated based on
	 * the passed in valuesString.
	 * @return The new instance.
	 * @throws IllegalArgumentException If valuesString is null.
	 */
	public static CountryFilter newInstance(String valuesString) {
		return new CountryFilter(valuesString);
	}
	
	
	/**
	 * Creates a copy of the given CountryFilter. Only copies over
	 * the values string.
	 * @param ipv4CountryFilter The CountryFilter to copy.
	 * @return The newly created copy.
	 * @throws IllegalArgumentException If ipv4CountryFilter is null.
	 */
	public static CountryFilter newInstance(CountryFilter ipv4CountryFilter) {
		ValidationUtils.checkNull(ipv4CountryFilter);
		// Only the values string is copied, and the copy parses it lazily. A string marked
		// unparseable on the source will be parsed again in the copy.
		return new CountryFilter(ipv4CountryFilter.getValuesString());
	}


	/**
	 * This method parses the valuesString. It handles no values.
	 * @param valuesString The values string to parse.
	 * @return The parsed values list or <code>null</code>
	 * if the values string was unparseable.
	 * If there are no parsed values, then an empty list
	 * will be returned.
	 */
	@Override
	public List<String> parseStringToValuesList(String valuesString) {
		List<String> result = NFDisplayFilterParsers.parseCountriesStringToList(valuesString);
		// The parser sets this instance's failure flag itself, even when it is called directly
		// with some other string than the stored values string.
		valuesParsingFailed = result == null;
		return result;
	}


	/**
	 * Joins the values with <code>" OR "</code>.
	 * @param valuesList The values list to encode as a string.
	 * @return The string of values.
	 */
	@Override
	public String parseValuesListToString(List<String> valuesList) {
		// The format comes from the parsed list, so the display can differ from the raw string the
		// user entered.
		return NFDisplayFilterParsers.parseValuesListToString(valuesList, " OR ");
	}


	@Override
	public boolean equals(Object obj) {
		if(obj == null
			|| !this.getClass().equals(obj.getClass())) {
			
			return false;
		}
		
		final CountryFilter other = (CountryFilter) obj;
		// Equality rests on the raw values string, so strings that parse to the same countries are
		// still unequal.
		return this.getValuesString().equals(other.getValuesString());
	}


	@Override
	public int hashCode() {
		int hash = 7;
		// Only the values string feeds the hash, matching equals.
		hash += getValuesString().hashCode();
		return hash;
	}
	
	

}
