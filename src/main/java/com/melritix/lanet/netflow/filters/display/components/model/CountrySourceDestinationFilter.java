package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class tracks filter values that support matching either source or destination
 * country codes.
 */
public class CountrySourceDestinationFilter implements SourceDestinationMatchingFilter<String>, Serializable {
	private static final Logger LOGGER = LogManager.getLogger();
	
	
	/** This is the definition of the supported match types for this class. */
    public static SourceDestinationMatchTypeDefinition MATCH_TYPES = new SourceDestinationMatchTypeDefinition.Builder()
	    .add(SourceDestinationMatchType.SOURCE_OR_DESTINATION, "Match Countries Regardless of Source or Destination")
	    .add(SourceDestinationMatchType.SOURCE, "Match Source Countries, Any Destination Countries")
	    .add(SourceDestinationMatchType.DESTINATION, "Match Destination Countries, Any Source Countries")
	    .add(SourceDestinationMatchType.SOURCE_AND_DESTINATION, "Match Source and Destination Countries")
	    .build();

	/** This records how the source and destination values are matched against.*/
	private SourceDestinationMatchType matchType = SourceDestinationMatchType.SOURCE_OR_DESTINATION;
	
	/** This represents the values and String list for the source-based
	 * value filtering this class tracks.
	 */
	private CountryFilter sourceFilter = CountryFilter.newInstance();
	
	/** This represents the values and String list for the destination-based
	 * value filtering this class tracks.
	 */
	private CountryFilter destinationFilter = CountryFilter.newInstance();


	/**
	 * Constructs an CountrySourceDestinationFilter.
	 * Defaults to empty string for source-based and destination-based values
	 * and SOURCE_OR_DESTINATION for the matchType.
	 */
	private CountrySourceDestinationFilter() {
		super();
	}
	
	
	/**
	 * Constructs an CountrySourceDestinationFilter with the given
	 * parameters.
	 *
	 * @param matchType The type of matching to perform. The
	 * type chosen must be supported by this class (i.e. part of MATCH_TYPES).
	 * @param sourceCountryValuesString The source country codes string.
	 * to initialize with. This indicates to regenerate the sourceFilter.
	 * @param destinationCountryValuesString The destination country codes string.
	 * to initialize with. This indicates to regenerate the destinationFilter.
	 * @throws IllegalArgumentException If any parameter is null,
	 * or if matchType is not a supported match type.
	 */
	private CountrySourceDestinationFilter(
		SourceDestinationMatchType matchType,
		String sourceCountryValuesString, String destinationCountryValuesString) {
		
		super();
		// matchType must be checked for null before isSupported, because the error message calls
		// matchType.name().
		ValidationUtils.checkNull(matchType);
		if(!MATCH_TYPES.isSupported(matchType)) {
			throw new IllegalArgumentException(
				matchType.name() + " is not a support match type");
		}
		// Both strings are checked before any state changes, so a bad argument leaves no
		// half-initialized filter behind.
		ValidationUtils.checkNull(sourceCountryValuesString);
		ValidationUtils.checkNull(destinationCountryValuesString);

		// The strings are parsed right away through setValuesString, unlike CountryFilter's own
		// constructor, which defers parsing.
		this.matchType = matchType;
		sourceFilter.setValuesString(sourceCountryValuesString);
		destinationFilter.setValuesString(destinationCountryValuesString);
	}
	
	/**
	 * Creates a new instance.
	 * Defaults to empty string for source-based and destination-based values
	 * and SOURCE_OR_DESTINATION for the matchType.
	 *
	 * @return The newly created instance.
	 */
	public static CountrySourceDestinationFilter newInstance() {
		return new CountrySourceDestinationFilter();
	}
	
	
	/**
	 * Creates a new instance with the given
	 * parameters.
	 *
	 * @param matchType The type of matching to perform. The
	 * type chosen must be supported by this class (i.e. part of MATCH_TYPES).
	 * @param sourceCountryValuesString The source country codes values string.
	 * to initialize with. This indicates to regenerate sourceFilter.
	 * @param destinationCountryValuesString The destination country codes
	 * values string.
	 * to initialize with. This indicates to regenerate destinationFilter.
	 * @return The newly created instance.
	 * @throws IllegalArgumentException If any parameter is null,
	 * or if matchType is not a supported match type.
	 */
	public static CountrySourceDestinationFilter newInstance(
		SourceDestinationMatchType matchType, String sourceCountryValuesString,
		String destinationCountryValuesString) {
		
		return new CountrySourceDestinationFilter(matchType, sourceCountryValuesString,
			destinationCountryValuesString);
	}


	/**
	 * Creates a copy of the given instance.
	 *
	 * @param countrySourceDestinationFilter The instance to copy.
	 * @return The newly created instance.
	 * @throws IllegalArgumentException If countrySourceDestinationFilter
	 * is null.
	 */
	public static CountrySourceDestinationFilter newInstance(
		CountrySourceDestinationFilter countrySourceDestinationFilter) {
		
		ValidationUtils.checkNull(countrySourceDestinationFilter);
		// The private constructor is called directly, so the match type is validated again. Both
		// strings are re-parsed, and a parseable flag set earlier on the source is not copied.
		return new CountrySourceDestinationFilter(
			countrySourceDestinationFilter.getMatchType(),
			countrySourceDestinationFilter.getSourceValuesString(),
			countrySourceDestinationFilter.getDestinationValuesString());
	}
	
	
	/**
	 * @return The match types supported by this class.
	 */
	@Override
	public SourceDestinationMatchTypeDefinition getMatchTypes() {
		return MATCH_TYPES;
	}


