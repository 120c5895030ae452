/*
 * Describes one protocol-and-ports entry: an IP protocol, a match type, and a source and a
 * destination L4PortsFilter holding port range text. Each source or destination values call
 * forwards to one of those sub-filters, which handle parsing and display, while this class
 * validates the protocol and match type and records whether the entry may be edited. The two copy
 * factories rebuild through the validating constructor and differ only in whether the editable
 * flag is kept or forced to true. Equality and hashing cover all five parts.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry specifying what type of comparison to make against IP protocol and source/destination ports.
 */
public class L4ProtocolPortsEntry extends ProtocolApplicationEntry implements SourceDestinationMatchingFilter<UnsignedShortRange>, Serializable {
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Defaults to true, so newInstance() gives an editable entry; only the full constructor can
     * set it to false.
     */
    private boolean editable = true;
    /**
     * Protocol used by a no-argument instance until setProtocol is called.
     */
    private IpProtocol protocol = StandardIpProtocol.TCP.getIpProtocol();

    /**
     * Unlike the IPv6 address filter, this set includes ANY and leaves out bidirectional matching;
     * the constructor and setMatchType reject any type outside it.
     */
    public static SourceDestinationMatchTypeDefinition MATCH_TYPES =
            new SourceDestinationMatchTypeDefinition.Builder()
                    .add(SourceDestinationMatchType.ANY, "Match Any Port")
                    .add(SourceDestinationMatchType.SOURCE_OR_DESTINATION, "Match Ports Regardless of Source or Destination")
                    .add(SourceDestinationMatchType.SOURCE, "Match Source Ports, Any Destination Ports")
                    .add(SourceDestinationMatchType.DESTINATION, "Match Destination Ports, Any Source Ports")
                    .add(SourceDestinationMatchType.SOURCE_AND_DESTINATION, "Match Source and Destination Ports")
                    .build();

    /**
     * Default match type, itself a member of MATCH_TYPES.
     */
    private SourceDestinationMatchType matchType = SourceDestinationMatchType.SOURCE_OR_DESTINATION;
    /**
     * Each entry owns its own source and destination port filters; the full constructor fills them
     * after these initializers run.
     */
    private L4PortsFilter sourceFilter = L4PortsFilter.newInstance();
    private L4PortsFilter destinationFilter = L4PortsFilter.newInstance();

    private L4ProtocolPortsEntry() {
    }

    private L4ProtocolPortsEntry(boolean isEditable,
                                 IpProtocol protocol,
                                 SourceDestinationMatchType matchType,
                                 String sourcePortsString,
                                 String destPortsString) {
        // matchType is null-checked before isSupported so the error message can call name(); every
        // argument is validated before any field is assigned.
        ValidationUtils.checkNull(matchType);
        if (!MATCH_TYPES.isSupported(matchType)) {
            throw new IllegalArgumentException(matchType.name() + " is not a support match type");
        }
        ValidationUtils.checkNull(protocol);
        ValidationUtils.checkNull(sourcePortsString);
        ValidationUtils.checkNull(destPortsString);
        this.editable = isEditable;
        this.protocol = protocol;
        this.matchType = matchType;
        this.sourceFilter.setValuesString(sourcePortsString);
        this.destinationFilter.setValuesString(destPortsString);
    }

    public static L4ProtocolPortsEntry newInstance() {
        return new L4ProtocolPortsEntry();
    }

    public static L4ProtocolPortsEntry newInstance(boolean isEditable,
                                                   IpProtocol protocol,
                                                   SourceDestinationMatchType matchType, String sourcePortsString,
                                                   String destPortsString) {
        return new L4ProtocolPortsEntry(isEditable, protocol, matchType, sourcePortsString, destPortsString);
    }

