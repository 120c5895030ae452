package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.lang.UnsignedIntRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

/**
 * This represents a combination of Values in AsnList parameters and the string
 * that represents them. This class tracks the Values in an Asn filter.
 */
public class AsnFilter extends AbstractValuesFilter<UnsignedIntRange> implements Serializable {


	/**
	 * Constructs an AsnFilter.
	 * Defaults to empty string for constructor.
	 */
	private AsnFilter() {
		super();
	}
	
	
	/**
	 * Constructs an AsnFilter with the given values string.
	 *
	 * @param valuesString The values string to initialize with.
	 * This indicates valuesList should be regenerated based on
	 * the passed in valuesString.
	 * @throws IllegalArgumentException If valuesString is null.
	 */
	private AsnFilter(String valuesString) {
		super(valuesString);
	}
	
	
	/**
	 * Creates a new instance.
	 * @return The new instance.
	 */
	public static AsnFilter newInstance() {
		return new AsnFilter();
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
	public static AsnFilter newInstance(String valuesString) {
		return new AsnFilter(valuesString);
	}
	
	
	/**
	 * Creates a copy of the given AsnFilter.
	 * @param asnFilter The AsnFilter to copy.
	 * @return The newly created copy.
	 * @throws IllegalArgumentException If asnFilter is null.
	 */
	public static AsnFilter newInstance(AsnFilter asnFilter) {
		ValidationUtils.checkNull(asnFilter);
		// Only the values string is copied, and the copy parses it lazily. A string marked
		// unparseable on the source through setValuesString(String, boolean) will be parsed again
		// in the copy.
		return new AsnFilter(asnFilter.getValuesString());
	}


	/**
	 * This method parses the values string.
	 * It handles no Values as well, returning no Values.
	 * @param valuesString The values string to parse.
	 * @return The parsed values list or <code>null</code>
	 * if the values string unparseable.
	 * If there are no parsed Values, then an empty list
	 * will be returned.
	 */
	@Override
	public List<UnsignedIntRange> parseStringToValuesList(String valuesString) {
		List<UnsignedIntRange> result = NFDisplayFilterParsers.parseUnsignedIntRangeStringToList(valuesString);
		// The parser sets this instance's failure flag itself, even when it is called directly
		// with some other string than valuesString.
		valuesParsingFailed = result == null;
		return result;
	}


	@Override
	public String parseValuesListToString(List<UnsignedIntRange> valuesList) {
		return NFDisplayFilterParsers.parseValuesListToString(valuesList, " OR ");
	}


	@Override
	public boolean equals(Object obj) {
		if(obj == null
			|| !this.getClass().equals(obj.getClass())) {
			
			return false;
		}
		
		final AsnFilter other = (AsnFilter) obj;
		// Equality rests on the raw values string, so strings that parse to the same ranges are
		// still unequal.
		return this.getValuesString().equals(other.getValuesString());
	}


	@Override
	public int hashCode() {
		int hash = 5;
		// Only the values string feeds the hash, matching equals.
		hash += getValuesString().hashCode();
		return hash;
	}
	
	

}
