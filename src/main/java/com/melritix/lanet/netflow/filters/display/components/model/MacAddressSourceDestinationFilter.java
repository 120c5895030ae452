/*
 * Holds a source and a destination MAC address filter, each a separate MacAddressFilter created by
 * this object, plus a match type that must be one of the four registered in MATCH_TYPES. Every
 * source or destination getter and setter delegates to the matching inner filter, so parse state,
 * parsed lists and display strings all come from there. Copies are rebuilt from the match type and
 * the two raw values strings, which gives the copy its own inner filters. Equality compares the
 * match type and the two values strings.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.lan.MacAddressRange;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MacAddressSourceDestinationFilter implements SourceDestinationMatchingFilter<MacAddressRange>, Serializable {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Registry of the supported match types with their user-facing labels; both the three-argument
     * constructor and setMatchType reject any type not added here.
     */
    public static SourceDestinationMatchTypeDefinition MATCH_TYPES
            = new SourceDestinationMatchTypeDefinition.Builder()
                    .add(SourceDestinationMatchType.SOURCE_OR_DESTINATION, "Match Mac Addresses Regardless of Source or Destination")
                    .add(SourceDestinationMatchType.SOURCE, "Match Source Mac Addresses, Any Destination Mac Addresses")
                    .add(SourceDestinationMatchType.DESTINATION, "Match Destination Mac Addresses, Any Source Mac Addresses")
                    .add(SourceDestinationMatchType.SOURCE_AND_DESTINATION, "Match Source and Destination Mac Addresses")
                    .build();

    /**
     * The default applies only to the no-argument constructor; the three-argument constructor
     * overwrites it after validation.
     */
    private SourceDestinationMatchType matchType = SourceDestinationMatchType.SOURCE_OR_DESTINATION;
    /**
     * Created in every constructor and never reassigned, so all source reads and writes go through
     * this one instance.
     */
    private final MacAddressFilter sourceFilter;
    private final MacAddressFilter destinationFilter;

    /**
     * Produces empty source and destination filters with the default SOURCE_OR_DESTINATION match
     * type.
     */
    private MacAddressSourceDestinationFilter() {
        super();
        this.sourceFilter = MacAddressFilter.newInstance();
        this.destinationFilter = MacAddressFilter.newInstance();
    }

    /**
     * The match type is checked for null and for support before the strings are checked, so an
     * unsupported type fails even when a values string is also null.
     */
    private MacAddressSourceDestinationFilter(SourceDestinationMatchType matchType, String sourceMacString, String destMacString) {
        super();
        ValidationUtils.checkNull(matchType);
        if (!MacAddressSourceDestinationFilter.MATCH_TYPES.isSupported(matchType)) {
            throw new IllegalArgumentException(matchType.name() + " is not a support match type");
        }
        ValidationUtils.checkNull(sourceMacString);
        ValidationUtils.checkNull(destMacString);

        this.matchType = matchType;
        this.sourceFilter = MacAddressFilter.newInstance();
        // Uses the single-argument setValuesString, so the string gets that method's default
        // parsing behaviour.
        this.sourceFilter.setValuesString(sourceMacString);
        this.destinationFilter = MacAddressFilter.newInstance();
        this.destinationFilter.setValuesString(destMacString);
    }

    public static MacAddressSourceDestinationFilter newInstance() {
        return new MacAddressSourceDestinationFilter();
    }

    public static MacAddressSourceDestinationFilter newInstance(SourceDestinationMatchType matchType, String sourceMacString, String destMacString) {
        return new MacAddressSourceDestinationFilter(matchType, sourceMacString, destMacString);
    }

    /**
     * Rebuilds through the three-argument constructor from the original's raw values strings, so
     * the copy gets new inner filters that parse those strings again.
     */
    public static MacAddressSourceDestinationFilter newInstance(MacAddressSourceDestinationFilter macSourceDestinationFilter) {
        ValidationUtils.checkNull(macSourceDestinationFilter);

        return new MacAddressSourceDestinationFilter(macSourceDestinationFilter.getMatchType(), macSourceDestinationFilter.getSourceValuesString(), macSourceDestinationFilter.getDestinationValuesString());
    }

    @Override
    public SourceDestinationMatchTypeDefinition getMatchTypes() {
        return MATCH_TYPES;
    }

    @Override
    public void setMatchType(SourceDestinationMatchType matchType) {
        ValidationUtils.checkNull(matchType);
        // Checks against getMatchTypes, which returns MATCH_TYPES, so the same rule as the
        // constructor applies.
        if (!getMatchTypes().isSupported(matchType)) {
            throw new IllegalArgumentException(matchType.name() + " is not supported by this class");
        }
        this.matchType = matchType;
    }

    @Override
    public String getSourceValuesString() {
        return this.sourceFilter.getValuesString();
    }

    @Override
    public void setSourceValuesString(String sourceValuesString) {
        this.sourceFilter.setValuesString(sourceValuesString);
    }

    @Override
    public void setSourceValuesString(String sourceValuesString, boolean parseableString) {
        // The parseableString flag is passed straight through; how it is handled is up to
        // MacAddressFilter.
        this.sourceFilter.setValuesString(sourceValuesString, parseableString);
    }

    @Override
    public boolean didSourceValuesStringParsingFail() {
        return this.sourceFilter.didValuesStringParsingFail();
    }

    @Override
    public String getSourceValuesDisplayString() {
        return this.sourceFilter.getValuesDisplayString();
    }

    @Override
    public String getDestinationValuesString() {
        return this.destinationFilter.getValuesString();
    }

    @Override
    public void setDestinationValuesString(String destinationValuesString) {
        this.destinationFilter.setValuesString(destinationValuesString);
    }

    @Override
    public void setDestinationValuesString(String destinationValuesString, boolean parseableString) {
        this.destinationFilter.setValuesString(destinationValuesString, parseableString);
    }

    @Override
    public boolean didDestinationValuesStringParsingFail() {
        return this.destinationFilter.didValuesStringParsingFail();
    }

    @Override
    public String getDestinationValuesDisplayString() {
        return this.destinationFilter.getValuesDisplayString();
    }

    /**
     * Joins the source and destination display strings with a fixed " OR ", whatever the current
     * match type is.
     */
    @Override
    public String getCombinedSourceDestinationDisplayString() {
        return NFDisplayFilterParsers.getCombinedSourceDestinationDisplayString(this.sourceFilter.getValuesDisplayString(),
                                                                                this.destinationFilter.getValuesDisplayString(),
                                                                                " OR ");
    }

    @Override
    public SourceDestinationMatchType getMatchType() {
        return this.matchType;
    }

    @Override
    public List<MacAddressRange> getSourceValuesList() {
        return this.sourceFilter.getValuesList();
    }

    @Override
    public List<MacAddressRange> getDestinationValuesList() {
        return this.destinationFilter.getValuesList();
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same runtime class, so an instance of a subclass never equals an
        // instance of this class.
        if ((obj == null) || (!(this.getClass().equals(obj.getClass())))) {
            return false;
        }
        MacAddressSourceDestinationFilter other = (MacAddressSourceDestinationFilter) obj;
        // Compares the values strings as each inner filter returns them, not the parsed MAC lists.
        return this.getMatchType().equals(other.getMatchType())
                && this.getSourceValuesString().equals(other.getSourceValuesString())
                && this.getDestinationValuesString().equals(other.getDestinationValuesString());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Standard 7/89 hash mix of the match type and the two inner filter objects, with zero
        // used for any null field.
        hash = 89 * hash + (this.matchType != null ? this.matchType.hashCode() : 0);
        hash = 89 * hash + (this.sourceFilter != null ? this.sourceFilter.hashCode() : 0);
        hash = 89 * hash + (this.destinationFilter != null ? this.destinationFilter.hashCode() : 0);
        return hash;
    }

}