    /**
     * Keeps the source entry's editable flag, so copying a non-editable entry yields another
     * non-editable one.
     */
    public static L4ProtocolPortsEntry newInstance(L4ProtocolPortsEntry l4portsSourceDestinationFilter) {
        ValidationUtils.checkNull(l4portsSourceDestinationFilter);
        return new L4ProtocolPortsEntry(l4portsSourceDestinationFilter.isEditable(),
                l4portsSourceDestinationFilter.getProtocol(),
                l4portsSourceDestinationFilter.getMatchType(),
                l4portsSourceDestinationFilter.getSourceValuesString(),
                l4portsSourceDestinationFilter.getDestinationValuesString());
    }

    /**
     * copy a given entry so that it can be edited (also set as editable)
     */
    public static L4ProtocolPortsEntry newEditableInstance(L4ProtocolPortsEntry l4portsSourceDestinationFilter) {
        // Because equals compares the editable flag, an editable copy of a non-editable entry is
        // not equal to the entry it came from.
        ValidationUtils.checkNull(l4portsSourceDestinationFilter);
        return new L4ProtocolPortsEntry(true, l4portsSourceDestinationFilter.getProtocol(),
                l4portsSourceDestinationFilter.getMatchType(),
                l4portsSourceDestinationFilter.getSourceValuesString(),
                l4portsSourceDestinationFilter.getDestinationValuesString());
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    public IpProtocol getProtocol() {
        return this.protocol;
    }

    public void setProtocol(IpProtocol protocol) {
        // A null protocol is refused, keeping protocol non-null for the getProtocol().equals call
        // in equals.
        ValidationUtils.checkNull(protocol);
        this.protocol = protocol;
    }

    @Override
    public SourceDestinationMatchTypeDefinition getMatchTypes() {
        return MATCH_TYPES;
    }

    @Override
    public void setMatchType(SourceDestinationMatchType matchType) {
        ValidationUtils.checkNull(matchType);
        // check if the new type is supported by this class or not
        if (!getMatchTypes().isSupported(matchType)) {
            throw new IllegalArgumentException(matchType.name() + " is not supported by this class");
        }
        // Assigned only after the check passes, so a rejected type leaves the previous one in
        // place.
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

    @Override
    public String getCombinedSourceDestinationDisplayString() {
        // Built from both sub-filters' display strings with " OR " passed as the separator; how
        // the two sides are laid out is decided by NFDisplayFilterParsers.
        return NFDisplayFilterParsers.getCombinedSourceDestinationDisplayString(this.sourceFilter.getValuesDisplayString(), this.destinationFilter.getValuesDisplayString(), " OR ");
    }

    @Override
    public SourceDestinationMatchType getMatchType() {
        return this.matchType;
    }

    @Override
    public List<UnsignedShortRange> getSourceValuesList() {
        return this.sourceFilter.getValuesList();
    }

    @Override
    public List<UnsignedShortRange> getDestinationValuesList() {
        return this.destinationFilter.getValuesList();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        L4ProtocolPortsEntry other = (L4ProtocolPortsEntry)obj;
        // The editable flag and protocol take part in equality along with the match type and the
        // raw port strings, so entries with identical ports but different protocols differ.
        return this.isEditable() == other.isEditable() &&
                this.getProtocol().equals(other.getProtocol()) &&
                this.getMatchType().equals(other.getMatchType()) &&
                this.getSourceValuesString().equals(other.getSourceValuesString()) &&
                this.getDestinationValuesString().equals(other.getDestinationValuesString());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Each step multiplies by 97 and adds one part, in the same order as the five parts equals
        // checks; an editable entry starts at 97 * 7 + 1 = 680, a non-editable one at 679.
        hash = 97 * hash + (this.editable ? 1 : 0);
        hash = 97 * hash + (this.protocol != null ? this.protocol.hashCode() : 0);
        hash = 97 * hash + (this.matchType != null ? this.matchType.hashCode() : 0);
        hash = 97 * hash + (this.sourceFilter != null ? this.sourceFilter.hashCode() : 0);
        hash = 97 * hash + (this.destinationFilter != null ? this.destinationFilter.hashCode() : 0);
        return hash;
    }
}
