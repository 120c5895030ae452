/*
 * Pairs two Ipv6AddressFilter instances, one for source and one for destination addresses, with a
 * match type that says how they are applied. Each values call is forwarded to the matching
 * sub-filter, so parsing, failure tracking and display formatting live there. This class owns only
 * the match type and its check against MATCH_TYPES. The copy factory rebuilds from the match type
 * and both values strings rather than sharing sub-filters, and equality covers those three parts.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Ipv6AddressSourceDestinationFilter implements SourceDestinationMatchingFilter<IpAddressRange>, Serializable {
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * The five match types this filter accepts, each with its label text; unlike the port entry,
     * ANY is not listed while bidirectional source and destination matching is, and both the
     * constructor and setMatchType reject any type outside this set.
     */
    public static SourceDestinationMatchTypeDefinition MATCH_TYPES =
            new SourceDestinationMatchTypeDefinition.Builder()
                    .add(SourceDestinationMatchType.SOURCE_OR_DESTINATION, "Match IP Addresses Regardless of Source or Destination")
                    .add(SourceDestinationMatchType.SOURCE, "Match Source IP Addresses, Any Destination IP Addresses")
                    .add(SourceDestinationMatchType.DESTINATION, "Match Destination IP Addresses, Any Source IP Addresses")
                    .add(SourceDestinationMatchType.SOURCE_AND_DESTINATION, "Match Source and Destination IP Addresses")
                    .add(SourceDestinationMatchType.SOURCE_AND_DESTINATION_BIDIRECTIONAL, "Match Source and Destination IP Addresses Bi-Directionally")
                    .build();

    /**
     * Default for the no-argument constructor; it is one of the supported types, so a default
     * instance already passes the check setMatchType applies.
     */
    private SourceDestinationMatchType matchType = SourceDestinationMatchType.SOURCE_OR_DESTINATION;

    /**
     * Each instance creates its own pair of sub-filters here, and the full constructor fills them
     * through setValuesString after these initializers have run.
     */
    private Ipv6AddressFilter sourceFilter = Ipv6AddressFilter.newInstance();
    private Ipv6AddressFilter destinationFilter = Ipv6AddressFilter.newInstance();

    private Ipv6AddressSourceDestinationFilter() {
    }

    /**
     * matchType is null-checked first because the error message calls name() on it; every argument
     * is validated before any field is assigned.
     */
    private Ipv6AddressSourceDestinationFilter(SourceDestinationMatchType matchType, String sourceIpString, String destIpString) {
        ValidationUtils.checkNull(matchType);
        if (!MATCH_TYPES.isSupported(matchType)) {
            throw new IllegalArgumentException(matchType.name() + " is not a support match type");
        }
        ValidationUtils.checkNull(sourceIpString);
        ValidationUtils.checkNull(destIpString);
        this.matchType = matchType;
        this.sourceFilter.setValuesString(sourceIpString);
        this.destinationFilter.setValuesString(destIpString);
    }

    public static Ipv6AddressSourceDestinationFilter newInstance() {
        return new Ipv6AddressSourceDestinationFilter();
    }

    public static Ipv6AddressSourceDestinationFilter newInstance(SourceDestinationMatchType matchType, String sourceIpString, String destIpString) {
        return new Ipv6AddressSourceDestinationFilter(matchType, sourceIpString, destIpString);
    }

    /**
     * Rebuilds through the validating constructor, so a copy goes through the same null and
     * match-type checks as a fresh instance.
     */
    public static Ipv6AddressSourceDestinationFilter newInstance(Ipv6AddressSourceDestinationFilter ipSourceDestinationFilter) {
        ValidationUtils.checkNull(ipSourceDestinationFilter);
        return new Ipv6AddressSourceDestinationFilter(ipSourceDestinationFilter.getMatchType(),
                ipSourceDestinationFilter.getSourceValuesString(),
                ipSourceDestinationFilter.getDestinationValuesString());
    }

    @Override
    public SourceDestinationMatchTypeDefinition getMatchTypes() {
        return MATCH_TYPES;
    }

    @Override
    public SourceDestinationMatchType getMatchType() {
        return this.matchType;
    }

    @Override
    public void setMatchType(SourceDestinationMatchType matchType) {
        ValidationUtils.checkNull(matchType);
        // check if the new type is supported by this class or not
        if (!getMatchTypes().isSupported(matchType)) {
            throw new IllegalArgumentException(matchType.name() + " is not supported by this class");
        }
        // Assigned only after the check passes, so a rejected type leaves the previous match type
        // in place.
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
        this.sourceFilter.setValuesString(sourceValuesString, parseableString);
    }

    @Override
    public List<IpAddressRange> getSourceValuesList() {
        return this.sourceFilter.getValuesList();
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
    public List<IpAddressRange> getDestinationValuesList() {
        return this.destinationFilter.getValuesList();
    }

    @Override
    public boolean didDestinationValuesStringParsingFail() {
        return this.destinationFilter.didValuesStringParsingFail();
    }

    @Override
    public String getDestinationValuesDisplayString() {
        return this.destinationFilter.getValuesDisplayString();
    }

    @Override
    public String getCombinedSourceDestinationDisplayString() {
        // Built from the display strings of both sub-filters, not their raw values strings, with "
        // OR " passed as the separator; how the two sides are laid out is decided by
        // NFDisplayFilterParsers.
        return NFDisplayFilterParsers.getCombinedSourceDestinationDisplayString(this.sourceFilter.getValuesDisplayString(), this.destinationFilter.getValuesDisplayString(), " OR ");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        Ipv6AddressSourceDestinationFilter other = (Ipv6AddressSourceDestinationFilter) obj;
        // Values strings are compared as text, so a difference in order or spacing makes two
        // filters unequal even when they would match the same addresses.
        return getMatchType().equals(other.getMatchType()) &&
                getSourceValuesString().equals(other.getSourceValuesString()) &&
                getDestinationValuesString().equals(other.getDestinationValuesString());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Multiplier 89 mixes the three parts in order; sub-filter hashes depend only on their
        // values strings, matching what equals compares. For example, the first step gives 89 * 7
        // = 623 plus the match type's hash.
        hash = 89 * hash + (this.matchType != null ? this.matchType.hashCode() : 0);
        hash = 89 * hash + (this.sourceFilter != null ? this.sourceFilter.hashCode() : 0);
        hash = 89 * hash + (this.destinationFilter != null ? this.destinationFilter.hashCode() : 0);
        return hash;
    }
}
