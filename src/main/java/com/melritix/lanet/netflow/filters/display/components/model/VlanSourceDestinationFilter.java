/*
 * Holds a match type plus one VlanFilter for source VLAN IDs and one for destination VLAN IDs. It
 * forwards every source or destination call (raw values string, parse-failure flag, display
 * string, parsed ShortRange list) to the matching VlanFilter. The match type may only be one of
 * the four listed in MATCH_TYPES, and both the setter and the three-argument factory reject
 * anything else. The copy factory rebuilds a new instance from another's match type and raw value
 * strings, and equality compares those same three values.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.lang.ShortRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VlanSourceDestinationFilter implements SourceDestinationMatchingFilter<com.melritix.commons.lang.ShortRange>, Serializable {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Table of supported match types with their user-facing labels; isSupported on it decides
     * which types the constructor and setMatchType accept.
     */
    public static SourceDestinationMatchTypeDefinition MATCH_TYPES = new SourceDestinationMatchTypeDefinition.Builder()
            .add(SourceDestinationMatchType.SOURCE_OR_DESTINATION, "Match VLAN Regardless of Source or Destination")
            .add(SourceDestinationMatchType.SOURCE, "Match Source VLAN, Any Destination VLAN")
            .add(SourceDestinationMatchType.DESTINATION, "Match Destination VLAN, Any Source VLAN")
            .add(SourceDestinationMatchType.SOURCE_AND_DESTINATION, "Match Source and Destination VLAN")
            .build();

    /**
     * A no-argument instance starts as SOURCE_OR_DESTINATION with two freshly created VlanFilter
     * objects.
     */
    private SourceDestinationMatchType matchType = SourceDestinationMatchType.SOURCE_OR_DESTINATION;
    /**
     * Each instance creates and owns its own VlanFilter objects, so changing one instance's values
     * never touches another's.
     */
    private VlanFilter sourceFilter = VlanFilter.newInstance();
    private VlanFilter destinationFilter = VlanFilter.newInstance();

    /**
     * Keeps the field defaults; reached only through the no-argument newInstance().
     */
    private VlanSourceDestinationFilter() {
        //does nothing
    }

    private VlanSourceDestinationFilter(SourceDestinationMatchType matchType,
                                        String sourceVlanIdString,
                                        String destVlanIdString) {
        ValidationUtils.checkNull(matchType);

        // The match type is checked before either string, so an unsupported type fails with
        // IllegalArgumentException even when the strings are also invalid.
        if (!MATCH_TYPES.isSupported(matchType)) {
            throw new IllegalArgumentException(matchType.name() + " is not a support match type");
        }

        ValidationUtils.checkNull(sourceVlanIdString);
        ValidationUtils.checkNull(destVlanIdString);

        // The fields are assigned only after every check has passed, so a rejected call leaves no
        // partly built object behind.
        this.matchType = matchType;
        this.sourceFilter.setValuesString(sourceVlanIdString);
        this.destinationFilter.setValuesString(destVlanIdString);
    }

    public static VlanSourceDestinationFilter newInstance() {
        return new VlanSourceDestinationFilter();
    }

    public static VlanSourceDestinationFilter newInstance(SourceDestinationMatchType matchType,
                                                          String sourceVlanIdString,
                                                          String destVlanIdString) {
        return new VlanSourceDestinationFilter(matchType, sourceVlanIdString, destVlanIdString);
    }

    /**
     * Copies through the other filter's raw values strings rather than sharing its VlanFilter
     * objects, and runs the validating constructor, so the copy gets independent filters and a
     * rechecked match type.
     */
    public static VlanSourceDestinationFilter newInstance(VlanSourceDestinationFilter vlanSourceDestinationFilter) {
        ValidationUtils.checkNull(vlanSourceDestinationFilter);

        return new VlanSourceDestinationFilter(vlanSourceDestinationFilter.getMatchType(),
                                                vlanSourceDestinationFilter.getSourceValuesString(),
                                                vlanSourceDestinationFilter.getDestinationValuesString());
    }

    @Override
    public SourceDestinationMatchTypeDefinition getMatchTypes() {
        return MATCH_TYPES;
    }

    @Override
    public void setMatchType(SourceDestinationMatchType matchType) {
        ValidationUtils.checkNull(matchType);

        // The check goes through getMatchTypes(), which returns MATCH_TYPES, so the same four
        // types are allowed here as in the constructor.
        if (!getMatchTypes().isSupported(matchType)) {
            throw new IllegalArgumentException(matchType.name() + " is not supported by this class");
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
     * The parseableString flag is handed unchanged to VlanFilter, which decides what it means.
     */
    @Override
    public void setSourceValuesString(String sourceValuesString, boolean parseableString) {
        sourceFilter.setValuesString(sourceValuesString, parseableString);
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
    public void setDestinationValuesString(String destinationValuesString, boolean parseableString) {
        destinationFilter.setValuesString(destinationValuesString, parseableString);
    }

    @Override
    public boolean didDestinationValuesStringParsingFail() {
        return destinationFilter.didValuesStringParsingFail();
    }

    @Override
    public String getDestinationValuesDisplayString() {
        return destinationFilter.getValuesDisplayString();
    }

    /**
     * Joins the source and destination display strings with " OR " no matter what the current
     * match type is.
     */
    @Override
    public String getCombinedSourceDestinationDisplayString() {
        return NFDisplayFilterParsers.getCombinedSourceDestinationDisplayString(sourceFilter.getValuesDisplayString(),
                                                                                destinationFilter.getValuesDisplayString(),
                                                                                " OR ");
    }

    @Override
    public SourceDestinationMatchType getMatchType() {
        return matchType;
    }

    /**
     * Returns whatever list the source VlanFilter gives back; no copy is made here.
     */
    @Override
    public List<ShortRange> getSourceValuesList() {
        return sourceFilter.getValuesList();
    }

    @Override
    public List<ShortRange> getDestinationValuesList() {
        return destinationFilter.getValuesList();
    }

    @Override
    public boolean equals(Object obj) {
        // Matches only the exact same runtime class; null and any other class give false.
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }

        VlanSourceDestinationFilter other = (VlanSourceDestinationFilter) obj;

        // Compares the raw strings, not the parsed ranges, so a source of "1-3" is not equal to a
        // source of "1,2,3" even if both would parse to the same VLANs.
        return getMatchType().equals(other.getMatchType()) &&
                getSourceValuesString().equals(other.getSourceValuesString()) &&
                getDestinationValuesString().equals(other.getDestinationValuesString());
    }

    @Override
    public int hashCode() {
        // Mixes the three fields with seed 7 and multiplier 89, and uses 0 for any field that is
        // null.
        int hash = 7;
        hash = 89 * hash + (this.matchType != null ? this.matchType.hashCode() : 0);
        hash = 89 * hash + (this.sourceFilter != null ? this.sourceFilter.hashCode() : 0);
        hash = 89 * hash + (this.destinationFilter != null ? this.destinationFilter.hashCode() : 0);
        return hash;
    }
}
