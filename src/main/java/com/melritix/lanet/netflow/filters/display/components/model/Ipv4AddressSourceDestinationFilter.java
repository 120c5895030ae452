/*
 * Models an IPv4 address filter split into source and destination sides, plus a match type saying
 * how the two sides combine. Each side is its own Ipv4AddressFilter, and every source or
 * destination getter, setter, parse-failure check and display call is forwarded to that side, so
 * parsing of address strings happens inside those inner filters. The match type can only be one of
 * the values registered in MATCH_TYPES; both the full constructor and setMatchType reject any
 * other value with IllegalArgumentException. The combined display string joins the two side
 * display strings with " OR ".
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Ipv4AddressSourceDestinationFilter implements
		SourceDestinationMatchingFilter<IpAddressRange>, Serializable {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Lists the five match types this filter accepts, each with the label shown for it;
	 * isSupported on this definition is the check used by the constructor and by setMatchType, so
	 * adding or removing an entry here changes which match types can be set.
	 */
	public static SourceDestinationMatchTypeDefinition MATCH_TYPES = new SourceDestinationMatchTypeDefinition.Builder()
			.add(SourceDestinationMatchType.SOURCE_OR_DESTINATION,
					"Match IP Addresses Regardless of Source or Destination")
			.add(SourceDestinationMatchType.SOURCE,
					"Match Source IP Addresses, Any Destination IP Addresses")
			.add(SourceDestinationMatchType.DESTINATION,
					"Match Destination IP Addresses, Any Source IP Addresses")
			.add(SourceDestinationMatchType.SOURCE_AND_DESTINATION,
					"Match Source and Destination IP Addresses")
			.add(SourceDestinationMatchType.SOURCE_AND_DESTINATION_BIDIRECTIONAL,
					"Match Source and Destination IP Addresses Bi-Directionally")
			.build();

	/**
	 * The field initializers give the no-argument constructor a usable state:
	 * source-or-destination matching and two inner filters built without a values string. They
	 * also run before the full constructor's body, so sourceFilter and destinationFilter are never
	 * null when it calls setValuesString.
	 */
	private SourceDestinationMatchType matchType = SourceDestinationMatchType.SOURCE_OR_DESTINATION;
	private Ipv4AddressFilter sourceFilter = Ipv4AddressFilter.newInstance();
	private Ipv4AddressFilter destinationFilter = Ipv4AddressFilter
			.newInstance();

	/**
	 * Initializes a new instance of the
	 * {@link Ipv4AddressSourceDestinationFilter} class.
	 */
	private Ipv4AddressSourceDestinationFilter() {
		super();
	}

	/**
	 * Initializes a new instance of the Ipv4AddressSourceDestinationFilter
	 * class using the given parameters.
	 * 
	 * @param matchType
	 *            The Ipv4AddressSourceDestinationFilter matching type. Cannot
	 *            be null.
	 * @param sourceIpString
	 *            The Ipv4 addresses for source matching filter.
	 * @param destIpString
	 *            The Ipv4 addresses for destination matching filter.
	 * 
	 * @throws IllegalArgumentException
	 *             If the given parameters are null or if the given match type is
	 *             not supported by this class.
	 */
	private Ipv4AddressSourceDestinationFilter(SourceDestinationMatchType matchType,
			String sourceIpString, String destIpString) {
		super();

		ValidationUtils.checkNull(matchType);

		// The null check must come first, because the exception message calls matchType.name().
		if (MATCH_TYPES.isSupported(matchType) == false)
			throw new IllegalArgumentException(matchType.name() + " is not a support match type");

		ValidationUtils.checkNull(sourceIpString);
		ValidationUtils.checkNull(destIpString);

		this.matchType = matchType;

		// The strings are only handed to the inner filters here; what happens to a string that
		// does not parse is decided inside Ipv4AddressFilter, not by this constructor.
		this.sourceFilter.setValuesString(sourceIpString);
		this.destinationFilter.setValuesString(destIpString);
	}

	public static Ipv4AddressSourceDestinationFilter newInstance() {
		return new Ipv4AddressSourceDestinationFilter();
	}

	public static Ipv4AddressSourceDestinationFilter newInstance(
			SourceDestinationMatchType matchType, String sourceIpString,
			String destIpString) {
		return new Ipv4AddressSourceDestinationFilter(matchType, sourceIpString,
				destIpString);
	}

	/**
	 * Initializes a new instance of the Ipv4AddressSourceDestinationFilter
	 * class, in which the given Ipv4AddressSourceDestinationFilter is used to
	 * initialize this instance parameters.
	 * 
	 * @param ipSourceDestinationFilter
	 *            Another Ipv4AddressSourceDestinationFilter that will be used
	 *            to initialize this new instance. Cannot be null.
	 * 
	 * @throws IllegalArgumentException
	 *             If the specified Ipv4AddressSourceDestinationFilter is null.
	 */
	public static Ipv4AddressSourceDestinationFilter newInstance(
			Ipv4AddressSourceDestinationFilter ipSourceDestinationFilter) {
		ValidationUtils.checkNull(ipSourceDestinationFilter);

		// The copy goes through the checking constructor, so the new object gets its own inner
		// filters. Only the match type and the two raw values strings carry over.
		return new Ipv4AddressSourceDestinationFilter(
				ipSourceDestinationFilter.getMatchType(),
				ipSourceDestinationFilter.getSourceValuesString(),
				ipSourceDestinationFilter.getDestinationValuesString());
	}

	@Override
	public SourceDestinationMatchTypeDefinition getMatchTypes() {
		return MATCH_TYPES;
	}

	@Override
	public SourceDestinationMatchType getMatchType() {
		return matchType;
	}

	@Override
	public void setMatchType(SourceDestinationMatchType matchType) {
		ValidationUtils.checkNull(matchType);

		if (!getMatchTypes().isSupported(matchType)) {
			throw new IllegalArgumentException(matchType.name()
					+ " is not supported by this class");
		}

		this.matchType = matchType;
	}

	@Override
	public String getSourceValuesString() {
		return sourceFilter.getValuesString();
	}

	@Override
	public void setSourceValuesString(String sourceValuesString) {
		sourceFilter.setValuesString(sourceValuesString);
	}

	/**
	 * The parseableString flag is passed on unchanged; its effect is decided by the inner filter's
	 * setValuesString.
	 */
	@Override
	public void setSourceValuesString(String sourceValuesString,
			boolean parseableString) {
		sourceFilter.setValuesString(sourceValuesString, parseableString);
	}

	@Override
	public List<IpAddressRange> getSourceValuesList() {
		return sourceFilter.getValuesList();
	}

	@Override
	public boolean didSourceValuesStringParsingFail() {
		return sourceFilter.didValuesStringParsingFail();
	}

	@Override
	public String getSourceValuesDisplayString() {
		return sourceFilter.getValuesDisplayString();
	}

	@Override
	public String getDestinationValuesString() {
		return destinationFilter.getValuesString();
	}

	@Override
	public void setDestinationValuesString(String destinationValuesString) {
		destinationFilter.setValuesString(destinationValuesString);
	}

	@Override
	public void setDestinationValuesString(String destinationValuesString,
			boolean parseableString) {
		destinationFilter.setValuesString(destinationValuesString,
				parseableString);
	}

	@Override
	public List<IpAddressRange> getDestinationValuesList() {
		return destinationFilter.getValuesList();
	}

	@Override
	public boolean didDestinationValuesStringParsingFail() {
		return destinationFilter.didValuesStringParsingFail();
	}

	@Override
	public String getDestinationValuesDisplayString() {
		return destinationFilter.getValuesDisplayString();
	}

	@Override
	public String getCombinedSourceDestinationDisplayString() {
		// Only the display strings of the two sides are combined here; the match type plays no
		// part in this text.
		return NFDisplayFilterParsers.getCombinedSourceDestinationDisplayString(
				sourceFilter.getValuesDisplayString(),
				destinationFilter.getValuesDisplayString(), " OR ");
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !getClass().equals(obj.getClass())) {
			return false;
		} else {
			Ipv4AddressSourceDestinationFilter other = (Ipv4AddressSourceDestinationFilter) obj;
			// Equality uses the match type and the raw values strings, not the parsed lists, so
			// two strings that parse to the same ranges but differ in text, such as extra spaces,
			// are not equal.
			return (getMatchType().equals(other.getMatchType())
					&& getSourceValuesString().equals(
							other.getSourceValuesString()) && getDestinationValuesString()
						.equals(other.getDestinationValuesString()));
		}
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// The inner filters hash as 7 plus the hash of their values string, so this hash depends
		// on the same three things that equals compares.
		hash = 89 * hash + (matchType != null ? matchType.hashCode() : 0);
		hash = 89 * hash
				+ (sourceFilter != null ? sourceFilter.hashCode() : 0);
		hash = 89
				* hash
				+ (destinationFilter != null ? destinationFilter.hashCode()
						: 0);
		return hash;
	}
}
