package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.lang.UnsignedIntRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class AsnSourceDestinationFilter implements SourceDestinationMatchingFilter<UnsignedIntRange>, Serializable {
	private static final Logger LOGGER = LogManager.getLogger();
	
	
	/** This is the definition of the supported match types for this class. */
    public static SourceDestinationMatchTypeDefinition MATCH_TYPES = new SourceDestinationMatchTypeDefinition.Builder()
	    .add(SourceDestinationMatchType.SOURCE_OR_DESTINATION, "Match ASN Regardless of Source or Destination")
	    .add(SourceDestinationMatchType.SOURCE, "Match Source ASN, Any Destination ASN")
	    .add(SourceDestinationMatchType.DESTINATION, "Match Destination ASN, Any Source ASN")
	    .add(SourceDestinationMatchType.SOURCE_AND_DESTINATION, "Match Source and Destination ASN")
	    .build();

	/** This records how the source and destination Values are matched against.*/
	private SourceDestinationMatchType matchType = SourceDestinationMatchType.SOURCE_OR_DESTINATION;
	
	/** This represents the Values and AsnList for the source-based
	 * Value filtering this class tracks.
	 */
	private AsnFilter sourceFilter = AsnFilter.newInstance();
	
	/** This represents the Values and AsnList for the destination-based
	 * Value filtering this class tracks.
	 */
	private AsnFilter destinationFilter = AsnFilter.newInstance();


	/**
	 * Constructs an AsnSourceDestinationFilter.
	 * Defaults to empty string for source-based and destination-based Values
	 * and SOURCE_OR_DESTINATION for the matchType.
	 */
	private AsnSourceDestinationFilter() {
		super();
	}
	
	
	/**
	 * Constructs an AsnSourceDestinationFilter with the given
	 * parameters.
	 *
	 * @param matchType The type of matching to perform.  The
	 * type chosen must be supported by this class (i.e. part of MATCH_TYPES).
	 * @param sourceAsnString The source Asn codes string
	 * to initialize with.
	 * This indicates sourceFilter should be regenerated based on
	 * the passed in sourceAsnString.
	 * @param destAsnString The destination Asn codes string
	 * to initialize with.
	 * This indicates destinationFilter should be regenerated based on
	 * the passed in destAsnString.
	 * @throws IllegalArgumentException If any parameter is null,
	 * or if matchType is not a supported match type.
	 */
	private AsnSourceDestinationFilter(SourceDestinationMatchType matchType,
		String sourceAsnString, String destAsnString) {
		
		super();
		// The null check comes before isSupported because the error message calls
		// matchType.name().
		if(matchType == null) {
			throw new IllegalArgumentException("matchType is null");
		}
		if(!MATCH_TYPES.isSupported(matchType)) {
			throw new IllegalArgumentException(matchType.name() + " is not a support match type");
		}
		if(sourceAsnString == null) {
			throw new IllegalArgumentException("sourceAsnString is null");
		}
		if(destAsnString == null) {
			throw new IllegalArgumentException("destAsnString is null");
		}

		// Unlike AsnFilter's own constructor, this path parses both strings right away through
		// setValuesString.
		this.matchType = matchType;
		sourceFilter.setValuesString(sourceAsnString);
		destinationFilter.setValuesString(destAsnString);
	}
	
	
	/**
	 * Creates a new instance of an AsnSourceDestinationFilter.
	 * Defaults to empty string for source-based and destination-based Values
	 * and SOURCE_OR_DESTINATION for the matchType.
	 *
	 * @return The newly created instance.
	 */
	public static AsnSourceDestinationFilter newInstance() {
		return new AsnSourceDestinationFilter();
	}
	

	/**
	 * Creates a new instance with the given
	 * parameters.
	 *
	 * @param matchType The type of matching to perform.  The
	 * type chosen must be supported by this class (i.e. part of MATCH_TYPES).
	 * @param sourceAsnString The source Asn codes string
	 * to initialize with.
	 * This indicates sourceFilter should be regenerated based on
	 * the passed in sourceAsnString.
	 * @param destAsnString The destination Asn codes string
	 * to initialize with.
	 * This indicates destinationFilter should be regenerated based on
	 * the passed in destAsnString.
	 * @return The newly created instance.
	 * @throws IllegalArgumentException If any parameter is null,
	 * or if matchType is not a supported match type.
	 */
	public static AsnSourceDestinationFilter newInstance(
		SourceDestinationMatchType matchType, String sourceAsnString,
		String destAsnString) {
		
		return new AsnSourceDestinationFilter(matchType, sourceAsnString, destAsnString);
	}


	/**
	 * Creates a copy of the given instance.
	 *
	 * @param asnSourceDestinationFilter The instance to copy.
	 * @return The newly created instance.
	 * @throws IllegalArgumentException If asnSourceDestinationFilter is null.
	 */
	public static AsnSourceDestinationFilter newInstance(AsnSourceDestinationFilter asnSourceDestinationFilter) {
		if(asnSourceDestinationFilter == null) {
			throw new IllegalArgumentException("asnFilter is null");
		}
		// The copy goes through the validating factory and re-parses both strings. A parseable
		// flag given earlier through setValuesString(String, boolean) is not carried over.
		return newInstance(asnSourceDestinationFilter.getMatchType(),
			asnSourceDestinationFilter.getSourceValuesString(),
			asnSourceDestinationFilter.getDestinationValuesString());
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
	 * source and destination Asn matches.
	 */
	@Override
	public SourceDestinationMatchType getMatchType() {
		return matchType;
	}
	
	
	/**
	 * @param matchType The type of matching to perform for source and destination
	 * ASN matches.  The value specified must be supported by this class.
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
	 * Gets the source-based Asn display string.
	 *
	 * @return the sourceAsnString
	 */
	@Override
	public String getSourceValuesString() {
		return sourceFilter.getValuesString();
	}


	/**
	 * Sets the source-based Asn string and parses it.
	 *
	 * @param sourceValuesString the sourceAsnString to set.
	 * @throws IllegalArgumentException If sourceValuesString is
	 * <code>null</code>.
	 */
	@Override
	public void setSourceValuesString(String sourceValuesString) {
		// A null string is rejected by the delegate with IllegalArgumentException, and a non-null
		// string is parsed at once.
		sourceFilter.setValuesString(sourceValuesString);
	}
	
	
	@Override
	public void setSourceValuesString(String sourceValuesString, boolean parseableString) {
		// This stores the string without parsing. false marks the source side as failed, so it
		// yields an empty list.
		sourceFilter.setValuesString(sourceValuesString, parseableString);
	}
	
	
	/**
	 * Gets the source Asn list for Values.
	 *
	 * @return The sourceAsnList.
	 */
	@Override
	public List<UnsignedIntRange> getSourceValuesList() {
		return sourceFilter.getValuesList();
	}
	

	/**
	 * @return <code>true</code> if parsing the source Values string failed.
	 */
	@Override
	public boolean didSourceValuesStringParsingFail() {
		return sourceFilter.didValuesStringParsingFail();
	}
	
	
	/**
	 * @return The string representation of the source Values for this filter.
	 */
	@Override
	public String getSourceValuesDisplayString() {
		return sourceFilter.getValuesDisplayString();
	}


	/**
	 * @return The destinationAsnString
	 */
	@Override
	public String getDestinationValuesString() {
		return destinationFilter.getValuesString();
	}


	/**
	 * @param destinationValuesString The destinationValuesString to set.
	 * @throws IllegalArgumentException If destinationValuesString is
	 * <code>null</code>.
	 */
	@Override
	public void setDestinationValuesString(String destinationValuesString) {
		destinationFilter.setValuesString(destinationValuesString);
	}
	
	
	@Override
	public void setDestinationValuesString(String destinationValuesString, boolean parseableString) {
		destinationFilter.setValuesString(destinationValuesString, parseableString);
	}
	
	
	/**
	 * Gets the destination Asn list for Values.
	 *
	 * @return The destinationAsnList.
	 */
	@Override
	public List<UnsignedIntRange> getDestinationValuesList() {
		return destinationFilter.getValuesList();
	}


	/**
	 * @return <code>true</code> if parsing the destination Values string failed.
	 */
	@Override
	public boolean didDestinationValuesStringParsingFail() {
		return destinationFilter.didValuesStringParsingFail();
	}


	/**
	 * @return The string representation of the destination Values for this filter.
	 */
	@Override
	public String getDestinationValuesDisplayString() {
		return destinationFilter.getValuesDisplayString();
	}


	/**
	 * @return The string representation of this filter in terms of both
	 * the source and destination Values.
	 */
	@Override
	public String getCombinedSourceDestinationDisplayString() {
		// Both display strings can trigger a first parse of their side before the two are joined
		// with " OR ".
		return NFDisplayFilterParsers.getCombinedSourceDestinationDisplayString(
			sourceFilter.getValuesDisplayString(), destinationFilter.getValuesDisplayString(), " OR ");
	}


	@Override
	public boolean equals(Object obj) {
		if(obj == null
			|| !this.getClass().equals(obj.getClass())) {
			
			return false;
		}

		final AsnSourceDestinationFilter other = (AsnSourceDestinationFilter) obj;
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
		hash = (29 * hash) + ((this.matchType != null) ? this.matchType.hashCode() : 0);
		hash = (29 * hash) + ((this.sourceFilter != null) ? this.sourceFilter.hashCode() : 0);
		hash = (29 * hash) + ((this.destinationFilter != null) ? this.destinationFilter.hashCode() : 0);
		return hash;
	}
	
	

}