	/**
	 * @return The type of matching to perform for
	 * source and destination country code matches.
	 */
	@Override
	public SourceDestinationMatchType getMatchType() {
		return matchType;
	}
	
	
	/**
	 * @param matchType The type of matching to perform for source and destination
	 * country code matches.  The value specified must be supported by this class.
	 * @throws IllegalArgumentException If a SourceDestinationMatchType is not passed in for matchType
	 * or if it is not a supported value for this field in this class.
	 */
	@Override
	public void setMatchType(SourceDestinationMatchType matchType) {
		ValidationUtils.checkNull(matchType);
		// Support is checked against getMatchTypes, so a subclass that overrides it changes which
		// types this setter accepts.
		if(!this.getMatchTypes().isSupported(matchType)) {
			throw new IllegalArgumentException(
				matchType.name() + " is not supported by this class");
		}
		this.matchType = matchType;
	}


	/**
	 * Gets the source-based country code display string.
	 *
	 * @return The sourceCountryString.
	 */
	@Override
	public String getSourceValuesString() {
		return sourceFilter.getValuesString();
	}


	/**
	 * Sets the source-based country code string and parses it.
	 *
	 * @param sourceCountryValuesString The sourceCountryString to set.
	 * @throws IllegalArgumentException If sourceCountryValuesString is
	 * <code>null</code>.
	 */
	@Override
	public void setSourceValuesString(String sourceCountryValuesString) {
		// A null string is rejected by the delegate with IllegalArgumentException, and a non-null
		// string is parsed at once.
		sourceFilter.setValuesString(sourceCountryValuesString);
	}
	
	
	@Override
	public void setSourceValuesString(String sourceCountryValuesString, boolean parseableString) {
		// This stores the string without parsing. false marks the source side as failed, so
		// getSourceValuesList yields an empty list.
		sourceFilter.setValuesString(sourceCountryValuesString, parseableString);
	}
	
	
	/**
	 * Gets the source country list for values.
	 *
	 * @return The sourceCountryList.
	 */
	@Override
	public List<String> getSourceValuesList() {
		return sourceFilter.getValuesList();
	}


	/**
	 * @return <code>true</code> if parsing the source values string failed.
	 */
	@Override
	public boolean didSourceValuesStringParsingFail() {
		return sourceFilter.didValuesStringParsingFail();
	}
	
	
	/**
	 * @return The string representation of the source values for this filter.
	 */
	@Override
	public String getSourceValuesDisplayString() {
		return sourceFilter.getValuesDisplayString();
	}


	/**
	 * @return The destinationCountryString
	 */
	@Override
	public String getDestinationValuesString() {
		return destinationFilter.getValuesString();
	}


	/**
	 * @param destinationCountryValuesString The destinationCountryValuesString to set.
	 * @throws IllegalArgumentException If destinationCountryValuesString is
	 * <code>null</code>.
	 */
	@Override
	public void setDestinationValuesString(String destinationCountryValuesString) {
		destinationFilter.setValuesString(destinationCountryValuesString);
	}
	
	
	@Override
	public void setDestinationValuesString(String destinationCountryValuesString, boolean parseableString) {
		// This stores the string without parsing. false marks the destination side as failed, so
		// getDestinationValuesList yields an empty list.
		destinationFilter.setValuesString(destinationCountryValuesString, parseableString);
	}
	
	
	/**
	 * Gets the destination country list for values.
	 *
	 * @return The destinationCountryList.
	 */
	@Override
	public List<String> getDestinationValuesList() {
		return destinationFilter.getValuesList();
	}


	/**
	 * @return <code>true</code> if parsing the destination values string failed.
	 */
	@Override
	public boolean didDestinationValuesStringParsingFail() {
		return destinationFilter.didValuesStringParsingFail();
	}


	/**
	 * @return The string representation of the destination values for this filter.
	 */
	@Override
	public String getDestinationValuesDisplayString() {
		return destinationFilter.getValuesDisplayString();
	}


	/**
	 * @return The string representation of this filter in terms of both
	 * the source and destination values.
	 */
	@Override
	public String getCombinedSourceDestinationDisplayString() {
		// Both display strings can trigger a first parse of their side before the two are joined
		// with " OR ".
		return NFDisplayFilterParsers.getCombinedSourceDestinationDisplayString(
			sourceFilter.getValuesDisplayString(),
			destinationFilter.getValuesDisplayString(), " OR ");
	}


	@Override
	public boolean equals(Object obj) {
		if(obj == null
			|| !this.getClass().equals(obj.getClass())) {
			
			return false;
		}

		final CountrySourceDestinationFilter other = (CountrySourceDestinationFilter) obj;
		// matchType is never null here, because the constructors and setMatchType reject null and
		// the field starts at SOURCE_OR_DESTINATION.
		return this.getMatchType().equals(other.getMatchType())
			&& this.getSourceValuesString().equals(other.getSourceValuesString())
			&& this.getDestinationValuesString().equals(other.getDestinationValuesString());
	}


	@Override
	public int hashCode() {
		int hash = 7;
		// Each side's filter hash depends only on its values string, so this hash follows the same
		// fields as equals.
		hash = (89 * hash) + ((this.matchType != null) ? this.matchType.hashCode() : 0);
		hash = (89 * hash) + ((this.sourceFilter != null) ? this.sourceFilter.hashCode() : 0);
		hash = (89 * hash) + ((this.destinationFilter != null) ? this.destinationFilter.hashCode() : 0);
		return hash;
	}
	
	

}
