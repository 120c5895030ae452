package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

/**
 * Filter over IPv4 address ranges held as a values string. Equality and hashing use only that
 * string.
 */
public class Ipv4AddressFilter extends AbstractValuesFilter<IpAddressRange> implements Serializable {

	private Ipv4AddressFilter() {
		super();
	}

	private Ipv4AddressFilter(String valuesString) {
		super(valuesString);
	}

	public static Ipv4AddressFilter newInstance() {
		return new Ipv4AddressFilter();
	}

	public static Ipv4AddressFilter newInstance(String valuesString) {
		return new Ipv4AddressFilter(valuesString);
	}

	/**
	 * Initializes a new instance of the {@link Ipv4AddressFilter} class, in
	 * which the given Ipv4AddressFilter is used to initialize this instance
	 * parameters.
	 * 
	 * @param ipv4AddressFilter
	 *            Another Ipv4AddressFilter that will be used to initialize this
	 *            new instance. Cannot be null.
	 * 
	 * @throws IllegalArgumentException
	 *             If the specified Ipv4AddressFilter is null.
	 */
	public static Ipv4AddressFilter newInstance(
			Ipv4AddressFilter ipv4AddressFilter) {
		ValidationUtils.checkNull(ipv4AddressFilter);

		return new Ipv4AddressFilter(ipv4AddressFilter.getValuesString());
	}

	/**
	 * Parses the specified string of ip addresses, into a list of IpAddressRange
	 * elements. Marks the parsing as failed if no list could be parsed.
	 * 
	 * @param valuesString
	 *            A string that contains Ipv4 addresses to parse.
	 */
	@Override
	public List<IpAddressRange> parseStringToValuesList(String valuesString) {
		// A null result from the parser counts as failure and sets the inherited
		// valuesParsingFailed flag. Any non-null result, even an empty list, clears it.
		List<IpAddressRange> result = NFDisplayFilterParsers
				.parseIpv4AddressRangeStringToList(valuesString);

		valuesParsingFailed = (result == null);

		return result;
	}

	@Override
	public String parseValuesListToString(List<IpAddressRange> valuesList) {
		// Ranges are joined with " OR ", the same separator used for the combined source and
		// destination display.
		return NFDisplayFilterParsers.parseValuesListToString(valuesList,
				" OR ");
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !getClass().equals(obj.getClass())) {
			return false;
		} else {
			Ipv4AddressFilter other = (Ipv4AddressFilter) obj;
			return (getValuesString().equals(other.getValuesString()));
		}
	}

	@Override
	public int hashCode() {
		// Uses only the values string, the same field equals compares.
		int hash = 7;
		hash += getValuesString().hashCode();
		return hash;
	}
}
